package pelronex;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes rows to a delimited text file.
 * Implements RowWriter interface for consistent output handling.
 */
public class DelimitedFileWriter implements RowWriter {
    private static final Logger LOG = LoggerFactory.getLogger(DelimitedFileWriter.class);

    // Configuration
    private final String filePath;                 // Output file path
    private final String fieldSeparator;           // Delimiter between fields
    private final String fieldQuote;               // Quote character for fields

    // Runtime state
    private FileTarget fileTarget;                 // Physical file handle
    private long rowCount;                         // Number of rows written
    private int fieldsInRow;                       // Fields written in current row
    private final StringBuilder rowBuffer;         // Buffer for current row

    /**
     * Creates a new delimited file writer.
     *
     * @param filePath Output file path
     * @param fieldSeparator Delimiter between fields (e.g., ",")
     * @param fieldQuote Quote character for fields (e.g., "\"" or "")
     */
    public DelimitedFileWriter(String filePath, String fieldSeparator, String fieldQuote) {
        // Nothing is opened here; writes before open are buffered, but ended rows are not written.
        this.filePath = filePath;
        this.fieldSeparator = fieldSeparator;
        this.fieldQuote = fieldQuote;
        this.rowBuffer = new StringBuilder(512);
    }

    @Override
    public int open() {
        try {
            this.fileTarget = new FileTarget(filePath);
            this.rowCount = 0;
            this.fieldsInRow = 0;
            return 0;
        } catch (Exception e) {
            LOG.error("Failed to create file target: {}", filePath, e);
            return -1;
        }
    }

    @Override
    public void writeField(String value) {
        // Add separator if not first field
        if (fieldsInRow > 0) {
            rowBuffer.append(fieldSeparator);
        }

        // Wrap value in quotes; a quote inside the value is doubled so the field reads back whole
        rowBuffer.append(fieldQuote);
        rowBuffer.append(value == null ? "" : fieldQuote.isEmpty() ? value : value.replace(fieldQuote, fieldQuote + fieldQuote));
        rowBuffer.append(fieldQuote);

        fieldsInRow++;
    }

    @Override
    public void endRow() {
        // Write row to file
        if (fileTarget != null) {
            fileTarget.writeLine(rowBuffer.toString());
        }

        // Reset for next row
        rowBuffer.setLength(0);
        fieldsInRow = 0;
        rowCount++;
    }

    @Override
    public void flush() {
        if (fileTarget != null) {
            fileTarget.flush();
        }
    }

    @Override
    public void close() {
        if (fileTarget != null) {
            fileTarget.close();
            fileTarget = null;
        }
    }

    @Override
    public long getRowCount() {
        return rowCount;
    }
}
