/*
 * Exercises DBRMainPanel inside a plain JFrame by clicking its buttons and answering the file
 * choosers and message dialogs they open. Component access goes through onEdt, while clicks that
 * open modal windows are queued with invokeLater, so the test thread stays free to find those
 * windows by polling Window.getWindows. Each test starts with a fresh panel and closes every
 * window afterwards. The tests cover opening datafiles into the schema tree, viewing rows with a
 * note on the cut, unloading a table to CSV and control files, opening the dump reader, and a
 * Chinese default locale giving localized texts.
 */
package com.solsara.gui.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static pelronex.WindowFixture.onEdt;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solsara.DBRConfig;

import com.solsara.gui.bridge.SchemaDataBridgeDialog;
import com.solsara.gui.core.dumpreader.OracleDumpReaderFrame;

import pelronex.SharedDb;
import pelronex.WindowFixture;

/** The main window jobs through the panel's components on the event thread (run under xvfb-run). */
class DBRMainPanelTest {
    /**
     * Both are created on the event thread before each test and read by the helpers and tests.
     */
    DBRMainPanel panel;
    JFrame frame;


    /** Waits up to 20 s for a showing window that matches. */
    static Window waitWindow(Predicate<Window> match) throws Exception {
        // Each of the 200 rounds of 100 ms rescans the window list, because modal windows appear
        // only after the click that opens them has returned.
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
            // Disposes every window, including choosers and dialogs that a failing test left open,
            // so the next test starts with only its own frame.
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
    }

    /** Clicks button, then picks files in the file chooser it shows. */
    void choose(AbstractButton button, File... files) throws Exception {
        // The click is queued instead of waited for: showing the modal chooser does not return
        // until it is closed, and only this thread closes it.
        SwingUtilities.invokeLater(button::doClick);
        JFileChooser chooser = find(waitWindow(w -> find(w, JFileChooser.class) != null), JFileChooser.class);
        onEdt(() -> {
            // Multi-select choosers take the whole array, while single-select ones take only
            // files[0], so callers must pass at least one file.
            if (chooser.isMultiSelectionEnabled()) {
                chooser.setSelectedFiles(files);
            } else {
                chooser.setSelectedFile(files[0]);
            }
            chooser.approveSelection();
        });
    }

    /** Waits for a message dialog, closes it and returns its text. */
    static String message() throws Exception {
        Window w = waitWindow(d -> find(d, JOptionPane.class) != null);
        // String.valueOf turns a null or non-string message into text.
        String text = String.valueOf(find(w, JOptionPane.class).getMessage());
        onEdt(w::dispose);
        return text;
    }

