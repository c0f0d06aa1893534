/*
 * Works out whether a file is a traditional exp or a Data Pump export, lists its tables once, and
 * later streams the rows of any one table on demand. The constructor peeks at the header. For exp
 * it then scans the text records and skips over each table's binary rows to find where those rows
 * start and end. For Data Pump it follows the chain of TABL entries and builds statements from
 * each entry's XML. Both paths fill the shared tables and warnings lists and store file offsets in
 * each TableMetadata. readRows later reopens the file, seeks to those offsets and turns each value
 * into a string through decode.
 */
package pelronex;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads an export dump file, traditional exp or Data Pump, as laid out in the project's dump format
 * notes: opening lists the tables with their metadata, and readRows streams one table's rows as
 * decoded strings (BLOB, RAW and unknown types as hex).
 */
public final class DumpReader {
    /** exp: the length that marks a NULL value. */
    private static final int EXP_NULL = 0xFFFE;
    /** exp: where the next row would begin, this ends the table's rows. */
    private static final int EXP_END_OF_TABLE = 0xFFFF;
    /** Oracle charset id, Oracle name, Java name. */
    private static final String[][] CHARSETS = {
        {"1", "US7ASCII", "US-ASCII"}, {"31", "WE8ISO8859P1", "ISO-8859-1"},
        {"46", "WE8ISO8859P15", "ISO-8859-15"}, {"170", "EE8MSWIN1250", "windows-1250"},
        {"171", "CL8MSWIN1251", "windows-1251"}, {"178", "WE8MSWIN1252", "windows-1252"},
        {"871", "UTF8", "UTF-8"}, {"873", "AL32UTF8", "UTF-8"}, {"2000", "AL16UTF16", "UTF-16BE"},
    };

    private final Path path;
    private final DumpFormat format;
    /**
     * Tables in the order they appear in the file; the getter hands out this live list.
     */
    private final List<TableMetadata> tables = new ArrayList<>();
    /**
     * Listing stops at the first damaged table, and the reason is recorded here; the tables found
     * before it are kept.
     */
    private final List<String> warnings = new ArrayList<>();

    /**
     * Detects the format and lists the tables.
     *
     * @throws IOException when the file cannot be read, is not an export dump, or is a Data Pump
     *                     dump this reader does not support
     */
    public DumpReader(Path path) throws IOException {
        this.path = path;
        // This Input is closed once listing ends; readRows opens its own each time it is called.
        try (Input in = new Input(path)) {
            // peek leaves the position at byte 0, so both readers parse from the start of the
            // file. A file shorter than 11 bytes gives a shorter array, which is why the lengths
            // are checked before the strings are built.
            byte[] head = in.peek(11);
            if (head.length >= 11 && new String(head, 3, 8, StandardCharsets.ISO_8859_1).equals("EXPORT:V")) {
                format = DumpFormat.EXP;
                readExp(in);
            } else if (head.length >= 8 && new String(head, 0, 8, StandardCharsets.ISO_8859_1).equals("DATAPUMP")) {
                format = DumpFormat.DATA_PUMP;
                readDataPump(in);
            } else {
                throw new IOException("Not an export dump (neither exp nor Data Pump): " + path);
            }
        } catch (EOFException e) {
            // Reached when the header reads run off the end of the file, for example a Data Pump
            // file shorter than its 4096-byte header.
            throw new IOException("The dump header is cut short: " + path, e);
        }
    }

    public DumpFormat getFormat()          { return format; }
    public List<TableMetadata> getTables() { return tables; }
    public List<String> getWarnings()      { return warnings; }
    public String getPath()                { return path.toString(); }

    // --- traditional export ---

