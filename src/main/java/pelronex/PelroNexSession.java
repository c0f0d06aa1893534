/*
 * Runs one mining pass: it builds or loads the dictionary, opens the repository, reads the redo
 * log header, feeds every parsed record to the collector, and then writes the file status and the
 * session totals. open is the only way to obtain a session. On any failure open closes the
 * repository before rethrowing, so a caller only receives a session whose run completed. The
 * report methods then query the repository for this session's id, and close releases the
 * repository.
 */
package pelronex;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One mining run: reads a redo log through the collector into a repository (a SQLite file when a
 * save path is set, else in memory) and answers the demo's reports from it.
 */
public class PelroNexSession implements AutoCloseable {
    /**
     * Formats header times for the log-file row, to whole seconds.
     */
    private static final DateTimeFormatter TIME_TEXT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final PelroNexRepository repository;
    /**
     * Insertion order is the order open adds entries: block and record counts, then the
     * collector's statistics, then corruptionsSkipped.
     */
    private final Map<String, Long> statistics = new LinkedHashMap<>();

    private PelroNexSession(PelroNexRepository repository) {
        this.repository = repository;
    }

    /**
     * Mines the whole file. A damaged block ends the run with an error unless the spec skips
     * corruption; then it is skipped and counted.
     */
    public static PelroNexSession open(String redoLogPath, SessionSpec spec) throws Exception {
        // The dictionary is built before the repository opens its file: building replaces a file of
        // the same name, so a save path equal to the dictionary's keeps both sets of tables.
        DictionaryCache dictionary = loadDictionary(spec);
        // A save path selects the file-backed constructor; without one, the no-argument
        // constructor is used.
        PelroNexRepository repository = spec.getSavePath() != null
            ? new PelroNexRepository(spec.getSavePath()) : new PelroNexRepository();
        PelroNexSession session = new PelroNexSession(repository);
        // The reader is closed on every exit by try-with-resources, but the repository is closed
        // only on failure, because a returned session keeps using it.
        try (RedoLogReader reader = new RedoLogReader()) {
            repository.startSession(spec);
            // The dictionary is recorded with --db-version, else the version the dictionary states.
            if (spec.getDictionaryPath() != null || spec.getDbVersion() > 0) {
                // A positive --db-version wins; otherwise the dictionary's db_version text is
                // used, and a null there records a null version. Text that is not a number makes
                // Integer.valueOf throw and aborts open.
                String version = spec.getDbVersion() > 0 ? String.valueOf(spec.getDbVersion()) : dictionary.info("db_version");
                repository.updateDictionary(dictionary.info("db_name"), version != null ? Integer.valueOf(version) : null,
                    charsetName(dictionary.info("charset_id")), charsetName(dictionary.info("ncharset_id")));
            }
            reader.open(redoLogPath);
            LogHeader header = reader.getHeader();
            repository.updateRedoDatabase(header.getDatabaseName(), header.dbId);
            // The returned id is kept for tagRows after parsing. SCNs are stored as long and times
            // as formatted text.
            long fileId = repository.addLogFile(redoLogPath, reader.getFileSize(), header.getFirstScn().longValue(),
                header.getNextScn().longValue(), timeText(header.firstTime), timeText(header.nextTime),
                header.getSequence(), header.getThread());

            // The collector and parser share the reader's EndianReader, which open has already set
            // to the file's byte order and version.
            EndianReader env = reader.getEnvironment();
            PelroNexCollector collector = new PelroNexCollector(env, repository, spec, dictionary);
            LogParser parser = new LogParser(env, reader);
            parser.setSkipCorruption(spec.isSkipCorruption());
            // Each row is stamped with its record's SCN, log sequence, sub-SCN and LWN time.
            parser.setRecordListener((record, member, undo) -> {
                // The sequence is fixed for the whole file by the header, while SCN and sub-SCN
                // come from each record. Both are set before onRecord so the rows it writes carry
                // them.
                collector.setScnWithSequence(record.scn.longValue(), header.getSequence(), record.subScn);
                // The record time is taken as a local time in the system zone, so the stored epoch
                // seconds depend on the machine's zone setting.
                collector.setTimestamp(LogHeader.toLocalDateTime(record.time).atZone(ZoneId.systemDefault()).toEpochSecond());
                collector.onRecord(record, member, undo);
            });
            LogParser.ParseResult result = parser.parseAll();
            // finish runs after parsing ends and before tagRows, so rows written during finish are
            // tagged too.
            collector.finish();
            tagRows(repository, fileId, header.getThread());
            // With skip-corruption on, errors never fail the run and are only counted under
            // corruptionsSkipped.
            boolean failed = result.errorCount > 0 && !spec.isSkipCorruption();
            // A failed file gets a status such as "ERROR: 3 corrupt block(s) or record(s)"; the
            // block and record counts are stored either way.
            repository.updateLogFileStatus(fileId, failed ? "ERROR: " + result.errorCount + " corrupt block(s) or record(s)"
                : "PROCESSED", result.blocksProcessed, result.recordsFound);

            Map<String, Long> stats = collector.getStatistics();
            // Unboxing throws NullPointerException if the collector lacks any of these three keys.
            // The second argument is committed plus rolled-back transactions.
            repository.endSession(stats.get("recordsStored"),
                stats.get("transactionsCommitted") + stats.get("transactionsRolledBack"));
            // The file status and session end are written before this throw, so a failed run still
            // leaves its record; the catch below then closes the repository.
            if (failed) {
                throw new LogException("Corrupt redo in " + redoLogPath + ": " + result.errorCount
                    + " damaged block(s) or record(s); use --skip-corruption to skip them");
            }
            session.statistics.put("blocksProcessed", (long) result.blocksProcessed);
            session.statistics.put("redoRecords", (long) result.recordsFound);
            session.statistics.putAll(stats);
            // Recorded even when it is 0, and also when errors failed the run, though a failed run
            // never reaches this line.
            session.statistics.put("corruptionsSkipped", (long) result.errorCount);
            return session;
        } catch (Exception e) {
            repository.close();
            throw e;
        }
    }

