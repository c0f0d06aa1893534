/*
 * Writes three datafiles for the unload tests through DatafileWriter. Dictionary rows go into the
 * SYSTEM file and table and cluster rows into the two USERS files, and the constructor records in
 * paths where each file was written. While EMP rows are built, emp appends to empCsv the CSV line
 * each row should unload to. At the end the constructor reorders that list to the order the rows
 * sit in the segment.
 */
package pelronex;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * A SYSTEM file and a USERS tablespace of two files. SCOTT: EMP (NUMBER, VARCHAR2, DATE, TIMESTAMP,
 * BLOB; rows in both files, one chained), EMPTY (no rows), BIG (bigRows rows). HR: cluster C_DEPT
 * with DEPT and EMPS. A dropped table's segment (data object 500) is left without dictionary rows.
 */
final class UnloadFixture {
    static final String DB = "UNLTEST";
    /** EMP's rows as the CSV gives them, in segment order. */
    final List<String> empCsv = new ArrayList<>();
    /**
     * Filled in the order SYSTEM, first USERS file, second USERS file.
     */
    final List<String> paths = new ArrayList<>();

    UnloadFixture(Path dir, int bigRows) throws Exception {
        DatafileWriter sys = new DatafileWriter(1, 0, "SYSTEM", DB, false);
        DatafileWriter u1 = new DatafileWriter(4, 4, "USERS", DB, false);
        DatafileWriter u2 = new DatafileWriter(5, 4, "USERS", DB, true);
        sys.bootstrap();
        sys.user(100, "SCOTT");
        sys.user(101, "HR");
        // The third argument matches the ids given to SCOTT and HR just above.
        sys.obj(200, 200, 100, "EMP", 2);
        sys.tab(200, 200, 4, null, null, 5, null);
        sys.col(200, 1, "ID", 2, 22, 10, 0, true, 0);
        sys.col(200, 2, "NAME", 1, 30, null, null, false, 1);
        sys.col(200, 3, "HIRED", 12, 7, null, null, false, 0);
        sys.col(200, 4, "STAMP", 180, 11, null, 6, false, 0);
        sys.col(200, 5, "PIC", 113, 86, null, null, false, 0);
        sys.obj(210, 210, 100, "EMPTY", 2);
        sys.tab(210, 210, 4, null, null, 1, null);
        sys.col(210, 1, "X", 2, 22, null, null, false, 0);
        sys.obj(220, 220, 100, "BIG", 2);
        sys.tab(220, 220, 4, null, null, 2, null);
        sys.col(220, 1, "N", 2, 22, null, null, false, 0);
        sys.col(220, 2, "T", 1, 20, null, null, false, 1);
        sys.obj(300, 300, 101, "C_DEPT", 3);
        // DEPT and EMPS each pass 300, C_DEPT's id, where the plain tables pass their own id.
        sys.obj(301, 300, 101, "DEPT", 2);
        sys.tab(301, 300, 4, 300, 1, 2, 1);
        sys.col(301, 1, "DEPTNO", 2, 22, 2, 0, true, 0);
        sys.col(301, 2, "DNAME", 1, 14, null, null, false, 1);
        sys.obj(302, 300, 101, "EMPS", 2);
        sys.tab(302, 300, 4, 300, 2, 3, 1);
        sys.col(302, 1, "DEPTNO", 2, 22, 2, 0, true, 0);
        sys.col(302, 2, "ENAME", 1, 10, null, null, false, 1);
        sys.col(302, 3, "SAL", 2, 22, 7, 2, false, 0);
        sys.writeDictionary();

        List<byte[][]> first = new ArrayList<>(), second = new ArrayList<>();
        // Rows 1 to 3 go to the first USERS file and rows 4 to 6 to the second. Rows 3 and 6 get a
        // null NAME, and row 4 a name with a double quote to test CSV quoting.
        for (int i = 1; i <= 6; i++) (i <= 3 ? first : second).add(emp(i, i % 3 == 0 ? null : i == 4 ? "N\"4" : "N" + i));
        u1.heap(200, first);
        DatafileWriter.Blk a = u1.block(200, 1), b = u1.block(200, 1);
        // Row 7 goes through chained with blocks a then b, after the first file's heap rows. That
        // makes EMP's run in file 4 three blocks long, as UnloadTest's 4.2+3 expects.
        u1.chained(a, b, 2, emp(7, "chained"));
        // The first list holds DEPT rows and the second EMPS rows, matching the column counts
        // defined above; the second EMPS row has no SAL.
        u1.cluster(300, 3, 1, List.of(
                List.of(row(num(10), str("SALES")), row(num(20), str("R&D"))),
                List.of(row(num(10), str("ann"), num(new BigDecimal("1200.50"))), row(num(20), str("bob"), null),
                        row(num(10), str("cid"), num(900)))));
        u2.heap(200, second.subList(0, 2));
        // UnloadTest expects EMP in this file as two one-block runs, 5.2 and 5.4, with block 3
        // between them. This null entry between the heap calls is what leaves that block out.
        u2.blocks.add(null);
        u2.heap(200, second.subList(2, 3));
        List<byte[][]> big = new ArrayList<>(), dropped = new ArrayList<>();
        for (int i = 0; i < bigRows; i++) big.add(row(num(i), str("row" + i)));
        // With zero bigRows BIG gets no heap call, so the table exists only in the dictionary.
        if (bigRows > 0) u2.heap(220, big);
        // Names gone0, gone1 and gone_22; the last, seven characters long, is what a full sample
        // sizes COL2 by, while the first alone gives five.
        for (int i = 0; i < 3; i++) dropped.add(row(num(-i * 7), str(i == 2 ? "gone_22" : "gone" + i), DatafileWriter.date(2020, 1, 1 + i, 0, 0, 0)));
        u2.heap(500, dropped);
        for (int i = 0; i < 3; i++) {
            DatafileWriter w = new DatafileWriter[] {sys, u1, u2}[i];
            Path p = dir.resolve(new String[] {"system01.dbf", "users01.dbf", "users02.dbf"}[i]);
            w.write(p);
            paths.add(p.toString());
        }
        // Chained row's head block follows the first file's heap block; the second file's rows come after.
        List<String> order = new ArrayList<>(empCsv);
        empCsv.clear();
        // empCsv was filled in build order, rows 1 to 7; the result is rows 1, 2, 3, 7, 4, 5, 6.
        empCsv.addAll(order.subList(0, 3));
        empCsv.add(order.get(6));
        empCsv.addAll(order.subList(3, 6));
    }

