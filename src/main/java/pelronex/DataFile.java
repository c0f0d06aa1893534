/*
 * Opens a datafile, settles its byte order and block size from blocks 0 and 1, and then hands out
 * checked data blocks and whole rows. The constructor runs open once, and open fills the public
 * header fields that check, readBlock and the address arithmetic depend on, so no other method
 * works until it succeeds. readRow follows a row's pieces through block(), which finds the owning
 * file in tablespaceFiles and goes back through dataBlock and check. Every read uses one
 * synchronized seek-and-read on a shared RandomAccessFile.
 */
package pelronex;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An Oracle datafile read block by block: block 0 gives the
 * byte order, block size and count, block 1 the file, tablespace and database. Data blocks that
 * fail the checksum, tail or address check are reported and skipped. Rows are read whole:
 * chained and migrated pieces are followed by rowid, member rows of a cluster get their key
 * row's columns in front.
 */
public class DataFile implements Closeable {
    private static final Logger logger = LoggerFactory.getLogger(DataFile.class);
    /**
     * Upper bound on the pieces followed for one row, so a rowid cycle in damaged blocks ends in
     * an error instead of looping forever.
     */
    private static final int MAX_CHAIN = 4096;

    public final String path;
    public boolean bigEndian;
    public int blockSize;
    public long blockCount;
    public long dbid;
    public String dbName;
    /** Relative file number: the file part of every block address in this file. */
    public int rFile;
    public int tablespaceNo;
    public String tablespaceName;
    /** Files of this tablespace; rowids of chained pieces may point into any of them. */
    public List<DataFile> tablespaceFiles = List.of(this);

    private final RandomAccessFile raf;
    private final EndianReader er = new EndianReader();

    /** Visits one row: its block, its row directory slot and its columns (null = SQL NULL). */
    public interface RowConsumer {
        void accept(DataBlock block, int slot, byte[][] columns) throws Exception;
    }

    /**
     * Opens a datafile. The byte-order mark of block 0 decides the byte order; without it the
     * order whose block 1 looks right wins, trying big-endian first when preferBigEndian is set.
     */
    public DataFile(String path, boolean preferBigEndian) throws IOException {
        this.path = path;
        File file = new File(path);
        if (!file.isFile()) throw new FileNotFoundException("Datafile not found: " + path);
        raf = new RandomAccessFile(file, "r");
        try {
            open(preferBigEndian);
        } catch (IOException | RuntimeException e) {
            // On any failure the file handle is closed. A runtime error, such as an out-of-range
            // read caused by a garbage size, becomes an IOException that names the path, while an
            // IOException passes through unchanged.
            raf.close();
            throw e instanceof IOException io ? io : new IOException("Not an Oracle datafile: " + path, e);
        }
    }

