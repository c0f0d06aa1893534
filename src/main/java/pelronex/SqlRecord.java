/*
 * Builds the rows the collector emits for each kind of mined record: transaction start, commit,
 * rollback, DML, DDL, internal and unsupported operations, and SCN gaps. The static factories
 * share one base, which fills opcode, time text, file position and xid. Session data, transaction
 * and commit info and remarks are added later through setters. toRow then copies the
 * collector-side fields onto the inherited stored columns, so it must run after those setters to
 * carry their values. copy makes a field-by-field clone.
 */
package pelronex;

import java.time.format.DateTimeFormatter;
import java.util.Map;

/**
 * One mined row as the collector builds it. It is a RedoRecord whose collector-side names are
 * copied onto the stored columns by toRow().
 */
public class SqlRecord extends RedoRecord implements Cloneable {
    /**
     * The pattern has no fraction, so sub-second time is dropped from the text.
     */
    private static final DateTimeFormatter TIME_TEXT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public String remark;
    public String redoSql;
    public String undoSql;
    /** 1 insert, 2 delete, 3 update: the SQL was rebuilt from row data. */
    public int reconstructionState;
    public String qualifiedTableName;
    /** Set only when the table name came from the dictionary. */
    public String dictTableName;
    public int objectId;
    public int dataObjectId;
    public int objectType;
    public String objectTypeName;
    public int continuation;
    public String osUser;
    public String machine;
    /** The Oracle session number, stored as SESSION_NUM. */
    public Integer sessionId;
    public Integer serialNumber;
    public String clientInfo;

    /**
     * A null record gives a row with only the operation and its code set, which is what ofMarker
     * relies on.
     */
    private static SqlRecord of(LogRecord rec, String operation, int code) {
        SqlRecord r = new SqlRecord();
        r.operation = operation;
        r.operationCode = code;
        if (rec == null) {
            return r;
        }
        r.redoOpcode = rec.opcode;
        r.redoOpcodeName = Opcode.nameOf(rec.opcode);
        // The record's LWN time, in the collector's text form; rows it stamps get the same text.
        r.timestamp = LogHeader.toLocalDateTime(rec.time).format(TIME_TEXT);
        r.fileOffset = rec.fileOffset;
        // The record position is its byte offset in 512-byte redo blocks.
        r.rbaBlk = (int) (rec.fileOffset / 512);
        // A record at offset 1300 lies in block 2 at byte 276.
        r.rbaByte = (int) (rec.fileOffset % 512);
        // A missing or empty xid leaves the row's xid fields unset.
        if (rec.xid != null && !rec.xid.isEmpty()) {
            r.setXid(rec.xid);
        }
        return r;
    }

    private static SqlRecord ofDml(LogRecord redo, String operation, int code, String sql, String reverseSql) {
        SqlRecord r = of(redo, operation, code);
        // Codes 1 and 2 keep their value, and any other code records 3, the update state.
        r.reconstructionState = code == 1 ? 1 : code == 2 ? 2 : 3;
        r.redoSql = sql;
        r.undoSql = reverseSql;
        // The rowid uses redo.dataObjectId as it stands at this call; SqlBuilder's Target fills a
        // zero id there from the undo record.
        r.rowId = SqlBuilder.rowId(redo.dataObjectId, redo.bdba, redo.slot);
        return r;
    }

    public static SqlRecord ofBegin(LogRecord rec) {
        SqlRecord r = of(rec, "START", 6);
        // rec.scn is read directly, so a begin record needs an SCN.
        r.startScn = rec.scn.longValue();
        r.startTimestamp = r.timestamp;
        r.redoSql = "set transaction read write;";
        return r;
    }

    public static SqlRecord ofRollback(LogRecord rec) {
        SqlRecord r = of(rec, "ROLLBACK", 36);
        r.rollback = 1;
        r.redoSql = "rollback;";
        return r;
    }

    /** The commit SCN is the record's own; the text is used only when the record lacks it. */
    public static SqlRecord ofCommit(LogRecord rec, String commitScnText, String commitTime) {
        SqlRecord r = of(rec, "COMMIT", 7);
        // Long.decode accepts decimal or 0x hex text. Without the record's own commit SCN, a null
        // or malformed text throws.
        r.commitScn = rec.commitScn != null ? rec.commitScn.longValue() : Long.decode(commitScnText);
        r.commitTimestamp = commitTime;
        r.redoSql = "commit;";
        return r;
    }

    public static SqlRecord ofInsert(LogRecord redo, String sql, String reverseSql) {
        return ofDml(redo, "INSERT", 1, sql, reverseSql);
    }

    public static SqlRecord ofDelete(LogRecord redo, String redoSql, String undoSql) {
        return ofDml(redo, "DELETE", 2, redoSql, undoSql);
    }

    public static SqlRecord ofOverwrite(LogRecord redo, String sql, String reverseSql) {
        return ofDml(redo, "UPDATE", 3, sql, reverseSql);
    }

    public static SqlRecord ofDdl(LogRecord rec, String sql) {
        SqlRecord r = of(rec, "DDL", 5);
        r.redoSql = sql;
        // Both object ids take the record's objectId.
        r.objectId = r.dataObjectId = rec.objectId;
        return r;
    }

