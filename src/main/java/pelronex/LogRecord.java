/*
 * Carries one change vector through the pipeline as mutable public fields. LogParser fills the
 * header, position, raw bytes and transaction fields; the opcode decoders then fill the payload
 * fields from data through fieldOffsets and fieldLengths. For example, opcode 0x0B02 has layer 11,
 * and vector 2 is the second vector of its record.
 */
package pelronex;

import java.util.Map;

/**
 * One change vector of a redo record. The parser fills the header part and the field table; the
 * opcode decoders fill the payload fields.
 */
public class LogRecord {

    // Change vector header and position
    public int opcode;
    public int layer;
    public int cls;
    public int dba;
    public int usn;
    /**
     * Scn.NONE until the parser copies in its record's SCN.
     */
    public Scn scn = Scn.NONE;
    public int subScn;
    /** Oracle time of the LWN the record belongs to. */
    public long time;
    public int vector;
    public int fields;
    public long fileOffset;
    /**
     * compressed is set on every layer-11 vector of a record that holds an 11.22.
     */
    public boolean compressed, encrypted;

    // Transaction
    public TransactionId xid = TransactionId.EMPTY;
    /**
     * null when the begin vector names no parent.
     */
    public TransactionId parentXid;
    /**
     * Set only for a 5.4 commit, to the SCN of its own record.
     */
    public Scn commitScn;

    // Raw vector: data starts at the vector header; offsets are into data.
    public byte[] data;
    public int[] fieldOffsets;
    public int[] fieldLengths;

    // Decoded payload
    public int objectId, dataObjectId, recordDataObjectId;
    public int bdba, slot, kdoCode;
    public int columnCount, rowCount, supplementalColumns;
    public int indexKeyBytes, indexKeyDataBytes;
    public String sqlText;
    public int ddlType;
    public boolean ddlValid;
    public byte[] lobId;
    public int lobPage;
    public long lobOffset;
    public byte[] lobData;
    public int lobDataStart, lobDataBytes;
    public Map<String, String> sessionMap;

    /** The KDO operation name of kdoCode. */
    public String kdoText() {
        return switch (kdoCode) {
            case 1 -> "IUR";
            case 2 -> "IRP";
            case 3 -> "DRP";
            case 4 -> "LKR";
            case 5 -> "URP";
            case 6 -> "ORP";
            case 7 -> "MFC";
            case 8 -> "CFA";
            case 11 -> "QMI";
            case 12 -> "QMD";
            // An unlisted code shows as "OP" plus its number; for example, 9 gives "OP9".
            default -> "OP" + kdoCode;
        };
    }
}
