/*
 * Builds datafile images in memory and writes them as one file: block 0, a file header in block 1,
 * then one block per Blk, each laid out by data() and finished by seal(). Callers fill Blk objects
 * through block(), the row helpers and the heap and cluster packers, and nothing is laid out until
 * write(). Because of that, assm is captured when each block is created, but checksum is read only
 * at write time. The dictionary helpers only collect OBJ$, USER$, TAB$ and COL$ rows, which
 * writeDictionary turns into blocks. Static encoders produce column values in their stored
 * formats.
 */
package pelronex;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes small datafiles: block 0 and 1, then data blocks (block 2 on) holding heap rows, cluster
 * key and member rows, chained and migrated rows, with checksums, in either byte order. The
 * dictionary methods add SYSTEM's OBJ$, USER$, TAB$ and COL$ rows.
 */
final class DatafileWriter {
    static final int BS = 8192;
    /**
     * Written into every block header and transaction header; seal() copies its low 16 bits into
     * the tail.
     */
    static final int SCN = 0x00123456;
    final int rfile;
    final int ts;
    final String tsName;
    final String dbName;
    /**
     * Selects big-endian fields; rowids from rid() are big-endian in either case.
     */
    final boolean big;
    /** ASSM blocks: ktbbh flag 0x20, data header 8 bytes later. */
    boolean assm;
    /**
     * Read by header() during write(), so it applies to every block of the next write.
     */
    boolean checksum = true;
    /** Blocks 2 on; null writes an unformatted block. */
    final List<Blk> blocks = new ArrayList<>();
    /**
     * Full dictionary rows gathered by user(), obj(), tab() and col(); they become blocks only in
     * writeDictionary().
     */
    final List<byte[][]> objRows = new ArrayList<>(), userRows = new ArrayList<>();
    final List<byte[][]> tabRows = new ArrayList<>(), colRows = new ArrayList<>();

    DatafileWriter(int rfile, int ts, String tsName, String dbName, boolean big) {
        this.rfile = rfile;
        this.ts = ts;
        this.tsName = tsName;
        this.dbName = dbName;
        this.big = big;
    }

    /** A new empty data block of data object objd with ntab tables, at the next block number. */
    Blk block(int objd, int ntab) {
        // Blocks 0 and 1 are headers, so a block's number is its list index plus 2 and write()
        // places it at no * BS.
        Blk b = new Blk(blocks.size() + 2, objd, ntab, assm);
        blocks.add(b);
        return b;
    }

    /**
     * Pieces are kept in row-directory slot order, and tabOf gives each piece's table.
     */
    final class Blk {
        final int no, objd, ntab;
        /**
         * Copied from the writer at creation, so later changes to the writer's flag affect only
         * new blocks.
         */
        final boolean assm;
        final List<Integer> tabOf = new ArrayList<>();
        final List<byte[]> pieces = new ArrayList<>();

        Blk(int no, int objd, int ntab, boolean assm) {
            this.no = no;
            this.objd = objd;
            this.ntab = ntab;
            this.assm = assm;
        }

        /**
         * Offset of the data header; row-directory entries are offsets from it.
         */
        int k() {
            return 92 + (assm ? 8 : 0);
        }

        /** Bytes left for one more piece of this size (directory entry included); negative: no room. */
        int room(int size) {
            int used = pieces.stream().mapToInt(p -> p.length + 2).sum();
            // Subtracts the 4-byte tail, 14 fixed header bytes, 4 bytes per table, existing pieces
            // with their 2-byte slots, and the new slot. Example: an empty one-table non-ASSM
            // block gives 8192 - 4 - 92 - 14 - 4 - 2 = 8076 minus size, so a 6-byte piece leaves
            // 8070, the free space data() records.
            return BS - 4 - k() - 14 - 4 * ntab - used - 2 - size;
        }

        long rowid(int slot) {
            // Packs the file number above a 22-bit block number, then a 16-bit slot; rid() keeps
            // the low six bytes.
            return ((long) rfile << 22 | no) << 16 | slot;
        }

        int next() {
            return pieces.size();
        }

        /** Adds a piece to table t (tables in ascending order) and returns its row directory slot. */
        int add(int t, int flag, int cki, long hrid, long nrid, byte[]... cols) {
            // data() gives each table the range from its first to its last piece, so one table's
            // pieces must be contiguous; a lower table after a higher one is refused.
            if (!tabOf.isEmpty() && tabOf.get(tabOf.size() - 1) > t) throw new IllegalStateException("table order");
            tabOf.add(t);
            pieces.add(piece(flag, cki, hrid, nrid, cols));
            return pieces.size() - 1;
        }

