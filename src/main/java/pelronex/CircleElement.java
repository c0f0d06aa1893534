/*
 * Names the circle tag and builds the CircleGeometry that ShapeElement asks for from cx, cy and r.
 */
package pelronex;

import org.jetbrains.annotations.NotNull;

/**
 * The {@code <circle>} element; absent cx, cy or r count as 0.
 */
public final class CircleElement extends ShapeElement {
    public static final String TAG = "circle";

    @Override
    @NotNull
    public String tagName() {
        return TAG;
    }

    @Override
    @NotNull
    protected Geometry createGeometry(@NotNull final Attributes attributes) {
        // One zero-pixel length is the fallback for all three attributes, so only present
        // attributes are parsed.
        final Length zero = Unit.PX.valueOf(0);
        return new CircleGeometry(attributes.getLength("cx", zero), attributes.getLength("cy", zero), attributes.getLength("r", zero));
    }
}
