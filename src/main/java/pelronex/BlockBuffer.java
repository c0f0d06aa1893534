/*
 * Wraps one block's bytes, as given, for reads at absolute offsets, with integers read through
 * EndianReader's little-endian helpers.
 */
package pelronex;

import java.nio.charset.StandardCharsets;

/**
 * Little-endian reads at byte offsets of one block held in memory.
 */
public class BlockBuffer {
    private final byte[] data;

    public BlockBuffer(byte[] data) {
        this.data = data;
    }

    public long readUInt(int offset) {
        return EndianReader.readUIntLE(data, offset);
    }

    public int readUShort(int offset) {
        return EndianReader.readUShortLE(data, offset);
    }

    /** A fixed-width name field: the text ends at the first NUL. */
    public String readString(int offset, int length) {
        int end = offset;
        // The scan also stops at length, so an 8-byte field with no NUL decodes all 8 bytes as
        // UTF-8.
        while (end < offset + length && data[end] != 0) {
            end++;
        }
        return new String(data, offset, end - offset, StandardCharsets.UTF_8);
    }
}
