/*
 * Keeps one cubic Bézier as four control points and derives new curves from it: reversed, halved
 * at its midpoint, or offset by the difference of two other curves. It also appends itself to a
 * Path2D and estimates a depth from control-point distances. reverse and split reuse this curve's
 * point objects, so changing a point in place changes every curve sharing it.
 */
package pelronex;

import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

import org.jetbrains.annotations.NotNull;

public class CubicBezier {
    @NotNull
    public final Point2D.Float p0, p1, p2, p3;

    public CubicBezier(@NotNull final Point2D.Float p0, @NotNull final Point2D.Float p1, @NotNull final Point2D.Float p2, @NotNull final Point2D.Float p3) {
        this.p0 = p0;
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
    }

    public void appendTo(@NotNull final Path2D d) {
        // Only p1 to p3 are emitted, so the path's current point must already be at p0; Path2D
        // rejects curveTo when it has no current point.
        d.curveTo(p1.x, p1.y, p2.x, p2.y, p3.x, p3.y);
    }

    @NotNull
    public CubicBezier reverse() {
        return new CubicBezier(p3, p2, p1, p0);
    }

    @NotNull
    public Pair<CubicBezier> split() {
        final Point2D.Float ab = GeometryUtils.midpoint(p0, p1);
        final Point2D.Float bc = GeometryUtils.midpoint(p1, p2);
        final Point2D.Float cd = GeometryUtils.midpoint(p2, p3);
        final Point2D.Float abBc = GeometryUtils.midpoint(ab, bc);
        final Point2D.Float bcCd = GeometryUtils.midpoint(bc, cd);
        // Midpoint subdivision at t=0.5: p0=(0,0), p1=(0,2), p2=(2,2), p3=(2,0) give ab=(0,1),
        // bc=(1,2), cd=(2,1), then (0.5,1.5) and (1.5,1.5), and finally mid=(1,1.5), the curve's
        // point at t=0.5.
        final Point2D.Float mid = GeometryUtils.midpoint(abBc, bcCd);
        return new Pair<>(new CubicBezier(p0, ab, abBc, mid), new CubicBezier(mid, bcCd, cd, p3));
    }

    @NotNull
    public static CubicBezier line(final Point2D.Float start, final Point2D.Float end) {
        return new LinearBezier(start, end);
    }

    /**
     * Each control point becomes v + v1 - v2; for example v.p0=(1,1), v1.p0=(3,0) and v2.p0=(2,0)
     * give (2,1).
     */
    @NotNull
    public static CubicBezier extrapolate(@NotNull final CubicBezier v, @NotNull final CubicBezier v1, @NotNull final CubicBezier v2) {
        // Simple linear extrapolation
        return new CubicBezier(
            Points.of(v.p0.x + v1.p0.x - v2.p0.x, v.p0.y + v1.p0.y - v2.p0.y),
            Points.of(v.p1.x + v1.p1.x - v2.p1.x, v.p1.y + v1.p1.y - v2.p1.y),
            Points.of(v.p2.x + v1.p2.x - v2.p2.x, v.p2.y + v1.p2.y - v2.p2.y),
            Points.of(v.p3.x + v1.p3.x - v2.p3.x, v.p3.y + v1.p3.y - v2.p3.y)
        );
    }

    public int flatnessDepth(final float angleEpsilon, final float approximationScale) {
        final double l1 = GeometryUtils.scaledDistance(p0, p1, angleEpsilon, approximationScale);
        final double l2 = GeometryUtils.scaledDistance(p2, p3, angleEpsilon, approximationScale);
        final double d1 = GeometryUtils.scaledDistance(p0, p2, angleEpsilon, approximationScale);
        final double d2 = GeometryUtils.scaledDistance(p1, p3, angleEpsilon, approximationScale);
        final double max = Math.max(l1, Math.max(l2, Math.max(d1 / 4, d2 / 4)));
        // getExponent of max(1, 18*max) is floor(log2) and never below 0. Adding 1 and halving
        // makes the result grow by one per fourfold increase: max=1 gives 18, exponent 4, result
        // 2.
        return ((Math.getExponent(Math.max(1, 18 * max)) + 1) / 2);
    }

    @Override
    public String toString() {
        return "Bezier{a=" + p0 + ", b=" + p1 + ", c=" + p2 + ", d=" + p3 + '}';
    }

}
