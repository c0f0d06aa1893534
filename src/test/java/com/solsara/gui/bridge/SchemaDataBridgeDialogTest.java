/*
 * Drives SchemaDataBridgeDialog end to end. The test opens datafiles written by WindowFixture with
 * 3000 BIG rows and publishes them as SharedDb.instance. It fills the dialog's fields on the event
 * thread, starts a two-thread copy, pauses it and resumes it, then reads the copied tables back
 * over JDBC. The end of the run is found by polling the totals label, and the same label supplies
 * the path of the run's log file.
 */
package com.solsara.gui.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static pelronex.WindowFixture.onEdt;

import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;


import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pelronex.MinerDb;
import pelronex.SharedDb;
import pelronex.WindowFixture;

/** The schema data bridge dialog against the stand-in target of stubs/ (run under xvfb-run). */
class SchemaDataBridgeDialogTest {

    /**
     * Polls every 100 ms, at most 300 times (about 30 s), and returns quietly on timeout; the
     * caller's following assertions report the failure.
     */
    static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
    }

    @Test
    void twoThreadsCopyTheSchemaWithPauseAndResume(@TempDir Path dir) throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
        MinerDb db = MinerDb.openDatafiles(WindowFixture.write(dir, 3000));
        // Assigned under the same class lock that BridgeTest takes when it swaps the shared
        // instance.
        synchronized (SharedDb.class) {
            SharedDb.instance = db;
        }
        // A fresh service name for each run; the same name is used below to connect and read the
        // copies back.
        String service = "mw" + System.nanoTime();
        // The one-element array lets the lambda running on the event thread hand the new dialog
        // back to this thread.
        SchemaDataBridgeDialog[] d = new SchemaDataBridgeDialog[1];
        onEdt(() -> {
            d[0] = new SchemaDataBridgeDialog(null, "SCOTT", List.of("BIG", "EMP", "EMPTY"), t -> db.listColumns("SCOTT", t));
            d[0].setVisible(true);
            // Selecting index 1, EMP, fills the column model checked below, where row 4 is the
            // BLOB column PIC.
            d[0].tableList.setSelectedIndex(1);
            d[0].user.setText("scott");
            d[0].service.setText(service);
            d[0].targetOwner.setText("scott");
            d[0].suffix.setText("_C");
            d[0].threads.setValue(2);
        });
        SchemaDataBridgeDialog dialog = d[0];
        assertEquals("PIC", dialog.columnModel.getValueAt(4, 0));
        assertEquals("BLOB", dialog.columnModel.getValueAt(4, 1));

        // Worker-1 copies BIG, then EMPTY; paused, it waits before EMPTY until Resume all.
        onEdt(() -> {
            dialog.start.doClick();
            dialog.pauseAll.doClick();
        });
        // Worker row 0 must report Paused while BIG is still its current table; the two rows match
        // the two threads chosen above.
        waitFor(() -> "Paused".equals(dialog.workerModel.getValueAt(0, 1)));
        assertEquals("Paused", dialog.workerModel.getValueAt(0, 1));
        assertEquals("BIG", dialog.workerModel.getValueAt(0, 2));
        assertEquals(2, dialog.workerModel.getRowCount());
        onEdt(dialog.resumeAll::doClick);
        waitFor(() -> dialog.totals.getText().startsWith("Finished"));
        // Three tables complete: 3000 BIG rows plus 7 EMP rows plus none from EMPTY give the 3,007
        // total.
        assertTrue(dialog.totals.getText().matches("Finished\\. Completed: 3  Failed: 0  Skipped: 0  Rows: 3,007  "
                + "Log file: \\./log/DBR_SchemaDataBridge_MT_.*\\.log"), dialog.totals.getText());
        assertEquals("Completed", dialog.workerModel.getValueAt(1, 1));
        // The log path is everything after "Log file: " in the totals text.
        String log = Files.readString(Path.of(dialog.totals.getText().replaceAll(".*Log file: ", "")));
        for (String t : List.of("EMP", "EMPTY", "BIG")) assertTrue(log.contains("Table " + t + " completed"), log);
        try (Connection c = DriverManager.getConnection("jdbc:oracle:thin:@" + service, "scott", "");
             Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT (SELECT COUNT(*) FROM BIG_C), (SELECT COUNT(*) FROM EMP_C)")) {
            rs.next();
            assertEquals(3000, rs.getLong(1));
            assertEquals(7, rs.getLong(2));
            // The chained row arrives whole, with its date, fractional seconds and BLOB.
            ResultSet row = st.executeQuery("SELECT NAME, HIRED, STAMP, PIC FROM EMP_C WHERE ID = 7");
            row.next();
            assertEquals("chained 2024-03-07 13:45:30.0 2024-03-15 13:45:30.123456 3", row.getString(1) + " "
                    + row.getTimestamp(2) + " " + row.getTimestamp(3) + " " + row.getBytes(4).length);
        }
        onEdt(dialog::dispose);
    }
}
