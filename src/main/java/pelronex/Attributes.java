/*
 * Wraps one element's attribute map with its parent element and an id-to-element table, so element
 * classes can read typed values while parsing. Strings come back raw. Lengths go through
 * Length.parse, with the caller's fallback used when the attribute is absent. References are
 * looked up in byId, whose keys have no leading '#'. Both maps are kept as given, so later changes
 * to them show through here.
 */
package pelronex;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An element's attributes as name to value, with its parent element and the elements known by id.
 */
public final class Attributes {
    @NotNull
    private final Map<String, String> values;
    @Nullable
    private final ElementLike parent;
    @NotNull
    private final Map<String, ? extends ElementLike> byId;

    public Attributes(@NotNull final Map<String, String> values, @Nullable final ElementLike parent, @NotNull final Map<String, ? extends ElementLike> byId) {
        this.values = values;
        this.parent = parent;
        this.byId = byId;
    }

    @Nullable
    public String getString(@NotNull final String name) {
        return values.get(name);
    }

    @NotNull
    public Length getLength(@NotNull final String name, @NotNull final Length fallback) {
        // Only an absent attribute gets the fallback; a present value, even an empty one, is
        // passed to Length.parse as it stands.
        final String value = values.get(name);
        return value == null ? fallback : Length.parse(value);
    }

    /**
     * The element a reference ("id", "#id" or "url(#id)") names, or null when the reference is
     * null, unknown or names an element of another type.
     */
    @Nullable
    public <T> T getElement(@NotNull final Class<T> type, @Nullable final String ref) {
        if (ref == null) {
            return null;
        }
        String id = ref.trim();
        // For example, " url( #grad )" trims to "url( #grad )", the inner text trims to "#grad",
        // and the '#' is dropped below, so "grad" is looked up.
        if (id.startsWith("url(") && id.endsWith(")")) {
            id = id.substring(4, id.length() - 1).trim();
        }
        final ElementLike element = byId.get(id.startsWith("#") ? id.substring(1) : id);
        // isInstance is false for null, so an unknown id gives null just as a wrong type does.
        return type.isInstance(element) ? type.cast(element) : null;
    }

    @Nullable
    public ElementLike getParent() {
        return parent;
    }
}
