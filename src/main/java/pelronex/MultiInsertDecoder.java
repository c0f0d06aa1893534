/*
 * Passes an unencrypted multi-row insert redo vector to the shared KDO decoder; an encrypted
 * vector is left undecoded.
 */
package pelronex;

/** Decodes the redo vector of a 11.11 multi-row insert (KDO QMI): block, slot and counts. */
public final class MultiInsertDecoder {
    private MultiInsertDecoder() {
    }

    public static void decode(EndianReader env, LogRecord redo) {
        if (!redo.encrypted) {
            RecordParser.decodeKdo(env, redo);
        }
    }
}
