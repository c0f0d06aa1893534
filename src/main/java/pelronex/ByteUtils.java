package pelronex;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Utility methods for reading bytes and converting between representations.
 */
public final class ByteUtils {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private ByteUtils() {
    }

    /**
     * Converts a signed byte to its unsigned int value (0-255).
     */
    public static int toUnsigned(byte b) {
        // For example, (byte) -1 gives 255.
        return b & 0xFF;
    }

    /**
     * Reads a little-endian unsigned short (2 bytes) from the stream.
     *
     * @param raf the random access file
     * @return unsigned short value (0-65535)
     * @throws IOException on read failure or premature EOF
     */
    public static int readUShortLE(RandomAccessFile raf) throws IOException {
        int b1 = raf.read();
        int b2 = raf.read();
        // read() returns -1 at end of file. Both reads happen before the check, so a short read
        // still consumes the byte that was there.
        if (b1 < 0 || b2 < 0) {
            throw new EOFException();
        }
        return b1 | (b2 << 8);
    }

    /**
     * Reads a little-endian unsigned int (4 bytes) from the stream.
     *
     * @param raf the random access file
     * @return unsigned int value as long (0-4294967295)
     * @throws IOException on read failure or premature EOF
     */
    public static long readUIntLE(RandomAccessFile raf) throws IOException {
        long b1 = raf.read();
        long b2 = raf.read();
        long b3 = raf.read();
        long b4 = raf.read();
        if (b1 < 0 || b2 < 0 || b3 < 0 || b4 < 0) {
            throw new EOFException();
        }
        // The bytes are longs, so b4 << 24 cannot turn negative; the result stays within 0 to
        // 4294967295.
        return b1 | (b2 << 8) | (b3 << 16) | (b4 << 24);
    }

    /**
     * Reads a big-endian signed long (8 bytes) from a byte array.
     *
     * @param data   the byte array
     * @param offset start offset in the array
     * @return long value
     */
    public static long readLongBE(byte[] data, int offset) {
        long result = 0;
        for (int i = 0; i < 8; i++) {
            // Each step shifts in the next byte. 00 00 00 00 00 00 01 00 gives 256, and a first
            // byte of 0x80 or more gives a negative result.
            result = (result << 8) | (data[offset + i] & 0xFF);
        }
        return result;
    }

    /**
     * Reads a big-endian unsigned short (2 bytes) from a byte array.
     *
     * @param data   the byte array
     * @param offset start offset in the array
     * @return int value (0-65535)
     */
    public static int readUShortBE(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    /**
     * Converts a byte array to an uppercase hexadecimal string.
     *
     * @param data the bytes
     * @return uppercase hex string
     */
    public static String toHex(byte[] data) {
        char[] chars = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            int v = data[i] & 0xFF;
            // The high nibble comes first, so 0x3C becomes "3C"; an empty array gives "".
            chars[i * 2]     = HEX_DIGITS[v >>> 4];
            chars[i * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(chars);
    }

    /**
     * Strips trailing newline, carriage return and NUL characters and leading NUL characters.
     *
     * @param s the string
     * @return trimmed string, or an empty string for null
     */
    public static String trimNulChars(String s) {
        // Null input, and input made only of stripped characters, both give "".
        if (s == null) return "";
        int end = s.length();
        while (end > 0) {
            char c = s.charAt(end - 1);
            if (c == '\n' || c == '\r' || c == '\0') {
                end--;
            } else {
                break;
            }
        }
        int start = 0;
        // Only NUL is stripped at the start; leading newlines and carriage returns are kept.
        while (start < end && s.charAt(start) == '\0') {
            start++;
        }
        return s.substring(start, end);
    }
}
