/*
 * Checks DumpReader on files built by DumpFileWriter: format detection, the offsets recorded for
 * each table, column metadata, decoded rows, and how truncated or corrupt data is reported. emp()
 * and master() are shared with DumpExportTest through its static import. Rows come back as
 * strings, with NUMBER as decimal text, the BLOB column as hex and NULL as null, and readRows
 * returns a warning rather than throwing when it stops early.
 */
package pelronex;

import static org.junit.jupiter.api.Assertions.*;
import static pelronex.DumpFileWriter.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DumpReaderTest {
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A};

    @TempDir
    Path dir;

    static Table emp() {
        // ALICE's row carries all three values; BOB's row has a null PHOTO, which exp writes as FE
        // FF and Data Pump writes as FF.
        return new Table("SCOTT", "EMP", col("ID", 2, 22), col("NAME", 1, 10), col("PHOTO", 113, 4000))
                .row(number(1), utf8("ALICE"), PNG).row(number(2), utf8("BOB"), null);
    }

    static Table master() {
        return new Table("SYSTEM", "SYS_EXPORT_SCHEMA_01", col("PROCESS_ORDER", 2, 22), col("OBJECT_NAME", 1, 128))
                .row(number(1), utf8("EMP"));
    }

    DumpReader open(byte[] file) throws IOException {
        // Each call writes a new temp file, so one test can open several images side by side.
        Path p = Files.createTempFile(dir, "t", ".dmp");
        Files.write(p, file);
        return new DumpReader(p);
    }

    /**
     * Collects readRows' output through the callback; a non-null return value is this table's
     * warning and is added to the caller's list.
     */
    static List<List<String>> rows(DumpReader r, TableMetadata t, List<String> warnings) throws IOException {
        List<List<String>> rows = new ArrayList<>();
        String w = r.readRows(t, rows::add);
        if (w != null) warnings.add(w);
        return rows;
    }

    /** SCOTT.EMP's two rows as a 275-byte exp file: its offsets, header and rows. */
    @Test
    void expWorkedExample() throws IOException {
        byte[] file = exp(emp());
        // Trace: the header is 43 bytes, the CONNECT and TABLE lines end at 69, the 68-byte CREATE
        // line ends at 137, the 62-byte INSERT line ends at 199, and the 26-byte bind section ends
        // at 225; row 1 is 25 bytes (4 + 7 + 12 for the one-chunk BLOB + 2) and row 2 is 13,
        // ending at 263; FF FF and the 10 bytes of EXIT lines then make 275.
        assertEquals(275, file.length);
        DumpReader r = open(file);
        assertEquals(DumpFormat.EXP, r.getFormat());
        TableMetadata t = r.getTables().get(0);
        assertEquals("SCOTT.EMP", t.getDisplayName());
        // The metadata offset and length are -1 because an exp file has no XML metadata.
        assertEquals(List.of(69L, 137L, 199L, 225L, 263L, -1L, -1L), List.of(t.getCreatePos(), t.getInsertPos(),
                t.getBindPos(), t.getDataStart(), t.getDataEnd(), t.getMetadataOffset(), t.getMetadataLength()));
        assertEquals("AL32UTF8 AL16UTF16 null", t.getCharset() + " " + t.getNCharset() + " " + t.getObjNum());
        assertEquals("CREATE TABLE \"EMP\" (\"ID\" NUMBER, \"NAME\" VARCHAR2(10), \"PHOTO\" BLOB)",
                t.getCreateStatement());
        ColumnDef name = t.getColumns().get(1);
        assertEquals("NAME VARCHAR2 10 873 1", name.getName() + " " + name.getTypeName() + " " + name.getLength()
                + " " + name.getCharsetId() + " " + name.getFormId());
        assertTrue(t.getColumns().get(2).isLob());
        assertEquals(List.of(List.of("1", "ALICE", "89504E470D0A1A0A"), Arrays.asList("2", "BOB", null)),
                rows(r, t, new ArrayList<>()));
    }

    /** NULL (FE FF), row end (00 00), LOB chunks joined, empty LOB, empty table, text after FF FF. */
    @Test
    void expMarkers() throws IOException {
        byte[] big = new byte[20000];
        Arrays.fill(big, (byte) 'x');
        Table docs = new Table("HR", "DOCS", col("ID", 2, 22), col("BODY", 112, 4000), col("NOTE", 1, 20))
                .row(number(1), big, null).row(number(2), new byte[0], utf8("n"));
        Table empty = new Table("HR", "EMPTY", col("ID", 2, 22));
        DumpReader r = open(exp(docs, empty, emp()));
        assertEquals(List.of("HR.DOCS", "HR.EMPTY", "SCOTT.EMP"),
                r.getTables().stream().map(TableMetadata::getDisplayName).toList());
        List<List<String>> rows = rows(r, r.getTables().get(0), new ArrayList<>());
        // The 20000-byte CLOB body comes back whole from its three chunks, as 20000 characters of
        // text rather than hex.
        assertEquals(20000, rows.get(0).get(1).length());
        assertNull(rows.get(0).get(2));
        // The empty LOB reads as an empty string, not as NULL.
        assertEquals(List.of("2", "", "n"), rows.get(1));
        TableMetadata e = r.getTables().get(1);
        // A table without rows has equal data start and data end.
        assertEquals(e.getDataStart(), e.getDataEnd());
        // The reader still finds the third table past the empty one and reads both EMP rows.
        assertEquals(2, rows(r, r.getTables().get(2), new ArrayList<>()).size());
    }

    /** exp cut inside the rows (dataEnd -1) and a corrupt Data Pump value byte: a warning, earlier rows kept. */
    @Test
    void damagedRowsKeepEarlierRows() throws IOException {
        // Cutting at 255 bytes ends the file inside BOB's row (bytes 250 to 262), so dataEnd is -1
        // and one file-level warning is recorded.
        DumpReader exp = open(Arrays.copyOf(exp(emp()), 255));
        assertEquals(-1, exp.getTables().get(0).getDataEnd());
        assertEquals(1, exp.getWarnings().size());
        byte[] file = dataPump(0, emp(), master());
        // Row 1 is 2C 00 03 and values of 1+2, 1+5 and 1+8 bytes; row 2's first value byte follows its header.
        file[(int) open(file).getTables().get(0).getDataStart() + 21 + 3] = (byte) 0xFC;
        for (DumpReader r : List.of(exp, open(file))) {
            List<String> warnings = new ArrayList<>();
            // In both damaged files ALICE's row is kept and readRows reports one warning.
            assertEquals(1, rows(r, r.getTables().get(0), warnings).size());
            assertEquals(1, warnings.size());
        }
    }

    /** Entries chain: metadata at entry + 8, data right after, the next entry at dataEnd. */
    @Test
    void dataPumpEntryChain() throws IOException {
        byte[] longText = utf8("y".repeat(300));
        Table dept = new Table("SCOTT", "DEPT", col("DEPTNO", 2, 22), col("DNAME", 1, 300), col("LOC", 1, 13))
                .row(number(10), longText).row(number(20), utf8("R"), utf8("DALLAS"));
        DumpReader r = open(dataPump(0, emp(), dept, master()));
        assertEquals(DumpFormat.DATA_PUMP, r.getFormat());
        List<TableMetadata> ts = r.getTables();
        assertEquals(3, ts.size());
        // The first entry starts at 4096, right after the header, so its metadata begins at 4104.
        assertEquals(4096 + 8, ts.get(0).getMetadataOffset());
        for (int i = 0; i < 3; i++) {
            TableMetadata t = ts.get(i);
            assertEquals(t.getMetadataOffset() + t.getMetadataLength() + 8, t.getDataStart());
            if (i > 0) assertEquals(ts.get(i - 1).getDataEnd() + 8, t.getMetadataOffset());
        }
        TableMetadata d = ts.get(1);
        assertEquals("CREATE TABLE \"SCOTT\".\"DEPT\" (\"DEPTNO\" NUMBER, \"DNAME\" VARCHAR2(300), \"LOC\" VARCHAR2(13))",
                d.getCreateStatement());
        // bindPos is -1 because a Data Pump file has no bind section; the property value comes
        // from the XML.
        assertEquals("536870912 AL32UTF8 AL16UTF16 -1", d.getProperty() + " " + d.getCharset() + " "
                + d.getNCharset() + " " + d.getBindPos());
        assertNotNull(d.getObjNum());
        List<String> warnings = new ArrayList<>();
        // DEPT's first row writes only two values, so LOC reads as null; the 300-byte DNAME uses
        // the long length form and reads back whole.
        assertEquals(List.of(Arrays.asList("10", "y".repeat(300), null), List.of("20", "R", "DALLAS")),
                rows(r, d, warnings));
        assertEquals(List.of(), warnings);
        assertEquals(List.of(), r.getWarnings());
    }

    @Test
    void notADumpOrUnsupported() throws IOException {
        assertThrows(IOException.class, () -> open(utf8("hello, this is not a dump\n")));
        // A flags value of 4 in the header byte at 0x17 makes the reader reject the file with
        // IOException, just as it rejects text that is not a dump.
        assertThrows(IOException.class, () -> open(dataPump(4, emp(), master())));
    }
}
