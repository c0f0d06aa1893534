/*
 * Unloads tables from a set of datafiles through a SQLite store that openDatafiles builds
 * (buildStore, then StoreBuilder) and the constructor reopens. listSchemas, listTables and
 * listColumns read that store. prepareTable looks the table up, picks the destination, and lets
 * TableExtractor drive a Sink. The Sink writes CSV, collects view rows, or binds inserts to the
 * target that startDataBridge opened and endDataBridge closes. template, totalRows, rowsProcessed
 * and cancelled are shared between prepareTable and the Sink; reset clears them, and viewRows and
 * unloadToCsv lock on SharedDb.class so two unloads never mix them.
 */
package pelronex;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.solsara.DBRConfig;

/**
 * Unload engine on an opened set of datafiles ("OraDB"). Its store is one SQLite file
 * ./db/&lt;database&gt;.db holding the datafile list, the dictionary (DictionaryBuilder's tables) and
 * the block scan that TableExtractor reads. A table goes to one destination: nothing but its
 * template (fetch mode), a CSV file when the unloader has an output directory, or the target
 * database once startDataBridge has connected.
 */
public class MinerDb {
    private static final Logger LOG = LoggerFactory.getLogger(MinerDb.class);
    /** Schema under which segments no dictionary row names are listed, as DATAOBJ_&lt;data object id&gt;. */
    public static final String LEFTOVER_OWNER = "NO_DICTIONARY";
    /**
     * Each thread has its own Unloader, so an output directory set during unloadToCsv affects only
     * the thread that set it.
     */
    private static final ThreadLocal<Unloader> UNLOADER = ThreadLocal.withInitial(Unloader::new);
    /**
     * The values written to the object table's type column; listings and lookups leave out CLUSTER
     * rows.
     */
    private static final int TABLE = 2, CLUSTER = 3, LEFTOVER = 0;

    private final String dbPath;
    /**
     * The store's file name without ".db"; for example, "./db/orcl.db" gives "orcl", and objTable
     * becomes dbr_non_bts_ext_orcl_st_obj_info.
     */
    private final String dbInstance;
    private final String dbFileBase;
    private final List<DataFile> dataFiles = new ArrayList<>();
    private boolean ready;
    private volatile boolean fullUnload;
    /**
     * volatile, so a cancelUnload from another thread is seen by the running Sink at its next
     * block check.
     */
    private volatile boolean cancelled;
    /**
     * Counts rows handed to any destination, batched rows included, so progress can move ahead of
     * written.
     */
    private final AtomicLong rowsProcessed = new AtomicLong();
    private volatile long totalRows;
    private ColumnTemplate template;
    private String exportPath;
    private int batchSize = BridgeSettings.getBatchSize();
    /**
     * Non-null only between startDataBridge and endDataBridge; insert is prepared and cleared
     * together with it.
     */
    private Connection target;
    private PreparedStatement insert;
    /** View mode: rows collected instead of written, at most viewLimit of them. */
    private List<List<Object>> viewRows;
    private int viewLimit;

