/*
 * Writes redo logs with RedoLogWriter in both byte orders and checks the reader, the parser and
 * two diagnostic programs against figures traced from the written layout. sample covers undo-first
 * and data-first vector pairs, a rollback, a record with no vector and rows that span blocks.
 * parse runs a LogParser over a file and collects each record with its LWN member and its paired
 * undo. logOf captures what one class logs through logback.
 */
package pelronex;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

class RedoLogReaderTest {

    /**
     * An XID prints as usn.slot.sequence in hex, so B is 0x0008.003.00000005.
     */
    static final TransactionId A = new TransactionId(7, 0x1F, 0x2A), B = new TransactionId(8, 3, 5),
            C = new TransactionId(9, 4, 6);
    static final int BDBA = Types.toDba(4, 300);
    static final byte[] ONE = {(byte) 0xC1, 2}, TWO = {(byte) 0xC1, 3}, X = RedoLogWriter.text("A");

    @TempDir
    Path dir;

    /**
     * Three LWNs in blocks 2-9: A inserts and commits (its 5.4 crosses from block 2 to 3); B
     * inserts with the data vector first, updates, deletes and rolls back, then a record with no
     * vector; C multi-inserts rows that span blocks and commits.
     */
    static RedoLogWriter sample(boolean bigEndian) {
        RedoLogWriter w = new RedoLogWriter(bigEndian);
        w.lwn(1000001).record(1000000, 1, w.begin(A, null))
                .record(1000000, 2, w.undo(A, 74000, 74000, w.kdoDrp(BDBA, 0)), w.insert(A, BDBA, 0, ONE, X))
                .record(1000001, 1, w.end(A, false));
        // B's begin names A as its parent, and B's undo vectors give data object 74001 against
        // object 74000. The last record of this LWN is a bare 24-byte header.
        w.lwn(1000005).record(1000002, 1, w.insert(B, BDBA, 1, TWO, X), w.begin(B, A),
                        w.undo(B, 74000, 74001, w.kdoDrp(BDBA, 1)))
                .record(1000003, 1, w.undo(B, 74000, 74001, w.kdoUrp(BDBA, 0, 1), w.u16s(1), X),
                        w.update(B, BDBA, 0, new int[] {1}, RedoLogWriter.text("B")))
                .record(1000003, 2, w.delete(B, BDBA, 0), w.undo(B, 74000, 74001, w.kdoIrp(BDBA, 0, ONE, X), ONE, X))
                .record(1000004, 1, w.end(B, true))
                .record(1000004, 2);
        // Each row encodes to 3 + (1 + 2) + (1 + 200) = 207 bytes. The three rows take 621 bytes,
        // more than the 496 a block carries.
        byte[][] row = {TWO, RedoLogWriter.text("x".repeat(200))};
        w.lwn(1000008).record(1000006, 1, w.begin(C, null), w.session(0x0514, C, 12, 34, 56, "SCOTT"),
                        w.undo(C, 74000, 74001, w.kdoQm(12, BDBA, 2, 3, 4)),
                        w.multiInsert(C, BDBA, new int[] {2, 3, 4}, row, row, row))
                .record(1000007, 1, w.end(C, false));
        return w;
    }

    /** The formatted lines a class logs while the action runs. */
    static List<String> logOf(Class<?> c, Runnable action) {
        // The cast needs logback behind SLF4J. The appender is detached in finally, and messages
        // are trimmed.
        Logger logger = (Logger) LoggerFactory.getLogger(c);
        ListAppender<ILoggingEvent> list = new ListAppender<>();
        list.start();
        logger.addAppender(list);
        try {
            action.run();
        } finally {
            logger.detachAppender(list);
        }
        List<String> lines = new ArrayList<>();
        list.list.forEach(e -> lines.add(e.getFormattedMessage().trim()));
        return lines;
    }

    String file(RedoLogWriter w, String name) throws Exception {
        return w.write(dir.resolve(name)).toString();
    }

    record Seen(LogRecord r, LwnMember m, LogRecord undo) {
    }

