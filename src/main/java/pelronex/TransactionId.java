/*
 * A value type for transaction ids, built from redo bytes by read, from text by parse, or directly
 * from its three parts. equals and hashCode compare all three parts, so ids can serve as map keys,
 * as in TransactionManager.
 */
package pelronex;

/**
 * A transaction id: undo segment number, slot and sequence, written 0xUUUU.SSS.QQQQQQQQ in hex.
 */
public final class TransactionId {

    /** The all-zero id, meaning no transaction. */
    public static final TransactionId EMPTY = new TransactionId(0, 0, 0L);

    private final int usn;
    private final int slot;
    private final long sequence;

    public TransactionId(int usn, int slot, long sequence) {
        this.usn = usn;
        this.slot = slot;
        this.sequence = sequence;
    }

    /** Reads the 8-byte form: usn u16, slot u16, sequence u32. */
    public static TransactionId read(EndianReader env, byte[] data, int offset) {
        // Reads usn at offset, slot at offset + 2 and sequence at offset + 4, using env's byte
        // order.
        return new TransactionId(env.readUShortAuto(data, offset), env.readUShortAuto(data, offset + 2),
                env.readUIntAuto(data, offset + 4));
    }

    /** Parses the text form; the 0x prefix is optional and each part is hex. */
    public static TransactionId parse(String text) {
        String s = text.trim();
        if (s.startsWith("0x") || s.startsWith("0X")) {
            s = s.substring(2);
        }
        // The text needs exactly three dot-separated parts. For example, 0x2.1f.a0 gives usn 2,
        // slot 31 and sequence 160. A part with non-hex digits, or one too large for its type,
        // throws NumberFormatException.
        String[] parts = s.split("\\.");
        if (parts.length != 3) {
            throw new IllegalArgumentException("Not a transaction id: " + text);
        }
        return new TransactionId(Integer.parseInt(parts[0], 16), Integer.parseInt(parts[1], 16),
                Long.parseLong(parts[2], 16));
    }

    public int getUsn() {
        return usn;
    }

    public int getSlot() {
        return slot;
    }

    public long getSequence() {
        return sequence;
    }

    public boolean isEmpty() {
        // True for EMPTY and for any id whose three parts are all zero.
        return usn == 0 && slot == 0 && sequence == 0;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TransactionId)) {
            return false;
        }
        TransactionId x = (TransactionId) o;
        return x.usn == usn && x.slot == slot && x.sequence == sequence;
    }

    @Override
    public int hashCode() {
        // Mixes all three parts, in line with equals.
        return (usn * 31 + slot) * 31 + Long.hashCode(sequence);
    }

    @Override
    public String toString() {
        return RedoFormat.formatXid(this);
    }
}
