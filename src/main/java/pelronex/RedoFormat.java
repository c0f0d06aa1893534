package pelronex;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Centralized formatting utilities for redo log data.
 * All format methods are static - no instantiation needed.
 */
public class RedoFormat {

    /**
     * Lowercase digits indexed by a nibble value 0-15, so every hex helper below prints lowercase.
     */
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    // === Value formatters ===

    /**
     * Format RBA as hex string (block format)
     * Returns format: 0x000000.00000000.0000
     */
    public static String formatRba(long rbsBlk, int bSqn, int recNum) {
        // Widths are minimums, so longer values print in full. Example: rbsBlk 0x1a, bSqn 5,
        // recNum 16 gives 0x00001a.00000005.0010.
        return String.format("0x%06x.%08x.%04x", rbsBlk, bSqn, recNum);
    }

    /**
     * Format RBA from int parts (only the low 24 bits of the first are used)
     * Returns format: 0x000000.00000000.0000
     */
    public static String formatRbaInt(int rbsBlk, int bSqn, int recNum) {
        // The 24-bit mask keeps the first field at six digits even for negative input. bSqn and
        // recNum are not masked, so a negative one prints as eight hex digits of two's complement.
        return String.format("0x%06x.%08x.%04x", rbsBlk & 0xFFFFFF, bSqn, recNum);
    }

    /**
     * Format an Scn by its hex form.
     * Returns 0xffffffffffffffff when missing or invalid.
     */
    public static String formatScn64(Scn scn) {
        if (scn == null || scn.isInvalid()) {
            // Null and invalid share one all-ones text, 16 hex digits wide.
            return "0xffffffffffffffff";
        }
        return scn.toHexString();
    }

    /**
     * Format SCN as hex string
     */
    public static String formatScn(Scn scn) {
        if (scn == null || scn.isInvalid()) {
            // This sentinel is 12 digits wide, unlike the 16-digit one in formatScn64.
            return "0xffffffffffff";
        }
        return String.format("0x%012x", scn.longValue());
    }

    /**
     * Format a transaction id as usn.slot.sequence in hex
     */
    public static String formatXid(TransactionId xid) {
        if (xid == null || xid.isEmpty()) {
            return "0x0000.000.00000000";
        }
        // The masks keep usn to 4 hex digits and slot to 10 bits (at most 0x3ff), so both fit
        // their fields. Example: usn 7, slot 0x1f, sequence 0x2a gives 0x0007.01f.0000002a.
        int usn = xid.getUsn() & 0xFFFF;
        int slot = xid.getSlot() & 0x3FF;
        long sequence = xid.getSequence();
        return String.format("0x%04x.%03x.%08x", usn, slot, sequence);
    }

    /**
     * Format RBA as 64-bit value
     * Returns format: 0x00000000.0000.00
     */
    public static String formatRbaValue(long rba) {
        // Bits 63-32 are the sequence, 31-16 the block and 7-0 the offset. Bits 15-8 appear in no
        // field. Example: 0x0000000500120034 gives 0x00000005.0012.34.
        int seq = (int) (rba >> 32);
        int block = (int) ((rba >> 16) & 0xFFFF);
        int offset = (int) (rba & 0xFF);
        return String.format("0x%08x.%04x.%02x", seq, block, offset);
    }

    /**
     * Format RBA from int parts (for record headers)
     * Returns format: 0x00000000.0000.00
     */
    public static String formatRbaParts(int seq, int blockNum, int offset) {
        // Nothing is masked here. Values wider than a field print longer, and negative ones print
        // as eight hex digits.
        return String.format("0x%08x.%04x.%02x", seq, blockNum, offset);
    }

    // === Conversion / byte-level formatters ===

    /**
     * Format int as 8-digit hex
     * Format: 0x000112d8
     */
    public static String formatHexInt(int val) {
        return String.format("0x%08x", val);
    }

    /**
     * Format raw file/block ID (bno from trace output)
     * Returns: 0x0100012c (file 4, block 300)
     */
    public static String formatFileBlock(int bno) {
        int fileNum = Types.getFileNumber(bno);
        int blockNum = Types.getBlockNumber(bno);
        return String.format("0x%08x (file %d, block %d)", bno, fileNum, blockNum);
    }

