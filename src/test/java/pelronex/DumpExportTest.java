/*
 * Writes a Data Pump dump of EMP and its master table, then checks DumpExport.plan against the
 * reader's offsets: when master tables are skipped only EMP is planned, its byte total is EMP's
 * data span, and the dump file appears once as a source; without skipping, both tables become
 * entries.
 */
package pelronex;

import static org.junit.jupiter.api.Assertions.*;
import static pelronex.DumpReaderTest.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DumpExportTest {
    @TempDir
    Path dir;

    /** Bytes are dataEnd - dataStart of the planned tables; unticked, the master table is planned too. */
    @Test
    void planTotalsBytesAndSourcesAndSkipsMasterTablesOnlyWhenTicked() throws IOException {
        Path dump = dir.resolve("x.dmp");
        Files.write(dump, DumpFileWriter.dataPump(0, emp(), master()));
        DumpReader r = new DumpReader(dump);
        ExportPlan plan = DumpExport.plan(r, dir, true);
        TableMetadata emp = r.getTables().get(0);
        assertEquals(emp.getDataEnd() - emp.getDataStart(), plan.getTotalBytes());
        assertEquals(List.of(new ObjectSource(dump.toString(), DumpFormat.DATA_PUMP)), plan.getDistinctSources());
        assertEquals(2, DumpExport.plan(r, dir, false).getEntries().size());
    }
}