    private void readExp(Input in) throws IOException {
        // Byte 0 is skipped and bytes 1-2 hold the big-endian charset id, so the line that follows
        // starts at byte 3, where the constructor already matched "EXPORT:V".
        in.u8();
        String charset = charsetName(in.u16be());
        String version = in.line(StandardCharsets.ISO_8859_1);
        if (!version.startsWith("EXPORT:V")) {
            throw new IOException("Bad export header: " + version);
        }
        // replaceFirst with "^D" drops a single leading D and nothing else.
        String schema = in.line(StandardCharsets.ISO_8859_1).replaceFirst("^D", "");
        in.line(StandardCharsets.ISO_8859_1);  // mode: USERS, TABLES or ENTIRE
        // The national charset record has a fixed size: its id may contain 0x0A.
        in.u8();
        String nCharset = charsetName(in.u16be());
        // The byte after the id completes the fixed-size record, so the next line read starts on
        // the block size.
        in.u8();
        in.line(StandardCharsets.ISO_8859_1);  // block size, informational
        // Every later text record, table names included, is decoded in the file charset; an id not
        // in CHARSETS decodes as ISO-8859-1.
        Charset textCs = javaCharset(charset);

        TableMetadata cur = null;
        while (true) {
            // The offset is taken before the line is read, so createPos and insertPos point at the
            // start of their statements.
            long lineStart = in.pos;
            String line;
            try {
                line = in.line(textCs);
            } catch (EOFException e) {
                // Running out of file between records ends the listing without a warning.
                return;
            }
            if (line.equals("EXIT")) {
                return;
            } else if (line.startsWith("CONNECT ")) {
                // A CONNECT record sets the schema given to every TABLE record after it.
                schema = line.substring(8).trim();
            } else if (line.startsWith("TABLE \"")) {
                cur = new TableMetadata(DumpFormat.EXP, schema, quotedNames(line, false).get(0));
                cur.setCharset(charset);
                cur.setNCharset(nCharset);
                tables.add(cur);
            } else if (cur != null && line.startsWith("CREATE TABLE ") && cur.getCreateStatement() == null) {
                cur.setCreateStatement(line);
                cur.setCreatePos(lineStart);
            } else if (cur != null && line.startsWith("INSERT INTO ") && cur.getCreateStatement() != null
                    && cur.getInsertStatement() == null) {
                cur.setInsertStatement(line);
                cur.setInsertPos(lineStart);
                // readExpTable consumes the binary rows that follow the INSERT line. When it
                // fails, the position sits inside data it could not parse, so text scanning cannot
                // resume and the whole listing stops.
                if (!readExpTable(in, cur, quotedNames(line, true))) {
                    return;
                }
            }
        }
    }

    /** Reads the column descriptor and walks the rows to the end marker; false when reading must stop. */
    private boolean readExpTable(Input in, TableMetadata t, List<String> names) throws IOException {
        // The bind offset is where the column descriptor begins, right after the INSERT line.
        t.setBindPos(in.pos);
        int n;
        try {
            n = in.u16le();
        } catch (EOFException e) {
            warnings.add(t.getDisplayName() + ": column descriptor past end of file");
            return false;
        }
        // Counts outside 1..1000 are treated as damage instead of being trusted to size the loop
        // below.
        if (n < 1 || n > 1000) {
            warnings.add(t.getDisplayName() + ": corrupt column descriptor (count " + n + ")");
            return false;
        }
        if (n != names.size()) {
            warnings.add(t.getDisplayName() + ": " + n + " columns in the descriptor, " + names.size()
                    + " in the INSERT; named COL1..COL" + n);
        }
        List<ColumnDef> cols = new ArrayList<>();
        try {
            // Each column takes four little-endian u16 values, 8 bytes in all; with n = 3 the
            // descriptor is 2 + 24 = 26 bytes, and dataStart is set just past it.
            for (int i = 0; i < n; i++) {
                int type = in.u16le();
                int len = in.u16le();
                int csid = in.u16le();
                int form = in.u16le();
                cols.add(new ColumnDef(n == names.size() ? names.get(i) : "COL" + (i + 1), type, len, csid, form));
            }
        } catch (EOFException e) {
            warnings.add(t.getDisplayName() + ": column descriptor past end of file");
            return false;
        }
        // Columns are attached only after the whole descriptor has been read, so a descriptor cut
        // short leaves the table with no columns.
        cols.forEach(t::addColumn);
        t.setDataStart(in.pos);
        // Passing null checks the row structure and steps over LOB bytes without keeping or
        // decoding any value.
        String damage = walkExpRows(in, t, null);
        if (damage != null) {
            warnings.add(damage);
            return false;
        }
        // The position now sits just past the FF FF marker, so subtracting 2 makes dataEnd the
        // offset of the marker itself.
        t.setDataEnd(in.pos - 2);
        return true;
    }

