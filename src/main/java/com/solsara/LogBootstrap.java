package com.solsara;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.core.OutputStreamAppender;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.logging.LogManager;

import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;

/**
 * Forwards every {@code System.out} / {@code System.err} write to a log file
 * ({@code log_solsara.txt} by default, overridable with the
 * {@code solsara.log.file} system property). SLF4J output reaches the same file
 * through an explicit logback {@link OutputStreamAppender}, and JUL output is
 * routed into SLF4J through {@link SLF4JBridgeHandler}.
 *
 * <p>The original streams are wrapped with {@link TeePrintStream}, which echoes
 * every byte into both the original stream and the file, then installed as the
 * new {@code System.out} / {@code System.err}.
 *
 * <p>All file writes are serialized through a single lock and go through an
 * 8 KB {@link BufferedOutputStream}. A JVM shutdown hook flushes and closes the
 * file on exit; content still buffered is lost if the JVM is killed hard.
 */
public final class LogBootstrap {

    private static volatile boolean initialized = false;

    private LogBootstrap() {
    }

    /**
     * Synchronized plus the flag make repeat calls no-ops. The flag is set before the file is
     * opened, so a failed open is never retried.
     */
    public static synchronized void init() {
        if (initialized) {
            return;
        }
        initialized = true;

        // A relative name resolves against the working directory. APPEND keeps output from earlier
        // runs.
        Path path = Paths.get(System.getProperty("solsara.log.file", "log_solsara.txt"));
        OutputStream fileOut;
        try {
            fileOut = Files.newOutputStream(
                    path,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND,
                    StandardOpenOption.WRITE
            );
        } catch (IOException e) {
            // No stream has been rerouted yet, so this goes to the original System.err.
            System.err.println("[Bootstrap] failed to open log file " + path.toAbsolutePath() + ": " + e);
            // Even without a log file, JUL output is still routed into SLF4J.
            installBridges();
            return;
        }

        // The buffered file stream is shared by the System.out / err tees and by the
        // logback file appender; both sides write under the same lock.
        Object writeLock = new Object();
        // The tees write to bufferedFile directly and take writeLock themselves. Only the logback
        // appender gets the SyncOutputStream wrapper.
        BufferedOutputStream bufferedFile = new BufferedOutputStream(fileOut, 8192);
        OutputStream fileSink = new SyncOutputStream(bufferedFile, writeLock);

        // Saved before swapping, so the tees write to the real console and not back into
        // themselves.
        PrintStream savedOut = System.out;
        PrintStream savedErr = System.err;
        PrintStream teeOut = TeePrintStream.wrap(savedOut, bufferedFile, writeLock);
        PrintStream teeErr = TeePrintStream.wrap(savedErr, bufferedFile, writeLock);
        System.setOut(teeOut);
        System.setErr(teeErr);

        // Attached after the swap, so anything logback prints to System.out passes through the
        // tees.
        attachFileAppender(fileSink);
        installBridges();

        // On exit, flush whatever is still buffered and close the file.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // Holding the lock lets a write already in progress finish before the file is closed.
            synchronized (writeLock) {
                try {
                    bufferedFile.flush();
                    bufferedFile.close();
                } catch (IOException ignored) {
                    // nothing more we can do at shutdown
                }
            }
        }, "solsara-log-closer"));

    }

    /**
     * Bind a logback {@link OutputStreamAppender} to the given stream and attach it
     * to the root logger. Does nothing when logback is not the SLF4J backend.
     */
    private static void attachFileAppender(OutputStream fileSink) {
        org.slf4j.ILoggerFactory factory = LoggerFactory.getILoggerFactory();
        if (!(factory instanceof LoggerContext)) {
            return;
        }
        LoggerContext ctx = (LoggerContext) factory;

        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(ctx);
        // Message-only pattern.
        encoder.setPattern("%msg%n");
        encoder.setCharset(StandardCharsets.UTF_8);
        encoder.start();

        OutputStreamAppender appender = new OutputStreamAppender<>();
        appender.setName("SOLSARA_FILE");
        appender.setContext(ctx);
        appender.setEncoder(encoder);
        appender.setOutputStream(fileSink);
        // Each event flushes through the shared buffer, which also pushes out any tee bytes still
        // buffered.
        appender.setImmediateFlush(true);
        appender.start();

        ch.qos.logback.classic.Logger rootLogger = ctx.getLogger(ch.qos.logback.classic.Logger.ROOT_LOGGER_NAME);
        rootLogger.addAppender(appender);
    }

    /**
     * Reset {@link LogManager} to drop the default JUL handlers, then install
     * {@link SLF4JBridgeHandler} so JUL events flow into SLF4J.
     */
    private static void installBridges() {
        // Reset drops the default JUL console handler, so JUL records are not printed twice once
        // the bridge is installed.
        LogManager.getLogManager().reset();
        SLF4JBridgeHandler.install();
    }

    /**
     * {@link OutputStream} wrapper that serializes every write/flush/close through
     * a single lock. Handed to the logback file appender in
     * {@link #attachFileAppender(OutputStream)}; the tees use the same lock
     * directly.
     */
    private static final class SyncOutputStream extends OutputStream {
        private final OutputStream target;
        private final Object lock;

        SyncOutputStream(OutputStream target, Object lock) {
            this.target = target;
            this.lock = lock;
        }

        @Override
        public void write(int b) throws IOException {
            synchronized (lock) {
                target.write(b);
            }
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            synchronized (lock) {
                target.write(b, off, len);
            }
        }

        @Override
        public void flush() throws IOException {
            synchronized (lock) {
                target.flush();
            }
        }

        @Override
        public void close() throws IOException {
            // Stopping the appender must not close the file the tees still write to.
            synchronized (lock) {
                // The underlying stream is closed by the shutdown hook; flush only.
                target.flush();
            }
        }
    }
}
