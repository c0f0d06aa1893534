/*
 * Runs the unloader against the datafiles UnloadFixture writes once for the whole class, with 3000
 * rows in BIG. It checks CSV and control files, view row caps, extent runs kept in the local
 * SQLite database, cluster tables and column types. Tests share one MinerDb; the type test reopens
 * it. The two cap tests change static DBRConfig limits and restore them in finally, so later tests
 * see the defaults.
 */
package pelronex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solsara.DBRConfig;

class UnloadTest {
    @TempDir
    static Path dir;
    static UnloadFixture fx;
    static MinerDb db;

    @BeforeAll
    static void open() throws Exception {
        fx = new UnloadFixture(dir, 3000);
        db = MinerDb.openDatafiles(fx.paths);
    }

    private static List<String> columns(String owner, String table) {
        List<String> out = new ArrayList<>();
        // Each entry joins the column's first two fields with a space, which the expectations
        // below read as name and type.
        for (String[] c : db.listColumns(owner, table)) out.add(c[0] + " " + c[1]);
        return out;
    }

    @Test
    void unloadToCsvWritesRowsTemplateAndControlFile() throws Exception {
        Path out = dir.resolve("csv");
        db.unloadToCsv("SCOTT", "EMP", out.toString());
        // Compared line by line, so the rows must come out in the order the fixture reorders
        // empCsv to.
        assertEquals(fx.empCsv, Files.readAllLines(out.resolve("SCOTT.EMP.csv")));
        // The template lands under Template in the working folder, not under out. Its name comes
        // from the lower-cased database name and EMP's object id 200.
        assertTrue(Files.readString(Path.of("Template", "unltest.obj200.template")).contains("NAME\tVARCHAR2(30)"));
        String ctl = Files.readString(out.resolve("SCOTT.EMP.ctl"));
        assertTrue(ctl.contains("INFILE 'SCOTT.EMP.csv'") && ctl.contains("INTO TABLE \"SCOTT\".\"EMP\""), ctl);
        assertTrue(ctl.contains("\"HIRED\" DATE \"YYYY-MM-DD HH24:MI:SS\""), ctl);

        // A table with no rows returns 0 yet still leaves an empty CSV file.
        assertEquals(0, db.unloadToCsv("SCOTT", "EMPTY", out.toString()));
        assertEquals(0, Files.size(out.resolve("SCOTT.EMPTY.csv")));
    }

    /** Only one row past the cap cuts a view: a table of exactly the cap's rows is complete. */
    @Test
    void viewOfExactlyTheCapIsNotCut() {
        int limit = DBRConfig.UNLOAD_ROW_COUNT_FOR_VIEW_ONLY;
        try {
            DBRConfig.UNLOAD_ROW_COUNT_FOR_VIEW_ONLY = 7;
            ResultTable all = db.viewRows("SCOTT", "EMP");
            assertEquals(7, all.getCount());
            assertTrue(all.isComplete());
        } finally {
            DBRConfig.UNLOAD_ROW_COUNT_FOR_VIEW_ONLY = limit;
        }
    }

    @Test
    void extentsAreRunsOfBlocksPerFile() throws Exception {
        List<String> runs = new ArrayList<>();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getLocalDbPath());
             Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT rfile, blockno, blockcount, tablespaceno FROM dbr_extent_info"
                     + " WHERE dataobjid = 200 ORDER BY rfile, blockno")) {
            while (rs.next()) runs.add(rs.getInt(1) + "." + rs.getInt(2) + "+" + rs.getInt(3) + "@" + rs.getInt(4));
        }
        // 4.2+3@4 reads file 4, block 2, three blocks, tablespace 4: the heap block and the two
        // chained blocks. The second file has blocks 2 and 4, with block 3 left out.
        assertEquals(List.of("4.2+3@4", "5.2+1@4", "5.4+1@4"), runs);
    }

    @Test
    void clusterTableRowsTakeTheirKeyColumns() throws Exception {
        Path out = dir.resolve("cluster");
        db.unloadToCsv("HR", "EMPS", out.toString());
        List<String> rows = Files.readAllLines(out.resolve("HR.EMPS.csv"));
        // Sorted so the check does not depend on the order the cluster yields rows in.
        rows.sort(null);
        // 1200.50 comes out as 1200.5, and a null SAL as an empty quoted field.
        assertEquals(List.of("\"10\",\"ann\",\"1200.5\"", "\"10\",\"cid\",\"900\"", "\"20\",\"bob\",\"\""), rows);
        assertEquals(List.of(List.of("10", "SALES"), List.of("20", "R&D")), db.viewRows("HR", "DEPT").getRows());
    }

    /** Dictionary columns show length, precision and scale; a leftover segment's are guessed from sampled rows. */
    @Test
    void columnTypesComeFromTheDictionaryOrFromSampledRows() throws Exception {
        assertEquals(List.of("ID NUMBER(10)", "NAME VARCHAR2(30)", "HIRED DATE", "STAMP TIMESTAMP(6)", "PIC BLOB"),
                columns("SCOTT", "EMP"));
        assertEquals(List.of("DEPTNO NUMBER(2)", "ENAME VARCHAR2(10)", "SAL NUMBER(7,2)"), columns("HR", "EMPS"));
        assertEquals(List.of("COL1 NUMBER", "COL2 VARCHAR2(7)", "COL3 DATE"), columns(MinerDb.LEFTOVER_OWNER, "DATAOBJ_500"));
        int limit = DBRConfig.ROW_COUNT_FOR_SCAN_TABLES;
        try {
            // Only the first sampled row counts: "gone0" makes COL2 five wide.
            DBRConfig.ROW_COUNT_FOR_SCAN_TABLES = 1;
            // The sample size takes effect only when the files are opened, so db is reopened after
            // the limit changes and again in finally.
            db = MinerDb.openDatafiles(fx.paths);
            assertEquals(List.of("COL1 NUMBER", "COL2 VARCHAR2(5)", "COL3 DATE"), columns(MinerDb.LEFTOVER_OWNER, "DATAOBJ_500"));
        } finally {
            DBRConfig.ROW_COUNT_FOR_SCAN_TABLES = limit;
            db = MinerDb.openDatafiles(fx.paths);
        }
    }
}
