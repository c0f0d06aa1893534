package pelronex;

/** Where an exported table's rows come from: a dump file of a given format. A value type. */
public record ObjectSource(String dumpFile, DumpFormat format) {
}
