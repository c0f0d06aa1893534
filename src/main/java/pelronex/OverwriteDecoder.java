/*
 * Passes an unencrypted update or overwrite redo vector to the shared KDO decoder; an encrypted
 * vector is left undecoded.
 */
package pelronex;

/** Decodes the redo vector of a 11.5 update (KDO URP) and 11.6 overwrite (KDO ORP): block, slot and counts. */
public final class OverwriteDecoder {
    private OverwriteDecoder() {
    }

    public static void decode(EndianReader env, LogRecord redo) {
        if (!redo.encrypted) {
            RecordParser.decodeKdo(env, redo);
        }
    }
}
