/*
 * Builds rows field by field. Call open first, end each row with endRow, and getRowCount counts
 * those ends.
 */
package pelronex;

/**
 * Row-by-row output of unloaded data.
 */
public interface RowWriter {
    /** Returns 0 on success, -1 on failure. */
    int open();

    /** Appends one field to the current row; null is written as an empty field. */
    void writeField(String value);

    /** Finishes the current row and writes it out. */
    void endRow();

    void flush();

    void close();

    /** Rows ended so far. */
    long getRowCount();
}
