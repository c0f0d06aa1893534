/*
 * Builds redo log images byte by byte so reader and parser tests run on known content. Vector
 * methods encode change vectors, and record packs vectors behind a record header into the latest
 * LWN. build lays each LWN's records as one stream over 496-byte block bodies, then adds block 0,
 * the log header block, block numbers and checksums. The byte order set in the constructor governs
 * every multi-byte value. sequence, thread, time and spareBlocks are read only by build, so set
 * them before calling it.
 */
package pelronex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Writes small redo log files (512-byte blocks, either byte order). Call lwn(...) to start an LWN,
 * record(...) to add records made of vectors, then build().
 */
public class RedoLogWriter {

    public final EndianReader env = new EndianReader();
    public int sequence = 10, thread = 1;
    public long time = 1163672430L;
    /** Zero blocks written after the redo; block 0's count includes them. */
    public int spareBlocks;
    /**
     * Holds one record list per LWN in call order; the LWN's header SCN sits at the same index of
     * lwnInfo.
     */
    private final List<List<byte[]>> lwns = new ArrayList<>();
    private final List<long[]> lwnInfo = new ArrayList<>();
    /**
     * Holds the transactions that already have an undo vector, so only the first undo built for
     * each becomes a ktubl.
     */
    private final Set<TransactionId> undone = new HashSet<>();

    public RedoLogWriter(boolean bigEndian) {
        env.setBigEndian(bigEndian);
    }

    /** A byte field with endian-aware setters. */
    public final class Field {
        public final byte[] b;

        Field(int size) {
            b = new byte[size];
        }

        public Field u8(int off, int v) {
            b[off] = (byte) v;
            return this;
        }

        public Field u16(int off, int v) {
            env.writeUShortAuto(b, off, v);
            return this;
        }

        public Field u32(int off, long v) {
            env.writeUIntAuto(b, off, v);
            return this;
        }

        public Field xid(int off, TransactionId x) {
            return u16(off, x.getUsn()).u16(off + 2, x.getSlot()).u32(off + 4, x.getSequence());
        }

        /** SCN form A: base u32, then wrap u16. */
        public Field scn(int off, long scn) {
            // scn(0x1_0000_0005) writes base 5 and then wrap 1. Record headers use the opposite
            // order, with wrap at 6 and base at 8.
            return u32(off, scn & 0xFFFFFFFFL).u16(off + 4, (int) (scn >>> 32));
        }
    }

    public Field f(int size) {
        return new Field(size);
    }

    static int align4(int n) {
        return (n + 3) & ~3;
    }

    // ---- Vectors ----

    /** A change vector: 32-byte header, length array, then the fields, each 4-aligned. */
    public byte[] vector(int opcode, int cls, int dba, byte[]... fields) {
        // s counts the length array's bytes, its own size word included. Two fields give 6, padded
        // to 8, so the fields start at byte 40.
        int s = 2 + 2 * fields.length;
        int len = 32 + align4(s);
        for (byte[] x : fields) {
            len += align4(x.length);
        }
        // The opcode's high byte is the layer and its low byte the code, so 0x0B02 writes 11 and
        // then 2.
        Field v = f(len).u8(0, opcode >> 8).u8(1, opcode).u16(2, cls).u16(4, Types.getFileNumber(dba))
                .u32(8, dba).u8(20, 1).u16(32, s);
        int p = 32 + align4(s);
        for (int i = 0; i < fields.length; i++) {
            v.u16(34 + 2 * i, fields[i].length);
            System.arraycopy(fields[i], 0, v.b, p, fields[i].length);
            p += align4(fields[i].length);
        }
        return v.b;
    }

    static int undoDba(int usn) {
        return Types.toDba(3, 0xF0 + usn);
    }

    /** 5.2: class 15 + 2·usn, F1 ktudh with slot, sequence and parent xid. */
    public byte[] begin(TransactionId x, TransactionId parent) {
        Field f1 = f(32).u16(0, x.getSlot()).u32(4, x.getSequence()).u32(8, undoDba(x.getUsn()));
        if (parent != null) {
            f1.xid(24, parent);
        }
        return vector(0x0502, 15 + 2 * x.getUsn(), undoDba(x.getUsn()), f1.b);
    }

    /** 5.4 with flag 0x04 for a rollback. */
    public byte[] end(TransactionId x, boolean rollback) {
        return vector(0x0504, 15 + 2 * x.getUsn(), undoDba(x.getUsn()),
                f(20).u16(0, x.getSlot()).u32(4, x.getSequence()).u8(16, rollback ? 4 : 0).b);
    }

