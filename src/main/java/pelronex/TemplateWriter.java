/*
 * Writes one section of a column template file in the same text form that the registry reads back.
 * The whole section is built in memory first and then written with a single call.
 */
package pelronex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * Writes table sections of a column template file: a line "[section]", then one line per column,
 * its name and its type separated by a tab.
 */
public final class TemplateWriter {

    private TemplateWriter() {
    }

    /** Writes columns [start, start+count) as section sectionName; append adds to the file. */
    public static void writeTemplate(String path, String sectionName, String[] colNames, String[] colTypes,
            boolean append, int start, int count) throws IOException {
        Path p = Paths.get(path);
        if (p.getParent() != null) Files.createDirectories(p.getParent());
        StringBuilder sb = new StringBuilder("[").append(sectionName).append("]\n");
        // colNames and colTypes must hold at least start + count entries. Otherwise this loop
        // throws ArrayIndexOutOfBoundsException before anything is written. A count of 0 writes
        // only the header line.
        for (int i = start; i < start + count; i++) {
            sb.append(colNames[i]).append('\t').append(colTypes[i]).append('\n');
        }
        if (append) {
            Files.writeString(p, sb, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } else {
            // Without append, the file is created or truncated, so any earlier sections are lost.
            Files.writeString(p, sb, StandardCharsets.UTF_8);
        }
    }
}