    /**
     * SYSTEM datafiles given: their dictionary is built first and becomes the session's
     * dictionary path. Without a path the dictionary is empty.
     */
    private static DictionaryCache loadDictionary(SessionSpec spec) throws Exception {
        // With SYSTEM datafiles present, the built dictionary is handed to the spec before the
        // line below picks the path to load.
        if (spec.getSystemDbfs().length > 0) {
            spec.setDictionary(DictionaryBuilder.build(spec.getSystemDbfs(), spec.getDictName(), spec.isDictBigEndian()));
        }
        return spec.getDictionaryPath() != null ? DictionaryCache.load(spec.getDictionaryPath()) : DictionaryCache.createDefault();
    }

    private static String charsetName(String id) {
        // The id text is parsed as a decimal int; a null id passes through as null.
        return id != null ? DumpReader.charsetName(Integer.parseInt(id)) : null;
    }

    private static String timeText(long oracleTime) {
        return LogHeader.toLocalDateTime(oracleTime).format(TIME_TEXT);
    }

    /** The collector knows no log file, so its rows of this session get the file id and thread here. */
    private static void tagRows(PelroNexRepository repository, long fileId, int thread) throws SQLException {
        // Every row with this session's id receives the same file id and thread.
        try (PreparedStatement ps = repository.getConnection().prepareStatement(
                "UPDATE LOGMNR$CONTENTS SET LOG_FILE_ID = ?, THREAD_NUM = ? WHERE SESSION_ID = ?")) {
            ps.setLong(1, fileId);
            ps.setInt(2, thread);
            ps.setLong(3, repository.getSessionId());
            ps.executeUpdate();
        }
    }

    public Map<String, Long> statistics() {
        // Returns the live map rather than a copy, so changes a caller makes appear in later
        // calls.
        return statistics;
    }

    public Iterable<String> operationNames() throws SQLException {
        return repository.getOperations();
    }

    public long countOperation(String operation) throws SQLException {
        try (PreparedStatement ps = repository.getConnection().prepareStatement(
                "SELECT COUNT(*) FROM LOGMNR$CONTENTS WHERE SESSION_ID = ? AND OPERATION = ?")) {
            ps.setLong(1, repository.getSessionId());
            ps.setString(2, operation);
            try (ResultSet rs = ps.executeQuery()) {
                // COUNT(*) yields one row; the 0 fallback covers an empty result.
                return rs.next() ? rs.getLong(1) : 0;
            }
        }
    }

    public Iterable<String[]> tablesAffected() throws SQLException {
        return repository.getTableCounts();
    }

    /** Runs a query; the caller closes the result. */
    public ResultSet query(String sql) throws SQLException {
        return repository.executeQuery(sql);
    }

    public String databaseFile() {
        return repository.getDbPath();
    }

    public long databaseSize() {
        return repository.getFileSize();
    }

    @Override
    public void close() {
        // Closes only the repository, because open already closed the reader.
        repository.close();
    }
}
