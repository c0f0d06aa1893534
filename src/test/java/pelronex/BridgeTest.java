/*
 * Runs the data bridge, which copies tables read from datafiles into a target database reached
 * over JDBC, and reads the copies back through the same driver. The datafiles from UnloadFixture,
 * with a 60000-row BIG table, are opened once and published as SharedDb.instance. The target is
 * registered once as "target" in ConnectionRegistry, so all tests share both. Tests that change
 * static settings such as BridgeSettings.batchSize or DBRConfig.isRestrictCreateTableMode, or that
 * swap the shared instance, restore them in finally. The tests cover an unknown connection, skip
 * and stop from listener callbacks, stopping one worker, column widths of created tables, and
 * cancelling a running transfer.
 */
package pelronex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BiConsumer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solsara.DBRConfig;
import com.solsara.gui.bridge.ConnectionInfo;
import com.solsara.gui.bridge.ConnectionRegistry;
import com.solsara.gui.bridge.DataBridgeWorker;
import com.solsara.gui.bridge.SchemaDataBridge;

/** The data bridge into the stand-in Oracle driver (stubs/), read back through the same driver. */
class BridgeTest {
    /**
     * The tests rely on BIG being large enough that, with batch size 1, a copy is still running
     * when callbacks skip or stop it.
     */
    static final int BIG = 60000;
    /**
     * A new service name for each run; target() and the registered connection both use it.
     */
    static final String SERVICE = "svc" + System.nanoTime();
    @TempDir
    static Path dir;

    @BeforeAll
    static void open() throws Exception {
        synchronized (SharedDb.class) {
            SharedDb.instance = MinerDb.openDatafiles(new UnloadFixture(dir, BIG).paths);
        }
        ConnectionRegistry.connections.put("target", new ConnectionInfo("scott", "tiger", SERVICE));
    }

    private static Connection target() throws Exception {
        return DriverManager.getConnection("jdbc:oracle:thin:@" + SERVICE, "scott", "tiger");
    }

    private static long count(String table) throws Exception {
        try (Connection c = target(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM \"" + table + "\"")) {
            rs.next();
            return rs.getLong(1);
        }
    }

    /** Runs a schema bridge; the hook sees each event ("started", "rows", ...) with its worker id and detail. */
    private static Map<String, String> run(SchemaDataBridge bridge, BiConsumer<String, Object[]> hook) throws Exception {
        // Maps each table to its latest event: "started", "completed N", "failed" or "skipped N";
        // a table that never starts has no entry.
        Map<String, String> outcome = new ConcurrentHashMap<>();
        CountDownLatch done = new CountDownLatch(1);
        bridge.setListener(new SchemaDataBridge.SchemaBridgeListener() {
            public void onWorkerTableStarted(int w, String t) {
                outcome.put(t, "started");
                // The bridge is passed along so the hook can call skip or stop on it from inside
                // the callback.
                hook.accept("started", new Object[] {bridge, w, t});
            }
            public void onWorkerTableCompleted(int w, String t, long rows, double s) {
                outcome.put(t, "completed " + rows);
            }
            public void onWorkerTableFailed(int w, String t, String error) {
                outcome.put(t, "failed");
            }
            public void onWorkerTableSkipped(int w, String t, long rows, double s) {
                outcome.put(t, "skipped " + rows);
            }
            public void onWorkerStatusChanged(int w, String status) {
            }
            public void onWorkerRowCountUpdated(int w, long rows) {
                hook.accept("rows", new Object[] {bridge, w, rows});
            }
            public void onAllWorkersCompleted() {
                done.countDown();
            }
            public void onGlobalStatsUpdated(int c, int f, int s, long rows) {
            }
        });
        bridge.initialize();
        bridge.start();
        // Waits up to 60 s for onAllWorkersCompleted and fails the test if it never comes.
        assertTrue(done.await(60, TimeUnit.SECONDS));
        return outcome;
    }

    @Test
    void missingConnectionFailsEachTableOnly() throws Exception {
        // An unknown connection name fails each table on its own, and both workers still end up
        // counted as completed.
        SchemaDataBridge bridge = new SchemaDataBridge("SCOTT", "no such connection", null, null,
                new ArrayList<>(List.of("EMP", "EMPTY")), 2);
        assertEquals(Map.of("EMP", "failed", "EMPTY", "failed"), run(bridge, (e, a) -> { }));
        assertEquals(2, bridge.getFailedTables());
        assertEquals(2, bridge.getCompletedWorkerCount());
    }

