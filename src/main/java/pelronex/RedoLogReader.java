/*
 * Gives random access to a redo log's blocks. open checks block 0's file type and its magic in
 * either byte order, sets the shared EndianReader's byte order, takes the block size, and then
 * reads block 1 as the header. All later reads use that block size. validateBlock checks a block
 * against its own number, its checksum and the header's sequence. The EndianReader handed to
 * callers is configured by open and readHeader, so open must run before any other call.
 */
package pelronex;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Opens a redo log file, finds its byte order and block size in block 0 and reads its blocks.
 */
public class RedoLogReader implements AutoCloseable {

    /**
     * Read big-endian from block 0: an exact match means a big-endian file, and a byte-reversed
     * match means little-endian.
     */
    private static final int MAGIC = 0x7A7B7C7D;

    private RandomAccessFile file;
    private String path;
    private final EndianReader env = new EndianReader();
    private LogHeader header;
    /**
     * Default until open reads the real block size from block 0.
     */
    private int blockSize = 512;
    private long fileSize;

    /** The outcome of checking one block's header and checksum. */
    public static class BlockCheck {
        /**
         * All false by default; validateBlock sets at most one of valid and stale.
         */
        boolean empty, valid, stale;
        int blockNumber, sequence;
        /**
         * Stays "OK" only for a valid block; every other outcome replaces it with the reason.
         */
        String message = "OK";

        public boolean isEmpty() {
            return empty;
        }

        public boolean isValid() {
            return valid;
        }

        /** Valid apart from carrying another log's sequence: old data, the normal end of redo. */
        public boolean isStale() {
            return stale;
        }

        public int getBlockNumber() {
            return blockNumber;
        }

        public int getSequence() {
            return sequence;
        }

        public String getMessage() {
            return message;
        }
    }

    /** Opens the file and reads block 0 and the log header; a file that is not a redo log fails. */
    public void open(String path) throws LogException {
        this.path = path;
        try {
            file = new RandomAccessFile(path, "r");
            fileSize = file.length();
        } catch (IOException e) {
            throw new LogException("Cannot open " + path + ": " + e.getMessage(), e);
        }
        // Only 512 bytes are read at first, enough for the fields at offsets 20 and 28 while the
        // real block size is still unknown.
        byte[] b0 = new byte[512];
        // A file under 1024 bytes is too small to hold even two 512-byte blocks.
        if (fileSize < 1024) {
            throw new LogException("Not a redo log: " + path + " is only " + fileSize + " bytes");
        }
        read(0, b0);
        int magic = (int) EndianReader.readUIntBE(b0, 28);
        // Byte 1 must be 0x22 and the magic must match in either byte order; a rejected file's
        // message shows both values.
        if (b0[1] != 0x22 || (magic != MAGIC && Integer.reverseBytes(magic) != MAGIC)) {
            throw new LogException(String.format("Not a redo log: %s (file type 0x%02x, magic 0x%08x)",
                    path, b0[1] & 0xFF, magic));
        }
        // Must come before the next line, because readUIntAuto reads in the byte order set here.
        env.setBigEndian(magic == MAGIC);
        blockSize = (int) env.readUIntAuto(b0, 20);
        // Only 512, 1024 and 4096 are accepted, so a value such as 0 never reaches getTotalBlocks
        // as a divisor.
        if (blockSize != 512 && blockSize != 1024 && blockSize != 4096) {
            throw new LogException("Not a redo log: " + path + " has block size " + blockSize);
        }
        readHeader();
    }

    /** Reads block 1 into the header; an invalid block 1 gives a header that says why. */
    public LogHeader readHeader() throws LogException {
        byte[] b1 = readBlock(1);
        // Block 0 is read again at full block size for the value at offset 24 that LogHeader
        // receives.
        header = new LogHeader(env, b1, blockSize, env.readUIntAuto(readBlock(0), 24));
        // The header's version goes into the shared EndianReader before block 1 is validated.
        env.setVersion(header.version);
        // A failed check does not throw; the reason goes into validationMessage and the header is
        // still returned.
        BlockCheck check = validateBlock(b1, 1);
        if (!check.isValid()) {
            header.validationMessage = "block 1: " + check.getMessage();
        }
        return header;
    }

    public LogHeader getHeader() {
        return header;
    }

    public EndianReader getEnvironment() {
        return env;
    }

    public long getFileSize() {
        return fileSize;
    }

    /** Blocks in the file, block 0 included. */
    public long getTotalBlocks() {
        // Integer division drops a trailing partial block, e.g. 10,000 bytes at 512 gives 19.
        return fileSize / blockSize;
    }

    public byte[] readBlock(int blockNo) throws LogException {
        byte[] b = new byte[blockSize];
        // Widened to long before multiplying, so large block numbers cannot overflow the int
        // offset.
        read((long) blockNo * blockSize, b);
        return b;
    }

    private void read(long pos, byte[] b) throws LogException {
        try {
            // A file too short for the requested block makes readFully throw EOFException, which
            // is rethrown as a LogException.
            file.seek(pos);
            file.readFully(b);
        } catch (IOException e) {
            throw new LogException("Cannot read " + path + " at byte " + pos + ": " + e.getMessage(), e);
        }
    }

    /**
     * A block is valid when it starts 01 22, carries its own number and the log's sequence, and
     * the XOR of all its 16-bit words is 0. An all-zero block is empty.
     */
    public BlockCheck validateBlock(byte[] block, int blockNo) {
        BlockCheck c = new BlockCheck();
        // Number and sequence are read before any check, so they are filled even for empty or
        // invalid blocks.
        c.blockNumber = (int) env.readUIntAuto(block, 4);
        c.sequence = (int) env.readUIntAuto(block, 8);
        c.empty = true;
        for (byte x : block) {
            if (x != 0) {
                c.empty = false;
                break;
            }
        }
        int stored = env.readUShortAuto(block, 14);
        int computed = env.checksum(block, block.length);
        // The checks run in order and the first one that fails sets the message; an empty block is
        // reported before its signature or checksum is examined.
        if (c.empty) {
            c.message = "empty block";
        } else if (block[0] != 0x01 || block[1] != 0x22) {
            c.message = String.format("bad block signature %02x %02x", block[0] & 0xFF, block[1] & 0xFF);
        } else if (c.blockNumber != blockNo) {
            c.message = "block number " + c.blockNumber + ", expected " + blockNo;
        } else if (stored != computed) {
            c.message = String.format("bad checksum 0x%04x, expected 0x%04x", stored, computed);
        } else if (header != null && blockNo > 1 && c.sequence != header.sequence) {
            c.stale = true;
            c.message = "sequence " + c.sequence + ", log sequence " + header.sequence;
        } else {
            c.valid = true;
        }
        return c;
    }

    @Override
    public void close() throws LogException {
        try {
            // The file is null if open failed before opening it, and close then does nothing.
            if (file != null) {
                file.close();
            }
        } catch (IOException e) {
            throw new LogException("Cannot close " + path + ": " + e.getMessage(), e);
        }
    }
}
