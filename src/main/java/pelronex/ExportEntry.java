/*
 * Immutable record pairing a table's metadata with its ObjectSource and the CSV path it is written
 * to.
 */
package pelronex;

import java.nio.file.Path;

/** One table of an export plan: what is read, where from, and the CSV it is written to. */
public record ExportEntry(TableMetadata table, ObjectSource source, Path target) {
    /**
     * Returns the same value as the source() accessor.
     */
    public ObjectSource getSource() { return source; }
}
