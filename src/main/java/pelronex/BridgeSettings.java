/*
 * Process-wide batch settings held in volatile statics and read through static getters. Both start
 * from the same configured LOB batch size. setWorkMode only checks its argument.
 */
package pelronex;

import com.solsara.DBRConfig;

/**
 * Global settings of the data bridge.
 */
public final class BridgeSettings {
    // Rows per insert batch; 0 turns batching off.
    static volatile int batchSize = DBRConfig.LOB_BATCH_SIZE_FOR_DATA_BRIDGE;
    // Rows per batch in full-unload mode.
    static volatile int flushSize = DBRConfig.LOB_BATCH_SIZE_FOR_DATA_BRIDGE;

    private BridgeSettings() {
    }

    /** Mode 0, inserting through the target connection, is the only one. */
    public static void setWorkMode(int mode) {
        // Any other mode throws; mode 0 changes nothing, since it is the only mode.
        if (mode != 0) throw new IllegalArgumentException("Unknown data bridge work mode " + mode);
    }

    public static int getBatchSize() {
        return batchSize;
    }

    public static int getFlushSize() {
        return flushSize;
    }
}
