/*
 * Runs one thread's share of a schema transfer. For each assigned table in list order it waits out
 * a pause, fetches the column template, runs the transfer and records the outcome in that table's
 * TableProgress entry and the running counters. Pause, stop and skip are flags set from caller
 * threads. Stop and skip also cancel whichever MinerDb instance is active at that moment, and
 * runBridge applies them again when a transfer starts with none active. A worker-local MinerDb is
 * built lazily; when that fails, all work runs on SharedDb.instance while holding the SharedDb
 * class lock.
 */
package com.solsara.gui.bridge;

import java.io.BufferedWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import pelronex.BridgeSettings;
import pelronex.ColumnTemplate;
import pelronex.MinerDb;
import pelronex.SharedDb;

/**
 * A single worker thread that processes multiple tables sequentially.
 * Supports Pause/Resume/Stop/Skip functionality per worker.
 */
public class DataBridgeWorker implements Runnable {

    private final int workerId;
    private final String workerName;
    private final String schemaName;
    private final String connectionName;
    private final String tableSuffix;
    private final String targetOwner;
    private final ArrayList<String> tableNames;

    /**
     * Written by pause, resume, stop and skipCurrentTable from caller threads, and polled by the
     * worker thread between tables and before each transfer.
     */
    private final AtomicBoolean paused = new AtomicBoolean(false);
    private final AtomicBoolean stopRequested = new AtomicBoolean(false);
    private final AtomicBoolean skipRequested = new AtomicBoolean(false);
    /**
     * Stopped tables are counted in none of these three, so after a stop getProcessedCount can be
     * lower than getTableCount.
     */
    private final AtomicInteger completedCount = new AtomicInteger(0);
    private final AtomicInteger failedCount = new AtomicInteger(0);
    private final AtomicInteger skippedCount = new AtomicInteger(0);
    /**
     * Includes rows written by skipped and stopped tables, not only completed ones.
     */
    private final AtomicLong insertedRows = new AtomicLong(0);
    /**
     * Written by the row-monitor thread every 100 ms and reset to 0 at the start and end of each
     * table.
     */
    private final AtomicLong currentRowCount = new AtomicLong(0);
    /**
     * Empty between tables. While it is empty skipCurrentTable ignores requests, and the row
     * monitor loop exits once it no longer matches its table.
     */
    private volatile String currentTableName = "";
    private volatile String status = "Idle";
    private volatile long startTime = 0;
    private volatile long tableStartTime = 0;
    
    /**
     * Holds one entry per assigned name, created as Pending in the constructor. A duplicated name
     * in tableNames maps to a single entry.
     */
    private final ConcurrentHashMap<String, TableProgress> tableStatuses = new ConcurrentHashMap<>();

    private WorkerListener listener;
    private BufferedWriter logWriter;
    /**
     * Created at most once by getLocalDb and closed in run's finally block, so it lives for the
     * worker's whole table list.
     */
    private volatile MinerDb localDb;
    /**
     * Non-null only while a template fetch or a transfer is in progress for this worker;
     * cancelActiveDb targets only this instance.
     */
    private volatile MinerDb activeDb;
    /**
     * Once set, getLocalDb returns null without retrying, so every later table of this worker uses
     * the shared instance.
     */
    private volatile boolean localDbUnavailable;
    /**
     * For example, 1234.5 seconds is logged as "1,234.500".
     */
    private final DecimalFormat elapsedFormat = new DecimalFormat("#,##0.000");

    public DataBridgeWorker(int workerId, String schemaName, String connectionName, 
                            String tableSuffix, String targetOwner, ArrayList<String> tableNames) {
        this.workerId = workerId;
        // Names are one-based, so workerId 0 becomes "Worker-1".
        this.workerName = "Worker-" + (workerId + 1);
        this.schemaName = schemaName;
        this.connectionName = connectionName;
        this.tableSuffix = tableSuffix;
        this.targetOwner = targetOwner;
        this.tableNames = tableNames;
        
        for (String table : tableNames) {
            tableStatuses.put(table, new TableProgress(table, workerId));
        }
    }

    public void setListener(WorkerListener listener) {
        this.listener = listener;
    }

    public void setLogWriter(BufferedWriter logWriter) {
        this.logWriter = logWriter;
    }

