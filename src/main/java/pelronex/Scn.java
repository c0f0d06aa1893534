/*
 * Wraps one 64-bit SCN given as a long or as six or eight little-endian bytes. It offers unsigned
 * comparison and decimal, hex and wrap.base text forms. Equality and hashing use the raw bits, so
 * NONE equals any Scn built from -1.
 */
package pelronex;

/**
 * An immutable System Change Number. Values are unsigned 64-bit; all ones is the "no SCN" value.
 */
public final class Scn {

    /** No SCN: all bits set, as six 0xFF bytes read from a file. */
    public static final Scn NONE = new Scn(-1L);

    private final long value;

    public Scn(long value) {
        this.value = value;
    }

    /** Six bytes in little-endian order: b0 is bits 0-7, b5 is bits 40-47. */
    public Scn(byte b0, byte b1, byte b2, byte b3, byte b4, byte b5) {
        this(b0, b1, b2, b3, b4, b5, (byte) 0, (byte) 0);
    }

    /** The 8-byte form, little-endian: b4-b5 carry bits 32-47 and b6-b7 the wrap bits 48-63. */
    public Scn(byte b0, byte b1, byte b2, byte b3, byte b4, byte b5, byte b6, byte b7) {
        // Each byte is masked with 0xFFL before the shift so a negative byte does not sign-extend.
        // For example, b0 = 0x2A and b4 = 0x01 give 0x1_0000_002A = 4294967338.
        this((b0 & 0xFFL) | (b1 & 0xFFL) << 8 | (b2 & 0xFFL) << 16 | (b3 & 0xFFL) << 24
                | (b4 & 0xFFL) << 32 | (b5 & 0xFFL) << 40 | (b6 & 0xFFL) << 48 | (b7 & 0xFFL) << 56);
    }

    public static Scn max() {
        return NONE;
    }

    public boolean isNone() {
        return value == -1L;
    }

    public boolean isInvalid() {
        return isNone();
    }

    public long longValue() {
        return value;
    }

    public long to64() {
        return value;
    }

    /** The wrap.base display: bits 32 and up, then the low 32 bits. */
    public String to64D() {
        // The unsigned shift keeps the upper part non-negative, so 4294967338 prints as
        // 0x0001.0000002a.
        return String.format("0x%04x.%08x", value >>> 32, value & 0xFFFFFFFFL);
    }

    /** Decimal text, the form stored in COMMIT_SCN. */
    public String toText() {
        // The unsigned conversion keeps values with the top bit set from printing as negative
        // numbers.
        return Long.toUnsignedString(value);
    }

    public String asText() {
        return toText();
    }

    public String toHexString() {
        return String.format("0x%016x", value);
    }

    /** Unsigned order, so NONE sorts after every real SCN. */
    public int compareWith(Scn other) {
        return Long.compareUnsigned(value, other.value);
    }

    public boolean isLessThan(Scn other) {
        return compareWith(other) < 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Scn && ((Scn) o).value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    @Override
    public String toString() {
        // NONE prints as the word and not as its unsigned decimal.
        return isNone() ? "NONE" : toText();
    }
}
