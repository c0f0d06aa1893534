/*
 * Turns a decoded row-change redo record, paired with its undo record, into INSERT, DELETE or
 * UPDATE text for one table. The direction decides which image supplies the new values, so REVERSE
 * yields the statement that undoes the change. Each build creates a Target, which resolves owner,
 * table and column names through the dictionary cache and falls back to generated names. literal
 * renders each value, and rowId adds a ROWID condition when enabled. Settings persist between
 * calls, and the direction in effect at a build call decides its output.
 */
package pelronex;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;

import pelronex.ColumnExtractor.ColumnValue;

/**
 * Builds LogMiner-style SQL for a row change from its redo vector and its 5.1 undo vector.
 * FORWARD gives SQL_REDO, REVERSE gives SQL_UNDO.
 */
public class SqlBuilder {

    public enum Direction { FORWARD, REVERSE }

    /**
     * The 64 rowid digits in order, so the digit with value n is the character at index n.
     */
    private static final String ROWID_DIGITS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    private final EndianReader env;
    /**
     * Target reads this for every table and column lookup, and setDictionaryCache replaces it.
     */
    private DictionaryCache dictionary = DictionaryCache.createDefault();
    private Direction direction = Direction.FORWARD;
    private boolean keepTerminator = true;
    private boolean useRowIds = true;

    public SqlBuilder(EndianReader env) {
        this.env = env;
    }

    public void setDictionaryCache(DictionaryCache cache) {
        dictionary = cache;
    }

    /** Accepted for the collector's detailed mode; the SQL text is the same. */
    public void setDetailed(boolean detailed) {
    }

    public void setKeepTerminator(boolean keep) {
        keepTerminator = keep;
    }

    public void setUseRowIds(boolean use) {
        useRowIds = use;
    }

    public SqlBuilder setDirection(Direction d) {
        direction = d;
        return this;
    }

    /** 11.2 INSERT: insert the new row; reversed, delete it by its values and rowid. */
    public String buildInsert(LogRecord redo, LogRecord undo) {
        Target t = new Target(redo, undo);
        List<ColumnValue> row = ColumnExtractor.extract(env, redo);
        // With no decoded column there is nothing to insert, so null is returned and not an empty
        // statement.
        if (row.isEmpty()) {
            return null;
        }
        // The reversed form matches the row by its values plus a rowid built from the redo's block
        // address and slot.
        return forward() ? t.insert(row) : t.delete(row, redo.slot);
    }

    /** 11.3 DELETE: delete the old row (from the undo image); reversed, insert it again. */
    public String buildDelete(LogRecord redo, LogRecord undo) {
        Target t = new Target(redo, undo);
        // The deleted values are read from the undo record, not the redo record.
        List<ColumnValue> row = ColumnExtractor.extract(env, undo);
        if (row.isEmpty()) {
            return null;
        }
        return forward() ? t.delete(row, redo.slot) : t.insert(row);
    }

    /** 11.5 UPDATE and 11.6 OVERWRITE: set the new values where the old ones are; reversed, the other way. */
    public String buildOverwrite(LogRecord redo, LogRecord undo) {
        Target t = new Target(redo, undo);
        List<ColumnValue> newRow = ColumnExtractor.extract(env, redo);
        List<ColumnValue> oldRow = ColumnExtractor.extract(env, undo);
        if (newRow.isEmpty()) {
            return null;
        }
        // An ORP rewrites the whole piece; only the columns whose bytes changed are set.
        if (redo.kdoCode == 6) {
            List<ColumnValue> old = oldRow;
            // A column counts as unchanged when the old image has the same ordinal with equal
            // bytes; Arrays.equals treats two nulls as equal. Unchanged columns are dropped from
            // both images only if at least one column changed. If every column matches, all are
            // kept so the SET list is not empty. With new (1:'A', 2:'B') and old (1:'A', 2:'C'),
            // only column 2 is set.
            List<Integer> same = newRow.stream().filter(n -> old.stream().anyMatch(o -> o.getOrdinal() == n.getOrdinal()
                && Arrays.equals(o.getData(), n.getData()))).map(ColumnValue::getOrdinal).toList();
            if (same.size() < newRow.size()) {
                newRow = newRow.stream().filter(v -> !same.contains(v.getOrdinal())).toList();
                oldRow = oldRow.stream().filter(v -> !same.contains(v.getOrdinal())).toList();
            }
        }
        // Key columns come from the undo record's supplemental data and join the WHERE clause in
        // both directions.
        List<ColumnValue> key = ColumnExtractor.extractSupplemental(env, undo);
        // Reversing swaps which image is assigned and which is matched.
        return forward() ? t.update(newRow, oldRow, key) : t.update(oldRow, newRow, key);
    }

    /** 11.11: one insert per packed row; reversed, one delete per row and slot. */
    public String buildMultiInsert(LogRecord redo, LogRecord undo) {
        return multi(new Target(redo, undo), ColumnExtractor.rows(env, redo), redo, forward());
    }

