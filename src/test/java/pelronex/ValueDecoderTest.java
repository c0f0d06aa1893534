/*
 * Checks ValueDecoder against hand-written byte strings with known text results. For NUMBER it
 * also checks against DatafileWriter.num, so the writer the unload fixture relies on and the
 * decoder agree for each listed value. hex drops every space before parsing, so pairs may be
 * grouped freely.
 */
package pelronex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class ValueDecoderTest {
    private static byte[] hex(String s) {
        return HexFormat.of().parseHex(s.replace(" ", ""));
    }

    @Test
    void numberWorkedValuesAndEdges() {
        assertEquals("123.45", ValueDecoder.decodeNumber(hex("C2 02 18 2E")));
        assertEquals("0.5", ValueDecoder.decodeNumber(hex("C0 33")));
        assertEquals("-1", ValueDecoder.decodeNumber(hex("3E 64 66")));
        assertEquals("-123.45", ValueDecoder.decodeNumber(hex("3D 64 4E 38 66")));
        assertEquals("0", ValueDecoder.decodeNumber(hex("80")));
        assertEquals("~", ValueDecoder.decodeNumber(hex("FF 65")));
        assertEquals("-~", ValueDecoder.decodeNumber(hex("00")));
        for (String v : new String[] {"100", "1000000", "-0.001", "12345678901234567890", "0.000001", "-99", "7.1"}) {
            // Each round trip compares text, so every value must come back in plain notation, with
            // no exponent, padding or lost leading zero.
            assertEquals(v, ValueDecoder.decodeNumber(DatafileWriter.num(new BigDecimal(v))));
        }
    }

    @Test
    void dateTimestampAndTimeZone() {
        assertEquals("2024-03-15 13:45:30", ValueDecoder.decodeDate(hex("78 7C 03 0F 0E 2E 1F")));
        // A timestamp of only seven bytes decodes like a date, with no fraction part.
        assertEquals("2024-03-15 13:45:30", ValueDecoder.decodeTimestamp(hex("78 7C 03 0F 0E 2E 1F")));
        assertEquals("2024-03-15 13:45:30.123456789", ValueDecoder.decodeTimestamp(hex("78 7C 03 0F 0E 2E 1F 07 5B CD 15")));
        assertEquals("2024-03-15 13:45:30.123456789 +05:30",
                ValueDecoder.decodeTimestampTz(hex("78 7C 03 0F 09 10 1F 07 5B CD 15 19 5A")));
        assertEquals("2024-03-15 08:15:30 +00:00", ValueDecoder.decodeTimestampTz(hex("78 7C 03 0F 09 10 1F 00 00 00 00 14 3C")));
        assertEquals("-4712-01-01 00:00:00", ValueDecoder.decodeDate(hex("35 58 01 01 01 01 01")));
    }
}
