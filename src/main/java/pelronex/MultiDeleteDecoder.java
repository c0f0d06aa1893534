/*
 * Passes an unencrypted multi-row delete redo vector to the shared KDO decoder; an encrypted
 * vector is left undecoded.
 */
package pelronex;

/** Decodes the redo vector of a 11.12 multi-row delete (KDO QMD): block, slot and counts. */
public final class MultiDeleteDecoder {
    private MultiDeleteDecoder() {
    }

    public static void decode(EndianReader env, LogRecord redo) {
        if (!redo.encrypted) {
            RecordParser.decodeKdo(env, redo);
        }
    }
}
