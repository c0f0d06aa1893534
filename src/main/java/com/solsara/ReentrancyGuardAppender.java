package com.solsara;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.ConsoleAppender;

/**
 * ConsoleAppender subclass that offers a static query for whether the current thread is already
 * inside its own subAppend() call.
 *
 * <p>Each append sets a ThreadLocal flag on entry and clears it on exit (in a finally block).
 * TeePrintStream consults isAppending() on each write and skips the file write while it is true,
 * so console output produced by this appender is not copied into the log file a second time.
 */
public final class ReentrancyGuardAppender extends ConsoleAppender {

    /**
     * Per-thread, so one thread appending does not stop file copies of console output on other
     * threads. The FALSE initial value keeps isAppending() from unboxing null.
     */
    private static final ThreadLocal<Boolean> appendingFlag = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /** True only while the current thread is inside this appender's subAppend(). */
    public static boolean isAppending() {
        return appendingFlag.get();
    }

    protected void appendGuarded(ILoggingEvent eventObject) {
        appendingFlag.set(Boolean.TRUE);
        try {
            super.subAppend(eventObject);
        } finally {
            appendingFlag.set(Boolean.FALSE);
        }
    }

    /**
     * Every append goes through appendGuarded, so the flag stays set for the whole superclass
     * write.
     */
    @Override
    protected void subAppend(Object eventObject) {
        appendGuarded((ILoggingEvent) eventObject);
    }
}
