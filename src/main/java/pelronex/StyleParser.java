/*
 * Reads an element's paint attributes for Style.paint, which treats a null fill or an unspecified
 * width as "keep the inherited value". Neither method changes the Attributes it is given.
 */
package pelronex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StyleParser {
    private StyleParser() {
    }

    /**
     * The fill attribute, or null when absent so the inherited fill stays.
     */
    @Nullable
    public static PaintSpec parseFill(@NotNull final Attributes attributes) {
        final String fill = attributes.getString("fill");
        return fill == null ? null : PaintSpec.parse(fill);
    }

    /**
     * The stroke-width attribute, or Length.NONE when absent.
     */
    @NotNull
    public static Length parseStrokeWidth(@NotNull final Attributes attributes) {
        return attributes.getLength("stroke-width", Length.NONE);
    }
}
