/*
 * Drives OracleDumpReaderFrame directly through its load, openCell, exportTable and exportBatch
 * methods on the event thread. The dump files are built in memory by DumpFileWriter, in both the
 * classic export format and the Data Pump format. The docs fixture gives a three-column table
 * whose first row holds a number, a PNG image and text, and whose second row holds nulls; this
 * covers value decoding, LOB viewers and BLOB export files. A last test opens ExportOptionsDialog
 * and checks that it refuses an empty path with the bundle's message.
 */
package com.solsara.gui.core.dumpreader;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static pelronex.DumpFileWriter.*;
import static pelronex.WindowFixture.onEdt;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pelronex.DumpFileWriter.Table;
import pelronex.ExportPlan;

/** The dump reader jobs through the frame's components on the EDT (run under xvfb-run). */
class OracleDumpReaderFrameTest {
    /**
     * JUnit gives each test a new temp directory, which holds its dump files and its export
     * output.
     */
    @TempDir
    Path dir;
    OracleDumpReaderFrame frame;


    @BeforeEach
    void open() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
        onEdt(() -> frame = new OracleDumpReaderFrame());
    }

    @AfterEach
    void close() throws Exception {
        // Skipped when the headless assumption ended setup before a frame was made.
        if (frame != null) onEdt(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
    }

    /**
     * Builds a blank 8x8 PNG; the export test compares the .bin file against a second call, so it
     * relies on equal images encoding to equal bytes.
     */
    static byte[] png() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    Table docs() throws IOException {
        // Row 2 has nulls in PHOTO and NOTE, to check empty CSV cells and that no BLOB file is
        // written for it.
        return new Table("SCOTT", "DOCS", col("ID", 2, 22), col("PHOTO", 113, 4000), col("NOTE", 112, 4000))
                .row(number(1), png(), utf8("hello text")).row(number(2), null, null);
    }

    Path write(String name, byte[] bytes) throws IOException {
        return Files.write(dir.resolve(name), bytes);
    }

    @Test
    void openListsTablesAndDescribesSelection() throws Exception {
        Path exp = write("a.dmp", exp(docs()));
        Path dp = write("b.dmp", dataPump(0, docs(), docs()));
        onEdt(() -> {
            // Each load replaces the list: the classic export shows one table, and then the Data
            // Pump file, which holds two copies of DOCS, shows two.
            frame.load(exp);
            assertEquals(1, frame.tableList.getModel().getSize());
            frame.load(dp);
            assertEquals(2, frame.tableList.getModel().getSize());
            frame.tableList.setSelectedIndex(0);
            assertTrue(frame.details.getText().startsWith("TABLE: SCOTT.DOCS\nFormat: Data Pump (expdp)"));
        });
        // Called off the event thread here; a text file is not a dump, so load must throw
        // IOException.
        assertThrows(IOException.class, () -> frame.load(write("c.txt", utf8("plain text file"))));
    }

    @Test
    void rowsShowDecodedValues() throws Exception {
        Path exp = write("a.dmp", exp(docs()));
        onEdt(() -> {
            frame.load(exp);
            frame.tableList.setSelectedIndex(0);
            assertEquals(2, frame.grid.getRowCount());
            assertEquals("1", frame.grid.getValueAt(0, 0));
            assertEquals("hello text", frame.grid.getValueAt(0, 2));
        });
    }

    @Test
    void lobCellsOpenTheViewer() throws Exception {
        Path exp = write("a.dmp", exp(docs()));
        onEdt(() -> {
            frame.load(exp);
            frame.tableList.setSelectedIndex(0);
            // Column 1 is PHOTO and column 2 is NOTE; each call opens its own LobViewerDialog.
            frame.openCell(0, 1);
            frame.openCell(0, 2);
        });
        // Titles are cut to start at DOCS, so any prefix before the table name is ignored; the
        // expected order is the order of the window list.
        List<String> titles = Arrays.stream(Window.getWindows()).filter(w -> w instanceof LobViewerDialog && w.isVisible())
                .map(w -> ((JDialog) w).getTitle().replaceAll(".*DOCS", "DOCS")).toList();
        assertEquals(List.of("DOCS\u00b7PHOTO\u00b7row 1", "DOCS\u00b7NOTE\u00b7row 1"), titles);
    }

    @Test
    void exportOneTableToCsv() throws Exception {
        Path exp = write("a.dmp", exp(docs()));
        // The space in the file name checks that blanks become '_' in the names of the BLOB files.
        Path csv = dir.resolve("my docs.csv");
        onEdt(() -> {
            frame.load(exp);
            frame.tableList.setSelectedIndex(0);
            // exportTable returns the number of rows written, 2 for docs.
            assertEquals(2, frame.exportTable(csv, true, new ArrayList<>()));
        });
        // A BLOB goes to <csv name>_<column>_<row>.bin, blanks made '_'; a NULL one gives no file.
        assertEquals(List.of("\"ID\",\"PHOTO\",\"NOTE\"", "\"1\",\"my_docs_PHOTO_1.bin\",\"hello text\"",
                "\"2\",\"\",\"\""), Files.readAllLines(csv));
        assertArrayEquals(png(), Files.readAllBytes(dir.resolve("my_docs_PHOTO_1.bin")));
        assertFalse(Files.exists(dir.resolve("my_docs_PHOTO_2.bin")));
    }

    /** Names that differ only in non-ASCII letters give a CSV each; the master table is skipped. */
    @Test
    void batchExportWalksThePlan() throws Exception {
        Table master = new Table("SYSTEM", "SYS_EXPORT_SCHEMA_01", col("PROCESS_ORDER", 2, 22)).row(number(1));
        Path dp = write("b.dmp", dataPump(0, new Table("SCOTT", "员工", col("ID", 2, 22)).row(number(1)),
                new Table("SCOTT", "部门", col("ID", 2, 22)).row(number(2)).row(number(3)), master));
        Path out = dir.resolve("out");
        ExportPlan[] plan = new ExportPlan[1];
        onEdt(() -> {
            frame.load(dp);
            plan[0] = frame.exportBatch(out, false, true, new ArrayList<>());
        });
        // The master table is only named in the plan's notes and is not exported.
        assertEquals(List.of("Skipped master table SYSTEM.SYS_EXPORT_SCHEMA_01"), plan[0].getNotes());
        assertEquals(List.of("\"ID\"", "\"1\""), Files.readAllLines(out.resolve("SCOTT.员工.csv")));
        assertEquals(List.of("\"ID\"", "\"2\"", "\"3\""), Files.readAllLines(out.resolve("SCOTT.部门.csv")));
        // Exactly two files: one CSV for each table with a Han name, and nothing for the master
        // table.
        try (var files = Files.list(out)) {
            assertEquals(2, files.count());
        }
    }

    @Test
    void emptyPathIsRefusedByTheDialog() throws Exception {
        ResourceBundle bundle = ResourceBundle.getBundle("com/solsara/gui/locales/Bundle");
        ExportOptionsDialog[] dialog = new ExportOptionsDialog[1];
        onEdt(() -> dialog[0] = new ExportOptionsDialog(frame, bundle, ExportOptionsDialog.ExportMode.SINGLE_TABLE,
                null, false, false));
        // OK runs the dialog's own check, which shows a modal warning; the test closes it.
        SwingUtilities.invokeLater(() -> dialog[0].getRootPane().getDefaultButton().doClick());
        String message = null;
        // Polls up to 100 times at 50 ms (about 5 s) for a visible JDialog whose first content
        // component is a JOptionPane, then queues its close on the event thread.
        for (int i = 0; i < 100 && message == null; i++) {
            Thread.sleep(50);
            for (Window w : Window.getWindows()) {
                if (w.isVisible() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0)
                        instanceof JOptionPane pane) {
                    message = String.valueOf(pane.getMessage());
                    SwingUtilities.invokeLater(w::dispose);
                }
            }
        }
        assertEquals(bundle.getString("dumpreader_export_options_path_required"), message);
        // After its check fails, the dialog must report that it was not confirmed.
        onEdt(() -> assertFalse(dialog[0].wasConfirmed()));
    }
}
