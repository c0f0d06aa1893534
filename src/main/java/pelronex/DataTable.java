package pelronex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * DataTable holds table headers and rows.
 * Getters return unmodifiable views.
 */
public final class DataTable {

    /**
     * Header order follows the order of addHeader calls.
     */
    private final List<String> headers = new ArrayList<>();
    private final List<List<String>> rows = new ArrayList<>();

    public DataTable() {}

    /** Unmodifiable view of the headers. */
    public List<String> getHeaders() {
        return Collections.unmodifiableList(headers);
    }

    /** Add a header cell. */
    public void addHeader(String header) {
        headers.add(header);
    }

    /** Unmodifiable view of all rows. */
    public List<List<String>> getRows() {
        return Collections.unmodifiableList(rows);
    }

    /** Add a row (list of column values). */
    public void addRow(List<String> row) {
        // The list is stored as given, so later changes to it show through getRows.
        rows.add(row);
    }

    /** Returns the number of data rows (excluding header). */
    public int getRowCount() {
        return rows.size();
    }
}
