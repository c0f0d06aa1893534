/*
 * Mines hand-built redo logs through PelroNexSession and checks the SQL produced, along with
 * SqlBuilder's literal and rowid helpers called directly. mine() writes the writer's log to one
 * file and reads five columns from every row. change() wraps the given vectors in a begin and an
 * end of X1 and returns the first row's redo and undo SQL. No dictionary is used, so names are
 * always the OBJ$74000 and COL_n fallbacks.
 */
package pelronex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static pelronex.PelroNexDemoTest.A;
import static pelronex.PelroNexDemoTest.B;
import static pelronex.PelroNexDemoTest.BDBA;
import static pelronex.PelroNexDemoTest.NULL;
import static pelronex.PelroNexDemoTest.OBJ;
import static pelronex.PelroNexDemoTest.ONE;
import static pelronex.PelroNexDemoTest.TWO;
import static pelronex.PelroNexDemoTest.X1;

import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Rules the mining jobs rest on: transaction buffering, undo/redo pairing, SQL literals, rowids. */
class MiningRulesTest {
    static final String T = "\"OBJ$74000\"";

    @TempDir
    Path dir;

    /** Mines the log and returns OPERATION|COMMIT_SCN|ROLLBACK|SQL_REDO|SQL_UNDO per row, in SCN order. */
    List<String> mine(RedoLogWriter w, SessionSpec spec) throws Exception {
        List<String> rows = new ArrayList<>();
        // Every call writes r.log anew in this test's directory, replacing any earlier log.
        try (PelroNexSession s = PelroNexSession.open(w.write(dir.resolve("r.log")).toString(), spec);
             ResultSet rs = s.query("SELECT OPERATION, COMMIT_SCN, ROLLBACK, SQL_REDO, SQL_UNDO FROM REDO_CONTENTS")) {
            while (rs.next()) {
                // ROLLBACK is read with getInt, so a null shows as 0, while COMMIT_SCN read as a
                // string shows null as "null".
                rows.add(rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getInt(3) + "|" + rs.getString(4) + "|"
                    + rs.getString(5));
            }
        }
        return rows;
    }

    /** Redo and undo SQL of the one row change in a committed transaction made of these vectors. */
    String[] change(RedoLogWriter w, byte[]... vectors) throws Exception {
        // The begin, the change and the end take SCNs 100, 101 and 102; committedOnly holds X1
        // back until its end and then emits it.
        w.record(100, 1, w.begin(X1, null)).record(101, 1, vectors).record(102, 1, w.end(X1, false));
        // Splitting on '|' gives OPERATION, COMMIT_SCN, ROLLBACK, SQL_REDO and SQL_UNDO at indexes
        // 0 to 4, so 3 and 4 are the redo and undo SQL.
        String[] row = mine(w, new SessionSpec().setCommittedOnly(true)).get(0).split("\\|");
        return new String[] {row[3], row[4]};
    }

    /** Unbuffered rows have no commit SCN and a rollback row sets ROLLBACK; buffered rows carry their commit SCN. */
    @Test
    void commitScnAndRollbackFlagBufferedAndUnbuffered() throws Exception {
        // Without buffering, rows in SCNs 1000011 to 1000012 come out as they are read: there is
        // no commit SCN yet, and the rollback row is flagged 1.
        List<String> unbuffered = mine(PelroNexDemoTest.sampleWriter(), new SessionSpec().setScnStart(1000011).setScnEnd(1000012));
        assertEquals("START|null|0|set transaction read write;|null", unbuffered.get(1));
        assertEquals("ROLLBACK|null|1|rollback;|null", unbuffered.get(3));
        List<String> buffered = mine(PelroNexDemoTest.sampleWriter(), new SessionSpec().setCommittedOnly(true));
        // With buffering, the DELETE carries commit SCN 1000011; "DELETE|1000011|0" is exactly the
        // 16 characters compared.
        assertEquals("DELETE|1000011|0", buffered.get(4).substring(0, 16));
    }

