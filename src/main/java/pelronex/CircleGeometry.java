/*
 * Resolves a circle's center and radius lengths against a render context into one reused
 * Ellipse2D. getShape and getBounds refresh that ellipse only when their update flag is true, and
 * getLength works from the radius alone.
 */
package pelronex;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

import org.jetbrains.annotations.NotNull;

public final class CircleGeometry implements Geometry {
    /**
     * This frame is shared and mutable, and it is handed back to callers as is. It keeps its
     * previous size, which starts empty, until an update pass.
     */
    @NotNull
    private final Ellipse2D.Float frame = new Ellipse2D.Float();
    @NotNull
    private final Length centerX, centerY, radius;

    public CircleGeometry(@NotNull final Length centerX, @NotNull final Length centerY, @NotNull final Length radius) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.radius = radius;
    }

    private void updateFrame(@NotNull final RenderContext context) {
        final float cx = centerX.resolveX(context);
        final float cy = centerY.resolveY(context);
        final float r = radius.resolve(context);
        // The frame spans the bounding square: cx=10, cy=20, r=5 gives x=5, y=15 and
        // width=height=10.
        frame.setFrame(cx - r, cy - r, 2 * r, 2 * r);
    }

    @NotNull
    @Override
    public Shape getShape(@NotNull final RenderState state, boolean update) {
        if (update) {
            updateFrame(state.getRenderContext());
        }
        return frame;
    }

    @Override
    @NotNull
    public Rectangle2D getBounds(@NotNull final RenderState state, boolean update) {
        if (update) {
            updateFrame(state.getRenderContext());
        }
        return frame.getBounds2D();
    }

    @Override
    public double getLength(@NotNull final RenderContext context) {
        return circumferenceOf(radius.resolve(context));
    }

    /**
     * The radius is resolved fresh, so the result does not depend on the cached frame: r=5 yields
     * about 31.42.
     */
    static double circumferenceOf(final double radius) {
        return 2 * Math.PI * radius;
    }

}
