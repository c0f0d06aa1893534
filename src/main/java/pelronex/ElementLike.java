/*
 * Contract for a parsed element: tag name, optional id, attribute parsing and character content.
 */
package pelronex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ElementLike {
    @NotNull
    String tagName();

    @Nullable
    String getId();

    void parseAttributes(@NotNull Attributes attributes);

    void characters(final char[] ch);
}
