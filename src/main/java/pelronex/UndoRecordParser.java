/*
 * Fills fields of the given LogRecord in place from its undo vector. An encrypted record, or one
 * with fewer than two fields, is left untouched.
 */
package pelronex;

/** Decodes a 5.1 undo vector: its xid, object ids and, for row undo (11.1), the old-image KDO. */
public final class UndoRecordParser {
    private static final int ROW_UNDO = 0x0B01;

    private UndoRecordParser() {
    }

    public static void parse(EndianReader env, LogRecord undo) {
        if (undo.encrypted || undo.fields < 2) {
            return;
        }
        // An xid that is already set is kept. Otherwise it is read from bytes 8 to 15 of field 0,
        // when that field is long enough.
        if ((undo.xid == null || undo.xid.isEmpty()) && undo.fieldLengths[0] >= 16) {
            undo.xid = TransactionId.read(env, undo.data, undo.fieldOffsets[0] + 8);
        }
        undo.objectId = (int) RecordParser.u32(env, undo, 1, 0);
        undo.dataObjectId = (int) RecordParser.u32(env, undo, 1, 4);
        // The operation code sits big-endian in bytes 16 and 17 of field 1.
        int opc = RecordParser.u8(undo, 1, 16) << 8 | RecordParser.u8(undo, 1, 17);
        if (opc == ROW_UNDO && RecordParser.decodeKdo(env, undo)) {
            int supplemental = RecordParser.kdoField(undo) + ColumnExtractor.kdoFieldCount(env, undo);
            // A supplemental block follows the KDO's own fields when any remain.
            if (supplemental < undo.fields && undo.fieldLengths[supplemental] >= 4) {
                undo.supplementalColumns = RecordParser.u16(env, undo, supplemental, 2);
            }
        }
    }
}
