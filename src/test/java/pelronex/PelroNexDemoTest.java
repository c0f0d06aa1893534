/*
 * Runs PelroNexDemo.main on a small redo log written into a temporary directory. It checks the
 * printed report, the SQL text, the SQLite file made by --save, the handling of a damaged block
 * and argument errors. sampleWriter describes the log once; tests either write it unchanged
 * through sampleLog or append records first. run captures everything main prints, so the checks
 * are substring and regular-expression matches on the report layout.
 */
package pelronex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs of PelroNexDemo on a redo log made by RedoLogWriter (see sampleLog). */
class PelroNexDemoTest {
    /**
     * OBJ is both the object id and the data object id in every undo. BDBA is block 300 of file 4,
     * the one block that all row changes touch.
     */
    static final int OBJ = 74000, BDBA = Types.toDba(4, 300);
    /**
     * The report prints an XID as usn.slot.sequence in hex, so X1 appears as 0x0007.01f.0000002a.
     */
    static final TransactionId X1 = new TransactionId(7, 0x1f, 42), X2 = new TransactionId(7, 0x20, 43),
        X3 = new TransactionId(8, 1, 5), X4 = new TransactionId(8, 2, 6), X5 = new TransactionId(9, 3, 7);
    /**
     * ONE, TWO and THREE print as '1', '2' and '3' in the SQL output. NULL is an empty array,
     * which kdoIrp marks as a NULL column. multiInsert writes 0xFF only for a real null, so its
     * rows use null instead.
     */
    static final byte[] ONE = {(byte) 0xC1, 2}, TWO = {(byte) 0xC1, 3}, THREE = {(byte) 0xC1, 4}, A = {'A'},
        B = {'B'}, C = {'C'}, NULL = {};

    @TempDir
    Path dir;

    /**
     * X1 (SCOTT's session) inserts (1,'A') and (2,NULL), the second with the data-block vector
     * before its 5.1, and updates 'A' to 'B'; X2 deletes row 2 and multi-inserts (3,'C'),(1,NULL);
     * X3 inserts (3,'C') and rolls back; X4 runs a DDL; X5 begins and never ends.
     */
    static RedoLogWriter sampleWriter() {
        RedoLogWriter w = new RedoLogWriter(false);
        // Each LWN header SCN equals the highest record SCN in that LWN: 1000002 covers records at
        // 1000000 to 1000002. Arguments are evaluated left to right, so a transaction's first undo
        // call here gets the ktubl form.
        w.lwn(1000002)
            .record(1000000, 1, w.begin(X1, null), w.session(0x0514, X1, 21, 3344, 9001, "SCOTT", "oracle", "host1"))
            .record(1000000, 2, w.undo(X1, OBJ, OBJ, w.kdoDrp(BDBA, 0)), w.insert(X1, BDBA, 0, ONE, A))
            .record(1000001, 1, w.insert(X1, BDBA, 1, TWO, NULL), w.undo(X1, OBJ, OBJ, w.kdoDrp(BDBA, 1)))
            .record(1000001, 2, w.undo(X1, OBJ, OBJ, w.kdoUrp(BDBA, 0, 1), w.u16s(1), A),
                w.update(X1, BDBA, 0, new int[] {1}, B))
            .record(1000002, 1, w.end(X1, false));
        w.lwn(1000012)
            .record(1000010, 1, w.begin(X2, null), w.undo(X2, OBJ, OBJ, w.kdoIrp(BDBA, 1, TWO, NULL), TWO, NULL),
                w.delete(X2, BDBA, 1))
            .record(1000010, 2, w.undo(X2, OBJ, OBJ, w.kdoQm(12, BDBA, 2, 3)),
                w.multiInsert(X2, BDBA, new int[] {2, 3}, new byte[][] {THREE, C}, new byte[][] {ONE, null}))
            .record(1000011, 1, w.end(X2, false))
            .record(1000011, 2, w.begin(X3, null), w.undo(X3, OBJ, OBJ, w.kdoDrp(BDBA, 4)),
                w.insert(X3, BDBA, 4, THREE, C))
            .record(1000012, 1, w.end(X3, true));
        // The third LWN holds X4's DDL and X5's begin. X5 never gets an end, which leaves one
        // active transaction.
        w.lwn(1000022)
            .record(1000020, 1, w.begin(X4, null), w.ddl(X4, 1, 74001, "SCOTT", "T2", "create table t2 (id number)"))
            .record(1000021, 1, w.end(X4, false))
            .record(1000022, 1, w.begin(X5, null));
        return w;
    }

