/*
 * Holds marker content that is never drawn in place. Elements that refer to a marker call renderAt
 * once for each vertex. renderAt copies the caller's transform, moves the copy to the vertex, and
 * draws the marker's children in that new state.
 */
package pelronex;

import java.awt.geom.AffineTransform;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The {@code <marker>} element. It draws nothing where it stands; its children are drawn at the
 * vertices of the elements that refer to it, in user units with the vertex as origin.
 */
public class MarkerElement extends ElementBase {
    public static final String TAG = "marker";

    @Override
    @NotNull
    public String tagName() {
        return TAG;
    }

    /**
     * Empty because a marker appears only through renderAt, never where it stands in the tree.
     */
    @Override
    public void render(@NotNull final RenderState renderState, @NotNull final RenderTarget renderTarget) {
    }

    /**
     * Draws the marker's children with (x, y) of the state's user space as their origin; a null
     * marker draws nothing. Markers do not inherit the referring element's style.
     */
    static void renderAt(@Nullable final MarkerElement marker, @NotNull final RenderState renderState, @NotNull final RenderTarget renderTarget, final double x, final double y) {
        // An invisible marker draws nothing, just like a null one.
        if (marker == null || !marker.isVisible(renderState)) {
            return;
        }
        // The state is built from the context and a copy of the transform alone, so the referring
        // element's style is not carried over.
        final RenderState markerState = new RenderState(renderState.getRenderContext(), new AffineTransform(renderState.getTransform()));
        // The translate changes only the copy, so the caller's transform is the same after the
        // call. For example, an identity transform and (10, 20) place the children's origin at
        // (10, 20).
        markerState.getTransform().translate(x, y);
        marker.renderChildren(markerState, renderTarget);
    }
}
