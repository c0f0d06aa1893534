package pelronex;

/**
 * Settings of the next table unload or bridge transfer, returned by MinerDb.getUnloader().
 */
public class Unloader {

    public void setOutputDir(String dir) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public void setDataBridgeWorkMode(int mode) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public void setDirectMode(boolean direct) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public void setUnloadTableInfo(String owner, String table) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public void configureTable(String targetTable, String targetOwner, String[] colNames, String[] colTypes) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public void setCredentials(String user, String password, String serviceName) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public String getExportPath() {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
