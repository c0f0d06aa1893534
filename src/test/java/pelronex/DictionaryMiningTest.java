/*
 * Tests mining one redo log against a dictionary built from a generated SYSTEM datafile, both
 * through the command line via run and through PelroNexSession queries. log() writes the demo's
 * sample log plus transaction X6 into the temp directory on every call, and dict() rebuilds the
 * dictionary file each time, so every check works from fresh files. The checks cover naming by
 * dictionary or by fallback, owner, table, operation and XID filters, statement splitting, raw
 * value lookups, DDL tracking, and DictionaryCache used directly.
 */
package pelronex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pelronex.PelroNexDemoTest.ONE;
import static pelronex.PelroNexDemoTest.TWO;
import static pelronex.PelroNexDemoTest.run;

import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Mining with a dictionary: names, filters, long SQL, raw values by name and DDL tracking. */
class DictionaryMiningTest {
    /**
     * X6 is the extra transaction that log() appends; BDBA2 is the block its two inserts go to, at
     * slot 0 and slot 1.
     */
    static final TransactionId X6 = new TransactionId(10, 4, 8);
    static final int BDBA2 = Types.toDba(4, 400);

    @TempDir
    Path dir;

    /**
     * The demo's sample log (SCOTT.EMP is object 74000, X4 creates T2 as object 74001) and X6,
     * which inserts (1) into T2 and (2) into object 74002, which no dictionary names.
     */
    Path log() throws Exception {
        RedoLogWriter w = PelroNexDemoTest.sampleWriter();
        // The new LWN covers SCNs 1000030 to 1000032: the first insert targets 74001, which only
        // DDL tracking can name, the second targets 74002, which nothing names, and the last
        // record ends X6.
        w.lwn(1000032)
            .record(1000030, 1, w.begin(X6, null), w.undo(X6, 74001, 74001, w.kdoDrp(BDBA2, 0)), w.insert(X6, BDBA2, 0, ONE))
            .record(1000031, 1, w.undo(X6, 74002, 74002, w.kdoDrp(BDBA2, 1)), w.insert(X6, BDBA2, 1, TWO))
            .record(1000032, 1, w.end(X6, false));
        return w.write(dir.resolve("redo01.log"));
    }

    /** SYSTEM01.DBF naming SCOTT.EMP (EMPNO NUMBER, ENAME VARCHAR2) and the cluster SCOTT.EMP_CLU (74003). */
    Path system() throws Exception {
        DatafileWriter w = new DatafileWriter(1, 0, "SYSTEM", "ORCL", false);
        w.bootstrap();
        w.user(100, "SCOTT");
        w.obj(74000, 74000, 100, "EMP", 2);
        w.tab(74000, 74000, 4, null, null, 2, null);
        w.col(74000, 1, "EMPNO", 2, 22, null, null, true, 0);
        w.col(74000, 2, "ENAME", 1, 10, null, null, false, 1);
        w.obj(74003, 74003, 100, "EMP_CLU", 3);
        w.writeDictionary();
        Path p = dir.resolve("SYSTEM01.DBF");
        w.write(p);
        return p;
    }

    /**
     * The command writes the dictionary under the given name with ".db" appended, which is the
     * path returned; each call rebuilds both the datafile and the dictionary.
     */
    String dict() throws Exception {
        String name = dir.resolve("dict").toString();
        run("--build-dictionary", "--system-dbf", system().toString(), "--dict-name", name);
        return name + ".db";
    }