    /**
     * Format timestamp in US format (MM/dd/yyyy HH:mm:ss)
     * Returns 01/01/1988 00:00:00 for 0 timestamps
     */
    private static final DateTimeFormatter US_TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss");
    public static String formatDateUs(long seconds) {
        // Zero maps to a fixed text without converting. The zone is only attached, not converted
        // to, and the pattern has no zone letters, so the printed fields are those of the local
        // date-time.
        if (seconds == 0) return "01/01/1988 00:00:00";
        return LogHeader.toLocalDateTime(seconds).atZone(ZoneId.systemDefault()).format(US_TIMESTAMP_FORMAT);
    }

    /**
     * Format timestamp as human-readable date/time
     * Returns "-" for 0 timestamps
     */
    private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    public static String formatDateTime(long seconds) {
        // Zero maps to "-" rather than to a converted date.
        if (seconds == 0) return "-";
        return LogHeader.toLocalDateTime(seconds).atZone(ZoneId.systemDefault()).format(TIMESTAMP_FORMAT);
    }

    /**
     * Hex dump of byte array with ASCII
     */
    public static String hexDump(byte[] data, int offset, int length) {
        StringBuilder sb = new StringBuilder();

        // Header
        sb.append("         0  1  2  3  4  5  6  7  8  9  A  B  C  D  E  F   0123456789ABCDEF\n");

        // end is clamped to the array. When offset is at or past it, only the header line is
        // returned.
        int end = Math.min(offset + length, data.length);

        for (int i = offset; i < end; i += 16) {
            // Offset
            appendHexLong(sb, i - offset, 8);
            sb.append(' ');

            StringBuilder ascii = new StringBuilder(16);

            // Hex bytes
            for (int j = 0; j < 16; j++) {
                if (i + j < end) {
                    byte b = data[i + j];
                    appendHexByte(sb, b);
                    sb.append(' ');
                    // Only bytes 32-126 print as themselves; all others, including 0x80 and up,
                    // show as '.'.
                    ascii.append(isPrintable(b) ? (char) b : '.');
                } else {
                    // A short last row is padded so the ASCII column stays aligned.
                    sb.append("   ");
                    ascii.append(' ');
                }
            }

            sb.append(" ").append(ascii).append("\n");
        }

        return sb.toString();
    }

    /**
     * Simple hex string without ASCII
     */
    public static String hexBytes(byte[] data, int offset, int length) {
        int end = Math.min(offset + length, data.length);
        // Math.max keeps the capacity non-negative when offset lies past the end, since a negative
        // capacity would throw. Each byte takes three chars: two digits and a separator.
        StringBuilder sb = new StringBuilder(Math.max(0, end - offset) * 3);

        for (int i = offset; i < end; i++) {
            if (i > offset) sb.append(" ");
            appendHexByte(sb, data[i]);
        }

        return sb.toString();
    }

    /**
     * Hex string with line breaks every N bytes
     */
    public static String hexBytesWrapped(byte[] data, int offset, int length, int bytesPerLine) {
        int end = Math.min(offset + length, data.length);
        StringBuilder sb = new StringBuilder(Math.max(0, end - offset) * 3);
        int count = 0;

        for (int i = offset; i < end; i++) {
            // bytesPerLine must be positive: zero throws ArithmeticException once a second byte is
            // reached. A line break replaces the space, so 5 bytes at 2 per line give "aa bb\ncc
            // dd\nee".
            if (count > 0 && count % bytesPerLine == 0) {
                sb.append("\n");
            } else if (count > 0) {
                sb.append(" ");
            }
            appendHexByte(sb, data[i]);
            count++;
        }

        return sb.toString();
    }

    // === Internal helpers ===

    private static void appendHexByte(StringBuilder sb, byte b) {
        // The mask drops sign extension, so byte -1 becomes 255 and prints "ff". Without it the
        // table index would be out of range.
        int v = b & 0xFF;
        sb.append(HEX_DIGITS[v >>> 4]);
        sb.append(HEX_DIGITS[v & 0x0F]);
    }

    private static void appendHexLong(StringBuilder sb, long val, int digits) {
        // Emits exactly digits nibbles, high first, and drops higher bits. Example: 0x1234 with 8
        // digits gives 00001234.
        for (int shift = (digits - 1) * 4; shift >= 0; shift -= 4) {
            sb.append(HEX_DIGITS[(int)((val >>> shift) & 0xF)]);
        }
    }

    private static boolean isPrintable(byte b) {
        // Bytes are signed, so values 0x80 and up are negative and fail the first test.
        return b >= 32 && b < 127;
    }

    /**
     * Format version as "11.1" etc.
     */
    public static String formatVersion(int version) {
        // Example: 0x0B01 gives "11.1". Bits above the low 16 are ignored.
        int major = (version >> 8) & 0xFF;
        int minor = version & 0xFF;
        return String.format("%d.%d", major, minor);
    }

