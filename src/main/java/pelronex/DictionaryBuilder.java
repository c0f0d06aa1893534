/*
 * Scans every data block of the SYSTEM tablespace files, keeps the raw rows of three dictionary
 * segments grouped by segment and table, and decodes them into a new SQLite database. build opens
 * the files, scans them and always closes them. write then picks the groups that hold TAB$, COL$
 * and USER$, using table numbers found in TAB$ itself. write takes the character set from COL$
 * before decoding any string, because the string decoding uses it.
 */
package pelronex;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the dictionary tables (OBJ$, TAB$, COL$, USER$) of the SYSTEM datafiles and writes
 * them to a SQLite database named after the dictionary (else the database), "&lt;name&gt;.db":
 * <pre>
 * dict_info(name TEXT PRIMARY KEY, value TEXT)   db_name, dbid, charset_id, ncharset_id
 * users(user_id INTEGER PRIMARY KEY, name TEXT, type INTEGER)           USER$; type 0 role, 1 user
 * objects(obj INTEGER PRIMARY KEY, dataobj INTEGER, owner_id INTEGER, owner TEXT, name TEXT,
 *         subname TEXT, type INTEGER)                                   OBJ$; type = TYPE#
 * tables(obj INTEGER PRIMARY KEY, dataobj INTEGER, ts INTEGER, cluster_obj INTEGER,
 *        tab_no INTEGER, col_count INTEGER, cluster_cols INTEGER)       TAB$; cluster_obj NULL for heap
 * columns(obj INTEGER, col_no INTEGER, segcol INTEGER, name TEXT, type INTEGER, length INTEGER,
 *         precision INTEGER, scale INTEGER, charset_id INTEGER, charset_form INTEGER,
 *         nullable INTEGER, hidden INTEGER, PRIMARY KEY (obj, col_no, name))   COL$
 * </pre>
 * A table's stored column i (from 0) is its columns row with segcol i + 1; segcol 0 is not stored.
 * Clustered tables store rows in table tab_no of the cluster's blocks (dataobj is the cluster's),
 * their first cluster_cols columns in the key row.
 */
public final class DictionaryBuilder {
    private static final Logger logger = LoggerFactory.getLogger(DictionaryBuilder.class);
    /**
     * Only blocks of these three data objects are kept. OBJ_DATAOBJ table 0 is read as OBJ$,
     * C_OBJ_DATAOBJ tables as TAB$ and COL$, and C_USER_DATAOBJ tables as USER$.
     */
    private static final int OBJ_DATAOBJ = 18, C_OBJ_DATAOBJ = 2, C_USER_DATAOBJ = 10;

    private DictionaryBuilder() {
    }

    public static String build(String[] systemDbfs, String dictName, boolean preferBigEndian) throws Exception {
        List<DataFile> files = new ArrayList<>();
        try {
            for (String p : systemDbfs) files.add(new DataFile(p.trim(), preferBigEndian));
            // Every file gets the same list, so a row chained from one SYSTEM file into another
            // can be followed.
            for (DataFile f : files) f.tablespaceFiles = files;
            Map<Integer, List<byte[][]>> rows = new HashMap<>();
            for (DataFile f : files) {
                if (f.tablespaceNo != 0) {
                    logger.warn("{} is in tablespace {} ({}), not SYSTEM; skipped", f.path, f.tablespaceNo, f.tablespaceName);
                    continue;
                }
                // Blocks 0 and 1 are file headers, so the scan starts at block 2 and includes
                // blockCount.
                for (long n = 2; n <= f.blockCount; n++) {
                    DataBlock blk = f.dataBlock(n);
                    if (blk == null || (blk.dataObjId != OBJ_DATAOBJ && blk.dataObjId != C_OBJ_DATAOBJ
                            && blk.dataObjId != C_USER_DATAOBJ)) continue;
                    // The group key is the data object id shifted left 8 bits, with the table
                    // number in the low byte. For example, table 1 of object 2 gives 0x201 (513).
                    int key = (int) blk.dataObjId << 8;
                    for (int t = 0; t < blk.ntab; t++) {
                        int tk = key | t;
                        // tk is an effectively final copy, because the lambda cannot capture the
                        // changing loop variable t.
                        f.forEachRow(blk, t, (b, s, cols) -> rows.computeIfAbsent(tk, x -> new ArrayList<>()).add(cols));
                    }
                }
            }
            List<byte[][]> objs = rows.getOrDefault(OBJ_DATAOBJ << 8, List.of());
            // Without OBJ$ rows there is nothing to name, so the files are rejected as not SYSTEM.
            if (objs.isEmpty()) throw new IOException("No OBJ$ rows found: not a SYSTEM datafile: " + String.join(",", systemDbfs));
            // A null or blank dictionary name falls back to the first file's database name.
            String name = dictName != null && !dictName.isBlank() ? dictName : files.get(0).dbName;
            return write(name + ".db", files.get(0), objs, rows);
        } finally {
            // Every file opened so far is closed, even when opening or scanning fails part way
            // through the list.
            for (DataFile f : files) f.close();
        }
    }

