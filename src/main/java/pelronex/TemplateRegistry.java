/*
 * Finds column templates by rebuilding the file name from the two keys that parsePath takes from a
 * template path. find reads the whole file again on every call. It collects each tab-separated
 * line in file order, so the columns of all sections follow one another in one ColumnTemplate. The
 * registry keeps no state between calls, and getInstance returns one shared instance.
 */
package pelronex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Column templates by their two keys: the template path up to the object name, and the object name
 * ("./Template/orcl" and "obj12" for ./Template/orcl.obj12.template). Every lookup reads the file,
 * so it always sees the template written last; all sections of the file make one template.
 */
public final class TemplateRegistry {
    private static final Logger LOG = LoggerFactory.getLogger(TemplateRegistry.class);
    private static final TemplateRegistry INSTANCE = new TemplateRegistry();
    private static final String SUFFIX = ".template";

    private TemplateRegistry() {
    }

    /** Splits a template path into its two lookup keys, or null if it cannot be parsed. */
    public static String[] parsePath(String templatePath) {
        if (templatePath == null || !templatePath.endsWith(SUFFIX)) return null;
        String stem = templatePath.substring(0, templatePath.length() - SUFFIX.length());
        int dot = stem.lastIndexOf('.');
        int slash = Math.max(stem.lastIndexOf('/'), stem.lastIndexOf('\\'));
        // This rejects a name with no dot, one that starts with a dot, or one that ends with a
        // dot. For example, the stem ./Template/orcl.obj12 has its last dot after the last slash,
        // so it splits into ./Template/orcl and obj12.
        if (dot <= slash + 1 || dot == stem.length() - 1) return null;
        return new String[] {stem.substring(0, dot), stem.substring(dot + 1)};
    }

    public static TemplateRegistry getInstance() {
        return INSTANCE;
    }

    public ColumnTemplate find(String pathPrefix, String objName) {
        List<String> names = new ArrayList<>(), types = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(Paths.get(pathPrefix + "." + objName + SUFFIX), StandardCharsets.UTF_8)) {
                // Because this splits at the last tab, a name that contains a tab keeps it, and
                // the type is whatever follows the final tab.
                int tab = line.lastIndexOf('\t');
                // A "[section]" line has no tab; a column name may itself start with "[".
                if (tab < 0) continue;
                names.add(line.substring(0, tab));
                types.add(line.substring(tab + 1));
            }
        } catch (IOException e) {
            LOG.error("Cannot read template {}.{}{}: {}", pathPrefix, objName, SUFFIX, e.getMessage());
            // A missing or unreadable file is logged and gives null, not an empty template.
            return null;
        }
        return new ColumnTemplate(names.toArray(new String[0]), types.toArray(new String[0]));
    }
}
