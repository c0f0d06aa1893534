/*
 * Mutable public fields with no behaviour: a row is filled by assignment and then handed over
 * whole.
 */
package pelronex;

/**
 * One LOGMNR$CONTENTS row, its fields in the column order that PelroNexRepository.insertContent
 * binds. SESSION_ID comes from the repository.
 */
public class RedoRecord {
    public long scn;
    public int subScn;
    /**
     * Boxed so the start and commit SCNs can stay null, whereas primitive fields such as scn
     * default to 0.
     */
    public Long startScn;
    public Long commitScn;
    public String timestamp;
    public String startTimestamp;
    public String commitTimestamp;
    public String xid;
    public int xidUsn;
    public int xidSlt;
    public long xidSqn;
    public String parentXid;
    public String username;
    public String osUsername;
    public String machineName;
    /**
     * Boxed like startScn, so null stays distinct from 0 for the session number fields.
     */
    public Integer auditSessionId;
    public Integer sessionNum;
    public Integer serialNum;
    public String clientId;
    public String sessionInfo;
    public String operation;
    public int operationCode;
    public int redoOpcode;
    public String redoOpcodeName;
    public String segOwner;
    public String segName;
    public String tableName;
    public int segType;
    public String segTypeName;
    public String tableSpace;
    public int dataObjNo;
    public int dataObjvNo;
    public int dataObjdNo;
    public String rowId;
    public String sqlRedo;
    public String sqlUndo;
    public String rsId;
    public int ssn;
    public int csf;
    public long redoValue;
    public long undoValue;
    public int status;
    public String info;
    public int rollback;
    public int rbaSqn;
    public int rbaBlk;
    public int rbaByte;
    /**
     * Typed long, unlike the int rbaBlk and rbaByte, so offsets past the int range fit.
     */
    public long fileOffset;
    public long logFileId;
    public int threadNum;
    public int sequenceNum;
    public int srcConId;
    public int conId;
}
