/*
 * Describes an element's outline to callers that ask for its shape, bounds or length. With update
 * false, getShape and getBounds skip the recompute step; by default an outline is closed and has
 * bounds.
 */
package pelronex;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;

/**
 * The outline of a shape element. With update true, getShape and getBounds first recompute it
 * from the render context.
 */
public interface Geometry {
    Shape getShape(RenderState state, boolean update);

    Rectangle2D getBounds(RenderState state, boolean update);

    double getLength(RenderContext context);

    default Shape getShape(final RenderState state) {
        // The one-argument form always recomputes before returning the shape.
        return getShape(state, true);
    }

    default boolean hasBounds() {
        return true;
    }

    default PathType getPathType() {
        return PathType.Closed;
    }
}
