/*
 * Exposes the package-private UnloadFixture to tests in other packages, and runs Swing work on the
 * event thread while carrying any exception it throws back to the caller.
 */
package pelronex;

import java.nio.file.Path;
import java.util.List;

import javax.swing.SwingUtilities;

/** The unload test datafiles for the window's tests in other packages: SCOTT (EMP, EMPTY, BIG), HR and a dropped segment. */
public final class WindowFixture {
    private WindowFixture() {
    }

    /** Writes system01.dbf, users01.dbf and users02.dbf into dir with bigRows rows in SCOTT.BIG; returns their paths. */
    public static List<String> write(Path dir, int bigRows) throws Exception {
        return new UnloadFixture(dir, bigRows).paths;
    }

    public interface EdtTask {
        void run() throws Exception;
    }

    /** Runs the task on the event thread and rethrows what it threw. */
    public static void onEdt(EdtTask task) throws Exception {
        // A one-slot array lets the lambda hand the exception out. invokeAndWait returns only
        // after the task ends, so reading the slot afterwards sees what the task stored.
        Exception[] failure = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                task.run();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
    }
}
