/*
 * Reports a redo file that cannot be opened or read. Both constructors disable suppressed
 * exceptions and a writable stack trace, so the exception carries only its message and, if given,
 * its cause.
 */
package pelronex;

/**
 * A redo file that cannot be opened or read. The message is the whole report for the user, so
 * no stack trace is recorded; an I/O cause keeps its own.
 */
public class LogException extends Exception {

    public LogException(String message) {
        super(message, null, false, false);
    }

    public LogException(String message, Throwable cause) {
        super(message, cause, false, false);
    }
}
