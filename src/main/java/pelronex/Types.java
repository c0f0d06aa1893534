/*
 * Static, stateless helpers for decoding and formatting redo values. toVersionString, fileOf and
 * blockOf simply call versionName, getFileNumber and getBlockNumber.
 */
package pelronex;

/**
 * Small conversions of redo values: compatibility versions, block addresses and undo addresses.
 */
public final class Types {

    private Types() {
    }

    /**
     * A version up to 12.2 is Oracle's five-part number: major in bits 24-31, then 4, 4, 8 and 8
     * bits; the last (platform) part is not shown, so 0x0B200400 is 11.2.0.4. From 18 on a release
     * is year, update and revision, a byte each: 0x13030000 is 19.3.0 and 0x13000000 is 19.0.0.
     */
    public static String versionName(int version) {
        int major = version >>> 24;
        if (major >= 18) {
            return major + "." + ((version >>> 16) & 0xFF) + "." + ((version >>> 8) & 0xFF);
        }
        return major + "." + ((version >>> 20) & 0xF) + "." + ((version >>> 16) & 0xF) + "."
                + ((version >>> 8) & 0xFF);
    }

    public static String toVersionString(int version) {
        return versionName(version);
    }

    /** Versions from 12.1 (0x0C100000) to 23.x use the layout this reader follows. */
    public static boolean isValid(int version) {
        // The lower bound compares the whole int, while the upper bound checks only the major
        // byte, so every 23.x value passes and 24 fails.
        return version >= 0x0C100000 && (version >>> 24) <= 23;
    }

    /** A block address holds the file number in its top 10 bits and the block in the low 22. */
    public static int toDba(int file, int block) {
        // For example, toDba(1, 5) is 0x00400005. Block bits above 22 are masked off, and file
        // bits above 10 are shifted out of the int.
        return (file << 22) | (block & 0x3FFFFF);
    }

    public static int getFileNumber(int dba) {
        return dba >>> 22;
    }

    public static int getBlockNumber(int dba) {
        return dba & 0x3FFFFF;
    }

    public static int fileOf(int dba) {
        return getFileNumber(dba);
    }

    public static int blockOf(int dba) {
        return getBlockNumber(dba);
    }

    public static String dbaToString(int dba) {
        return RedoFormat.formatFileBlock(dba);
    }

    /** An undo address read as 7 little-endian bytes: dba in bits 0-31, seq 32-47, record 48-55. */
    public static String toUba(long uba) {
        // For example, 0x0012003400001000 prints as 0x00001000.0034.12. Bits above 55 are ignored.
        return String.format("0x%08x.%04x.%02x", uba & 0xFFFFFFFFL, (uba >>> 32) & 0xFFFF, (uba >>> 48) & 0xFF);
    }

    /** Row flag letters, as RedoFormat.formatFlags prints the low byte. */
    public static String flagsToString(int flags) {
        return RedoFormat.formatFlags((byte) flags);
    }
}
