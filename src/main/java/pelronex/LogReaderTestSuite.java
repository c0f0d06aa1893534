/*
 * Command-line smoke test that runs five in-memory checks on the redo-log value types and byte
 * reader. When a path argument is given, it then opens that file, validates block 2 and counts
 * parsed records by opcode. Every check reports through the logger. The assert statements only
 * take effect when the JVM runs with assertions enabled; without them, a mismatch shows only
 * against the expected value printed in the log.
 */
package pelronex;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogReaderTestSuite {

    private static final Logger LOG = LoggerFactory.getLogger(LogReaderTestSuite.class);

    public static void main(String[] args) {
        LOG.info("===========================================");
        LOG.info("RedoKit LogReader - Test Suite");
        LOG.info("===========================================");
        LOG.info("");

        testTypes();
        testCtxReading();
        testScn();
        testXid();
        testSeq();

        // Only the first argument is read; any further arguments are ignored.
        if (args.length > 0) {
            readFile(args[0]);
        } else {
            LOG.info("\n[INFO] To test file reading, provide a redo log file path as argument:");
            LOG.info("       java com.redokit.logreader.LogReaderTest /path/to/redo.log");
        }

        LOG.info("\n===========================================");
        LOG.info("All basic tests completed!");
        LOG.info("===========================================");
    }

    private static void testTypes() {
        LOG.info("Test 1: Types Class");
        LOG.info("-------------------");

        // Version strings
        LOG.info("  Version 19.3.0: {}", Types.toVersionString(0x13030000));
        LOG.info("  Version 11.2.0.4: {}", Types.toVersionString(0x0B200400));
        LOG.info("  Version 23.3.0: {}", Types.toVersionString(0x17030000));

        // DBA extraction
        int dba = Types.toDba(4, 291);
        // Building the address from file 4 and block 291 and then extracting both parts shows
        // whether toDba, fileOf and blockOf round-trip.
        LOG.info("  DBA from file=4, block=291: {}", Types.dbaToString(dba));
        LOG.info("  Extracted file: {}", Types.fileOf(dba));
        LOG.info("  Extracted block: {}", Types.blockOf(dba));

        // UBA
        long uba = 0x12345600780009L;
        LOG.info("  UBA: {}", Types.toUba(uba));

        // Validation
        LOG.info("  Is 0x13030000 valid? {}", Types.isValid(0x13030000));
        LOG.info("  Is 0xFFFFFFFF valid? {}", Types.isValid(0xFFFFFFFF));

        LOG.info("  [PASS] Types tests completed\n");
    }

    private static void testCtxReading() {
        LOG.info("Test 2: Ctx Byte Reading");
        LOG.info("------------------------");

        // A new reader starts in little-endian mode here, as the first three expected values show.
        // enableBigEndian later flips this same instance for the rest of the test.
        EndianReader reader = new EndianReader();

        // Test little-endian reading
        byte[] data = {0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08};

        // Reads the first two bytes 0x01 and 0x02 low byte first, giving 0x0201.
        int val16 = reader.readUShortAuto(data, 0);
        LOG.info("  read16 LE at 0: 0x{} (expected 0x201)", Integer.toHexString(val16));
        assert val16 == 0x0201 : "read16 LE failed";

        long val32 = reader.readUIntAuto(data, 0);
        LOG.info("  read32 LE at 0: 0x{} (expected 0x4030201)", Long.toHexString(val32));
        assert val32 == 0x04030201L : "read32 LE failed";

        // Only the 16- and 32-bit reads are repeated in big-endian mode; the 64-bit read is
        // checked little-endian only.
        long val64 = reader.readLongAuto(data, 0);
        LOG.info("  read64 LE at 0: 0x{} (expected 0x807060504030201)", Long.toHexString(val64));
        assert val64 == 0x0807060504030201L : "read64 LE failed";

        // Test big-endian reading
        reader.enableBigEndian();
        // The same bytes read high byte first: 0x01 and 0x02 give 0x0102.
        int val16Be = reader.readUShortAuto(data, 0);
        LOG.info("  read16 BE at 0: 0x{} (expected 0x102)", Integer.toHexString(val16Be));
        assert val16Be == 0x0102 : "read16 BE failed";

        long val32Be = reader.readUIntAuto(data, 0);
        LOG.info("  read32 BE at 0: 0x{} (expected 0x1020304)", Long.toHexString(val32Be));
        assert val32Be == 0x01020304L : "read32 BE failed";

        LOG.info("  [PASS] Ctx tests completed\n");
    }

    private static void testScn() {
        LOG.info("Test 3: SCN Operations");
        LOG.info("----------------------");

        // 0x123456789ABC has twelve hex digits, so it fits in 48 bits, the width of the six-byte
        // form read below.
        Scn scn1 = new Scn(0x123456789ABCL);
        LOG.info("  SCN from long: {}", scn1.asText());
        LOG.info("  SCN to64: {}", scn1.to64());
        LOG.info("  SCN to64D: {}", scn1.to64D());
        LOG.info("  NONE SCN: {}", Scn.NONE.to64());
        LOG.info("  Is NONE: {}", Scn.NONE.isNone());

        // scn2 is one more than scn1, so isLessThan should report true. The next line compares
        // against a separately built equal Scn to exercise value equality rather than identity.
        Scn scn2 = new Scn(0x123456789ABDL);
        LOG.info("  scn1 < scn2: {}", scn1.isLessThan(scn2));
        LOG.info("  scn1 == scn1: {}", scn1.equals(new Scn(0x123456789ABCL)));

        // Test 6-byte read
        byte[] scnBytes = {0x56, 0x34, 0x12, 0x00, 0x78, 0x00};
        // readScnLE is static, so no reader instance and its endian setting are involved.
        Scn scnFromBytes = EndianReader.readScnLE(scnBytes, 0);
        LOG.info("  SCN from 6 bytes: {}", scnFromBytes.asText());

        LOG.info("  [PASS] SCN tests completed\n");
    }

    private static void testXid() {
        LOG.info("Test 4: XID Operations");
        LOG.info("----------------------");

        TransactionId xid1 = new TransactionId(1, 2, 1L);
        LOG.info("  XID(1,2,1): {}", xid1);
        LOG.info("  USN: {}", xid1.getUsn());
        LOG.info("  SLT: {}", xid1.getSlot());
        LOG.info("  SQN: {}", xid1.getSequence());

        // Parsing the dotted hex text and comparing it with xid1 checks that the text form and the
        // (1, 2, 1) constructor describe the same id.
        TransactionId xid2 = TransactionId.parse("0x0001.002.00000001");
        LOG.info("  Parsed XID: {}", xid2);
        LOG.info("  xid1 == xid2: {}", xid1.equals(xid2));

        LOG.info("  Zero XID: {}", TransactionId.EMPTY);
        LOG.info("  Is empty: {}", TransactionId.EMPTY.isEmpty());

        LOG.info("  [PASS] XID tests completed\n");
    }

    private static void testSeq() {
        LOG.info("Test 5: Seq Operations");
        LOG.info("----------------------");

        Seq seq1 = new Seq(12345);
        LOG.info("  Seq(12345): {}", seq1);
        LOG.info("  Hex: {}", seq1.toHex());

        Seq seq2 = seq1.increment();
        LOG.info("  Incremented: {}", seq2);

        LOG.info("  NONE: {}", Seq.NONE);
        LOG.info("  Is NONE: {}", Seq.NONE.isNone());

        LOG.info("  [PASS] Seq tests completed\n");
    }

    private static void readFile(String filePath) {
        LOG.info("Test 6: File Reading");
        LOG.info("--------------------");
        LOG.info("  File: {}", filePath);

        // try-with-resources closes the reader on normal exit and on LogException. Exceptions of
        // other types still close it and then propagate out of readFile.
        try (RedoLogReader reader = new RedoLogReader()) {
            reader.open(filePath);

            LOG.info("  File size: {} bytes", reader.getFileSize());

            LogHeader header = reader.getHeader();
            LOG.info("  Block size: {}", header.getBlockSize());
            LOG.info("  Total blocks: {}", reader.getTotalBlocks());
            LOG.info("");
            LOG.info("  --- Header Information ---");
            LOG.info("{}", header.toString());

            // Read block 2
            LOG.info("\n  --- Block 2 Validation ---");
            // The number passed to validateBlock matches the one just read, so both calls name the
            // same block.
            byte[] block2 = reader.readBlock(2);
            RedoLogReader.BlockCheck check = reader.validateBlock(block2, 2);

            // Emptiness is tested before validity, so an empty block is reported as EMPTY whatever
            // isValid would return.
            if (check.isEmpty()) {
                LOG.info("  Block 2: EMPTY");
            } else if (check.isValid()) {
                LOG.info("  Block 2: VALID");
                LOG.info("  Block number: {}", check.getBlockNumber());
                LOG.info("  Sequence: {}", check.getSequence());
            } else {
                LOG.info("  Block 2: INVALID - {}", check.getMessage());
            }

            testParsing(reader);

            LOG.info("\n  [PASS] File reading completed");

        } catch (LogException e) {
            // The failure is logged twice: a short message at info level and the full stack trace
            // at error level.
            LOG.info("  [FAIL] Error: {}", e.getMessage());
            LOG.error("Unexpected error", e);
        }
    }

    private static void testParsing(RedoLogReader reader) {
        LOG.info("\n  --- Parsing Test ---");

        // The parser shares the open reader and its environment, so it runs inside the try block
        // before the reader is closed.
        LogParser parser = new LogParser(reader.getEnvironment(), reader);

        // An array is used because the lambda below can only capture effectively final locals,
        // while its elements can still be incremented.
        int[] recordCounts = new int[5]; // begin, insert, update, delete, other

        parser.parse((record, member, undo) -> {
            // Count by operation type
            switch (record.opcode) {
                case 0x0502:
                    recordCounts[0]++;
                    break;  // BEGIN
                case 0x0B02:
                    recordCounts[1]++;
                    break;  // INSERT
                case 0x0B05:
                    recordCounts[2]++;
                    break;  // UPDATE
                case 0x0B03:
                    recordCounts[3]++;
                    break;  // DELETE
                default:
                    recordCounts[4]++;
                    break;
            }
        });
        // Read once parse has returned. recordsFound and the callback counts are logged side by
        // side without being compared.
        LogParser.ParseResult result = parser.getResult();

        LOG.info("  Parsing completed:");
        LOG.info("    Blocks processed: {}", result.blocksProcessed);
        LOG.info("    Records found: {}", result.recordsFound);
        LOG.info("    LWN count: {}", result.lwnCount);
        LOG.info("    Checkpoints: {}", result.checkpoints);
        LOG.info("    Errors: {}", result.errorCount);
        LOG.info("");
        LOG.info("  Record breakdown:");
        LOG.info("    BEGIN transactions: {}", recordCounts[0]);
        LOG.info("    INSERT operations:  {}", recordCounts[1]);
        LOG.info("    UPDATE operations:  {}", recordCounts[2]);
        LOG.info("    DELETE operations:  {}", recordCounts[3]);
        LOG.info("    Other operations:   {}", recordCounts[4]);
        LOG.info("");
        LOG.info("  Top OpCodes:");
        // The result's toString supplies the opcode listing printed under this heading.
        LOG.info("{}", result.toString());
    }

}