    @Test
    void skipEndsTheCurrentTableAndStopEndsTheWorker() throws Exception {
        int batch = BridgeSettings.batchSize;
        // A batch of 1 gives the hooks a chance to act long before BIG's 60000 rows are done.
        BridgeSettings.batchSize = 1;
        try {
            SchemaDataBridge bridge = new SchemaDataBridge("SCOTT", "target", "_S", null,
                    new ArrayList<>(List.of("BIG", "EMP", "EMPTY")), 1);
            Map<String, String> outcome = run(bridge, (event, a) -> {
                SchemaDataBridge b = (SchemaDataBridge) a[0];
                // The first positive row count while BIG is current skips BIG, and the start of
                // EMP calls stopAll.
                if (event.equals("rows") && (Long) a[2] > 0 && b.getWorker(0).getCurrentTableName().equals("BIG")) {
                    b.skipWorkerTable(0);
                } else if (event.equals("started") && a[2].equals("EMP")) {
                    b.stopAll();
                }
            });
            String[] big = outcome.get("BIG").split(" ");
            assertEquals("skipped", big[0]);
            // A skipped BIG keeps the rows already written, so the target count must equal the
            // reported count.
            assertTrue(Long.parseLong(big[1]) < BIG);
            assertEquals(Long.parseLong(big[1]), count("BIG_S"));
            // A stop as EMP starts ends EMP as Stopped, not Completed; EMPTY never starts.
            assertEquals("started", outcome.get("EMP"));
            assertEquals("Stopped", bridge.getWorker(0).getTableStatuses().get("EMP").status);
            assertEquals(null, outcome.get("EMPTY"));
            assertEquals("Stopped", bridge.getWorker(0).getStatus());
        } finally {
            BridgeSettings.batchSize = batch;
        }
    }

    /**
     * Two workers on the shared instance: stopping the idle one leaves the busy one's table alone,
     * and stopping the busy one mid-table marks that table Stopped with the rows it wrote.
     */
    @Test
    void stopCancelsOnlyTheStoppedWorkersTable() throws Exception {
        // Kept so the finally block can put the original instance back.
        MinerDb shared = SharedDb.instance;
        int batch = BridgeSettings.batchSize;
        BridgeSettings.batchSize = 1;
        DataBridgeWorker idle = new DataBridgeWorker(1, "SCOTT", "target", "_I", null, new ArrayList<>(List.of("EMP")));
        DataBridgeWorker busy = new DataBridgeWorker(0, "SCOTT", "target", "_T", null, new ArrayList<>(List.of("BIG")));
        // This path makes the workers use the shared instance instead of their own.
        MinerDb onShared = new MinerDb(shared.getLocalDbPath()) {
            @Override
            public String getLocalDbPath() {
                return "./db/sqlite";
            }
        };
        // Stays -1 until the first positive row count; after that, the hook does nothing more.
        long[] rowsAtIdleStop = {-1};
        busy.setListener(new DataBridgeWorker.WorkerListener() {
            public void onTableStarted(int w, String t) {
            }
            public void onTableCompleted(int w, String t, long rows, double s) {
            }
            public void onTableFailed(int w, String t, String error) {
            }
            public void onTableSkipped(int w, String t, long rows, double s) {
            }
            public void onWorkerStatusChanged(int w, String status) {
            }
            public void onWorkerCompleted(int w) {
            }
            public void onRowCountUpdated(int w, long rows) {
                // Runs once: it records the rows, stops the idle worker, then parks up to 2000
                // times for 1 ms (about 2 s) until the shared count passes the recorded rows by
                // 1000, and only then stops the busy worker.
                if (rows > 0 && rowsAtIdleStop[0] < 0) {
                    rowsAtIdleStop[0] = rows;
                    idle.stop();
                    // BIG must go on after the idle worker's stop; then the busy worker is stopped.
                    for (int i = 0; i < 2000 && onShared.getRowsProcessed() <= rows + 1000; i++) {
                        LockSupport.parkNanos(1_000_000);
                    }
                    busy.stop();
                }
            }
        });
        try {
            synchronized (SharedDb.class) {
                SharedDb.instance = onShared;
            }
            // run is called directly on this thread, so the checks below come after it returns.
            busy.run();
            DataBridgeWorker.TableProgress big = busy.getTableStatuses().get("BIG");
            assertEquals("Stopped", big.status);
            // More than the recorded rows plus 1000 shows that the idle worker's stop did not end
            // BIG; fewer than 60000 shows that the busy worker's stop did.
            assertTrue(big.rowsInserted > rowsAtIdleStop[0] + 1000 && big.rowsInserted < BIG, "rows " + big.rowsInserted);
            assertEquals(big.rowsInserted, count("BIG_T"));
            assertEquals(0, busy.getCompletedCount());
        } finally {
            synchronized (SharedDb.class) {
                SharedDb.instance = shared;
            }
            BridgeSettings.batchSize = batch;
        }
    }

