package com.solsara;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * {@link PrintStream} that writes all output to two targets:
 * <ul>
 *   <li>the original {@code System.out} / {@code System.err} (console),</li>
 *   <li>a shared log file stream, written under a lock that is shared with the
 *       logback file appender.</li>
 * </ul>
 *
 * <p>While the current thread is inside {@link ReentrancyGuardAppender}'s append
 * ({@link ReentrancyGuardAppender#isAppending()}), the file write is skipped and
 * the bytes only go to the console, so that appender's output is not copied into
 * the log file.
 */
public final class TeePrintStream extends PrintStream {

    /** OutputStream that fans out each byte to both a PrintStream and a shared log file. */
    private static final class TeeOutputStream extends OutputStream {
        private final PrintStream console;
        private final OutputStream fileStream;
        private final Object lock;

        TeeOutputStream(PrintStream console, OutputStream fileStream, Object lock) {
            this.console = console;
            this.fileStream = fileStream;
            this.lock = lock;
        }

        @Override
        public void write(int b) throws IOException {
            // The console always gets the bytes first, even when the file copy is skipped.
            console.write(b);
            // Skip the file while the guarded console appender is writing.
            if (!ReentrancyGuardAppender.isAppending()) {
                // The lock is taken per call and the console write stays outside it, so a slow
                // console does not hold up logback's file writes.
                synchronized (lock) {
                    fileStream.write(b);
                }
            }
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Text arrives as UTF-8 and is printed again so the console gets it in its own
            // charset. The guarded appender's bytes are already in the console's charset.
            if (ReentrancyGuardAppender.isAppending()) {
                console.write(b, off, len);
            } else {
                console.print(new String(b, off, len, StandardCharsets.UTF_8));
                console.flush();
            }
            if (!ReentrancyGuardAppender.isAppending()) {
                synchronized (lock) {
                    fileStream.write(b, off, len);
                }
            }
        }

        @Override
        public void flush() throws IOException {
            // Flush is not gated by isAppending, so it also pushes out bytes buffered by the
            // logback side.
            console.flush();
            synchronized (lock) {
                fileStream.flush();
            }
        }

        @Override
        public void close() throws IOException {
            // Do not close the shared file stream or the console; just flush the file.
            synchronized (lock) {
                fileStream.flush();
            }
        }
    }

    private TeePrintStream(TeeOutputStream tee) {
        // Autoflush flushes on println and on byte-array writes, which keeps the shared file
        // buffer flushed. Text is always encoded as UTF-8 for the file, whatever the platform
        // charset; the console side decodes it again.
        super(tee, true, StandardCharsets.UTF_8);
    }

    /**
     * Wrap an existing {@link PrintStream} with a tee that also writes into fileStream.
     *
     * @param console    the original System.out / System.err (preserved so the console stays live)
     * @param fileStream the shared log file stream
     * @param lock       a lock object to serialize writes between the tee side and the slf4j appender side
     */
    public static TeePrintStream wrap(PrintStream console, OutputStream fileStream, Object lock) {
        return new TeePrintStream(new TeeOutputStream(console, fileStream, lock));
    }
}
