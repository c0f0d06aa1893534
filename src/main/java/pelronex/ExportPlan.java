/*
 * Builds up an export plan piece by piece: entries in insertion order, the distinct non-null
 * sources of those entries, free-text notes and a running byte total. Getters wrap the live lists
 * in read-only views, so anything added later also shows through views already handed out.
 */
package pelronex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ExportPlan {
    private final List<ExportEntry> entries = new ArrayList<>();
    private final List<ObjectSource> distinctSources = new ArrayList<>();
    private final List<String> notes = new ArrayList<>();
    private long totalBytes;

    public void addEntry(ExportEntry entry) {
        entries.add(entry);
        // contains compares with equals in a linear scan, so each source is listed once, in
        // first-seen order.
        if (entry.getSource() != null && !distinctSources.contains(entry.getSource())) {
            distinctSources.add(entry.getSource());
        }
    }

    public void addNote(String note) {
        notes.add(note);
    }

    public List<ExportEntry> getEntries() {
        return Collections.unmodifiableList(entries);
    }

    public List<ObjectSource> getDistinctSources() {
        return Collections.unmodifiableList(distinctSources);
    }

    public List<String> getNotes() {
        return Collections.unmodifiableList(notes);
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void addBytes(long bytes) {
        this.totalBytes += bytes;
    }
}