    /** 11.12: one delete per old row (from the undo's packed rows); reversed, one insert each. */
    public String buildMultiDelete(LogRecord redo, LogRecord undo) {
        // For a multi-delete the rows come from the undo record and the flag is inverted, so
        // forward deletes and reverse inserts.
        return multi(new Target(redo, undo), ColumnExtractor.rows(env, undo), redo, !forward());
    }

    private String multi(Target t, List<List<ColumnValue>> rows, LogRecord redo, boolean insert) {
        // No decoded rows, or more rows than the redo's rowCount, gives no SQL. With rowCount 3
        // and four decoded rows, this returns null.
        if (rows.isEmpty() || rows.size() > redo.rowCount) {
            return null;
        }
        StringJoiner all = new StringJoiner("\n");
        // Each delete takes its slot from RecordParser.u16 in field k at offset 20 + 2 * i, so
        // rows 0, 1 and 2 use offsets 20, 22 and 24. The statements are joined with newlines.
        int k = RecordParser.kdoField(redo);
        for (int i = 0; i < rows.size(); i++) {
            all.add(insert ? t.insert(rows.get(i)) : t.delete(rows.get(i), RecordParser.u16(env, redo, k, 20 + 2 * i)));
        }
        return all.toString();
    }

    private boolean forward() {
        return direction == Direction.FORWARD;
    }

    /**
     * Oracle's extended rowid in base 64: data object id (6 digits), relative file (3), block (6)
     * and slot (3), e.g. object 74000, file 4, block 300, slot 0 = AAASEQAAEAAAAEsAAA.
     */
    public static String rowId(int dataObjectId, int dba, int slot) {
        // The data object id is read as unsigned 32 bits. The relative file is the top 10 bits of
        // dba, the block is the low 22 bits, and the slot is 16 bits. For example, file 4 with
        // block 300 arrives as dba 4 << 22 | 300 = 16777516, giving AAE and AAAAEs.
        return base64(dataObjectId & 0xFFFFFFFFL, 6) + base64(dba >>> 22, 3) + base64(dba & 0x3FFFFF, 6)
            + base64(slot & 0xFFFF, 3);
    }

    private static String base64(long value, int digits) {
        char[] out = new char[digits];
        // Digits are filled from the right, six bits at a time. Any bits beyond digits * 6 are
        // silently dropped.
        for (int i = digits - 1; i >= 0; i--) {
            out[i] = ROWID_DIGITS.charAt((int) (value & 63));
            value >>>= 6;
        }
        return new String(out);
    }

    /**
     * A SQL literal in LogMiner's form. The type comes from the dictionary column, else from the
     * bytes: printable text, a valid DATE or TIMESTAMP, a valid NUMBER, otherwise RAW.
     */
    static String literal(byte[] v, DictionaryCache.ColumnInfo column) {
        if (v == null) {
            return "NULL";
        }
        // A positive dictionary type wins over guessing. Without column info the charset form
        // defaults to 1.
        int type = column != null && column.dataType > 0 ? column.dataType : guessType(v);
        try {
            String text = ValueDecoder.decode(v, type, column != null ? column.charsetForm : 1);
            // The .FF fraction is added to the mask only when the decoded text has a dot after its
            // first character, that is, fractional seconds.
            String mask = "YYYY-MM-DD HH24:MI:SS" + (text.indexOf('.') > 0 ? ".FF" : "");
            return switch (type) {
                case 12 -> "TO_DATE('" + text + "', '" + mask + "')";
                case 180, 231 -> "TO_TIMESTAMP('" + text + "', '" + mask + "')";
                case 181 -> "TO_TIMESTAMP_TZ('" + text + "', '" + mask + " TZH:TZM')";
                // These types are written as hex of the raw bytes, not as decoded text.
                case 23, 24, 113 -> "HEXTORAW('" + HexCodec.toHex(v) + "')";
                // Every other type becomes a quoted string with each single quote doubled, so it's
                // becomes 'it''s'.
                default -> "'" + text.replace("'", "''") + "'";
            };
        } catch (RuntimeException e) {
            // Any runtime failure in decoding or formatting falls back to the hex form of the
            // bytes.
            return "HEXTORAW('" + HexCodec.toHex(v) + "')";
        }
    }

    private static int guessType(byte[] v) {
        boolean printable = true;
        for (byte b : v) {
            // Bytes are signed, so anything at 0x80 or above is negative and counts as not
            // printable. An empty array counts as printable and is treated as type 1.
            printable &= b >= 0x20 && b < 0x7F;
        }
        if (printable) {
            return 1;
        }
        // Only lengths 7, 11 and 13 are tried as dates. They map to the types literal renders with
        // TO_DATE, TO_TIMESTAMP and TO_TIMESTAMP_TZ.
        if ((v.length == 7 || v.length == 11 || v.length == 13) && ValueDecoder.isDate(v)) {
            return v.length == 7 ? 12 : v.length == 11 ? 180 : 181;
        }
        // The last guess is the number type if the bytes decode as one, else 23, which literal
        // writes as HEXTORAW.
        return ValueDecoder.isNumber(v) ? 2 : 23;
    }

