/*
 * Hands an unencrypted delete redo record to the shared KDO decoder, and leaves an encrypted one
 * untouched.
 */
package pelronex;

/** Decodes the redo vector of a 11.3 delete (KDO DRP): block, slot and counts. */
public final class DeleteDecoder {
    private DeleteDecoder() {
    }

    public static void decode(EndianReader env, LogRecord redo) {
        if (!redo.encrypted) {
            RecordParser.decodeKdo(env, redo);
        }
    }
}
