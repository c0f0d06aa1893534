/*
 * Collects the options of one mining run through chained setters. It exposes them as record
 * predicates, a DBMS_LOGMNR option bit mask and a JSON text. matchesScn and accepts filter
 * individual records, and getOptionsFlags and getOptions turn the boolean settings into bit
 * values. Unset SCN bounds and unset filters stay null, and every reader treats null as no
 * restriction.
 */
package pelronex;

import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

/**
 * Options of one mining session. The setters are the command-line surface; the readers are the
 * names the collector and repository use for the same settings.
 */
public class SessionSpec {
    // Oracle DBMS_LOGMNR option bits.
    private static final int COMMITTED_DATA_ONLY = 2;
    private static final int SKIP_CORRUPTION = 4;
    private static final int DDL_DICT_TRACKING = 8;
    private static final int NO_SQL_DELIMITER = 64;
    private static final int NO_ROWID_IN_STMT = 2048;

    /**
     * The bound is boxed so that null can mean no bound; matchesScn and getOptions both skip a
     * null bound.
     */
    private Long startScn;
    private Long endScn;
    private boolean committedOnly;
    /**
     * SQL_UNDO is built unless this is switched off.
     */
    private boolean includeSqlUndo = true;
    private String savePath;
    private boolean storeRawData;
    private String dictionary;
    /**
     * Never null, because setSystemDbfs turns a null argument into an empty array.
     */
    private String[] systemDbfs = new String[0];
    private boolean dictBigEndian;
    private String dictName;
    private boolean ddlDictTracking;
    private boolean skipCorruption;
    private boolean includeInternal;
    private boolean noRowid;
    private boolean noSqlDelimiter;
    private String owner;
    private String table;
    /**
     * Either null, meaning no transaction filter, or three numbers in usn, slt, sqn order.
     */
    private long[] xid;
    /**
     * Holds upper-cased names with empty items removed. Null lets every operation pass.
     */
    private Set<String> operations;
    private int maxSqlLength;
    private int dbVersion;

    public SessionSpec setScnStart(long scn) {
        startScn = scn;
        return this;
    }

    public SessionSpec setScnEnd(long scn) {
        endScn = scn;
        return this;
    }

    public SessionSpec setCommittedOnly(boolean value) {
        committedOnly = value;
        return this;
    }

    /** SQL_REDO is always built; the demo asks for it explicitly. */
    public SessionSpec setIncludeSqlRedo(boolean value) {
        return this;
    }

    public SessionSpec setIncludeSqlUndo(boolean value) {
        includeSqlUndo = value;
        return this;
    }

    public SessionSpec setSavePath(String path) {
        savePath = path;
        return this;
    }

    public SessionSpec setStoreRawData(boolean value) {
        storeRawData = value;
        return this;
    }

    public SessionSpec setDictionary(String path) {
        dictionary = path;
        return this;
    }

    public SessionSpec setSystemDbfs(String[] paths) {
        systemDbfs = paths != null ? paths : new String[0];
        return this;
    }

    public SessionSpec setDictBigEndian(boolean value) {
        dictBigEndian = value;
        return this;
    }

    public SessionSpec setDictName(String name) {
        dictName = name;
        return this;
    }

    public SessionSpec setDdlDictTracking(boolean value) {
        ddlDictTracking = value;
        return this;
    }

    public SessionSpec setSkipCorruption(boolean value) {
        skipCorruption = value;
        return this;
    }

    public SessionSpec setIncludeInternal(boolean value) {
        includeInternal = value;
        return this;
    }

    public SessionSpec setNoRowid(boolean value) {
        noRowid = value;
        return this;
    }

    public SessionSpec setNoSqlDelimiter(boolean value) {
        noSqlDelimiter = value;
        return this;
    }

    public SessionSpec setOwner(String value) {
        owner = value;
        return this;
    }

    public SessionSpec setTable(String value) {
        table = value;
        return this;
    }

    /**
     * A transaction id as usn.slt.sqn, each part decimal or 0x-hex, or in the XID column's form
     * (0x0007.01f.0000002a: a leading 0x only, all three parts hex).
     */
    public SessionSpec setXid(String value) {
        // The input is trimmed before it is split on literal dots, so surrounding spaces do no
        // harm.
        String[] parts = value.trim().split("\\.");
        if (parts.length != 3) {
            throw new IllegalArgumentException("Transaction id must be usn.slt.sqn: " + value);
        }
        // The XID column form is recognised only when 0x starts the first part and neither of the
        // others. In that case all three parts are read as hex, so 0x0007.01f.0000002a gives 7,
        // 31, 42. Otherwise each part goes through Long.decode, so 7.0x1f.42 also gives 7, 31, 42,
        // and a part with a leading 0 is read as octal.
        boolean column = parts[0].startsWith("0x") && !parts[1].startsWith("0x") && !parts[2].startsWith("0x");
        xid = new long[3];
        for (int i = 0; i < 3; i++) {
            // Only the leading 0x of the first part is removed. A part that is not a valid number
            // throws NumberFormatException.
            xid[i] = column ? Long.parseLong(parts[i].replaceFirst("^0x", ""), 16) : Long.decode(parts[i]);
        }
        return this;
    }

