package pelronex;

/** The two export dump formats the dump reader understands. */
public enum DumpFormat {
    /** Traditional export (exp): header "EXPORT:V" at byte 3. */
    EXP,
    /** Data Pump (expdp): header "DATAPUMP" at byte 0. */
    DATA_PUMP
}
