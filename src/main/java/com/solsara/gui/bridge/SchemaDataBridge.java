/*
 * Coordinates a multi-threaded schema transfer. It deals the table list round-robin into
 * DataBridgeWorker instances, runs them on a fixed pool, and folds their events into global
 * counters that it passes on to one SchemaBridgeListener. initialize must run before start,
 * because it opens the shared log, builds the workers and creates the executor. A separate monitor
 * thread waits on the worker futures in order, then writes the summary, closes the log and fires
 * onAllWorkersCompleted. Pause, resume, stop and skip requests are forwarded to workers by
 * zero-based id.
 */
package com.solsara.gui.bridge;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import pelronex.HexCodec;

/**
 * Multi-threaded DataBridge for exporting all tables in a schema.
 * Tables are distributed across worker threads for parallel processing.
 */
public class SchemaDataBridge implements DataBridgeWorker.WorkerListener {

    public static final int DEFAULT_THREADS = 4;
    public static final int MIN_THREADS = 1;
    public static final int MAX_THREADS = 16;

    private final int threadCount;
    private final String schemaName;
    private final String connectionName;
    private final String tableSuffix;
    private final String targetOwner;
    private final ArrayList<String> tableNames;
    
    /**
     * Round-robin fills the lowest indexes first, so empty lists occur only at the top end. A
     * worker's list index therefore always equals its workerId, which the id-based methods rely
     * on.
     */
    private final List<DataBridgeWorker> workers = new ArrayList<>();
    private ExecutorService executor;
    private final List<Future<?>> futures = new ArrayList<>();
    
    private final AtomicBoolean paused = new AtomicBoolean(false);
    private final AtomicBoolean stopRequested = new AtomicBoolean(false);
    /**
     * Set by the monitor thread just before the summary is written.
     */
    private final AtomicBoolean finished = new AtomicBoolean(false);
    
    private final AtomicInteger completedTables = new AtomicInteger(0);
    private final AtomicInteger failedTables = new AtomicInteger(0);
    private final AtomicInteger skippedTables = new AtomicInteger(0);
    private final AtomicLong insertedRows = new AtomicLong(0);
    private final AtomicInteger completedWorkers = new AtomicInteger(0);
    
    private volatile long startTime = 0;
    
    private BufferedWriter logWriter;
    private String logFilePath;
    
    private SchemaBridgeListener listener;

    public interface SchemaBridgeListener {
        void onWorkerTableStarted(int workerId, String tableName);
        void onWorkerTableCompleted(int workerId, String tableName, long rows, double seconds);
        void onWorkerTableFailed(int workerId, String tableName, String error);
        void onWorkerTableSkipped(int workerId, String tableName, long rows, double seconds);
        void onWorkerStatusChanged(int workerId, String status);
        void onWorkerRowCountUpdated(int workerId, long rows);
        void onAllWorkersCompleted();
        void onGlobalStatsUpdated(int completed, int failed, int skipped, long rows);
    }

    public SchemaDataBridge(String schemaName, String connectionName, String tableSuffix, 
                            String targetOwner, ArrayList<String> tableNames, int threadCount) {
        this.schemaName = schemaName;
        this.connectionName = connectionName;
        this.tableSuffix = tableSuffix;
        this.targetOwner = targetOwner;
        this.tableNames = tableNames;
        // Clamped to 1..16, so 0 becomes 1, 20 becomes 16 and 4 stays 4.
        this.threadCount = Math.max(MIN_THREADS, Math.min(MAX_THREADS, threadCount));
    }

    public void setListener(SchemaBridgeListener listener) {
        this.listener = listener;
    }