    /**
     * Get human-readable name for known operation codes
     */
    public static String opCodeName(int opCode) {
        return switch (opCode) {
            case 0x0401 -> "Block cleanout record";
            case 0x0501 -> "ktudb redo";
            case 0x0502 -> "ktudh redo";
            case 0x0504 -> "ktucm redo";
            case 0x0506 -> "ktufb redo";
            case 0x050B -> "kturb redo";
            case 0x0A02 -> "kdxlin";
            case 0x0A04 -> "kdxlde";
            case 0x0A08 -> "kdxair";
            case 0x0A12 -> "kdxlre";
            case 0x0A16 -> "kdxlpu";
            case 0x0B01 -> "KDO IUR";
            case 0x0B02 -> "KDO IRP";
            case 0x0B03 -> "KDO DRP";
            case 0x0B04 -> "KDO LKR";
            case 0x0B05 -> "KDO URP";
            case 0x0B06 -> "KDO ORP";
            case 0x0B0B -> "KDO QMI";
            case 0x0B0C -> "KDO QMD";
            case 0x0B10 -> "KDO LMN";
            case 0x1301 -> "LOB operation";
            case 0x1302 -> "Direct path insert";
            case 0x1801 -> "DDL";
            // Unknown codes print both bytes in decimal, so 0x0B13 gives "OP 11.19".
            default -> String.format("OP %d.%d", (opCode >> 8) & 0xFF, opCode & 0xFF);
        };
    }

    /**
     * Format flag bits as 8 characters, one letter per set bit (KCHDFLPN), '-' otherwise
     */
    public static String formatFlags(byte op) {
        StringBuilder sb = new StringBuilder(8);
        // (byte) 0x80 is -128. Both operands sign-extend, so the result is non-zero exactly when
        // bit 7 is set. Letters run from bit 7 down to bit 0.
        sb.append((op & (byte) 0x80) != 0 ? 'K' : '-');
        sb.append((op & 0x40) != 0 ? 'C' : '-');
        sb.append((op & 0x20) != 0 ? 'H' : '-');
        sb.append((op & 0x10) != 0 ? 'D' : '-');
        sb.append((op & 0x08) != 0 ? 'F' : '-');
        sb.append((op & 0x04) != 0 ? 'L' : '-');
        sb.append((op & 0x02) != 0 ? 'P' : '-');
        sb.append((op & 0x01) != 0 ? 'N' : '-');
        return sb.toString();
    }

    /**
     * Format undo operation flags as readable string
     */
    public static String formatUndoFlags(int flags) {
        StringBuilder sb = new StringBuilder();
        if ((flags & 0x0001) != 0) sb.append("MULTIBLOCKUNDOHEAD ");
        if ((flags & 0x0002) != 0) sb.append("MULTIBLOCKUNDOTAIL ");
        if ((flags & 0x0004) != 0) sb.append("LASTBUFFERSPLIT ");
        if ((flags & 0x0008) != 0) sb.append("BEGINTRANS ");
        if ((flags & 0x0010) != 0) sb.append("USERUNDODONE ");
        if ((flags & 0x0020) != 0) sb.append("ISTEMPOBJECT ");
        if ((flags & 0x0040) != 0) sb.append("USERONLY ");
        if ((flags & 0x0080) != 0) sb.append("TABLESPACEUNDO ");
        // trim drops the trailing space. With none of these eight bits set the result is empty,
        // and higher bits are ignored.
        return sb.toString().trim();
    }

    /**
     * Human-readable flags
     */
    public static String describeFlags(int flags) {
        return Types.flagsToString(flags);
    }

    /**
     * Format byte size as human-readable (KB, MB, GB)
     */
    public static String formatSize(long bytes) {
        // Negative sizes also land here. String.format uses the default locale, so the decimal
        // separator may vary; 1536 gives "1.50 KB" in an English locale.
        if (bytes < 1024) {
            return bytes + " bytes";
        } else if (bytes < 1024 * 1024) {
            return String.format("%.2f KB", bytes / 1024.0);
        } else if (bytes < 1024L * 1024 * 1024) {
            return String.format("%.2f MB", bytes / (1024.0 * 1024));
        } else {
            return String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024));
        }
    }

    /**
     * Boolean to Yes/No string
     */
    public static String yesNo(boolean value) {
        // The leading space makes both results three characters wide.
        return value ? "Yes" : " No";
    }

    /**
     * Boolean to Y/N string
     */
    public static String yOrN(boolean value) {
        return value ? "Y" : "N";
    }
}
