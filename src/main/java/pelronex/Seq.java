/*
 * Holds an immutable 32-bit sequence number with -1 as the none value. increment wraps through int
 * overflow, so NONE plus one gives 0 and 0xFFFFFFFE plus one gives NONE.
 */
package pelronex;

/**
 * An unsigned 32-bit log or block sequence number; all ones is "no sequence".
 */
public final class Seq {

    public static final Seq NONE = new Seq(-1);

    private final int value;

    public Seq(int value) {
        this.value = value;
    }

    public Seq increment() {
        return new Seq(value + 1);
    }

    public boolean isNone() {
        return value == -1;
    }

    public String toHex() {
        return String.format("0x%08x", value);
    }

    @Override
    public String toString() {
        return isNone() ? "NONE" : Integer.toUnsignedString(value);
    }
}
