/*
 * Holds one table's column names and types from its template and derives each column's type code
 * and charset form from the type text. outputPath names the data file by the key set through
 * withRegistryKey, in the directory from setOutputDir. The getters return clones, so callers
 * cannot change the stored arrays.
 */
package pelronex;

import java.io.File;
import java.util.Locale;

/**
 * Column names and types of one table as its template file lists them, the cluster key columns
 * first. The type text (Oracle DDL, e.g. VARCHAR2(30)) also says how stored values decode.
 */
public class ColumnTemplate {
    private final String[] names;
    private final String[] types;
    private String registryKey;
    private String outputDir;

    ColumnTemplate(String[] names, String[] types) {
        this.names = names;
        this.types = types;
    }

    public String[] getColumnNames() {
        return names.clone();
    }

    public String[] getColumnTypes() {
        return types.clone();
    }

    /** A copy bound to registryKey; this template is left unchanged. */
    public ColumnTemplate withRegistryKey(String registryKey) {
        // The copy shares the name and type arrays; nothing in this class writes to them.
        ColumnTemplate t = new ColumnTemplate(names, types);
        t.registryKey = registryKey;
        t.outputDir = outputDir;
        return t;
    }

    public void setOutputDir(String dir) {
        outputDir = dir;
    }

    /** The file for this table's data in the output directory, named by the registry key; null without a directory. */
    String outputPath(String extension) {
        // For example, directory "out", key "HR.EMP" and ".csv" give out/HR.EMP.csv on a Unix-like
        // system.
        return outputDir == null ? null : new File(outputDir, registryKey + extension).getPath();
    }

    int size() {
        return types.length;
    }

    /** COL$.TYPE# of column i, read from its type text; unknown text reads as VARCHAR2. */
    int typeCode(int i) {
        int code = DictionaryCache.typeCode(types[i].trim().toUpperCase(Locale.ROOT));
        // A lookup result of 0 or less means the text was not recognised, and it is mapped to 1.
        return code > 0 ? code : 1;
    }

    /** 2 (national character set) for NCHAR, NVARCHAR2 and NCLOB, else 1. */
    int charsetForm(int i) {
        String t = types[i].trim().toUpperCase(Locale.ROOT);
        // NUMBER is excluded because it also starts with N: "NVARCHAR2(20)" gives 2 and
        // "NUMBER(10)" gives 1.
        return t.startsWith("N") && !t.startsWith("NUMBER") ? 2 : 1;
    }
}