    private byte[][] emp(int id, String name) {
        byte[] pic = {(byte) id, 0x0A, (byte) 0xFF};
        // The expected text mirrors the row built below. The day of HIRED is the id. The fraction
        // prints without trailing zeros: 500000000 ns as 5, 123456000 as 123456. The picture bytes
        // print as upper-case hex, and a null name as an empty quoted field.
        empCsv.add(String.format("\"%d\",\"%s\",\"2024-03-%02d 13:45:30\",\"2024-03-15 13:45:30.%s\",\"%02X0AFF\"",
                id, name == null ? "" : name.replace("\"", "\"\""), id, id % 2 == 0 ? "5" : "123456", id));
        return row(num(id), name == null ? null : str(name), DatafileWriter.date(2024, 3, id, 13, 45, 30),
                DatafileWriter.ts(2024, 3, 15, 13, 45, 30, id % 2 == 0 ? 500_000_000 : 123_456_000),
                DatafileWriter.lob(false, pic));
    }

    private static byte[][] row(byte[]... cols) {
        // The varargs array is returned as it is; null entries stand for null columns.
        return cols;
    }

    private static byte[] num(long v) {
        return DatafileWriter.num(v);
    }

    private static byte[] num(BigDecimal v) {
        return DatafileWriter.num(v);
    }

    private static byte[] str(String s) {
        return DatafileWriter.str(s);
    }
}
