/*
 * Turns an element's shape-rendering attribute into the set of properties that change how its
 * shape is drawn.
 */
package pelronex;

import java.util.EnumSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Rendering properties an element sets that change how its shape is drawn. CRISP_EDGES comes from
 * shape-rendering crispEdges or optimizeSpeed and turns antialiasing off.
 */
public enum Property {
    CRISP_EDGES;

    @NotNull
    public static Set<Property> parse(@NotNull final Attributes attributes) {
        final String rendering = attributes.getString("shape-rendering");
        // The match is exact and case-sensitive. An absent or other value gives a new empty
        // EnumSet, so the result is never null.
        return "crispEdges".equals(rendering) || "optimizeSpeed".equals(rendering)
            ? EnumSet.of(CRISP_EDGES) : EnumSet.noneOf(Property.class);
    }
}