    /**
     * A depth-first search that checks c itself before its children and returns the first match,
     * or null when none of the components has the type.
     */
    static <T extends Component> T find(Component c, Class<T> type) {
        if (type.isInstance(c)) {
            return type.cast(c);
        }
        if (c instanceof Container k) {
            for (Component child : k.getComponents()) {
                T found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens the test datafiles (BIG has 1500 rows) and waits for the tree. */
    List<String> open(Path dir) throws Exception {
        // 1500 rows is more than the view limit, which lets the view test see the cut.
        List<String> paths = WindowFixture.write(dir, 1500);
        choose(panel.openButton, paths.stream().map(File::new).toArray(File[]::new));
        // The tree fills after the chooser closes, so this polls for up to 30 s until the root has
        // a child; a timeout is left for the callers' assertions to report.
        for (int i = 0; i < 300 && panel.root.getChildCount() == 0; i++) {
            Thread.sleep(100);
        }
        return paths;
    }

    void select(String schema, String table) throws Exception {
        onEdt(() -> {
            for (int i = 0; i < panel.root.getChildCount(); i++) {
                DefaultMutableTreeNode s = (DefaultMutableTreeNode) panel.root.getChildAt(i);
                for (int j = 0; j < s.getChildCount(); j++) {
                    DefaultMutableTreeNode t = (DefaultMutableTreeNode) s.getChildAt(j);
                    // Both schema and table names must match, so a table name found under another
                    // schema is not selected; if nothing matches, the selection stays as it was.
                    if (s.toString().equals(schema) && t.toString().equals(table)) {
                        panel.tree.setSelectionPath(new TreePath(t.getPath()));
                    }
                }
            }
        });
    }

    @Test
    void openListsSchemasTablesAndLeftoversAndRejectsOtherFiles(@TempDir Path dir) throws Exception {
        open(dir);
        List<String> tree = new ArrayList<>();
        onEdt(() -> panel.root.breadthFirstEnumeration().asIterator().forEachRemaining(n -> tree.add(n.toString())));
        assertTrue(tree.containsAll(List.of("SCOTT", "HR", "Segments without dictionary names", "EMP", "EMPTY", "BIG",
                "DEPT", "EMPS", "DATAOBJ_500")), tree.toString());
        assertTrue(SharedDb.instance.isReady());

        // Although the name ends in .dbf, the file holds plain text, so opening it must fail with
        // a message and leave the tree as it was.
        Path bad = Files.writeString(dir.resolve("notes.dbf"), "not a datafile");
        choose(panel.openButton, bad.toFile());
        assertTrue(message().startsWith("Cannot open the datafiles: "));
        assertEquals(tree.size(), Collections.list(panel.root.breadthFirstEnumeration()).size());
    }

    @Test
    void viewShowsTheFirstRowsAndNotesACut(@TempDir Path dir) throws Exception {
        open(dir);
        select("SCOTT", "BIG");
        onEdt(panel.viewButton::doClick);
        for (int i = 0; i < 300 && panel.grid.getRowCount() == 0; i++) {
            Thread.sleep(100);
        }
        // BIG has 1500 rows, so the grid stops at the view limit and the note reports the cut.
        assertEquals(DBRConfig.UNLOAD_ROW_COUNT_FOR_VIEW_ONLY, panel.grid.getRowCount());
        assertEquals("N", panel.grid.getColumnName(0));
        assertEquals("row1", panel.grid.getValueAt(1, 1));
        assertEquals("Only the first 1,000 rows are shown; the table has more.", panel.note.getText());

        select("HR", "DEPT");
        onEdt(panel.viewButton::doClick);
        // The loop waits for exactly 2 rows because the grid still holds BIG's rows until the DEPT
        // view replaces them.
        for (int i = 0; i < 300 && panel.grid.getRowCount() != 2; i++) {
            Thread.sleep(100);
        }
        assertEquals("DNAME", panel.grid.getColumnName(1));
        assertEquals("2 rows", panel.note.getText());
    }

    @Test
    void unloadWritesTheCsvAndReportsRowsAndFile(@TempDir Path dir) throws Exception {
        open(dir);
        select("SCOTT", "EMP");
        Path out = dir.resolve("out");
        choose(panel.unloadButton, out.toFile());
        File csv = out.resolve("SCOTT.EMP.csv").toFile();
        // The message names the CSV, written as SCHEMA.TABLE.csv inside the chosen directory; a
        // .ctl file is written beside it.
        assertEquals("7 rows written to " + csv.getPath(), message());
        assertEquals(7, Files.readAllLines(csv.toPath()).size());
        assertTrue(out.resolve("SCOTT.EMP.ctl").toFile().isFile());
    }

    @Test
    void dumpReaderButtonOpensTheDumpReader() throws Exception {
        onEdt(panel.dumpButton::doClick);
        assertTrue(waitWindow(w -> w instanceof OracleDumpReaderFrame).isShowing());
    }

    @Test
    void chineseConfigTurnsEveryLabelChinese() throws Exception {
        // The default locale is changed only inside try and restored in finally, so later tests
        // keep the original locale.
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
        // Requiring at least 25 texts keeps the test from passing when the collection misses most
        // of the components.
        assertFalse(texts.size() < 25, texts.toString());
        for (String t : texts) {
            // Each text needs at least one Han code point, so a text written only in ASCII fails.
            assertTrue(t.codePoints().anyMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN),
                    "not Chinese: " + t);
        }
    }

    /** Texts of the buttons, non-blank labels and table headers under c. */
    static void collect(Component c, List<String> out) {
        // Buttons with empty text and labels with blank text add nothing; table headers are added
        // column by column.
        if (c instanceof AbstractButton b && !b.getText().isEmpty()) {
            out.add(b.getText());
        } else if (c instanceof JLabel l && !l.getText().isBlank()) {
            out.add(l.getText());
        } else if (c instanceof JTable t) {
            for (int i = 0; i < t.getColumnCount(); i++) {
                out.add(t.getColumnName(i));
            }
        }
        // Every container is descended into after any text is taken, including buttons and tables.
        if (c instanceof Container k) {
            for (Component child : k.getComponents()) {
                collect(child, out);
            }
        }
    }
}
