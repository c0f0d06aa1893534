/*
 * Runs one redo log file through the reading pipeline twice and logs what each stage yields. The
 * first pass opens the file with RedoLogReader, reads and prints the header and the EndianReader
 * environment, then runs LogParser.parseAll with a listener that counts records and loads the
 * first five with opcode 0x0502 through LogRecordLoader. The second pass opens a fresh reader on
 * the same file, calls readHeader before getEnvironment as the first pass does, and attaches a
 * TransactionManager to the parser to count finished transactions. Counters live in one-element
 * arrays so the anonymous listeners can change them.
 */
package pelronex;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Debug test to trace through the LogReader pipeline.
 */
public class LogReaderDebug {

    private static final Logger LOG = LoggerFactory.getLogger(LogReaderDebug.class);

    public static void main(String[] args) throws Exception {
        // Default input path, used only when no command-line argument is given; args[0] replaces
        // it.
        String logFile = "F:\\OneDrive\\桌面\\O1_MF_1_JN5SHFY8_.LOG";
        if (args.length > 0) {
            logFile = args[0];
        }

        LOG.info("===========================================");
        LOG.info("LogReader Debug Test");
        LOG.info("===========================================");
        LOG.info("File: {}", logFile);
        LOG.info("");

        File file = new File(logFile);
        // A missing file ends the run with an error log line and a normal return, not an
        // exception.
        if (!file.exists()) {
            LOG.error("ERROR: File not found!");
            return;
        }
        LOG.info("File size: {} bytes", file.length());
        LOG.info("");

        // Step 1: Open and read header
        LOG.info("--- Step 1: RedoLogReader ---");
        RedoLogReader reader = new RedoLogReader();
        // The reader is opened here and the header is read next, before the environment is
        // requested from it.
        reader.open(logFile);

        LogHeader header = reader.readHeader();
        LOG.info("Header valid: {}", header.isValid());
        LOG.info("Validation msg: {}", header.getValidationMessage());
        LOG.info("Database: {}", header.getDatabaseName());
        LOG.info("Block size: {}", header.getBlockSize());
        LOG.info("Num blocks: {}", header.getBlockCount());
        LOG.info("First SCN: {}", header.getFirstScn());
        LOG.info("Next SCN: {}", header.getNextScn());
        LOG.info("Sequence: {}", header.getSequence());
        LOG.info("");

        // Step 2: Get context
        LOG.info("--- Step 2: Context ---");
        // This one environment is shared by the parser and by every LogRecordLoader call in the
        // listener.
        EndianReader env = reader.getEnvironment();
        LOG.info("Big Endian: {}", env.isBigEndian());
        LOG.info("Version: {} ({})", env.getVersion(), env.getVersionName());
        LOG.info("");

        // Step 3: Parse records
        LOG.info("--- Step 3: Parser ---");
        LogParser parser = new LogParser(env, reader);

        // The anonymous listener may only capture effectively final locals, so each count is a
        // final array whose single slot can still be changed.
        final int[] recordCount = {0};
        final int[] beginCount = {0};
        final int[] commitCount = {0};

        parser.setRecordListener(new LogParser.RecordListener() {
            @Override
            public void onRecord(LogRecord record, LwnMember member, LogRecord undo) {
                recordCount[0]++;

                // Every record is counted, but only the first ten are logged, which keeps output
                // short on large files.
                if (recordCount[0] <= 10) {
                    LOG.info("  Record #{}: opCode=0x{} scn={} obj={} usn={} cls={}",
                        recordCount[0],
                        String.format("%04X", record.opcode),
                        record.scn,
                        record.objectId,
                        record.usn,
                        record.cls);
                }

                // Track transaction begins
                if (record.opcode == 0x0502) {
                    beginCount[0]++;
                    // Only the first five matching records are loaded and validated; later ones
                    // are counted only.
                    if (beginCount[0] <= 5) {
                        try {
                            LogRecordLoader.load(env, record);
                            LOG.info("  BEGIN #{}: xid={} usn={} cls={} valid={}",
                                beginCount[0],
                                record.xid != null ? record.xid : "null",
                                record.usn,
                                record.cls,
                                LogRecordLoader.validate(record));
                        } catch (Exception e) {
                            // The exception is caught inside the listener, so one record that
                            // fails to load does not end parseAll.
                            LOG.info("  BEGIN #{} ERROR: {}", beginCount[0], e.getMessage());
                        }
                    }
                }
            }
        });

        LOG.info("Starting parseAll()...");
        // The listener counts are read only after this returns, next to the parser's own stats, so
        // the two record totals can be compared.
        LogParser.ParseStats stats = parser.parseAll();

        LOG.info("");
        LOG.info("--- Parse Results ---");
        LOG.info("Blocks processed: {}", stats.blocksProcessed);
        LOG.info("Records from stats: {}", stats.recordsFromStats);
        LOG.info("Records from listener: {}", recordCount[0]);
        LOG.info("LWN count: {}", stats.lwnCount);
        LOG.info("Error count: {}", stats.errorCount);
        LOG.info("");
        LOG.info("OpCode counts:");
        // Sorts opcodes by count, largest first, and keeps the top twenty; %04X prints each code
        // as four uppercase hex digits, such as 0x0B02.
        stats.opCodeCounts.entrySet().stream()
            .sorted((a, b) -> b.getValue().compareTo(a.getValue()))
            .limit(20)
            .forEach(e -> LOG.info("{}", String.format("  0x%04X: %d", e.getKey(), e.getValue())));

        // The second pass opens a new reader on the file instead of reusing this one.
        reader.close();

        // Step 4: Test TransactionManager
        LOG.info("");
        LOG.info("--- Step 4: TransactionManager ---");
        RedoLogReader reader2 = new RedoLogReader();
        reader2.open(logFile);
        // The header result is discarded, but the call is kept ahead of getEnvironment as in the
        // first pass.
        reader2.readHeader();
        EndianReader env2 = reader2.getEnvironment();

        LogParser parser2 = new LogParser(env2, reader2);
        TransactionManager txManager = new TransactionManager(env2);

        final int[] txCompleted = {0};
        txManager.setListener(new TransactionManager.TransactionListener() {
            @Override
            public void onTransactionBegin(Transaction tx) {
                // This check uses the number of finished transactions, not begins, so begins stop
                // being logged once five transactions have ended.
                if (txCompleted[0] < 5) {
                    LOG.info("  TX BEGIN: {}", tx.getXid());
                }
            }

            @Override
            public void onTransactionEnd(Transaction tx) {
                // Every end is counted for the final total; only the first five are logged.
                txCompleted[0]++;
                if (txCompleted[0] <= 5) {
                    LOG.info("  TX END: {} state={} ops={}",
                        tx.getXid(),
                        tx.getState(),
                        tx.getOperations().size());
                }
            }

            // Left empty, so individual operations are not logged.
            @Override
            public void onOperation(Transaction tx, LogRecord record, LogRecord undo) {
            }
        });

        // The manager is attached before parseAll so it receives records during the run.
        parser2.setTransactionManager(txManager);
        parser2.parseAll();

        LOG.info("");
        LOG.info("TransactionManager summary: {}", txManager.getSummary());
        LOG.info("Transactions completed: {}", txCompleted[0]);

        reader2.close();

        LOG.info("");
        LOG.info("===========================================");
        LOG.info("Debug complete");
        LOG.info("===========================================");
    }
}
