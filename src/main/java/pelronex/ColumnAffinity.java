package pelronex;

/**
 * Utility for mapping column type codes to column affinity names.
 */
public final class ColumnAffinity {

    private ColumnAffinity() {
    }

    /**
     * Returns the column affinity for the given type code.
     *
     * @param oracleType the column type code
     * @return "NUMERIC", "REAL", "BLOB", or "TEXT"
     */
    public static String affinityOf(int oracleType) {
        // Any code not listed, including negative ones, maps to TEXT. Keep the BLOB cases in step
        // with isBlobType.
        switch (oracleType) {
            case 2:   return "NUMERIC";
            case 100:
            case 101: return "REAL";
            case 23:
            case 24:
            case 113: return "BLOB";
            default:  return "TEXT";
        }
    }

    /** Returns true if the given type code maps to a BLOB column. */
    public static boolean isBlobType(int oracleType) {
        return oracleType == 113 || oracleType == 23 || oracleType == 24;
    }
}