        int row(byte[]... cols) {
            // Flag 0x2C includes 0x04, so trailing NULLs are dropped and no next rowid is written.
            return add(0, 0x2C, 0, -1, -1, cols);
        }

        int key(byte[]... cols) {
            // 0x80 makes piece() add 16 zero bytes after the column count.
            return add(0, 0xAC, 0, -1, -1, cols);
        }

        int member(int t, int cki, byte[]... cols) {
            // 0x40 adds the byte cki, which emit() sets to the slot of the member's key row.
            return add(t, 0x6C, cki, -1, -1, cols);
        }
    }

    /** Row piece bytes; trailing NULLs are dropped from last pieces. */
    static byte[] piece(int flag, int cki, long hrid, long nrid, byte[]... cols) {
        // cc is written as a single byte.
        int cc = cols.length;
        while ((flag & 0x04) != 0 && cc > 0 && cols[cc - 1] == null) cc--;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(flag);
        o.write(0);
        // A 0x10 piece is only the flag and lock bytes, with no count or columns.
        if ((flag & 0x10) != 0) return o.toByteArray();
        o.write(cc);
        if ((flag & 0x40) != 0) o.write(cki);
        if ((flag & 0x80) != 0) o.writeBytes(new byte[16]);
        // A head rowid follows only when 0x08 is set without 0x20, as in a migrated row's body.
        if ((flag & 0x28) == 0x08) o.writeBytes(rid(hrid));
        // A next rowid follows unless the piece is a last piece (0x04).
        if ((flag & 0x04) == 0) o.writeBytes(rid(nrid));
        for (int i = 0; i < cc; i++) {
            byte[] c = cols[i];
            if (c == null) {
                // NULL inside a piece is the single length byte 255; only trailing NULLs of last
                // pieces are omitted.
                o.write(255);
                continue;
            }
            // Lengths up to 250 take one byte; longer ones take 254, the high byte, then the low
            // byte. Example: 300 bytes give 254, 1, 44.
            if (c.length > 250) {
                o.write(254);
                o.write(c.length >> 8);
            }
            o.write(c.length);
            o.writeBytes(c);
        }
        return o.toByteArray();
    }

    private static byte[] rid(long r) {
        // ByteBuffer.allocate starts big-endian, so keeping bytes 2 to 7 yields a 6-byte
        // big-endian rowid in either file byte order.
        return Arrays.copyOfRange(ByteBuffer.allocate(8).putLong(r).array(), 2, 8);
    }

    /** A row split after column split: head piece in a, last piece in b. */
    void chained(Blk a, Blk b, int split, byte[]... cols) {
        // The tail is added first so its slot is known for the head's next rowid; only the tail
        // has 0x04, so only it drops trailing NULLs.
        int tail = b.add(0, 0x04, 0, -1, -1, Arrays.copyOfRange(cols, split, cols.length));
        a.add(0, 0x28, 0, -1, b.rowid(tail), Arrays.copyOf(cols, split));
    }

    /** A migrated row: head in a (no columns), body in b with the head's rowid. */
    void migrated(Blk a, Blk b, byte[]... cols) {
        // Slots are taken before either add; in a single block the head takes the next slot and
        // the body the one after.
        int head = a.next(), body = b.next() + (a == b ? 1 : 0);
        // Flag 0x20 lacks 0x04, so the head stores the body's rowid and no columns.
        a.add(0, 0x20, 0, -1, b.rowid(body), new byte[0][]);
        b.add(0, 0x0C, 0, a.rowid(head), -1, cols);
    }

    /** Rows of a heap segment, as many blocks as they need. */
    void heap(int objd, List<byte[][]> rows) {
        Blk b = block(objd, 1);
        for (byte[][] r : rows) {
            // Each row is measured as a piece, and a new block starts when it will not fit with
            // its slot; an empty list still yields one empty block.
            if (b.room(piece(0x2C, 0, -1, -1, r).length) < 0) b = block(objd, 1);
            b.row(r);
        }
    }

