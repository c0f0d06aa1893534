/*
 * Starts the whole application through SolsaRaForOracle.main and checks three things: a bad config
 * value is logged while the settings after it still load, the main window appears, and each
 * console line reaches the log file exactly once. It then checks TeePrintStream on its own,
 * writing non-ASCII text to a GBK console and a UTF-8 file at once. The log file path comes from
 * the solsara.log.file system property, which is set before main runs.
 */
package com.solsara.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import com.solsara.DBRConfig;
import com.solsara.TeePrintStream;
import com.solsara.gui.core.DBRMainFrame;

class SolsaRaForOracleTest {

    @Test
    void mainShowsWindowAndLogsEachLineOnce(@TempDir Path dir) throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (run under xvfb-run -a)");
        Path log = dir.resolve("log_solsara.txt");
        // The checks below read the log back from this path, so the property must be set before
        // main starts logging.
        System.setProperty("solsara.log.file", log.toString());
        // A bad view limit is reported and the settings after it still apply.
        Path config = Path.of("config", "solsara-oracle.conf");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "view_row_limit=abc\nscan_row_limit=77\n");
        // The static scan limit is saved here and restored in finally, so the value 77 loaded from
        // the config does not carry into other tests.
        int scanLimit = DBRConfig.ROW_COUNT_FOR_SCAN_TABLES;
        try {
            SolsaRaForOracle.main(new String[0]);
            assertEquals(77, DBRConfig.ROW_COUNT_FOR_SCAN_TABLES);
        } finally {
            DBRConfig.ROW_COUNT_FOR_SCAN_TABLES = scanLimit;
            Files.delete(config);
        }

        DBRMainFrame frame = null;
        // Polls up to 100 times at 100 ms, about 10 s, because the window may show only after main
        // returns.
        for (int i = 0; i < 100 && frame == null; i++) {
            Thread.sleep(100);
            for (Frame f : Frame.getFrames()) {
                if (f instanceof DBRMainFrame && f.isShowing()) {
                    frame = (DBRMainFrame) f;
                }
            }
        }
        assertTrue(frame != null, "main window did not show");
        DBRMainFrame shown = frame;
        SwingUtilities.invokeAndWait(shown::dispose);

        // Console output of the logback console appender must not be copied by the tee a second time.
        LoggerFactory.getLogger(SolsaRaForOracleTest.class).info("slf4j-line-marker");
        // Flushing pushes any buffered console text through the tee into the file before the file
        // is read.
        System.out.flush();
        String text = Files.readString(log, StandardCharsets.UTF_8);
        assertEquals(1, count(text, "System Information"));
        assertEquals(1, count(text, "slf4j-line-marker"));
        assertTrue(text.contains("invalid view_row_limit : abc"), text);

        // A console in another charset gets the text in its own charset; the file keeps UTF-8.
        ByteArrayOutputStream console = new ByteArrayOutputStream(), file = new ByteArrayOutputStream();
        PrintStream tee = TeePrintStream.wrap(new PrintStream(console, true, "GBK"), file, new Object());
        tee.print("员工");
        assertEquals("员工", console.toString("GBK"));
        assertEquals("员工", file.toString(StandardCharsets.UTF_8));
    }

    private static int count(String text, String part) {
        // Split with limit -1 keeps trailing empty pieces, so n occurrences always give n + 1
        // pieces, even when part ends the text. The part is treated as a regular expression.
        return text.split(part, -1).length - 1;
    }
}
