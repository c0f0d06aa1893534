package pelronex;

import java.nio.file.Path;
import java.util.List;

/** The unload test datafiles for the window's tests in other packages: SCOTT (EMP, EMPTY, BIG), HR and a dropped segment. */
public final class WindowFixture {
    private WindowFixture() {
    }

    /** Writes system01.dbf, users01.dbf and users02.dbf into dir with bigRows rows in SCOTT.BIG; returns their paths. */
    public static List<String> write(Path dir, int bigRows) throws Exception {
        return new UnloadFixture(dir, bigRows).paths;
    }
}
