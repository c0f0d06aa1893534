/*
 * Turns a stream of decoded log records, delivered one at a time through onRecord, into SqlRecord
 * rows written through the repository. BEGIN records open a per-XID TransactionState. Row changes
 * paired with an 0x0501 undo record are decoded and turned into forward and, if wanted, reverse
 * SQL by the SqlBuilder, then given transaction, session and dictionary names. In buffered mode
 * these rows are held on their transaction until COMMIT; otherwise they are written at once. Other
 * opcodes become descriptive row-op, DDL, unknown or marker rows. Callers set the current SCN and
 * timestamp through the setters before the records that should carry them, and call finish at the
 * end to write leftover buffered rows and flush the repository.
 */
package pelronex;

import java.sql.SQLException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles each parsed record as the parser's listener. All state lives in this one instance, so
 * every stored row is stamped with whichever SCN, sequence and timestamp were set last.
 */
public class PelroNexCollector implements LogParser.RecordListener {
    
    private static final Logger LOGGER = Logger.getLogger(PelroNexCollector.class.getName());
    /**
     * Formats to whole seconds with no zone suffix. The zone is the JVM default, so the same epoch
     * value prints differently on hosts with different zone settings.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter
        .ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());
    
    /**
     * Passed to every decoder, the parsers, the column extractor and the SqlBuilder, so they all
     * read record bytes the same way.
     */
    private final EndianReader environment;
    private final PelroNexRepository resultWriter;
    private final SessionSpec options;
    private final SqlBuilder sqlGenerator;
    /**
     * Shared with the SqlBuilder, so names used inside generated SQL match the names resolved onto
     * each SqlRecord.
     */
    private final DictionaryCache dictionaryCache;
    
    /**
     * Keyed by xid.toString(). An entry is added by handleBegin and removed by handleEnd. A row
     * whose XID has no entry gets no transaction start info and, in buffered mode, is dropped by
     * storeRecord.
     */
    private final Map<String, TransactionState> activeTransactions = new ConcurrentHashMap<>();
    /**
     * Holds session info seen for an XID even before its BEGIN, so handleBegin can attach it
     * later. It is kept until handleEnd has written its last row for that XID.
     */
    private final Map<String, SessionContext> sessionContexts = new ConcurrentHashMap<>();
    private final Map<String, TransactionState> pendingTransactions = new LinkedHashMap<>();
    
    /**
     * These counters feed the finish log line and getStatistics.
     */
    private long recordsProcessed;
    private long recordsStored;
    private long transactionsStarted;
    private long transactionsCommitted;
    private long transactionsRolledBack;
    private long errorsSkipped;
    /**
     * The current position, set through setScnWithSequence and copied onto rows by stampScn at the
     * moment they are stored.
     */
    private long scn;
    private int sequenceNumber;
    private int subScn;
    /**
     * Set by setTimestamp or setTimestampText. New transactions and new rows copy it when they are
     * created.
     */
    private String timestampText;
    
    /**
     * Counts decoded row changes per XID, starting at 1, and is used as each row's occurrence
     * number. It is cleared when the transaction ends.
     */
    private final Map<String, Integer> opSequenceByXid = new HashMap<>();
    
    public PelroNexCollector(EndianReader environment, PelroNexRepository resultWriter,
                             SessionSpec options) {
        this(environment, resultWriter, options, DictionaryCache.createDefault());
    }
    
    public PelroNexCollector(EndianReader environment, PelroNexRepository resultWriter,
                             SessionSpec options, DictionaryCache dictionaryCache) {
        this.environment = environment;
        this.resultWriter = resultWriter;
        this.options = options;
        // A null cache is replaced with the default one, so later code never has to null-check the
        // dictionary.
        this.dictionaryCache = dictionaryCache != null ? dictionaryCache : DictionaryCache.createDefault();
        
        this.sqlGenerator = new SqlBuilder(environment);
        this.sqlGenerator.setDictionaryCache(this.dictionaryCache);
        
        if (options.isDetailed()) {
            sqlGenerator.setDetailed(true);
        }
        // When normalizing, the builder omits the statement terminator. normalizeSql still strips
        // any trailing semicolon before a row is output.
        if (options.isNormalizeSql()) {
            sqlGenerator.setKeepTerminator(false);
        } else {
            sqlGenerator.setKeepTerminator(true);
        }
        // This setting is only ever switched off here; otherwise the builder keeps its own
        // default.
        if (options.isNoRowIds()) {
            sqlGenerator.setUseRowIds(false);
        }
    }
    
