/*
 * Reads table metadata from a SQLite database, builds a column template, and then streams the
 * table's extent list to a sink supplied by the caller. prepare validates the options, loads
 * column names and types (cluster tables put cluster columns first), applies user overrides,
 * writes or reuses a template file, optionally writes a control file, and loads the resulting
 * ColumnTemplate from the registry. unload queries extents ordered by relative file and block,
 * groups consecutive extents of one file into batches, finds each batch's DataFile and passes the
 * batch to the sink. Each public call opens the shared conn field and closes it in finally, so one
 * instance must not run two calls at once.
 */
package pelronex;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 统一的表数据提取器。
 * <p>
 * 通过 UnloadSink 回调接口灵活适配不同的数据消费方式。
 */
public class TableExtractor {

    /** 批量提取结果回调接口 */
    public interface UnloadSink {
        /**
         * 处理一批 extent 数据。
         */
        long writeBatch(
                java.util.ArrayList<Extent> extents,
                long rFileNO, long tablespaceNo, long clusterId,
                ColumnTemplate template, int partitionNo,
                DataFile dataFile) throws Exception;

        /** 返回当前已提取的总行数 */
        long getRowCount();

        /** 是否应停止提取 */
        boolean isStopRequested();
    }

    /** 提取参数 */
    public static class UnloadOptions {
        /**
         * Used as b.id in the extent query, the tablespace lookup and the column type lookup.
         */
        public long tableObjectId;
        /**
         * Used for the object name, passed through to every sink batch, and for cluster tables
         * also names the template's cluster section.
         */
        public long clusterId;
        /**
         * 0 means no partition: the object name gets no suffix and the sink receives -1 instead.
         */
        public int partitionNo;
        /**
         * Passed to withRegistryKey on the loaded template and to the control file writer.
         */
        public String registryKey;
        public String controlFilePath;
        public boolean isClusterTable;
        public String[] columnNames;        // User-specified column names, or null for auto-derive
        public String[] columnTypes;        // User-specified column types, or null for auto-derive
        public String presetTemplatePath;   // User-provided template file, or null for auto-generate
        public boolean dryRun = false;
        public boolean verbose = false;
        public ExtraOptions extraOptions = null;
    }

    /** 提取结果 */
    public static class UnloadResult {
        /**
         * Stays false unless the method reaches its last step without an error or an exception.
         */
        public boolean success = false;
        public long rowsUnloaded = 0;
        public long dataOffset = 0;
        public String errorMessage;
        public ColumnTemplate columnTemplate;
        public String templatePath;
        public String objName;
    }

    private static final Logger LOG = LoggerFactory.getLogger(TableExtractor.class);

    /**
     * Middle part of every metadata table name, e.g. DB_PREFIX + "_" + dbInstance +
     * "_st_obj_info"; also prefixes template file names.
     */
    private final String dbInstance;
    /**
     * Database path without extension; openConnection adds ".db".
     */
    private final String dbFileBase;
    private final List<DataFile> dataFiles;

    /**
     * Copied onto the template in loadColumnTemplate, so it must be set before prepare; otherwise
     * the template gets null.
     */
    private String outputDir;
    private long rowsUnloaded = 0;
    private long dataOffset = 0;
    /**
     * Set by openConnection and cleared by closeConnection around each public call; the private
     * query helpers read it and expect it to be open.
     */
    private Connection conn;

    /**
     * Upper bound on extents per sink call; a single file with more extents is split into several
     * batches.
     */
    private static final int MAX_BATCH_EXTENTS = 40000;
    private static final String DB_PREFIX = "dbr_non_bts_ext";

    public TableExtractor(String dbInstance, String dbFileBase, List<DataFile> dataFiles) {
        this.dbInstance = dbInstance;
        this.dbFileBase = dbFileBase;
        this.dataFiles = dataFiles;
    }

    public TableExtractor setOutputDir(String dir) {
        this.outputDir = dir;
        return this;
    }

