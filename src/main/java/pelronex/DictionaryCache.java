/*
 * Keeps table and cluster definitions by object id, loaded once from the dictionary database, and
 * names the rows the miner produces. resolveNames is called for each change record. For a DDL
 * record it only remembers the object, and the next applyDdl call consumes it to add, drop or
 * extend a table from the DDL text. Column lookups use the object id, taken from the undo side
 * first, and SEGCOL#, which is the 0-based ordinal plus one. Loading also sets the global
 * character set ValueDecoder uses.
 */
package pelronex;

import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Object and column names for the miner, read from the dictionary database DictionaryBuilder
 * writes. The default cache is empty, so every name falls back to OBJ$<id> and COL_<n>. Objects
 * are found by the object id of the redo (the 5.1's when there is one).
 */
public class DictionaryCache {
    /**
     * The greedy capture runs to the last closing parenthesis of the statement, so the parentheses
     * of column types stay inside it.
     */
    private static final Pattern CREATE = Pattern.compile("(?is)\\s*create\\s+table\\s+([\\w$#\".]+)\\s*\\((.*)\\).*");
    private static final Pattern DROP = Pattern.compile("(?is)\\s*drop\\s+table\\s+([\\w$#\".]+).*");
    /**
     * The lazy capture leaves trailing whitespace and semicolons outside, so "add (c number);"
     * yields "(c number)".
     */
    private static final Pattern ADD = Pattern.compile("(?is)\\s*alter\\s+table\\s+([\\w$#\".]+)\\s+add\\s*(.*?)[\\s;]*");

    /**
     * One column of a table; columnId is 1-based, dataType is Oracle's type code and charsetForm
     * 2 marks a national character column.
     */
    public static class ColumnInfo {
        public int columnId;
        public int dataType;
        public int charsetForm;
        public String columnName;
    }

    /** A table or cluster of OBJ$ (TYPE# 2 or 3) with its stored columns keyed by SEGCOL#. */
    private static final class DictObject {
        final int objectId;
        final int type;
        final String owner;
        final String name;
        /**
         * Keyed by SEGCOL#, not COL#. Columns with SEGCOL# 0 are never loaded.
         */
        final Map<Integer, ColumnInfo> columns = new HashMap<>();

        DictObject(int objectId, int type, String owner, String name) {
            this.objectId = objectId;
            this.type = type;
            this.owner = owner;
            this.name = name;
        }
    }

    private final Map<Integer, DictObject> objects = new HashMap<>();
    /**
     * dict_info rows with a NULL value are not loaded, so info returns null for them.
     */
    private final Map<String, String> info = new HashMap<>();
    /** The DDL record last passed to resolveNames; applyDdl takes its object id and names. */
    private DictObject lastDdl;

    public static DictionaryCache createDefault() {
        return new DictionaryCache();
    }

    /** Loads the tables, clusters and columns of a dictionary database and sets its character set for decoding. */
    public static DictionaryCache load(String path) throws Exception {
        if (!Files.isRegularFile(Path.of(path))) {
            throw new NoSuchFileException("Dictionary not found: " + path);
        }
        DictionaryCache cache = new DictionaryCache();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + path); Statement st = c.createStatement()) {
            try (ResultSet rs = st.executeQuery("SELECT name, value FROM dict_info WHERE value IS NOT NULL")) {
                while (rs.next()) {
                    cache.info.put(rs.getString(1), rs.getString(2));
                }
            }
            // Only TYPE# 2 and 3 are loaded, so columns of any other object find no owner below
            // and are dropped.
            try (ResultSet rs = st.executeQuery("SELECT obj, type, owner, name FROM objects WHERE type IN (2, 3)")) {
                while (rs.next()) {
                    cache.objects.put(rs.getInt(1), new DictObject(rs.getInt(1), rs.getInt(2), rs.getString(3), rs.getString(4)));
                }
            }
            try (ResultSet rs = st.executeQuery("SELECT obj, segcol, col_no, name, type, charset_form FROM columns WHERE segcol > 0")) {
                while (rs.next()) {
                    DictObject o = cache.objects.get(rs.getInt(1));
                    if (o != null) {
                        o.columns.put(rs.getInt(2), column(rs.getInt(3), rs.getString(4), rs.getInt(5), rs.getInt(6)));
                    }
                }
            }
        }
        if (cache.info("charset_id") != null) {
            // Overwrites the character set shared by all decoding.
            ValueDecoder.databaseCharset = ValueDecoder.charsetOf(Integer.parseInt(cache.info("charset_id")));
        }
        return cache;
    }

    private static ColumnInfo column(int columnId, String name, int type, int charsetForm) {
        ColumnInfo c = new ColumnInfo();
        c.columnId = columnId;
        c.columnName = name;
        c.dataType = type;
        c.charsetForm = charsetForm;
        return c;
    }

    /** A dict_info value (db_name, dbid, charset_id, ncharset_id, db_version), or null. */
    public String info(String name) {
        return info.get(name);
    }

    public boolean isEmpty() {
        return objects.isEmpty();
    }

    /**
     * Fills owner, table name and object type on the row when the dictionary knows the table. A
     * DDL record (24.1) names its object itself in F2 (owner) and F3 (name).
     */
    public void resolveNames(SqlRecord r, LogRecord undo, LogRecord redo) {
        if (redo != null && redo.opcode == 0x1801) {
            // The DDL object is kept as a table, with owner and name taken from the record's
            // fields at index 1 and 2.
            lastDdl = new DictObject(redo.objectId, 2, RecordParser.text(redo, 1), RecordParser.text(redo, 2));
            r.segOwner = lastDdl.owner;
            r.tableName = lastDdl.name;
            return;
        }
        // Clusters, unknown objects and records with no object id leave the row's names untouched.
        DictObject o = objects.get(extractObjectId(undo, redo));
        if (o == null || o.type != 2) {
            return;
        }
        r.segOwner = o.owner;
        r.tableName = o.name;
        r.dictTableName = o.name;
        r.qualifiedTableName = o.owner != null ? o.owner + "." + o.name : o.name;
        r.objectType = 2;
        r.objectTypeName = "TABLE";
    }

    /**
     * Applies CREATE TABLE, DROP TABLE and ALTER TABLE ... ADD to the cache; true when something
     * changed. The object id and default owner come from the DDL record resolveNames saw last.
     */
    public boolean applyDdl(String ddlSql) {
        DictObject ddl = lastDdl;
        // Cleared on every call, so one DDL record serves one statement, and a later call without
        // a new record has no object id.
        lastDdl = null;
        Matcher m;
        if ((m = CREATE.matcher(ddlSql)).matches()) {
            // CREATE needs a positive object id from the DDL record, because the cache is keyed by
            // it.
            if (ddl == null || ddl.objectId <= 0) {
                return false;
            }
            // An unqualified name takes the owner from the DDL record.
            String[] name = qualifiedName(m.group(1), ddl.owner);
            DictObject o = new DictObject(ddl.objectId, 2, name[0], name[1]);
            addColumns(o, m.group(2));
            objects.put(o.objectId, o);
            return true;
        }
        if ((m = DROP.matcher(ddlSql)).matches()) {
            DictObject o = find(m.group(1), ddl);
            return o != null && objects.remove(o.objectId) != null;
        }
        if ((m = ADD.matcher(ddlSql)).matches()) {
            DictObject o = find(m.group(1), ddl);
            // Outer parentheses of the column list are stripped, and a single column written
            // without them is used as it stands.
            String defs = m.group(2).startsWith("(") && m.group(2).endsWith(")")
                ? m.group(2).substring(1, m.group(2).length() - 1) : m.group(2);
            return o != null && addColumns(o, defs);
        }
        return false;
    }

    /** The table a DDL names: by the DDL record's object id, else by owner and name. */
    private DictObject find(String text, DictObject ddl) {
        // When the DDL record's id is in the cache, the name in the text is not checked.
        if (ddl != null && objects.containsKey(ddl.objectId)) {
            return objects.get(ddl.objectId);
        }
        String[] name = qualifiedName(text, ddl != null ? ddl.owner : null);
        // When searching by name, the first table with that name wins, and a null owner matches
        // any owner.
        return objects.values().stream().filter(o -> o.type == 2 && o.name.equals(name[1])
            && (name[0] == null || name[0].equals(o.owner))).findFirst().orElse(null);
    }

    /** {owner, name} of "[owner.]name"; unquoted names are upper case. */
    private static String[] qualifiedName(String text, String defaultOwner) {
        String[] parts = text.split("\\.");
        String name = identifier(parts[parts.length - 1]);
        // Example: "scott.emp" gives {"SCOTT", "EMP"}, and "\"Emp\"" gives {defaultOwner, "Emp"}.
        return new String[] {parts.length > 1 ? identifier(parts[0]) : defaultOwner, name};
    }

    private static String identifier(String text) {
        String t = text.trim();
        // Quoted identifiers keep their case and lose their quotes. Unquoted ones are upper-cased
        // with the root locale, so the result does not depend on the default locale.
        return t.startsWith("\"") ? t.replace("\"", "") : t.toUpperCase(Locale.ROOT);
    }

    /** Appends the column definitions of a comma list; constraints are skipped. */
    private static boolean addColumns(DictObject o, String definitions) {
        boolean added = false;
        for (String def : splitTopLevel(definitions)) {
            String[] words = def.trim().split("\\s+", 2);
            String type = words.length > 1 ? words[1].toUpperCase(Locale.ROOT) : "";
            // Entries that start with a constraint keyword are skipped, as are empty ones, such as
            // the single empty entry an empty list produces.
            if (words[0].isEmpty() || words[0].toUpperCase(Locale.ROOT)
                    .matches("CONSTRAINT|PRIMARY|UNIQUE|FOREIGN|CHECK|SUPPLEMENTAL")) {
                continue;
            }
            int code = typeCode(type);
            // Only character types get a form: a type starting with N (NVARCHAR2, NCHAR, NCLOB)
            // gets 2 and the rest get 1. All other types get 0.
            int form = code == 1 || code == 96 || code == 112 ? type.startsWith("N") ? 2 : 1 : 0;
            // New columns are numbered after the existing ones. For example, a table with 3
            // columns gets its next one as SEGCOL# 4 with column id 4.
            int segcol = o.columns.size() + 1;
            o.columns.put(segcol, column(segcol, identifier(words[0]), code, form));
            added = true;
        }
        return added;
    }

    private static List<String> splitTopLevel(String text) {
        List<String> out = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // Depth counts open parentheses, so commas inside them do not split. For example, "A
            // NUMBER(10,2), B DATE" gives "A NUMBER(10,2)" and " B DATE".
            depth += ch == '(' ? 1 : ch == ')' ? -1 : 0;
            if (ch == ',' && depth == 0) {
                out.add(text.substring(start, i));
                start = i + 1;
            }
        }
        // The text after the last top-level comma is always added, so input without commas yields
        // one entry.
        out.add(text.substring(start));
        return out;
    }

    /** Oracle's type code (COL$.TYPE#) of a column type in upper-case DDL text; 0 when unknown. */
    static int typeCode(String type) {
        // Only the first word, cut at a space or a parenthesis, picks the case. For example,
        // "NUMBER(10,2)" matches NUMBER and "LONG RAW" matches LONG.
        return switch (type.split("[\\s(]", 2)[0]) {
            case "NUMBER", "INTEGER", "INT", "SMALLINT", "DECIMAL", "NUMERIC", "FLOAT" -> 2;
            case "VARCHAR2", "VARCHAR", "NVARCHAR2" -> 1;
            case "CHAR", "NCHAR" -> 96;
            case "DATE" -> 12;
            case "RAW" -> 23;
            case "LONG" -> type.contains("RAW") ? 24 : 8;
            case "BINARY_FLOAT" -> 100;
            case "BINARY_DOUBLE" -> 101;
            case "CLOB", "NCLOB" -> 112;
            case "BLOB" -> 113;
            // LOCAL is tested first because "TIMESTAMP WITH LOCAL TIME ZONE" also contains ZONE. A
            // plain TIMESTAMP gives 180.
            case "TIMESTAMP" -> type.contains("LOCAL") ? 231 : type.contains("ZONE") ? 181 : 180;
            default -> 0;
        };
    }

    /** The object is a cluster: the redo names the cluster segment, not its member table. */
    public boolean isClusterSegment(LogRecord undo, LogRecord redo) {
        DictObject o = objects.get(extractObjectId(undo, redo));
        return o != null && o.type == 3;
    }

    /** The column at a 0-based ordinal (SEGCOL# ordinal + 1), or null when unknown. */
    public ColumnInfo lookupColumn(int objectId, int dataObjectId, int ordinal) throws SQLException {
        DictObject o = objects.get(objectId);
        // Clusters and unknown objects give null, so no column of a cluster segment is named here.
        return o != null && o.type == 2 ? o.columns.get(ordinal + 1) : null;
    }

    /** The object id from the undo side when known, else the redo side; 0 when neither has one. */
    public static int extractObjectId(LogRecord undo, LogRecord redo) {
        // Example: an undo id of 0 with a redo id of -1 gives 0, while an undo id of 5000 wins
        // over any redo id.
        return undo != null && undo.objectId > 0 ? undo.objectId : redo != null ? Math.max(redo.objectId, 0) : 0;
    }

    public static int extractDataObjectId(LogRecord undo, LogRecord redo) {
        // Makes the same choice as extractObjectId, but for the data object id.
        return undo != null && undo.dataObjectId > 0 ? undo.dataObjectId
            : redo != null ? Math.max(redo.dataObjectId, 0) : 0;
    }
}
