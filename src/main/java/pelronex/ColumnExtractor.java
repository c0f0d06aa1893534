/*
 * Decodes column values from a redo record's KDO field into lists of ColumnValue. rows picks a
 * layout from the operation code in the low five bits of byte 10 of that field. The layouts are:
 * one row with one column per field, changed columns paired with a column-number field, or a run
 * of packed rows. extract returns the first row. kdoFieldCount tells how many fields the KDO part
 * uses, so extractSupplemental can find the fields that follow it. All reads go through
 * RecordParser against the record's field offset and length tables.
 */
package pelronex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Column values of the row images in a layer-11 redo vector or a 5.1 row undo vector, by KDO
 * operation: IRP/ORP rows, URP changed columns, QMI packed rows, and the supplemental block.
 */
public final class ColumnExtractor {

    /** One column: its 0-based ordinal and internal bytes (null is SQL NULL). */
    public static final class ColumnValue {
        private final int ordinal;
        private final byte[] data;

        ColumnValue(int ordinal, byte[] data) {
            this.ordinal = ordinal;
            this.data = data;
        }

        public int getOrdinal() {
            return ordinal;
        }

        public byte[] getData() {
            return data;
        }
    }

    private ColumnExtractor() {
    }

    /** The first (usually only) row image of the vector. */
    public static List<ColumnValue> extract(EndianReader env, LogRecord rec) {
        List<List<ColumnValue>> rows = rows(env, rec);
        // An unsupported, encrypted or too-short record gives an empty list, never null.
        return rows.isEmpty() ? List.of() : rows.get(0);
    }

    public static List<ColumnValue> extractOverwrite(EndianReader env, LogRecord rec) {
        // An overwrite row image is read exactly as the first image of any other operation.
        return extract(env, rec);
    }

    /** The supplemental columns of a 5.1: S2 holds 1-based column numbers, S4 on the values. */
    public static List<ColumnValue> extractSupplemental(EndianReader env, LogRecord rec) {
        List<ColumnValue> row = new ArrayList<>();
        // s1 is the first field after the KDO part. For example, with the KDO header at field 3
        // and an IRP of 4 columns, kdoFieldCount is 5, so s1 is 8, the numbers sit in field 9 and
        // the values start at field 11.
        int s1 = RecordParser.kdoField(rec) + kdoFieldCount(env, rec);
        if (rec.supplementalColumns <= 0 || s1 + 1 >= rec.fields) {
            return row;
        }
        for (int i = 0; i < rec.supplementalColumns; i++) {
            // Subtracting 1 makes these ordinals 0-based like those from extract, so column 1
            // becomes ordinal 0.
            row.add(new ColumnValue(RecordParser.u16(env, rec, s1 + 1, 2 * i) - 1, RecordParser.bytes(rec, s1 + 3 + i)));
        }
        return row;
    }

    /** Fields the KDO operation itself takes, its header included. */
    static int kdoFieldCount(EndianReader env, LogRecord rec) {
        int k = RecordParser.kdoField(rec);
        // IRP/ORP use one field per column after the header (count at byte 18). URP uses a
        // column-number field plus one field per changed column (count at byte 23). QMI uses a
        // fixed three: header, size array and packed data.
        return switch (RecordParser.u8(rec, k, 10) & 0x1F) {
            case 2, 6 -> 1 + RecordParser.u8(rec, k, 18);
            case 5 -> 2 + RecordParser.u8(rec, k, 23);
            case 11 -> 3;
            default -> 1;
        };
    }

    /** Every row image of the vector; DRP and QMD carry none. */
    static List<List<ColumnValue>> rows(EndianReader env, LogRecord rec) {
        List<List<ColumnValue>> rows = new ArrayList<>();
        int k = RecordParser.kdoField(rec);
        // A KDO field shorter than 20 bytes cannot hold the operation and count bytes read below,
        // so such records give no rows, as encrypted ones do.
        if (rec.encrypted || rec.fields <= k || rec.fieldLengths[k] < 20) {
            return rows;
        }
        int op = RecordParser.u8(rec, k, 10) & 0x1F;
        if (op == 2 || op == 6) {
            // The null bitmap starts 45 bytes into the KDO field here and 26 bytes in for URP;
            // values start in the field right after the header.
            rows.add(columns(rec, k, 45, RecordParser.u8(rec, k, 18), null, k + 1));
        } else if (op == 5) {
            int nnew = RecordParser.u8(rec, k, 23);
            int[] numbers = new int[nnew];
            for (int i = 0; i < nnew; i++) {
                numbers[i] = RecordParser.u16(env, rec, k + 1, 2 * i);
            }
            // URP column numbers are u16s in field k+1 and are used as ordinals unchanged; the
            // values start at field k+2.
            rows.add(columns(rec, k, 26, nnew, numbers, k + 2));
        } else if (op == 11 && k + 2 < rec.fields) {
            int p = rec.fieldOffsets[k + 2];
            // Each packed row starts where the previous one ended: field k+1 holds one u16 size
            // per row, which is added to p after that row is read.
            for (int r = 0; r < RecordParser.u8(rec, k, 18); r++) {
                rows.add(packedRow(env, rec.data, p));
                p += RecordParser.u16(env, rec, k + 1, 2 * r);
            }
        }
        return rows;
    }

    /**
     * Columns held one per field from field first on. Bit i of the null bitmap at bitmap, or an
     * empty field, makes column i NULL. numbers, when given, are the columns' ordinals.
     */
    private static List<ColumnValue> columns(LogRecord rec, int k, int bitmap, int count, int[] numbers, int first) {
        List<ColumnValue> row = new ArrayList<>(count);
        int map = rec.fieldOffsets[k] + bitmap;
        for (int i = 0; i < count; i++) {
            // Column i is bit i % 8 of bitmap byte i / 8; column 10, for example, is bit 2 of the
            // second byte. A bitmap byte past the end of the KDO field counts as not null, leaving
            // the decision to the value field.
            boolean isNull = map + i / 8 < rec.fieldOffsets[k] + rec.fieldLengths[k]
                && (rec.data[map + i / 8] >> (i % 8) & 1) != 0;
            row.add(new ColumnValue(numbers != null ? numbers[i] : i, isNull ? null : RecordParser.bytes(rec, first + i)));
        }
        return row;
    }

    /** A QMI row: fb, lb, cc, then per column 0xFF (NULL), 0xFE and a u16 length, or a length byte. */
    private static List<ColumnValue> packedRow(EndianReader env, byte[] d, int p) {
        // The flag and lock bytes come first and are skipped; the column count is the third byte.
        int cc = d[p + 2] & 0xFF;
        List<ColumnValue> row = new ArrayList<>(cc);
        p += 3;
        for (int i = 0; i < cc; i++) {
            int len = d[p++] & 0xFF;
            if (len == 0xFE) {
                // The two-byte length follows the environment's byte order.
                len = env.readUShortAuto(d, p);
                p += 2;
            }
            row.add(new ColumnValue(i, len == 0xFF ? null : Arrays.copyOfRange(d, p, p + len)));
            // A NULL column has no data bytes, so p only moves past its marker. Lengths 03 a b c,
            // FF, 01 x give "abc", NULL and "x".
            p += len == 0xFF ? 0 : len;
        }
        return row;
    }
}
