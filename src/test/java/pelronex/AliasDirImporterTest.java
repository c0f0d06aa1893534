/*
 * Builds one alias directory block by hand, with little-endian fields written by EndianReader, and
 * feeds it to AliasDirImporter, which adds one insert per non-empty entry to a batch on an
 * in-memory SQLite table. The test commits the batch and checks every column of the single row. It
 * then checks that accepts returns false when a different value is at offset 2, and when the
 * insert itself fails.
 */
package pelronex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

class AliasDirImporterTest {
    /**
     * A 32-byte head, then 36 more bytes, then three 76-byte entries starting at offset 68.
     */
    private static final int SIZE = 32 + 36 + 3 * 76;

    @Test
    void importsTheNonEmptyEntriesOfAnAliasDirectoryBlock() throws Exception {
        byte[] block = new byte[SIZE];
        EndianReader.writeUShortLE(block, 2, 0xB);
        EndianReader.writeUIntLE(block, 4, 77);
        EndianReader.writeUIntLE(block, 32 + 20, 5);
        EndianReader.writeUIntLE(block, 32 + 28, 6);
        // Only the second entry, at 68 + 76 = 144, is filled; the first and third stay all zero
        // and must give no row.
        entry(block, 68 + 76, "DATAFILE");
        try (Connection c = DriverManager.getConnection("jdbc:sqlite::memory:")) {
            c.createStatement().execute("CREATE TABLE alias(pid, blk, par, own, obj, bef, hdr, des, ns, name, x)");
            c.setAutoCommit(false);
            PreparedStatement ps = c.prepareStatement("INSERT INTO alias VALUES (?,?,?,?,?,?,?,?,?,?,?)");
            // Rows reach the table only after the test itself runs executeBatch and commit on the
            // importer's statement.
            AliasDirImporter importer = new AliasDirImporter(9, new BlockBuffer(block), c, ps, SIZE);
            importer.setBaseOffset(0);
            assertTrue(importer.accepts());
            ps.executeBatch();
            c.commit();
            ResultSet rs = c.createStatement().executeQuery("SELECT pid, blk, par, own, obj, bef, hdr, des, ns, name, x FROM alias");
            assertTrue(rs.next());
            // 9 is the importer's first argument, 77 is the value at offset 4, 5 and 6 are the
            // values at offsets 52 and 60, and 11, 12, 13, 14 and 2 come from the entry.
            long[] expected = {9, 77, 5, 6, 11, 12, 13, 14, 2};
            for (int i = 0; i < expected.length; i++) {
                assertEquals(expected[i], rs.getLong(i + 1));
            }
            assertEquals("DATAFILE", rs.getString(10));
            assertEquals(null, rs.getString(11));
            assertFalse(rs.next());

            EndianReader.writeUShortLE(block, 2, 0xA);
            assertFalse(importer.accepts());
            // A failed insert is reported, not passed over.
            EndianReader.writeUShortLE(block, 2, 0xB);
            // With ps closed, the next insert fails, and accepts must return false for it.
            ps.close();
            assertFalse(importer.accepts());
        }
    }

    private static void entry(byte[] b, int off, String name) {
        EndianReader.writeUIntLE(b, off + 4, 1);
        EndianReader.writeUIntLE(b, off + 8, 11);
        EndianReader.writeUIntLE(b, off + 12, 12);
        byte[] n = name.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(n, 0, b, off + 16, n.length);
        EndianReader.writeUIntLE(b, off + 64, 13);
        EndianReader.writeUIntLE(b, off + 68, 14);
        EndianReader.writeUShortLE(b, off + 72, 2);
    }
}
