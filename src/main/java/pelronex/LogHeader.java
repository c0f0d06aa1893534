/*
 * Decodes block 1 of a redo file into the fields that LogParser and the report need. The
 * constructor takes the block size, block count and byte order already found in block 0. It reads
 * each field at a fixed offset through EndianReader, clamps NAB to the file, and records the first
 * reason the header cannot be used. isValid then lets callers refuse the file before any redo
 * block is read.
 */
package pelronex;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;

/**
 * The log header in block 1 of a redo file, with the block size and count of block 0.
 */
public class LogHeader {

    int blockSize;
    long blockCount;
    int sequence;
    int version;
    long dbId;
    String databaseName;
    long activationId;
    long nab;
    long resetlogsCount;
    Scn resetlogsScn;
    int thread;
    Scn firstScn;
    long firstTime;
    Scn nextScn;
    long nextTime;
    boolean bigEndian;
    /**
     * Stays "OK" unless a check in the constructor fails; isValid compares against exactly this
     * text.
     */
    String validationMessage = "OK";

    /** Reads block 1; block 0 has already given the size, count and byte order. */
    LogHeader(EndianReader env, byte[] b, int blockSize, long blockCount) {
        this.blockSize = blockSize;
        this.blockCount = blockCount;
        // The byte order comes from the reader, so every readUIntAuto, readUShortAuto and readScn
        // below follows it.
        bigEndian = env.isBigEndian();
        sequence = (int) env.readUIntAuto(b, 8);
        version = (int) env.readUIntAuto(b, 20);
        dbId = env.readUIntAuto(b, 24);
        // The name takes 8 bytes of ASCII; NUL padding becomes spaces, which trim then removes at
        // both ends.
        databaseName = new String(b, 28, 8, StandardCharsets.US_ASCII).replace('\0', ' ').trim();
        activationId = env.readUIntAuto(b, 52);
        nab = env.readUIntAuto(b, 156);
        // A missing or impossible NAB means the whole file.
        if (nab == 0 || nab > blockCount + 1) {
            // For example, with 1000 blocks a NAB of 0 or 5000 becomes 1001, so the parser reads
            // through the last block.
            nab = blockCount + 1;
        }
        resetlogsCount = env.readUIntAuto(b, 160);
        resetlogsScn = env.readScn(b, 164);
        thread = env.readUShortAuto(b, 176);
        firstScn = env.readScn(b, 180);
        firstTime = env.readUIntAuto(b, 188);
        nextScn = env.readScn(b, 192);
        nextTime = env.readUIntAuto(b, 200);
        // The version is checked first, so a bad version hides a block size mismatch; only one
        // reason is ever kept.
        if (!Types.isValid(version)) {
            validationMessage = String.format("unsupported compatibility version 0x%08x", version);
        } else if (env.readUIntAuto(b, 44) != blockSize) {
            // The block size at offset 44 must equal the size taken from block 0; the value is
            // read a second time to build the message.
            validationMessage = "block size " + env.readUIntAuto(b, 44) + " differs from the file's " + blockSize;
        }
    }

    /**
     * Converts Oracle redo time (seconds counted in 31-day months from 1988-01-01 00:00:00) to a
     * local date-time.
     */
    public static LocalDateTime toLocalDateTime(long v) {
        // The value is split from the smallest unit up; every month counts as 31 days, and the
        // remainder is years after 1988.
        int ss = (int) (v % 60);
        v /= 60;
        int mi = (int) (v % 60);
        v /= 60;
        int hh = (int) (v % 24);
        v /= 24;
        // For example, v = 2678400 is exactly 31 days: dd = 31 % 31 + 1 = 1, then mm = 2, which
        // gives the first second of February 1988. v = 0 gives the start of 1988.
        int dd = (int) (v % 31) + 1;
        v /= 31;
        int mm = (int) (v % 12) + 1;
        return LocalDateTime.of((int) (v / 12) + 1988, mm, dd, hh, mi, ss);
    }

    public boolean isValid() {
        // The constant comes first in the comparison, so a null message would still give false.
        return "OK".equals(validationMessage);
    }

    public String getValidationMessage() {
        return validationMessage;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public int getBlockSize() {
        return blockSize;
    }

    public long getBlockCount() {
        return blockCount;
    }

    public Scn getFirstScn() {
        return firstScn;
    }

    public Scn getNextScn() {
        return nextScn;
    }

    public int getSequence() {
        return sequence;
    }

    public int getThread() {
        return thread;
    }

    /** The first block after the redo: records lie in blocks 2 to NAB - 1. */
    public long getNab() {
        return nab;
    }

    @Override
    public String toString() {
        return String.format("  Database:      %s (dbid %d)%n  Version:       %s (0x%08x)%n  Byte order:    %s%n"
                        + "  Thread:        %d%n  Sequence:      %d%n  Block size:    %d%n  Block count:   %d%n"
                        + "  NAB:           %d%n  Activation:    0x%08x%n  Resetlogs:     %d at SCN %s%n"
                        + "  First SCN:     %s at %s%n  Next SCN:      %s at %s%n  Valid:         %s",
                databaseName, dbId, Types.versionName(version), version, bigEndian ? "big-endian" : "little-endian",
                thread, sequence, blockSize, blockCount, nab, activationId, resetlogsCount, resetlogsScn,
                firstScn, RedoFormat.formatDateTime(firstTime), nextScn, RedoFormat.formatDateTime(nextTime),
                validationMessage);
    }
}
