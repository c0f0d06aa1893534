/*
 * Immutable-view result that is either a table of columns, rows, a row count and a completeness
 * flag, or only an error message. hasError tells the two apart by whether the message is null.
 */
package pelronex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Tabular result with columns and rows, or an error message.
 */
public final class ResultTable {

    private final List<String> columns;
    private final List<List<Object>> rows;
    private final String errorMessage;
    private final long count;
    private final boolean complete;

    private ResultTable(List<String> columns, List<List<Object>> rows, String errorMessage, long count, boolean complete) {
        this.columns = columns;
        this.rows = rows;
        this.errorMessage = errorMessage;
        this.count = count;
        this.complete = complete;
    }

    public static ResultTable of(List<String> columns, List<List<Object>> rows, long count, boolean complete) {
        // Columns are copied before wrapping, but rows are only wrapped. Later changes to the
        // caller's row list, or to any inner row list, therefore show through.
        return new ResultTable(
                Collections.unmodifiableList(new ArrayList<>(columns)),
                Collections.unmodifiableList(rows),
                null, count, complete
        );
    }

    public static ResultTable error(String errorMessage) {
        // Error results carry no columns or rows, a count of 0 and complete=false. A null message
        // here would make hasError return false.
        return new ResultTable(
                Collections.emptyList(),
                Collections.emptyList(),
                errorMessage, 0, false
        );
    }

    public boolean hasError() {
        return errorMessage != null;
    }

    public List<String> getColumns() {
        return columns;
    }

    public List<List<Object>> getRows() {
        return rows;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public long getCount() {
        return count;
    }

    public boolean isComplete() {
        return complete;
    }

}