    /**
     * A cluster segment: tables.get(t - 1) holds full rows of member table t, their first
     * keyCols columns the key. Keys are grouped per block: key rows, then each table's rows.
     */
    void cluster(int objd, int ntab, int keyCols, List<List<byte[][]>> tables) {
        // Groups are keyed by the text of the key columns' bytes, so equal keys share a group, and
        // LinkedHashMap keeps first-seen order.
        Map<String, List<byte[][]>[]> groups = new LinkedHashMap<>();
        for (int t = 1; t < ntab; t++) {
            // A missing entry at the end of tables counts as an empty member table.
            for (byte[][] r : tables.size() >= t ? tables.get(t - 1) : List.<byte[][]>of()) {
                @SuppressWarnings("unchecked")
                List<byte[][]>[] g = groups.computeIfAbsent(Arrays.deepToString(Arrays.copyOf(r, keyCols)), x -> new List[ntab]);
                // The key is stored once in g[0]; member lists keep only the columns after the
                // key.
                if (g[0] == null) g[0] = List.<byte[][]>of(Arrays.copyOf(r, keyCols));
                if (g[t] == null) g[t] = new ArrayList<>();
                g[t].add(Arrays.copyOfRange(r, keyCols, r.length));
            }
        }
        List<List<byte[][]>[]> inBlock = new ArrayList<>();
        int used = 0;
        for (List<byte[][]>[] g : groups.values()) {
            int size = piece(0xAC, 0, -1, -1, g[0].get(0)).length + 2;
            for (int t = 1; t < ntab; t++) {
                for (byte[][] r : g[t] == null ? List.<byte[][]>of() : g[t]) size += piece(0x6C, 0, -1, -1, r).length + 2;
            }
            // A group is never split. When adding it would pass BS - 200 - 4 * ntab bytes, the
            // block so far is emitted first; with ntab 6 that limit is 7968.
            if (used + size > BS - 200 - 4 * ntab) {
                emit(objd, ntab, inBlock);
                used = 0;
            }
            inBlock.add(g);
            used += size;
        }
        emit(objd, ntab, inBlock);
    }

    private void emit(int objd, int ntab, List<List<byte[][]>[]> groups) {
        if (groups.isEmpty()) return;
        Blk b = block(objd, ntab);
        // Key rows go first, so group i's key is in slot i and its members can name it with cki =
        // i.
        for (List<byte[][]>[] g : groups) b.key(g[0].get(0));
        for (int t = 1; t < ntab; t++) {
            for (int i = 0; i < groups.size(); i++) {
                for (byte[][] r : groups.get(i)[t] == null ? List.<byte[][]>of() : groups.get(i)[t]) b.member(t, i, r);
            }
        }
        // Clears the caller's list so cluster() can reuse it for the next block.
        groups.clear();
    }

    // SYSTEM dictionary rows, full rows with the cluster key first.
    void user(int userNo, String name) {
        userRows.add(new byte[][] {num(userNo), str(name), num(1), null});
    }

    void obj(int obj, Integer dataobj, int owner, String name, int type) {
        byte[] t = date(2024, 1, 2, 3, 4, 5);
        objRows.add(new byte[][] {num(obj), dataobj == null ? null : num(dataobj), num(owner), str(name), num(1), null,
                num(type), t, t, t, num(1)});
    }

    /** A TAB$ row; bobj and tabNo null for a heap table. */
    void tab(int obj, int dataobj, int tsNo, Integer bobj, Integer tabNo, int cols, Integer clucols) {
        tabRows.add(new byte[][] {num(obj), num(dataobj), num(tsNo), num(rfile), num(2), bobj == null ? null : num(bobj),
                tabNo == null ? null : num(tabNo), num(cols), clucols == null ? null : num(clucols)});
    }

    /** A COL$ row stored as SEGCOL# colNo; form 1 gets charset 873 (AL32UTF8), form 2 2000. */
    void col(int obj, int colNo, String name, int type, int length, Integer prec, Integer scale, boolean notNull, int form) {
        colRows.add(new byte[][] {num(obj), num(colNo), num(colNo), num(length), num(0), str(name), num(type), num(length),
                num(0), prec == null ? null : num(prec), scale == null ? null : num(scale), num(notNull ? 1 : 0), null,
                num(colNo), num(0), num(form == 1 ? 873 : form == 2 ? 2000 : 0), num(form)});
    }

