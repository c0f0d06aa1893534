package pelronex;

/**
 * Writes table sections of a column template file.
 */
public final class TemplateWriter {

    private TemplateWriter() {
    }

    /** Writes columns [start, start+count) as section sectionName; append adds to the file. */
    public static void writeTemplate(String path, String sectionName, String[] colNames, String[] colTypes,
            boolean append, int start, int count) {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
