package pelronex;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Decodes the opcode payload of a change vector into the LogRecord fields: session attributes,
 * DDL, LOB pieces and the KDO header of row changes. Field numbers here are 0-based.
 */
public final class RecordParser {
    private static final String[] SESSION_TEXTS = {"USERNAME", "OS_USERNAME", "MACHINE_NAME", "CLIENT_ID", "CLIENT_INFO"};

    private RecordParser() {
    }

    public static void parse(EndianReader env, LogRecord rec) {
        if (rec.encrypted || rec.fields == 0) {
            return;
        }
        switch (rec.opcode) {
            case 0x0501 -> UndoRecordParser.parse(env, rec);
            case 0x0506, 0x050B -> {
                rec.objectId = (int) u32(env, rec, 0, 0);
                rec.dataObjectId = (int) u32(env, rec, 0, 4);
            }
            case 0x0513, 0x0514 -> parseSession(env, rec);
            case 0x1801 -> {
                rec.ddlType = u16(env, rec, 0, 12);
                rec.objectId = (int) u32(env, rec, 0, 16);
                rec.sqlText = text(rec, 3);
                rec.ddlValid = rec.ddlType != 0 && rec.sqlText != null;
            }
            case 0x1301, 0x1A06 -> {
                int f = rec.fieldOffsets[0];
                rec.lobId = Arrays.copyOfRange(rec.data, f, f + 10);
                rec.lobPage = (int) u32(env, rec, 0, 12);
                rec.lobOffset = u32(env, rec, 0, 16);
                rec.lobDataBytes = (int) u32(env, rec, 0, 20);
                rec.dataObjectId = (int) u32(env, rec, 0, 24);
                if (rec.fields > 1) {
                    rec.lobData = rec.data;
                    rec.lobDataStart = rec.fieldOffsets[1];
                    rec.lobDataBytes = Math.min(rec.lobDataBytes, rec.fieldLengths[1]);
                }
            }
            default -> {
                if (rec.opcode >> 8 == 11) {
                    decodeKdo(env, rec);
                }
            }
        }
    }

    /** 5.19/5.20: numbers from F1, then username, OS user, machine, client id and client info. */
    private static void parseSession(EndianReader env, LogRecord rec) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 1; i < rec.fields && i <= SESSION_TEXTS.length; i++) {
            String value = text(rec, i);
            if (value != null) {
                map.put(SESSION_TEXTS[i - 1], value);
            }
        }
        putNumber(map, "SESSION_NUM", u32(env, rec, 0, 8));
        putNumber(map, "SERIAL_NUM", u32(env, rec, 0, 12));
        putNumber(map, "AUDIT_SESSIONID", u32(env, rec, 0, 16));
        rec.sessionMap = map;
    }

    private static void putNumber(Map<String, String> map, String key, long value) {
        if (value != 0) {
            map.put(key, Long.toString(value));
        }
    }

    /** The KDO header's field: F4 inside a 5.1 undo vector, F2 in a layer-11 redo vector. */
    static int kdoField(LogRecord rec) {
        return rec.opcode == 0x0501 ? 3 : 1;
    }

    /**
     * Reads the KDO common part and the slot and counts of its operation. Returns false when the
     * vector has no KDO header.
     */
    static boolean decodeKdo(EndianReader env, LogRecord rec) {
        int k = kdoField(rec);
        if (rec.fields <= k || rec.fieldLengths[k] < 16) {
            return false;
        }
        rec.bdba = (int) u32(env, rec, k, 0);
        rec.kdoCode = u8(rec, k, 10) & 0x1F;
        switch (rec.kdoCode) {
            case 2, 6 -> {
                rec.columnCount = u8(rec, k, 18);
                rec.slot = u16(env, rec, k, 42);
            }
            case 3 -> rec.slot = u16(env, rec, k, 16);
            case 5 -> {
                rec.slot = u16(env, rec, k, 20);
                rec.columnCount = u8(rec, k, 23);
            }
            case 11, 12 -> {
                rec.rowCount = u8(rec, k, 18);
                rec.slot = u16(env, rec, k, 20);
            }
            default -> {
            }
        }
        return true;
    }

    static int u8(LogRecord rec, int field, int pos) {
        return rec.data[rec.fieldOffsets[field] + pos] & 0xFF;
    }

    static int u16(EndianReader env, LogRecord rec, int field, int pos) {
        return env.readUShortAuto(rec.data, rec.fieldOffsets[field] + pos);
    }

    static long u32(EndianReader env, LogRecord rec, int field, int pos) {
        return env.readUIntAuto(rec.data, rec.fieldOffsets[field] + pos);
    }

    /** The bytes of a field, or null when the field is absent or empty. */
    static byte[] bytes(LogRecord rec, int field) {
        if (field >= rec.fields || rec.fieldLengths[field] == 0) {
            return null;
        }
        int f = rec.fieldOffsets[field];
        return Arrays.copyOfRange(rec.data, f, f + rec.fieldLengths[field]);
    }

    /** A text field with trailing NULs dropped; absent or empty gives null. */
    static String text(LogRecord rec, int field) {
        byte[] b = bytes(rec, field);
        if (b == null) {
            return null;
        }
        String s = new String(b, StandardCharsets.UTF_8).replaceAll("\u0000+$", "");
        return s.isEmpty() ? null : s;
    }
}