    /**
     * Walks exp rows from the input position: each row is the column values and a 00 00 terminator;
     * FF FF where a row would begin ends the table (the input is left after it). Rows go to out
     * when it is not null. Returns null at the end marker, else a warning about the damage.
     */
    private String walkExpRows(Input in, TableMetadata t, StringListConsumer out) throws IOException {
        List<ColumnDef> cols = t.getColumns();
        try {
            while (true) {
                long rowStart = in.pos;
                // Two bytes are read to test for the end marker. Any other value is rewound so it
                // is read again as the first column's length.
                if (in.u16le() == EXP_END_OF_TABLE) {
                    return null;
                }
                in.seek(rowStart);
                List<String> row = out == null ? null : new ArrayList<>(cols.size());
                for (ColumnDef c : cols) {
                    // LOB chunks are kept only when rows are being delivered; otherwise they are
                    // skipped by moving the position.
                    byte[] v = c.isLob() ? readExpLob(in, out != null) : readExpValue(in);
                    if (row != null) {
                        row.add(decode(v, c, t));
                    }
                }
                if (in.u16le() != 0) {
                    return damage(t, rowStart, "row not ended by 00 00");
                }
                if (out != null) {
                    out.accept(row);
                }
            }
        } catch (EOFException e) {
            return damage(t, -1, "rows run past end of file");
        } catch (IllegalStateException e) {
            return damage(t, -1, e.getMessage());
        }
    }

    private String damage(TableMetadata t, long at, String what) {
        return t.getDisplayName() + ": " + what + (at >= 0 ? " at offset " + at : "");
    }

    /** An ordinary exp value: a length 1..0xFFFD and the bytes; FE FF (and 00 00) is NULL. */
    private static byte[] readExpValue(Input in) throws IOException {
        // For example, the bytes 05 00 give a length of 5, and the next 5 bytes are the value.
        int len = in.u16le();
        if (len == EXP_NULL || len == 0) {
            return null;
        }
        // FE FF has already returned null, so only FF FF can reach this check.
        if (len > 0xFFFD) {
            throw new IllegalStateException("bad value length " + len + " at offset " + (in.pos - 2));
        }
        return in.bytes(len);
    }

    /** An exp LOB: FE FF is NULL, else chunks of length 1..0xFFFD ended by 00 00, joined. */
    private static byte[] readExpLob(Input in, boolean keep) throws IOException {
        int len = in.u16le();
        if (len == EXP_NULL) {
            return null;
        }
        java.io.ByteArrayOutputStream joined = new java.io.ByteArrayOutputStream();
        // For example, 03 00 'abc' 02 00 'de' 00 00 joins to 5 bytes. A 00 00 right away gives an
        // empty array, not null.
        while (len != 0) {
            if (len > 0xFFFD) {
                throw new IllegalStateException("bad LOB chunk length " + len + " at offset " + (in.pos - 2));
            }
            if (keep) {
                joined.writeBytes(in.bytes(len));
            } else {
                in.seek(in.pos + len);
            }
            len = in.u16le();
        }
        return joined.toByteArray();
    }

    // --- Data Pump ---

