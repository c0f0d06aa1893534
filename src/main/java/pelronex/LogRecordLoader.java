/*
 * Turns a 5.2 vector's first field into its xid and parent xid, and checks a loaded begin for
 * consistency. LogParser calls load only after checking the opcode and field length itself.
 */
package pelronex;

/**
 * Decodes the transaction begin vector (5.2, ktudh) into its record.
 */
public final class LogRecordLoader {

    private LogRecordLoader() {
    }

    /**
     * F1 holds slot u16 @0, sequence u32 @4 and the parent xid @24; the undo segment number comes
     * from the vector's class. A zero parent means none.
     */
    public static void load(EndianReader env, LogRecord rec) {
        // A wrong opcode, a missing first field, or one under 32 bytes throws instead of reading
        // past the field.
        if (rec.opcode != 0x0502 || rec.fields < 1 || rec.fieldLengths[0] < 32) {
            throw new IllegalArgumentException(String.format("not a 5.2 begin vector: opcode 0x%04X", rec.opcode));
        }
        int f = rec.fieldOffsets[0];
        // The usn is derived from the class; for example, class 19 gives 2.
        rec.usn = (rec.cls - 15) / 2;
        rec.xid = new TransactionId(rec.usn, env.readUShortAuto(rec.data, f), env.readUIntAuto(rec.data, f + 4));
        TransactionId parent = TransactionId.read(env, rec.data, f + 24);
        // An empty parent xid is stored as null.
        rec.parentXid = parent.isEmpty() ? null : parent;
    }

    /** A loaded begin is consistent when its class is an undo segment header and its xid is set. */
    public static boolean validate(LogRecord rec) {
        // Only odd classes from 15 up name an undo segment header: class 17 passes with usn 1,
        // while class 16 fails. The xid's usn must also match the one the class gives.
        return rec.opcode == 0x0502 && rec.cls >= 15 && (rec.cls - 15) % 2 == 0 && rec.xid != null
                && !rec.xid.isEmpty() && rec.xid.getUsn() == (rec.cls - 15) / 2;
    }
}
