/*
 * Holds LOB decoding settings as static values that every reader shares. MinerDb.text compares the
 * value with "true", ignoring case, so any other value keeps the fixed-width decoding.
 */
package pelronex;

/**
 * LOB decoding settings read from the config file.
 */
public final class LobSettings {
    /**
     * "true" when CLOB/NCLOB data in LOB segments is stored in the varying-width database
     * character set in non-BTS mode, "false" when it is fixed-width (AL16UTF16), Oracle's usual form.
     */
    public static String clobVaryingWidth = "false";

    private LobSettings() {
    }
}