    @Override
    public void run() {
        startTime = System.currentTimeMillis();
        status = "Running";
        if (listener != null) listener.onWorkerStatusChanged(workerId, status);

        try {
            processTables();
        } catch (Exception e) {
            status = "Error";
            log("Worker " + workerName + " encountered error: " + e.getMessage());
            e.printStackTrace();
        } finally {
            // The worker's own instance is closed once its tables are done.
            MinerDb db = localDb;
            if (db != null) {
                db.close();
            }
            // Completed is reported whenever no stop was requested, even if some tables failed.
            if (stopRequested.get()) {
                status = "Stopped";
            } else {
                status = "Completed";
            }
            if (listener != null) {
                listener.onWorkerStatusChanged(workerId, status);
                listener.onWorkerCompleted(workerId);
            }
        }
    }

    /**
     * Stop is checked both before and after the pause wait, so a stop issued during a pause marks
     * the rest of the list Stopped without starting the next table.
     */
    private void processTables() {
        for (String tableName : tableNames) {
            if (stopRequested.get()) {
                markRemainingStopped(tableName);
                break;
            }

            // Polls every 200 ms and re-sends Paused on every pass. An interrupt ends the wait and
            // lets the table start.
            while (paused.get() && !stopRequested.get()) {
                status = "Paused";
                if (listener != null) listener.onWorkerStatusChanged(workerId, status);
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    break;
                }
            }

            // stop() clears paused, which ends the wait loop above; this check then catches the
            // stop.
            if (stopRequested.get()) {
                markRemainingStopped(tableName);
                break;
            }

            status = "Running";
            if (listener != null) listener.onWorkerStatusChanged(workerId, status);

            processTable(tableName);
        }
    }

    private void processTable(String tableName) {
        currentTableName = tableName;
        // Cleared per table, so a skip affects only the table that was current when it was
        // requested.
        skipRequested.set(false);
        currentRowCount.set(0);
        tableStartTime = System.currentTimeMillis();
        TableProgress progress = tableStatuses.get(tableName);
        progress.status = "Processing";
        
        if (listener != null) listener.onTableStarted(workerId, tableName);
        log("[" + workerName + "] Start to process table: " + tableName);

        try {
            ColumnTemplate template = getColumnTemplate(tableName);
            // A skip that cancels the fetch leaves no template; the table then counts as skipped.
            if (template == null && !skipRequested.get()) {
                log("[" + workerName + "] Couldn't fetch column info for " + tableName + ". Skip it.");
                progress.status = "Failed";
                progress.errorMessage = "Could not get column template";
                failedCount.incrementAndGet();
                if (listener != null) listener.onTableFailed(workerId, tableName, "Could not get column template");
                return;
            }

            // A skip during the fetch yields no template, so the transfer is not run and 0 rows
            // are recorded.
            long rows = template == null ? 0 : runDataBridge(tableName, template);
            // For example, 2500 ms gives 2.5 seconds.
            double elapsed = (System.currentTimeMillis() - tableStartTime) / 1000.0;

            // The skip or stop outcome is decided after the transfer returns. Rows written before
            // the cancel still count toward insertedRows.
            if (skipRequested.get()) {
                progress.status = "Skipped";
                progress.rowsInserted = rows;
                progress.elapsedSeconds = elapsed;
                skippedCount.incrementAndGet();
                insertedRows.addAndGet(rows);
                log("[" + workerName + "] Table " + tableName + " skipped. Rows inserted: " + rows);
                if (listener != null) listener.onTableSkipped(workerId, tableName, rows, elapsed);
            } else if (stopRequested.get()) {
                progress.status = "Stopped";
                progress.rowsInserted = rows;
                progress.elapsedSeconds = elapsed;
                insertedRows.addAndGet(rows);
                log("[" + workerName + "] Table " + tableName + " stopped. Rows inserted: " + rows);
            } else {
                progress.status = "Completed";
                progress.rowsInserted = rows;
                progress.elapsedSeconds = elapsed;
                completedCount.incrementAndGet();
                insertedRows.addAndGet(rows);
                log("[" + workerName + "] Table " + tableName + " completed. Rows inserted: " + rows);
                if (listener != null) listener.onTableCompleted(workerId, tableName, rows, elapsed);
            }
            log("[" + workerName + "] Elapsed time: " + elapsedFormat.format(elapsed) + " seconds");

        } catch (Exception e) {
            progress.status = "Failed";
            progress.errorMessage = e.getMessage();
            failedCount.incrementAndGet();
            log("[" + workerName + "] Error processing table " + tableName + ": " + e.getMessage());
            if (listener != null) listener.onTableFailed(workerId, tableName, e.getMessage());
        } finally {
            // Clearing the name ends the row-monitor loop for this table and makes skip requests
            // no-ops until the next table starts.
            currentTableName = "";
            currentRowCount.set(0);
        }
    }

    /**
     * Uses double-checked locking on the volatile localDb and localDbUnavailable, so later calls
     * take the lock-free path. It falls back to the shared instance (returns null) in three cases:
     * the shared instance is missing or not ready, the path is unusable, or the new instance is
     * not ready. Each case sets localDbUnavailable for good.
     */
    private MinerDb getLocalDb() {
        MinerDb db = localDb;
        if (db != null) {
            return db;
        }
        if (localDbUnavailable) {
            return null;
        }

        synchronized (this) {
            db = localDb;
            if (db != null) {
                return db;
            }
            if (localDbUnavailable) {
                return null;
            }

            String dbPath;
            boolean fullUnload;
            // The path and full-unload flag are read from the shared instance under its class
            // lock, the same lock other workers hold while using it.
            synchronized (SharedDb.class) {
                MinerDb shared = SharedDb.instance;
                if (shared == null || !shared.isReady()) {
                    localDbUnavailable = true;
                    return null;
                }
                dbPath = shared.getLocalDbPath();
                fullUnload = shared.isFullUnload();
            }

            // A null, blank or exactly "./db/sqlite" path counts as no usable worker-local
            // database.
            if (dbPath == null || dbPath.trim().isEmpty() || "./db/sqlite".equals(dbPath)) {
                localDbUnavailable = true;
                log("[" + workerName + "] Worker-local OraDB unavailable; falling back to shared DBR.odba.");
                return null;
            }

            // Construction also holds the SharedDb class lock, so it does not overlap other
            // workers' locked shared-instance work.
            synchronized (SharedDb.class) {
                MinerDb workerDb = new MinerDb(dbPath);
                if (!workerDb.isReady()) {
                    workerDb.close();
                    localDbUnavailable = true;
                    log("[" + workerName + "] Could not initialize worker-local OraDB from " + dbPath
                                    + "; falling back to shared DBR.odba.");
                    return null;
                }
                // The worker instance copies the shared instance's full-unload setting read above.
                workerDb.setFullUnload(fullUnload);
                localDb = workerDb;
                return workerDb;
            }
        }
    }

    /**
     * May return null; fetchColumnTemplate and runBridge both treat a null instance as nothing to
     * do.
     */
    private MinerDb getSharedDb() {
        return SharedDb.instance;
    }

    /**
     * The local path runs without any lock. The shared path holds the SharedDb class lock for the
     * whole fetch, serializing it with other workers' shared-instance work.
     */
    private ColumnTemplate getColumnTemplate(String tableName) {
        MinerDb db = getLocalDb();
        if (db != null) {
            return fetchColumnTemplate(db, tableName);
        }

        try {
            synchronized (SharedDb.class) {
                return fetchColumnTemplate(getSharedDb(), tableName);
            }
        } catch (Exception e) {
            log("[" + workerName + "] Exception getting column template: " + e.getMessage());
            return null;
        }
    }

    /**
     * Configures the static unloader for a template-only pass: no output directory, work mode 0
     * and direct mode off. It then publishes db as activeDb so stop or skip can cancel the fetch.
     * Any exception is logged and turned into null, which processTable counts as a failure unless
     * a skip was requested.
     */
    private ColumnTemplate fetchColumnTemplate(MinerDb db, String tableName) {
        if (db == null) {
            return null;
        }

        try {
            MinerDb.getUnloader().setOutputDir(null);
            MinerDb.getUnloader().setDataBridgeWorkMode(0);
            MinerDb.getUnloader().setDirectMode(false);
            MinerDb.getUnloader().setUnloadTableInfo(schemaName, tableName);
            activeDb = db;
            db.reset();
            db.prepareTable(schemaName, tableName);
            return db.fetchTemplate();
        } catch (Exception e) {
            log("[" + workerName + "] Exception getting column template: " + e.getMessage());
            return null;
        } finally {
            // Release runs even after an exception and its own errors are swallowed, so activeDb
            // is always cleared afterwards.
            try {
                db.release();
            } catch (Exception closeError) {
            }
            activeDb = null;
        }
    }

    /**
     * Makes the same choice as getColumnTemplate: the worker-local instance without a lock, or the
     * shared instance under the SharedDb class lock.
     */
    private long runDataBridge(String tableName, ColumnTemplate template) {
        MinerDb db = getLocalDb();
        if (db != null) {
            return runBridge(db, tableName, template);
        }

        synchronized (SharedDb.class) {
            return runBridge(getSharedDb(), tableName, template);
        }
    }

    /**
     * Returns 0 for a null instance. Otherwise the table is configured, the bridge is started and
     * a monitor thread is run while prepareTable works; the row total is then read. The finally
     * block always stops the monitor, ends a started bridge and clears activeDb.
     */
    private long runBridge(MinerDb outdb, String tableName, ColumnTemplate template) {
        if (outdb == null) {
            return 0;
        }

        long rows = 0;
        Thread rowCountThread = null;
        boolean bridgeStarted = false;
        try {
            activeDb = outdb;
            // A stop or skip made while no instance was active applies to this transfer.
            if (stopRequested.get() || skipRequested.get()) {
                outdb.cancelUnload();
            }
            // For example, "ORDERS" with suffix "_BK" gives "ORDERS_BK"; a null suffix keeps the
            // source name.
            String outputTableName = tableSuffix != null ? tableName + tableSuffix : tableName;

            String[] colnames = template.getColumnNames();
            String[] coltypes = template.getColumnTypes();

            MinerDb.getUnloader().configureTable(outputTableName, targetOwner, colnames, coltypes);
            MinerDb.getUnloader().setUnloadTableInfo(schemaName, tableName);

            // The connection is looked up by name. An unknown name gives null, and the resulting
            // NullPointerException is rethrown below, so the table is marked Failed.
            ConnectionInfo connInfo = ConnectionRegistry.connections.get(connectionName);
            MinerDb.getUnloader().setCredentials(connInfo.getUserName(), connInfo.getPassword(), connInfo.getServiceName());
            BridgeSettings.setWorkMode(0);
            String exportPath = MinerDb.getUnloader().getExportPath();
            if (exportPath != null) {
                outdb.setExportPath(exportPath);
            }
            
            outdb.startDataBridge();
            // Set only after startDataBridge returns, so the finally block calls endDataBridge
            // only for a bridge that actually started.
            bridgeStarted = true;

            outdb.setBatchSize(BridgeSettings.getBatchSize());
            // In full-unload mode with a positive batch size, the flush size replaces the batch
            // size just set.
            if (outdb.isFullUnload() && BridgeSettings.getBatchSize() > 0) {
                outdb.setBatchSize(BridgeSettings.getFlushSize());
            }

            // Polls the row count while this table is being processed
            rowCountThread = new Thread(() -> {
                // The loop runs until interrupted or until processTable clears or changes
                // currentTableName, publishing the count every 100 ms.
                while (!Thread.currentThread().isInterrupted() && currentTableName.equals(tableName)) {
                    long rowsProcessed = outdb.getRowsProcessed();
                    currentRowCount.set(rowsProcessed);
                    if (listener != null) listener.onRowCountUpdated(workerId, rowsProcessed);
                    try { 
                        Thread.sleep(100); 
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }, workerName + "-RowMonitor");
            // Daemon, so a monitor that has not yet noticed the interrupt does not keep the JVM
            // alive.
            rowCountThread.setDaemon(true);
            rowCountThread.start();

            outdb.prepareTable(schemaName, tableName);
            // This total, read after prepareTable returns, is the value processTable adds to the
            // counters.
            rows = outdb.getTotalRows();

        } catch (Exception e) {
            log("[" + workerName + "] Exception in data bridge: " + e.getMessage());
            // Rethrown so processTable records the table as Failed instead of treating 0 rows as
            // success.
            throw e;
        } finally {
            if (rowCountThread != null) {
                rowCountThread.interrupt();
            }
            if (bridgeStarted) {
                try {
                    outdb.endDataBridge();
                } catch (Exception e) {}
            }
            activeDb = null;
        }
        return rows;
    }

    /**
     * Marks fromTable and every later name in list order as Stopped, but only if still Pending or
     * Processing; earlier entries keep their outcome. For example, with A, B and C and a stop
     * before B, both B and C become Stopped.
     */
    private void markRemainingStopped(String fromTable) {
        boolean found = false;
        for (String table : tableNames) {
            if (table.equals(fromTable)) found = true;
            if (found) {
                TableProgress progress = tableStatuses.get(table);
                if ("Pending".equals(progress.status) || "Processing".equals(progress.status)) {
                    progress.status = "Stopped";
                }
            }
        }
    }

    /**
     * Locks on the writer object shared with the coordinator and every other worker, and flushes
     * after each line. Write errors are ignored, including those after the coordinator closes the
     * writer.
     */
    private void log(String message) {
        if (logWriter != null) {
            try {
                synchronized (logWriter) {
                    logWriter.write(message);
                    logWriter.newLine();
                    logWriter.flush();
                }
            } catch (Exception e) {
                // Ignore logging errors
            }
        }
    }

    /**
     * Cancels only this worker's active instance. With none active, runBridge applies the request
     * when the transfer starts, so another worker's table on the shared instance is left alone.
     */
    private void cancelActiveDb() {
        // The volatile field is read once, so a concurrent clear between the null check and the
        // call cannot cause a NullPointerException.
        MinerDb db = activeDb;
        if (db != null) {
            db.cancelUnload();
        }
    }

    public void pause() {
        paused.set(true);
    }

    public void resume() {
        paused.set(false);
    }

    public void stop() {
        stopRequested.set(true);
        // Clearing paused lets a worker that is waiting in the pause loop reach the stop check at
        // once.
        paused.set(false);
        cancelActiveDb();
    }

    public void skipCurrentTable() {
        // Between tables there is nothing to skip, so the request is dropped rather than held for
        // the next table.
        if (!currentTableName.isEmpty()) {
            skipRequested.set(true);
            cancelActiveDb();
        }
    }

    public int getWorkerId() { return workerId; }
    public String getWorkerName() { return workerName; }
    public boolean isPaused() { return paused.get(); }
    public boolean isStopRequested() { return stopRequested.get(); }
    public String getStatus() { return status; }
    public String getCurrentTableName() { return currentTableName; }
    public long getCurrentRowCount() { return currentRowCount.get(); }
    public int getTableCount() { return tableNames.size(); }
    public int getCompletedCount() { return completedCount.get(); }
    public int getFailedCount() { return failedCount.get(); }
    public int getSkippedCount() { return skippedCount.get(); }
    public int getProcessedCount() { return completedCount.get() + failedCount.get() + skippedCount.get(); }
    public long getInsertedRows() { return insertedRows.get(); }
    public long getStartTime() { return startTime; }
    /**
     * Returns the live map, not a copy.
     */
    public ConcurrentHashMap<String, TableProgress> getTableStatuses() { return tableStatuses; }
    public ArrayList<String> getTableNames() { return tableNames; }

    /**
     * status moves from Pending to Processing, then to Completed, Skipped, Stopped or Failed.
     * errorMessage is set only for Failed. The fields are plain and written by the worker thread.
     */
    public static class TableProgress {
        public String tableName;
        public String status;
        public long rowsInserted;
        public double elapsedSeconds;
        public int workerId;
        public String errorMessage;

        public TableProgress(String tableName, int workerId) {
            this.tableName = tableName;
            this.workerId = workerId;
            this.status = "Pending";
            this.rowsInserted = 0;
            this.elapsedSeconds = 0;
        }
    }

    /**
     * Callbacks run on the worker thread, except onRowCountUpdated, which runs on the row-monitor
     * thread.
     */
    public interface WorkerListener {
        void onTableStarted(int workerId, String tableName);
        void onTableCompleted(int workerId, String tableName, long rows, double seconds);
        void onTableFailed(int workerId, String tableName, String error);
        void onTableSkipped(int workerId, String tableName, long rows, double seconds);
        void onWorkerStatusChanged(int workerId, String status);
        void onWorkerCompleted(int workerId);
        void onRowCountUpdated(int workerId, long rows);
    }
}