    /** 5.1: ktudb with the xid, ktubu with the object ids and opc 11.1, KTB Z, the KDO, its data. */
    public byte[] undo(TransactionId x, int obj, int dataObj, byte[] kdo, byte[]... data) {
        byte[][] fields = new byte[4 + data.length][];
        fields[0] = f(20).xid(8, x).b;
        // A transaction's first undo is a ktubl (76 bytes, flag 0x0008 BEGINTRANS), later ones ktubu.
        boolean first = undone.add(x);
        fields[1] = f(first ? 76 : 24).u32(0, obj).u32(4, dataObj).u32(8, 4).u8(16, 11).u8(17, 1)
                .u8(18, x.getSlot()).u16(20, first ? 8 : 0).b;
        fields[2] = f(8).u8(0, 3).b;
        fields[3] = kdo;
        System.arraycopy(data, 0, fields, 4, data.length);
        // Undo vectors use class 16 + 2 × usn, and a dba 0x100 above the one that begin and end
        // use.
        return vector(0x0501, 16 + 2 * x.getUsn(), undoDba(x.getUsn()) + 0x100, fields);
    }

    /** A layer-11 redo vector on block bdba: KTB F with the xid, the KDO, its data fields. */
    public byte[] row(int opcode, TransactionId x, byte[] kdo, byte[]... data) {
        byte[][] fields = new byte[2 + data.length][];
        fields[0] = f(24).u8(0, 1).xid(8, x).b;
        fields[1] = kdo;
        System.arraycopy(data, 0, fields, 2, data.length);
        // The vector's dba is read back from KDO bytes 0 to 3, where kdo() stored bdba in the same
        // byte order.
        return vector(opcode, 1, (int) env.readUIntAuto(kdo, 0), fields);
    }

    private Field kdo(int size, int op, int bdba) {
        return f(size).u32(0, bdba).u32(4, bdba - 2).u16(8, 4858).u8(10, op).u8(11, 1).u8(12, 1);
    }

    /** KDO IRP (op 2; 6 = ORP) of the given columns; a null or empty column is NULL. */
    public byte[] kdoIrp(int bdba, int slot, byte[]... cols) {
        // The null bitmap starts at byte 45 with one bit per column, so two columns need 46 bytes,
        // padded to 48. The size at 40 sums only non-null lengths: (ONE, 'A') gives 3, and (TWO,
        // empty) gives 2 with bit 1 set.
        Field k = kdo(align4(45 + (cols.length + 7) / 8), 2, bdba).u8(16, 0x2C).u8(18, cols.length)
                .u16(42, slot);
        int size = 0;
        for (int i = 0; i < cols.length; i++) {
            if (cols[i] == null || cols[i].length == 0) {
                k.b[45 + i / 8] |= (byte) (1 << (i % 8));
            } else {
                size += cols[i].length;
            }
        }
        return k.u16(40, size).b;
    }

    public byte[] kdoDrp(int bdba, int slot) {
        return kdo(20, 3, bdba).u16(16, slot).b;
    }

    /** KDO URP changing nnew columns (0-based numbers). */
    public byte[] kdoUrp(int bdba, int slot, int... colNums) {
        // One changed column needs 26 + 1 = 27 bytes, padded to 28. The count is written at both
        // 22 and 23.
        return kdo(align4(26 + (colNums.length + 7) / 8), 5, bdba).u8(16, 0x2C).u16(20, slot)
                .u8(22, colNums.length).u8(23, colNums.length).b;
    }

    /** KDO QMI (op 11) or QMD (op 12) over the given slots. */
    public byte[] kdoQm(int op, int bdba, int... slots) {
        // Slots follow the 20-byte head as u16s; three slots need 26 bytes, padded to 28.
        Field k = kdo(align4(20 + 2 * slots.length), op, bdba).u8(18, slots.length);
        for (int i = 0; i < slots.length; i++) {
            k.u16(20 + 2 * i, slots[i]);
        }
        return k.b;
    }

    public byte[] u16s(int... values) {
        Field x = f(2 * values.length);
        for (int i = 0; i < values.length; i++) {
            x.u16(2 * i, values[i]);
        }
        return x.b;
    }

    /** 11.2 insert of a row at bdba/slot. */
    public byte[] insert(TransactionId x, int bdba, int slot, byte[]... cols) {
        // The columns appear twice: described in the IRP and appended as data fields. An empty
        // column becomes a zero-length field.
        return row(0x0B02, x, kdoIrp(bdba, slot, cols), cols);
    }