    /**
     * result is a one-element out parameter, filled after parsing. The reader closes when the try
     * block ends.
     */
    static List<Seen> parse(String path, boolean skip, LogParser.ParseResult[] result) throws Exception {
        List<Seen> seen = new ArrayList<>();
        try (RedoLogReader reader = new RedoLogReader()) {
            reader.open(path);
            LogParser p = new LogParser(reader.getEnvironment(), reader);
            p.setSkipCorruption(skip);
            p.parse((r, m, u) -> seen.add(new Seen(r, m, u)));
            result[0] = p.getResult();
        }
        return seen;
    }

    @Test
    void testSuitePrintsTheFileFigures() throws Exception {
        String f = file(sample(false), "le.log");
        List<String> log = logOf(LogReaderTestSuite.class, () -> LogReaderTestSuite.main(new String[] {f}));
        // Traced from the writer: 3 + 5 + 2 = 10 records sit in blocks 2 to 9, and with the two
        // header blocks that makes 10 blocks of 512 bytes. Of the 17 vectors, 3 begins, 2
        // single-row inserts, 1 update and 1 delete leave 10 others, the multi-insert among them.
        for (String line : new String[] {"File size: 5120 bytes", "Total blocks: 10", "Block 2: VALID", "Sequence: 10",
                "Blocks processed: 8", "Records found: 10", "LWN count: 3", "Checkpoints: 1", "Errors: 0",
                "BEGIN transactions: 3", "INSERT operations:  2", "UPDATE operations:  1",
                "DELETE operations:  1", "Other operations:   10"}) {
            assertTrue(log.contains(line), line);
        }
        // Opcode 0x0501 appears five times: one undo for A, three for B and one for C.
        assertTrue(log.stream().anyMatch(l -> l.matches("(?s)0x0501 ktudb redo +5\\n.*0x0514 OP 5.20 +1.*")));
    }