    @Override
    public void onRecord(LogRecord record, LwnMember member, LogRecord undoRecord) {
        try {
            // Counted before the SCN filter, so recordsProcessed also includes records the filter
            // rejects.
            recordsProcessed++;
            
            if (!options.matchesScn(record.scn)) {
                return;
            }
            
            switch (record.opcode) {
                case 0x0502: // BEGIN
                    handleBegin(record);
                    break;
                    
                case 0x0504: // COMMIT
                    handleEnd(record);
                    break;
                    
                // First drops the transaction's most recently buffered row, then may also emit the
                // record itself as a row op.
                case 0x0506: // PARTIAL_ROLLBACK
                    handlePartialRollback(record);
                    if (options.includesRowOps()) {
                        handleRowOp(record);
                    }
                    break;
                    
                case 0x050B: // ROLLBACK
                    if (options.includesRowOps()) {
                        handleRowOp(record);
                    }
                    break;
                    
                // The session info is stored for the XID whether or not row ops are enabled. Only
                // the descriptive row is optional.
                case 0x0513:
                case 0x0514:
                    handleSessionInfo(record);
                    if (options.includesRowOps()) {
                        handleRowOp(record);
                    }
                    break;
                    
                // These index, lock and LOB-index changes never produce SQL. They appear only as
                // descriptive rows, and only when row ops are enabled.
                case 0x0A02: // IDX_INSERT_LEAF
                case 0x0A04: // IDX_DELETE_LEAF
                case 0x0A08: // IDX_INIT_HEADER
                case 0x0A12: // IDX_UPDATE_KEY
                case 0x0B04: // LOCK
                case 0x0B08: // CHANGE_FWD_ADDR
                case 0x0B10: // SUPP_LOG
                case 0x0B14: // SHK
                case 0x0B16: // KDOCMP
                case 0x1A02: // LOB_IDX
                    if (options.includesRowOps()) {
                        handleRowOp(record);
                    }
                    break;
                    
                // The paired undo record supplies the before-image that the decoder and the
                // SqlBuilder need. Without it the change can only be described.
                case 0x0B02: // INSERT
                    if (undoRecord != null && undoRecord.opcode == 0x0501) {
                        handleInsert(undoRecord, record);
                        break;
                    }
                    if (options.includesRowOps()) {
                        handleRowOp(record);
                    }
                    break;
                    
                case 0x0B03: // DELETE
                    if (undoRecord != null && undoRecord.opcode == 0x0501) {
                        handleDelete(undoRecord, record);
                        break;
                    }
                    if (options.includesRowOps()) {
                        handleRowOp(record);
                    }
                    break;
                    
                // UPDATE shares the overwrite path with OVERWRITE below.
                case 0x0B05: // UPDATE
                    if (undoRecord != null && undoRecord.opcode == 0x0501) {
                        handleOverwrite(undoRecord, record);
                        break;
                    }
                    if (options.includesRowOps()) {
                        handleRowOp(record);
                    }
                    break;
                    
                case 0x0B06: // OVERWRITE
                    if (undoRecord != null && undoRecord.opcode == 0x0501) {
                        handleOverwrite(undoRecord, record);
                        break;
                    }
                    if (options.includesRowOps()) {
                        handleRowOp(record);
                    }
                    break;
                    
                case 0x0B0B: // INSERT_MULTI
                    if (undoRecord != null && undoRecord.opcode == 0x0501) {
                        handleInsertMulti(undoRecord, record);
                        break;
                    }
                    if (options.includesRowOps()) {
                        handleRowOp(record);
                    }
                    break;
                    
                case 0x0B0C: // DELETE_MULTI
                    if (undoRecord != null && undoRecord.opcode == 0x0501) {
                        handleDeleteMulti(undoRecord, record);
                        break;
                    }
                    if (options.includesRowOps()) {
                        handleRowOp(record);
                    }
                    break;
                    
                // LOB records are emitted even when row ops are disabled. handleRowOp attaches
                // their bytes as raw data when isLobData holds.
                case 0x1301: // LOB_OP
                case 0x1A06: // LOB_DATA
                    handleRowOp(record);
                    break;
                    
                // Like the LOB cases, this opcode is emitted regardless of includesRowOps.
                case 0x1302:
                    handleRowOp(record);
                    break;
                    
                case 0x1801: // DDL
                    handleDdl(record);
                    break;
                    
                // With row ops enabled, an opcode that Opcode.isKnown recognises becomes a row op
                // and any other goes to handleUnknownOp. With row ops disabled, nothing is
                // emitted.
                default:
                    if (options.includesRowOps()) {
                        if (!Opcode.isKnown(record.opcode) && !isSkippedOpcode(record.opcode)) {
                            if (isSkippedOpcode(record.opcode)) {
                                handleUnsupportedOp(record);
                                break;
                            }
                            handleUnknownOp(record);
                            break;
                        }
                        handleRowOp(record);
                    }
                    break;
            }
            
        } catch (Exception e) {
            // The failed record is skipped entirely. Any state changes a handler made before
            // throwing stay in place.
            errorsSkipped++;
            if (!options.isQuiet()) {
                LOGGER.log(Level.WARNING, "Error processing record at SCN " + record.scn, e);
            }
        }
    }
    