    private void open(boolean preferBigEndian) throws IOException {
        IOException notDatafile = new IOException("Not an Oracle datafile: " + path);
        if (raf.length() < 1024) throw notDatafile;
        byte[] b0 = read(0, 32);
        // The mark is always read little-endian, so a little-endian file shows 0x7A7B7C7D and a
        // big-endian one shows the byte-swapped value. Either value fixes the order and leaves a
        // single candidate for the loop.
        long mark = EndianReader.readUIntLE(b0, 28);
        List<Integer> sizes = BlockLayout.defaultLayout().getBlockSizes();
        List<ByteOrder> orders = new ArrayList<>(BlockLayout.defaultLayout().getByteOrders());
        if (preferBigEndian) java.util.Collections.reverse(orders);
        if (mark == 0x7A7B7C7DL || mark == 0x7D7C7B7AL) {
            orders = List.of(mark == 0x7A7B7C7DL ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        }
        byte[] b1 = null;
        for (ByteOrder order : orders) {
            er.setBigEndian(order == ByteOrder.BIG_ENDIAN);
            // Each candidate order reads the block size at offset 20 of block 0. The size must be
            // one of the layout's sizes, and the file must be long enough to hold blocks 0 and 1.
            long size = er.readUIntAuto(b0, 20);
            if (!sizes.contains((int) size) || raf.length() < 2 * size) continue;
            byte[] b = read(size, (int) size);
            long bs1 = er.readUIntAuto(b, 48);
            // Block 1 is accepted only when the block part of its address is 1 and its value at
            // offset 48 lies in 2048..32768. The first order that passes both tests wins.
            if ((er.readUIntAuto(b, 4) & 0x3FFFFF) == 1 && bs1 >= 2048 && bs1 <= 32768) {
                b1 = b;
                blockSize = (int) size;
                break;
            }
        }
        // If no order passes, or the type bytes are not 0 in block 0 and 0x0B in block 1, the file
        // is rejected.
        if (b1 == null || b0[0] != 0 || b1[0] != 0x0B) throw notDatafile;
        bigEndian = er.isBigEndian();
        if (preferBigEndian != bigEndian) logger.info("{}: byte order is {}-endian", path, bigEndian ? "big" : "little");
        // rFile must be set before check(b1, 1) runs, because check compares the file part of
        // block 1's address against it.
        rFile = (int) er.readUIntAuto(b1, 368);
        String bad = check(b1, 1);
        if (bad != null) throw new IOException("Not an Oracle datafile: " + path + " (block 1: " + bad + ")");
        // The header's count is capped by the real length, and block 0 is not counted. For
        // example, 8192-byte blocks in an 819200-byte file give 100 - 1 = 99, so blocks 1 to 99
        // are readable.
        blockCount = Math.min(er.readUIntAuto(b0, 24), raf.length() / blockSize - 1);
        dbid = er.readUIntAuto(b1, 28);
        dbName = text(b1, 32, 8);
        tablespaceNo = (int) er.readUIntAuto(b1, 332);
        // The stored name length at offset 336 is capped at 30 bytes.
        tablespaceName = text(b1, 338, Math.min(30, er.readUShortAuto(b1, 336)));
    }

    private static String text(byte[] b, int off, int len) {
        // Trailing NUL bytes and spaces of fixed-width header fields are stripped.
        return new String(b, off, len, java.nio.charset.StandardCharsets.US_ASCII).replaceAll("[\\x00 ]+$", "");
    }

    /**
     * Synchronized because seek and readFully share one file pointer, and interleaved calls would
     * read at each other's position.
     */
    private synchronized byte[] read(long pos, int len) throws IOException {
        byte[] b = new byte[len];
        raf.seek(pos);
        raf.readFully(b);
        return b;
    }

    /** Raw bytes of block n, unchecked. */
    public byte[] readBlock(long n) throws IOException {
        return read(n * blockSize, blockSize);
    }

    /**
     * Checks block n's header: format (low nibble 2), address (this file, block n), tail
     * (low SCN half, type, seq) and, when flag 0x04 is set, the XOR of all 16-bit words being 0.
     * Returns null when the block is sound, else the reason.
     */
    public String check(byte[] b, long n) {
        if ((b[1] & 0x0F) != 2) return "bad format byte";
        long rdba = er.readUIntAuto(b, 4);
        // The file number sits above the low 22 bits and the block number in them. For example,
        // 0x00400002 is file 1, block 2.
        if ((rdba >>> 22) != rFile || (rdba & 0x3FFFFF) != n) {
            return String.format("address 0x%08X does not match file %d block %d", rdba, rFile, n);
        }
        // Example: a word of 0x12345678 at offset 8, type 0x06 and 0x01 at offset 14 give
        // 0x56780601, which must equal the block's last four bytes.
        long tail = (er.readUIntAuto(b, 8) & 0xFFFF) << 16 | (b[0] & 0xFF) << 8 | (b[14] & 0xFF);
        if (er.readUIntAuto(b, blockSize - 4) != tail) return "tail mismatch";
        if ((b[15] & 0x04) != 0) {
            int x = 0;
            // Words are read little-endian whatever the order. Swapping the bytes of every word
            // does not change whether their XOR is zero, so the test holds for both orders.
            for (int i = 0; i < blockSize; i += 2) x ^= EndianReader.readUShortLE(b, i);
            if (x != 0) return "checksum mismatch";
        }
        return null;
    }

    /**
     * Block n as a table or cluster data block, or null when it is none (other block types
     * and index blocks are skipped silently; damaged blocks are reported).
     */
    public DataBlock dataBlock(long n) throws IOException {
        byte[] b = readBlock(n);
        // Blocks whose type byte is not 0x06 return null before any check, so they are never
        // reported.
        if (b[0] != 0x06) return null;
        String bad = check(b, n);
        if (bad == null) {
            // A sound block with a value other than 1 at offset 20 returns null without a warning.
            // Only failed checks and parse failures reach the log.
            if (b[20] != 1) return null;
            DataBlock blk = DataBlock.parse(b, n, er, blockSize);
            if (blk != null) return blk;
            bad = "bad data header";
        }
        logger.warn("{}: block {} skipped: {}", path, n, bad);
        return null;
    }

    /**
     * Rows of table tableNo (0: heap table or cluster keys) in one block. A row that cannot be read
     * whole is reported and skipped.
     */
    public void forEachRow(DataBlock blk, int tableNo, RowConsumer c) throws Exception {
        // A table number beyond the block's table directory yields no rows.
        if (tableNo >= blk.ntab) return;
        for (int s = blk.tabFirst[tableNo], end = s + blk.tabCount[tableNo]; s < end; s++) {
            byte[][] row;
            try {
                // Only errors from reading the row are caught and logged. Exceptions thrown by the
                // consumer propagate to the caller.
                row = readRow(blk, s);
            } catch (IOException | RuntimeException e) {
                logger.warn("{}: block {} slot {} skipped: {}", path, blk.blockNo, s, e.getMessage());
                continue;
            }
            if (row != null) c.accept(blk, s, row);
        }
    }

    /**
     * Columns of the row whose head piece is at this slot, or null when the slot holds none
     * (unused, deleted, or a piece reached only by rowid). Trailing NULL columns are not stored,
     * so the array may be shorter than the table.
     */
    public byte[][] readRow(DataBlock blk, int slot) throws IOException {
        DataBlock.Piece p = blk.piece(slot);
        if (p == null || p.has(DataBlock.D) || !p.has(DataBlock.H)) return null;
        List<byte[]> cols = new ArrayList<>();
        if (p.has(DataBlock.C)) {
            // The key row is read recursively from table 0, at the key index the piece names. A
            // missing key fails the whole row.
            byte[][] key = readRow(blk, blk.tabFirst[0] + p.cki);
            if (key == null) throw new IOException("cluster key row " + p.cki + " missing");
            cols.addAll(List.of(key));
        }
        for (int hops = 0; ; hops++) {
            int i = 0;
            // P: the first column continues the previous piece's last one.
            if (p.has(DataBlock.P) && !cols.isEmpty() && p.cols.length > 0) {
                // Example: a last column "AB" followed by this piece's first column "CD" becomes
                // "ABCD", and the rest of the piece's columns are appended after it.
                byte[] prev = cols.get(cols.size() - 1), next = p.cols[i++];
                byte[] joined = java.util.Arrays.copyOf(prev, prev.length + next.length);
                System.arraycopy(next, 0, joined, prev.length, next.length);
                cols.set(cols.size() - 1, joined);
            }
            while (i < p.cols.length) cols.add(p.cols[i++]);
            if (p.has(DataBlock.L)) break;
            if (hops >= MAX_CHAIN) throw new IOException("row chain too long");
            // The next rowid holds the block address above the low 16 bits and the slot in them.
            // For example, 0x0040000A0003 is file 1, block 10, slot 3.
            long dba = p.nrid >>> 16;
            int next = (int) (p.nrid & 0xFFFF);
            blk = block(dba);
            p = blk == null ? null : blk.piece(next);
            // The piece cannot be found when its file is not in tablespaceFiles, or its block is
            // past the file's end or is not a data block. Either way the whole row fails.
            if (p == null) throw new IOException("next piece " + (dba >>> 22) + "." + (dba & 0x3FFFFF) + "." + next + " missing");
        }
        return cols.toArray(byte[][]::new);
    }

    private DataBlock block(long dba) throws IOException {
        long n = dba & 0x3FFFFF;
        for (DataFile df : tablespaceFiles) {
            // A block number above a file's blockCount is treated as absent rather than read past
            // the end.
            if (df.rFile == (dba >>> 22) && n <= df.blockCount) return df.dataBlock(n);
        }
        return null;
    }

    @Override
    public void close() throws IOException {
        raf.close();
    }
}
