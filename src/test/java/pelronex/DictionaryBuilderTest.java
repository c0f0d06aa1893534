/*
 * Builds a SYSTEM datafile with DatafileWriter and checks the SQLite dictionary made from it
 * through the demo's command line, in both byte orders. It also checks the errors
 * DictionaryBuilder.build raises for a non-datafile, a missing file and a datafile without OBJ$
 * rows. system() is shared by both tests, and query() reads one value from the result database.
 */
package pelronex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static pelronex.DatafileWriter.str;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DictionaryBuilderTest {
    @TempDir
    Path dir;

    /** SYSTEM with SCOTT.EMP (NUMBER, VARCHAR2, DATE, TIMESTAMP), HR.JOBS in a cluster, and a chained OBJ$ row. */
    static DatafileWriter system(boolean big) {
        DatafileWriter w = new DatafileWriter(1, 0, "SYSTEM", "ORCL", big);
        w.bootstrap();
        w.user(100, "SCOTT");
        w.user(101, "HR");
        w.obj(200, 200, 100, "EMP", 2);
        w.tab(200, 200, 4, null, null, 4, null);
        w.col(200, 1, "EMPNO", 2, 22, 4, 0, true, 0);
        w.col(200, 2, "ENAME", 1, 10, null, null, false, 1);
        w.col(200, 3, "HIREDATE", 12, 7, null, null, false, 0);
        w.col(200, 4, "UPDATED", 180, 11, null, 6, false, 0);
        w.obj(301, 301, 101, "JOBS_CLU", 3);
        w.obj(300, 301, 101, "JOBS", 2);
        w.tab(300, 301, 4, 301, 1, 2, 1);
        w.col(300, 1, "JOB_ID", 2, 22, null, null, true, 0);
        w.col(300, 2, "TITLE", 1, 30, null, null, false, 1);
        w.obj(201, 201, 100, "DEPT", 2);
        // DEPT's OBJ$ row is removed before writeDictionary() stores the rest. It is then written
        // as a row chained after four columns across two new blocks of data object 18, so
        // SCOTT.DEPT is listed only if that row is joined.
        byte[][] chained = w.objRows.remove(w.objRows.size() - 1);
        w.writeDictionary();
        w.chained(w.block(18, 1), w.block(18, 1), 4, chained);
        return w;
    }

    /**
     * Returns the first column of the first row, or null when there is no row.
     */
    static String query(Connection c, String sql) throws Exception {
        try (ResultSet rs = c.createStatement().executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @Test
    void buildDictionaryListsUsersTablesAndColumnsInBothByteOrders() throws Exception {
        for (boolean big : new boolean[] {false, true}) {
            Path dbf = dir.resolve(big ? "SYSTEM01_BE.DBF" : "SYSTEM01.DBF");
            system(big).write(dbf);
            String name = dir.resolve(big ? "BE" : "LE").toString();
            PrintStream old = System.out;
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            // Output is captured to read the summary line and restored in finally even if main
            // throws.
            System.setOut(new PrintStream(buf, true));
            try {
                PelroNexDemo.main(big ? new String[] {"--build-dictionary", "--system-dbf", dbf.toString(), "--dict-name", name, "--dict-big-endian"}
                        : new String[] {"--build-dictionary", "--system-dbf", dbf.toString(), "--dict-name", name});
            } finally {
                System.setOut(old);
            }
            assertEquals("Dictionary SQLite database: " + name + ".db",
                    buf.toString().lines().filter(l -> l.startsWith("Dictionary SQLite")).findFirst().orElse(buf.toString()));
            try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + name + ".db")) {
                assertEquals("SYS,SCOTT,HR", query(c, "SELECT group_concat(name) FROM (SELECT name FROM users ORDER BY user_id)"));
                // owner_id > 0 leaves out SYS's dictionary tables; ordering by obj gives 200, 201,
                // 300.
                assertEquals("SCOTT.EMP,SCOTT.DEPT,HR.JOBS", query(c, "SELECT group_concat(owner || '.' || name) FROM "
                        + "(SELECT owner, name FROM objects WHERE type = 2 AND owner_id > 0 ORDER BY obj)"));
                // nullable is the inverse of col()'s notNull argument, and NULL precision or scale
                // prints as '-'.
                assertEquals("EMPNO 2 22 4 0 0,ENAME 1 10 - - 1,HIREDATE 12 7 - - 1,UPDATED 180 11 - 6 1", query(c,
                        "SELECT group_concat(name || ' ' || type || ' ' || length || ' ' || ifnull(precision, '-') || ' '"
                        + " || ifnull(scale, '-') || ' ' || nullable) FROM (SELECT * FROM columns WHERE obj = 200 ORDER BY segcol)"));
                // Follows tab(300, 301, 4, 301, 1, 2, 1): member table 1 of cluster object 301
                // with one key column.
                assertEquals("301 4 301 1 1", query(c, "SELECT dataobj || ' ' || ts || ' ' || cluster_obj || ' ' || tab_no || ' '"
                        + " || cluster_cols FROM tables WHERE obj = 300"));
                // ENAME and TITLE are form 1 columns, to which col() gives charset 873.
                assertEquals("873", query(c, "SELECT value FROM dict_info WHERE name = 'charset_id'"));
            }
        }
    }

    @Test
    void aFileThatIsNoDatafileOrIsMissingIsNamed() throws Exception {
        Path txt = dir.resolve("notes.txt");
        Files.writeString(txt, "not a datafile\n".repeat(200));
        String dict = dir.resolve("D").toString();
        Exception e = assertThrows(IOException.class, () -> DictionaryBuilder.build(new String[] {txt.toString()}, dict, false));
        assertEquals("Not an Oracle datafile: " + txt, e.getMessage());
        Path good = dir.resolve("SYSTEM01.DBF");
        system(false).write(good);
        String missing = dir.resolve("SYSTEM02.DBF").toString();
        // The first file is valid, so the error names the second, missing one.
        e = assertThrows(IOException.class, () -> DictionaryBuilder.build(new String[] {good.toString(), missing}, dict, false));
        assertEquals("Datafile not found: " + missing, e.getMessage());
        // A datafile of another tablespace holds no dictionary.
        Path users = dir.resolve("USERS01.DBF");
        DatafileWriter w = new DatafileWriter(4, 4, "USERS", "ORCL", false);
        w.block(70, 1).row(str("x"));
        w.write(users);
        e = assertThrows(IOException.class, () -> DictionaryBuilder.build(new String[] {users.toString()}, dict, false));
        assertEquals("No OBJ$ rows found: not a SYSTEM datafile: " + users, e.getMessage());
    }
}
