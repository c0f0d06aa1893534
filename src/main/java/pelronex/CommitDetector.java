/*
 * Checks the rollback bit in the flags byte of a 5.4 vector's first field; the length test keeps
 * the read inside that field.
 */
package pelronex;

/** Tells a rollback from a commit in a 5.4 end-of-transaction vector. */
public final class CommitDetector {
    private static final int ROLLBACK_FLAG = 0x04;

    private CommitDetector() {
    }

    /** True when the flags byte at F1+16 carries the rollback bit; a short vector is a commit. */
    public static boolean isRollback(LogRecord end) {
        return end.fields > 0 && end.fieldLengths[0] > 16
            && (end.data[end.fieldOffsets[0] + 16] & ROLLBACK_FLAG) != 0;
    }
}