    @Test
    void debugPrintsTransactions() throws Exception {
        String f = file(sample(true), "be.log");
        List<String> log = logOf(LogReaderDebug.class, () -> {
            try {
                LogReaderDebug.main(new String[] {f});
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // B's cls is 15 + 2 × usn 8 = 31. B rolls back with 3 operations: its insert, update and
        // delete. Adding A's insert and C's multi-insert gives 5.
        for (String line : new String[] {"Big Endian: true", "First SCN: 1000000", "Records from stats: 10",
                "Records from listener: 17", "BEGIN #2: xid=0x0008.003.00000005 usn=8 cls=31 valid=true",
                "TX END: 0x0008.003.00000005 state=ROLLED_BACK ops=3",
                "TransactionManager summary: 3 begun, 2 committed, 1 rolled back, 0 still active, 5 operations"}) {
            assertTrue(log.contains(line), line);
        }
    }

    @Test
    void damagedBlockIsCountedAndEndsOrIsSkipped() throws Exception {
        byte[] data = sample(false).build();
        // Flips a bit at byte 100 of file block 5. Without skipping, parsing stops there after
        // blocks 2 to 4.
        data[5 * 512 + 100] ^= 0x40;
        String f = dir.resolve("bad.log").toString();
        Files.write(Path.of(f), data);
        LogParser.ParseResult[] res = new LogParser.ParseResult[1];
        parse(f, false, res);
        assertEquals(3, res[0].blocksProcessed);
        assertEquals(1, res[0].errorCount);
        assertEquals(4, res[0].recordsFound);
        // Skipping block 5 loses the two records in it and resumes at block 6's first record.
        parse(f, true, res);
        assertEquals(7, res[0].blocksProcessed);
        assertEquals(7, res[0].recordsFound);
        assertEquals(1, res[0].errorCount);
        assertEquals(3, res[0].lwnCount);
        try (RedoLogReader reader = new RedoLogReader()) {
            reader.open(f);
            assertTrue(reader.validateBlock(reader.readBlock(5), 5).getMessage().startsWith("bad checksum"));
            // When both the block number and the checksum are wrong, the block number is what gets
            // reported.
            assertEquals("block number 5, expected 6", reader.validateBlock(reader.readBlock(5), 6).getMessage());
            // An all-zero block yields no error.
            assertTrue(reader.validateBlock(new byte[512], 7).isEmpty());
        }
    }

    @Test
    void otherFileGivesOneLineMessage() throws Exception {
        Path p = Files.write(dir.resolve("x.txt"), new byte[4096]);
        // A zero-filled file fails on open with a one-line LogException that carries no stack
        // trace.
        LogException e = assertThrows(LogException.class, () -> new RedoLogReader().open(p.toString()));
        assertTrue(e.getMessage().startsWith("Not a redo log"));
        assertEquals(0, e.getStackTrace().length);
    }

    @Test
    void vectorsArePairedWalkedAndPlaced() throws Exception {
        LogParser.ParseResult[] res = new LogParser.ParseResult[1];
        List<Seen> le = parse(file(sample(false), "le.log"), false, res);
        // Undo first (A) and data first (B's insert and delete) pair alike.
        List<Seen> rows = le.stream().filter(s -> s.r.layer == 11).toList();
        assertEquals(List.of(A, B, B, B, C), rows.stream().map(s -> s.r.xid).toList());
        assertTrue(rows.stream().allMatch(s -> s.undo != null && s.undo.opcode == 0x0501 && s.r.objectId == 74000));
        assertEquals(74001, rows.get(1).r.dataObjectId);
        assertNotSame(rows.get(1).undo, rows.get(2).undo);
        // Field walking of A's 11.2: KTB, IRP, two columns.
        LogRecord ins = rows.get(0).r;
        // The fields are the 24-byte KTB, the 48-byte IRP (45 bytes plus one null-bitmap byte,
        // rounded up to 4), then ONE's 2 bytes and 'A'.
        assertArrayEquals(new int[] {24, 48, 2, 1}, ins.fieldLengths);
        assertEquals(0xC1, ins.data[ins.fieldOffsets[2]] & 0xFF);
        assertEquals('A', ins.data[ins.fieldOffsets[3]]);
        // A's commit starts in block 2 and ends in block 3.
        Seen end = le.stream().filter(s -> s.r.opcode == 0x0504).findFirst().orElseThrow();
        assertEquals(2, end.m.block);
        // The 136-byte begin record and the 316-byte insert record fill stream bytes 0 to 451. So
        // the 80-byte commit starts at 16 + 452 = 468, and its last 36 bytes fall in block 3.
        assertEquals(468, end.m.offset);
        assertEquals(80, end.m.size);
        assertEquals(new Scn(1000001), end.r.commitScn);
        assertEquals(A, end.r.xid);
        // B's 5.2 comes after its 11.2 in the record but is handed on first.
        assertEquals(A, le.get(4).r.parentXid);
        // The first record heads its LWN, so build wrote the writer's default time into it.
        assertEquals(1163672430L, le.get(0).r.time);
        // The big-endian copy gives the same vectors.
        LogParser.ParseResult[] be = new LogParser.ParseResult[1];
        List<Seen> big = parse(file(sample(true), "be.log"), false, be);
        // The opcode counts and the order of xid, SCN and dba match across the two byte orders.
        assertEquals(res[0].opCodeCounts, be[0].opCodeCounts);
        assertEquals(le.stream().map(s -> s.r.xid + "" + s.r.scn + s.r.dba).toList(),
                big.stream().map(s -> s.r.xid + "" + s.r.scn + s.r.dba).toList());
    }

    @Test
    void lwnMembersAreSortedAndCorruptVectorsDropped() throws Exception {
        RedoLogWriter w = new RedoLogWriter(false);
        byte[] bad = w.begin(C, null);
        // In this little-endian writer, byte 32 is the low byte of the size word.
        bad[32] = 3; // odd length-array size
        // Records go in out of SCN order, with the end at 12 before the begin at 11, and they come
        // out sorted. The corrupt vector is dropped and counted as one error.
        w.lwn(20).record(12, 1, w.end(A, false)).record(11, 1, w.begin(A, null)).record(11, 2, bad);
        LogParser.ParseResult[] res = new LogParser.ParseResult[1];
        List<Seen> seen = parse(file(w, "lwn.log"), false, res);
        assertEquals(List.of(0x0502, 0x0504), seen.stream().map(s -> s.r.opcode).toList());
        assertEquals(1, res[0].lwnCount);
        assertEquals(1, res[0].errorCount);
        assertEquals(2, res[0].recordsFound);
    }
}