    /** SYS and the dictionary's own objects: C_OBJ# 2, TAB$ 4, C_USER# 10, OBJ$ 18, COL$ 21, USER$ 22. */
    void bootstrap() {
        user(0, "SYS");
        obj(2, 2, 0, "C_OBJ#", 3);
        obj(4, 2, 0, "TAB$", 2);
        obj(10, 10, 0, "C_USER#", 3);
        obj(18, 18, 0, "OBJ$", 2);
        obj(21, 2, 0, "COL$", 2);
        obj(22, 10, 0, "USER$", 2);
        // The member numbers here (1 for TAB$ and USER$, 5 for COL$) must match the list positions
        // writeDictionary() uses.
        tab(4, 2, 0, 2, 1, 9, 1);
        tab(18, 18, 0, null, null, 11, null);
        tab(21, 2, 0, 2, 5, 17, 1);
        tab(22, 10, 0, 10, 1, 4, 1);
    }

    /** Writes the dictionary rows: OBJ$ heap, then C_USER# and C_OBJ# clusters. */
    void writeDictionary() {
        heap(18, objRows);
        cluster(10, 3, 1, List.of(userRows));
        // Empty lists at positions 2 to 4 put COL$ rows in member table 5.
        cluster(2, 6, 1, List.of(tabRows, List.of(), List.of(), List.of(), colRows));
    }

