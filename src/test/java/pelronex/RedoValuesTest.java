/*
 * Checks the redo value helpers in two ways. One test runs LogReaderTestSuite's main and looks for
 * each expected line in the log it yields. The other tests feed byte arrays straight to
 * EndianReader, Types and LogHeader and compare the results with hand-worked values. hex turns
 * space-separated hex pairs into bytes, so each array reads in file order.
 */
package pelronex;

import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;

class RedoValuesTest {

    /**
     * The delimiter is a single space, so every pair needs exactly one space between it and the
     * next; a doubled or trailing space makes parseHex throw.
     */
    static byte[] hex(String s) {
        return java.util.HexFormat.ofDelimiter(" ").parseHex(s);
    }

    @Test
    void testSuiteWithoutFileLogsRightValues() {
        // main gets an empty argument array. log.contains matches whole list entries, so each
        // expected string must equal a full logged line, not just part of one.
        List<String> log = RedoLogReaderTest.logOf(LogReaderTestSuite.class, () -> LogReaderTestSuite.main(new String[0]));
        for (String line : new String[] {"Version 11.2.0.4: 11.2.0.4", "DBA from file=4, block=291: 0x01000123 (file 4, block 291)",
                "Extracted file: 4", "Extracted block: 291", "UBA: 0x00780009.3456.12", "Is 0x13030000 valid? true",
                "Is 0xFFFFFFFF valid? false", "SCN from long: 20015998343868", "Is NONE: true", "scn1 < scn2: true",
                "scn1 == scn1: true", "SCN from 6 bytes: 515397268566", "XID(1,2,1): 0x0001.002.00000001",
                "xid1 == xid2: true", "Zero XID: 0x0000.000.00000000", "Is empty: true", "Incremented: 12346"}) {
            // The expected line doubles as the failure message, so a failing run names the value
            // that changed.
            assertTrue(log.contains(line), line);
        }
    }

    @Test
    void scnForms() {
        // SCN 0x007800123456 base first and wrap first, both byte orders.
        Scn s = new Scn(0x007800123456L);
        assertEquals(s, EndianReader.readScnLE(hex("56 34 12 00 78 00"), 0));
        assertEquals(s, EndianReader.readScnWrapFirstLE(hex("78 00 56 34 12 00"), 0));
        assertEquals(s, EndianReader.readScnBE(hex("00 12 34 56 00 78"), 0));
        assertEquals(s, EndianReader.readScnWrapFirstBE(hex("00 78 00 12 34 56"), 0));
        // 8-byte form: the wrap's bit 15 is a flag; bytes 6-7 give bits 32-47.
        assertEquals(0x0001_0002_12345678L, EndianReader.readScnLE(hex("78 56 34 12 01 80 02 00"), 0).longValue());
        assertEquals(Scn.max(), EndianReader.readScnLE(hex("ff ff ff ff ff ff"), 0));
    }

    /** What the suite does not show: a version from 18 on has three parts, one before 12.1 is refused, redo time. */
    @Test
    void typesAndTime() {
        assertEquals("19.3.0", Types.versionName(0x13030000));
        assertFalse(Types.isValid(0x0B200400));
        // File 1023 sets the address's top bit.
        assertEquals(1023, Types.fileOf(Types.toDba(1023, 0x3FFFFF)));
        assertEquals(LocalDateTime.of(2024, 3, 15, 10, 20, 30), LogHeader.toLocalDateTime(1163672430L));
        assertEquals(LocalDateTime.of(1988, 1, 1, 0, 0), LogHeader.toLocalDateTime(0));
    }
}
