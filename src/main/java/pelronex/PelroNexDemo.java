/*
 * Implements a command-line tool and a set of console reports for mining redo log files through
 * PelroNexSession. main turns the arguments into a ParsedArgs, which holds a SessionSpec plus mode
 * flags, and then runs exactly one mode in a fixed priority order. Each mine method prints a
 * banner and opens a session with the spec inside try-with-resources. While that session is open,
 * the print helpers either read its statistics or run SQL against REDO_CONTENTS. Report text goes
 * to the PrintStream given at construction, while usage text and errors go to the SLF4J logger.
 */
package pelronex;

import java.io.PrintStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PelroNexDemo {
    /**
     * Only the static paths (main and printUsage) use this logger, so usage and error messages
     * follow the logging setup rather than the report stream.
     */
    private static final Logger logger = LoggerFactory.getLogger(PelroNexDemo.class);

    /**
     * Every report line is written here; passing a PrintStream over a buffer captures a whole
     * report as text.
     */
    private final PrintStream out;

    /**
     * main uses this constructor, so its reports go to standard output.
     */
    public PelroNexDemo() {
        this(System.out);
    }

    public PelroNexDemo(PrintStream out) {
        this.out = out;
    }

    /**
     * Runs the basic report with a default SessionSpec, so no filters are applied beyond whatever
     * SessionSpec sets by default.
     */
    public void runBasicDemo(String path) throws Exception {
        mineBasic(path, new SessionSpec());
    }

    /**
     * The reports run in this order while the session is open: statistics, per-operation counts,
     * affected tables, then the first 10 records by SCN. If any report throws, the session is
     * still closed before the exception leaves the method.
     */
    public void mineBasic(String path, SessionSpec spec) throws Exception {
        out.println("=".repeat(70));
        out.println("PelroNex Basic Demo");
        out.println("=".repeat(70));
        out.println();
        out.println("Mining log file: " + path);
        out.println();

        try (PelroNexSession session = PelroNexSession.open(path, spec)) {
            printStatistics(session);
            printOperationsSummary(session);
            printTablesAffected(session);
            printSampleRecords(session, 10);
        }
    }

    /**
     * The SCN bounds go into the spec, which is what filters the mining, and are also passed
     * separately for the banner.
     */
    public void runScnDemo(String path, long scnStart, long scnEnd) throws Exception {
        mineScnRange(path, new SessionSpec().setScnStart(scnStart).setScnEnd(scnEnd), scnStart, scnEnd);
    }

    /**
     * scnStart and scnEnd are only printed in the banner here; the records are filtered solely by
     * the bounds stored in spec.
     */
    public void mineScnRange(String path, SessionSpec spec, long scnStart, long scnEnd) throws Exception {
        out.println("=".repeat(70));
        out.println("PelroNex SCN Filter Demo");
        out.println("SCN Range: " + scnStart + " - " + scnEnd);
        out.println("=".repeat(70));
        out.println();

        try (PelroNexSession session = PelroNexSession.open(path, spec)) {
            printStatistics(session);
            printSampleRecords(session, 20);
        }
    }

    public void runCommittedDemo(String path) throws Exception {
        // Committed-only mining here also asks the session to generate both redo and undo SQL.
        mineCommittedOnly(path, new SessionSpec().setCommittedOnly(true).setIncludeSqlRedo(true).setIncludeSqlUndo(true));
    }

    public void mineCommittedOnly(String path, SessionSpec spec) throws Exception {
        out.println("=".repeat(70));
        out.println("PelroNex COMMITTED_DATA_ONLY Demo");
        out.println("=".repeat(70));
        out.println();

        try (PelroNexSession session = PelroNexSession.open(path, spec)) {
            printStatistics(session);

            out.println("\nCommitted Transactions:");
            out.println("-".repeat(50));

            // Groups COMMIT rows by XID, keeping the earliest START_SCN and latest COMMIT_SCN per
            // transaction, and lists the transactions in commit order.
            try (ResultSet rs = session.query("""
                    SELECT DISTINCT XID,
                           MIN(START_SCN) as START_SCN,
                           MAX(COMMIT_SCN) as COMMIT_SCN,
                           COUNT(*) as OP_COUNT
                    FROM REDO_CONTENTS
                    WHERE OPERATION = 'COMMIT'
                    GROUP BY XID
                    ORDER BY COMMIT_SCN
                    """)) {

                while (rs.next()) {
                    // Each field is left-aligned to a fixed width so the columns line up; longer
                    // values push the rest of the line right.
                    out.printf("  XID: %-20s  Start SCN: %-12d  Commit SCN: %-12d%n",
                            rs.getString("XID"),
                            rs.getLong("START_SCN"),
                            rs.getLong("COMMIT_SCN"));
                }
            }
        }
    }

    public void runSqlDemo(String path) throws Exception {
        // Both SQL columns are switched on in the spec; otherwise the SQL_REDO and SQL_UNDO
        // printed below may come back null.
        mineSql(path, new SessionSpec().setIncludeSqlUndo(true).setIncludeSqlRedo(true));
    }

    public void mineSql(String path, SessionSpec spec) throws Exception {
        out.println("=".repeat(70));
        out.println("PelroNex SQL_REDO/SQL_UNDO Demo");
        out.println("=".repeat(70));
        out.println();

        try (PelroNexSession session = PelroNexSession.open(path, spec)) {
            // Only DML rows are shown, at most 10, taken in ascending SCN order.
            try (ResultSet rs = session.query("""
                    SELECT SCN, OPERATION, TABLE_NAME, SQL_REDO, SQL_UNDO
                    FROM REDO_CONTENTS
                    WHERE OPERATION IN ('INSERT', 'UPDATE', 'DELETE')
                    ORDER BY SCN
                    LIMIT 10
                    """)) {

                while (rs.next()) {
                    out.println("-".repeat(60));
                    out.printf("SCN: %d  Operation: %s  Table: %s%n",
                            rs.getLong("SCN"),
                            rs.getString("OPERATION"),
                            rs.getString("TABLE_NAME"));

                    String redo = rs.getString("SQL_REDO");
                    String undo = rs.getString("SQL_UNDO");

                    out.println("\nSQL_REDO:");
                    // Every line of multi-line SQL is indented by two spaces, for example "INSERT
                    // ...\nVALUES (1)" prints as "  INSERT ..." then "  VALUES (1)". A null value
                    // prints as "(null)".
                    out.println(redo != null ? "  " + redo.replace("\n", "\n  ") : "  (null)");

                    out.println("\nSQL_UNDO:");
                    out.println(undo != null ? "  " + undo.replace("\n", "\n  ") : "  (null)");
                    out.println();
                }
            }
        }
    }

    public void runPersistentDemo(String path, String dbPath) throws Exception {
        // --save behaves the same way: choosing a save path also turns on raw data storage.
        mineToStorage(path, new SessionSpec().setSavePath(dbPath).setStoreRawData(true), dbPath);
    }

    public void mineToStorage(String path, SessionSpec spec, String dbPath) throws Exception {
        out.println("=".repeat(70));
        out.println("PelroNex Persistent Storage Demo");
        out.println("Database: " + dbPath);
        out.println("=".repeat(70));
        out.println();

        try (PelroNexSession session = PelroNexSession.open(path, spec)) {
            printStatistics(session);

            // The file path and byte size come from the session while it is still open, and the
            // size is shown with formatSize.
            out.println("\nDatabase file: " + session.databaseFile());
            out.println("Database size: " + formatSize(session.databaseSize()));
            out.println();

            out.println("Database can be queried later using:");
            // dbPath is echoed as given, so this hint shows whatever path the caller supplied.
            out.println("  sqlite3 " + dbPath);
            out.println("  SELECT * FROM \"V$LOGMNR_CONTENTS\" LIMIT 10;");
        }
    }


    /**
     * Prints each statistics entry with %,d, so every value must be an integral type such as Long
     * or Integer, or printf throws IllegalFormatConversionException.
     */
    private void printStatistics(PelroNexSession session) {
        out.println("Mining Statistics:");
        out.println("-".repeat(50));

        for (Map.Entry<?, ?> entry : session.statistics().entrySet()) {
            out.printf("  %-25s : %,d%n", entry.getKey(), entry.getValue());
        }
        out.println();
    }

    private void printOperationsSummary(PelroNexSession session) throws SQLException {
        out.println("Operations Summary:");
        out.println("-".repeat(50));

        // Each operation name is counted separately through countOperation, and both the name list
        // and the counts come from the session.
        for (String operation : session.operationNames()) {
            long count = session.countOperation(operation);
            out.printf("  %-20s : %,d%n", operation, count);
        }
        out.println();
    }

    private void printTablesAffected(PelroNexSession session) throws SQLException {
        out.println("Tables Affected:");
        out.println("-".repeat(50));

        // Each row is read as owner, table name and record count at indexes 0, 1 and 2. A null
        // owner or table name prints as "(unknown)", and the count prints as its string form.
        for (String[] table : session.tablesAffected()) {
            out.printf("  %-15s.%-30s : %s records%n",
                    table[0] != null ? table[0] : "(unknown)",
                    table[1] != null ? table[1] : "(unknown)",
                    table[2]);
        }
        out.println();
    }

    private void printSampleRecords(PelroNexSession session, int limit) throws SQLException {
        out.println("Sample Records (first " + limit + "):");
        out.println("-".repeat(50));

        // The limit is inserted with %d, so only an integer can reach the SQL text.
        try (ResultSet rs = session.query(String.format("""
                SELECT SCN, OPERATION, SEG_OWNER, TABLE_NAME, XID, ROW_ID
                FROM REDO_CONTENTS
                ORDER BY SCN
                LIMIT %d
                """, limit))) {

            // These header widths match the row format below, so the column titles sit over their
            // values.
            out.printf("%-12s %-10s %-15s %-20s %-15s %-20s%n",
                    "SCN", "OPERATION", "OWNER", "TABLE", "XID", "ROW_ID");
            out.println("-".repeat(95));

            while (rs.next()) {
                out.printf("%-12d %-10s %-15s %-20s %-15s %-20s%n",
                        rs.getLong("SCN"),
                        defaultIfNull(rs.getString("OPERATION"), "-"),
                        defaultIfNull(rs.getString("SEG_OWNER"), "-"),
                        defaultIfNull(rs.getString("TABLE_NAME"), "-"),
                        defaultIfNull(rs.getString("XID"), "-"),
                        defaultIfNull(rs.getString("ROW_ID"), "-"));
            }
        }
        out.println();
    }

    /**
     * Prints the columns of any ResultSet, each padded to 20 characters plus a space. For that
     * reason the separator is columnCount * 21 dashes, for example 63 for three columns.
     */
    public void printResultSet(ResultSet rs, int maxRows) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        int columnCount = meta.getColumnCount();

        for (int i = 1; i <= columnCount; i++) {
            out.printf("%-20s ", meta.getColumnName(i));
        }
        out.println();
        out.println("-".repeat(columnCount * 21));

        int rowCount = 0;
        while (rs.next() && rowCount < maxRows) {
            for (int i = 1; i <= columnCount; i++) {
                String value = rs.getString(i);
                // Truncate long values so columns stay aligned
                if (value != null && value.length() > 18) {
                    // A value longer than 18 characters becomes its first 15 characters plus
                    // "...", which is 18 characters and still fits in the 20-wide column.
                    value = value.substring(0, 15) + "...";
                }
                out.printf("%-20s ", value != null ? value : "(null)");
            }
            out.println();
            rowCount++;
        }

        // The footer appears whenever maxRows rows have been printed.
        if (rowCount == maxRows) {
            out.println("... (limited to " + maxRows + " rows)");
        }
    }

    /**
     * Used by the sample-record report to print "-" in place of null columns.
     */
    private String defaultIfNull(String value, String defaultValue) {
        return value != null ? value : defaultValue;
    }

    /**
     * Uses binary units with one decimal, for example 1023 gives "1023 B", 1536 gives "1.5 KB" and
     * 3145728 gives "3.0 MB". Anything of 1024 MB or more is shown in GB.
     */
    private String formatSize(long bytes) {
        if (bytes < 1024L) return bytes + " B";
        if (bytes < 1024L * 1024L) return String.format("%.1f KB", bytes / 1024.0);
        if (bytes < 1024L * 1024L * 1024L) return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
        return String.format("%.1f GB", bytes / (1024.0 * 1024.0 * 1024.0));
    }

    /**
     * Any parse error logs its message and shows usage; this includes unknown options, missing
     * values and non-numeric numbers. No arguments at all show only the usage text.
     */
    public static void main(String[] args) {
        ParsedArgs parsed;
        try {
            parsed = parseArgs(args);
        } catch (Exception e) {
            logger.error("Error: {}", e.getMessage());
            printUsage();
            return;
        }

        if (parsed == null) {
            printUsage();
            return;
        }

        PelroNexDemo demo = new PelroNexDemo();

        try {
            // Only one mode runs, chosen in this order: dictionary build, save, committed-only,
            // SQL, SCN range, basic. For example, --save together with --sql runs the storage
            // report.
            if (parsed.buildDictionary) {
                demo.buildDictionary(parsed.options);
            } else if (parsed.savePath != null) {
                demo.mineToStorage(parsed.redoLogFile, parsed.options, parsed.savePath);
            } else if (parsed.committedOnly) {
                demo.mineCommittedOnly(parsed.redoLogFile, parsed.options);
            } else if (parsed.sqlMode) {
                demo.mineSql(parsed.redoLogFile, parsed.options);
            } else if (parsed.scnStart != null && parsed.scnEnd != null) {
                demo.mineScnRange(parsed.redoLogFile, parsed.options, parsed.scnStart, parsed.scnEnd);
            } else {
                demo.mineBasic(parsed.redoLogFile, parsed.options);
            }
        } catch (Exception e) {
            // The first line logs just the message, and the second logs the full stack trace.
            logger.error("Error: {}", e.getMessage());
            logger.error("Unexpected error", e);
        }
    }

    /**
     * Builds the dictionary from the spec's SYSTEM DBF paths, name and byte order, then prints the
     * path of the SQLite file that DictionaryBuilder returns.
     */
    public void buildDictionary(SessionSpec spec) throws Exception {
        String dictionaryDb = DictionaryBuilder.build(
                spec.getSystemDbfs(),
                spec.getDictName(),
                spec.isDictBigEndian());
        out.println("Dictionary SQLite database: " + dictionaryDb);
    }

    // Returns null when no arguments are given
    static ParsedArgs parseArgs(String[] args) {
        if (args == null || args.length < 1) return null;

        // The first argument is taken as the redo log path unless it starts with "--". In that
        // case parsing starts at index 0 and the path stays null, which is accepted only in
        // dictionary-build mode.
        int start = 0;
        ParsedArgs parsed;
        if (args[0].startsWith("--")) {
            parsed = new ParsedArgs(null);
        } else {
            parsed = new ParsedArgs(args[0]);
            start = 1;
        }

        List<String> systemDbfs = new ArrayList<>();

        // Options that take a value consume it through ++i, so the loop skips it. With
        // ["redo.log","--scn-start","100"], i=1 reads "100" at index 2 and the next step is i=3,
        // which ends the loop.
        for (int i = start; i < args.length; i++) {
            switch (args[i]) {
                case "--build-dictionary" -> parsed.buildDictionary = true;
                case "--scn-start" -> {
                    // A non-numeric value throws NumberFormatException, which main reports as a
                    // parse error.
                    parsed.scnStart = Long.parseLong(requireValue(args, ++i, "--scn-start"));
                    parsed.options.setScnStart(parsed.scnStart);
                }
                case "--scn-end" -> {
                    parsed.scnEnd = Long.parseLong(requireValue(args, ++i, "--scn-end"));
                    parsed.options.setScnEnd(parsed.scnEnd);
                }
                // Options apply in order. A later --all-records clears the spec's committed-only
                // setting, but the committedOnly mode flag set here stays true.
                case "--committed-only" -> { parsed.committedOnly = true; parsed.options.setCommittedOnly(true); }
                case "--all-records" -> parsed.options.setCommittedOnly(false);
                case "--sql" -> parsed.sqlMode = true;
                // Saving also turns on raw data storage in the spec.
                case "--save" -> {
                    parsed.savePath = requireValue(args, ++i, "--save");
                    parsed.options.setSavePath(parsed.savePath);
                    parsed.options.setStoreRawData(true);
                }
                case "--dictionary" -> parsed.options.setDictionary(requireValue(args, ++i, "--dictionary"));
                // --system-dbf can be repeated and each use can list several comma-separated
                // paths; all of them are collected and stored in the spec after the loop.
                case "--system-dbf" -> addSystemDbfs(systemDbfs, requireValue(args, ++i, "--system-dbf"));
                case "--dict-big-endian" -> parsed.options.setDictBigEndian(true);
                case "--dict-name" -> parsed.options.setDictName(requireValue(args, ++i, "--dict-name"));
                case "--ddl-dict-tracking" -> parsed.options.setDdlDictTracking(true);
                case "--skip-corruption" -> parsed.options.setSkipCorruption(true);
                case "--include-internal" -> parsed.options.setIncludeInternal(true);
                case "--store-raw-data" -> parsed.options.setStoreRawData(true);
                case "--no-undo-sql" -> parsed.options.setIncludeSqlUndo(false);
                case "--no-rowid" -> parsed.options.setNoRowid(true);
                case "--no-sql-delimiter" -> parsed.options.setNoSqlDelimiter(true);
                case "--owner" -> parsed.options.setOwner(requireValue(args, ++i, "--owner"));
                case "--table" -> parsed.options.setTable(requireValue(args, ++i, "--table"));
                case "--xid" -> parsed.options.setXid(requireValue(args, ++i, "--xid"));
                case "--operations" -> parsed.options.setOperations(requireValue(args, ++i, "--operations"));
                case "--max-sql-length" -> parsed.options.setMaxSqlLength(Integer.parseInt(requireValue(args, ++i, "--max-sql-length")));
                // Integer.decode also accepts hex and octal prefixes, for example "0x10" gives 16.
                case "--db-version" -> parsed.options.setDbVersion(Integer.decode(requireValue(args, ++i, "--db-version")));
                // Any unrecognised token fails the whole parse, including a stray positional
                // argument after the first.
                default -> throw new IllegalArgumentException("Unknown option: " + args[i]);
            }
        }

        // If no --system-dbf was given, the spec keeps its own existing value for this setting.
        if (!systemDbfs.isEmpty()) {
            parsed.options.setSystemDbfs(systemDbfs.toArray(String[]::new));
        }
        // These checks run after the loop, so they hold whatever order the options came in.
        if (parsed.buildDictionary && parsed.options.getSystemDbfs().length == 0) {
            throw new IllegalArgumentException("--build-dictionary requires --system-dbf");
        }
        // Outside build mode a non-blank path is required, so arguments that begin with an option,
        // such as "--sql", are rejected here.
        if (!parsed.buildDictionary && (parsed.redoLogFile == null || parsed.redoLogFile.isBlank())) {
            throw new IllegalArgumentException("Missing redo log file");
        }
        return parsed;
    }

    /**
     * A missing next token is rejected, and so is a next token starting with "--". For example
     * "--owner --sql" fails instead of taking "--sql" as the owner, while a single-dash value such
     * as "-5" is accepted.
     */
    private static String requireValue(String[] args, int idx, String option) {
        if (idx >= args.length || args[idx].startsWith("--")) {
            throw new IllegalArgumentException("Missing value for " + option);
        }
        return args[idx];
    }

    /**
     * Splits on commas, trims each piece and drops empty ones, so "A.DBF, ,B.DBF" adds A.DBF and
     * B.DBF.
     */
    private static void addSystemDbfs(List<String> systemDbfs, String value) {
        for (String item : value.split(",")) {
            String trimmed = item.trim();
            if (!trimmed.isEmpty()) {
                systemDbfs.add(trimmed);
            }
        }
    }

    /**
     * Usage is logged at INFO level, so it appears only when the logging setup emits INFO messages
     * for this class.
     */
    private static void printUsage() {
        logger.info("Usage: PelroNexDemo <redo_log_file> [options]");
        logger.info("       PelroNexDemo --build-dictionary --system-dbf <path>[,...] [--dict-name <name>]");
        logger.info("");
        logger.info("Options:");
        logger.info("  --build-dictionary         Build a SQLite dictionary and exit");
        logger.info("  --scn-start <scn>          Start SCN for filtering");
        logger.info("  --scn-end <scn>            End SCN for filtering");
        logger.info("  --committed-only           Only show committed transactions");
        logger.info("  --all-records              Include uncommitted records");
        logger.info("  --sql                      Show SQL_REDO and SQL_UNDO");
        logger.info("  --save <db_path>           Save results to SQLite database");
        logger.info("  --dictionary <db_path>     Use an existing Redoscope SQLite dictionary");
        logger.info("  --system-dbf <path>[,...]  Build dictionary from SYSTEM DBF file(s)");
        logger.info("  --dict-big-endian          Read SYSTEM DBF files as big-endian");
        logger.info("  --dict-name <name>         Name generated dictionary artifacts");
        logger.info("  --ddl-dict-tracking        Apply simple DDL changes to the in-memory dictionary");
        logger.info("  --store-raw-data           Store LOGMNR$RAW_DATA values");
        logger.info("  --include-internal         Include internal/readable redo operations");
        logger.info("  --skip-corruption          Skip corrupt records instead of failing");
        logger.info("  --owner <schema>           Filter by owner");
        logger.info("  --table <name>             Filter by table");
        logger.info("  --xid <usn.slt.sqn>        Filter by transaction id");
        logger.info("  --operations <list>        Filter operations, e.g. INSERT,UPDATE");
        logger.info("");
        logger.info("Examples:");
        logger.info("  PelroNexDemo /path/to/redo01.log");
        logger.info("  PelroNexDemo /path/to/redo01.log --dictionary dict.db --sql");
        logger.info("  PelroNexDemo /path/to/redo01.log --system-dbf SYSTEM01.DBF,SYSTEM02.DBF --save pelronex.db");
        logger.info("  PelroNexDemo --build-dictionary --system-dbf SYSTEM01.DBF,SYSTEM02.DBF --dict-name AUTH_DICT");
    }

    /**
     * Holds the result of one parse. options is a fresh SessionSpec that the options update as
     * they are read, and the remaining fields decide which report main runs.
     */
    static final class ParsedArgs {
        final String redoLogFile;
        final SessionSpec options = new SessionSpec();
        /**
         * scnStart and scnEnd are boxed so that null means the option was not given.
         */
        Long scnStart;
        Long scnEnd;
        /**
         * A non-null savePath selects the storage report.
         */
        String savePath;
        boolean committedOnly;
        boolean sqlMode;
        boolean buildDictionary;

        ParsedArgs(String redoLogFile) {
            this.redoLogFile = redoLogFile;
        }
    }
}
