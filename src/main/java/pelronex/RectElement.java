/*
 * Element class for rect: it reports its tag name and builds a RectGeometry from four lengths.
 */
package pelronex;

import org.jetbrains.annotations.NotNull;

/**
 * The {@code <rect>} element; absent x, y, width or height count as 0.
 */
public final class RectElement extends ShapeElement {
    public static final String TAG = "rect";

    @Override
    @NotNull
    public String tagName() {
        return TAG;
    }

    @Override
    @NotNull
    protected Geometry createGeometry(@NotNull final Attributes attributes) {
        // A single zero-pixel default shared by all four lookups, so a rect with no attributes
        // yields a 0 by 0 geometry at the origin.
        final Length zero = Unit.PX.valueOf(0);
        return new RectGeometry(attributes.getLength("x", zero), attributes.getLength("y", zero),
            attributes.getLength("width", zero), attributes.getLength("height", zero));
    }
}
