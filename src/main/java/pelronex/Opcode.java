/*
 * Maps redo opcodes to readable labels through a lookup table that a static block builds once from
 * flat pairs of hex code and label. A known code returns its shared instance. Any other code
 * returns a fresh UNKNOWN instance.
 */
package pelronex;

import java.util.HashMap;
import java.util.Map;

/** Redo change-vector opcodes (layer << 8 | code) with readable labels. */
public final class Opcode {
    /**
     * Written only by the static initialiser and only read afterwards.
     */
    private static final Map<Integer, Opcode> KNOWN = new HashMap<>();

    static {
        // Alternating entries: an even index holds a four-digit hex opcode and the next index its
        // label. Some labels repeat, e.g. SESSION_INFO for 0513 and 0514, but each code still gets
        // its own instance.
        String[] table = {
            "0501", "UNDO", "0502", "BEGIN", "0504", "COMMIT", "0506", "PARTIAL_ROLLBACK", "050B", "ROLLBACK",
            "0513", "SESSION_INFO", "0514", "SESSION_INFO", "0A02", "IDX_INSERT_LEAF", "0A04", "IDX_DELETE_LEAF",
            "0A08", "IDX_INIT_HEADER", "0A12", "IDX_UPDATE_KEY", "0B02", "INSERT", "0B03", "DELETE",
            "0B04", "LOCK", "0B05", "UPDATE", "0B06", "OVERWRITE", "0B08", "CHANGE_FWD_ADDR",
            "0B0B", "INSERT_MULTI", "0B0C", "DELETE_MULTI", "0B10", "SUPP_LOG", "0B14", "SHK", "0B16", "KDOCMP",
            "1301", "LOB_OP", "1302", "LOB_OP", "1801", "DDL", "1A02", "LOB_IDX", "1A06", "LOB_DATA"
        };
        for (int i = 0; i < table.length; i += 2) {
            // Parsed as hex: "0B02" becomes 0x0B02, which is 2818, layer 11 and code 2.
            int code = Integer.parseInt(table[i], 16);
            KNOWN.put(code, new Opcode(table[i + 1]));
        }
    }

    public final String label;

    private Opcode(String label) {
        this.label = label;
    }

    public static boolean isKnown(int opcode) {
        return KNOWN.containsKey(opcode);
    }

    /** Never null: an unknown opcode gets the label UNKNOWN. */
    public static Opcode of(int opcode) {
        Opcode known = KNOWN.get(opcode);
        // An unknown code gets a new instance on every call, so two results for the same unknown
        // code are never the same object.
        return known != null ? known : new Opcode("UNKNOWN");
    }

    /** The layer.code name, e.g. 11.2 for 0x0B02. */
    public static String nameOf(int opcode) {
        // Takes the second-lowest byte and the low byte and prints both in decimal; higher bits
        // are ignored, e.g. 0x1A06 gives 26.6.
        return (opcode >> 8 & 0xFF) + "." + (opcode & 0xFF);
    }
}
