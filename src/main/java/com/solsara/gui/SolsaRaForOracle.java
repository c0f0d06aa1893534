/*
 * Starts the desktop application: main mirrors console and logging output into the log file,
 * prints a system banner, then reads ./config/solsara-oracle.conf into DBRConfig fields, the
 * default Locale and LobSettings.clobVaryingWidth, applies the FlatLaf theme and finally builds
 * the window on the Swing event thread. The window is built last so that the constructor's
 * ResourceBundle lookup sees the locale chosen by the config. The constructor also registers a
 * shutdown hook that releases HexCodec and ResourceCloser resources and prints a closing line.
 */
package com.solsara.gui;

import com.solsara.DBRConfig;
import com.solsara.LogBootstrap;
import com.solsara.gui.core.DBRMainFrame;
import com.solsara.gui.core.DBRMainPanel;
import com.formdev.flatlaf.FlatLightLaf;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import pelronex.ResourceCloser;
import pelronex.HexCodec;
import pelronex.LobSettings;

/**
 * Entry point of the SolsaRa for Oracle GUI.
 */
@SuppressWarnings({"CharsetObjectCanBeUsed", "UseSpecificCatch"})
public class SolsaRaForOracle {
    // Starts true and is cleared only by the constructor when the bundle reports Chinese; the
    // shutdown hook reads it to choose its message branch.
    private boolean englishUi = true;

    public SolsaRaForOracle() {
        // The bundle is resolved for the default locale at construction time, which main may
        // already have changed from the config's lang key, so this flag follows the config rather
        // than the JVM's startup locale.
        ResourceBundle bundle = ResourceBundle.getBundle("com/solsara/gui/locales/Bundle");
        String language = bundle.getString("about_dialog_lang");
        if (language.equalsIgnoreCase("Chinese")) {
            englishUi = false;
        }
        // Each construction adds another hook; main constructs exactly one instance.
        registerShutdownHook();
    }


    /**
     * Creates the main frame, sizes it to 1600x900, centers it and shows it.
     */
    private void showMainWindow() throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        DBRMainFrame frame = new DBRMainFrame();
        DBRMainPanel  mainPanel = new DBRMainPanel();

