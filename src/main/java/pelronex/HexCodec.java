/*
 * Formats the current local time in two fixed patterns and turns byte arrays into uppercase hex
 * through ByteUtils. The class holds only two immutable formatters, and DateTimeFormatter is safe
 * to share, so every method may be called from any thread.
 */
package pelronex;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Hex text of raw bytes and the time stamps used in log files.
 */
public final class HexCodec {
    /**
     * Because every field is zero-padded and runs from the largest unit to the smallest, these
     * stamps sort in time order as plain text.
     */
    private static final DateTimeFormatter FILE_STAMP = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");
    private static final DateTimeFormatter READABLE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private HexCodec() {
    }

    /** Current local time with only digits and an underscore, so it can be part of a file name. */
    public static String timestamp() {
        return LocalDateTime.now().format(FILE_STAMP);
    }

    /** Current local time as readable text for log lines. */
    public static String now() {
        return LocalDateTime.now().format(READABLE);
    }

    /** Uppercase hex of the bytes; null gives null. */
    public static String toHex(byte[] data) {
        // The null check comes first, so a null array never reaches ByteUtils.
        return data == null ? null : ByteUtils.toHex(data);
    }

    /** A LOB id is shown as its hex text. */
    public static String encode(byte[] data) {
        // Gives the same result as toHex, including null for null.
        return toHex(data);
    }

    /** The codec keeps no global state, so there is nothing to free; the shutdown hook calls it first. */
    public static void releaseAll() {
    }
}
