/*
 * Converts a column's raw bytes into display text. decode dispatches on the type number to one
 * decoder per stored format, while isNumber and isDate check whether bytes are well formed for
 * those formats. databaseCharset is shared mutable static state. String and CLOB decoding read it
 * at call time, so changing it affects every later call in every thread.
 */
package pelronex;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Turns stored Oracle column bytes into text, one method per type (COL$.TYPE#). The
 * database character set is AL32UTF8 unless a reader sets another one from the dictionary.
 */
public final class ValueDecoder {

    /** Charset of character form 1; DictionaryBuilder sets it from COL$.CHARSETID. */
    public static Charset databaseCharset = StandardCharsets.UTF_8;

    private ValueDecoder() {
    }

    /** Decodes by COL$.TYPE#; form 2 is the national character set. Null bytes are SQL NULL. */
    public static String decode(byte[] data, int type, int charsetForm) {
        // A null array gives null for every type. An empty array goes to its decoder, and
        // decodeNumber and decodeDate then throw at index 0.
        if (data == null) return null;
        return switch (type) {
            case 2 -> decodeNumber(data);
            case 12 -> decodeDate(data);
            case 180 -> decodeTimestamp(data);
            case 181 -> decodeTimestampTz(data);
            case 231 -> decodeTimestampLtz(data);
            case 23, 24 -> ByteUtils.toHex(data);
            case 100 -> Float.toString(Float.intBitsToFloat((int) sortable(data)));
            case 101 -> Double.toString(Double.longBitsToDouble(sortable(data)));
            case 112 -> decodeClob(data, charsetForm);
            case 113 -> {
                byte[] inline = lobData(data);
                yield inline == null ? null : ByteUtils.toHex(inline);
            }
            // Every other type number is read as text, using the national charset when the form is
            // 2.
            default -> charsetForm == 2 ? decodeNationalString(data) : decodeString(data);
        };
    }

    /**
     * NUMBER: exponent byte, then base-100 digits. Positive: exponent 193 + E, digit d + 1.
     * Negative: exponent 62 - E, digit 101 - d, a trailing 102 dropped. 0x80 alone is zero.
     */
    public static String decodeNumber(byte[] data) {
        int b0 = data[0] & 0xFF;
        // A lone 0x80 is zero. A lone 0x00 is printed as -~, and 0xFF followed by 101 as ~.
        if (data.length == 1 && b0 == 0x80) return "0";
        if (data.length == 1 && b0 == 0) return "-~";
        if (data.length == 2 && b0 == 0xFF && data[1] == 101) return "~";
        boolean positive = (b0 & 0x80) != 0;
        int end = data.length;
        // Only negatives carry the 102 terminator. Dropping it stops it from being read as a
        // digit, since 101 - 102 = -1 would fail the range check.
        if (!positive && end > 1 && (data[end - 1] & 0xFF) == 102) end--;
        // For example, 123 is stored as C2 02 18. The exponent is 194 - 193 = 1, and the digits 1
        // and 23 build 123.
        int exp = positive ? b0 - 193 : 62 - b0;
        BigInteger digits = BigInteger.ZERO;
        for (int i = 1; i < end; i++) {
            int d = positive ? (data[i] & 0xFF) - 1 : 101 - (data[i] & 0xFF);
            if (d < 0 || d > 99) throw new IllegalArgumentException("bad NUMBER digit " + (data[i] & 0xFF));
            digits = digits.multiply(BigInteger.valueOf(100)).add(BigInteger.valueOf(d));
        }
        // The last digit read has weight 100^(E - (count - 1)).
        BigDecimal value = new BigDecimal(digits, -2 * (exp - (end - 2)));
        // This drops trailing zeros such as the one in 1.50 and never prints an exponent.
        return (positive ? value : value.negate()).stripTrailingZeros().toPlainString();
    }

    /**
     * Canonical NUMBER bytes: zero is 0x80 alone; otherwise 1 to 20 digits in range (positive 1..100,
     * negative 2..101), no trailing zero digit, and a negative number below 20 digits ends in 102.
     */
    public static boolean isNumber(byte[] v) {
        // An empty array throws at index 0.
        int b0 = v[0] & 0xFF, end = v.length;
        if (end == 1) return b0 == 0x80;
        boolean positive = b0 >= 0x80;
        // A negative number without the 102 is accepted only at the full 21 bytes.
        if (!positive && (v[end - 1] & 0xFF) == 102) end--;
        else if (!positive && end < 21) return false;
        if (end < 2 || end > 21) return false;
        for (int i = 1; i < end; i++) {
            int d = v[i] & 0xFF;
            if (positive ? d < 1 || d > 100 : d < 2 || d > 101) return false;
        }
        int last = v[end - 1] & 0xFF;
        // A last byte of 1 (positive) or 101 (negative) is a zero digit, and canonical bytes never
        // end in one.
        return positive ? last != 1 : last != 101;
    }

    /**
     * Valid DATE bytes in the first 7 of v (7 bytes or more): century and year 100..199, month,
     * day, hour + 1, minute + 1 and second + 1 in range; from byte 7 on a nanosecond count below 10^9.
     */
    public static boolean isDate(byte[] v) {
        int[] lo = {100, 100, 1, 1, 1, 1, 1}, hi = {199, 199, 12, 31, 24, 60, 60};
        for (int i = 0; i < 7; i++) {
            // Bytes are compared unsigned against the bounds for their position. The day check
            // ignores the month, so a 31st passes for any month.
            if ((v[i] & 0xFF) < lo[i] || (v[i] & 0xFF) > hi[i]) return false;
        }
        // Arrays of 7 to 10 bytes skip the fraction check, and arrays shorter than 7 throw.
        return v.length < 11 || (ByteUtils.readUShortBE(v, 7) * 65536L + ByteUtils.readUShortBE(v, 9)) < 1_000_000_000L;
    }

    /** DATE: century + 100, year + 100, month, day, hour + 1, minute + 1, second + 1. */
    public static String decodeDate(byte[] data) {
        int c = data[0] & 0xFF, y = data[1] & 0xFF;
        // Century and year bytes below 100 are BC years, shown with a minus sign.
        int year = c >= 100 ? (c - 100) * 100 + (y - 100) : -((100 - c) * 100 + (100 - y));
        return String.format("%s%04d-%02d-%02d %02d:%02d:%02d", year < 0 ? "-" : "", Math.abs(year),
                data[2], data[3], data[4] - 1, data[5] - 1, data[6] - 1);
    }

    /** TIMESTAMP: DATE bytes plus, when the fraction is not zero, a big-endian nanosecond count. */
    public static String decodeTimestamp(byte[] data) {
        String text = decodeDate(data);
        // With fewer than 11 bytes there is no fraction, so the DATE text is returned as is.
        if (data.length < 11) return text;
        // The fraction is a 32-bit count in bytes 7 to 10. For example, 500000000 prints as .5,
        // because %09d pads and the regex strips trailing zeros.
        long nanos = ByteUtils.readUShortBE(data, 7) * 65536L + ByteUtils.readUShortBE(data, 9);
        if (nanos == 0) return text;
        String frac = String.format("%09d", nanos).replaceFirst("0+$", "");
        return text + "." + frac;
    }

    /** TIMESTAMP WITH TIME ZONE: UTC time, then zone hour + 20 and minute + 60, or a region id. */
    public static String decodeTimestampTz(byte[] data) {
        // The zone is in bytes 11 and 12, so a value shorter than 13 bytes throws.
        int h = data[11] & 0xFF, m = data[12] & 0xFF;
        if ((h & 0x80) != 0) {
            // When the high bit of byte 11 is set, the region id is built from the low 7 bits of
            // byte 11 and the top 6 bits of byte 12, and the time stays in UTC.
            return decodeTimestamp(data) + " UTC region " + ((h & 0x7F) << 6 | m >> 2);
        }
        // For example, zone bytes 25 and 90 give (25 - 20) * 60 + (90 - 60) = 330 minutes, printed
        // as +05:30.
        int offset = (h - 20) * 60 + (m - 60);
        // Works on a clone, so the caller's bytes are untouched. Bytes 7 onward, including the
        // fraction, are kept.
        byte[] local = data.clone();
        // This equals (c - 100) * 100 + (y - 100), the same year that decodeDate computes for
        // positive years.
        int year = (local[0] & 0xFF) * 100 + (local[1] & 0xFF) - 10100;
        java.time.LocalDateTime t = java.time.LocalDateTime.of(year, local[2], local[3],
                local[4] - 1, local[5] - 1, local[6] - 1).plusMinutes(offset);
        // The shifted time is written back in DATE byte form, so decodeTimestamp prints the local
        // time along with the fraction.
        local[0] = (byte) (t.getYear() / 100 + 100);
        local[1] = (byte) (t.getYear() % 100 + 100);
        local[2] = (byte) t.getMonthValue();
        local[3] = (byte) t.getDayOfMonth();
        local[4] = (byte) (t.getHour() + 1);
        local[5] = (byte) (t.getMinute() + 1);
        local[6] = (byte) (t.getSecond() + 1);
        // The sign is printed separately, followed by the absolute minutes, so an offset of -150
        // gives -02:30.
        return String.format("%s %s%02d:%02d", decodeTimestamp(local), offset < 0 ? "-" : "+",
                Math.abs(offset) / 60, Math.abs(offset) % 60);
    }

    /** TIMESTAMP WITH LOCAL TIME ZONE is stored in the database zone and read as stored. */
    public static String decodeTimestampLtz(byte[] data) {
        return decodeTimestamp(data);
    }

    public static String decodeString(byte[] data) {
        return new String(data, databaseCharset);
    }

    /** The national character set is AL16UTF16, i.e. UTF-16BE. */
    public static String decodeNationalString(byte[] data) {
        return new String(data, StandardCharsets.UTF_16BE);
    }

    /** Java charset of an Oracle character set id; unknown ids fall back to UTF-8. */
    public static Charset charsetOf(int id) {
        return switch (id) {
            case 1 -> StandardCharsets.US_ASCII;
            case 31 -> StandardCharsets.ISO_8859_1;
            case 178 -> Charset.forName("windows-1252");
            case 852 -> Charset.forName("GBK");
            case 2000 -> StandardCharsets.UTF_16BE;
            default -> StandardCharsets.UTF_8;
        };
    }

    /** Inline data of an in-row LOB (bytes 36 on), or null for an out-of-row locator. */
    public static byte[] lobData(byte[] data) {
        // A value of exactly 36 bytes gives an empty array, not null.
        if (data.length < 36) return null;
        return java.util.Arrays.copyOfRange(data, 36, data.length);
    }

    /**
     * CLOB text: UTF-16BE when the database character set is multibyte (or for NCLOB), else in
     * the database character set.
     */
    public static String decodeClob(byte[] data, int charsetForm) {
        byte[] inline = lobData(data);
        if (inline == null) return null;
        // A database charset whose encoder needs more than one byte per char, such as UTF-8,
        // switches to UTF-16BE even for form 1.
        boolean wide = charsetForm == 2 || databaseCharset.newEncoder().maxBytesPerChar() > 1;
        return new String(inline, wide ? StandardCharsets.UTF_16BE : databaseCharset);
    }

    /** BINARY_FLOAT/DOUBLE bits: a set sign bit is cleared, otherwise every bit is inverted. */
    private static long sortable(byte[] data) {
        long v = 0;
        for (byte b : data) v = v << 8 | (b & 0xFF);
        // For 4 bytes, sign is bit 31 and mask keeps the low 32 bits. 8 bytes need mask -1,
        // because Java reads 1L << 64 as 1L << 0.
        long sign = 1L << (data.length * 8 - 1);
        long mask = data.length == 8 ? -1L : (1L << data.length * 8) - 1;
        // For example, stored BF 80 00 00 has the sign set, and clearing it gives 0x3F800000,
        // which is 1.0. Stored 40 7F FF FF has the sign clear, and inverting it gives 0xBF800000,
        // which is -1.0.
        return (v & sign) != 0 ? v & ~sign : ~v & mask;
    }
}
