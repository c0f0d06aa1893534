package pelronex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static pelronex.DatafileWriter.BS;
import static pelronex.DatafileWriter.str;

import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataFileTest {
    @TempDir
    Path dir;

    private Path write(DatafileWriter w, String name) throws Exception {
        Path p = dir.resolve(name);
        w.write(p);
        return p;
    }

    private static List<String> rows(Path p, int objd, int table) throws Exception {
        List<String> out = new ArrayList<>();
        try (DataFile f = new DataFile(p.toString(), false)) {
            f.forEachRow(2, f.blockCount - 1, objd, table, (b, s, cols) -> out.add(Arrays.stream(cols)
                    .map(c -> c == null ? "null" : ValueDecoder.decodeString(c)).collect(Collectors.joining(","))));
        }
        return out;
    }

    private static void patch(Path p, long pos, int value) throws Exception {
        try (RandomAccessFile f = new RandomAccessFile(p.toFile(), "rw")) {
            f.seek(pos);
            f.write(value);
        }
    }

    private static DatafileWriter users(boolean big) {
        return new DatafileWriter(5, 4, "USERS", "ORCL", big);
    }

    @Test
    void blocksFailingChecksumTailOrAddressAreSkipped() throws Exception {
        DatafileWriter w = users(false);
        for (int i = 0; i < 3; i++) w.block(70, 1).row(str("r" + i));
        Path p = write(w, "sum.dbf");
        patch(p, 3L * BS - 5, 'x');
        assertEquals(List.of("r1", "r2"), rows(p, 70, 0));
        w.checksum = false;
        p = write(w, "nosum.dbf");
        patch(p, 3L * BS - 1, 0x55);
        patch(p, 3L * BS + 4, 9);
        assertEquals(List.of("r2"), rows(p, 70, 0));
    }

    @Test
    void dataHeaderOffsetFollowsTheAssmFlagAndFallsBack() throws Exception {
        DatafileWriter w = users(true);
        w.checksum = false;
        w.assm = true;
        w.block(70, 1).row(str("a"));
        w.assm = false;
        w.block(70, 1).row(str("b"));
        Path p = write(w, "assm.dbf");
        try (DataFile f = new DataFile(p.toString(), true)) {
            assertEquals(100, f.dataBlock(2).k);
            assertEquals(92, f.dataBlock(3).k);
        }
        patch(p, 3L * BS + 38, 0x22);
        try (DataFile f = new DataFile(p.toString(), true)) {
            assertEquals(92, f.dataBlock(3).k);
        }
        assertEquals(List.of("a", "b"), rows(p, 70, 0));
    }

    @Test
    void chainedMigratedAndSplitRowsAreReadWholeAndDeletedRowsSkipped() throws Exception {
        DatafileWriter w = users(true);
        DatafileWriter.Blk a = w.block(70, 1), b = w.block(70, 1);
        w.chained(a, b, 1, str("c1"), str("c2"), str("c3"));
        w.migrated(a, b, str("m1"), str("m2"));
        a.add(0, 0x3C, 0, -1, -1);
        // N on the head piece, P on the next: "abc" and "def" are one value.
        int tail = b.add(0, 0x06, 0, -1, -1, str("def"), str("x"));
        a.add(0, 0x29, 0, -1, b.rowid(tail), str("s1"), str("abc"));
        assertEquals(List.of("c1,c2,c3", "m1,m2", "s1,abcdef,x"), rows(write(w, "chain.dbf"), 70, 0));
    }

    @Test
    void clusterMemberRowsStartWithTheirKeyRow() throws Exception {
        DatafileWriter w = users(false);
        w.cluster(90, 3, 1, List.of(List.of(new byte[][] {str("k1"), str("a")}, new byte[][] {str("k2"), str("b")}),
                List.<byte[][]>of(new byte[][] {str("k2"), str("x"), null, str("y")})));
        Path p = write(w, "clu.dbf");
        assertEquals(List.of("k1", "k2"), rows(p, 90, 0));
        assertEquals(List.of("k1,a", "k2,b"), rows(p, 90, 1));
        assertEquals(List.of("k2,x,null,y"), rows(p, 90, 2));
    }

    @Test
    void rowValuesOfEveryTypeDecode() throws Exception {
        DatafileWriter w = users(false);
        byte[] utf16 = "Grüße".getBytes(StandardCharsets.UTF_16BE);
        w.block(70, 1).row(DatafileWriter.num(-7), str("x".repeat(300)), DatafileWriter.date(2024, 3, 15, 13, 45, 30),
                DatafileWriter.ts(2024, 3, 15, 13, 45, 30, 500_000_000), new byte[] {0x0A, (byte) 0xFF},
                new byte[] {0x40, 0x7F, (byte) 0xFF, (byte) 0xFF}, new byte[] {(byte) 0xBF, (byte) 0xF0, 0, 0, 0, 0, 0, 0},
                DatafileWriter.lob(true, utf16), DatafileWriter.lob(false, new byte[] {1, 2}), utf16, null);
        int[] types = {2, 1, 12, 180, 23, 100, 101, 112, 113, 1, 1};
        int[] forms = {0, 1, 0, 0, 0, 0, 0, 1, 0, 2, 1};
        List<String> out = new ArrayList<>();
        try (DataFile f = new DataFile(write(w, "types.dbf").toString(), false)) {
            f.forEachRow(2, 1, 70, 0, (b, s, cols) -> {
                for (int i = 0; i < types.length; i++) out.add(ValueDecoder.decode(i < cols.length ? cols[i] : null, types[i], forms[i]));
            });
        }
        assertEquals(Arrays.asList("-7", "x".repeat(300), "2024-03-15 13:45:30", "2024-03-15 13:45:30.5", "0AFF", "-1.0", "1.0",
                "Grüße", "0102", "Grüße", null), out);
    }
}