    private void readDataPump(Input in) throws IOException {
        // The fixed 4096-byte header; a shorter file raises EOFException, which the constructor
        // reports as a header cut short.
        byte[] h = in.bytes(4096);
        // Byte 8 must be 5; the message prints bytes 8 and 9 as a dotted pair.
        if (h[8] != 5) {
            throw new IOException("Unsupported Data Pump dump file version " + h[8] + "." + h[9]);
        }
        // Any nonzero flag word at 0x14 stops the listing.
        long flags = EndianReader.readUIntBE(h, 0x14);
        if (flags != 0) {
            throw new IOException("Unsupported Data Pump dump: compressed or encrypted (flags " + flags + ")");
        }
        String charset = charsetName(EndianReader.readUShortBE(h, 0x0A));
        String nCharset = charsetName(EndianReader.readUShortBE(h, 0x0C));
        long masterOffset = EndianReader.readLongBE(h, 0x20);
        // The job name is 32 ASCII bytes at 0x40 with NUL padding trimmed; it is used only for the
        // master table check below.
        String jobName = ByteUtils.trimNulChars(new String(h, 0x40, 32, StandardCharsets.US_ASCII));
        // Offset of the first table entry. Each entry's data end becomes the offset of the next
        // entry.
        long entry = EndianReader.readLongBE(h, 0x18);
        while (true) {
            in.seek(entry);
            byte[] tag = in.peek(4);
            // Four zero bytes, or fewer than 4 bytes left in the file, end the list normally.
            if (tag.length < 4 || Arrays.equals(tag, new byte[4])) {
                return;
            }
            if (!Arrays.equals(tag, "TABL".getBytes(StandardCharsets.US_ASCII))) {
                warnings.add("Unknown entry tag at offset " + entry + "; the table list ends there");
                return;
            }
            TableMetadata t;
            try {
                // Skips the tag that peek checked without moving the position.
                in.bytes(4);
                int xmlLen = (int) in.u32be();
                t = parseTableXml(in.bytes(xmlLen));
                t.setMetadataOffset(entry + 8);
                t.setMetadataLength(xmlLen);
                long dataLen = EndianReader.readLongBE(in.bytes(8), 0);
                // Entry layout is 4 tag bytes, 4 length bytes, the XML, then 8 bytes of data
                // length. With entry 4096 and xmlLen 1000, the metadata starts at 4104 and the
                // data at 5112.
                t.setDataStart(entry + 16 + xmlLen);
                t.setDataEnd(t.getDataStart() + dataLen);
            } catch (EOFException e) {
                warnings.add("Table entry at offset " + entry + " runs past end of file");
                return;
            } catch (Exception e) {
                warnings.add("Bad table metadata at offset " + entry + ": " + e.getMessage());
                return;
            }
            t.setCharset(charset);
            t.setNCharset(nCharset);
            // A mismatch here only adds a warning; the table is still listed.
            if (entry == masterOffset && !t.getTableName().equals(jobName)) {
                warnings.add("Master table " + t.getTableName() + " differs from job name " + jobName);
            }
            tables.add(t);
            entry = t.getDataEnd();
        }
    }

