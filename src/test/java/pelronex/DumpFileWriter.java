/*
 * Builds dump file images in memory for the reader tests. exp writes a text header, then for each
 * table its CONNECT, TABLE, CREATE and INSERT lines, a binary bind list and length-prefixed rows.
 * dataPump writes a fixed 4096-byte header, then one metadata-plus-data entry per table. Both
 * chain calls on the private raw, le16 and text helpers, which all append to the instance's single
 * output stream, so the order of calls is the order of the bytes.
 */
package pelronex;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Writes small exp and Data Pump dump files (test data only). */
public final class DumpFileWriter {
    /** A table to write; rows hold the internal-format bytes of each value, null for NULL. */
    public record Table(String schema, String name, List<ColumnDef> cols, List<byte[][]> rows) {
        /**
         * The columns become an immutable list, but rows get an ArrayList because row() adds to
         * it.
         */
        public Table(String schema, String name, ColumnDef... cols) {
            this(schema, name, List.of(cols), new ArrayList<>());
        }

        public Table row(byte[]... values) {
            rows.add(values);
            return this;
        }
    }

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public static ColumnDef col(String name, int type, int length) {
        // Only types 1 and 96 get charset id 873 and form 1; every other type gets 0 and 0.
        return new ColumnDef(name, type, length, type == 1 || type == 96 ? 873 : 0, type == 1 || type == 96 ? 1 : 0);
    }

    public static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** NUMBER bytes of an integer 1..99. */
    public static byte[] number(int v) {
        // Worked example: number(1) is C1 02 and number(2) is C1 03.
        return new byte[] {(byte) 0xC1, (byte) (v + 1)};
    }

    /** A traditional export, charset 873, national charset 2000, user SCOTT, ended by EXIT EXIT. */
    public static byte[] exp(Table... tables) {
        DumpFileWriter w = new DumpFileWriter();
        // Everything except the tables is fixed, so a file holding EMP alone is always 275 bytes
        // long.
        w.raw(3, 0x03, 0x69).text("EXPORT:V11.02.00\nDSCOTT\nRUSERS\n").raw('N', 0x07, 0xD0, '\n').text("8192\n");
        for (Table t : tables) {
            w.text("CONNECT " + t.schema() + "\nTABLE \"" + t.name() + "\"\n");
            List<String> defs = new ArrayList<>();
            List<String> names = new ArrayList<>();
            List<String> binds = new ArrayList<>();
            for (ColumnDef c : t.cols()) {
                defs.add("\"" + c.getName() + "\" "
                        + ColumnDef.typeText(c.getTypeCode(), c.getLength(), null, null, c.getFormId()));
                names.add("\"" + c.getName() + "\"");
                binds.add(":" + (binds.size() + 1));
            }
            w.text("CREATE TABLE \"" + t.name() + "\" (" + String.join(", ", defs) + ")\n");
            w.text("INSERT INTO \"" + t.name() + "\" (" + String.join(", ", names) + ") VALUES ("
                    + String.join(", ", binds) + ")\n");
            // The bind section is a column count followed by four little-endian 16-bit fields per
            // column (type, length, charset id, form); EMP's three columns make it 2 + 24 = 26
            // bytes.
            w.le16(t.cols().size());
            for (ColumnDef c : t.cols()) {
                w.le16(c.getTypeCode()).le16(c.getLength()).le16(c.getCharsetId()).le16(c.getFormId());
            }
            for (byte[][] row : t.rows()) {
                for (int i = 0; i < row.length; i++) {
                    byte[] v = row[i];
                    if (v == null) {
                        // NULL is the 16-bit value FFFE, stored little-endian as FE FF.
                        w.le16(0xFFFE);
                    } else if (t.cols().get(i).isLob()) {
                        // LOBs are written in chunks of at most 8192 bytes, ended by 00 00.
                        for (int p = 0; p < v.length; p += 8192) {
                            // A 20000-byte LOB becomes chunks of 8192, 8192 and 3616 bytes; an
                            // empty LOB writes no chunk, only the closing 00 00.
                            int n = Math.min(8192, v.length - p);
                            w.le16(n).out.write(v, p, n);
                        }
                        w.le16(0);
                    } else {
                        w.le16(v.length).out.writeBytes(v);
                    }
                }
                // Each row ends with 00 00; each table's rows end with FF FF, so an empty table
                // has nothing between its bind section and FF FF.
                w.le16(0);
            }
            w.le16(0xFFFF);
        }
        return w.text("EXIT\nEXIT\n").out.toByteArray();
    }

