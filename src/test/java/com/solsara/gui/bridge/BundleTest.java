package com.solsara.gui.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class BundleTest {

    @Test
    void chineseLocaleSwitchesTextAndBothBundlesHoldEveryKey() throws Exception {
        Locale saved = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("zh", "CN"));
            assertEquals("\u5217\u540d", new ColumnTableModel(false).getColumnName(0));
            Locale.setDefault(Locale.US);
            assertEquals("Column Name", new ColumnTableModel(false).getColumnName(0));
        } finally {
            Locale.setDefault(saved);
        }
        Properties en = load("Bundle.properties");
        Properties zh = load("Bundle_zh_CN.properties");
        assertEquals(en.keySet(), zh.keySet());
        assertEquals("Chinese", zh.getProperty("about_dialog_lang"));
        assertEquals("English", en.getProperty("about_dialog_lang"));
    }

    private static Properties load(String name) throws Exception {
        Properties p = new Properties();
        try (InputStream in = BundleTest.class.getResourceAsStream("/com/solsara/gui/locales/" + name)) {
            p.load(in);
        }
        return p;
    }
}
