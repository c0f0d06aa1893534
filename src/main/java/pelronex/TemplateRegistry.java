package pelronex;

/**
 * Column templates by (database instance, object name).
 */
public final class TemplateRegistry {

    private TemplateRegistry() {
    }

    /** Splits a template path into its two lookup keys, or null if it cannot be parsed. */
    public static String[] parsePath(String templatePath) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public static TemplateRegistry getInstance() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public ColumnTemplate find(String key0, String key1) {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
