/*
 * Builds a cubic curve that traces a straight line, so straight edges can pass through the same
 * cubic code as curves. The two control points divide the segment into equal thirds; for example,
 * (0, 0) to (3, 6) gets controls (1, 2) and (2, 4).
 */
package pelronex;

import java.awt.geom.Point2D;

import org.jetbrains.annotations.NotNull;

/**
 * A straight segment as a cubic: the controls sit at a third and two thirds of the way.
 */
public class LinearBezier extends CubicBezier {
    public LinearBezier(@NotNull final Point2D.Float start, @NotNull final Point2D.Float end) {
        super(start, Points.of(start.x + (end.x - start.x) / 3, start.y + (end.y - start.y) / 3),
            Points.of(start.x + 2 * (end.x - start.x) / 3, start.y + 2 * (end.y - start.y) / 3), end);
    }
}
