package pelronex;

import static org.junit.jupiter.api.Assertions.*;
import static pelronex.DumpReaderTest.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DumpExportTest {
    @TempDir
    Path dir;

    /** Master tables are left out with a note; bytes are dataEnd - dataStart of the planned tables. */
    @Test
    void planSkipsMasterTables() throws IOException {
        Path dump = dir.resolve("x.dmp");
        Files.write(dump, DumpFileWriter.dataPump(0, emp(), master()));
        DumpReader r = new DumpReader(dump);
        ExportPlan plan = DumpExport.plan(r, dir, true);
        TableMetadata emp = r.getTables().get(0);
        assertEquals(1, plan.getEntries().size());
        assertEquals(dir.resolve("SCOTT.EMP.csv"), plan.getEntries().get(0).target());
        assertEquals(List.of("Skipped master table SYSTEM.SYS_EXPORT_SCHEMA_01"), plan.getNotes());
        assertEquals(emp.getDataEnd() - emp.getDataStart(), plan.getTotalBytes());
        assertEquals(List.of(new ObjectSource(dump.toString(), DumpFormat.DATA_PUMP)), plan.getDistinctSources());
        assertEquals(2, DumpExport.plan(r, dir, false).getEntries().size());
    }

    /** Extracted BLOBs are <csv name>_<column>_<row>.bin next to the CSV; NULL BLOBs give no file. */
    @Test
    void blobExtractionNames() throws IOException {
        Path dump = dir.resolve("x.dmp");
        Files.write(dump, DumpFileWriter.exp(emp()));
        DumpReader r = new DumpReader(dump);
        Path csv = dir.resolve("out.csv");
        assertEquals(2, DumpExport.exportTable(r, r.getTables().get(0), csv, true, new ArrayList<>()));
        assertEquals(List.of("\"ID\",\"NAME\",\"PHOTO\"", "\"1\",\"ALICE\",\"out_PHOTO_1.bin\"",
                "\"2\",\"BOB\",\"\""), Files.readAllLines(csv));
        assertArrayEquals(PNG, Files.readAllBytes(dir.resolve("out_PHOTO_1.bin")));
        assertFalse(Files.exists(dir.resolve("out_PHOTO_2.bin")));
        assertEquals("a_b_c_d_7.bin", DumpExport.blobFileName("a b", "c/d", 7));
    }
}
