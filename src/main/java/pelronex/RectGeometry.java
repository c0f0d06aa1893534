/*
 * Resolves x, y, width and height lengths into one reused Rectangle2D, refreshed only when an
 * update flag is set. Unlike the circle geometry, getBounds returns that same mutable rectangle
 * that serves as the shape.
 */
package pelronex;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;

import org.jetbrains.annotations.NotNull;

public final class RectGeometry implements Geometry {
    @NotNull
    private final Rectangle2D.Float bounds = new Rectangle2D.Float();
    @NotNull
    private final Length x, y, width, height;

    public RectGeometry(@NotNull final Length x, @NotNull final Length y, @NotNull final Length width, @NotNull final Length height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    private void updateBounds(@NotNull final RenderContext context) {
        // Width resolves on the x axis and height on the y axis, matching the coordinate each
        // extends from.
        bounds.setRect(
            x.resolveX(context),
            y.resolveY(context),
            width.resolveX(context),
            height.resolveY(context)
        );
    }

    @NotNull
    @Override
    public Shape getShape(@NotNull final RenderState state, boolean update) {
        if (update) {
            updateBounds(state.getRenderContext());
        }
        return bounds;
    }

    @Override
    @NotNull
    public Rectangle2D getBounds(@NotNull final RenderState state, boolean update) {
        if (update) {
            updateBounds(state.getRenderContext());
        }
        return bounds;
    }

    @Override
    public double getLength(@NotNull final RenderContext context) {
        // The perimeter comes from fresh resolution, independent of the cached rectangle: width 3
        // and height 4 give 14.
        return 2 * (width.resolveX(context) + height.resolveY(context));
    }

}
