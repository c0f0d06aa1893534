package com.solsara.gui.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.solsara.gui.bridge.SchemaDataBridgeDialog;
import com.solsara.gui.core.dumpreader.OracleDumpReaderFrame;

/** The main window jobs through the panel's components on the event thread (run under xvfb-run). */
class DBRMainPanelTest {
    DBRMainPanel panel;
    JFrame frame;

    interface EdtTask {
        void run() throws Exception;
    }

    static void onEdt(EdtTask task) throws Exception {
        Exception[] failure = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                task.run();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    /** Waits up to 20 s for a showing window that matches. */
    static Window waitWindow(Predicate<Window> match) throws Exception {
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && match.test(w)) {
                    return w;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("window did not show");
    }

    @BeforeEach
    void show() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
        onEdt(() -> {
            panel = new DBRMainPanel();
            frame = new JFrame();
            frame.getContentPane().add(panel);
            frame.setSize(1200, 800);
            frame.setVisible(true);
        });
    }

    @AfterEach
    void close() throws Exception {
        onEdt(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
    }

    @Test
    void dumpReaderButtonOpensTheDumpReader() throws Exception {
        onEdt(panel.dumpButton::doClick);
        assertTrue(waitWindow(w -> w instanceof OracleDumpReaderFrame).isShowing());
    }

    @Test
    void chineseConfigTurnsEveryLabelChinese() throws Exception {
        Locale saved = Locale.getDefault();
        List<String> texts = new ArrayList<>();
        try {
            Locale.setDefault(new Locale("zh", "CN"));
            onEdt(() -> {
                DBRMainPanel zh = new DBRMainPanel();
                collect(zh, texts);
                texts.add(zh.root.toString());
                SchemaDataBridgeDialog dialog = new SchemaDataBridgeDialog(null, "SCOTT", List.of("EMP"), t -> List.of());
                collect(dialog.getContentPane(), texts);
                texts.add(dialog.getTitle());
            });
        } finally {
            Locale.setDefault(saved);
        }
        assertFalse(texts.size() < 25, texts.toString());
        for (String t : texts) {
            assertTrue(t.codePoints().anyMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN),
                    "not Chinese: " + t);
        }
    }

    /** Texts of the buttons, non-blank labels and table headers under c. */
    static void collect(Component c, List<String> out) {
        if (c instanceof AbstractButton b && !b.getText().isEmpty()) {
            out.add(b.getText());
        } else if (c instanceof JLabel l && !l.getText().isBlank()) {
            out.add(l.getText());
        } else if (c instanceof JTable t) {
            for (int i = 0; i < t.getColumnCount(); i++) {
                out.add(t.getColumnName(i));
            }
        }
        if (c instanceof Container k) {
            for (Component child : k.getComponents()) {
                collect(child, out);
            }
        }
    }
}
