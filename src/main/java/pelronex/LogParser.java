/*
 * Reads a redo log block by block, from block 2 up to the header's NAB, and rebuilds records that
 * span blocks. Whole records are buffered as LWN members until the next LWN header or the end of
 * the redo; they are then sorted and dispatched. Dispatch splits each record into change vectors,
 * gives them xids (openSlots carries transaction begins from record to record) and pairs row
 * changes with undo vectors. Each vector then goes to the listener and the transaction manager.
 * Set the listener, manager and skip flag before parseAll, which clears the counters, open slots
 * and buffered members each time.
 */
package pelronex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Walks the redo blocks of a log, assembles the records, splits them into change vectors and
 * hands each vector on with its LWN member and, for a row change, its undo vector.
 */
public class LogParser {

    private static final Logger LOG = LoggerFactory.getLogger(LogParser.class);

    /** Receives each change vector; undoRecord is the paired 5.1 of a layer-11 vector, else null. */
    public interface RecordListener {
        void onRecord(LogRecord record, LwnMember member, LogRecord undoRecord);
    }

    /** Counters of one pass. recordsFound and recordsFromStats both count redo records. */
    public static class ParseResult {
        public int blocksProcessed;
        public int recordsFound;
        public int recordsFromStats;
        public int lwnCount;
        /** Records that carry no change vector (markers). */
        public int checkpoints;
        public int errorCount;
        public final Map<Integer, Integer> opCodeCounts = new TreeMap<>();

