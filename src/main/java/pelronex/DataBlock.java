/*
 * Parses one data block's headers and hands out decoded row pieces by slot. parse finds the data
 * header and checks that it is consistent. The constructor then reads the table directory, walks
 * the free chain and records each slot's absolute piece offset. piece decodes the bytes at that
 * offset into a flag byte, cluster key index, next-piece rowid and column byte arrays. Header
 * integers go through the EndianReader; rowids and two-byte column lengths are read big-endian.
 */
package pelronex;

import java.util.Arrays;

/**
 * A table or cluster data block: the data object id of the
 * transaction header, the table and row directories of the data header, and its row pieces.
 */
public final class DataBlock {
    /** Row piece flags: cluster key, cluster member, head, deleted, first, last, continues previous. */
    public static final int K = 0x80, C = 0x40, H = 0x20, D = 0x10, F = 0x08, L = 0x04, P = 0x02;

    public final byte[] bytes;
    public final long blockNo;
    public final long dataObjId;
    public final int ntab;
    public final int nrow;
    /** Table t owns row directory entries tabFirst[t] .. tabFirst[t] + tabCount[t] - 1. */
    public final int[] tabFirst;
    public final int[] tabCount;
    /** Absolute offset of each row directory entry's piece, -1 for an unused entry. */
    private final int[] offsets;

    /**
     * Parses the headers, or returns null when they do not fit. The data header is at 44 + 24 x ITL
     * count, plus 8 in ASSM blocks: the ASSM flag (0x20) chooses the offset, and when its
     * free-space-begin check fails, the other offset is tried.
     */
    static DataBlock parse(byte[] b, long n, EndianReader er, int blockSize) {
        // The ITL count at 36 is read signed. For example, 2 ITLs give base 92, so an ASSM block
        // tries the header at 100 and then 92. A base below 68 means fewer than one ITL entry and
        // is rejected below.
        int base = 44 + 24 * (short) er.readUShortAuto(b, 36);
        boolean assm = (b[38] & 0x20) != 0;
        for (int k : assm ? new int[] {base + 8, base} : new int[] {base, base + 8}) {
            // Offsets with no room for the 14-byte header before the block's last 4 bytes are
            // skipped.
            if (base < 68 || k + 14 > blockSize - 4) continue;
            int ntab = b[k + 1] & 0xFF;
            int nrow = (short) er.readUShortAuto(b, k + 2);
            int fsbo = (short) er.readUShortAuto(b, k + 6);
            // A real header's free-space begin equals the end of its directories: 14 fixed bytes,
            // 4 per table and 2 per row, so 1 table and 10 rows need 38.
            if (ntab >= 1 && nrow >= 0 && fsbo == 14 + 4 * ntab + 2 * nrow && k + fsbo <= blockSize - 4) {
                return new DataBlock(b, n, er, blockSize, k, ntab, nrow);
            }
        }
        return null;
    }

    private DataBlock(byte[] b, long n, EndianReader er, int blockSize, int k, int ntab, int nrow) {
        bytes = b;
        blockNo = n;
        dataObjId = er.readUIntAuto(b, 24);
        this.ntab = ntab;
        this.nrow = nrow;
        tabFirst = new int[ntab];
        tabCount = new int[ntab];
        for (int t = 0; t < ntab; t++) {
            tabFirst[t] = (short) er.readUShortAuto(b, k + 14 + 4 * t);
            tabCount[t] = (short) er.readUShortAuto(b, k + 16 + 4 * t);
        }
        int dir = k + 14 + 4 * ntab;
        // Entries on the free chain (from frre, each holding the next free index) are unused,
        // as are entries pointing outside [fseo, tsiz).
        boolean[] free = new boolean[nrow];
        // The !free[f] test stops a chain that loops, and a negative or out-of-range next index
        // ends it.
        for (int f = (short) er.readUShortAuto(b, k + 4); f >= 0 && f < nrow && !free[f]; ) {
            free[f] = true;
            f = (short) er.readUShortAuto(b, dir + 2 * f);
        }
        int fseo = (short) er.readUShortAuto(b, k + 8), tsiz = blockSize - 4 - k;
        offsets = new int[nrow];
        for (int i = 0; i < nrow; i++) {
            int off = (short) er.readUShortAuto(b, dir + 2 * i);
            // Entry offsets are relative to the data header, so k is added: a header at 100 and an
            // entry of 7000 give 7100.
            offsets[i] = free[i] || off < fseo || off >= tsiz ? -1 : k + off;
        }
    }

    /** The row piece at a row directory slot, or null when the slot is unused. */
    public Piece piece(int slot) {
        // A new Piece is decoded on every call; nothing is cached.
        return slot < 0 || slot >= nrow || offsets[slot] < 0 ? null : new Piece(bytes, offsets[slot]);
    }

    /** One row piece; nrid is (dba << 16 | slot), -1 when absent. */
    public static final class Piece {
        public final int flag;
        public int cki;
        public long nrid = -1;
        /** Column bytes of this piece; null for SQL NULL. */
        public byte[][] cols = new byte[0][];

        Piece(byte[] b, int off) {
            flag = b[off] & 0xFF;
            // A deleted piece keeps only its flag: cols stays empty and nrid stays -1.
            if (has(D)) return;
            int cc = b[off + 2] & 0xFF, p = off + 3;
            if (has(C)) cki = b[p++] & 0xFF;
            // The cluster key piece's 16 bytes are skipped unread.
            if (has(K)) p += 16;
            // A migrated row's body (F without H) holds its head's rowid, not needed to read it.
            if (has(F) && !has(H)) p += 6;
            // Without L the row continues in another piece, whose 6-byte rowid comes before the
            // columns.
            if (!has(L)) {
                nrid = rowid(b, p);
                p += 6;
            }
            cols = new byte[cc][];
            for (int i = 0; i < cc; i++) {
                // Length byte: 0..250 data bytes, 254 a two-byte length follows, 255 NULL.
                int len = b[p++] & 0xFF;
                // A NULL column leaves cols[i] null and uses only its length byte.
                if (len == 255) continue;
                if (len == 254) {
                    len = ByteUtils.readUShortBE(b, p);
                    p += 2;
                } else if (len > 250) {
                    throw new IllegalStateException("corrupt column length " + len);
                }
                // The block's last 4 bytes are excluded, the same tail the header checks leave
                // out.
                if (p + len > b.length - 4) throw new IllegalStateException("column runs past the block");
                cols[i] = Arrays.copyOfRange(b, p, p + len);
                p += len;
            }
        }

        public boolean has(int bit) {
            return (flag & bit) != 0;
        }

        private static long rowid(byte[] b, int p) {
            // The first two u16s form the block address and the third the slot: bytes 00 01 00 02
            // 00 03 give address 0x00010002, slot 3 and nrid 0x000100020003.
            return (long) ByteUtils.readUShortBE(b, p) << 32 | (long) ByteUtils.readUShortBE(b, p + 2) << 16
                    | ByteUtils.readUShortBE(b, p + 4);
        }
    }
}