    /**
     * 加载列信息、生成模板和控制文件。
     */
    public UnloadResult prepare(UnloadOptions opts) {
        UnloadResult result = new UnloadResult();

        // Rejects mismatched user column overrides before any connection is opened.
        if (!validateOptions(opts, result)) return result;

        try {
            openConnection();

            ColumnMeta colMeta = loadColumns(opts);
            if (colMeta == null) {
                result.errorMessage = "Failed to load column information";
                return result;
            }

            // User overrides replace the database columns position by position, so the template
            // and the control file see the merged lists.
            mergeColumnNames(colMeta, opts.columnNames, opts.columnTypes);

            // The name comes from clusterId and partitionNo, e.g. clusterId 12 and partition 3
            // give "obj12_3", and 12 with partition 0 gives "obj12".
            String objName = buildObjectName(opts.clusterId, opts.partitionNo);
            result.objName = objName;

            String templatePath = generateTemplate(opts, colMeta, objName);
            if (templatePath == null) {
                result.errorMessage = "Failed to generate template file";
                return result;
            }
            result.templatePath = templatePath;

            // A failed control file is only logged and does not make prepare fail.
            if (opts.controlFilePath != null) {
                generateControlFile(opts, colMeta, objName);
            }

            // The template is read back through the registry, not from the writer's output, so a
            // path that parsePath or the registry cannot resolve fails here.
            ColumnTemplate template = loadColumnTemplate(templatePath, opts.registryKey);
            if (template == null) {
                result.errorMessage = "Failed to load column template from registry: " + templatePath;
                return result;
            }
            result.columnTemplate = template;

            result.success = true;

        } catch (Exception e) {
            // Any exception from the steps above ends up as the message, and finally still closes
            // the connection.
            result.errorMessage = "Exception during prepare: " + e.getMessage();
            LOG.error("Unexpected error", e);
        } finally {
            closeConnection();
        }

        return result;
    }

    /**
     * 批量提取数据到指定 sink。
     */
    public UnloadResult unload(UnloadOptions opts, ColumnTemplate template,
                                String objName, UnloadSink sink) {
        // unload does not validate or load columns; it relies on the template and name that
        // prepare produced.
        UnloadResult result = new UnloadResult();
        result.objName = objName;

        try {
            openConnection();

            // Extents are joined to the object by data object id and tablespace, and are sorted by
            // file then block so each file's extents arrive together; the batching below depends
            // on that order.
            String sql = String.format(
                "SELECT a.rfile, a.blockno, a.blockcount " +
                "FROM dbr_extent_info a, %s_%s%s b " +
                "WHERE a.dataobjid = b.dataobjid AND a.tablespaceno = b.tablespace " +
                "AND b.id = %d " +
                "ORDER BY a.rfile ASC, a.blockno ASC",
                DB_PREFIX, dbInstance, "_st_obj_info",
                opts.tableObjectId
            );

            // Returns 0 when the object row is missing, which then also affects findDataFile's
            // exact match.
            long tableSpaceNo = queryTablespace(opts.tableObjectId);
            int partNo = (opts.partitionNo == 0) ? -1 : opts.partitionNo;

            // Holds at most MAX_BATCH_EXTENTS extents before a flush, so the extra capacity avoids
            // growing the list.
            java.util.ArrayList<Extent> extentList = new java.util.ArrayList<>(MAX_BATCH_EXTENTS + 5);
            int extentCount = 0;
            // The -1 sentinel is never compared on the first row, because the flush test first
            // requires a non-empty list.
            long prevRFileNO = -1;

            try (Statement stmt = conn.createStatement();
                 ResultSet rs = stmt.executeQuery(sql)) {
                while (rs.next()) {
                    Extent e = new Extent();
                    e.rfile = rs.getInt(1);
                    e.blockno = rs.getLong(2);
                    e.blockcount = rs.getLong(3);

                    // extentCount is 0 here only on the first row, because after a flush it is reset
                    // and then incremented before the next check. So this logs the segment's first
                    // extent once.
                    if (extentCount == 0) {
                        LOG.error("\nSegment {} first extent tablespaceNo {} rFileNO {} blockNO {} blockCount {}",
                                objName.toUpperCase(), tableSpaceNo, e.rfile,
                                e.blockno, e.blockcount);
                    }

                    // A batch is flushed when the file changes or the cap is reached. For files
                    // 5,5,7, the first 7 flushes [5,5]. With 40001 extents in file 5, the last one
                    // flushes the first 40000.
                    if (!extentList.isEmpty() &&
                            (e.rfile != prevRFileNO || extentCount >= MAX_BATCH_EXTENTS)) {
                        flushBatch(extentList, prevRFileNO, tableSpaceNo,
                                   opts.clusterId, template, partNo, sink);
                        extentList.clear();
                        extentCount = 0;
                        // The stop request is checked after each flush. Breaking drops the current
                        // extent, and the check at the tail skips the final flush too.
                        if (sink.isStopRequested()) break;
                    }

                    extentList.add(e);
                    prevRFileNO = e.rfile;
                    extentCount++;
                }

                if (!extentList.isEmpty() && !sink.isStopRequested()) {
                    flushBatch(extentList, prevRFileNO, tableSpaceNo,
                               opts.clusterId, template, partNo, sink);
                }
            }

            // The count comes from the sink, so it is whatever total the sink keeps, not just this
            // call's rows.
            rowsUnloaded = sink.getRowCount();
            result.success = true;
            result.rowsUnloaded = rowsUnloaded;
            LOG.error("TABLE {} {} rows unloaded", objName.toUpperCase(), rowsUnloaded);

        } catch (Exception e) {
            result.errorMessage = "Exception during export: " + e.getMessage();
            LOG.error("Unexpected error", e);
        } finally {
            closeConnection();
        }

        return result;
    }