    /**
     * The source table is prepared before fetchTemplate, so the unloader gets that table's column
     * names and types together with the target name and credentials.
     */
    private static void configure(MinerDb db, String table, String targetTable) {
        MinerDb.getUnloader().setOutputDir(null);
        db.reset();
        db.prepareTable("SCOTT", table);
        ColumnTemplate t = db.fetchTemplate();
        MinerDb.getUnloader().configureTable(targetTable, null, t.getColumnNames(), t.getColumnTypes());
        MinerDb.getUnloader().setCredentials("scott", "tiger", SERVICE);
    }

    @Test
    void restrictedModeKeepsSourceTypesWideModeWidensText() throws Exception {
        MinerDb db = SharedDb.instance;
        boolean mode = DBRConfig.isRestrictCreateTableMode;
        try {
            // Runs once in each mode, each with its own target table, so the two results can be
            // checked apart.
            for (boolean restricted : new boolean[] {true, false}) {
                DBRConfig.isRestrictCreateTableMode = restricted;
                configure(db, "EMP", restricted ? "EMP_R" : "EMP_W");
                db.startDataBridge();
                db.endDataBridge();
                try (Connection c = target(); Statement st = c.createStatement();
                     ResultSet rs = st.executeQuery("SELECT NAME, ID FROM " + (restricted ? "EMP_R" : "EMP_W"))) {
                    ResultSetMetaData md = rs.getMetaData();
                    // NAME is created 30 wide in restricted mode and 120 wide otherwise, while ID
                    // keeps precision 10 in both modes.
                    assertEquals(restricted ? 30 : 120, md.getPrecision(1));
                    assertEquals(10, md.getPrecision(2));
                }
            }
            // A CHAR(2000) source type maps to CLOB.
            assertEquals("CLOB", MinerDb.targetType("CHAR(2000)"));
        } finally {
            DBRConfig.isRestrictCreateTableMode = mode;
        }
    }

    @Test
    void cancelStopsAtAWholeBatchAndHoldsUntilReset() throws Exception {
        // A separate instance, so the cancel below, which holds until reset, stays on this object
        // and does not reach the shared one.
        MinerDb db = new MinerDb(SharedDb.instance.getLocalDbPath());
        configure(db, "BIG", "BIG_B");
        db.startDataBridge();
        // Batch size 7 is set after start; the written total must then be a multiple of 7, which
        // shows that cancel ends only at a whole batch.
        db.setBatchSize(7);
        Thread t = new Thread(() -> db.prepareTable("SCOTT", "BIG"));
        t.start();
        while (db.getRowsProcessed() < 100 && t.isAlive()) Thread.onSpinWait();
        db.cancelUnload();
        t.join();
        long written = db.getTotalRows();
        // The cancel holds until reset, so a transfer after it writes nothing.
        db.prepareTable("SCOTT", "BIG");
        assertEquals(0, db.getTotalRows());
        db.endDataBridge();
        // The total must lie between 0 and 60000 and divide by 7, for example 105 when the cancel
        // lands after 15 batches.
        assertTrue(written > 0 && written < BIG && written % 7 == 0, "written " + written);
        assertEquals(written, count("BIG_B"));
    }
}
