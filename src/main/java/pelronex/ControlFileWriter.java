/*
 * Builds the whole control file in memory and writes it in one call, one field line per column,
 * with a clause chosen from the column's type code. Codes come from ColumnTemplate.typeCode, so
 * unrecognised type text gets the VARCHAR2 clause.
 */
package pelronex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Writes an SQL*Loader control file for an unloaded table. The data file is the CSV of the same
 * name beside it (fields separated by commas, enclosed in double quotes, UTF-8); the target table
 * is the registry key (OWNER.TABLE).
 */
public final class ControlFileWriter {

    private ControlFileWriter() {
    }

    public static void write(String controlFilePath, String registryKey, String templateName,
            String[] colNames, String[] colTypes) throws IOException {
        Path ctl = Paths.get(controlFilePath);
        // A trailing .ctl is replaced by .csv, or .csv is appended when there is none: "emp.ctl"
        // and "emp" both give "emp.csv".
        String csv = ctl.getFileName().toString().replaceFirst("(\\.ctl)?$", ".csv");
        // Each dot in the key closes and reopens the quotes, so HR.EMP becomes "HR"."EMP". Column
        // names are quoted too, keeping their case.
        StringBuilder sb = new StringBuilder("-- ").append(registryKey).append(", template ").append(templateName)
                .append("\nLOAD DATA\nCHARACTERSET AL32UTF8\nINFILE '").append(csv).append("'\nAPPEND\nINTO TABLE \"")
                .append(registryKey.replace(".", "\".\"")).append("\"\nFIELDS TERMINATED BY ',' OPTIONALLY ENCLOSED BY '\"'"
                        + "\nTRAILING NULLCOLS\n(\n");
        ColumnTemplate t = new ColumnTemplate(colNames, colTypes);
        for (int i = 0; i < colNames.length; i++) {
            // Commas separate the field lines; the last column gets none before the closing
            // parenthesis.
            sb.append("  \"").append(colNames[i]).append('"').append(field(t.typeCode(i)))
                    .append(i + 1 < colNames.length ? ",\n" : "\n");
        }
        Files.writeString(ctl, sb.append(")\n"), StandardCharsets.UTF_8);
    }

    /** The field clause: masks for the text the unload writes for dates and times, room for long values. */
    private static String field(int typeCode) {
        switch (typeCode) {
            // Only DATE and types 180 and 231 get a mask. Type 181, like NUMBER, falls to the
            // default and gets no clause.
            case 12: return " DATE \"YYYY-MM-DD HH24:MI:SS\"";
            case 180:
            case 231: return " TIMESTAMP \"YYYY-MM-DD HH24:MI:SS.FF9\"";
            case 1:
            case 96:
            case 23: return " CHAR(8000)";
            case 8:
            case 24:
            case 112:
            // LONG, LONG RAW and the LOB types get room for 100,000,000 characters, against 8000
            // for the short character and RAW types.
            case 113: return " CHAR(100000000)";
            default: return "";
        }
    }
}