    /** 处理一批 extent：查 DataFile 然后委托给 sink */
    private void flushBatch(java.util.ArrayList<Extent> extents, long rFileNO,
                            long tablespaceNo, long clusterId,
                            ColumnTemplate template, int partitionNo, UnloadSink sink)
            throws Exception {
        // flushBatch receives no empty lists from unload; this guard covers any other caller.
        if (extents.isEmpty()) return;

        DataFile dataFile = findDataFile(rFileNO, tablespaceNo);
        // A batch with no matching data file is logged and skipped, and unload still reports
        // success.
        if (dataFile == null) {
            LOG.error("SOLSARA: Cannot find dbf file for rFile# {}, TS# {}", rFileNO, tablespaceNo);
            return;
        }

        sink.writeBatch(extents, rFileNO, tablespaceNo, clusterId,
                        template, partitionNo, dataFile);
    }

    // ==================== 内部辅助方法 ====================

    private boolean validateOptions(UnloadOptions opts, UnloadResult result) {
        // Both arrays present with different lengths, e.g. 3 names and 2 types, is rejected.
        if (opts.columnNames != null && opts.columnTypes != null) {
            if (opts.columnNames.length != opts.columnTypes.length) {
                result.errorMessage = "User specified column quantity of column names and types are not the same.";
                return false;
            }
        } else if ((opts.columnNames != null) != (opts.columnTypes != null)) {
            result.errorMessage = "Column names and types must be specified together.";
            return false;
        }
        return true;
    }

    private void openConnection() throws SQLException {
        conn = DriverManager.getConnection("jdbc:sqlite:" + dbFileBase + ".db");
        // Only reads follow, so auto-commit off just means an open transaction that close ends.
        conn.setAutoCommit(false);
    }

    private void closeConnection() {
        if (conn != null) {
            // Close failures are ignored, and conn is nulled so a repeated close does nothing.
            try { conn.close(); } catch (SQLException e) { /* ignore */ }
            conn = null;
        }
    }

    /** 元数据列信息（SQLite 查询结果） */
    private static class ColumnMeta {
        /**
         * Names and types are parallel lists; clusterColumnCount tells how many leading entries
         * belong to the cluster.
         */
        List<String> columnNames = new ArrayList<>();
        List<String> columnTypes = new ArrayList<>();
        int clusterColumnCount = 0;
    }