    void write(Path path) throws Exception {
        // n is the highest block number; the file holds blocks 0 to n.
        int n = blocks.size() + 1;
        ByteBuffer f = ByteBuffer.allocate((n + 1) * BS).order(big ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        // Block 0 is never passed to seal(), so it has no tail or checksum.
        f.put(1, (byte) 0xA2).putInt(4, 0xFFC00000).putInt(20, BS).putInt(24, n).putInt(28, 0x7A7B7C7D);
        ByteBuffer h = header(0x0B, 1);
        h.putInt(28, 0x1234ABCD).put(32, Arrays.copyOf(dbName.getBytes(StandardCharsets.US_ASCII), 8)).putInt(44, n)
                .putInt(48, BS).putShort(52, (short) rfile).putShort(54, (short) 3).putInt(332, ts)
                .putShort(336, (short) tsName.length()).put(338, tsName.getBytes(StandardCharsets.US_ASCII)).putInt(368, rfile);
        f.put(BS, seal(h).array());
        for (Blk b : blocks) {
            // A null entry leaves its block all zero bytes.
            if (b != null) f.put(b.no * BS, seal(data(b)).array());
        }
        Files.write(path, f.array());
    }

    private ByteBuffer header(int type, int no) {
        ByteBuffer b = ByteBuffer.allocate(BS).order(big ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        // Byte 15 gets 4 only with checksums on, which is the bit seal() tests; byte 14 is copied
        // into the tail.
        return b.put(0, (byte) type).put(1, (byte) 0xA2).putInt(4, rfile << 22 | no).putInt(8, SCN).put(14, (byte) 1)
                .put(15, (byte) (checksum ? 4 : 0));
    }

    private ByteBuffer data(Blk b) {
        ByteBuffer d = header(6, b.no);
        d.put(20, (byte) 1).putInt(24, b.objd).putInt(28, SCN).putShort(36, (short) 2).put(38, (byte) (b.assm ? 0x22 : 0x03));
        // The row directory follows the 14 fixed bytes and 4 bytes per table; pieces are placed
        // downward from just below the tail.
        int k = b.k(), nrow = b.pieces.size(), dir = k + 14 + 4 * b.ntab, pos = BS - 4;
        d.put(k + 1, (byte) b.ntab).putShort(k + 2, (short) nrow).putShort(k + 4, (short) -1)
                .putShort(k + 6, (short) (14 + 4 * b.ntab + 2 * nrow));
        for (int t = 0; t < b.ntab; t++) {
            int first = b.tabOf.indexOf(t), count = first < 0 ? 0 : b.tabOf.lastIndexOf(t) + 1 - first;
            // A table with no pieces gets the row count as its first slot and a count of 0.
            d.putShort(k + 14 + 4 * t, (short) (first < 0 ? nrow : first)).putShort(k + 16 + 4 * t, (short) count);
        }
        for (int i = 0; i < nrow; i++) {
            byte[] p = b.pieces.get(i);
            pos -= p.length;
            // Slot 0 lies nearest the tail, and each slot stores its piece's offset from k.
            d.put(pos, p).putShort(dir + 2 * i, (short) (pos - k));
        }
        // This is the free space between the row directory's end and the lowest piece. Example:
        // one 6-byte piece in a one-table non-ASSM block gives pos 8182, dir 110 and 8182 - 112 =
        // 8070.
        int avsp = pos - dir - 2 * nrow;
        return d.putShort(k + 8, (short) (pos - k)).putShort(k + 10, (short) avsp).putShort(k + 12, (short) avsp);
    }

    /** Sets the tail and, when flag 0x04 is set, the checksum that makes all 16-bit words XOR to 0. */
    static ByteBuffer seal(ByteBuffer b) {
        byte[] a = b.array();
        // The tail repeats the SCN's low 16 bits, the block type and byte 14 in the buffer's byte
        // order, so it can be compared with the header.
        b.putInt(BS - 4, (b.getInt(8) & 0xFFFF) << 16 | (a[0] & 0xFF) << 8 | (a[14] & 0xFF));
        // Zeroing the checksum bytes first keeps any earlier value out of the XOR.
        a[16] = a[17] = 0;
        if ((a[15] & 4) != 0) {
            int x = 0;
            // XORs the block as little-endian 16-bit words; storing the result where zeros were
            // makes all words XOR to 0. Any later change to the block breaks that.
            for (int i = 0; i < BS; i += 2) x ^= (a[i] & 0xFF) | (a[i + 1] & 0xFF) << 8;
            a[16] = (byte) x;
            a[17] = (byte) (x >> 8);
        }
        return b;
    }

    // Value encodings as Oracle stores them in rows.
    static byte[] num(long v) {
        return num(BigDecimal.valueOf(v));
    }

    static byte[] num(BigDecimal v) {
        // Zero is the single byte 0x80.
        if (v.signum() == 0) return new byte[] {(byte) 0x80};
        boolean neg = v.signum() < 0;
        BigDecimal a = v.abs().stripTrailingZeros();
        BigInteger u = a.unscaledValue();
        int scale = a.scale();
        // Base-100 digits need an even scale, so an odd scale gets one more decimal zero.
        if (scale % 2 != 0) {
            u = u.multiply(BigInteger.TEN);
            scale++;
        }
        List<Integer> d = new ArrayList<>();
        for (; u.signum() > 0; u = u.divide(BigInteger.valueOf(100))) d.add(0, u.mod(BigInteger.valueOf(100)).intValue());
        // exp is the base-100 place of the leading digit. Example: 123 gives digits 1 and 23, exp
        // 1, bytes 194, 2, 24; 1.5 becomes 150 at scale 2, digits 1 and 50, exp 0, bytes 193, 2,
        // 51.
        int exp = d.size() - 1 - scale / 2;
        while (d.get(d.size() - 1) == 0) d.remove(d.size() - 1);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // Negatives mirror the exponent and digits and end with 102 when shorter than 20 digits.
        // Example: -5 gives 62, 96, 102.
        o.write(neg ? 62 - exp : 193 + exp);
        for (int x : d) o.write(neg ? 101 - x : x + 1);
        if (neg && d.size() < 20) o.write(102);
        return o.toByteArray();
    }

    static byte[] str(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** An in-row LOB: 20-byte locator, inline length, 14-byte inline header, data. */
    static byte[] lob(boolean clob, byte[] data) {
        // The inline length counts the data plus 16 bytes.
        return ByteBuffer.allocate(36 + data.length).put(new byte[] {0, 0x54, 0, 1, 2, 0x0C, (byte) (clob ? 0x80 : 0), 0, 0, 1})
                .put(new byte[10]).putShort((short) (data.length + 16)).put((byte) 9).put(new byte[13]).put(data).array();
    }

    static byte[] date(int y, int mo, int d, int h, int mi, int s) {
        // Century and year-in-century are each stored plus 100, and the time fields plus 1.
        // Example: 2024-01-02 03:04:05 gives 120, 124, 1, 2, 4, 5, 6.
        return new byte[] {(byte) (y / 100 + 100), (byte) (y % 100 + 100), (byte) mo, (byte) d, (byte) (h + 1),
                (byte) (mi + 1), (byte) (s + 1)};
    }

    /** TIMESTAMP: DATE bytes, plus the big-endian nanoseconds when not zero. */
    static byte[] ts(int y, int mo, int d, int h, int mi, int s, int nanos) {
        byte[] b = date(y, mo, d, h, mi, s);
        // A fresh ByteBuffer is big-endian, so the nanoseconds follow as a big-endian int, making
        // 11 bytes.
        return nanos == 0 ? b : ByteBuffer.allocate(11).put(b).putInt(nanos).array();
    }
}
