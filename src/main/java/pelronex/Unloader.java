/*
 * Collects the settings of one unload or transfer in package fields, for other code in the package
 * to read. The setters only store values. The two mode setters are the exception: they validate
 * their argument and store nothing.
 */
package pelronex;

/**
 * Settings of the next table unload or bridge transfer, returned by MinerDb.getUnloader(). Each
 * thread has its own, so bridge workers on their own MinerDb instances do not mix settings.
 */
public class Unloader {
    String outputDir;
    String owner;
    String table;
    String targetTable;
    String targetOwner;
    String[] colNames;
    String[] colTypes;
    String user;
    String password;
    String serviceName;

    /** The directory unloads write CSV and control files to; null writes no files. */
    public void setOutputDir(String dir) {
        outputDir = dir;
    }

    /** Mode 0, the only one, inserts rows through the target connection. */
    public void setDataBridgeWorkMode(int mode) {
        // Any mode other than 0 throws. Mode 0 is accepted, and nothing is stored.
        if (mode != 0) throw new IllegalArgumentException("Unknown data bridge work mode " + mode);
    }

    /** Direct-path loading is not supported; only false is accepted. */
    public void setDirectMode(boolean direct) {
        // Only false passes, and the value is never stored.
        if (direct) throw new IllegalArgumentException("Direct-path loading is not supported");
    }

    public void setUnloadTableInfo(String owner, String table) {
        this.owner = owner;
        this.table = table;
    }

    /** The target table of the bridge; a null owner means the target user's own schema. */
    public void configureTable(String targetTable, String targetOwner, String[] colNames, String[] colTypes) {
        this.targetTable = targetTable;
        this.targetOwner = targetOwner;
        this.colNames = colNames;
        // The arrays are kept as given, not copied, so later changes made by the caller show up
        // here.
        this.colTypes = colTypes;
    }

    public void setCredentials(String user, String password, String serviceName) {
        this.user = user;
        this.password = password;
        this.serviceName = serviceName;
    }

    /** Where unloaded files go (the output directory), or null. */
    public String getExportPath() {
        return outputDir;
    }
}
