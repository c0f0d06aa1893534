/*
 * Holds process-wide settings as mutable static fields with defaults; GUI startup overwrites table
 * mode and both row limits from the config file.
 */
package com.solsara;

public class DBRConfig {
    public static int ROW_COUNT_FOR_SCAN_TABLES = 1000;
    public static int UNLOAD_ROW_COUNT_FOR_VIEW_ONLY = 1000;
    // 限制模式用于在目标数据库创建表
    public static boolean isRestrictCreateTableMode = true;
    public static int LOB_BATCH_SIZE_FOR_DATA_BRIDGE = 500;
    public static String tableMessage = "";

    public DBRConfig() {
    }

}