    public static SqlRecord ofRowOp(LogRecord rec, Opcode opcode, String description) {
        SqlRecord r = of(rec, "INTERNAL", 0);
        r.remark = description;
        return r;
    }

    public static SqlRecord ofRaw(LogRecord rec, String text) {
        SqlRecord r = of(rec, "UNSUPPORTED", 255);
        r.remark = text;
        return r;
    }

    public static SqlRecord ofUnsupported(LogRecord rec, String text) {
        return ofRaw(rec, text);
    }

    /** A MISSING_SCN row for a gap in the mined range. */
    public static SqlRecord ofMarker(long startScn, long endScn, int subScn, int sequenceNumber) {
        SqlRecord r = of(null, "MISSING_SCN", 34);
        // The gap's start becomes the row's SCN, and the end appears only in the remark: 100 and
        // 150 give "missing SCN range 100 - 150".
        r.setScnAndSequence(startScn, sequenceNumber, subScn);
        r.remark = "missing SCN range " + startScn + " - " + endScn;
        return r;
    }

    public void setScn(long scn) {
        this.scn = scn;
    }

    public void setScnAndSequence(long scn, int seq, int subScn) {
        this.scn = scn;
        this.sequenceNum = seq;
        // The sequence is stored twice, as sequenceNum and as rbaSqn.
        this.rbaSqn = seq;
        this.subScn = subScn;
    }

    private void setXid(TransactionId id) {
        xid = id.toString();
        xidUsn = id.getUsn();
        xidSlt = id.getSlot();
        xidSqn = id.getSequence();
    }

    public void setTransaction(TransactionId id, Scn start, String startTime) {
        setXid(id);
        // A null start SCN leaves startScn null rather than zero.
        startScn = start != null ? start.longValue() : null;
        startTimestamp = startTime;
    }

    public void setCommitInfo(Scn commit, String commitTime) {
        commitScn = commit != null ? commit.longValue() : null;
        commitTimestamp = commitTime;
    }

    /**
     * Blank notes are ignored. A note that already quotes the current remark replaces it;
     * any other note is joined to it with "; ".
     */
    public void addRemark(String note) {
        if (note == null || note.isBlank()) {
            return;
        }
        // With remark "truncated", the note "row truncated at 4000" replaces it, while the note
        // "no dictionary" gives "truncated; no dictionary".
        remark = remark == null || remark.isBlank() || note.contains(remark) ? note : remark + "; " + note;
    }

    public void setOccurrence(int occurrence) {
        ssn = occurrence;
    }

    public SqlRecord copy() {
        try {
            // Object.clone copies each field, so the copy shares the same strings and boxed
            // numbers; the checked exception is rethrown unchecked.
            return (SqlRecord) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public void markPartial(String note) {
        addRemark(note);
        // Only a zero status becomes 3. Any other status is kept as it is.
        if (status == 0) {
            status = 3;
        }
    }

    /** Copies the attributes of a parsed 5.19/5.20 session record. */
    public void fillFrom(LogRecord rec) {
        Map<String, String> m = rec.sessionMap;
        if (m == null) {
            return;
        }
        setSession(m.get("USERNAME"), m.get("OS_USERNAME"), m.get("MACHINE_NAME"), toInt(m.get("SESSION_NUM")),
            toInt(m.get("SERIAL_NUM")), toInt(m.get("AUDIT_SESSIONID")), m.get("CLIENT_ID"), m.get("CLIENT_INFO"));
    }

    private static Integer toInt(String value) {
        // Integer.valueOf throws NumberFormatException on non-numeric text, so a malformed session
        // number makes fillFrom fail.
        return value != null ? Integer.valueOf(value) : null;
    }

    public void setSession(String username, String osUser, String machine, Integer sessionId, Integer serialNumber,
                           Integer auditSessionId, String clientId, String clientInfo) {
        this.username = username;
        this.osUser = osUser;
        this.machine = machine;
        this.sessionId = sessionId;
        this.serialNumber = serialNumber;
        this.auditSessionId = auditSessionId;
        this.clientId = clientId;
        this.clientInfo = clientInfo;
    }

    /** Moves the collector-side names onto the stored columns and returns this row. */
    public RedoRecord toRow() {
        sqlRedo = redoSql;
        sqlUndo = undoSql;
        info = remark;
        csf = continuation;
        osUsername = osUser;
        machineName = machine;
        sessionNum = sessionId;
        serialNum = serialNumber;
        segType = objectType;
        segTypeName = objectTypeName;
        // DATA_OBJ# is the object, DATA_OBJD# the data object.
        dataObjNo = objectId;
        dataObjdNo = dataObjectId;
        // segName falls back to tableName only when it is unset.
        if (segName == null) {
            segName = tableName;
        }
        // The collector puts the parent transaction id in the session info text.
        if (parentXid == null) {
            // A parent xid that is already set is kept, and sessionInfo is used only when it is
            // missing.
            parentXid = sessionInfo;
        }
        return this;
    }
}
