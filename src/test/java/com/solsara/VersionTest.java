/*
 * Checks that Version.ensureConfigFileExists creates the config file with its default settings
 * when the file is absent, and leaves an existing file exactly as it was. The test deletes the
 * file at the real config path at its start and again at its end.
 */
package com.solsara;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class VersionTest {

    @Test
    void ensureConfigFileExistsWritesDefaultsAndKeepsAnExistingFile() throws Exception {
        File conf = new File(Version.getConfigFilePath());
        // Deleting first forces the branch that writes defaults; the delete result is ignored, so
        // a file that is already missing is fine.
        conf.delete();
        assertTrue(Version.ensureConfigFileExists());
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(conf)) {
            p.load(in);
        }
        assertEquals("yes", p.getProperty("IsRestrictMode"));
        assertEquals("1000", p.getProperty("view_row_limit"));
        assertEquals("1000", p.getProperty("scan_row_limit"));
        assertEquals("500", p.getProperty("lob_batch_size"));
        // The default language may be either of two values, so the check accepts both.
        assertTrue(p.getProperty("lang").matches("zh_cn|en_us"));

        java.nio.file.Files.writeString(conf.toPath(), "lang=zh_cn\n");
        assertTrue(Version.ensureConfigFileExists());
        assertEquals("lang=zh_cn\n", java.nio.file.Files.readString(conf.toPath()));
        conf.delete();
    }
}
