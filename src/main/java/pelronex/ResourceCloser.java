/*
 * Keeps a process-wide stack of open resources and closes them in reverse order of registration.
 * Both methods lock the class, so a register call made while close runs waits until the stack has
 * been drained, and that resource stays open until close is called again.
 */
package pelronex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Global resources (databases, files) that must be closed at JVM exit. Owners register them when
 * they open them; the shutdown hook closes them, the last registered first.
 */
public final class ResourceCloser {
    private static final Logger LOG = LoggerFactory.getLogger(ResourceCloser.class);
    /**
     * Used as a stack: push and pop both work at the head, which gives the last-registered-first
     * order. A resource registered twice is closed twice.
     */
    private static final Deque<AutoCloseable> open = new ArrayDeque<>();

    private ResourceCloser() {
    }

    public static synchronized void register(AutoCloseable resource) {
        open.push(resource);
    }

    /** Closes every registered resource. A failure is logged and does not stop the others. */
    public static synchronized void close() {
        while (!open.isEmpty()) {
            // The resource is popped before close is tried, so one that throws is still dropped
            // and never retried.
            AutoCloseable resource = open.pop();
            try {
                resource.close();
            } catch (Exception e) {
                LOG.warn("Failed to close {}: {}", resource, e.getMessage());
            }
        }
    }
}