    /** The query's rows, columns joined with '|'. */
    List<String> rows(SessionSpec spec, String sql) throws Exception {
        List<String> out = new ArrayList<>();
        // Each call opens a session on a freshly written log; String.valueOf and
        // StringBuilder.append turn SQL NULL into the text "null", which the name checks below
        // match on.
        try (PelroNexSession s = PelroNexSession.open(log().toString(), spec); ResultSet rs = s.query(sql)) {
            while (rs.next()) {
                StringBuilder row = new StringBuilder(String.valueOf(rs.getString(1)));
                for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.append('|').append(rs.getString(i));
                }
                out.add(row.toString());
            }
        }
        return out;
    }

    @Test
    void sqlWithADictionaryUsesItsNames() throws Exception {
        // With the dictionary, EMP rows get owner, table and column names, while object 74002,
        // absent from it, keeps OBJ$74002 and the positional COL_1.
        String out = run(log().toString(), "--sql", "--dictionary", dict());
        assertTrue(out.contains("Table: EMP"), out);
        assertTrue(out.contains("insert into \"SCOTT\".\"EMP\"(\"EMPNO\",\"ENAME\") values ('1','A');"), out);
        assertTrue(out.contains("delete from \"SCOTT\".\"EMP\" where \"EMPNO\" = '1' and \"ENAME\" = 'A'"
            + " and ROWID = 'AAASEQAAEAAAAEsAAA';"), out);
        assertTrue(out.contains("update \"SCOTT\".\"EMP\" set \"ENAME\" = 'B' where \"ENAME\" = 'A'"), out);
        assertTrue(out.contains("insert into \"OBJ$74002\"(\"COL_1\") values ('2');"), out);
    }

    /** Saved under the dictionary's own file name, the file holds the dictionary and the mined rows. */
    @Test
    void systemDatafileBuildsTheDictionaryFirst() throws Exception {
        String name = dir.resolve("ORCL").toString();
        // Giving --save the same file that --dict-name produces puts the mined rows into the
        // database that holds the freshly built dictionary.
        run(log().toString(), "--system-dbf", system().toString(), "--dict-name", name, "--save", name + ".db");
        try (PelroNexRepository repo = new PelroNexRepository(name + ".db");
             ResultSet rs = repo.executeQuery("SELECT SQL_REDO, (SELECT COUNT(*) FROM users) FROM \"V$LOGMNR_CONTENTS\""
                 + " WHERE OPERATION = 'UPDATE'")) {
            // The scalar subquery reads the dictionary's users table from the same file, so the
            // count of 2 shows that the dictionary and the mined rows share one database.
            assertTrue(rs.getString(1).startsWith("update \"SCOTT\".\"EMP\" set \"ENAME\" = 'B' where \"ENAME\" = 'A'"));
            assertEquals(2, rs.getInt(2));
        }
    }

    @Test
    void filtersWithNamesKeepOnlyMatchingRows() throws Exception {
        // The summary counts only rows that pass both filters, and the per-table line shows that
        // all 5 of them (4 inserts and 1 update) fall on SCOTT.EMP.
        String out = run(log().toString(), "--dictionary", dict(), "--owner", "SCOTT", "--operations", "INSERT,UPDATE");
        assertTrue(out.matches("(?s).*Operations Summary:\\n-+\\n  INSERT\\s+: 4\\n  UPDATE\\s+: 1\\n\\n.*"), out);
        assertTrue(out.contains("SCOTT          .EMP                            : 5 records"), out);
    }

    @Test
    void longStatementsSplitWithContinuationFlags() throws Exception {
        Path db = dir.resolve("out.db");
        // A limit of 30 characters makes the UPDATE, whose full statement is 92 characters long,
        // too long for one row.
        run(log().toString(), "--dictionary", dict(), "--max-sql-length", "30", "--save", db.toString());
        try (PelroNexRepository repo = new PelroNexRepository(db.toString());
             ResultSet rs = repo.executeQuery("SELECT SQL_REDO, CSF FROM LOGMNR$CONTENTS WHERE OPERATION = 'UPDATE' ORDER BY RECORD_ID")) {
            StringBuilder sql = new StringBuilder();
            List<Integer> csf = new ArrayList<>();
            while (rs.next()) {
                // Each stored piece is at most 30 characters long; concatenated in RECORD_ID
                // order, the pieces rebuild the whole statement.
                assertTrue(rs.getString(1).length() <= 30);
                sql.append(rs.getString(1));
                csf.add(rs.getInt(2));
            }
            assertEquals("update \"SCOTT\".\"EMP\" set \"ENAME\" = 'B' where \"ENAME\" = 'A' and ROWID = 'AAASEQAAEAAAAEsAAA';",
                sql.toString());
            // The 92 characters split as 30+30+30+2 into four rows; CSF is 1 on each piece that
            // continues in the next row and 0 on the last one.
            assertEquals(List.of(1, 1, 1, 0), csf);
        }
    }

    @Test
    void rawValuesAnswerByColumnName() throws Exception {
        Path db = dir.resolve("raw.db");
        // --store-raw-data keeps REDO_VALUE and UNDO_VALUE, so the query functions can read
        // columns from them by name.
        run(log().toString(), "--dictionary", dict(), "--save", db.toString(), "--store-raw-data");
        try (PelroNexRepository repo = new PelroNexRepository(db.toString());
             ResultSet rs = repo.executeQuery("SELECT MINE_VALUE(REDO_VALUE, 'ENAME'), MINE_VALUE(UNDO_VALUE, 'ename'),"
                 + " COLUMN_PRESENT(REDO_VALUE, 'ENAME'), COLUMN_PRESENT(REDO_VALUE, 'EMPNO'), DB_CHARACTER_SET"
                 + " FROM \"V$LOGMNR_CONTENTS\", \"V$LOGMNR_DICTIONARY\" WHERE OPERATION = 'UPDATE'")) {
            assertEquals("B A 1 0 AL32UTF8", rs.getString(1) + " " + rs.getString(2) + " " + rs.getInt(3) + " "
                + rs.getInt(4) + " " + rs.getString(5));
        }
    }

    @Test
    void ddlTrackingNamesLaterRecordsOfACreatedTable() throws Exception {
        // No dictionary is given here: with --ddl-dict-tracking, X4's CREATE of T2 names object
        // 74001, so X6's later insert gets SCOTT.T2 and column ID; without the flag, the same
        // insert keeps OBJ$74001 and COL_1.
        String tracked = run(log().toString(), "--sql", "--ddl-dict-tracking");
        assertTrue(tracked.contains("insert into \"SCOTT\".\"T2\"(\"ID\") values ('1');"), tracked);
        assertTrue(run(log().toString(), "--sql").contains("insert into \"OBJ$74001\"(\"COL_1\") values ('1');"));
        // substr from instr keeps INFO from the tracking remark onward, so the check ignores any
        // text that comes before it.
        assertEquals(List.of("SCOTT|T2|dictionaryTracking=applied"), rows(new SessionSpec().setDdlDictTracking(true),
            "SELECT SEG_OWNER, TABLE_NAME, substr(INFO, instr(INFO, 'dictionaryTracking')) FROM REDO_CONTENTS WHERE OPERATION = 'DDL'"));
    }

    @Test
    void nameResolutionRules() throws Exception {
        // A known table gets owner and names; an unknown object keeps OBJ$<id> with a dictionary-miss remark.
        List<String> named = rows(new SessionSpec().setDictionary(dict()),
            "SELECT SEG_OWNER, TABLE_NAME, INFO FROM REDO_CONTENTS WHERE OPERATION = 'INSERT' AND SCN >= 1000030");
        // The first insert at or after SCN 1000030 is X6's insert into 74001, which this
        // dictionary lacks because tracking is off, so the owner prints as "null"; the second
        // insert goes to 74002.
        assertTrue(named.get(0).startsWith("null|OBJ$74001|"), named.get(0));
        assertTrue(named.get(1).endsWith("dictionary miss; using OBJ$ object-id fallback names"), named.get(1));
        // Without a dictionary the remark says none is loaded.
        assertTrue(rows(new SessionSpec(), "SELECT INFO FROM REDO_CONTENTS WHERE OPERATION = 'UPDATE'").get(0)
            .endsWith("no dictionary loaded; using OBJ$/COL_ fallback names"));

        // The cache is loaded straight from the built file; 74003 is the cluster that system()
        // writes, so it counts as a cluster segment and resolveNames leaves the table name unset.
        DictionaryCache cache = DictionaryCache.load(dict());
        LogRecord onCluster = new LogRecord();
        onCluster.objectId = 74003;
        assertTrue(cache.isClusterSegment(null, onCluster));
        SqlRecord r = new SqlRecord();
        cache.resolveNames(r, null, onCluster);
        assertNull(r.tableName);
        // lookupColumn takes an object id, a data object id and a column index: index 1 returns
        // ENAME, written by the col call that ends in 1, and index 2 returns null because EMP has
        // only two columns.
        assertEquals("ENAME 1 1", info(cache.lookupColumn(74000, 74000, 1)));
        assertNull(cache.lookupColumn(74000, 74000, 2));
        // A missing dictionary file makes load throw rather than return an empty cache.
        assertThrows(Exception.class, () -> DictionaryCache.load(dir.resolve("missing.db").toString()));
    }

    /**
     * Formats a column as its name, data type code and charset form, so one assertEquals checks
     * all three.
     */
    static String info(DictionaryCache.ColumnInfo c) {
        return c.columnName + " " + c.dataType + " " + c.charsetForm;
    }

    @Test
    void appliedDdlChangesTheCache() throws Exception {
        DictionaryCache cache = DictionaryCache.createDefault();
        LogRecord ddl = new LogRecord();
        ddl.opcode = 0x1801;
        ddl.objectId = 500;
        // Resolving names for the DDL record hands object 500 to the cache, and the next applyDdl
        // uses it to register the created table; the test repeats this before the ALTER, and the
        // later CREATE, with no such record before it, returns false.
        cache.resolveNames(new SqlRecord(), null, ddl);
        // Unquoted names are upper-cased (hr becomes HR, id becomes ID) while the quoted "Jobs"
        // keeps its case; the constraint clause adds no column, so the columns take indexes 0 to 2
        // in order.
        assertTrue(cache.applyDdl("CREATE TABLE hr.\"Jobs\" (id NUMBER(4) NOT NULL, title NVARCHAR2(30),"
            + " at TIMESTAMP(6) WITH TIME ZONE, CONSTRAINT pk PRIMARY KEY (id, title))"));
        LogRecord row = new LogRecord();
        row.objectId = 500;
        SqlRecord r = new SqlRecord();
        cache.resolveNames(r, null, row);
        assertEquals("HR.Jobs", r.qualifiedTableName);
        // AT, the TIMESTAMP WITH TIME ZONE column at index 2, gets type 181 and form 0; TITLE, an
        // NVARCHAR2, gets type 1 with form 2.
        assertEquals("AT 181 0", info(cache.lookupColumn(500, 0, 2)));
        assertEquals("TITLE 1 2", info(cache.lookupColumn(500, 0, 1)));
        cache.resolveNames(new SqlRecord(), null, ddl);
        // ALTER ... ADD appends NOTE after the three existing columns, at index 3, as a CLOB with
        // type 112 and form 1.
        assertTrue(cache.applyDdl("alter table hr.\"Jobs\" add (note clob)"));
        assertEquals("NOTE 112 1", info(cache.lookupColumn(500, 0, 3)));
        // Without the DDL record's object id a CREATE has nothing to name; other DDL changes nothing.
        assertFalse(cache.applyDdl("create table t9 (x number)"));
        assertFalse(cache.applyDdl("create index i on t (x)"));
        // DROP ... PURGE removes the table, after which the cache reports itself empty.
        assertTrue(cache.applyDdl("DROP TABLE HR.\"Jobs\" PURGE"));
        assertTrue(cache.isEmpty());
    }

    @Test
    void filterRules() throws Exception {
        String sql = "SELECT DISTINCT OPERATION || ' ' || XID FROM REDO_CONTENTS ORDER BY 1";
        String d = dict();
        // The table and operation filters ignore case and surrounding spaces ("emp", " insert "),
        // leaving only inserts into SCOTT.EMP, which come from three transactions.
        assertEquals(List.of("INSERT 0x0007.01f.0000002a", "INSERT 0x0007.020.0000002b", "INSERT 0x0008.001.00000005"),
            rows(new SessionSpec().setDictionary(d).setTable("emp").setOperations(" insert "), sql));
        // No row belongs to SYS, so an owner filter on SYS returns nothing.
        assertEquals(List.of(), rows(new SessionSpec().setOwner("SYS"), sql));
        List<String> x1 = List.of("COMMIT 0x0007.01f.0000002a", "INSERT 0x0007.01f.0000002a", "START 0x0007.01f.0000002a",
            "UPDATE 0x0007.01f.0000002a");
        // An XID may be written as three decimal parts or in the hex display form: 7.31.42 becomes
        // 0x0007, 0x01f and 0x2a, the same transaction as the hex string.
        for (String xid : new String[] {"7.31.42", "0x0007.01f.0000002a"}) {
            assertEquals(x1, rows(new SessionSpec().setXid(xid), sql), xid);
        }
        // Two parts do not make an XID, so the setter rejects the value at once.
        assertThrows(IllegalArgumentException.class, () -> new SessionSpec().setXid("7.31"));
    }
}
