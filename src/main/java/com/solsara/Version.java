package com.solsara;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Version constants and config file locations. Paths are relative to the working directory.
 */
public final class Version {
    private static final Logger logger = LoggerFactory.getLogger(Version.class);

    // ==================== Version Information ====================
    /**
     * Product full name
     */
    public static final String PRODUCT_NAME = "SolsaRa for Oracle";

    /**
     * Company information
     */
    public static final String COMPANY_INFO = "Copyright (c) 2009 - 2026 VENDOR.EXAMPLE";

    /**
     * Version string format: YYMMDD
     */
    public static final String DBR_VERSION = "260715";

    /**
     * Full version display (includes "Version " prefix)
     */
    public static final String DBR_LONG_VERSION = "Version 260715";

    /**
     * Build date (YYYY.MM.DD)
     */
    public static final String DBR_BUILD_DATE = "2026.07.15";

    /**
     * Company copyright year period
     */
    public static final String COMPANY_YEAR_PERIOD = "2009 - 2026";

    // ==================== Configuration File Paths ====================
    /**
     * Config file name
     */
    public static final String CONFIG_FILE_NAME = "solsara-oracle.conf";

    /**
     * Registration info file name
     */
    public static final String REGISTER_FILE_NAME = "solsara-oracle.info";

    /**
     * Config directory path
     */
    public static final String CONFIG_DIR = "./config";

    // ==================== Configuration File Methods ====================

    /**
     * Ensure config directory exists, create if not exist
     *
     * @return true if directory exists or created successfully, false otherwise
     */
    public static boolean ensureConfigDirExists() {
        File dir = new File(CONFIG_DIR);
        // A plain file named config also counts as existing, and true is returned.
        if (!dir.exists()) {
            return dir.mkdirs();
        }
        return true;
    }

    /**
     * Ensure config file exists, create default if not exist
     *
     * @return true if config file exists or created successfully, false otherwise
     */
    public static boolean ensureConfigFileExists() {
        if (!ensureConfigDirExists()) {
            return false;
        }

        File configFile = new File(CONFIG_DIR + "/" + CONFIG_FILE_NAME);
        // An existing file is never rewritten, even when keys are missing from it.
        if (!configFile.exists()) {
            try {
                Properties prop = new Properties();
                prop.setProperty("IsRestrictMode", "yes");

                // Auto-detect default language based on locale
                if (Locale.getDefault().getLanguage().equals(Locale.CHINESE.getLanguage())) {
                    prop.setProperty("lang", "zh_cn");
                } else {
                    prop.setProperty("lang", "en_us");
                }

                // These match the initial DBRConfig values, so a fresh file changes no behaviour.
                prop.setProperty("lob_batch_size", "500");
                prop.setProperty("scan_row_limit", "1000");
                prop.setProperty("view_row_limit", "1000");

                try (FileOutputStream output = new FileOutputStream(configFile)) {
                    prop.store(output, "config by SOLSARA");
                }
                return true;
            } catch (Exception e) {
                // Only the message is logged. The caller gets false and no file is assumed to
                // exist.
                logger.error("Failed to create default config file: {}", e.getMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * Get full path of config file
     *
     * @return config file path relative to the working directory
     */
    public static String getConfigFilePath() {
        // Java accepts the forward slash as a separator on every platform.
        return CONFIG_DIR + "/" + CONFIG_FILE_NAME;
    }

    /**
     * Get full path of registration file
     *
     * @return registration file path relative to the working directory
     */
    public static String getRegisterFilePath() {
        return CONFIG_DIR + "/" + REGISTER_FILE_NAME;
    }
}