        frame.getContentPane().add(mainPanel);
        frame.pack();
        // Setting the size after pack replaces the packed size, and centering on the next step
        // then uses the final 1600x900 bounds.
        frame.setSize(1600, 900);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    public static void main(String[] args) {
        // Mirror System.out / System.err and logging output into the log file
        // before anything else is printed.
        LogBootstrap.init();
        // The banner runs before the config is read, so its Default Language row shows the JVM's
        // startup locale, not the one the lang key selects.
        printBanner();

        // When the directory is missing, not a directory or unreadable, nothing is printed and
        // every DBRConfig, Locale and LobSettings default stays in effect.
        File configDir = new File("./config");
        if (!configDir.exists() 
                || !configDir.isDirectory()
                || !configDir.canRead() ) {
            // config directory does not exists
        } else {
            // Same relative path that Version.getConfigFilePath builds, resolved against the
            // working directory.
            File configFile = new File("./config/solsara-oracle.conf");
            if (!configFile.exists() 
                    || !configFile.isFile() 
                    || !configFile.canRead() ) {
               // Without a readable file, only the current DBRConfig values are reported; with
               // untouched defaults that is restricted mode and 1000 for both row limits.
               System.err.println("fail to find config file : " + "./config/solsara-oracle.conf");
               System.err.println("Now using defualt setting");
            // config file does not exists
            
               if (DBRConfig.isRestrictCreateTableMode) {
                   System.err.println("create table in target database using restricted mode");
               }
               else {
                   System.err.println("create table in target database using wide table mode");    
               }
               System.err.println("view table rows limit = " + DBRConfig.UNLOAD_ROW_COUNT_FOR_VIEW_ONLY);
               System.err.println("scan table sample rows count = " + DBRConfig.ROW_COUNT_FOR_SCAN_TABLES);
            }
            else {
                try {

                    Properties prop = new Properties();
                    try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(configFile), 8192)) {
                        prop.load(bis);
                    }
                    String lang = prop.getProperty("lang");

                    boolean restrictCreateTableMode = true;
                    // A missing key defaults to yes, and only "no" in any letter case selects wide
                    // table mode; any other value, such as "false" or "no " with a trailing space,
                    // keeps restricted mode.
                    String restrictModeString = prop.getProperty("IsRestrictMode", "yes");
                    if (restrictModeString.equalsIgnoreCase("no")) {
                        restrictCreateTableMode = false;
                        System.err.println("create table in target database using wide table mode");
                    }
                    else {
                        restrictCreateTableMode = true;
                        System.err.println("create table in target database using restricted mode");               
                    }
                    DBRConfig.isRestrictCreateTableMode = restrictCreateTableMode;
                    
                    
                    // A non-numeric value is reported and the limit keeps its value; the settings
                    // after it still apply. Zero and negative values are accepted as given.
                    if (prop.getProperty("view_row_limit") != null) {
                        try {
                            // Integer.parseInt accepts no surrounding spaces or decimals, so a
                            // value such as "1000 " or "1e3" is reported and the limit stays as it
                            // was.
                            DBRConfig.UNLOAD_ROW_COUNT_FOR_VIEW_ONLY = Integer.parseInt(prop.getProperty("view_row_limit"));
                        } catch (NumberFormatException ex) {
                            System.err.println("invalid view_row_limit : " + prop.getProperty("view_row_limit"));
                        }
                    }
                    // Printed after the parse attempt, so it shows whichever value is in effect,
                    // parsed or kept.
                    System.err.println("view table rows limit = " + DBRConfig.UNLOAD_ROW_COUNT_FOR_VIEW_ONLY);
                    if (prop.getProperty("scan_row_limit") != null) {
                        try {
                            DBRConfig.ROW_COUNT_FOR_SCAN_TABLES = Integer.parseInt(prop.getProperty("scan_row_limit"));
                        } catch (NumberFormatException ex) {
                            System.err.println("invalid scan_row_limit : " + prop.getProperty("scan_row_limit"));
                        }
                    }
                    System.err.println("scan table sample rows count = " + DBRConfig.ROW_COUNT_FOR_SCAN_TABLES);

                    if (lang != null) {
                        lang = lang.trim();

                        // Only zh_cn and en_us, trimmed and in any letter case, change the locale,
                        // to zh_CN and en_US; these are the two values
                        // Version.ensureConfigFileExists writes, and any other value leaves the
                        // locale untouched.
                        if (lang.equalsIgnoreCase("zh_cn")) {
                            Locale.setDefault(new Locale(Locale.CHINESE.getLanguage(), Locale.CHINA.getCountry()));
                        }
                        else if (lang.equalsIgnoreCase("en_us")) {
                            Locale.setDefault(new Locale(Locale.ENGLISH.getLanguage(), Locale.US.getCountry()));
                        }
                    }  
                    
                    String clobNclobVaryingWidthString = prop.getProperty("LOB_SEGMENT_NONBTS_isCLOBNCLOBVaryingWidth");
                    // The value is trimmed and matched case-insensitively; only true or false are
                    // stored, as the lowercase strings, and anything else leaves
                    // LobSettings.clobVaryingWidth as it was.
                    if (clobNclobVaryingWidthString != null) {
                        clobNclobVaryingWidthString = clobNclobVaryingWidthString.trim();                    
                        if (clobNclobVaryingWidthString.equalsIgnoreCase("true")) {
                            LobSettings.clobVaryingWidth = "true";
                        }
                        else if (clobNclobVaryingWidthString.equalsIgnoreCase("false")) {
                            LobSettings.clobVaryingWidth = "false";
                        }
                    }

                }  catch (Exception ex) {
                    System.err.println("fail to read config file : " + "./config/solsara-oracle.conf : " + ex);
                }
            }
        }

        // The look and feel must be installed before any Swing component exists, which holds
        // because the frame is only created later on the event thread.
        try {
            // Set FlatLaf theme
            FlatLightLaf.setup();
            
            // Enable rounded corners for buttons and components
            UIManager.put("Button.arc", 999);
            // FlatLaf treats the arc as a corner diameter, so 999 exceeds any normal component
            // height and the short ends are drawn fully rounded.
            UIManager.put("Component.arc", 999);
            UIManager.put("TextComponent.arc", 999);
            
        } catch (Exception e) {
            // Only a message is printed; Swing keeps its previous look and feel and startup
            // continues.
            System.err.println("Failed to initialize FlatLaf");
        }

        // Construction happens inside the event-thread task, so the constructor's bundle lookup
        // runs after the config's locale has been set.
        SwingUtilities.invokeLater(() -> {
            try {
                new SolsaRaForOracle().showMainWindow();
            } catch (ClassNotFoundException ex) {
                // This java.util.logging call reaches SLF4J through the bridge that
                // LogBootstrap.init installed, and from there the log file when logback is the
                // backend.
                Logger.getLogger(SolsaRaForOracle.class.getName()).log(Level.SEVERE, null, ex);
            } catch (InstantiationException ex) {
                Logger.getLogger(SolsaRaForOracle.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IllegalAccessException ex) {
                Logger.getLogger(SolsaRaForOracle.class.getName()).log(Level.SEVERE, null, ex);
            }
        });
    }

    /**
     * Print startup banner with system information
     */
    private static void printBanner() {
        // Both rules are 70 characters, so with their corner characters every box edge is 72
        // characters wide.
        String boxTop = "═".repeat(70);
        String boxLine = "─".repeat(70);
        
        System.out.println();
        System.out.println("╔" + boxTop + "╗");
        System.out.println("║" + centerText("SolsaRa for Oracle", 70) + "║");
        System.out.println("║" + centerText("Version 260715 (Build: 2026.07.15)", 70) + "║");
        System.out.println("║" + centerText("Copyright (c) 2009 - 2026 VENDOR.EXAMPLE", 70) + "║");
        System.out.println("╚" + boxTop + "╝");
        System.out.println();
        
        // System Info
        System.out.println("┌" + boxLine + "┐");
        System.out.println("│" + centerText("System Information", 70) + "│");
        System.out.println("├" + boxLine + "┤");
        
        // Time Info
        ZonedDateTime utcTime = ZonedDateTime.now(ZoneOffset.UTC);
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // The pattern carries no zone field, so the UTC suffix is appended by hand.
        System.out.printf("│  %-20s : %-45s │%n", "UTC Time", utcTime.format(formatter) + " UTC");
        
        // Local Time
        ZonedDateTime localTime = ZonedDateTime.now();
        System.out.printf("│  %-20s : %-45s │%n", "Local Time", localTime.format(formatter));
        
        // Timezone
        TimeZone defaultTimeZone = TimeZone.getDefault();
        // getRawOffset is in milliseconds and excludes daylight saving; integer division truncates
        // toward zero, so +5:30 (19800000 ms) shows as UTC+5 and -3:30 (-12600000 ms) as UTC-3,
        // the minus sign coming from the number itself.
        String timezone = defaultTimeZone.getID() + " (UTC" + 
                (defaultTimeZone.getRawOffset() >= 0 ? "+" : "") + 
                defaultTimeZone.getRawOffset() / 3600000 + ")";
        System.out.printf("│  %-20s : %-45s │%n", "Time Zone", timezone);
        
        System.out.println("├" + boxLine + "┤");
        
        // OS Info
        String osInfo = System.getProperty("os.name") + " " + 
                        System.getProperty("os.version");
        // %-45s pads short values but never cuts long ones, so truncate keeps variable-length
        // values from widening the row.
        System.out.printf("│  %-20s : %-45s │%n", "Operating System", truncate(osInfo, 45));
        System.out.printf("│  %-20s : %-45s │%n", "OS Architecture", System.getProperty("os.arch"));
        System.out.printf("│  %-20s : %-45s │%n", "Java Version", System.getProperty("java.version"));
        System.out.printf("│  %-20s : %-45s │%n", "Java Vendor", truncate(System.getProperty("java.vendor"), 45));
        
        System.out.println("├" + boxLine + "┤");
        
        // Language
        Locale locale = Locale.getDefault();
        String lang = locale.getDisplayLanguage() + " (" + locale.toString() + ")";
        System.out.printf("│  %-20s : %-45s │%n", "Default Language", lang);
        System.out.printf("│  %-20s : %-45s │%n", "File Encoding", System.getProperty("file.encoding"));
        
        // Memory Info
        Runtime runtime = Runtime.getRuntime();
        // Bytes are divided by 1048576 with truncation, so 2147483648 bytes shows as 2048 MB.
        long maxMemory = runtime.maxMemory() / (1024 * 1024);
        long totalMemory = runtime.totalMemory() / (1024 * 1024);
        System.out.printf("│  %-20s : %-45s │%n", "Max Memory", maxMemory + " MB");
        System.out.printf("│  %-20s : %-45s │%n", "Current Heap", totalMemory + " MB");
        System.out.printf("│  %-20s : %-45s │%n", "Available Processors", runtime.availableProcessors());
        
        // Working Directory
        System.out.printf("│  %-20s : %-45s │%n", "Working Directory", truncate(System.getProperty("user.dir"), 45));
        
        // Obfuscation Status
        String obfuscationStatus = isObfuscatedBuild() ? "Obfuscated (Release)" : "Non-Obfuscated (Debug)";
        System.out.printf("│  %-20s : %-45s │%n", "Build Type", obfuscationStatus);
        
        System.out.println("└" + boxLine + "┘");
        System.out.println();
    }
    
    /**
     * Detect an obfuscated build from the method names of class o.lI and the
     * presence of class o.a.
     */
    private static boolean isObfuscatedBuild() {
        try {
            // Returns true when o.lI cannot be loaded, when o.lI declares a method whose name has
            // at most two characters, or when o.a loads; returns false when none of these holds or
            // when reflection throws any other Exception.
            Class<?> clazz = Class.forName("o.lI");
            Method[] methods = clazz.getDeclaredMethods();
            for (Method method : methods) {
                String name = method.getName();
                if (name.length() <= 2 && !name.equals("run") && 
                    !name.equals("get") && !name.equals("set")) {
                    return true;
                }
            }
            // Try another possible obfuscated class
            try {
                Class.forName("o.a");
                return true;
            } catch (ClassNotFoundException e) {
                return false;
            }
        } catch (ClassNotFoundException e) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Center text within given width
     */
    private static String centerText(String text, int width) {
        // Text at or over the width is cut to the width. Otherwise an odd remainder goes to the
        // right: a 33-character title in 70 columns gets 18 spaces on the left and 19 on the
        // right.
        if (text.length() >= width) {
            return text.substring(0, width);
        }
        int padding = (width - text.length()) / 2;
        String left = " ".repeat(padding);
        String right = " ".repeat(width - padding - text.length());
        return left + text + right;
    }
    
    /**
     * Truncate text to max length
     */
    private static String truncate(String text, int maxLength) {
        // System.getProperty returns null for an unset key, and null becomes an empty cell rather
        // than the text "null".
        if (text == null) {
            return "";
        }
        if (text.length() <= maxLength) {
            return text;
        }
        // The result is exactly maxLength characters: a 50-character value with a limit of 45
        // keeps 42 characters plus "...". The limit must be at least 3; every call passes 45.
        return text.substring(0, maxLength - 3) + "...";
    }

    private void registerShutdownHook() {
        // JVM shutdown hooks start in no set order, so this one runs alongside the log-closing
        // hook from LogBootstrap.init. Errors from HexCodec.releaseAll are swallowed so that
        // ResourceCloser.close still runs, but an exception from ResourceCloser.close ends the
        // hook before the message is printed.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // Release HexCodec first; failures are ignored.
            try { HexCodec.releaseAll(); } catch (Exception ignored) {}
            ResourceCloser.close();
            if (englishUi) {
                System.out.println("\nYou can get more documents from www.vendor.example");
            }
            else {
                System.out.println("\nYou can get more documents from www.vendor.example");
            }
        }));
    }
}
