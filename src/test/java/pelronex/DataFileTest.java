/*
 * Checks that DataFile reads rows back from datafiles built by DatafileWriter. It skips damaged
 * and deleted data, and it joins chained, migrated, split and clustered rows into whole rows. Each
 * test builds blocks in memory and writes them under the temporary directory. Some tests then
 * overwrite single bytes with patch before comparing one table's decoded rows with the expected
 * strings.
 */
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

    /** Rows of table tableNo in the file's data blocks, values joined with ','. */
    private static List<String> rows(Path p, int tableNo) throws Exception {
        List<String> out = new ArrayList<>();
        try (DataFile f = new DataFile(p.toString(), false)) {
            // Blocks 0 and 1 hold file headers, so data starts at 2. The bound is inclusive
            // because the writer numbers its last block blocks.size() + 1.
            for (long n = 2; n <= f.blockCount; n++) {
                // A null result means the block was skipped, so it adds no rows and the scan goes
                // on.
                DataBlock blk = f.dataBlock(n);
                if (blk != null) f.forEachRow(blk, tableNo, (b, s, cols) -> out.add(Arrays.stream(cols)
                        .map(c -> c == null ? "null" : ValueDecoder.decodeString(c)).collect(Collectors.joining(","))));
            }
        }
        return out;
    }

    private static void patch(Path p, long pos, int value) throws Exception {
        try (RandomAccessFile f = new RandomAccessFile(p.toFile(), "rw")) {
            f.seek(pos);
            // RandomAccessFile.write(int) keeps only the low 8 bits of value, so exactly one byte
            // changes.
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
        // The 6-byte piece of "r0" (flag, lock, count, length, two bytes) sits just below the
        // 4-byte tail, from BS - 10 to BS - 5. This patch therefore changes row data while the
        // stored checksum stays the same.
        patch(p, 3L * BS - 5, 'x');
        assertEquals(List.of("r1", "r2"), rows(p, 0));
        w.checksum = false;
        p = write(w, "nosum.dbf");
        // With checksums off, this byte lies in block 2's tail and offset 4 of block 3 lies in its
        // block address, so only block 4 stays readable.
        patch(p, 3L * BS - 1, 0x55);
        patch(p, 3L * BS + 4, 9);
        assertEquals(List.of("r2"), rows(p, 0));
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
        // Offset 38 holds the byte data() sets to 0x22 for ASSM blocks; block 3's data header is
        // still at 92, yet row "b" must still be found.
        patch(p, 3L * BS + 38, 0x22);
        assertEquals(List.of("a", "b"), rows(p, 0));
    }

    @Test
    void chainedMigratedAndSplitRowsAreReadWholeAndDeletedRowsSkipped() throws Exception {
        DatafileWriter w = users(true);
        DatafileWriter.Blk a = w.block(70, 1), b = w.block(70, 1);
        w.chained(a, b, 1, str("c1"), str("c2"), str("c3"));
        w.migrated(a, b, str("m1"), str("m2"));
        // Flag 0x3C includes 0x10, so piece() writes only the flag and lock bytes; this deleted
        // row must not appear.
        a.add(0, 0x3C, 0, -1, -1);
        // N on the head piece, P on the next: "abc" and "def" are one value.
        int tail = b.add(0, 0x06, 0, -1, -1, str("def"), str("x"));
        a.add(0, 0x29, 0, -1, b.rowid(tail), str("s1"), str("abc"));
        // Only head pieces start a row, so the tails and the body in block b add no rows of their
        // own; block a's heads give the three rows in slot order.
        assertEquals(List.of("c1,c2,c3", "m1,m2", "s1,abcdef,x"), rows(write(w, "chain.dbf"), 0));
    }

    @Test
    void clusterMemberRowsStartWithTheirKeyRow() throws Exception {
        DatafileWriter w = users(false);
        w.cluster(90, 3, 1, List.of(List.of(new byte[][] {str("k1"), str("a")}, new byte[][] {str("k2"), str("b")}),
                List.<byte[][]>of(new byte[][] {str("k2"), str("x"), null, str("y")})));
        Path p = write(w, "clu.dbf");
        // Table 0 holds only the key rows; member rows of tables 1 and 2 come back with their key
        // columns first.
        assertEquals(List.of("k1", "k2"), rows(p, 0));
        assertEquals(List.of("k1,a", "k2,b"), rows(p, 1));
        assertEquals(List.of("k2,x,null,y"), rows(p, 2));
    }

    /** Types the unload fixture lacks, a value longer than 250 bytes, and a trailing NULL left out of the row. */
    @Test
    void rowValuesOfOtherTypesDecode() throws Exception {
        DatafileWriter w = users(false);
        byte[] utf16 = "Grüße".getBytes(StandardCharsets.UTF_16BE);
        w.block(70, 1).row(str("x".repeat(300)), new byte[] {0x0A, (byte) 0xFF}, new byte[] {0x40, 0x7F, (byte) 0xFF, (byte) 0xFF},
                new byte[] {(byte) 0xBF, (byte) 0xF0, 0, 0, 0, 0, 0, 0}, DatafileWriter.lob(true, utf16), utf16, null);
        int[] types = {1, 23, 100, 101, 112, 1, 1};
        int[] forms = {1, 0, 0, 0, 1, 2, 1};
        List<String> out = new ArrayList<>();
        try (DataFile f = new DataFile(write(w, "types.dbf").toString(), false)) {
            f.forEachRow(f.dataBlock(2), 0, (b, s, cols) -> {
                // row() sets flag 0x04, so piece() dropped the trailing NULL and cols has six
                // entries; an index past its end decodes as NULL.
                for (int i = 0; i < types.length; i++) out.add(ValueDecoder.decode(i < cols.length ? cols[i] : null, types[i], forms[i]));
            });
        }
        assertEquals(Arrays.asList("x".repeat(300), "0AFF", "-1.0", "1.0", "Grüße", "Grüße", null), out);
    }
}