    private static TableMetadata parseTableXml(byte[] xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // With this feature set, any DOCTYPE declaration makes parse throw, which readDataPump
        // reports as bad table metadata.
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element root = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
        // child accepts a null parent, so a missing level yields null elements and null names
        // instead of an exception.
        Element tab = child(child(root, "ROW"), "TABLE_T");
        Element obj = child(tab, "SCHEMA_OBJ");
        TableMetadata t = new TableMetadata(DumpFormat.DATA_PUMP, text(obj, "OWNER_NAME"), text(obj, "NAME"));
        t.setObjNum(text(tab, "OBJ_NUM"));
        t.setProperty(text(tab, "PROPERTY"));
        Element list = child(tab, "COL_LIST");
        StringBuilder create = new StringBuilder("CREATE TABLE " + qualified(t) + " (");
        StringBuilder insert = new StringBuilder("INSERT INTO " + qualified(t) + " (");
        StringBuilder binds = new StringBuilder();
        // Without a COL_LIST the table has no columns, and the CREATE statement ends in "()".
        for (Node n = list == null ? null : list.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element) || !n.getNodeName().equals("COL_LIST_ITEM")) {
                continue;
            }
            Element item = (Element) n;
            ColumnDef c = new ColumnDef(text(item, "NAME"), intText(item, "TYPE_NUM"), intText(item, "LENGTH"),
                    intText(item, "CHARSETID"), intText(item, "CHARSETFORM"));
            // The separator is chosen before addColumn, so only the first column goes without a
            // comma.
            String sep = t.getColumns().isEmpty() ? "" : ", ";
            t.addColumn(c);
            create.append(sep).append(SqlBuilder.quote(c.getName())).append(' ')
                    .append(ColumnDef.typeText(c.getTypeCode(), c.getLength(), null, null, c.getFormId()));
            insert.append(sep).append(SqlBuilder.quote(c.getName()));
            // Binds are numbered by the column count after the add, so two columns give VALUES
            // (:1, :2).
            binds.append(sep).append(':').append(t.getColumns().size());
        }
        t.setCreateStatement(create.append(')').toString());
        t.setInsertStatement(insert.append(") VALUES (").append(binds).append(')').toString());
        return t;
    }

    /** Reads Data Pump rows of t between dataStart and dataEnd; returns null or a warning. */
    private String readDataPumpRows(Input in, TableMetadata t, StringListConsumer out) throws IOException {
        List<ColumnDef> cols = t.getColumns();
        long end = t.getDataEnd();
        in.seek(t.getDataStart());
        try {
            while (in.pos < end) {
                long rowStart = in.pos;
                // Each row begins with three bytes: a flag, a lock byte and the count of columns
                // actually stored.
                int flag = in.u8();
                in.u8();  // lock byte
                int cc = in.u8();
                // A count lower than the number of columns is allowed; the columns past it decode
                // as NULL.
                if (flag != 0x2C || cc > cols.size()) {
                    return damage(t, rowStart, "corrupt row header");
                }
                List<String> row = new ArrayList<>(cols.size());
                for (int i = 0; i < cols.size(); i++) {
                    byte[] v = null;
                    if (i < cc) {
                        int b = in.u8();
                        // The value byte is a length from 1 to 0xFA; 0xFE means a big-endian u16
                        // length follows; 0xFF and 0x00 mean NULL; 0xFB to 0xFD are rejected. For
                        // example, 03 41 42 43 is a 3-byte value.
                        if (b >= 0xFB && b <= 0xFD) {
                            return damage(t, in.pos - 1, "corrupt value byte " + b);
                        }
                        if (b == 0xFE) {
                            v = in.bytes(in.u16be());
                        } else if (b != 0xFF && b != 0x00) {
                            v = in.bytes(b);
                        }
                    }
                    row.add(decode(v, cols.get(i), t));
                }
                // The bound is checked only after the whole row is read, so a row that crosses
                // dataEnd is reported and is not passed on.
                if (in.pos > end) {
                    return damage(t, rowStart, "row runs past the end of the table data");
                }
                out.accept(row);
            }
            // Reached when the position lands exactly on dataEnd.
            return null;
        } catch (EOFException e) {
            return damage(t, -1, "rows run past end of file");
        }
    }

    // --- rows ---

    /**
     * Streams the rows of t (a table of this dump) to out, each a list of decoded cells, null for
     * NULL. Returns null when all rows were read, else a warning; the rows before it were passed on.
     */
    public String readRows(TableMetadata t, StringListConsumer out) throws IOException {
        // When dataStart is negative there is no data to read, which is only an error if the table
        // has columns.
        if (t.getDataStart() < 0) {
            return t.getColumns().isEmpty() ? null : damage(t, -1, "no row data");
        }
        try (Input in = new Input(path)) {
            if (format == DumpFormat.DATA_PUMP) {
                return readDataPumpRows(in, t, out);
            }
            // exp rows run from dataStart up to the FF FF marker, this time decoded and passed to
            // out.
            in.seek(t.getDataStart());
            return walkExpRows(in, t, out);
        }
    }

    /** Decodes one value: text in its charset, numbers and dates by ValueDecoder, bytes as hex. */
    static String decode(byte[] v, ColumnDef c, TableMetadata t) {
        if (v == null) {
            return null;
        }
        switch (c.getTypeCode()) {
            case 1: case 8: case 96: case 112:
                // A column charset id of 0 means the file charset (form 1) or the national one (form 2).
                Charset cs = c.getCharsetId() != 0 ? javaCharset(charsetName(c.getCharsetId()))
                        : javaCharset(c.getFormId() == 2 ? t.getNCharset() : t.getCharset());
                return new String(v, cs);
            case 2: case 12: case 100: case 101: case 180: case 181: case 231:
                return ValueDecoder.decode(v, c.getTypeCode(), c.getFormId());
            // Every other type code becomes a hex string of its raw bytes.
            default:  return ByteUtils.toHex(v);
        }
    }

    // --- helpers ---

    /** Oracle name of a charset id; an unknown id is named by its decimal value. */
    static String charsetName(int id) {
        for (String[] c : CHARSETS) {
            // Ids are compared as strings: 871 gives "UTF8", and 999 gives "999".
            if (c[0].equals(String.valueOf(id))) {
                return c[1];
            }
        }
        return String.valueOf(id);
    }

    /** Java charset of an Oracle charset name; unknown names decode as ISO-8859-1. */
    static Charset javaCharset(String name) {
        for (String[] c : CHARSETS) {
            if (c[1].equals(name)) {
                // UTF8 and AL32UTF8 both map to UTF-8; names not in the table, including decimal
                // fallbacks, drop to ISO-8859-1.
                return Charset.forName(c[2]);
            }
        }
        return StandardCharsets.ISO_8859_1;
    }

    /** Quoted names in s ("" inside stands for "): the first one, or those of the first (...) list. */
    static List<String> quotedNames(String s, boolean list) {
        List<String> names = new ArrayList<>();
        // In single-name mode every quote counts from the start; in list mode, names before the
        // first '(' are skipped.
        boolean inList = !list;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '"') {
                StringBuilder name = new StringBuilder();
                // A doubled quote adds one quote to the name and the scan goes on. A quote with no
                // closing quote runs to the end of the string.
                while (++i < s.length()) {
                    if (s.charAt(i) != '"') {
                        name.append(s.charAt(i));
                    } else if (i + 1 < s.length() && s.charAt(i + 1) == '"') {
                        name.append('"');
                        i++;
                    } else {
                        break;
                    }
                }
                // For INSERT INTO "T" ("A", "B""C") VALUES (:1) in list mode, "T" is skipped, and
                // the result is A and B"C.
                if (inList) {
                    names.add(name.toString());
                    if (!list) {
                        return names;
                    }
                }
            } else if (list && ch == '(') {
                // Brackets inside quoted names are consumed by the inner loop, so only brackets
                // outside quotes open or close the list.
                inList = true;
            } else if (list && ch == ')' && inList) {
                return names;
            }
        }
        return names;
    }

    private static String qualified(TableMetadata t) {
        return SqlBuilder.quote(t.getSchemaName()) + "." + SqlBuilder.quote(t.getTableName());
    }

    private static Element child(Element e, String name) {
        for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(name)) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String text(Element e, String name) {
        Element c = child(e, name);
        return c == null ? null : c.getTextContent().trim();
    }

    private static int intText(Element e, String name) {
        String s = text(e, name);
        return s == null || s.isEmpty() ? 0 : Integer.parseInt(s);
    }

    /** Buffered random-access input that tracks its absolute position. */
    private static final class Input implements AutoCloseable {
        private final RandomAccessFile raf;
        /**
         * A 64 KiB window of the file starting at bufStart; bufLen bytes of it are valid.
         */
        private final byte[] buf = new byte[65536];
        private long bufStart;
        private int bufLen;
        long pos;

        Input(Path path) throws IOException {
            raf = new RandomAccessFile(path.toFile(), "r");
        }

        /**
         * Only moves the logical position; the window is refilled lazily on the next read.
         */
        void seek(long p) {
            pos = p;
        }

        /** The next byte, or -1 at end of file. */
        private int read() throws IOException {
            // The window is reloaded from pos whenever pos falls outside it, so random seeks cost
            // one file read each.
            if (pos < bufStart || pos >= bufStart + bufLen) {
                raf.seek(pos);
                bufStart = pos;
                // RandomAccessFile.read returns -1 at end of file, and max turns that into an
                // empty window.
                bufLen = Math.max(0, raf.read(buf));
                if (bufLen == 0) {
                    return -1;
                }
            }
            return buf[(int) (pos++ - bufStart)] & 0xFF;
        }

        int u8() throws IOException {
            int b = read();
            if (b < 0) {
                throw new EOFException();
            }
            return b;
        }

        /**
         * Java evaluates operands left to right, so the first byte read is the low byte; the bytes
         * 34 12 give 0x1234.
         */
        int u16le() throws IOException { return u8() | u8() << 8; }
        int u16be() throws IOException { return u8() << 8 | u8(); }
        /**
         * The cast to long keeps a high bit in the first half from making the result negative.
         */
        long u32be() throws IOException { return (long) u16be() << 16 | u16be(); }

        byte[] bytes(int n) throws IOException {
            // Checking against the file length first means a short file raises EOFException before
            // any allocation and never yields a partial array.
            if (pos + n > raf.length()) {
                throw new EOFException();
            }
            byte[] b = new byte[n];
            for (int i = 0; i < n; i++) {
                b[i] = (byte) read();
            }
            return b;
        }

        /** Up to n bytes from the position, without moving it. */
        byte[] peek(int n) throws IOException {
            // Clamped to the bytes left in the file, so at or past the end the array is empty.
            byte[] b = new byte[(int) Math.max(0, Math.min(n, raf.length() - pos))];
            long p = pos;
            for (int i = 0; i < b.length; i++) {
                b[i] = (byte) read();
            }
            pos = p;
            return b;
        }

        /** The bytes before the next LF, decoded; the position moves past the LF. */
        String line(Charset cs) throws IOException {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            // End of file before an LF raises EOFException. The LF is dropped, but a CR before it
            // stays in the returned string.
            for (int b = u8(); b != '\n'; b = u8()) {
                out.write(b);
            }
            return out.toString(cs);
        }

        @Override
        public void close() throws IOException {
            raf.close();
        }
    }
}