    /**
     * Registers the transaction once per XID and writes a START row unless buffering. It registers
     * the transaction in the repository in both modes.
     */
    private void handleBegin(LogRecord record) {
        try {
            LogRecordLoader.load(environment, record);
        } catch (Exception e) {
            // the transaction is still tracked when the record cannot be decoded
        }
        
        TransactionId xid = record.xid;
        // A null or EMPTY XID gets no state, no START row and no repository entry.
        if (xid == null || xid.equals(TransactionId.EMPTY)) {
            return;
        }
        String xidStr = xid.toString();
        
        // A duplicate BEGIN is ignored: the first state stays, transactionsStarted is not
        // incremented, and no second START row or repository insert happens.
        if (activeTransactions.containsKey(xidStr)) {
            return;
        }
        
        // The start SCN comes from the record, but the start timestamp is the collector's current
        // text, which may be null if no timestamp has been set yet.
        TransactionState state = new TransactionState(xid, record.scn, timestampText, record.parentXid);
        // Picks up session info that arrived before this BEGIN.
        state.sessionContext = sessionContexts.get(xidStr);
        activeTransactions.put(xidStr, state);
        transactionsStarted++;
        
        // Buffered mode writes no START row at all. Only the COMMIT row and the held rows appear.
        if (!options.isBuffered()) {
            try {
                SqlRecord sqlRecord = SqlRecord.ofBegin(record);
                // The row's SCN is the collector's current SCN, not record.scn.
                sqlRecord.setScn(scn);
                applySession(sqlRecord, xid);
                stampScn(sqlRecord);
                if (options.accepts(sqlRecord)) {
                    writeRecord(new BufferedRecord(sqlRecord, null, null));
                }
            } catch (SQLException e) {
                LOGGER.log(Level.WARNING, "Error storing START record", e);
            }
        }
        
        try {
            resultWriter.insertTransaction(xid, record.scn, timestampText);
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, "Error registering transaction", e);
        }
    }
    
    /**
     * Removes the state first, so applySession and storeRecord no longer see the transaction.
     * sessionContexts is removed only at the very end, so the rows written here still get their
     * session fields through that map.
     */
    private void handleEnd(LogRecord record) {
        TransactionId xid = record.xid;
        if (xid == null || xid.equals(TransactionId.EMPTY)) {
            return;
        }
        String xidStr = xid.toString();
        TransactionState tx = activeTransactions.remove(xidStr);
        
        // The same opcode covers both outcomes; CommitDetector decides which one this record is.
        boolean isRollback = CommitDetector.isRollback(record);
        
        // On rollback in buffered mode the held rows are never written; they are discarded
        // together with the removed state. In unbuffered mode a ROLLBACK row is written only if
        // the BEGIN was seen.
        if (isRollback) {
            transactionsRolledBack++;
            if (!options.isBuffered() && tx != null) {
                try {
                    SqlRecord sqlRecord = SqlRecord.ofRollback(record);
                    sqlRecord.setTransaction(xid, tx.scn, tx.timestampText);
                    sqlRecord.setScn(scn);
                    applySession(sqlRecord, xid);
                    stampScn(sqlRecord);
                    normalizeSql(sqlRecord);
                    if (options.accepts(sqlRecord)) {
                        writeRecord(new BufferedRecord(sqlRecord, null, null));
                    }
                } catch (SQLException e) {
                    LOGGER.log(Level.WARNING, "Error storing ROLLBACK record", e);
                }
            }
        } else {
            transactionsCommitted++;
            
            // Held rows are written before the COMMIT row, each stamped with the commit SCN and
            // the current timestamp.
            if (options.isBuffered() && tx != null) {
                flushTransaction(tx, record.commitScn, timestampText);
            }
            
            // Unlike ROLLBACK, a COMMIT row is written even when no BEGIN was seen, just without
            // start info.
            try {
                SqlRecord sqlRecord = SqlRecord.ofCommit(record, 
                    record.commitScn.toText(), timestampText);
                if (tx != null) {
                    sqlRecord.setTransaction(xid, tx.scn, tx.timestampText);
                }
                sqlRecord.setScn(scn);
                applySession(sqlRecord, xid);
                stampScn(sqlRecord);
                normalizeSql(sqlRecord);
                if (options.accepts(sqlRecord)) {
                    writeRecord(new BufferedRecord(sqlRecord, null, null));
                }
            } catch (SQLException e) {
                LOGGER.log(Level.WARNING, "Error storing COMMIT record", e);
            }
        }
        
        try {
            String result = isRollback ? "ROLLED_BACK" : "COMMITTED";
            // In unbuffered mode tx.records stays empty, so the count and size reported are 0.
            // Both are also 0 when the BEGIN was never seen.
            int recordCount = tx != null ? tx.records.size() : 0;
            long totalSize = tx != null ? tx.bufferedBytes : 0;
            resultWriter.updateTransaction(xid, record.commitScn, timestampText, 
                result, recordCount, totalSize);
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, "Error updating transaction", e);
        }
        
        // Cleared so the maps do not grow with finished XIDs.
        opSequenceByXid.remove(xidStr);
        sessionContexts.remove(xidStr);
    }
    
    /**
     * Removes only the latest buffered row, e.g. held rows [A, B, C] become [A, B]. It does
     * nothing in unbuffered mode, where the list is always empty, or when the XID is unknown.
     */
    private void handlePartialRollback(LogRecord record) {
        String xidStr = record.xid != null ? record.xid.toString() : null;
        if (xidStr == null) {
            return;
        }
        
        TransactionState tx = activeTransactions.get(xidStr);
        if (tx != null && !tx.records.isEmpty()) {
            tx.records.remove(tx.records.size() - 1);
        }
    }
    
    /**
     * Each held row is written in buffer order. A failure is logged and the remaining rows still
     * go out. Session fields are reapplied so rows buffered before the session info arrived get it
     * too.
     */
    private void flushTransaction(TransactionState tx, Scn commitScn, String commitTime) {
        for (BufferedRecord buffered : tx.records) {
            try {
                buffered.record.setCommitInfo(commitScn, commitTime);
                applySession(buffered.record, tx.xid);
                writeRecord(buffered);
            } catch (SQLException e) {
                LOGGER.log(Level.WARNING, "Error flushing transaction record", e);
            }
        }
    }
    
    /**
     * Parses the undo record before decoding the redo, since the builder reads both. The forward
     * SQL goes in the redo column and the optional reverse SQL in the undo column.
     */
    private void handleInsert(LogRecord undo, LogRecord redo) {
        UndoRecordParser.parse(environment, undo);
        InsertDecoder.decode(environment, redo);
        
        String sql = sqlGenerator.buildInsert(redo, undo);
        String reverseSql = null;
        if (options.wantsReverseSql()) {
            reverseSql = sqlGenerator.setDirection(SqlBuilder.Direction.REVERSE)
                .buildInsert(redo, undo);
        }
        // The direction is reset even when no reverse SQL was built, so the next build on the
        // shared builder is forward.
        sqlGenerator.setDirection(SqlBuilder.Direction.FORWARD);
        
        SqlRecord sqlRecord = SqlRecord.ofInsert(redo, sql, reverseSql);
        populateRecord(sqlRecord, undo, redo);
        // The undo and redo records are kept with the row so writeRecord can output their raw
        // columns.
        storeRecord(sqlRecord, undo.xid, undo, redo);
    }
    
    /**
     * Follows the same order as handleInsert: parse the undo, decode the redo, build forward SQL,
     * then optional reverse SQL, then reset the direction.
     */
    private void handleDelete(LogRecord undo, LogRecord redo) {
        UndoRecordParser.parse(environment, undo);
        DeleteDecoder.decode(environment, redo);
        
        String redoSql = sqlGenerator.buildDelete(redo, undo);
        String undoSql = null;
        if (options.wantsReverseSql()) {
            undoSql = sqlGenerator.setDirection(SqlBuilder.Direction.REVERSE)
                .buildDelete(redo, undo);
        }
        sqlGenerator.setDirection(SqlBuilder.Direction.FORWARD);
        
        SqlRecord sqlRecord = SqlRecord.ofDelete(redo, redoSql, undoSql);
        populateRecord(sqlRecord, undo, redo);
        storeRecord(sqlRecord, undo.xid, undo, redo);
    }
    
    /**
     * Serves both UPDATE and OVERWRITE redo. The row is created as an overwrite record either way.
     */
    private void handleOverwrite(LogRecord undo, LogRecord redo) {
        UndoRecordParser.parse(environment, undo);
        OverwriteDecoder.decode(environment, redo);
        
        String sql = sqlGenerator.buildOverwrite(redo, undo);
        String reverseSql = null;
        if (options.wantsReverseSql()) {
            reverseSql = sqlGenerator.setDirection(SqlBuilder.Direction.REVERSE)
                .buildOverwrite(redo, undo);
        }
        sqlGenerator.setDirection(SqlBuilder.Direction.FORWARD);
        
        SqlRecord sqlRecord = SqlRecord.ofOverwrite(redo, sql, reverseSql);
        populateRecord(sqlRecord, undo, redo);
        storeRecord(sqlRecord, undo.xid, undo, redo);
    }
    
    /**
     * Unlike the single-row handlers, this one also appends the redo description to the remark.
     * When no SQL could be built, it adds a note that embeds the current remark text.
     */
    private void handleInsertMulti(LogRecord undo, LogRecord redo) {
        UndoRecordParser.parse(environment, undo);
        MultiInsertDecoder.decode(environment, redo);
        
        String sql = sqlGenerator.buildMultiInsert(redo, undo);
        String reverseSql = null;
        if (options.wantsReverseSql()) {
            reverseSql = sqlGenerator.setDirection(SqlBuilder.Direction.REVERSE)
                .buildMultiInsert(redo, undo);
        }
        sqlGenerator.setDirection(SqlBuilder.Direction.FORWARD);
        
        SqlRecord sqlRecord = SqlRecord.ofInsert(redo, sql, reverseSql);
        populateRecord(sqlRecord, undo, redo);
        appendRemark(sqlRecord, buildRedoDescription(redo, Opcode.of(redo.opcode)));
        if (sql == null) {
            sqlRecord.addRemark("Multi-row insert parsed but packed row columns could not be decoded; " + sqlRecord.remark);
        }
        storeRecord(sqlRecord, undo.xid, undo, redo);
    }
    
    /**
     * Mirrors handleInsertMulti for multi-row deletes, with its own failure note when no SQL could
     * be built.
     */
    private void handleDeleteMulti(LogRecord undo, LogRecord redo) {
        UndoRecordParser.parse(environment, undo);
        MultiDeleteDecoder.decode(environment, redo);
        
        String sql = sqlGenerator.buildMultiDelete(redo, undo);
        String reverseSql = null;
        if (options.wantsReverseSql()) {
            reverseSql = sqlGenerator.setDirection(SqlBuilder.Direction.REVERSE)
                .buildMultiDelete(redo, undo);
        }
        sqlGenerator.setDirection(SqlBuilder.Direction.FORWARD);
        
        SqlRecord sqlRecord = SqlRecord.ofDelete(redo, sql, reverseSql);
        populateRecord(sqlRecord, undo, redo);
        appendRemark(sqlRecord, buildRedoDescription(redo, Opcode.of(redo.opcode)));
        if (sql == null) {
            sqlRecord.addRemark("Multi-row delete parsed but row slots could not be decoded; " + sqlRecord.remark);
        }
        storeRecord(sqlRecord, undo.xid, undo, redo);
    }
    
    /**
     * Uses the record's SQL text when it is non-blank, otherwise a placeholder of the form "-- DDL
     * at SCN <scn> type <ddlType>". The remark is replaced, not appended, by the redo description.
     */
    private void handleDdl(LogRecord record) {
        parseOpcode(record);
        
        String sql = record.sqlText != null && !record.sqlText.isBlank()
            ? record.sqlText : "-- DDL at SCN " + record.scn + " type " + record.ddlType;
        
        SqlRecord sqlRecord = SqlRecord.ofDdl(record, sql);
        sqlRecord.setScn(scn);
        sqlRecord.remark = buildRedoDescription(record, Opcode.of(record.opcode));
        dictionaryCache.resolveNames(sqlRecord, null, record);
        if (options.isTrackDictionary()) {
            // applyDdl is only called when tracking is enabled, so the dictionary changes only
            // then. Its boolean result picks the remark text.
            appendRemark(sqlRecord, dictionaryCache.applyDdl(sql)
                ? "dictionaryTracking=applied" : "dictionaryTracking=no-change");
        }
        
        // Goes through storeRecord, so a DDL row with an active XID is held until commit in
        // buffered mode, and one with no XID is written at once.
        storeRecord(sqlRecord, record.xid);
    }
    
    /**
     * Session info replaces any earlier context for the XID. A context with every field null is
     * ignored, so it never clears earlier details.
     */
    private void handleSessionInfo(LogRecord record) {
        parseOpcode(record);
        if (record.xid == null || record.xid.equals(TransactionId.EMPTY)) {
            return;
        }
        SessionContext sessionContext = SessionContext.fromRecord(record);
        if (!sessionContext.hasSession()) {
            return;
        }
        String xid = record.xid.toString();
        sessionContexts.put(xid, sessionContext);
        TransactionState tx = activeTransactions.get(xid);
        if (tx != null) {
            tx.sessionContext = sessionContext;
            // Rows buffered before this record get the session fields applied retroactively.
            for (BufferedRecord buffered : tx.records) {
                sessionContext.applyTo(buffered.record);
            }
        }
    }
    
    /**
     * The record is passed as redo only for valid LOB data, so only LOB rows get raw output. Other
     * row ops carry just the description.
     */
    private void handleRowOp(LogRecord record) {
        parseOpcode(record);
        Opcode opcode = Opcode.of(record.opcode);
        SqlRecord sqlRecord = SqlRecord.ofRowOp(record, opcode, buildRedoDescription(record, opcode));
        sqlRecord.timestamp = timestampText;
        sqlRecord.setScn(scn);
        dictionaryCache.resolveNames(sqlRecord, null, record);
        
        if (record.xid != null && !record.xid.equals(TransactionId.EMPTY)) {
            String xidStr = record.xid.toString();
            TransactionState tx = activeTransactions.get(xidStr);
            if (tx != null) {
                sqlRecord.setTransaction(record.xid, tx.scn, tx.timestampText);
                // As in populateRecord, a parent XID is written into sessionInfo.
                if (tx.parentXid != null) {
                    sqlRecord.sessionInfo = tx.parentXid.toString();
                }
            }
        }
        
        storeRecord(sqlRecord, record.xid, null, isLobData(record) ? record : null);
    }

    /**
     * A parse failure is only logged at FINE. The caller still emits a row with whatever fields
     * the record already holds.
     */
    private void parseOpcode(LogRecord record) {
        try {
            RecordParser.parse(environment, record);
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Could not parse opcode " + Opcode.nameOf(record.opcode), e);
        }
    }
    
    private void handleUnknownOp(LogRecord record) {
        // For example, opcode 0x1234 gives the text "OpCode: 0x1234".
        SqlRecord sqlRecord = SqlRecord.ofRaw(record,
            String.format("OpCode: 0x%04X", record.opcode));
        sqlRecord.setScn(scn);
        storeRecord(sqlRecord, record.xid);
    }
    
    /**
     * For an opcode opcodeName does not list, e.g. 0x0C01, the text is "Unsupported operation:
     * OP_0x0C01 (0x0C01)".
     */
    private void handleUnsupportedOp(LogRecord record) {
        String opName = opcodeName(record.opcode);
        SqlRecord sqlRecord = SqlRecord.ofUnsupported(record,
            String.format("Unsupported operation: %s (0x%04X)", opName, record.opcode));
        sqlRecord.setScn(scn);
        sqlRecord.timestamp = timestampText;
        
        if (record.xid != null && !record.xid.equals(TransactionId.EMPTY)) {
            String xidStr = record.xid.toString();
            TransactionState tx = activeTransactions.get(xidStr);
            if (tx != null) {
                sqlRecord.setTransaction(record.xid, tx.scn, tx.timestampText);
            }
        }
        
        storeRecord(sqlRecord, record.xid);
    }

    /**
     * The redo label, vector and fields always appear; every other part is added only when it is
     * set. The result is a comma list such as "redo=L(N), vector=1, fields=4, obj=77, slot=3".
     */
    private String buildRedoDescription(LogRecord record, Opcode opcode) {
        StringJoiner joiner = new StringJoiner(", ");
        joiner.add("redo=" + opcode.label + "(" + Opcode.nameOf(record.opcode) + ")");
        joiner.add("vector=" + record.vector);
        joiner.add("fields=" + record.fields);
        if (record.xid != null && !record.xid.equals(TransactionId.EMPTY)) {
            joiner.add("xid=" + record.xid);
        }
        if (record.objectId > 0) {
            joiner.add("obj=" + record.objectId);
        }
        // The record-level data object id is shown only when dataObjectId is not positive and the
        // record value is neither 0 nor -1.
        if (record.dataObjectId > 0) {
            joiner.add("dataObj=" + record.dataObjectId);
        } else if (record.recordDataObjectId != 0 && record.recordDataObjectId != -1) {
            joiner.add("recordDataObj=" + record.recordDataObjectId);
        }
        if (record.bdba != 0) {
            joiner.add("bdba=" + toHex(record.bdba));
        }
        if (record.dba != 0) {
            joiner.add("dba=" + toHex(record.dba));
        }
        if (record.slot != 0) {
            joiner.add("slot=" + record.slot);
        }
        if (record.kdoCode != 0) {
            joiner.add("kdo=" + record.kdoText());
        }
        if (record.columnCount != 0) {
            // Only the low 8 bits are shown, e.g. 0x1FF prints as 255.
            joiner.add("columns=" + (record.columnCount & 0xFF));
        }
        if (record.rowCount != 0) {
            joiner.add("rows=" + (record.rowCount & 0xFF));
        }
        if (record.supplementalColumns > 0) {
            joiner.add("suppColumns=" + record.supplementalColumns);
        }
        if (record.indexKeyBytes > 0) {
            joiner.add("indexKeyBytes=" + record.indexKeyBytes);
        }
        if (record.indexKeyDataBytes > 0) {
            joiner.add("indexKeyDataBytes=" + record.indexKeyDataBytes);
        }
        if (record.lobId != null) {
            joiner.add("lobId=" + encodeLobId(record.lobId));
        }
        if (record.lobPage != 0 && record.lobPage != -1) {
            // Printed as an unsigned 32-bit value, e.g. -2 prints as 4294967294. The value -1 is
            // skipped above.
            joiner.add("lobPage=" + Long.toUnsignedString(record.lobPage & 0xFFFFFFFFL));
        }
        if (record.lobOffset != 0) {
            joiner.add("lobOffset=" + record.lobOffset);
        }
        if (record.lobDataBytes > 0) {
            joiner.add("lobDataBytes=" + record.lobDataBytes);
        }
        if (record.ddlType != 0) {
            joiner.add("ddlType=" + record.ddlType);
            joiner.add("ddlValid=" + record.ddlValid);
        }
        if (record.sessionMap != null && !record.sessionMap.isEmpty()) {
            joiner.add("session={" + formatSessionMap(record.sessionMap) + "}");
        }
        if (record.fileOffset != 0) {
            joiner.add("fileOffset=" + record.fileOffset);
        }
        return joiner.toString();
    }

    /**
     * Blank additions are ignored. Otherwise the addition is joined with "; ", e.g. remark "a"
     * plus "b" gives "a; b".
     */
    private void appendRemark(SqlRecord sqlRecord, String addition) {
        if (addition == null || addition.isBlank()) {
            return;
        }
        if (sqlRecord.remark == null || sqlRecord.remark.isBlank()) {
            sqlRecord.remark = addition;
        } else {
            sqlRecord.remark = sqlRecord.remark + "; " + addition;
        }
    }

    /**
     * Entries appear in the map's own iteration order, joined as "k=v; k2=v2".
     */
    private String formatSessionMap(Map<String, String> sessionMap) {
        StringJoiner joiner = new StringJoiner("; ");
        for (Map.Entry<String, String> entry : sessionMap.entrySet()) {
            joiner.add(entry.getKey() + "=" + entry.getValue());
        }
        return joiner.toString();
    }

    /**
     * Eight zero-padded uppercase digits, e.g. 255 gives 0x000000FF and -1 gives 0xFFFFFFFF.
     */
    private String toHex(int value) {
        return String.format("0x%08X", value);
    }
    
    private String encodeLobId(byte[] lobId) {
        return HexCodec.encode(lobId);
    }
    
    /**
     * Lists the index, lock, supplemental-log and LOB opcodes that never yield SQL.
     */
    private boolean isSkippedOpcode(int opCode) {
        switch (opCode) {
            case 0x0A02: // IDX_INSERT_LEAF
            case 0x0A04: // IDX_DELETE_LEAF
            case 0x0A08: // IDX_INIT_HEADER
            case 0x0A12: // IDX_UPDATE_KEY
            case 0x0B04: // LOCK
            case 0x0B08: // CHANGE_FWD_ADDR
            case 0x0B10: // SUPP_LOG
            case 0x0B14: // SHK
            case 0x0B16: // KDOCMP
            case 0x1301: // LOB_OP
            case 0x1A02: // LOB_IDX
            case 0x1A06: // LOB_DATA
                return true;
            default:
                return false;
        }
    }
    
    /**
     * Any opcode not listed is formatted as OP_ plus four hex digits, e.g. 0x0C01 gives OP_0x0C01.
     */
    private String opcodeName(int opCode) {
        switch (opCode) {
            case 0x0501: return "UNDO";
            case 0x0502: return "BEGIN";
            case 0x0504: return "COMMIT";
            case 0x0506: return "PARTIAL_ROLLBACK";
            case 0x050B: return "ROLLBACK";
            case 0x0A02: return "IDX_INSERT_LEAF";
            case 0x0A04: return "IDX_DELETE_LEAF";
            case 0x0A08: return "IDX_INIT_HEADER";
            case 0x0A12: return "IDX_UPDATE_KEY";
            case 0x0B02: return "INSERT";
            case 0x0B03: return "DELETE";
            case 0x0B04: return "LOCK";
            case 0x0B05: return "UPDATE";
            case 0x0B06: return "OVERWRITE";
            case 0x0B08: return "CHANGE_FWD_ADDR";
            case 0x0B0B: return "INSERT_MULTI";
            case 0x0B0C: return "DELETE_MULTI";
            case 0x0B10: return "SUPP_LOG";
            case 0x0B14: return "SHK";
            case 0x0B16: return "KDOCMP";
            case 0x1301: return "LOB_OP";
            case 0x1801: return "DDL";
            case 0x1A02: return "LOB_IDX";
            case 0x1A06: return "LOB_DATA";
            default: return String.format("OP_0x%04X", opCode);
        }
    }
    
    /**
     * Attaches transaction, occurrence, time, SCN and names to a decoded row, then adjusts status
     * and remarks. Those adjustments apply only when reconstructionState is 1 to 3.
     */
    private void populateRecord(SqlRecord sqlRecord, LogRecord undo, LogRecord redo) {
        TransactionId xid = undo.xid;
        if (xid != null && !xid.equals(TransactionId.EMPTY)) {
            String xidStr = xid.toString();
            TransactionState tx = activeTransactions.get(xidStr);
            if (tx != null) {
                sqlRecord.setTransaction(xid, tx.scn, tx.timestampText);
                if (tx.parentXid != null) {
                    sqlRecord.sessionInfo = tx.parentXid.toString();
                }
            }
            
            // The occurrence count advances for any non-empty XID, even one without an active
            // state, e.g. three changes give 1, 2, 3.
            int opSeq = opSequenceByXid.getOrDefault(xidStr, 0) + 1;
            opSequenceByXid.put(xidStr, opSeq);
            sqlRecord.setOccurrence(opSeq);
        }
        
        sqlRecord.timestamp = timestampText;
        sqlRecord.setScn(scn);
        // Dictionary resolution runs first, so fillTableNames only fills gaps and can report
        // whether an OBJ$ fallback name remains.
        dictionaryCache.resolveNames(sqlRecord, undo, redo);
        
        boolean fallbackNames = fillTableNames(sqlRecord, undo, redo);
        boolean reconstructionRecord = sqlRecord.reconstructionState >= 1
            && sqlRecord.reconstructionState <= 3;
        if (reconstructionRecord && sqlRecord.redoSql == null) {
            sqlRecord.addRemark("SQL reconstruction failed");
        }
        // Encryption is checked first, and its status 1 blocks every later status change.
        // Compression only upgrades a status of 0 to 3.
        if (reconstructionRecord && isEncrypted(undo, redo)) {
            sqlRecord.status = 1;
            appendRemark(sqlRecord, "encrypted tablespace redo; SQL reconstruction is not reliable");
        } else if (reconstructionRecord && isCompressed(undo, redo)) {
            if (sqlRecord.status == 0) {
                sqlRecord.status = 3;
            }
            appendRemark(sqlRecord, "compressed row format detected; SQL reconstruction may be incomplete");
        }
        if (reconstructionRecord && dictionaryCache.isClusterSegment(undo, redo)
            && sqlRecord.status != 1) {
            if (sqlRecord.status == 0) {
                sqlRecord.status = 3;
            }
            // For cluster segments the table name is replaced with OBJ$ plus the object id,
            // because the member table cannot be resolved.
            int objectId = DictionaryCache.extractObjectId(undo, redo);
            if (objectId > 0) {
                sqlRecord.tableName = "OBJ$" + objectId;
            }
            appendRemark(sqlRecord, "cluster segment; member table could not be determined from KDO tabn");
        }
        if (reconstructionRecord && fallbackNames && !dictionaryCache.isEmpty() && sqlRecord.status != 1) {
            if (sqlRecord.status == 0) {
                sqlRecord.status = 3;
            }
            appendRemark(sqlRecord, "dictionary miss; using OBJ$ object-id fallback names");
        }
        // With an empty dictionary the status becomes 3 even if an earlier step set another non-1
        // value. For example, a compressed row ends with status 3 and two remarks.
        if (reconstructionRecord && dictionaryCache.isEmpty() && sqlRecord.status != 1) {
            sqlRecord.status = 3;
            appendRemark(sqlRecord, "no dictionary loaded; using OBJ$/COL_ fallback names");
        }
    }
    
    /**
     * Prefers the context held on the active transaction and falls back to sessionContexts. The
     * fallback is what supplies session fields after handleEnd has removed the state.
     */
    private void applySession(SqlRecord sqlRecord, TransactionId xid) {
        if (sqlRecord == null || xid == null || xid.equals(TransactionId.EMPTY)) {
            return;
        }
        String xidStr = xid.toString();
        TransactionState tx = activeTransactions.get(xidStr);
        SessionContext context = tx != null && tx.sessionContext != null
            ? tx.sessionContext : sessionContexts.get(xidStr);
        if (context != null) {
            context.applyTo(sqlRecord);
        }
    }
    
    /**
     * Returns true when the table name is an OBJ$ fallback, either already present without a
     * dictionary name or filled in here. For example, object id 4711 with a blank name gives
     * tableName and qualifiedTableName "OBJ$4711", dataObjectId 4711 if none was found, and
     * objectType 2 "TABLE".
     */
    private boolean fillTableNames(SqlRecord sqlRecord, LogRecord undo, LogRecord redo) {
        int objectId = DictionaryCache.extractObjectId(undo, redo);
        int dataObjectId = DictionaryCache.extractDataObjectId(undo, redo);
        boolean fallbackObjectName = sqlRecord.dictTableName == null
            && isFallbackName(sqlRecord.tableName, objectId);
        if ((sqlRecord.tableName == null || sqlRecord.tableName.isBlank()) && objectId > 0) {
            sqlRecord.tableName = "OBJ$" + objectId;
            sqlRecord.qualifiedTableName = sqlRecord.tableName;
            fallbackObjectName = true;
        }
        if ((sqlRecord.qualifiedTableName == null || sqlRecord.qualifiedTableName.isBlank())
            && sqlRecord.tableName != null) {
            sqlRecord.qualifiedTableName = sqlRecord.tableName;
        }
        // The data object id falls back to the object id when the redo gives none.
        if (sqlRecord.dataObjectId <= 0) {
            if (dataObjectId > 0) {
                sqlRecord.dataObjectId = dataObjectId;
            } else if (objectId > 0) {
                sqlRecord.dataObjectId = objectId;
            }
        }
        if (sqlRecord.objectId <= 0 && objectId > 0) {
            sqlRecord.objectId = objectId;
        }
        if (sqlRecord.objectType == 0 && objectId > 0) {
            sqlRecord.objectType = 2;
            sqlRecord.objectTypeName = "TABLE";
        }
        return fallbackObjectName;
    }
    
    /**
     * Matches only the exact form, e.g. "OBJ$4711" for object id 4711. It is false for any id that
     * is not positive.
     */
    private boolean isFallbackName(String tableName, int objectId) {
        return objectId > 0 && tableName != null && tableName.equals("OBJ$" + objectId);
    }
    
    /**
     * True if either side is flagged; a null side counts as not compressed.
     */
    private boolean isCompressed(LogRecord undo, LogRecord redo) {
        return (undo != null && undo.compressed) || (redo != null && redo.compressed);
    }
    
    /**
     * True if either side is flagged; a null side counts as not encrypted.
     */
    private boolean isEncrypted(LogRecord undo, LogRecord redo) {
        return (undo != null && undo.encrypted) || (redo != null && redo.encrypted);
    }
    
    /**
     * Used for rows without log records, so no raw columns are written for them.
     */
    private void storeRecord(SqlRecord sqlRecord, TransactionId xid) {
        storeRecord(sqlRecord, xid, null, null);
    }
    
    /**
     * Stamping, session and normalization happen before the filter, so options.accepts sees the
     * final values. In buffered mode a row with a non-empty XID but no active state is dropped.
     * The byte total counts redo SQL characters.
     */
    private void storeRecord(SqlRecord sqlRecord, TransactionId xid, LogRecord undo, LogRecord redo) {
        stampScn(sqlRecord);
        applySession(sqlRecord, xid);
        normalizeSql(sqlRecord);
        if (!options.accepts(sqlRecord)) {
            return;
        }
        BufferedRecord buffered = new BufferedRecord(sqlRecord, undo, redo);
        
        if (options.isBuffered() && xid != null && !xid.equals(TransactionId.EMPTY)) {
            String xidStr = xid.toString();
            TransactionState tx = activeTransactions.get(xidStr);
            if (tx != null) {
                tx.records.add(buffered);
                tx.bufferedBytes += sqlRecord.redoSql != null ? sqlRecord.redoSql.length() : 0;
            }
        } else {
            try {
                writeRecord(buffered);
            } catch (SQLException e) {
                LOGGER.log(Level.WARNING, "Error storing record", e);
            }
        }
    }
    
    /**
     * Each chunk counts toward recordsStored. Raw columns are written once, keyed to the first
     * chunk's id, and only when that id is positive. updateRedoValues runs after both sides'
     * columns are in.
     */
    private void writeRecord(BufferedRecord buffered) throws SQLException {
        boolean writeRaw = options.includesRawColumns() && buffered.hasLogRecords();
        List<SqlRecord> chunks = splitRecord(buffered.record);
        long primaryId = -1;
        for (int i = 0; i < chunks.size(); i++) {
            boolean key = writeRaw && i == 0;
            long id = resultWriter.write(chunks.get(i), key);
            recordsStored++;
            if (key) {
                primaryId = id;
            }
        }
        if (writeRaw && primaryId > 0) {
            writeColumns(primaryId, buffered.undo, false);
            writeColumns(primaryId, buffered.redo, true);
            resultWriter.updateRedoValues(primaryId);
        }
    }
    
    /**
     * For example, with chunkSize 100, 250 redo chars and 80 undo chars, the result is three
     * parts. The redo is split 100/100/50, the undo is only in the first part, and continuation is
     * 1, 1, 0. The first part reuses the original object; the others are copies.
     */
    private List<SqlRecord> splitRecord(SqlRecord sqlRecord) {
        int chunkSize = options.getChunkSize();
        if (chunkSize <= 0) {
            sqlRecord.continuation = 0;
            return List.of(sqlRecord);
        }
        List<String> redoChunks = chunkString(sqlRecord.redoSql, chunkSize);
        List<String> undoChunks = chunkString(sqlRecord.undoSql, chunkSize);
        int chunks = Math.max(redoChunks.size(), undoChunks.size());
        if (chunks <= 1) {
            sqlRecord.continuation = 0;
            return List.of(sqlRecord);
        }
        List<SqlRecord> result = new ArrayList<>(chunks);
        for (int i = 0; i < chunks; i++) {
            SqlRecord part = i == 0 ? sqlRecord : sqlRecord.copy();
            part.redoSql = i < redoChunks.size() ? redoChunks.get(i) : null;
            part.undoSql = i < undoChunks.size() ? undoChunks.get(i) : null;
            part.continuation = i < chunks - 1 ? 1 : 0;
            result.add(part);
        }
        return result;
    }
    
    /**
     * A null value gives an empty list. The capacity is the ceiling of the length divided by
     * chunkSize, e.g. 250 and 100 give 3.
     */
    private List<String> chunkString(String value, int chunkSize) {
        if (value == null) {
            return Collections.emptyList();
        }
        if (value.length() <= chunkSize) {
            return List.of(value);
        }
        List<String> chunks = new ArrayList<>((value.length() + chunkSize - 1) / chunkSize);
        for (int start = 0; start < value.length(); start += chunkSize) {
            chunks.add(value.substring(start, Math.min(value.length(), start + chunkSize)));
        }
        return chunks;
    }
    
    /**
     * LOB data is written as a single entry with column 0 named LOB_DATA. Other columns use the
     * dictionary's id, type and charset form when available, else ordinal+1 and COL_ names, e.g.
     * ordinal 0 gives id 1 and name COL_1.
     */
    private void writeColumns(long recordId, LogRecord record, boolean isRedo) throws SQLException {
        if (record == null) {
            return;
        }
        if (isLobData(record)) {
            resultWriter.insertLobData(recordId, 0, "LOB_DATA", isRedo,
                copyLobData(record), 113);
            return;
        }
        List<ColumnExtractor.ColumnValue> values = extractColumns(record);
        if (values.isEmpty()) {
            return;
        }
        // The object ids are read from this side only: the record is passed as undo or as redo
        // according to isRedo.
        int objectId = DictionaryCache.extractObjectId(isRedo ? null : record, isRedo ? record : null);
        int dataObjectId = DictionaryCache.extractDataObjectId(isRedo ? null : record, isRedo ? record : null);
        for (ColumnExtractor.ColumnValue value : values) {
            DictionaryCache.ColumnInfo column = dictionaryCache
                .lookupColumn(objectId, dataObjectId, value.getOrdinal());
            int columnId = column != null && column.columnId > 0 ? column.columnId : value.getOrdinal() + 1;
            int logicalType = column != null ? column.dataType : 0;
            int charsetForm = column != null ? column.charsetForm : 0;
            String name = column != null ? column.columnName : "COL_" + columnId;
            resultWriter.insertRawData(recordId, columnId, name, isRedo, value.getData(), logicalType, charsetForm);
        }
    }
    
    /**
     * UPDATE and OVERWRITE use the overwrite extractor. When no values come back and supplemental
     * columns exist, those are read instead. Any failure yields an empty list, so no raw columns
     * are written.
     */
    private List<ColumnExtractor.ColumnValue> extractColumns(LogRecord record) {
        try {
            List<ColumnExtractor.ColumnValue> values;
            switch (record.opcode) {
                case 0x0B05: // UPDATE
                case 0x0B06: // OVERWRITE
                    values = ColumnExtractor.extractOverwrite(environment, record);
                    break;
                default:
                    values = ColumnExtractor.extract(environment, record);
                    break;
            }
            if ((values == null || values.isEmpty()) && record.supplementalColumns > 0) {
                values = ColumnExtractor.extractSupplemental(environment, record);
            }
            return values != null ? values : Collections.emptyList();
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Could not extract raw columns for opcode " + Opcode.nameOf(record.opcode), e);
            return Collections.emptyList();
        }
    }
    
    /**
     * The bounds check keeps copyLobData inside the array. For example, start 10 with 20 bytes
     * passes for a length of 30 but fails for a length of 29.
     */
    private boolean isLobData(LogRecord record) {
        return record != null
            && (record.opcode == 0x1301 || record.opcode == 0x1A06)
            && record.lobData != null
            && record.lobDataStart >= 0
            && record.lobDataBytes > 0
            && record.lobDataStart + record.lobDataBytes <= record.lobData.length;
    }
    
    private byte[] copyLobData(LogRecord record) {
        return Arrays.copyOfRange(record.lobData, record.lobDataStart,
            record.lobDataStart + record.lobDataBytes);
    }
    
    /**
     * Copies the collector's current position. Buffered rows keep the values from when they were
     * stored; flushTransaction does not restamp them.
     */
    private void stampScn(SqlRecord sqlRecord) {
        sqlRecord.setScnAndSequence(scn, sequenceNumber, subScn);
    }
    
    private void normalizeSql(SqlRecord sqlRecord) {
        if (!options.isNormalizeSql()) {
            return;
        }
        sqlRecord.redoSql = stripTrailingSemicolon(sqlRecord.redoSql);
        sqlRecord.undoSql = stripTrailingSemicolon(sqlRecord.undoSql);
    }
    
    /**
     * Trailing whitespace is skipped to find a single final semicolon. Only the semicolon is
     * removed and the whitespace after it is kept, e.g. "X;\n" becomes "X\n" and "a;;" becomes
     * "a;".
     */
    private String stripTrailingSemicolon(String sql) {
        if (sql == null) {
            return null;
        }
        int end = sql.length();
        while (end > 0 && Character.isWhitespace(sql.charAt(end - 1))) {
            end--;
        }
        if (end > 0 && sql.charAt(end - 1) == ';') {
            return sql.substring(0, end - 1) + sql.substring(end);
        }
        return sql;
    }
    
    /**
     * The sequence and sub-SCN reset to 0.
     */
    public void setScn(long scn) {
        setScnWithSequence(scn, 0, 0);
    }
    
    /**
     * These values apply to every row stored until the next call, including COMMIT and marker
     * rows.
     */
    public void setScnWithSequence(long scn, int seq, int subScn) {
        this.scn = scn;
        this.sequenceNumber = seq;
        this.subScn = subScn;
    }
    
    /**
     * Converts epoch seconds with TIMESTAMP_FORMAT. Transactions and rows created after this call
     * copy the text.
     */
    public void setTimestamp(long epochSecond) {
        timestampText = TIMESTAMP_FORMAT.format(Instant.ofEpochSecond(epochSecond));
    }

    /**
     * Stored as given, with no parsing or validation.
     */
    public void setTimestampText(String timestampText) {
        this.timestampText = timestampText;
    }
    
    /**
     * A marker carries no XID, so storeRecord writes it at once if accepted, even in buffered
     * mode.
     */
    public void emitMarker(long startScn, long endScn) {
        SqlRecord sqlRecord = SqlRecord.ofMarker(startScn, endScn, subScn, sequenceNumber);
        sqlRecord.timestamp = timestampText;
        storeRecord(sqlRecord, null);
    }
    
    /**
     * Transactions still open at the end are reported in a warning; in buffered mode their held
     * rows are then written, marked partial. The repository is flushed whether or not any remain.
     */
    public void finish() throws SQLException {
        if (!activeTransactions.isEmpty()) {
            LOGGER.warning("Finishing with " + activeTransactions.size() + " uncommitted transactions");
            if (options.isBuffered()) {
                // Transactions are visited in the map's iteration order. Their repository entries
                // are not updated here, and the states stay in the map.
                for (TransactionState tx : activeTransactions.values()) {
                    for (BufferedRecord buffered : tx.records) {
                        buffered.record.markPartial("PARTIAL - uncommitted");
                        writeRecord(buffered);
                    }
                }
            }
        }
        
        // Flushes the repository whether or not any transactions remained open.
        resultWriter.flush();
        
        LOGGER.info(String.format(
            "PelroNex collection finished: processed=%d, stored=%d, " +
            "txStarted=%d, txCommitted=%d, txRolledBack=%d, errors=%d",
            recordsProcessed, recordsStored, transactionsStarted,
            transactionsCommitted, transactionsRolledBack, errorsSkipped));
    }
    
    /**
     * Returns a snapshot in a fixed key order. The activeTransactions value is the number of
     * currently open XIDs.
     */
    public Map<String, Long> getStatistics() {
        Map<String, Long> stats = new LinkedHashMap<>();
        stats.put("recordsProcessed", recordsProcessed);
        stats.put("recordsStored", recordsStored);
        stats.put("transactionsStarted", transactionsStarted);
        stats.put("transactionsCommitted", transactionsCommitted);
        stats.put("transactionsRolledBack", transactionsRolledBack);
        stats.put("errorsSkipped", errorsSkipped);
        stats.put("activeTransactions", (long) activeTransactions.size());
        return stats;
    }
    
    
    /**
     * Holds a transaction's start SCN and time, which are copied onto its rows as start info. Rows
     * are held in records only in buffered mode, and bufferedBytes sums their redo SQL lengths.
     */
    private static class TransactionState {
        final TransactionId xid;
        final Scn scn;
        final String timestampText;
        TransactionId parentXid;
        SessionContext sessionContext;
        final List<BufferedRecord> records = new ArrayList<>();
        long bufferedBytes;
        
        TransactionState(TransactionId xid, Scn scn, String timestampText, TransactionId parentXid) {
            this.xid = xid;
            this.scn = scn;
            this.timestampText = timestampText;
            this.parentXid = parentXid;
            this.bufferedBytes = 0;
        }
    }
    
    /**
     * Snapshots eight session fields by filling a temporary SqlRecord from the log record and
     * copying them over.
     */
    private static class SessionContext {
        final String username;
        final String osUser;
        final String machine;
        final Integer sessionId;
        final Integer serialNumber;
        final Integer auditSessionId;
        final String clientId;
        final String clientInfo;
        
        private SessionContext(SqlRecord sqlRecord) {
            this.username = sqlRecord.username;
            this.osUser = sqlRecord.osUser;
            this.machine = sqlRecord.machine;
            this.sessionId = sqlRecord.sessionId;
            this.serialNumber = sqlRecord.serialNumber;
            this.auditSessionId = sqlRecord.auditSessionId;
            this.clientId = sqlRecord.clientId;
            this.clientInfo = sqlRecord.clientInfo;
        }
        
        static SessionContext fromRecord(LogRecord record) {
            SqlRecord sqlRecord = new SqlRecord();
            sqlRecord.fillFrom(record);
            return new SessionContext(sqlRecord);
        }
        
        /**
         * True when any field is set. handleSessionInfo discards contexts where every field is
         * null.
         */
        boolean hasSession() {
            return username != null || osUser != null || machine != null ||
                sessionId != null || serialNumber != null || auditSessionId != null ||
                clientId != null || clientInfo != null;
        }
        
        /**
         * Passes all eight fields, including any that are null, to the record.
         */
        void applyTo(SqlRecord sqlRecord) {
            sqlRecord.setSession(username, osUser, machine, sessionId, serialNumber,
                auditSessionId, clientId, clientInfo);
        }
    }
    
    /**
     * The undo and redo records are kept only for raw column output. They are null for START,
     * COMMIT, DDL, marker and non-LOB row-op rows.
     */
    private static class BufferedRecord {
        final SqlRecord record;
        final LogRecord undo;
        final LogRecord redo;
        
        BufferedRecord(SqlRecord record, LogRecord undo, LogRecord redo) {
            this.record = record;
            this.undo = undo;
            this.redo = redo;
        }
        
        /**
         * writeRecord uses this to decide whether raw columns can be written at all.
         */
        boolean hasLogRecords() {
            return undo != null || redo != null;
        }
    }
}
