/*
 * Static helpers for point and rectangle math used when flattening curves and sizing stroked
 * outlines. Each returns a new object and leaves its arguments unchanged.
 */
package pelronex;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.jetbrains.annotations.NotNull;

public final class GeometryUtils {
    private GeometryUtils() {
    }

    /**
     * A new point halfway between a and b; the inputs stay as they are.
     */
    @NotNull
    public static Point2D.Float midpoint(@NotNull final Point2D.Float a, @NotNull final Point2D.Float b) {
        // For example, (0, 0) and (3, 5) give (1.5, 2.5); float division keeps the half.
        return new Point2D.Float((a.x + b.x) / 2, (a.y + b.y) / 2);
    }

    /**
     * The distance from a to b times the approximation scale. The angle tolerance does not change
     * a span; it is part of the curve's flatness signature.
     */
    public static double scaledDistance(@NotNull final Point2D.Float a, @NotNull final Point2D.Float b, final float angleEpsilon, final float approximationScale) {
        // For example, points 3 and 4 apart on each axis are 5 apart; at scale 2 this returns 10.
        return a.distance(b) * approximationScale;
    }

    /**
     * A new rectangle grown by half the stroke width on each side; r is not changed.
     */
    @NotNull
    public static Rectangle2D expandBounds(@NotNull final Rectangle2D r, final float strokeWidth) {
        // A stroke is centred on the outline, so half its width lies outside each edge.
        final double half = strokeWidth / 2.0;
        // For example, r = (0, 0, 10, 10) with width 2 gives (-1, -1, 12, 12).
        return new Rectangle2D.Double(r.getX() - half, r.getY() - half, r.getWidth() + strokeWidth, r.getHeight() + strokeWidth);
    }
}