    private ColumnMeta loadColumns(UnloadOptions opts) throws SQLException {
        if (opts.isClusterTable) {
            return loadClusterColumns(opts.tableObjectId);
        }
        return loadTableColumns(opts.tableObjectId);
    }

    private ColumnMeta loadClusterColumns(long objId) throws SQLException {
        ColumnMeta meta = new ColumnMeta();

        // Find cluster column types id
        String sql1 = String.format(
            "SELECT a.id FROM %s_%s%s a, %s_%s%s b " +
            "WHERE b.id = %d AND b.dataobjid = a.dataobjid AND b.tablespace = a.tablespace AND a.tabno = 0",
            DB_PREFIX, dbInstance, "_st_obj_info",
            DB_PREFIX, dbInstance, "_st_obj_info",
            objId
        );

        // This local id comes from the metadata and is separate from opts.clusterId.
        long clusterId;
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql1)) {
            if (rs.next()) {
                clusterId = rs.getLong(1);
            } else {
                LOG.error("SOLSARA: Couldn't find cluster info for the cluster table.");
                return null;
            }
        }

        // Load cluster column types
        String sql2 = String.format(
            "SELECT colname, coltype FROM %s_%s%s WHERE id = %d ORDER BY colname ASC",
            DB_PREFIX, dbInstance, "_st_col_types", clusterId
        );

        int colIdx = 0;
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql2)) {
            while (rs.next()) {
                // Database column names only set the sort order; output names are generated as
                // cluster_col1, cluster_col2 and so on.
                meta.columnNames.add("cluster_col" + (++colIdx));
                meta.columnTypes.add(rs.getString(2));
            }
        }
        meta.clusterColumnCount = meta.columnTypes.size();

        // Load table columns
        sql2 = String.format(
            "SELECT colname, coltype FROM %s_%s%s WHERE id = %d ORDER BY colname ASC",
            DB_PREFIX, dbInstance, "_st_col_types", objId
        );
        // Table columns start again at col1 and are appended after the cluster columns; e.g. 2
        // cluster and 3 table columns give cluster_col1, cluster_col2, col1, col2, col3.
        colIdx = 0;
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql2)) {
            while (rs.next()) {
                meta.columnNames.add("col" + (++colIdx));
                meta.columnTypes.add(rs.getString(2));
            }
        }

        return meta;
    }

    private ColumnMeta loadTableColumns(long objId) throws SQLException {
        ColumnMeta meta = new ColumnMeta();
        String sql = String.format(
            "SELECT colname, coltype FROM %s_%s%s WHERE id = %d ORDER BY colname ASC",
            DB_PREFIX, dbInstance, "_st_col_types", objId
        );

        int colIdx = 0;
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                // Names are generated col1..colN in colname sort order; the stored colname is not
                // used as a name.
                meta.columnNames.add("col" + (++colIdx));
                meta.columnTypes.add(rs.getString(2));
            }
        }
        return meta;
    }

    /**
     * Overrides are applied by position. With 3 database columns and 5 user entries, the first 3
     * are replaced and 2 are appended; with only 2 user entries the third database column is kept.
     */
    private void mergeColumnNames(ColumnMeta meta, String[] userNames, String[] userTypes) {
        if (userTypes == null || userNames == null) return;

        int numColumnsInDbDef = meta.columnTypes.size();
        for (int i = 0; i < userTypes.length; i++) {
            if (i < numColumnsInDbDef) {
                meta.columnNames.set(i, userNames[i]);
                meta.columnTypes.set(i, userTypes[i]);
            } else {
                meta.columnNames.add(userNames[i]);
                meta.columnTypes.add(userTypes[i]);
            }
        }
    }

    private String buildObjectName(long objId, int partNo) {
        StringBuilder sb = new StringBuilder();
        sb.append("obj").append(objId);
        // Partition 0 leaves the name without a suffix, matching the -1 that unload passes for it.
        if (partNo != 0) {
            sb.append('_').append(partNo);
        }
        return sb.toString();
    }

    private String generateTemplate(UnloadOptions opts, ColumnMeta meta, String objName) {
        // A preset template is returned as given, and no file is written.
        if (opts.presetTemplatePath != null) {
            return opts.presetTemplatePath;
        }

        // The path is relative to the working directory, e.g. "./Template/" + dbInstance +
        // ".obj12.template".
        String templatePath = "./Template/" + dbInstance + "." + objName + ".template";
        String[] colNameArr = meta.columnNames.toArray(new String[0]);
        String[] colTypeArr = meta.columnTypes.toArray(new String[0]);

        try {
            if (opts.isClusterTable) {
                // Cluster tables get two sections in the same file. With 2 cluster and 5 table
                // columns, the first covers offset 0 count 2, and the second, written with the
                // true flag, covers offset 2 count 5.
                TemplateWriter.writeTemplate(templatePath, "cluster" + opts.clusterId, colNameArr, colTypeArr,
                        false, 0, meta.clusterColumnCount);
                TemplateWriter.writeTemplate(templatePath, objName, colNameArr, colTypeArr,
                        true, meta.clusterColumnCount, colTypeArr.length - meta.clusterColumnCount);
            } else {
                TemplateWriter.writeTemplate(templatePath, objName, colNameArr, colTypeArr,
                        false, 0, colTypeArr.length);
            }
        } catch (Exception e) {
            LOG.error("SOLSARA: Error generating template file: {}", e.getMessage());
            // A null path makes prepare fail with its template error.
            return null;
        }

        return templatePath;
    }

    private void generateControlFile(UnloadOptions opts, ColumnMeta meta, String objName) {
        String[] colNameArr = meta.columnNames.toArray(new String[0]);
        String[] colTypeArr = meta.columnTypes.toArray(new String[0]);
        // The name has no path or extension, unlike the template path built in generateTemplate.
        String templateName = dbInstance + "." + objName;

        try {
            ControlFileWriter.write(
                    opts.controlFilePath, opts.registryKey, templateName,
                    colNameArr, colTypeArr);
        } catch (Exception e) {
            // Errors are logged only; prepare continues without a control file.
            LOG.error("SOLSARA: Error generating SQLLoader control file: {}", e.getMessage());
        }
    }

    private ColumnTemplate loadColumnTemplate(String templatePath, String registryKey) {
        String[] parsed = TemplateRegistry.parsePath(templatePath);
        if (parsed != null) {
            // The first two parts from parsePath form the registry lookup key; a null from either
            // step gives null.
            ColumnTemplate baseTemplate = TemplateRegistry.getInstance().find(parsed[0], parsed[1]);
            if (baseTemplate != null) {
                // The output directory is set on the object that withRegistryKey returns, and that
                // object is returned.
                ColumnTemplate seg = baseTemplate.withRegistryKey(registryKey);
                seg.setOutputDir(outputDir);
                return seg;
            }
        }
        return null;
    }

    private long queryTablespace(long objId) throws SQLException {
        String sql = String.format(
            "SELECT tablespace FROM %s_%s%s WHERE id = %d",
            DB_PREFIX, dbInstance, "_st_obj_info", objId
        );
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            if (rs.next()) return rs.getLong(1);
        }
        // A missing object row yields tablespace 0 instead of an error.
        return 0;
    }

    /**
     * An exact match on file and tablespace comes first, then any file with the same rFile; e.g.
     * rFile 4 with tablespace 0 still finds the file for rFile 4 in tablespace 7.
     */
    private DataFile findDataFile(long rFileNO, long tablespaceNo) {
        for (DataFile df : dataFiles) {
            if (df.rFile == rFileNO && df.tablespaceNo == tablespaceNo) {
                return df;
            }
        }
        for (DataFile df : dataFiles) {
            if (df.rFile == rFileNO) return df;
        }
        return null;
    }

    /**
     * Updated only when unload finishes without an exception.
     */
    public long getRowsUnloaded() { return rowsUnloaded; }
    public long getDataOffset() { return dataOffset; }
}