    /** A Data Pump dump; the last table is the master table, its name the job name. */
    public static byte[] dataPump(long flags, Table... tables) {
        DumpFileWriter w = new DumpFileWriter();
        byte[] header = new byte[4096];
        put(header, 0, utf8("DATAPUMP"));
        // The last byte of this block lands at offset 0x17 and carries the flags; the other bytes
        // are written as given.
        put(header, 8, new byte[] {5, 1, 0x03, 0x69, 0x07, (byte) 0xD0, 0, 1, 0, 0, 0x10, 0, 0, 0, 0, (byte) flags});
        header[0x1E] = 0x10;  // metadata start 4096
        // The job name at 0x40 is taken from the last table, which is why the master table must be
        // passed last.
        put(header, 0x40, utf8(tables[tables.length - 1].name()));
        put(header, 0x60, utf8("19.0.0.0.0"));
        // The header goes into the stream now, before the master offset is known; the bytes from
        // 0x20 are patched into the finished file at the end.
        w.out.writeBytes(header);
        for (Table t : tables) {
            // entry is the offset where this table's entry starts; OBJ_NUM ends in the last
            // decimal digit of that offset.
            int entry = w.out.size();
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ROWSET><ROW><TABLE_T>"
                    + "<OBJ_NUM>7318" + entry % 10 + "</OBJ_NUM><SCHEMA_OBJ><OWNER_NAME>" + t.schema()
                    + "</OWNER_NAME><NAME>" + t.name() + "</NAME></SCHEMA_OBJ><PROPERTY>536870912</PROPERTY><COL_LIST>");
            for (ColumnDef c : t.cols()) {
                xml.append("<COL_LIST_ITEM><NAME>").append(c.getName()).append("</NAME><TYPE_NUM>")
                        .append(c.getTypeCode()).append("</TYPE_NUM><LENGTH>").append(c.getLength())
                        .append("</LENGTH><CHARSETID>").append(c.getCharsetId()).append("</CHARSETID><CHARSETFORM>")
                        .append(c.getFormId()).append("</CHARSETFORM></COL_LIST_ITEM>");
            }
            byte[] meta = utf8(xml.append("</COL_LIST></TABLE_T></ROW></ROWSET>").toString());
            DumpFileWriter data = new DumpFileWriter();
            for (byte[][] row : t.rows()) {
                // Each row starts with 2C 00 and the number of values in that row, which may be
                // fewer than the table's columns.
                data.raw(0x2C, 0, row.length);
                for (byte[] v : row) {
                    if (v == null) {
                        data.raw(0xFF);
                    } else {
                        (v.length <= 250 ? data.raw(v.length) : data.raw(0xFE, v.length >> 8, v.length & 0xFF))
                                .out.writeBytes(v);
                    }
                }
            }
            // An entry is "TABL", a four-byte big-endian metadata length (top byte 0), the XML,
            // then eight bytes whose last three hold the data length, then the data; so the
            // metadata starts at entry + 8 and the data starts 8 bytes after the XML.
            w.text("TABL").raw(0, meta.length >> 16, meta.length >> 8 & 0xFF, meta.length & 0xFF).out.writeBytes(meta);
            w.raw(0, 0, 0, 0, 0, data.out.size() >> 16, data.out.size() >> 8 & 0xFF, data.out.size() & 0xFF);
            w.out.writeBytes(data.out.toByteArray());
            // Each pass overwrites these two bytes, so after the loop they hold the offset of the
            // last entry, the master table; only 16 bits are kept.
            header[0x27] = (byte) entry;  // master offset: the last entry (files stay below 64 KiB)
            header[0x26] = (byte) (entry >> 8);
        }
        byte[] file = w.out.toByteArray();
        // Only the eight bytes from 0x20, which include the metadata start and the master offset,
        // are copied over the header written earlier.
        System.arraycopy(header, 0x20, file, 0x20, 8);
        return file;
    }

    private static void put(byte[] dst, int at, byte[] src) {
        System.arraycopy(src, 0, dst, at, src.length);
    }

    private DumpFileWriter raw(int... bytes) {
        for (int b : bytes) out.write(b);
        return this;
    }

    private DumpFileWriter le16(int v) {
        return raw(v & 0xFF, v >> 8);
    }

    private DumpFileWriter text(String s) {
        out.writeBytes(utf8(s));
        return this;
    }
}
