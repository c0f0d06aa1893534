/*
 * Turns the tables of a dump reader into CSV files. plan walks the reader's tables once, listing
 * targets and a byte total without reading any rows. run then exports each planned entry through
 * exportTable, which streams rows from the reader into a quoting writer and can write BLOB values
 * to separate files. Warnings from the reader are added to the caller's list rather than stopping
 * the batch.
 */
package pelronex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** CSV export of dump tables: one table to a file, or a batch planned as an ExportPlan. */
public final class DumpExport {
    private DumpExport() {
    }

    /** True when the table has a BLOB (type 113) column, the only kind that can be extracted to files. */
    public static boolean hasBlob(TableMetadata t) {
        return t.getColumns().stream().anyMatch(c -> c.getTypeCode() == 113);
    }

    /**
     * Plans a batch export into dir: an entry per table with its source and target
     * {@code SCHEMA.TABLE.csv}, and the table's data bytes added to the total. Master tables are left
     * out with a note when skipMaster is set.
     */
    public static ExportPlan plan(DumpReader reader, Path dir, boolean skipMaster) {
        ExportPlan plan = new ExportPlan();
        ObjectSource source = new ObjectSource(reader.getPath(), reader.getFormat());
        for (TableMetadata t : reader.getTables()) {
            if (skipMaster && t.isDataPumpMaster()) {
                plan.addNote("Skipped master table " + t.getDisplayName());
                continue;
            }
            // Target names come from the display name with unfit characters replaced, so "HR.MY
            // TABLE" becomes HR.MY_TABLE.csv.
            plan.addEntry(new ExportEntry(t, source, dir.resolve(fileName(t.getDisplayName()) + ".csv")));
            // A table's size is its row byte range; unknown ends count as 0.
            boolean known = t.getDataStart() >= 0 && t.getDataEnd() >= 0;
            plan.addBytes(known ? t.getDataEnd() - t.getDataStart() : 0);
        }
        return plan;
    }

    /**
     * Writes the plan's tables, one CSV each; problems go to warnings. Returns the rows written.
     */
    public static long run(DumpReader reader, ExportPlan plan, boolean extractBlob, List<String> warnings)
            throws IOException {
        long rows = 0;
        for (ExportEntry e : plan.getEntries()) {
            rows += exportTable(reader, e.table(), e.target(), extractBlob, warnings);
        }
        return rows;
    }

    /**
     * Writes one table as CSV: a header of column names, then a row per table row, every field in
     * double quotes (a quote inside doubled). With extractBlob, each non-NULL BLOB is written to
     * {@code <csv name>_<column>_<row>.bin} next to the CSV and the cell holds that file name;
     * without it the cell holds the BLOB as hex. Returns the rows written.
     */
    public static long exportTable(DumpReader reader, TableMetadata t, Path csv, boolean extractBlob,
                                   List<String> warnings) throws IOException {
        DelimitedFileWriter w = new DelimitedFileWriter(csv.toString(), ",", "\"");
        // A non-zero result from open means the file could not be created.
        if (w.open() != 0) {
            throw new IOException("Cannot create " + csv);
        }
        List<ColumnDef> cols = t.getColumns();
        // The stem drops only the last extension, so "HR.EMP.csv" gives "HR.EMP".
        String stem = csv.getFileName().toString().replaceFirst("\\.[^.]*$", "");
        // One lambda writes the header and every data row, so both get the same quoting and are
        // counted the same way.
        StringListConsumer writeRow = row -> {
            for (String v : row) {
                w.writeField(v);
            }
            w.endRow();
        };
        try {
            List<String> header = new ArrayList<>();
            cols.forEach(c -> header.add(c.getName()));
            writeRow.accept(header);
            String warning = reader.readRows(t, row -> {
                for (int i = 0; i < cols.size(); i++) {
                    if (extractBlob && cols.get(i).getTypeCode() == 113 && row.get(i) != null) {
                        // The header is already counted, so the writer's row count here is the
                        // 1-based number of the data row being written. This is consistent with
                        // the final count minus one.
                        String name = blobFileName(stem, cols.get(i).getName(), w.getRowCount());
                        // The BLOB file is written next to the CSV before the row itself. The cell
                        // then holds only the file name, relative to the CSV's folder.
                        Files.write(csv.resolveSibling(name), fromHex(row.get(i)));
                        row.set(i, name);
                    }
                }
                writeRow.accept(row);
            });
            if (warning != null) {
                warnings.add(warning);
            }
        } finally {
            // Closed in finally, so a failed read or BLOB write still releases the CSV file.
            w.close();
        }
        // One less than the writer's count, because the header line is counted as a row.
        return w.getRowCount() - 1;
    }

    /** Name of an extracted BLOB: CSV name, column and 1-based row number, made safe for file names. */
    static String blobFileName(String csvStem, String column, long row) {
        return fileName(csvStem + "_" + column + "_" + row) + ".bin";
    }

    /** Letters and digits of any script stay; a run of what a file name cannot hold becomes '_'. */
    private static String fileName(String s) {
        return s.replaceAll("[\\\\/:*?\"<>|\\s]+", "_");
    }

    /** Bytes of an uppercase or lowercase hex string (as ByteUtils.toHex writes them). */
    public static byte[] fromHex(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            // Each byte comes from two hex digits, and an odd trailing digit is ignored. For
            // example, "0aFF" gives 0x0A and 0xFF.
            b[i] = (byte) Integer.parseInt(hex, 2 * i, 2 * i + 2, 16);
        }
        return b;
    }
}
