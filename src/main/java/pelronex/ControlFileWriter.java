package pelronex;

/**
 * Writes an SQL*Loader control file for an unloaded table.
 */
public final class ControlFileWriter {

    private ControlFileWriter() {
    }

    public static void write(String controlFilePath, String registryKey, String qualifiedTableName,
            String[] colNames, String[] colTypes) {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