    /** Opens the store at dbPath and its datafiles; a failure leaves isReady() false. */
    public MinerDb(String dbPath) {
        this.dbPath = dbPath;
        dbFileBase = dbPath.endsWith(".db") ? dbPath.substring(0, dbPath.length() - 3) : dbPath;
        dbInstance = new File(dbFileBase).getName();
        // A missing store logs an error and returns, leaving ready false instead of throwing.
        if (!new File(dbPath).isFile()) {
            LOG.error("No store at {}", dbPath);
            return;
        }
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dbPath);
             Statement st = c.createStatement()) {
            Map<Integer, List<DataFile>> byTablespace = new HashMap<>();
            try (ResultSet rs = st.executeQuery("SELECT path, big_endian FROM dbr_datafiles")) {
                while (rs.next()) {
                    DataFile df = new DataFile(rs.getString(1), rs.getInt(2) != 0);
                    ResourceCloser.register(df);
                    dataFiles.add(df);
                    // Files are grouped by tablespace so that each one can reach its tablespace's
                    // other files.
                    byTablespace.computeIfAbsent(df.tablespaceNo, k -> new ArrayList<>()).add(df);
                }
            }
            // All files of one tablespace share the same list object.
            for (DataFile df : dataFiles) df.tablespaceFiles = byTablespace.get(df.tablespaceNo);
            try (ResultSet rs = st.executeQuery("SELECT value FROM dict_info WHERE name = 'charset_id'")) {
                // This sets a static charset shared by every instance. A missing row or a null
                // value leaves the charset as it was.
                if (rs.next() && rs.getString(1) != null) ValueDecoder.databaseCharset = ValueDecoder.charsetOf(rs.getInt(1));
            } catch (SQLException noDictionary) {
                // A store without dict_info is still opened; only the charset is left unset.
                LOG.info("Store {} has no dictionary", dbPath);
            }
            // ready turns true only after every datafile row has opened.
            ready = true;
        } catch (Exception e) {
            LOG.error("Cannot open store {}: {}", dbPath, e.getMessage());
        }
    }

    public static Unloader getUnloader() {
        return UNLOADER.get();
    }

    public boolean isReady() {
        return ready;
    }

    public String getLocalDbPath() {
        return dbPath;
    }

    public boolean isFullUnload() {
        return fullUnload;
    }

    public void setFullUnload(boolean fullUnload) {
        this.fullUnload = fullUnload;
    }

    /** Clears the last table's state, a pending cancel included. */
    public void reset() {
        cancelled = false;
        template = null;
        totalRows = 0;
        rowsProcessed.set(0);
    }

    /**
     * Writes the table's template, then unloads it to the current destination. In fetch mode it
     * stops after the template, which fetchTemplate then answers. Returns when the table is done or
     * cancelled; a failure throws IllegalStateException.
     */
    public void prepareTable(String owner, String table) {
        // cancelled is not cleared here, so a cancel left over from earlier stops this table at
        // its first block unless reset ran.
        template = null;
        totalRows = 0;
        rowsProcessed.set(0);
        Unloader u = getUnloader();
        // info receives the object id, the data object id and the table number, in that order.
        long[] info = new long[3];
        List<String> names = new ArrayList<>(), types = new ArrayList<>();
        lookup(owner, table, info, names, types);
        // Files are written only when the rows go neither to the target nor to a view.
        String dir = target != null || viewRows != null ? null : u.outputDir != null ? u.outputDir : exportPath;
        if (dir != null) new File(dir).mkdirs();
        TableExtractor extractor = new TableExtractor(dbInstance, dbFileBase, dataFiles).setOutputDir(dir);
        TableExtractor.UnloadOptions opts = new TableExtractor.UnloadOptions();
        // The object id names the template (obj<id>), so two tables of one cluster never share a file.
        opts.tableObjectId = info[0];
        // The cluster id is set to the table's object id too.
        opts.clusterId = info[0];
        // A table number above 0 means the table lives in a cluster.
        opts.isClusterTable = info[2] > 0;
        opts.registryKey = owner + "." + table;
        opts.columnNames = names.toArray(new String[0]);
        opts.columnTypes = types.toArray(new String[0]);
        // The control file is written only when there is a directory, as dir/OWNER.TABLE.ctl.
        if (dir != null) opts.controlFilePath = new File(dir, opts.registryKey + ".ctl").getPath();
        TableExtractor.UnloadResult res = extractor.prepare(opts);
        // The extractor's failure message is thrown with the table name in front.
        if (!res.success) throw new IllegalStateException(owner + "." + table + ": " + res.errorMessage);
        template = res.columnTemplate;
        String csv = template.outputPath(".csv");
        // A null csv path here means neither a target, a view nor a directory, so nothing is
        // unloaded.
        if (target == null && viewRows == null && csv == null) return; // fetch mode: the template only
        RowWriter out = null;
        if (csv != null) {
            // Fields are separated by commas and quoted with double quotes.
            out = new DelimitedFileWriter(csv, ",", "\"");
            // A non-zero result from open means the file could not be created, and nothing has
            // been read yet.
            if (out.open() != 0) throw new IllegalStateException("Cannot write " + csv);
        }
        // The Sink keeps only blocks of this data object id and rows of this table number.
        Sink sink = new Sink(info[1], (int) info[2], out);
        try {
            res = extractor.unload(opts, template, res.objName, sink);
            // A cancel drops the partial batch, so the target gets whole batches only. The table's
            // rows are committed here, so a failed commit fails the table (endDataBridge's errors go unseen).
            if (!cancelled) sink.flush();
            if (target != null) target.commit();
        } catch (SQLException e) {
            throw new IllegalStateException("Insert into " + u.targetTable + " failed: " + e.getMessage(), e);
        } finally {
            // The file is closed whether the unload succeeds, fails or is cancelled.
            if (out != null) out.close();
            // Rows still waiting in an unflushed batch are not counted; a cancel discards them.
            totalRows = sink.written;
        }
        // The extractor's own failure is reported only after the file is closed and the row count
        // is stored.
        if (!res.success) throw new IllegalStateException(owner + "." + table + ": " + res.errorMessage);
    }

    /** The table's id, data object id and table number in its cluster (0 heap); its column names and types. */
    private void lookup(String owner, String table, long[] info, List<String> names, List<String> types) {
        // type <> CLUSTER keeps a cluster of the same name from being picked, and only the first
        // matching row is used.
        try (Connection c = store();
             PreparedStatement ps = c.prepareStatement("SELECT id, dataobjid, COALESCE(tabno, 0) FROM "
                     + objTable() + " WHERE owner = ? AND name = ? AND type <> " + CLUSTER)) {
            ps.setString(1, owner);
            ps.setString(2, table);
            try (ResultSet rs = ps.executeQuery()) {
                // An unknown table throws before any file or connection is opened.
                if (!rs.next()) throw new IllegalStateException("No table " + owner + "." + table + " in " + dbPath);
                for (int i = 0; i < 3; i++) info[i] = rs.getLong(i + 1);
            }
            // A cluster table's key columns are the cluster's, listed first.
            try (PreparedStatement cols = c.prepareStatement("SELECT name, coltype FROM " + colTable()
                    + " WHERE id = ? OR id IN (SELECT a.id FROM " + objTable() + " a, " + objTable() + " b WHERE b.id = ?"
                    + " AND a.dataobjid = b.dataobjid AND a.tablespace = b.tablespace AND a.tabno = 0 AND b.tabno > 0)"
                    + " ORDER BY id = ?, colname")) {
                // All three placeholders take the table id. ORDER BY id = ? puts false before
                // true, so the cluster's key columns come first, and colname (the column position)
                // keeps the order within each group.
                for (int i = 1; i <= 3; i++) cols.setLong(i, info[0]);
                try (ResultSet rs = cols.executeQuery()) {
                    while (rs.next()) {
                        names.add(rs.getString(1));
                        types.add(rs.getString(2));
                    }
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read store " + dbPath + ": " + e.getMessage(), e);
        }
    }

    public ColumnTemplate fetchTemplate() {
        return template;
    }

    /** TableExtractor closes what it opens, so a fetch leaves nothing open; the instance stays usable. */
    public void release() {
    }

    /** Closes the datafiles this instance opened; the instance is not used afterwards. */
    public void close() {
        // A file that fails to close is logged, and the rest are still closed.
        for (DataFile df : dataFiles) {
            try {
                df.close();
            } catch (IOException e) {
                LOG.warn("Closing {} failed: {}", df, e.getMessage());
            }
        }
    }

    /** The directory for files when the unloader has none. */
    public void setExportPath(String path) {
        exportPath = path;
    }

    /**
     * Connects to jdbc:oracle:thin:@service as the unloader's user and creates the configured
     * target table when it does not exist: with the source types in restricted mode, with character
     * columns widened in wide table mode. Then prepareTable inserts there.
     */
    public void startDataBridge() {
        Unloader u = getUnloader();
        // The owner and the dot are added only when a target owner is set; both names are quoted.
        String name = (u.targetOwner == null || u.targetOwner.isEmpty() ? "" : SqlBuilder.quote(u.targetOwner) + ".")
                + SqlBuilder.quote(u.targetTable);
        try {
            // Loads the Oracle driver class so that DriverManager can resolve the thin URL.
            Class.forName("oracle.jdbc.OracleDriver");
            target = DriverManager.getConnection("jdbc:oracle:thin:@" + u.serviceName, u.user, u.password);
            // With auto-commit off, inserts stay in a transaction until prepareTable commits after
            // each table.
            target.setAutoCommit(false);
            StringBuilder cols = new StringBuilder(), names = new StringBuilder(), marks = new StringBuilder();
            for (int i = 0; i < u.colNames.length; i++) {
                // Each column is declared with its source type as mapped by targetType.
                cols.append(i > 0 ? ", " : "").append(SqlBuilder.quote(u.colNames[i])).append(' ').append(targetType(u.colTypes[i]));
                names.append(i > 0 ? ", " : "").append(SqlBuilder.quote(u.colNames[i]));
                // One question mark per column, matching the column list in the insert.
                marks.append(i > 0 ? ", ?" : "?");
            }
            try (Statement st = target.createStatement()) {
                try {
                    // WHERE 1 = 0 returns no rows; this query only probes that the table exists.
                    st.executeQuery("SELECT * FROM " + name + " WHERE 1 = 0").close();
                } catch (SQLException missing) {
                    st.execute("CREATE TABLE " + name + " (" + cols + ")");
                    LOG.info("Created {} ({})", name, cols);
                }
            }
            insert = target.prepareStatement("INSERT INTO " + name + " (" + names + ") VALUES (" + marks + ")");
            LOG.info("Data bridge {}.{} -> {} on {}", u.owner, u.table, name, u.serviceName);
        } catch (Exception e) {
            // Clears target and insert so that a half-built bridge is never used by prepareTable.
            endDataBridge();
            throw new IllegalStateException("Data bridge to " + name + " on " + u.serviceName + " failed: " + e.getMessage(), e);
        }
    }

    /**
     * The target column type. Restricted mode keeps the source type. Wide table mode gives a
     * CHAR or VARCHAR2 column four times its length, the most a character can grow when converted
     * to AL32UTF8, or a CLOB when that passes 4000 bytes.
     */
    static String targetType(String type) {
        // The match is case-insensitive and must cover the whole text. "varchar2(10)" matches, but
        // "NVARCHAR2(10)", "VARCHAR2(10 CHAR)" and "NUMBER(10)" do not, so they pass through
        // unchanged.
        Matcher m = Pattern.compile("(?i)(VARCHAR2|CHAR)\\((\\d+)\\)").matcher(type.trim());
        if (DBRConfig.isRestrictCreateTableMode || !m.matches()) return type;
        int wide = 4 * Integer.parseInt(m.group(2));
        // For example, VARCHAR2(100) becomes VARCHAR2(400), and CHAR(2000) gives 8000, so it
        // becomes CLOB; a CHAR column also becomes VARCHAR2.
        return wide > 4000 ? "CLOB" : "VARCHAR2(" + wide + ")";
    }

    /** Rows per insert batch; 0 or 1 inserts each row at once. */
    public void setBatchSize(int size) {
        batchSize = size;
    }

    /**
     * Counts every row handed to a destination in the current table, including rows still waiting
     * in a batch.
     */
    public long getRowsProcessed() {
        return rowsProcessed.get();
    }

    public long getTotalRows() {
        // Set when prepareTable ends, whether it succeeds or fails: the rows actually written,
        // inserted or executed.
        return totalRows;
    }

    /** Commits what the bridge inserted and closes the target connection. */
    public void endDataBridge() {
        Connection c = target;
        // The fields are cleared before the commit, so even a failed commit leaves no bridge in
        // place.
        target = null;
        insert = null;
        if (c == null) return;
        try {
            c.commit();
        } catch (SQLException e) {
            throw new IllegalStateException("Commit failed: " + e.getMessage(), e);
        } finally {
            // The connection is closed even when the commit throws, and a close failure is only
            // logged.
            try {
                c.close();
            } catch (SQLException e) {
                LOG.warn("Closing the target connection failed: {}", e.getMessage());
            }
        }
    }

    /** Makes a running prepareTable stop after the block it is reading; reset() clears it. */
    public void cancelUnload() {
        cancelled = true;
    }

    // ==================== entry points of the window ====================

    /**
     * Opens datafiles: builds the store ./db/&lt;database&gt;.db from them (see buildStore) and returns
     * an instance on it, which the window puts in SharedDb.instance.
     */
    public static MinerDb openDatafiles(List<String> paths) throws Exception {
        // buildStore closes the datafiles it scanned; the new instance opens them again from the
        // store's list.
        MinerDb db = new MinerDb(buildStore(paths));
        if (!db.isReady()) throw new IllegalStateException("Cannot open the store of " + paths);
        return db;
    }

    public List<String> listSchemas() throws SQLException {
        // Cluster rows are left out, and leftover segments appear under LEFTOVER_OWNER.
        return strings("SELECT DISTINCT owner FROM " + objTable() + " WHERE type <> " + CLUSTER + " ORDER BY owner");
    }

    public List<String> listTables(String owner) throws SQLException {
        return strings("SELECT name FROM " + objTable() + " WHERE type <> " + CLUSTER + " AND owner = ? ORDER BY name", owner);
    }

    /** Column names and types of a table, cluster key columns first; for a leftover segment the guessed ones. */
    public List<String[]> listColumns(String owner, String table) {
        List<String> names = new ArrayList<>(), types = new ArrayList<>();
        // lookup throws IllegalStateException for an unknown table; the ids it finds are not
        // needed here.
        lookup(owner, table, new long[3], names, types);
        List<String[]> out = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) out.add(new String[] {names.get(i), types.get(i)});
        return out;
    }

    /** The first DBRConfig.UNLOAD_ROW_COUNT_FOR_VIEW_ONLY rows as text; complete is false when rows were left out. */
    public ResultTable viewRows(String owner, String table) {
        List<List<Object>> rows = new ArrayList<>();
        // Locks on the same class as unloadToCsv, so a view and an unload never share the template
        // or the counters at once.
        synchronized (SharedDb.class) {
            reset();
            getUnloader().setOutputDir(null);
            viewRows = rows;
            // row() sets cancelled at the first row past this limit.
            viewLimit = DBRConfig.UNLOAD_ROW_COUNT_FOR_VIEW_ONLY;
            try {
                prepareTable(owner, table);
                // complete is true only when no row was refused. For example, with a limit of 100,
                // a table of 100 rows is complete and one of 101 is not. A user cancel also marks
                // the result incomplete.
                return ResultTable.of(List.of(template.getColumnNames()), rows, rows.size(), !cancelled);
            } catch (RuntimeException e) {
                // Any failure, an unknown table included, is returned as an error result instead
                // of being thrown.
                return ResultTable.error(e.getMessage());
            } finally {
                // Cleared in every case, so later unloads write to files or the target again.
                viewRows = null;
            }
        }
    }

    /** Unloads a table to dir/OWNER.TABLE.csv with its control file OWNER.TABLE.ctl; returns the rows written. */
    public long unloadToCsv(String owner, String table, String dir) {
        synchronized (SharedDb.class) {
            reset();
            // The directory is set before prepareTable and reset to null afterwards, even when
            // prepareTable throws.
            getUnloader().setOutputDir(dir);
            try {
                prepareTable(owner, table);
            } finally {
                getUnloader().setOutputDir(null);
            }
            // Failures reach the caller as IllegalStateException, so this count is returned only
            // after a finished or cancelled unload.
            return totalRows;
        }
    }

    // ==================== the sink ====================

    /** Reads the extents' blocks, takes the table's rows and hands them to the destination. */
    private final class Sink implements TableExtractor.UnloadSink {
        private final long dataObjId;
        private final int tableNo;
        private final RowWriter out;
        private int pending;
        /**
         * Grows only for rows actually written or executed; pending rows are added when their
         * batch runs.
         */
        private long written;

        Sink(long dataObjId, int tableNo, RowWriter out) {
            this.dataObjId = dataObjId;
            this.tableNo = tableNo;
            this.out = out;
        }

        @Override
        public long writeBatch(ArrayList<Extent> extents, long rFileNO, long tablespaceNo, long clusterId,
                ColumnTemplate t, int partitionNo, DataFile dataFile) throws Exception {
            for (Extent e : extents) {
                // The cancel flag is checked before each block, so a cancel takes effect at the
                // next block.
                for (long n = e.blockno; n < e.blockno + e.blockcount && !isStopRequested(); n++) {
                    DataBlock blk = dataFile.dataBlock(n);
                    // Missing blocks and blocks of other segments are skipped.
                    if (blk != null && blk.dataObjId == dataObjId) dataFile.forEachRow(blk, tableNo, (b, s, cols) -> row(t, cols));
                }
            }
            // Returns the running total for the whole table, not just for this call.
            return written;
        }

        private void row(ColumnTemplate t, byte[][] cols) throws SQLException {
            // The row that arrives after the limit is dropped and stops the unload, which lets the
            // view report that it was cut.
            if (viewRows != null && viewRows.size() >= viewLimit) {
                // One row past the limit: the view is cut.
                cancelled = true;
                return;
            }
            List<Object> view = viewRows != null ? new ArrayList<>() : null;
            for (int i = 0; i < t.size(); i++) {
                // A row shorter than the template gets NULL for its missing trailing columns.
                byte[] raw = i < cols.length ? cols[i] : null;
                // A target takes priority over a view, and a view over a file. The file branch is
                // reached only when prepareTable opened out.
                if (insert != null) {
                    bind(insert, i + 1, raw, t.typeCode(i), t.charsetForm(i));
                } else if (view != null) {
                    view.add(text(raw, t.typeCode(i), t.charsetForm(i)));
                } else {
                    out.writeField(text(raw, t.typeCode(i), t.charsetForm(i)));
                }
            }
            rowsProcessed.incrementAndGet();
            if (view != null) {
                viewRows.add(view);
            } else if (insert == null) {
                out.endRow();
                written++;
            } else if (batchSize <= 1) {
                insert.executeUpdate();
                written++;
            } else {
                insert.addBatch();
                // A full batch runs at once; any rest waits for the flush in prepareTable.
                if (++pending >= batchSize) flush();
            }
        }

        void flush() throws SQLException {
            // executeBatch runs only when rows are pending, so flushing twice adds nothing.
            if (pending > 0) insert.executeBatch();
            written += pending;
            pending = 0;
        }

        @Override
        public long getRowCount() {
            return written;
        }

        @Override
        public boolean isStopRequested() {
            return cancelled;
        }
    }

    /** Column text; an in-row CLOB is read in the database character set when LobSettings.clobVaryingWidth is "true". */
    static String text(byte[] raw, int type, int form) {
        // Only code 112 with form 1, and only when the setting is "true", is decoded here; every
        // other value goes to ValueDecoder.decode.
        if (raw != null && type == 112 && form == 1 && "true".equalsIgnoreCase(LobSettings.clobVaryingWidth)) {
            byte[] inline = ValueDecoder.lobData(raw);
            // Returns null when no in-row data is found.
            return inline == null ? null : new String(inline, ValueDecoder.databaseCharset);
        }
        return ValueDecoder.decode(raw, type, form);
    }

    /** Binds a value as the target column wants it: numbers, times and bytes as such, the rest as text. */
    private static void bind(PreparedStatement ps, int i, byte[] raw, int type, int form) throws SQLException {
        // Codes 23, 24 and 113 are bound as bytes, so no text is built for them.
        String s = raw == null || type == 23 || type == 24 || type == 113 ? null : text(raw, type, form);
        // For code 113 only the LOB's in-row data is bound; if it has none, the value binds as
        // NULL.
        byte[] bytes = raw == null ? null : type == 113 ? ValueDecoder.lobData(raw) : raw;
        if (raw == null || (type == 113 && bytes == null)) {
            // A NULL still gets the SQL type its code would bind as: numeric for 2, timestamp for
            // 12, 180 and 231, binary for the byte codes, text otherwise.
            ps.setNull(i, type == 2 ? Types.NUMERIC : type == 12 || type == 180 || type == 231 ? Types.TIMESTAMP
                    : type == 23 || type == 24 || type == 113 ? Types.VARBINARY : Types.VARCHAR);
        } else if (type == 23 || type == 24 || type == 113) {
            ps.setBytes(i, bytes);
        } else if (type == 2 && s.matches("-?[0-9.]+")) {
            ps.setBigDecimal(i, new BigDecimal(s));
        } else if ((type == 12 || type == 180 || type == 231) && !s.startsWith("-")) {
            ps.setTimestamp(i, Timestamp.valueOf(s));
        } else if (type == 100 || type == 101) {
            // Codes 100 and 101 bind as double.
            ps.setDouble(i, Double.parseDouble(s));
        } else {
            ps.setString(i, s);
        }
    }

    // ==================== the store ====================

    private Connection store() throws SQLException {
        // Each call opens a new connection, which the caller closes through try-with-resources.
        return DriverManager.getConnection("jdbc:sqlite:" + dbPath);
    }

    private String objTable() {
        return "dbr_non_bts_ext_" + dbInstance + "_st_obj_info";
    }

    private String colTable() {
        return "dbr_non_bts_ext_" + dbInstance + "_st_col_types";
    }

    private List<String> strings(String sql, String... params) throws SQLException {
        List<String> out = new ArrayList<>();
        try (Connection c = store(); PreparedStatement ps = c.prepareStatement(sql)) {
            // The parameters are bound as strings in placeholder order.
            for (int i = 0; i < params.length; i++) ps.setString(i + 1, params[i]);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.add(rs.getString(1));
            }
        }
        return out;
    }

    /**
     * Builds ./db/&lt;database&gt;.db from the datafiles and returns its path: the dictionary from the
     * SYSTEM files (tablespace 0), then a scan of every block. Runs of consecutive data blocks of one
     * file with the same (tablespace, data object id) become dbr_extent_info rows. Tables of the
     * dictionary get its column types; a segment no dictionary row names is listed under
     * LEFTOVER_OWNER with types guessed from at most DBRConfig.ROW_COUNT_FOR_SCAN_TABLES rows.
     */
    private static String buildStore(List<String> paths) throws Exception {
        List<DataFile> files = new ArrayList<>();
        try {
            List<String> system = new ArrayList<>();
            Map<Integer, List<DataFile>> byTablespace = new HashMap<>();
            for (String p : paths) {
                // Every file is first opened as little-endian; the byte order saved in the store
                // comes from the DataFile itself.
                DataFile df = new DataFile(new File(p).getAbsolutePath(), false);
                files.add(df);
                byTablespace.computeIfAbsent(df.tablespaceNo, k -> new ArrayList<>()).add(df);
                // Files of tablespace 0 are passed to DictionaryBuilder.
                if (df.tablespaceNo == 0) system.add(df.path);
            }
            for (DataFile df : files) df.tablespaceFiles = byTablespace.get(df.tablespaceNo);
            // The first file's database name is lowercased and every non-word character becomes
            // "_"; for example, "ORCL-1" gives "orcl_1".
            String name = files.get(0).dbName.toLowerCase().replaceAll("\\W", "_");
            // A name that is empty or starts with a digit gets "db" in front, so "12C" gives
            // "db12c".
            String instance = name.isEmpty() || Character.isDigit(name.charAt(0)) ? "db" + name : name;
            new File("db").mkdirs();
            String base = "./db/" + instance, path = base + ".db";
            // An old store is deleted first, because the CREATE TABLE statements in StoreBuilder
            // fail on tables that already exist.
            new File(path).delete();
            boolean dictionary = false;
            if (!system.isEmpty()) {
                try {
                    // The dictionary is written into the same file before StoreBuilder runs,
                    // because dictionaryTables queries its objects, tables and columns there.
                    DictionaryBuilder.build(system.toArray(new String[0]), base, false);
                    dictionary = true;
                } catch (Exception e) {
                    // Without a dictionary the store is still built, and every scanned segment
                    // becomes a leftover.
                    LOG.warn("No dictionary from {}: {}", system, e.getMessage());
                }
            }
            try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + path)) {
                new StoreBuilder(c, instance, files, dictionary).build();
            }
            return path;
        } finally {
            // The files opened here are always closed, even when the build fails.
            for (DataFile df : files) df.close();
        }
    }

    /** Fills the store's datafile, extent, object and column tables. */
    private static final class StoreBuilder {
        private final Connection c;
        private final String obj, col;
        private final List<DataFile> files;
        private final boolean dictionary;
        /** (tablespace, data object id) -> extents as {file index, first block, count}. */
        private final Map<List<Long>, List<long[]>> segments = new LinkedHashMap<>();

        /**
         * The table names use the same pattern as objTable and colTable, so a MinerDb opened on
         * this store finds them.
         */
        StoreBuilder(Connection c, String instance, List<DataFile> files, boolean dictionary) {
            this.c = c;
            this.obj = "dbr_non_bts_ext_" + instance + "_st_obj_info";
            this.col = "dbr_non_bts_ext_" + instance + "_st_col_types";
            this.files = files;
            this.dictionary = dictionary;
        }

        void build() throws Exception {
            try (Statement st = c.createStatement()) {
                // CREATE TABLE statements run before auto-commit is turned off; all the inserts
                // after that form one transaction.
                st.execute("CREATE TABLE dbr_datafiles(path TEXT, rfile INTEGER, tablespace INTEGER, block_size INTEGER,"
                        + " big_endian INTEGER)");
                st.execute("CREATE TABLE dbr_extent_info(rfile INTEGER, blockno INTEGER, blockcount INTEGER,"
                        + " dataobjid INTEGER, tablespaceno INTEGER)");
                st.execute("CREATE TABLE " + obj + "(id INTEGER, dataobjid INTEGER, tablespace INTEGER, tabno INTEGER,"
                        + " owner TEXT, name TEXT, type INTEGER)");
                // colname is the column position as an integer, so ORDER BY colname keeps column order.
                st.execute("CREATE TABLE " + col + "(id INTEGER, colname INTEGER, coltype TEXT, name TEXT)");
            }
            c.setAutoCommit(false);
            try (PreparedStatement df = c.prepareStatement("INSERT INTO dbr_datafiles VALUES (?, ?, ?, ?, ?)");
                 PreparedStatement ext = c.prepareStatement("INSERT INTO dbr_extent_info VALUES (?, ?, ?, ?, ?)")) {
                for (int f = 0; f < files.size(); f++) {
                    DataFile d = files.get(f);
                    // Datafile rows go in the order of the files list, whose index the extent runs
                    // record.
                    insert(df, d.path, d.rFile, d.tablespaceNo, d.blockSize, d.bigEndian ? 1 : 0);
                    scan(f, d);
                }
                for (Map.Entry<List<Long>, List<long[]>> s : segments.entrySet()) {
                    for (long[] e : s.getValue()) {
                        // The file index in each run becomes that file's rfile, and the key
                        // supplies the data object id and tablespace.
                        insert(ext, files.get((int) e[0]).rFile, e[1], e[2], s.getKey().get(1), s.getKey().get(0));
                    }
                }
            }
            // The set holds every data object id the dictionary names; with no dictionary it is
            // empty, so every segment is a leftover.
            Set<Long> named = dictionary ? dictionaryTables() : new HashSet<>();
            for (Map.Entry<List<Long>, List<long[]>> s : segments.entrySet()) {
                if (!named.contains(s.getKey().get(1))) leftover(s.getKey().get(0), s.getKey().get(1), s.getValue());
            }
            // One commit covers the datafiles, extents, objects and columns, so a failed build
            // commits nothing.
            c.commit();
        }

        private void scan(int f, DataFile d) throws Exception {
            List<Long> prevKey = null;
            long[] run = null;
            // The scan starts at block 2 and runs through blockCount inclusive.
            for (long n = 2; n <= d.blockCount; n++) {
                DataBlock blk = d.dataBlock(n);
                if (blk == null) {
                    // A block that is not a data block ends the current run.
                    prevKey = null;
                    continue;
                }
                // List.of compares by its elements, so equal tablespace and data object id pairs
                // map to the same segment.
                List<Long> key = List.of((long) d.tablespaceNo, blk.dataObjId);
                if (key.equals(prevKey)) {
                    // The run array already sits in the segment's list, so raising its count here
                    // updates that extent.
                    run[2]++;
                } else {
                    // For example, blocks 10 to 12 of object 500, a gap at 13 and object 500 again
                    // at 14 give two extents, {f, 10, 3} and {f, 14, 1}.
                    run = new long[] {f, n, 1};
                    segments.computeIfAbsent(key, k -> new ArrayList<>()).add(run);
                }
                prevKey = key;
            }
        }

        /** Lists the dictionary's tables and clusters; returns the data object ids the dictionary names. */
        private Set<Long> dictionaryTables() throws SQLException {
            Set<Long> named = new HashSet<>(), clusters = new HashSet<>();
            List<Object[]> tables = new ArrayList<>();
            // All table rows are read into memory before any insert runs on the same connection.
            try (Statement st = c.createStatement();
                 ResultSet rs = st.executeQuery("SELECT o.obj, o.owner, o.name, t.dataobj, t.ts, t.cluster_obj, t.tab_no,"
                         + " COALESCE(t.cluster_cols, 0), (SELECT name FROM objects WHERE obj = t.cluster_obj)"
                         + " FROM objects o JOIN tables t ON t.obj = o.obj WHERE o.type = 2")) {
                while (rs.next()) {
                    tables.add(new Object[] {rs.getLong(1), rs.getString(2), rs.getString(3), rs.getLong(4), rs.getLong(5),
                        optLong(rs, 6), optLong(rs, 7), rs.getLong(8), rs.getString(9)});
                }
            }
            try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT dataobj FROM objects")) {
                while (rs.next()) named.add(rs.getLong(1));
            }
            try (PreparedStatement o = c.prepareStatement("INSERT INTO " + obj + " VALUES (?, ?, ?, ?, ?, ?, ?)");
                 PreparedStatement ct = c.prepareStatement("INSERT INTO " + col + " VALUES (?, ?, ?, ?)");
                 PreparedStatement cols = c.prepareStatement("SELECT segcol, name, type, length, precision, scale,"
                         + " charset_form FROM columns WHERE obj = ? AND segcol > 0 ORDER BY segcol")) {
                for (Object[] t : tables) {
                    Long cluster = (Long) t[5];
                    long keyColumns = (Long) t[7];
                    named.add((Long) t[3]);
                    // A heap table's table number is stored as NULL, which lookup reads as 0.
                    insert(o, t[0], t[3], t[4], cluster == null ? null : t[6], t[1], t[2], TABLE);
                    // clusters.add is true only the first time a cluster is seen, so each cluster
                    // gets one object row.
                    boolean newCluster = cluster != null && clusters.add(cluster);
                    if (newCluster) {
                        // A cluster whose object has no name is listed as CLUSTER_ followed by its
                        // id.
                        insert(o, cluster, t[3], t[4], 0, t[1], t[8] != null ? t[8] : "CLUSTER_" + cluster, CLUSTER);
                    }
                    cols.setLong(1, (Long) t[0]);
                    try (ResultSet rs = cols.executeQuery()) {
                        while (rs.next()) {
                            long segcol = rs.getLong(1);
                            String type = typeText(rs.getInt(3), rs.getLong(4), optLong(rs, 5), optLong(rs, 6), rs.getInt(7));
                            // The first key columns of a cluster table belong to its cluster.
                            if (cluster == null || segcol > keyColumns) {
                                insert(ct, t[0], segcol, type, rs.getString(2));
                            } else if (newCluster) {
                                insert(ct, cluster, segcol, type, rs.getString(2));
                            }
                        }
                    }
                }
            }
            return named;
        }

        /** Lists a segment no dictionary row names, its column types guessed from sampled rows of table 0. */
        private void leftover(long ts, long dataObjId, List<long[]> extents) throws Exception {
            List<List<byte[]>> columns = new ArrayList<>();
            // Held in an array so the row callback can change it.
            int[] rows = {0};
            int limit = DBRConfig.ROW_COUNT_FOR_SCAN_TABLES;
            for (long[] e : extents) {
                DataFile d = files.get((int) e[0]);
                // The limit is checked per block; the callback below drops any extra rows from the
                // block where the limit is reached.
                for (long n = e[1]; n < e[1] + e[2] && rows[0] < limit; n++) {
                    DataBlock blk = d.dataBlock(n);
                    if (blk == null) continue;
                    d.forEachRow(blk, 0, (b, s, r) -> {
                        if (rows[0]++ >= limit) return;
                        for (int i = 0; i < r.length; i++) {
                            // The column count grows to the widest sampled row.
                            if (columns.size() <= i) columns.add(new ArrayList<>());
                            // NULLs are not sampled, so a column with only NULLs is guessed as
                            // VARCHAR2(4000).
                            if (r[i] != null) columns.get(i).add(r[i]);
                        }
                    });
                }
            }
            try (PreparedStatement o = c.prepareStatement("INSERT INTO " + obj + " VALUES (?, ?, ?, ?, ?, ?, ?)");
                 PreparedStatement ct = c.prepareStatement("INSERT INTO " + col + " VALUES (?, ?, ?, ?)")) {
                // Leftovers have no object id; the negative data object id stands in for it.
                insert(o, -dataObjId, dataObjId, ts, null, LEFTOVER_OWNER, "DATAOBJ_" + dataObjId, LEFTOVER);
                // Columns are named COL1, COL2 and so on. For example, data object 77 is listed as
                // DATAOBJ_77 with object id -77.
                for (int i = 0; i < columns.size(); i++) insert(ct, -dataObjId, i + 1, guessType(columns.get(i)), "COL" + (i + 1));
            }
        }

        private static Long optLong(ResultSet rs, int i) throws SQLException {
            // getLong returns 0 for SQL NULL, so getObject is checked first to keep NULL as null.
            return rs.getObject(i) == null ? null : rs.getLong(i);
        }

        private static void insert(PreparedStatement ps, Object... values) throws SQLException {
            for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
            // Each insert runs at once inside the build's single transaction.
            ps.executeUpdate();
        }
    }

    /**
     * Oracle DDL type text of a dictionary column (COL$ TYPE#, LENGTH, PRECISION#, SCALE, CHARSETFORM).
     * A national character column's LENGTH counts bytes, two a character; a TIMESTAMP without scale
     * has 6 fraction digits; an unknown type reads as VARCHAR2 of its length.
     */
    static String typeText(int type, long length, Long precision, Long scale, int form) {
        // For example, a national character column stored with length 20 becomes length 10; a
        // length of 1 still gives at least 1.
        String text = ColumnDef.typeText(type, form == 2 ? Math.max(1, length / 2) : length, precision,
                scale == null && (type == 180 || type == 181 || type == 231) ? Long.valueOf(6) : scale, form);
        // Text from ColumnDef that starts with "TYPE_" marks a type it does not know.
        return text.startsWith("TYPE_") ? "VARCHAR2(" + Math.max(1, length) + ")" : text;
    }

    /**
     * Guesses a column's type from its sampled non-NULL values, the first rule that every value
     * meets: 7-byte valid dates DATE, dates with a nanosecond part TIMESTAMP, LOB locators BLOB
     * (CLOB when a locator has the character flag), canonical NUMBER bytes NUMBER, printable UTF-8
     * VARCHAR2 of the longest value, anything else RAW. A column with no value is VARCHAR2(4000).
     */
    static String guessType(List<byte[]> values) {
        if (values.isEmpty()) return "VARCHAR2(4000)";
        int max = values.stream().mapToInt(v -> v.length).max().getAsInt();
        // DATE is tested first because 7-byte dates also pass the TIMESTAMP test; a column mixing
        // 7 and 11 bytes gives TIMESTAMP(9).
        if (values.stream().allMatch(v -> v.length == 7 && ValueDecoder.isDate(v))) return "DATE";
        if (values.stream().allMatch(v -> (v.length == 7 || v.length == 11) && ValueDecoder.isDate(v))) return "TIMESTAMP(9)";
        if (values.stream().allMatch(MinerDb::isLob)) {
            // A single locator with bit 0x80 of byte 6 set makes the column a CLOB.
            return values.stream().anyMatch(v -> (v[6] & 0x80) != 0) ? "CLOB" : "BLOB";
        }
        if (values.stream().allMatch(ValueDecoder::isNumber)) return "NUMBER";
        // For example, printable values of 3 and 10 bytes give VARCHAR2(10); max is the longest
        // sampled value, in bytes.
        if (values.stream().allMatch(MinerDb::isText)) return "VARCHAR2(" + max + ")";
        return "RAW(" + max + ")";
    }

    private static boolean isLob(byte[] v) {
        // A value of at least 20 bytes must have bytes 2 and 3 equal to 0 and 1. It must be
        // exactly 20 bytes long, or at least 36 with a big-endian short at 20 equal to the bytes
        // that follow; a 50-byte value needs 30 there.
        return v.length >= 20 && v[2] == 0 && v[3] == 1
                && (v.length == 20 || v.length >= 36 && ByteUtils.readUShortBE(v, 20) == v.length - 20);
    }

    private static boolean isText(byte[] v) {
        try {
            // A fresh decoder reports malformed input instead of replacing it, so invalid UTF-8
            // gives false.
            String s = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(v)).toString();
            // Tab, carriage return and line feed are allowed; any other control character rules
            // out text.
            return s.chars().noneMatch(ch -> Character.isISOControl(ch) && ch != '\t' && ch != '\r' && ch != '\n');
        } catch (CharacterCodingException e) {
            return false;
        }
    }
}
