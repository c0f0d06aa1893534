/*
 * Immutable description of a dumped column, with helpers that turn Oracle internal type codes into
 * type names and DDL type text. typeName maps the code, choosing the national variant when the
 * form is 2, and falls back to TYPE_ plus the code. The static typeText adds length, precision or
 * scale to that name.
 */
package pelronex;

/** One column of a dumped table: name, Oracle type code and its charset settings. */
public final class ColumnDef {
    private final String name;
    private final int typeCode;
    private final int length;
    private final int charsetId;
    private final int formId;

    public ColumnDef(String name, int typeCode, int length, int charsetId, int formId) {
        this.name = name;
        this.typeCode = typeCode;
        this.length = length;
        this.charsetId = charsetId;
        this.formId = formId;
    }

    public String getName()   { return name; }
    public int getTypeCode()  { return typeCode; }
    public int getLength()    { return length; }
    public int getCharsetId() { return charsetId; }
    public int getFormId()    { return formId; }

    /** CLOB/NCLOB (112) and BLOB (113) are the LOB types. */
    public boolean isLob() { return typeCode == 112 || typeCode == 113; }

    /** The bare Oracle type name; form 2 (national charset) selects the N-name of character types. */
    public String getTypeName() {
        return typeName(typeCode, formId);
    }

    private static String typeName(int typeCode, int formId) {
        // Form 2 changes only the character and CLOB names; NUMBER, RAW and the others are
        // unaffected.
        boolean national = formId == 2;
        switch (typeCode) {
            case 1:   return national ? "NVARCHAR2" : "VARCHAR2";
            case 2:   return "NUMBER";
            case 8:   return "LONG";
            case 12:  return "DATE";
            case 23:  return "RAW";
            case 24:  return "LONG RAW";
            case 96:  return national ? "NCHAR" : "CHAR";
            case 100: return "BINARY_FLOAT";
            case 101: return "BINARY_DOUBLE";
            case 112: return national ? "NCLOB" : "CLOB";
            case 113: return "BLOB";
            case 180: return "TIMESTAMP";
            case 181: return "TIMESTAMP WITH TIME ZONE";
            case 231: return "TIMESTAMP WITH LOCAL TIME ZONE";
            // An unmapped code such as 999 becomes "TYPE_999" rather than failing.
            default:  return "TYPE_" + typeCode;
        }
    }

    /**
     * Oracle type text: the name with (length) for VARCHAR2, CHAR and RAW (codes 1, 96 and 23),
     * precision and scale for NUMBER, and the fraction digits for TIMESTAMP when a scale is given.
     */
    static String typeText(int type, long length, Long precision, Long scale, int form) {
        String name = typeName(type, form);
        switch (type) {
            case 1: case 23: case 96: return name + "(" + length + ")";
            case 2:
                // Without precision, no scale gives plain NUMBER and a scale gives NUMBER(38,s);
                // for example, scale 2 gives NUMBER(38,2).
                if (precision == null) return scale == null ? name : "NUMBER(38," + scale + ")";
                // A precision with no scale, or with scale -127, gives a float type: precision 126
                // gives FLOAT(126).
                if (scale == null || scale == -127) return "FLOAT(" + precision + ")";
                // Scale 0 is dropped, so (10, 0) gives NUMBER(10) while (10, 2) gives
                // NUMBER(10,2).
                return scale == 0 ? "NUMBER(" + precision + ")" : "NUMBER(" + precision + "," + scale + ")";
            // The fraction digits go right after the word TIMESTAMP, so type 181 with scale 6
            // gives TIMESTAMP(6) WITH TIME ZONE.
            case 180: case 181: case 231: return scale == null ? name : name.replace("TIMESTAMP", "TIMESTAMP(" + scale + ")");
            default: return name;
        }
    }
}
