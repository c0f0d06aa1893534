/*
 * Checks that DelimitedFileWriter quotes every field, writes NULL as an empty quoted field,
 * doubles embedded quotes, counts rows, and returns -1 from open() on failure.
 */
package pelronex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DelimitedFileWriterTest {

    @Test
    void writesQuotedFieldsRowByRow(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("out.csv");
        RowWriter w = new DelimitedFileWriter(file.toString(), ",", "\"");
        assertEquals(0, w.open());
        w.writeField("1");
        w.writeField(null);
        w.endRow();
        w.writeField("a b");
        w.writeField("say \"hi\"");
        w.endRow();
        w.flush();
        w.close();
        assertEquals(2, w.getRowCount());
        // Every field is quoted even without a separator inside it.
        assertEquals(List.of("\"1\",\"\"", "\"a b\",\"say \"\"hi\"\"\""), Files.readAllLines(file));
    }

    @Test
    void openFailsWhenTheFileCannotBeCreated(@TempDir Path dir) {
        RowWriter w = new DelimitedFileWriter(dir.resolve("missing/out.csv").toString(), ",", "");
        // The parent directory does not exist, so the file cannot be created.
        assertEquals(-1, w.open());
    }
}