    Path sampleLog() throws Exception {
        return sampleWriter().write(dir.resolve("redo01.log"));
    }

    /** Runs PelroNexDemo.main with the arguments and returns what it printed. */
    static String run(String... args) {
        // System.out is restored in finally, so a main that throws does not leave later output
        // captured.
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            PelroNexDemo.main(args);
        } finally {
            System.setOut(old);
        }
        return out.toString();
    }

    @Test
    void basicReportMatchesTheFile() throws Exception {
        String out = run(sampleLog().toString());
        assertTrue(out.contains("transactionsCommitted     : 3"), out);
        assertTrue(out.contains("transactionsRolledBack    : 1"), out);
        assertTrue(out.contains("activeTransactions        : 1"), out);
        // INSERT 4 counts X1's two inserts, X2's multi-insert once and X3's insert. START 5 is one
        // per transaction.
        assertTrue(out.matches("(?s).*INSERT\\s+: 4\\n.*"), out);
        assertTrue(out.matches("(?s).*COMMIT\\s+: 3\\n.*DDL\\s+: 1\\n.*DELETE\\s+: 1\\n.*ROLLBACK\\s+: 1\\n.*START\\s+: 5\\n"
            + ".*UPDATE\\s+: 1\\n.*"), out);
        // The six records on the object are X1's three row changes, X2's two and X3's one.
        assertTrue(out.contains("(unknown)      .OBJ$74000                      : 6 records"), out);
        assertTrue(out.contains("1000000      START      -               -                    0x0007.01f.0000002a"), out);
    }

    @Test
    void scnRangeKeepsOnlyItsRecords() throws Exception {
        String out = run(sampleLog().toString(), "--scn-start", "1000010", "--scn-end", "1000011");
        assertTrue(out.contains("SCN Range: 1000010 - 1000011"), out);
        assertTrue(out.contains("1000010      DELETE"), out);
        assertFalse(out.contains("1000002"), out);
        assertFalse(out.contains("1000012"), out);
        // Splitting on a newline followed by either SCN counts the lines that start with them.
        // Those are X2's start, delete, multi-insert and commit, plus X3's start and insert: six
        // lines.
        assertEquals(6, out.split("\n1000010 |\n1000011 ").length - 1, out);
    }

    @Test
    void committedOnlyDropsTheRolledBackTransaction() throws Exception {
        // X5 also inserts and never ends: that row is written at the end, marked partial.
        RedoLogWriter w = sampleWriter();
        // A fourth LWN is added to the same writer, and build lays out all four again. This undo
        // is X5's first, so it takes the ktubl form.
        w.lwn(1000032).record(1000030, 1, w.undo(X5, OBJ, OBJ, w.kdoDrp(BDBA, 5)), w.insert(X5, BDBA, 5, ONE, A));
        String out = run(w.write(dir.resolve("redo01.log")).toString(), "--committed-only");
        assertTrue(out.contains("XID: 0x0007.01f.0000002a   Start SCN: 1000000       Commit SCN: 1000002"), out);
        assertTrue(out.contains("XID: 0x0007.020.0000002b"), out);
        assertTrue(out.contains("XID: 0x0008.002.00000006"), out);
        assertFalse(out.contains("0x0008.001.00000005"), out);
        assertTrue(out.contains("recordsStored             : 10"), out);
    }

    @Test
    void sqlShowsRedoAndUndoWithFallbackNames() throws Exception {
        String log = sampleLog().toString();
        String out = run(log, "--sql");
        // With no names available, the table prints as OBJ$74000 and the columns as COL_1 and
        // COL_2. This delete is the undo of the first insert, and it names every column and the
        // ROWID.
        assertTrue(out.contains("insert into \"OBJ$74000\"(\"COL_1\",\"COL_2\") values ('1','A');"), out);
        assertTrue(out.contains("delete from \"OBJ$74000\" where \"COL_1\" = '1' and \"COL_2\" = 'A'"
            + " and ROWID = 'AAASEQAAEAAAAEsAAA';"), out);
        // The old value 'A' in the where clause comes from the update's undo vector.
        assertTrue(out.contains("update \"OBJ$74000\" set \"COL_2\" = 'B' where \"COL_2\" = 'A'"
            + " and ROWID = 'AAASEQAAEAAAAEsAAA';"), out);
        // The row in slot 1 was inserted with an empty second column, which is matched here with
        // IS NULL.
        assertTrue(out.contains("delete from \"OBJ$74000\" where \"COL_1\" = '2' and \"COL_2\" IS NULL"
            + " and ROWID = 'AAASEQAAEAAAAEsAAB';"), out);
        // The multi-insert vector gives one statement per row, and its null column prints as NULL.
        assertTrue(out.contains("insert into \"OBJ$74000\"(\"COL_1\",\"COL_2\") values ('3','C');\n"
            + "  insert into \"OBJ$74000\"(\"COL_1\",\"COL_2\") values ('1',NULL);"), out);
        String plain = run(log, "--sql", "--no-rowid", "--no-sql-delimiter", "--no-undo-sql");
        assertTrue(plain.contains("update \"OBJ$74000\" set \"COL_2\" = 'B' where \"COL_2\" = 'A'\n"), plain);
        assertFalse(plain.contains("ROWID") || plain.contains(";"), plain);
        assertTrue(plain.contains("SQL_UNDO:\n  (null)"), plain);
    }

    @Test
    void saveKeepsAQueryableDatabase() throws Exception {
        Path db = dir.resolve("out.db");
        // Mined twice into one file: the second session keeps its own transactions.
        run(sampleLog().toString(), "--save", db.toString());
        String out = run(sampleLog().toString(), "--save", db.toString());
        assertTrue(out.contains("Database file: " + db), out);
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db);
             Statement st = c.createStatement()) {
            // A SQLite comparison yields 0 or 1, so SUM counts the committed rows.
            ResultSet tx = st.executeQuery("SELECT COUNT(*), SUM(STATUS = 'COMMITTED') FROM REDO_TRANSACTIONS");
            assertEquals("5 3", tx.getInt(1) + " " + tx.getInt(2));
            ResultSet rs = st.executeQuery("SELECT COUNT(*), SUM(OPERATION = 'INSERT') FROM \"V$LOGMNR_CONTENTS\"");
            assertEquals(16, rs.getInt(1));
            assertEquals(4, rs.getInt(2));
            rs = st.executeQuery("SELECT DB_NAME, THREAD_SQN, LOW_SCN, STATUS FROM \"V$LOGMNR_LOGS\"");
            // These values come from RedoLogWriter.build: the ORCL name bytes, the default
            // sequence 10 and the first record's SCN.
            assertEquals("ORCL 10 1000000 0", rs.getString(1) + " " + rs.getInt(2) + " " + rs.getLong(3) + " " + rs.getInt(4));
            rs = st.executeQuery("SELECT USERNAME, LOG_FILE_ID FROM \"V$LOGMNR_CONTENTS\" WHERE OPERATION = 'UPDATE'");
            assertEquals("SCOTT 2", rs.getString(1) + " " + rs.getInt(2));
        }
        // MINE_VALUE pulls one named column out of a stored redo or undo value, here the new 'B'
        // and the old 'A'.
        try (PelroNexRepository repo = new PelroNexRepository(db.toString());
             ResultSet rs = repo.executeQuery("SELECT MINE_VALUE(REDO_VALUE, 'COL_2'), MINE_VALUE(UNDO_VALUE, 'COL_2')"
                 + " FROM \"V$LOGMNR_CONTENTS\" WHERE OPERATION = 'UPDATE'")) {
            assertEquals("B", rs.getString(1));
            assertEquals("A", rs.getString(2));
        }
    }

    @Test
    void internalRecordsAndCorruption() throws Exception {
        Path log = sampleLog();
        assertTrue(run(log.toString(), "--include-internal").contains("INTERNAL             : 7"));
        byte[] bytes = Files.readAllBytes(log);
        // Flipping bits at byte 100 of file block 4 breaks that block's checksum.
        bytes[4 * 512 + 100] ^= 0x55;
        Files.write(log, bytes);
        Path db = dir.resolve("skip.db");
        String out = run(log.toString(), "--skip-corruption", "--save", db.toString());
        assertTrue(out.contains("corruptionsSkipped        : 1"), out);
        // Skipping the damaged block loses one of the three commits. Without --skip-corruption, no
        // statistics are printed at all.
        assertTrue(out.contains("transactionsCommitted     : 2"), out);
        assertFalse(run(log.toString()).contains("Mining Statistics"));
    }

    @Test
    void usageErrors() {
        // No arguments gives null rather than an exception.
        assertNull(PelroNexDemo.parseArgs(new String[0]));
        assertEquals("Unknown option: --bogus",
            assertThrows(IllegalArgumentException.class, () -> PelroNexDemo.parseArgs(new String[] {"r.log", "--bogus"}))
                .getMessage());
        assertEquals("Missing value for --save",
            assertThrows(IllegalArgumentException.class, () -> PelroNexDemo.parseArgs(new String[] {"r.log", "--save"}))
                .getMessage());
    }
}
