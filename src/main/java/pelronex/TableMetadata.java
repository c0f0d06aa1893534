/*
 * Holds what a dump scan found about one table: its names, ordered column definitions, DDL and
 * insert text, byte offsets, charsets and properties, and renders them as a text report. Offsets
 * start at -1, meaning not set. The exp format uses the create, insert and bind positions, and the
 * other format uses metadata offset and length. Both share the data range.
 */
package pelronex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Per-table metadata discovered from either an exp or a Data Pump dump.
 */
public final class TableMetadata {

    /**
     * Selects the label and the offset section in describe; any value other than EXP is reported
     * as Data Pump.
     */
    private final DumpFormat format;
    private final String schemaName;
    private final String tableName;

    /**
     * Insertion order is kept, and describe numbers the columns from 1 in that order.
     */
    private final List<ColumnDef> columns = new ArrayList<>();

    private String createStatement;
    private String insertStatement;

    /** exp-format file offsets */
    private long createPos = -1;
    private long insertPos = -1;
    private long bindPos = -1;

    /** Data byte range */
    private long dataStart = -1;
    /**
     * Data size is printed only when both ends are set and ordered, e.g. start 100 and end 340
     * give 240 bytes.
     */
    private long dataEnd = -1;

    /** Data Pump-format metadata offset and length */
    private long metadataOffset = -1;
    private long metadataLength = -1;

    /** Charsets, OBJ_NUM and PROPERTY */
    private String charset;
    private String nCharset;
    private String objNum;
    private String property;

    /**
     * Names are trimmed, and null becomes an empty string.
     */
    public TableMetadata(DumpFormat format, String schemaName, String tableName) {
        this.format = format;
        this.schemaName = trimOrEmpty(schemaName);
        this.tableName = trimOrEmpty(tableName);
    }

    public DumpFormat getFormat()      { return format; }
    public String getSchemaName()      { return schemaName; }
    public String getTableName()       { return tableName; }
    /**
     * A blank schema shows the table name alone; schema "SCOTT" and table "EMP" give "SCOTT.EMP".
     */
    public String getDisplayName() {
        return (schemaName == null || schemaName.isBlank())
                ? tableName
                : schemaName + "." + tableName;
    }

    public List<ColumnDef> getColumns() { return Collections.unmodifiableList(columns); }

    public void addColumn(ColumnDef c) { columns.add(c); }

    public boolean hasLob() {
        for (ColumnDef c : columns) if (c.isLob()) return true;
        return false;
    }

    /**
     * True for Data Pump internal "master" tables, recognised by names starting
     * with SYS_EXPORT_, SYS_IMPORT_ or KU$_.
     */
    public boolean isDataPumpMaster() {
        if (tableName == null) return false;
        // Upper-casing lets lower-case names such as "sys_export_full_01" match.
        String up = tableName.toUpperCase();
        return up.startsWith("SYS_EXPORT_")
                || up.startsWith("SYS_IMPORT_")
                || up.startsWith("KU$_");
    }

    public String getCreateStatement()  { return createStatement; }
    public void setCreateStatement(String s) { this.createStatement = s; }
    public String getInsertStatement()  { return insertStatement; }
    public void setInsertStatement(String s) { this.insertStatement = s; }

    public long getCreatePos() { return createPos; }
    public void setCreatePos(long p) { this.createPos = p; }
    public long getInsertPos() { return insertPos; }
    public void setInsertPos(long p) { this.insertPos = p; }
    public long getBindPos() { return bindPos; }
    public void setBindPos(long p) { this.bindPos = p; }

    public long getDataStart() { return dataStart; }
    public void setDataStart(long v) { this.dataStart = v; }
    public long getDataEnd()   { return dataEnd; }
    public void setDataEnd(long v) { this.dataEnd = v; }

    public long getMetadataOffset() { return metadataOffset; }
    public void setMetadataOffset(long v) { this.metadataOffset = v; }
    public long getMetadataLength() { return metadataLength; }
    public void setMetadataLength(long v) { this.metadataLength = v; }

    public String getCharset()  { return charset; }
    public void   setCharset(String c) { this.charset = c; }
    public String getNCharset() { return nCharset; }
    public void   setNCharset(String c) { this.nCharset = c; }
    public String getObjNum()   { return objNum; }
    public void   setObjNum(String s) { this.objNum = s; }
    public String getProperty() { return property; }
    public void   setProperty(String s) { this.property = s; }

    /** Multi-line human-readable summary. */
    public String describe() {
        StringBuilder sb = new StringBuilder(1024);
        sb.append("TABLE: ").append(getDisplayName()).append('\n');
        sb.append("Format: ").append(format == DumpFormat.EXP ? "Traditional Export (exp)" : "Data Pump (expdp)").append('\n');
        if (objNum != null) sb.append("OBJ_NUM: ").append(objNum).append('\n');
        if (charset != null) sb.append("CHARSET: ").append(charset).append('\n');
        if (nCharset != null) sb.append("NCHARSET: ").append(nCharset).append('\n');
        if (property != null) sb.append("PROPERTY: ").append(property).append('\n');
        sb.append('\n');

        if (createStatement != null && !createStatement.isBlank()) {
            sb.append("CREATE TABLE:\n").append(createStatement);
            // A semicolon is added only when the trimmed text does not already end with one.
            if (!createStatement.trim().endsWith(";")) sb.append(';');
            sb.append("\n\n");
        }
        if (insertStatement != null && !insertStatement.isBlank()) {
            sb.append("INSERT STATEMENT:\n").append(insertStatement);
            if (!insertStatement.trim().endsWith(";")) sb.append(';');
            sb.append("\n\n");
        }

        if (isDataPumpMaster()) {
            sb.append("WARNING: Data Pump master table \u2014 internal format; row data may not extract cleanly.\n\n");
        }

        sb.append("COLUMNS (").append(columns.size()).append("):\n");
        for (int i = 0; i < columns.size(); i++) {
            ColumnDef c = columns.get(i);
            // LOB columns get a leading star; the index is 1-based in a 3-wide field, and the name
            // and type are padded to 32 and 28 characters.
            sb.append(String.format("  %s%3d  %-32s %-28s len=%s charset=%s form=%s%n",
                    (c.isLob() ? "*" : " "), i + 1,
                    c.getName(), c.getTypeName(),
                    c.getLength(), c.getCharsetId(), c.getFormId()));
        }
        sb.append('\n');

        // Only one offset group is printed, chosen by format; the data range lines follow for
        // both.
        if (format == DumpFormat.EXP) {
            sb.append("FILE OFFSETS:\n");
            sb.append("  CREATE pos: ").append(createPos).append('\n');
            sb.append("  INSERT pos: ").append(insertPos).append('\n');
            sb.append("  BIND pos:   ").append(bindPos).append('\n');
        } else {
            sb.append("DATA PUMP LOCATION:\n");
            sb.append("  Metadata offset: ").append(metadataOffset).append('\n');
            sb.append("  Metadata length: ").append(metadataLength).append('\n');
        }
        sb.append("  Data start: ").append(dataStart).append('\n');
        sb.append("  Data end:   ").append(dataEnd).append('\n');
        if (dataStart >= 0 && dataEnd >= dataStart) {
            sb.append("  Data size:  ").append(dataEnd - dataStart).append(" bytes\n");
        }
        sb.append("  Has LOB:    ").append(hasLob() ? "Yes" : "No").append('\n');
        return sb.toString();
    }

    private static String trimOrEmpty(String s) { return s == null ? "" : s.trim(); }
}
