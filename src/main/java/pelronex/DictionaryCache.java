package pelronex;

import java.sql.SQLException;

/**
 * Object and column names for the miner. The default cache is empty, so every name falls back
 * to OBJ$<id> and COL_<n>.
 */
public class DictionaryCache {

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

    public static DictionaryCache createDefault() {
        return new DictionaryCache();
    }

    public boolean isEmpty() {
        return true;
    }

    /** Fills owner, table name and object type on the row when the dictionary knows the object. */
    public void resolveNames(SqlRecord r, LogRecord undo, LogRecord redo) {
    }

    /** Applies simple DDL to the cached dictionary; true when something changed. */
    public boolean applyDdl(String ddlSql) {
        return false;
    }

    public boolean isClusterSegment(LogRecord undo, LogRecord redo) {
        return false;
    }

    /** The column at a 0-based ordinal, or null when unknown. */
    public ColumnInfo lookupColumn(int objectId, int dataObjectId, int ordinal) throws SQLException {
        return null;
    }

    /** The object id from the undo side when known, else the redo side; 0 when neither has one. */
    public static int extractObjectId(LogRecord undo, LogRecord redo) {
        return undo != null && undo.objectId > 0 ? undo.objectId : redo != null ? Math.max(redo.objectId, 0) : 0;
    }

    public static int extractDataObjectId(LogRecord undo, LogRecord redo) {
        return undo != null && undo.dataObjectId > 0 ? undo.dataObjectId
            : redo != null ? Math.max(redo.dataObjectId, 0) : 0;
    }
}