    /** The table and its columns as the dictionary names them, else OBJ$<id> and COL_<n>. */
    private final class Target {
        /**
         * The quoted, optionally owner-qualified name used in every statement this Target builds.
         */
        final String table;
        final int objectId;
        final int dataObjectId;
        final int bdba;
        final int slot;

        Target(LogRecord redo, LogRecord undo) {
            // The paired 5.1 supplies the object ids and xid of the row change.
            if (undo != null) {
                // This writes into the redo record itself: a zero id or an empty xid is filled
                // from the undo record, so later readers of the redo see the merged values.
                redo.objectId = redo.objectId > 0 ? redo.objectId : undo.objectId;
                redo.dataObjectId = redo.dataObjectId > 0 ? redo.dataObjectId : undo.dataObjectId;
                if (redo.xid == null || redo.xid.isEmpty()) {
                    redo.xid = undo.xid;
                }
            }
            objectId = DictionaryCache.extractObjectId(undo, redo);
            dataObjectId = DictionaryCache.extractDataObjectId(undo, redo);
            bdba = redo.bdba;
            slot = redo.slot;
            SqlRecord names = new SqlRecord();
            dictionary.resolveNames(names, undo, redo);
            String name = names.tableName != null ? names.tableName : "OBJ$" + objectId;
            // An owner APP with table T gives "APP"."T". An unnamed object 74000 with no owner
            // gives "OBJ$74000".
            table = (names.segOwner != null ? quote(names.segOwner) + "." : "") + quote(name);
        }

        DictionaryCache.ColumnInfo info(int ordinal) {
            try {
                // A lookup that throws SQLException is treated as no column info. The name then
                // falls back to COL_n, and literal guesses the type from the bytes.
                return dictionary.lookupColumn(objectId, dataObjectId, ordinal);
            } catch (SQLException e) {
                return null;
            }
        }

        String name(int ordinal) {
            DictionaryCache.ColumnInfo c = info(ordinal);
            // Ordinals are zero-based but the fallback name is one-based, so ordinal 0 becomes
            // "COL_1".
            return quote(c != null && c.columnName != null ? c.columnName : "COL_" + (ordinal + 1));
        }

        String value(ColumnValue v) {
            return literal(v.getData(), info(v.getOrdinal()));
        }

        String insert(List<ColumnValue> row) {
            StringJoiner names = new StringJoiner(",");
            StringJoiner values = new StringJoiner(",");
            for (ColumnValue v : row) {
                names.add(name(v.getOrdinal()));
                values.add(value(v));
            }
            return end("insert into " + table + "(" + names + ") values (" + values + ")");
        }

        String delete(List<ColumnValue> row, int slot) {
            return end("delete from " + table + where(conditions(row), slot));
        }

        /** Sets the columns of set, matched on the same columns' values in where plus the key columns. */
        String update(List<ColumnValue> set, List<ColumnValue> where, List<ColumnValue> key) {
            StringJoiner assignments = new StringJoiner(", ");
            List<ColumnValue> match = new ArrayList<>();
            for (ColumnValue v : set) {
                // For each assigned column, the first column with the same ordinal in the other
                // image joins the match list.
                assignments.add(name(v.getOrdinal()) + " = " + value(v));
                where.stream().filter(w -> w.getOrdinal() == v.getOrdinal()).findFirst().ifPresent(match::add);
            }
            // A key column whose ordinal is already matched is not added twice.
            for (ColumnValue v : key) {
                if (match.stream().noneMatch(m -> m.getOrdinal() == v.getOrdinal())) {
                    match.add(v);
                }
            }
            // The rowid uses this Target's slot, taken from the redo record.
            return end("update " + table + " set " + assignments + where(conditions(match), slot));
        }

        List<String> conditions(List<ColumnValue> row) {
            List<String> out = new ArrayList<>();
            for (ColumnValue v : row) {
                // Null data is matched with IS NULL, because a comparison with = NULL is never
                // true in SQL.
                out.add(name(v.getOrdinal()) + (v.getData() == null ? " IS NULL" : " = " + value(v)));
            }
            return out;
        }

        String where(List<String> conditions, int slot) {
            if (useRowIds) {
                // The rowid condition always comes last. With rowids off and no conditions, the
                // WHERE clause is left out entirely.
                conditions.add("ROWID = '" + rowId(dataObjectId, bdba, slot) + "'");
            }
            return conditions.isEmpty() ? "" : " where " + String.join(" and ", conditions);
        }

        String end(String sql) {
            // The terminator is controlled by setKeepTerminator.
            return keepTerminator ? sql + ";" : sql;
        }
    }

    /** A quoted identifier; a double quote inside is doubled. */
    static String quote(String name) {
        // A quote inside the name is doubled, so a"b becomes "a""b".
        return '"' + name.replace("\"", "\"\"") + '"';
    }
}