    /** A comma-separated list of OPERATION names, e.g. INSERT,UPDATE. */
    public SessionSpec setOperations(String list) {
        // Upper-casing uses the root locale so the result does not depend on the default locale.
        // Empty items such as the one in "INSERT,,UPDATE" are dropped and duplicates collapse. An
        // empty list leaves an empty set, so accepts then rejects every record.
        operations = Arrays.stream(list.split(",")).map(s -> s.trim().toUpperCase(Locale.ROOT))
            .filter(s -> !s.isEmpty()).collect(Collectors.toSet());
        return this;
    }

    public SessionSpec setMaxSqlLength(int length) {
        maxSqlLength = length;
        return this;
    }

    public SessionSpec setDbVersion(int version) {
        dbVersion = version;
        return this;
    }

    public String getSavePath() {
        return savePath;
    }

    public String[] getSystemDbfs() {
        return systemDbfs;
    }

    public boolean isDictBigEndian() {
        return dictBigEndian;
    }

    public String getDictName() {
        return dictName;
    }

    public boolean isSkipCorruption() {
        return skipCorruption;
    }

    public int getDbVersion() {
        return dbVersion;
    }

    public boolean matchesScn(Scn scn) {
        long value = scn.longValue();
        // Both bounds are inclusive and compared as signed longs. With start 100 and end 200, SCNs
        // 100 and 200 pass and 201 fails.
        return (startScn == null || value >= startScn) && (endScn == null || value <= endScn);
    }

    public boolean includesRowOps() {
        return includeInternal;
    }

    /** Rows are held until their COMMIT and dropped on rollback (COMMITTED_DATA_ONLY). */
    public boolean isBuffered() {
        return committedOnly;
    }

    public boolean wantsReverseSql() {
        return includeSqlUndo;
    }

    public boolean isNormalizeSql() {
        return noSqlDelimiter;
    }

    public boolean isNoRowIds() {
        return noRowid;
    }

    public boolean isTrackDictionary() {
        return ddlDictTracking;
    }

    public boolean includesRawColumns() {
        return storeRawData;
    }

    public int getChunkSize() {
        return maxSqlLength;
    }

    public boolean isDetailed() {
        return false;
    }

    public boolean isQuiet() {
        return false;
    }

    /** The owner, table, transaction and operation filters; names compare case-insensitively. */
    public boolean accepts(SqlRecord r) {
        // A filter left null is skipped, and the first failing filter rejects the record. A record
        // with a null owner fails an owner filter because equalsIgnoreCase(null) is false.
        if (owner != null && !owner.equalsIgnoreCase(r.segOwner)) {
            return false;
        }
        if (table != null && !table.equalsIgnoreCase(r.tableName)) {
            return false;
        }
        // Unlike the owner and table tests, this one is case-sensitive: the record's operation
        // must exactly match an upper-cased entry.
        if (operations != null && !operations.contains(r.operation)) {
            return false;
        }
        if (xid != null) {
            // A record with no xid text never passes a transaction filter. Otherwise all three
            // numeric parts must be equal.
            return r.xid != null && xid[0] == r.xidUsn && xid[1] == r.xidSlt && xid[2] == r.xidSqn;
        }
        return true;
    }

    public Long getStartScn() {
        return startScn;
    }

    public Long getEndScn() {
        return endScn;
    }

    public int getOptionsFlags() {
        // Each enabled option ORs in its bit. For example, committed-only plus no rowid gives 2 |
        // 2048 = 2050.
        return (committedOnly ? COMMITTED_DATA_ONLY : 0) | (skipCorruption ? SKIP_CORRUPTION : 0)
            | (ddlDictTracking ? DDL_DICT_TRACKING : 0) | (noSqlDelimiter ? NO_SQL_DELIMITER : 0)
            | (noRowid ? NO_ROWID_IN_STMT : 0);
    }

    public String getStartTime() {
        return null;
    }

    public String getEndTime() {
        return null;
    }

    public String getDictionaryPath() {
        return dictionary;
    }

    public String getDictionaryName() {
        return dictName;
    }

    /** The options as JSON; numbers follow the colon directly, as the repository's scanner reads them. */
    public String getOptions() {
        // The result looks like {"options":2050,"startScn":100,"endScn":200}. Null bounds and null
        // names are left out entirely.
        StringJoiner json = new StringJoiner(",", "{", "}");
        json.add("\"options\":" + getOptionsFlags());
        if (startScn != null) {
            json.add("\"startScn\":" + startScn);
        }
        if (endScn != null) {
            json.add("\"endScn\":" + endScn);
        }
        addString(json, "dictionaryPath", dictionary);
        addString(json, "dictionaryName", dictName);
        return json.toString();
    }

    private static void addString(StringJoiner json, String key, String value) {
        if (value != null) {
            // Backslashes are escaped before quotes so the backslash added for a quote is not
            // doubled again: C:\d"x becomes "C:\\d\"x". Control characters are not escaped.
            json.add("\"" + key + "\":\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
        }
    }
}
