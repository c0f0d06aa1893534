package pelronex;

/**
 * Column names and types of one table section of a template file.
 */
public class ColumnTemplate {

    public String[] getColumnNames() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public String[] getColumnTypes() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    /** A copy bound to registryKey; this template is left unchanged. */
    public ColumnTemplate withRegistryKey(String registryKey) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public void setOutputDir(String dir) {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