    @Test
    void undoAndRedoPairPerOpcode() throws Exception {
        RedoLogWriter w = new RedoLogWriter(true);
        byte[] orpOld = w.kdoIrp(BDBA, 0, ONE, A), orpNew = w.kdoIrp(BDBA, 0, ONE, B);
        orpOld[10] = orpNew[10] = 6;
        // The undo holds (1,'A') and the redo holds (1,'B'), so only the changed COL_2 appears in
        // SET, with its old value in WHERE; the undo SQL swaps the two.
        String[] orp = change(w, w.undo(X1, OBJ, OBJ, orpOld, ONE, A), w.row(0x0B06, X1, orpNew, ONE, B));
        assertEquals("update " + T + " set \"COL_2\" = 'B' where \"COL_2\" = 'A' and ROWID = 'AAASEQAAEAAAAEsAAA';", orp[0]);
        assertEquals("update " + T + " set \"COL_2\" = 'A' where \"COL_2\" = 'B' and ROWID = 'AAASEQAAEAAAAEsAAA';", orp[1]);

        w = new RedoLogWriter(false);
        byte[] rows = {0x2C, 0, 2, 2, (byte) 0xC1, 2, 1, 'A', 0x2C, 0, 1, 2, (byte) 0xC1, 3};
        // The redo deletes two rows at slots 4 and 5 (ROWIDs ending AAE and AAF) and the undo
        // reinserts them from the saved rows, the second with only COL_1; each row gets its own
        // statement, joined by newlines.
        String[] qmd = change(w, w.undo(X1, OBJ, OBJ, w.kdoQm(11, BDBA, 4, 5), w.u16s(8, 6), rows),
            w.row(0x0B0C, X1, w.kdoQm(12, BDBA, 4, 5)));
        assertEquals("delete from " + T + " where \"COL_1\" = '1' and \"COL_2\" = 'A' and ROWID = 'AAASEQAAEAAAAEsAAE';\n"
            + "delete from " + T + " where \"COL_1\" = '2' and ROWID = 'AAASEQAAEAAAAEsAAF';", qmd[0]);
        assertEquals("insert into " + T + "(\"COL_1\",\"COL_2\") values ('1','A');\n"
            + "insert into " + T + "(\"COL_1\") values ('2');", qmd[1]);

        // A supplemental block adds its key columns to the update's WHERE.
        w = new RedoLogWriter(false);
        byte[] s1 = w.f(20).u8(0, 1).u16(2, 1).u32(8, BDBA).b;
        // The old COL_2 is NULL, so the redo's WHERE uses IS NULL and the undo's SET uses = NULL;
        // the supplemental block adds COL_1 = '2' to both WHERE clauses.
        String[] urp = change(w, w.undo(X1, OBJ, OBJ, w.kdoUrp(BDBA, 0, 1), w.u16s(1), NULL, s1, w.u16s(1), w.u16s(2), TWO),
            w.update(X1, BDBA, 0, new int[] {1}, B));
        assertEquals("update " + T + " set \"COL_2\" = 'B' where \"COL_2\" IS NULL and \"COL_1\" = '2'"
            + " and ROWID = 'AAASEQAAEAAAAEsAAA';", urp[0]);
        assertEquals("update " + T + " set \"COL_2\" = NULL where \"COL_2\" = 'B' and \"COL_1\" = '2'"
            + " and ROWID = 'AAASEQAAEAAAAEsAAA';", urp[1]);
    }

    @Test
    void sqlLiteralsByValueType() {
        // With no column info, the literal's form is chosen from the value bytes alone: numbers
        // and text become quoted strings with quotes doubled, date and timestamp shapes become
        // conversion calls, and other bytes become HEXTORAW.
        assertEquals("NULL", SqlBuilder.literal(null, null));
        assertEquals("'123.45'", SqlBuilder.literal(new byte[] {(byte) 0xC2, 2, 0x18, 0x2E}, null));
        assertEquals("'O''Neil'", SqlBuilder.literal("O'Neil".getBytes(), null));
        byte[] date = {0x78, 0x7C, 3, 0x0F, 0x0E, 0x2E, 0x1F};
        assertEquals("TO_DATE('2024-03-15 13:45:30', 'YYYY-MM-DD HH24:MI:SS')", SqlBuilder.literal(date, null));
        byte[] ts = {0x78, 0x7C, 3, 0x0F, 0x0E, 0x2E, 0x1F, 0x07, 0x5B, (byte) 0xCD, 0x15};
        assertEquals("TO_TIMESTAMP('2024-03-15 13:45:30.123456789', 'YYYY-MM-DD HH24:MI:SS.FF')",
            SqlBuilder.literal(ts, null));
        byte[] tz = {0x78, 0x7C, 3, 0x0F, 0x0E, 0x2E, 0x1F, 0, 0, 0, 0, 0x19, 0x5A};
        assertEquals("TO_TIMESTAMP_TZ('2024-03-15 19:15:30 +05:30', 'YYYY-MM-DD HH24:MI:SS TZH:TZM')",
            SqlBuilder.literal(tz, null));
        assertEquals("HEXTORAW('01FF')", SqlBuilder.literal(new byte[] {1, (byte) 0xFF}, null));
        DictionaryCache.ColumnInfo raw = new DictionaryCache.ColumnInfo();
        raw.dataType = 23;
        // Column type 23 forces HEXTORAW even for bytes that would otherwise be read as text.
        assertEquals("HEXTORAW('41')", SqlBuilder.literal(A, raw));
    }

    @Test
    void rowidSplitsObjectFileBlockAndSlot() {
        // A rowid is 6 characters of object, 3 of file, 6 of block and 3 of slot, at 6 bits per
        // character from A-Z a-z 0-9 + /: AAASEQ is 18·4096 + 4·64 + 16 = 74000, AAE is file 4,
        // AAAAEs is block 4·64 + 44 = 300, and AAA is slot 0.
        assertEquals("AAASEQAAEAAAAEsAAA", SqlBuilder.rowId(OBJ, BDBA, 0));
        // Maximum values fill every field: object -2 read as unsigned 32 bits gives D////+, file
        // 1023 gives AP/, block 0x3FFFFF gives AAP///, and slot 0xFFFF gives P//.
        assertEquals("D////+AP/AAP///P//", SqlBuilder.rowId(-2, Types.toDba(1023, 0x3FFFFF), 0xFFFF));
    }
}
