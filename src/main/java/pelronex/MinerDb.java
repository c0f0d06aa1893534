package pelronex;

/**
 * Unload engine on an opened set of datafiles ("OraDB"): fetches a table's column template and
 * runs the data bridge transfer of a table.
 */
public class MinerDb {

    public MinerDb(String dbPath) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public static Unloader getUnloader() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public boolean isReady() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public String getLocalDbPath() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public boolean isFullUnload() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public void setFullUnload(boolean fullUnload) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public void reset() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public void prepareTable(String owner, String table) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public ColumnTemplate fetchTemplate() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public void release() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public void setExportPath(String path) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public void startDataBridge() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public void setBatchSize(int size) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public long getRowsProcessed() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public long getTotalRows() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public void endDataBridge() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public void cancelUnload() {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