    /** 11.3 delete of the row at bdba/slot. */
    public byte[] delete(TransactionId x, int bdba, int slot) {
        return row(0x0B03, x, kdoDrp(bdba, slot));
    }

    /** 11.5 update: the 0-based column numbers, then one value each. */
    public byte[] update(TransactionId x, int bdba, int slot, int[] colNums, byte[]... values) {
        byte[][] data = new byte[1 + values.length][];
        data[0] = u16s(colNums);
        System.arraycopy(values, 0, data, 1, values.length);
        return row(0x0B05, x, kdoUrp(bdba, slot, colNums), data);
    }

    /** 11.11 multi insert: rows[i] are the columns of the row put in slots[i]. */
    public byte[] multiInsert(TransactionId x, int bdba, int[] slots, byte[][]... rows) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        int[] lens = new int[rows.length];
        for (int r = 0; r < rows.length; r++) {
            int start = all.size();
            // Each row is written as 0x2C, 0, the column count, then for each column either 0xFF
            // for null or a length byte followed by the bytes. (THREE, 'C') takes 3 + 3 + 2 = 8
            // bytes and (ONE, null) takes 3 + 3 + 1 = 7. Count and lengths are single bytes, with
            // 0xFF kept for null, so columns must stay under 255 bytes.
            all.write(0x2C);
            all.write(0);
            all.write(rows[r].length);
            for (byte[] c : rows[r]) {
                if (c == null) {
                    all.write(0xFF);
                } else {
                    all.write(c.length);
                    all.write(c, 0, c.length);
                }
            }
            lens[r] = all.size() - start;
        }
        return row(0x0B0B, x, kdoQm(11, bdba, slots), u16s(lens), all.toByteArray());
    }

    /** 24.1 DDL with owner, name and SQL text. */
    public byte[] ddl(TransactionId x, int type, int obj, String owner, String name, String sql) {
        return vector(0x1801, 1, 0, f(24).xid(0, x).u16(12, type).u32(16, obj).b, text(owner), text(name),
                text(sql));
    }

    /** 5.19 or 5.20 session info: username, OS user, machine, client id, client info (as many as given). */
    public byte[] session(int opcode, TransactionId x, int sessionNo, int serial, int audit, String... texts) {
        byte[][] fields = new byte[1 + texts.length][];
        fields[0] = f(24).xid(0, x).u32(8, sessionNo).u32(12, serial).u32(16, audit).b;
        for (int i = 0; i < texts.length; i++) {
            fields[1 + i] = text(texts[i]);
        }
        return vector(opcode, 15 + 2 * x.getUsn(), undoDba(x.getUsn()), fields);
    }

    public static byte[] text(String s) {
        // null becomes an empty array, which kdoIrp marks as a NULL column.
        return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
    }

    // ---- Records and file ----

    /** Starts an LWN whose header carries this SCN (at least every record SCN in it). */
    public RedoLogWriter lwn(long lwnScn) {
        lwns.add(new ArrayList<>());
        lwnInfo.add(new long[] {lwnScn});
        return this;
    }

    /** Adds a record of the given vectors; the first of an LWN gets the 44 extra LWN bytes. */
    public RedoLogWriter record(long scn, int subScn, byte[]... vectors) {
        if (lwns.isEmpty()) {
            lwn(scn);
        }
        List<byte[]> lwn = lwns.get(lwns.size() - 1);
        // The first record of an LWN gets a 68-byte header, and byte 4 is 5 rather than 1. build
        // finds these records by bit 0x04 of that byte.
        int head = lwn.isEmpty() ? 68 : 24;
        int len = head;
        for (byte[] v : vectors) {
            len += v.length;
        }
        // The SCN wrap goes at 6, the base at 8 and the subSCN at 12. A record with no vectors is
        // just this header.
        Field r = f(len).u32(0, len).u8(4, head == 68 ? 5 : 1).u16(6, (int) (scn >>> 32)).u32(8, scn & 0xFFFFFFFFL)
                .u16(12, subScn);
        int p = head;
        for (byte[] v : vectors) {
            System.arraycopy(v, 0, r.b, p, v.length);
            p += v.length;
        }
        lwn.add(r.b);
        return this;
    }

    /** Lays out the LWNs from block 2, fills block 0, the log header and every block checksum. */
    public byte[] build() {
        List<byte[]> blocks = new ArrayList<>();
        long firstScn = -1, lastScn = 0;
        for (int l = 0; l < lwns.size(); l++) {
            List<byte[]> recs = lwns.get(l);
            int total = 0;
            for (byte[] r : recs) {
                total += r.length;
            }
            // Blocks 0 and 1 are headers, so LWNs start at block 2. Each block carries 496 bytes
            // after its 16-byte header, so n rounds up: 532 bytes need (532 + 495) / 496 = 2
            // blocks.
            int first = blocks.size() + 2, n = (total + 495) / 496;
            byte[] stream = new byte[n * 496];
            int p = 0;
            for (int i = 0; i < n; i++) {
                blocks.add(new byte[512]);
            }
            long lwnScn = lwnInfo.get(l)[0];
            for (byte[] r : recs) {
                // Stream position p maps to block first + p / 496 at offset 16 + p % 496. For
                // example, p = 452 gives block 2, offset 468. A record can run on into the next
                // block.
                int blk = first + p / 496, off = 16 + p % 496;
                byte[] b = blocks.get(blk - 2);
                // Only the first record that starts in a block marks it, with 0x8000 | offset at
                // 12. A block holding only a continuation keeps 0 there.
                if (env.readUShortAuto(b, 12) == 0) {
                    env.writeUShortAuto(b, 12, 0x8000 | off);
                }
                // These LWN fields are written into the stored record arrays with the same values
                // on every call, so build can run again after more LWNs are added. They are the
                // LWN's block count, its header SCN (base at 40, wrap at 44) and time at 64.
                if (r.length > 24 && (r[4] & 4) != 0) {
                    env.writeUShortAuto(r, 24, 1);
                    env.writeUShortAuto(r, 26, 1);
                    env.writeUIntAuto(r, 28, n);
                    env.writeUIntAuto(r, 40, lwnScn & 0xFFFFFFFFL);
                    env.writeUShortAuto(r, 44, (int) (lwnScn >>> 32));
                    env.writeUIntAuto(r, 64, time);
                }
                System.arraycopy(r, 0, stream, p, r.length);
                p += r.length;
            }
            for (int i = 0; i < n; i++) {
                System.arraycopy(stream, i * 496, blocks.get(first - 2 + i), 16, 496);
            }
            // The first SCN comes from the first record added, not the lowest. scnOf runs only for
            // the first LWN, so that LWN must hold a record.
            firstScn = firstScn < 0 ? scnOf(recs.get(0)) : firstScn;
            lastScn = Math.max(lastScn, lwnScn);
        }
        // nab is the block after the last LWN block, count adds spareBlocks, and the file holds
        // count + 1 blocks. Blocks 2 to 9 give nab 10, count 9 and a 5120-byte file.
        int nab = blocks.size() + 2;
        int count = nab - 1 + spareBlocks;
        byte[] file = new byte[(count + 1) * 512];
        // Block 0 has only its first 32 bytes set, with the block size at 20 and the count at 24.
        // It gets no block number or checksum.
        Field b0 = f(32).u8(1, 0x22).u32(20, 512).u32(24, count).u32(28, 0x7A7B7C7D);
        System.arraycopy(b0.b, 0, file, 0, 32);
        // The log header carries the count, block size, nab, thread, the first SCN, one past the
        // highest LWN header SCN, and two times. With no LWNs, the first SCN is 0.
        Field h = f(512).u32(20, 0x13000000).u32(24, 0x499602D2).u32(40, count).u32(44, 512)
                .u32(52, 0x12ABCDEF).u32(156, nab).u32(160, 1100000000L).scn(164, 1).u16(176, thread)
                .scn(180, Math.max(firstScn, 0)).u32(188, time).scn(192, lastScn + 1).u32(200, time + 1);
        System.arraycopy("ORCL".getBytes(StandardCharsets.US_ASCII), 0, h.b, 28, 4);
        blocks.add(0, h.b);
        for (int i = 0; i < blocks.size(); i++) {
            byte[] b = blocks.get(i);
            // Every block from 1 on gets the marker bytes, its number and the sequence. The
            // checksum comes last and is computed over the full block while its checksum field is
            // still zero.
            b[0] = 1;
            b[1] = 0x22;
            env.writeUIntAuto(b, 4, i + 1);
            env.writeUIntAuto(b, 8, sequence);
            env.writeUShortAuto(b, 14, env.checksum(b, 512));
            System.arraycopy(b, 0, file, (i + 1) * 512, 512);
        }
        return file;
    }

    private long scnOf(byte[] rec) {
        return (long) env.readUShortAuto(rec, 6) << 32 | env.readUIntAuto(rec, 8);
    }

    public Path write(Path path) throws IOException {
        return Files.write(path, build());
    }
}