    public void initialize() throws IOException {
        // The log file must open before distributeTables, which hands logWriter to each worker; in
        // the other order every worker would get null and never log.
        initLogFile();
        
        distributeTables();
        
        // Pool threads are non-daemon and named DataBridgeWorker-1, -2 and so on, so the JVM waits
        // for running workers.
        executor = Executors.newFixedThreadPool(threadCount, new ThreadFactory() {
            private int counter = 0;
            
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "DataBridgeWorker-" + (++counter));
                t.setDaemon(false);
                return t;
            }
        });
        
        log("Schema DataBridge Executor initialized with " + threadCount + " workers");
        log("Total tables to process: " + tableNames.size());
        for (int i = 0; i < workers.size(); i++) {
            log("Worker-" + (i + 1) + " assigned " + workers.get(i).getTableCount() + " tables");
        }
    }

    // Round-robin assignment of tables to workers
    private void distributeTables() {
        List<ArrayList<String>> distribution = new ArrayList<>();
        for (int i = 0; i < threadCount; i++) {
            distribution.add(new ArrayList<>());
        }
        
        // For example, with 5 tables and 2 threads, worker 0 gets tables 0, 2 and 4, and worker 1
        // gets tables 1 and 3.
        for (int i = 0; i < tableNames.size(); i++) {
            int workerIndex = i % threadCount;
            distribution.get(workerIndex).add(tableNames.get(i));
        }
        
        for (int i = 0; i < threadCount; i++) {
            ArrayList<String> workerTables = distribution.get(i);
            // An empty list creates no worker, so with 3 tables and 4 threads only 3 workers
            // exist.
            if (!workerTables.isEmpty()) {
                DataBridgeWorker worker = new DataBridgeWorker(
                        i, schemaName, connectionName, tableSuffix, targetOwner, workerTables);
                worker.setListener(this);
                worker.setLogWriter(logWriter);
                workers.add(worker);
            }
        }
    }

    /**
     * Creates ./log one level deep if needed and opens a new file named with the HexCodec
     * timestamp. An open failure throws IOException out of initialize. The header lines stay in
     * the 8192-char buffer until the first log call flushes them.
     */
    private void initLogFile() throws IOException {
        File logFolder = new File("./log");
        if (!logFolder.exists()) {
            logFolder.mkdir();
        }
        
        String timestamp = HexCodec.timestamp();
        logFilePath = "./log/DBR_SchemaDataBridge_MT_" + timestamp + ".log";
        
        File logFile = new File(logFilePath);
        logWriter = new BufferedWriter(new FileWriter(logFile), 8192);
        
        logWriter.write("SampleSoft for Oracle Schema DataBridge (Multi-threaded) on ");
        logWriter.write(HexCodec.now());
        logWriter.newLine();
        logWriter.write("Copyright (c) 2009 - 2026 SAMPLESOFT.EXAMPLE  All rights reserved.");
        logWriter.newLine();
        logWriter.newLine();
        logWriter.write("Schema: " + schemaName);
        logWriter.newLine();
        logWriter.write("Thread count: " + threadCount);
        logWriter.newLine();
        logWriter.newLine();
    }

    /**
     * Unlike the workers' log, each line here gets a timestamp prefix. Both lock on the same
     * writer, so lines from different threads do not interleave.
     */
    private void log(String message) {
        if (logWriter != null) {
            try {
                synchronized (logWriter) {
                    logWriter.write("[" + HexCodec.now() + "] " + message);
                    logWriter.newLine();
                    logWriter.flush();
                }
            } catch (Exception e) {
                // Ignore logging errors
            }
        }
    }

    /**
     * Each call submits every worker again and appends to futures; initialize must have created
     * the executor first.
     */
    public void start() {
        startTime = System.currentTimeMillis();
        finished.set(false);
        completedWorkers.set(0);
        
        log("Starting all workers...");
        
        for (DataBridgeWorker worker : workers) {
            Future<?> future = executor.submit(worker);
            futures.add(future);
        }
        
        // The wait runs on its own thread, so start returns at once to the caller.
        new Thread(this::monitorWorkers, "DataBridgeWorker-Monitor").start();
    }

    /**
     * Waits on the futures in list order. A worker's ExecutionException is logged and waiting
     * continues. An interrupt stops the waiting early, but the summary and completion callback
     * still run, and the interrupt flag is restored afterwards.
     */
    private void monitorWorkers() {
        boolean interrupted = false;
        try {
            for (Future<?> future : futures) {
                try {
                    future.get();
                } catch (InterruptedException e) {
                    interrupted = true;
                    log("Worker completion monitor interrupted: " + e.getMessage());
                    break;
                } catch (ExecutionException e) {
                    log("Worker execution error: " + e.getMessage());
                }
            }
            
            finished.set(true);
            writeSummary();
            shutdownExecutor();
            
            if (listener != null) {
                listener.onAllWorkersCompleted();
            }
        } finally {
            // Repeats the shutdown in finally so the pool is shut down even if writeSummary or the
            // listener throws; a second shutdown call has no further effect.
            shutdownExecutor();
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void shutdownExecutor() {
        if (executor != null) {
            executor.shutdown();
        }
    }

    /**
     * Closes the shared writer after the totals, so any later log call from a worker or the
     * coordinator fails silently.
     */
    private void writeSummary() {
        if (logWriter != null) {
            try {
                log("All workers completed");
                log("Total completed tables: " + completedTables.get());
                log("Total failed tables: " + failedTables.get());
                log("Total skipped tables: " + skippedTables.get());
                log("Total inserted rows: " + insertedRows.get());
                // For example, 65432 ms is logged as 65.432 seconds.
                log("Total time: " + (System.currentTimeMillis() - startTime) / 1000.0 + " seconds");
                logWriter.close();
            } catch (Exception e) {
                // Ignore
            }
        }
    }

    public void pauseAll() {
        paused.set(true);
        for (DataBridgeWorker worker : workers) {
            worker.pause();
        }
        log("All workers paused");
    }

    public void resumeAll() {
        paused.set(false);
        for (DataBridgeWorker worker : workers) {
            worker.resume();
        }
        log("All workers resumed");
    }

    /**
     * shutdown only stops new submissions; running workers end through their own stop flags after
     * cancelling their active instance.
     */
    public void stopAll() {
        stopRequested.set(true);
        paused.set(false);
        for (DataBridgeWorker worker : workers) {
            worker.stop();
        }
        log("All workers stop requested");
        shutdownExecutor();
    }

    public void pauseWorker(int workerId) {
        // Out-of-range ids are ignored silently, here and in the other id-based methods.
        if (workerId >= 0 && workerId < workers.size()) {
            workers.get(workerId).pause();
            log("Worker-" + (workerId + 1) + " paused");
        }
    }

    public void resumeWorker(int workerId) {
        if (workerId >= 0 && workerId < workers.size()) {
            workers.get(workerId).resume();
            log("Worker-" + (workerId + 1) + " resumed");
        }
    }

    public void skipWorkerTable(int workerId) {
        if (workerId >= 0 && workerId < workers.size()) {
            DataBridgeWorker worker = workers.get(workerId);
            // The name is read before the skip only for the log line. It is empty when the worker
            // is between tables, and in that case the worker ignores the skip.
            String currentTable = worker.getCurrentTableName();
            worker.skipCurrentTable();
            log("Worker-" + (workerId + 1) + " skip requested for table: " + currentTable);
        }
    }

    /**
     * These callbacks run on worker and row-monitor threads, which is why the counters are atomic.
     */
    @Override
    public void onTableStarted(int workerId, String tableName) {
        if (listener != null) {
            listener.onWorkerTableStarted(workerId, tableName);
        }
    }

    @Override
    public void onTableCompleted(int workerId, String tableName, long rows, double seconds) {
        // Global totals grow only from completed and skipped events. Stopped tables send no event,
        // so their rows appear in a worker's count but not here.
        completedTables.incrementAndGet();
        insertedRows.addAndGet(rows);
        if (listener != null) {
            listener.onWorkerTableCompleted(workerId, tableName, rows, seconds);
            listener.onGlobalStatsUpdated(completedTables.get(), failedTables.get(), 
                    skippedTables.get(), insertedRows.get());
        }
    }

    @Override
    public void onTableFailed(int workerId, String tableName, String error) {
        failedTables.incrementAndGet();
        if (listener != null) {
            listener.onWorkerTableFailed(workerId, tableName, error);
            listener.onGlobalStatsUpdated(completedTables.get(), failedTables.get(), 
                    skippedTables.get(), insertedRows.get());
        }
    }

    @Override
    public void onTableSkipped(int workerId, String tableName, long rows, double seconds) {
        skippedTables.incrementAndGet();
        insertedRows.addAndGet(rows);
        if (listener != null) {
            listener.onWorkerTableSkipped(workerId, tableName, rows, seconds);
            listener.onGlobalStatsUpdated(completedTables.get(), failedTables.get(), 
                    skippedTables.get(), insertedRows.get());
        }
    }

    @Override
    public void onWorkerStatusChanged(int workerId, String status) {
        if (listener != null) {
            listener.onWorkerStatusChanged(workerId, status);
        }
    }

    @Override
    public void onWorkerCompleted(int workerId) {
        // Counted for getCompletedWorkerCount only; overall completion is driven by the futures in
        // monitorWorkers.
        completedWorkers.incrementAndGet();
        log("Worker-" + (workerId + 1) + " completed");
    }

    @Override
    public void onRowCountUpdated(int workerId, long rows) {
        if (listener != null) {
            listener.onWorkerRowCountUpdated(workerId, rows);
        }
    }

    public int getThreadCount() { return threadCount; }
    public int getWorkerCount() { return workers.size(); }
    public List<DataBridgeWorker> getWorkers() { return workers; }
    public DataBridgeWorker getWorker(int workerId) {
        if (workerId >= 0 && workerId < workers.size()) {
            return workers.get(workerId);
        }
        return null;
    }
    public boolean isPaused() { return paused.get(); }
    public boolean isStopRequested() { return stopRequested.get(); }
    public boolean isFinished() { return finished.get(); }
    public int getTableCount() { return tableNames.size(); }
    public int getCompletedTables() { return completedTables.get(); }
    public int getFailedTables() { return failedTables.get(); }
    public int getSkippedTables() { return skippedTables.get(); }
    /**
     * Stopped tables are in none of the three counters, so after stopAll this can stay below
     * getTableCount.
     */
    public int getProcessedTables() { return completedTables.get() + failedTables.get() + skippedTables.get(); }
    public long getInsertedRows() { return insertedRows.get(); }
    public long getStartTime() { return startTime; }
    public String getLogFilePath() { return logFilePath; }
    public int getCompletedWorkerCount() { return completedWorkers.get(); }
    boolean isExecutorShutdown() { return executor != null && executor.isShutdown(); }
}