    private static String write(String path, DataFile first, List<byte[][]> objs, Map<Integer, List<byte[][]>> rows) throws Exception {
        // Full TAB$ rows: 0 OBJ#, 1 DATAOBJ#, 2 TS#, 3 FILE#, 4 BLOCK#, 5 BOBJ#, 6 TAB#, 7 COLS, 8 CLUCOLS.
        List<byte[][]> tabs = rows.getOrDefault(C_OBJ_DATAOBJ << 8 | 1, List.of());
        // The TAB# of the TAB$ row with OBJ# 21 becomes the table number read as COL$, and the
        // TAB# of OBJ# 22 the one read as USER$. The defaults 5 and 1 stay when those rows are
        // absent.
        int colTab = 5, userTab = 1;
        for (byte[][] r : tabs) {
            Long obj = num(r, 0), tab = num(r, 6);
            if (obj != null && tab != null && obj == 21) colTab = tab.intValue();
            if (obj != null && tab != null && obj == 22) userTab = tab.intValue();
        }
        // Full COL$ rows: 0 OBJ#, 1 COL#, 2 SEGCOL#, 5 NAME, 6 TYPE#, 7 LENGTH, 9 PRECISION#,
        // 10 SCALE, 11 NULL$, 14 PROPERTY, 15 CHARSETID, 16 CHARSETFORM.
        List<byte[][]> cols = rows.getOrDefault(C_OBJ_DATAOBJ << 8 | colTab, List.of());
        Long charset = null, ncharset = null;
        for (byte[][] r : cols) {
            Long form = num(r, 16);
            // The first COL$ row with CHARSETFORM 1 gives the database character set, and the
            // first with form 2 gives the national one.
            if (form != null && form == 1 && charset == null) charset = num(r, 15);
            if (form != null && form == 2 && ncharset == null) ncharset = num(r, 15);
        }
        // This is set before any str call below, since string decoding uses the global character
        // set.
        if (charset != null) ValueDecoder.databaseCharset = ValueDecoder.charsetOf(charset.intValue());
        Map<Long, String> userNames = new HashMap<>();

        // An earlier database of the same name is removed, so the CREATE TABLE statements do not
        // meet existing tables.
        new File(path).delete();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + path)) {
            try (Statement st = c.createStatement()) {
                st.execute("CREATE TABLE dict_info(name TEXT PRIMARY KEY, value TEXT)");
                st.execute("CREATE TABLE users(user_id INTEGER PRIMARY KEY, name TEXT, type INTEGER)");
                st.execute("CREATE TABLE objects(obj INTEGER PRIMARY KEY, dataobj INTEGER, owner_id INTEGER,"
                        + " owner TEXT, name TEXT, subname TEXT, type INTEGER)");
                st.execute("CREATE TABLE tables(obj INTEGER PRIMARY KEY, dataobj INTEGER, ts INTEGER,"
                        + " cluster_obj INTEGER, tab_no INTEGER, col_count INTEGER, cluster_cols INTEGER)");
                st.execute("CREATE TABLE columns(obj INTEGER, col_no INTEGER, segcol INTEGER, name TEXT, type INTEGER,"
                        + " length INTEGER, precision INTEGER, scale INTEGER, charset_id INTEGER, charset_form INTEGER,"
                        + " nullable INTEGER, hidden INTEGER, PRIMARY KEY (obj, col_no, name))");
            }
            // Autocommit is turned off after the DDL, so all inserts go into one transaction
            // committed at the end.
            c.setAutoCommit(false);
            insert(c, "dict_info", List.of(
                    new Object[] {"db_name", first.dbName}, new Object[] {"dbid", first.dbid},
                    new Object[] {"charset_id", charset}, new Object[] {"ncharset_id", ncharset}));
            // Full USER$ rows: 0 USER#, 1 NAME, 2 TYPE#.
            List<Object[]> users = new ArrayList<>();
            for (byte[][] r : rows.getOrDefault(C_USER_DATAOBJ << 8 | userTab, List.of())) {
                // userNames is filled before OBJ$ is written, so each object's owner number can be
                // turned into a name.
                userNames.put(num(r, 0), str(r, 1));
                users.add(new Object[] {num(r, 0), str(r, 1), num(r, 2)});
            }
            insert(c, "users", users);
            // OBJ$ rows: 0 OBJ#, 1 DATAOBJ#, 2 OWNER#, 3 NAME, 5 SUBNAME, 6 TYPE#.
            List<Object[]> out = new ArrayList<>();
            for (byte[][] r : objs) {
                out.add(new Object[] {num(r, 0), num(r, 1), num(r, 2), userNames.get(num(r, 2)), str(r, 3), str(r, 5), num(r, 6)});
            }
            insert(c, "objects", out);
            out.clear();
            for (byte[][] r : tabs) {
                out.add(new Object[] {num(r, 0), num(r, 1), num(r, 2), num(r, 5), num(r, 6), num(r, 7), num(r, 8)});
            }
            insert(c, "tables", out);
            out.clear();
            for (byte[][] r : cols) {
                Long nul = num(r, 11), prop = num(r, 14);
                out.add(new Object[] {num(r, 0), num(r, 1), num(r, 2), str(r, 5), num(r, 6), num(r, 7), num(r, 9),
                        num(r, 10), num(r, 15), num(r, 16), nul == null || nul == 0 ? 1 : 0,
                        prop != null && (prop & 0x20) != 0 ? 1 : 0});
            }
            insert(c, "columns", out);
            c.commit();
        }
        logger.info("Dictionary: {} users, {} objects, {} tables, {} columns",
                userNames.size(), objs.size(), tabs.size(), cols.size());
        return new File(path).getAbsolutePath();
    }

    private static void insert(Connection c, String table, List<Object[]> rows) throws Exception {
        if (rows.isEmpty()) return;
        // The placeholder count comes from the first row, so seven values give "?,?,?,?,?,?,?".
        // Every row in one call has that width.
        String marks = "?" + ",?".repeat(rows.get(0).length - 1);
        // INSERT OR REPLACE lets a later row with the same primary key overwrite an earlier one
        // instead of failing the batch.
        try (PreparedStatement ps = c.prepareStatement("INSERT OR REPLACE INTO " + table + " VALUES (" + marks + ")")) {
            for (Object[] r : rows) {
                for (int i = 0; i < r.length; i++) ps.setObject(i + 1, r[i]);
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    private static Long num(byte[][] r, int i) {
        // Returns null instead of failing for a NULL column or for an index past the stored
        // columns, since trailing NULLs are not stored.
        return i < r.length && r[i] != null ? Long.valueOf(ValueDecoder.decodeNumber(r[i])) : null;
    }

    private static String str(byte[][] r, int i) {
        return i < r.length && r[i] != null ? ValueDecoder.decodeString(r[i]) : null;
    }
}