        /** The opcode counts, most frequent first. */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            // Sorting an ordered stream is stable, so opcodes with equal counts keep the TreeMap's
            // ascending opcode order.
            opCodeCounts.entrySet().stream().sorted((a, b) -> b.getValue().compareTo(a.getValue()))
                    .forEach(e -> sb.append(String.format("    0x%04X %-22s %d%n", e.getKey(),
                            RedoFormat.opCodeName(e.getKey()), e.getValue())));
            // stripTrailing drops the line break after the last entry.
            return sb.toString().stripTrailing();
        }
    }

    /** The same counters under the name parseAll returns. */
    public static class ParseStats extends ParseResult {
    }

    private final EndianReader env;
    private final RedoLogReader reader;
    private RecordListener listener;
    private TransactionManager transactionManager;
    private boolean skipCorruption;
    /**
     * parseAll replaces this object, so a result taken from an earlier pass keeps that pass's
     * counts.
     */
    private ParseStats stats = new ParseStats();

    // Open transactions by usn << 16 | slot, giving their sequence (for 5.6 and 5.11).
    private final Map<Integer, Long> openSlots = new HashMap<>();
    private final List<LwnMember> members = new ArrayList<>();
    /**
     * Holds the time of the LWN being collected; vector() reads it when the buffered members are
     * dispatched.
     */
    private long lwnTime;

    public LogParser(EndianReader env, RedoLogReader reader) {
        this.env = env;
        this.reader = reader;
    }

    public void setRecordListener(RecordListener l) {
        listener = l;
    }

    public void setTransactionManager(TransactionManager tm) {
        transactionManager = tm;
    }

    /** When set, a damaged block is skipped and reading goes on; otherwise it ends the redo. */
    public void setSkipCorruption(boolean skip) {
        skipCorruption = skip;
    }

    public ParseResult getResult() {
        return stats;
    }

    public ParseResult parse(RecordListener l) {
        // Any LogException becomes one more error, and the counts gathered up to the failure are
        // returned.
        listener = l;
        try {
            return parseAll();
        } catch (LogException e) {
            LOG.warn("{}", e.getMessage());
            stats.errorCount++;
            return stats;
        }
    }

    /** Reads blocks 2 to NAB - 1 and dispatches every record. */
    public ParseStats parseAll() throws LogException {
        // Every pass starts empty, so running parseAll twice on one reader does not carry open
        // transactions or members across.
        stats = new ParseStats();
        openSlots.clear();
        members.clear();
        LogHeader header = reader.getHeader();
        // A header that failed validation stops the pass before any block is read.
        if (!header.isValid()) {
            stats.errorCount++;
            LOG.warn("Log header not usable: {}", header.getValidationMessage());
            return stats;
        }
        int bs = header.getBlockSize();
        byte[] rec = null;
        int filled = 0, recBlock = 0, recOffset = 0;
        // Starts true, so the first block's record start is taken from its header rather than
        // assumed to be at byte 16.
        boolean resync = true;
        for (int b = 2; b < header.getNab(); b++) {
            byte[] blk = reader.readBlock(b);
            RedoLogReader.BlockCheck check = reader.validateBlock(blk, b);
            if (!check.isValid()) {
                // A stale or empty block marks the end of the written redo, so the pass ends
                // without counting an error.
                if (check.isStale() || check.isEmpty()) {
                    break;
                }
                stats.errorCount++;
                LOG.warn("Block {}: {}", b, check.getMessage());
                // A record running into the damaged block is lost with it.
                rec = null;
                if (!skipCorruption) {
                    break;
                }
                resync = true;
                continue;
            }
            stats.blocksProcessed++;
            // Record bytes begin after the 16-byte block header.
            int p = 16;
            if (rec != null) {
                // For example, with 512-byte blocks, a 1000-byte record starting at offset 100
                // takes 412 bytes here. The next block supplies 496 (908 in all) and the one after
                // that 92, leaving p at 108 for the next record.
                int n = Math.min(rec.length - filled, bs - 16);
                System.arraycopy(blk, 16, rec, filled, n);
                filled += n;
                p += n;
                // A record longer than the data part of a block keeps filling across several
                // blocks; no new record starts until it is complete.
                if (filled < rec.length) {
                    continue;
                }
                record(rec, recBlock, recOffset);
                rec = null;
            } else if (resync) {
                // The short at offset 12, with its top bit masked off, is where the first record
                // begins in this block.
                p = env.readUShortAuto(blk, 12) & 0x7FFF;
                // 0 means no record begins here, so the whole block belongs to a record that was
                // already dropped and is skipped.
                if (p == 0) {
                    continue;
                }
                resync = false;
            }
            // At least 4 bytes are needed to read the next record's length.
            while (p + 4 <= bs) {
                long len = env.readUIntAuto(blk, p);
                // A zero length means the rest of the block is unused, so the next block is
                // entered through its header offset.
                if (len == 0) {
                    resync = true;
                    break;
                }
                // A length must cover a 24-byte record header, be a multiple of 4, and fit in the
                // blocks left. For example, with 512-byte blocks and NAB - b = 2 the limit is 1024
                // bytes.
                if (len < 24 || (len & 3) != 0 || len > (header.getNab() - b) * bs) {
                    stats.errorCount++;
                    LOG.warn("Block {} offset {}: bad record length {}", b, p, len);
                    resync = true;
                    break;
                }
                rec = new byte[(int) len];
                recBlock = b;
                recOffset = p;
                filled = Math.min(rec.length, bs - p);
                System.arraycopy(blk, p, rec, 0, filled);
                p += filled;
                if (filled < rec.length) {
                    // The rest of the record is copied from the following blocks at the top of the
                    // loop.
                    break;
                }
                record(rec, recBlock, recOffset);
                rec = null;
            }
        }
        // A record still open after the last block never completes and is only reported.
        if (rec != null) {
            stats.errorCount++;
            LOG.warn("Record at block {} offset {} runs past the end of the redo", recBlock, recOffset);
        }
        // The last LWN has no following header to flush it, so it is dispatched here.
        flushLwn();
        return stats;
    }

    /** Keeps one whole record as an LWN member; an LWN header first hands on the previous LWN. */
    private void record(byte[] rec, int block, int offset) {
        // The SCN is at offset 6 and the sub-SCN at 12 of the record header.
        Scn scn = env.readScnWrapFirst(rec, 6);
        int subScn = env.readUShortAuto(rec, 12);
        // Bit 0x04 of byte 4 marks a record that starts an LWN; its header is 68 bytes instead of
        // 24.
        if ((rec[4] & 0x04) != 0) {
            if (rec.length < 68) {
                stats.errorCount++;
                LOG.warn("Block {} offset {}: LWN record shorter than its header", block, offset);
                return;
            }
            // The previous LWN is dispatched before lwnTime is overwritten, so its vectors get
            // their own LWN's time.
            flushLwn();
            stats.lwnCount++;
            lwnTime = env.readUIntAuto(rec, 64);
        }
        members.add(new LwnMember(offset, scn, rec.length, block, subScn, rec));
    }

    private void flushLwn() {
        // Members are dispatched in the order LwnMember.compareMember defines, not the order they
        // were read.
        members.sort(LwnMember::compareMember);
        for (LwnMember m : members) {
            dispatch(m);
        }
        members.clear();
    }

    /** Splits a record into vectors, sets what every consumer needs, pairs and hands them on. */
    private void dispatch(LwnMember m) {
        byte[] rec = m.data;
        // Vectors start right after the record header, whose size follows the same LWN flag
        // record() tests.
        int headerSize = (rec[4] & 0x04) != 0 ? 68 : 24;
        List<LogRecord> vectors = new ArrayList<>();
        int v = headerSize;
        // Vectors lie back to back; each one's data length, padding included, leads to the next.
        while (v < rec.length) {
            LogRecord r = vector(rec, v, m);
            if (r == null) {
                stats.errorCount++;
                LOG.warn("Block {} offset {}: corrupt change vector {} at byte {}", m.block, m.offset,
                        vectors.size() + 1, v);
                // One corrupt vector drops the whole record: nothing in it is dispatched or
                // counted.
                return;
            }
            // Vector numbers start at 1 and follow their position in the record.
            r.vector = vectors.size() + 1;
            vectors.add(r);
            v += r.data.length;
        }
        stats.recordsFound++;
        stats.recordsFromStats++;
        if (vectors.isEmpty()) {
            // A record with no vectors is counted as a checkpoint marker.
            stats.checkpoints++;
        }
        // undo[i] belongs to vectors.get(i), so the passes below can pass each vector its pair.
        LogRecord[] undo = pair(vectors);
        // A record's 5.2 is handed on first, as it may follow the first change of its transaction
        // (11.2, 5.2, 5.1): consumers see the transaction begin before its row change.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < vectors.size(); i++) {
                LogRecord r = vectors.get(i);
                // Pass 0 sends only 5.2 vectors and pass 1 all the others. For example, 11.2, 5.2,
                // 5.1 is sent as 5.2, 11.2, 5.1.
                if ((r.opcode == 0x0502) == (pass == 0)) {
                    // Opcodes are counted only for vectors that are actually dispatched.
                    stats.opCodeCounts.merge(r.opcode, 1, Integer::sum);
                    if (listener != null) {
                        listener.onRecord(r, m, undo[i]);
                    }
                    if (transactionManager != null) {
                        transactionManager.process(r, undo[i]);
                    }
                }
            }
        }
    }

    /** Reads the vector header, length array and field table of the vector at v; null if corrupt. */
    private LogRecord vector(byte[] rec, int v, LwnMember m) {
        // 34 bytes cover the 32-byte vector header and the first entry of the length array.
        if (v + 34 > rec.length) {
            return null;
        }
        // s is the length array's size in bytes, its own 2-byte entry included, so s = 6 means 2
        // fields.
        int s = env.readUShortAuto(rec, v + 32);
        int count = s / 2 - 1;
        // The array is padded to 4 bytes; for s = 6 the first field starts 8 bytes after offset
        // 32.
        int pos = v + 32 + ((s + 3) & ~3);
        // An odd size or one below 2 cannot hold whole entries, and the padded array must fit in
        // the record.
        if (s < 2 || (s & 1) != 0 || pos > rec.length) {
            return null;
        }
        int[] offsets = new int[count];
        int[] lengths = new int[count];
        for (int i = 0; i < count; i++) {
            lengths[i] = env.readUShortAuto(rec, v + 34 + 2 * i);
            // Offsets are relative to the vector, since data below starts at the vector header.
            offsets[i] = pos - v;
            // Each field is padded to a multiple of 4. For example, lengths 5 and 8 start at 40
            // and 48, and the vector ends at 56.
            pos += (lengths[i] + 3) & ~3;
        }
        if (pos > rec.length) {
            return null;
        }
        LogRecord r = new LogRecord();
        // The copy holds only this vector, so the record buffer can be dropped once dispatch ends.
        r.data = java.util.Arrays.copyOfRange(rec, v, pos);
        r.fieldOffsets = offsets;
        r.fieldLengths = lengths;
        r.fields = count;
        r.layer = rec[v] & 0xFF;
        // The opcode is layer << 8 | sub-code; for example, bytes 5 and 2 give 0x0502.
        r.opcode = r.layer << 8 | rec[v + 1] & 0xFF;
        r.cls = env.readUShortAuto(rec, v + 2);
        r.dba = (int) env.readUIntAuto(rec, v + 8);
        r.encrypted = rec[v + 22] != 0;
        // For example, class 17 gives usn 1 and class 20 gives usn 2; a class below 15 gives 0.
        r.usn = r.cls >= 15 ? (r.cls - 15) / 2 : 0;
        r.scn = m.scn;
        r.subScn = m.subScn;
        r.time = lwnTime;
        r.fileOffset = m.absoluteOffset(reader.getHeader().getBlockSize());
        // Runs once the field table is set, because the xid fields are read from it.
        transaction(r);
        return r;
    }

    /** Sets xid (and parent, commit SCN, object ids) from the transaction layer's own fields. */
    private void transaction(LogRecord r) {
        // Encrypted vectors and vectors with no fields keep the default empty xid.
        if (r.encrypted || r.fields == 0) {
            return;
        }
        byte[] d = r.data;
        int f1 = r.fieldOffsets[0];
        int len1 = r.fieldLengths[0];
        switch (r.opcode) {
            // The length check matches LogRecordLoader's own, so load never throws here.
            case 0x0502:
                if (len1 >= 32) {
                    LogRecordLoader.load(env, r);
                    // The key is usn << 16 | slot; for example, usn 3, slot 5 gives 0x30005, and
                    // the value is the begin's sequence.
                    openSlots.put(r.usn << 16 | r.xid.getSlot(), r.xid.getSequence());
                }
                break;
            case 0x0504:
                if (len1 >= 8) {
                    r.xid = new TransactionId(r.usn, env.readUShortAuto(d, f1), env.readUIntAuto(d, f1 + 4));
                    // Only a 5.4 gets a commit SCN, the SCN of its own record.
                    r.commitScn = r.scn;
                    // After the commit, a later 5.6 or 5.11 on that slot no longer finds this
                    // transaction.
                    openSlots.remove(r.usn << 16 | r.xid.getSlot());
                }
                break;
            case 0x0501:
                if (len1 >= 16) {
                    // The xid lies 8 bytes into the first field, and the object ids are in the
                    // second field.
                    r.xid = TransactionId.read(env, d, f1 + 8);
                }
                if (r.fields > 1 && r.fieldLengths[1] >= 8) {
                    r.objectId = (int) env.readUIntAuto(d, r.fieldOffsets[1]);
                    r.dataObjectId = (int) env.readUIntAuto(d, r.fieldOffsets[1] + 4);
                }
                break;
            case 0x0506:
            case 0x050B:
                if (len1 >= 20) {
                    // The slot is byte 18 of field 1; its sequence comes from the 5.2 seen earlier
                    // in this pass.
                    int slot = d[f1 + 18] & 0xFF;
                    Long sequence = openSlots.get(r.usn << 16 | slot);
                    // A slot whose begin was not seen in this pass gives the empty xid.
                    r.xid = sequence == null ? TransactionId.EMPTY : new TransactionId(r.usn, slot, sequence);
                }
                break;
            case 0x0513:
            case 0x0514:
            case 0x1801:
                if (len1 >= 8) {
                    r.xid = TransactionId.read(env, d, f1);
                }
                break;
            default:
                // A row change without an undo vector carries its xid in a full KTB (op 1).
                if (r.layer == 11 && len1 >= 16 && (d[f1] & 0x0F) == 1) {
                    r.xid = TransactionId.read(env, d, f1 + 8);
                }
        }
    }

    /**
     * Pairs each layer-11 vector with the nearest unpaired 5.1 before it, else after it, and gives
     * it that vector's xid and object ids. In a record with a 5.11 the row change compensates an
     * earlier one and stays unpaired; 11.22 marks the record's row changes compressed.
     */
    private LogRecord[] pair(List<LogRecord> vectors) {
        LogRecord[] undo = new LogRecord[vectors.size()];
        boolean[] used = new boolean[vectors.size()];
        boolean compensation = false, compressed = false;
        // The whole record is scanned first, because a 5.11 or 11.22 anywhere in it changes how
        // every row change is treated.
        for (LogRecord r : vectors) {
            compensation |= r.opcode == 0x050B;
            compressed |= r.opcode == 0x0B16;
        }
        for (int i = 0; i < vectors.size(); i++) {
            LogRecord r = vectors.get(i);
            if (r.layer != 11) {
                continue;
            }
            r.compressed = compressed;
            // In a compensating record, row changes keep whatever xid transaction() gave them and
            // have no undo.
            if (compensation) {
                continue;
            }
            int j = -1;
            // For example, in [5.1, 11.2, 5.1, 11.5], vector 1 takes index 0 and vector 3 takes
            // index 2. A row change with no 5.1 before it looks forward.
            for (int k = i - 1; k >= 0 && j < 0; k--) {
                j = !used[k] && vectors.get(k).opcode == 0x0501 ? k : -1;
            }
            for (int k = i + 1; k < vectors.size() && j < 0; k++) {
                j = !used[k] && vectors.get(k).opcode == 0x0501 ? k : -1;
            }
            if (j >= 0) {
                // Each 5.1 is used at most once, so two row changes never share an undo vector.
                used[j] = true;
                LogRecord u = vectors.get(j);
                undo[i] = u;
                // The row change takes its transaction and object ids from the paired undo vector,
                // replacing any xid read from its own KTB.
                r.xid = u.xid;
                r.objectId = u.objectId;
                r.dataObjectId = u.dataObjectId;
            }
        }
        return undo;
    }
}
