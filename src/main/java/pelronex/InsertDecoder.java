/*
 * Hands an unencrypted change vector to RecordParser.decodeKdo. An encrypted vector keeps only the
 * header fields the parser already set.
 */
package pelronex;

/** Decodes the redo vector of a 11.2 insert (KDO IRP): block, slot and counts. */
public final class InsertDecoder {
    private InsertDecoder() {
    }

    public static void decode(EndianReader env, LogRecord redo) {
        if (!redo.encrypted) {
            RecordParser.decodeKdo(env, redo);
        }
    }
}
