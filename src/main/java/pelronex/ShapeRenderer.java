/*
 * Paints one shape's fill, stroke and vertex markers. Fill and stroke go through a copy of the
 * target's Graphics2D, so the transform, hint, composite, paint and stroke set there do not reach
 * the caller's graphics. Markers are drawn after that copy is disposed, through the original
 * target, and they receive path coordinates read without the transform. Vertices are segment end
 * points only, so a curve contributes just its final point.
 */
package pelronex;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ShapeRenderer {
    private ShapeRenderer() {
    }

    public record StyleInfo(@NotNull RenderState state, @NotNull Set<Property> properties, @NotNull Stroke stroke, float opacity) {
    }

    public record ShapeInfo(@NotNull Shape shape, @Nullable Rectangle2D bounds) {
    }

    public record MarkerInfo(@NotNull Markable owner, @Nullable MarkerElement start, @Nullable MarkerElement mid, @Nullable MarkerElement end, boolean enabled) {
    }

    /**
     * Fills the shape, strokes it, then draws the markers at its vertices: start on the first,
     * mid on each inner one, end on the last (the first again for a closed path). The stroke is
     * drawn only with a stroke paint and a width above 0.
     */
    public static void render(@NotNull final RenderTarget target, @NotNull final PathType pathType, @NotNull final AffineTransform transform,
                              @NotNull final StyleInfo style, @NotNull final ShapeInfo shape, @NotNull final MarkerInfo markers) {
        final Style paint = style.state().getStyle();
        // create() returns a separate graphics context, and the finally block disposes it even
        // when fill or draw throws.
        final Graphics2D g = (Graphics2D) target.graphics().create();
        try {
            g.transform(transform);
            // CRISP_EDGES turns antialiasing off. Any other property set leaves it on.
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, style.properties().contains(Property.CRISP_EDGES)
                ? RenderingHints.VALUE_ANTIALIAS_OFF : RenderingHints.VALUE_ANTIALIAS_ON);
            // An opacity of 1 or more keeps the default composite. A lower value must not be
            // negative, because AlphaComposite.getInstance rejects alpha outside 0 to 1.
            if (style.opacity() < 1) {
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, style.opacity()));
            }
            if (paint.fill.color() != null) {
                g.setPaint(paint.fill.color());
                g.fill(shape.shape());
            }
            // Only a BasicStroke can be checked for its width. Any other Stroke type is always
            // drawn when a stroke colour is set.
            final boolean noWidth = style.stroke() instanceof BasicStroke basic && basic.getLineWidth() <= 0;
            if (paint.stroke.color() != null && !noWidth) {
                g.setPaint(paint.stroke.color());
                g.setStroke(style.stroke());
                g.draw(shape.shape());
            }
        } finally {
            g.dispose();
        }
        // Nothing is collected when markers are disabled or when all three marker elements are
        // null.
        if (!markers.enabled() || markers.start() == null && markers.mid() == null && markers.end() == null) {
            return;
        }
        final List<Point2D> vertices = vertices(shape.shape());
        if (vertices.isEmpty()) {
            return;
        }
        // For a closed path the first vertex is appended again unless the path already ends there,
        // so the end marker lands on the start point. A triangle given as move A, lines to B and
        // C, then close, yields A, B, C, A: start at A, mid at B and C, end at A.
        if (pathType == PathType.Closed && !vertices.get(vertices.size() - 1).equals(vertices.get(0))) {
            vertices.add(vertices.get(0));
        }
        final RenderState state = style.state();
        final int last = vertices.size() - 1;
        MarkerElement.renderAt(markers.start(), state, target, vertices.get(0).getX(), vertices.get(0).getY());
        for (int i = 1; i < last; i++) {
            MarkerElement.renderAt(markers.mid(), state, target, vertices.get(i).getX(), vertices.get(i).getY());
        }
        // With a single vertex, last is 0, so only the start marker is drawn.
        if (last > 0) {
            MarkerElement.renderAt(markers.end(), state, target, vertices.get(last).getX(), vertices.get(last).getY());
        }
    }

    // The end point of every segment; a close adds none.
    @NotNull
    private static List<Point2D> vertices(@NotNull final Shape shape) {
        final List<Point2D> points = new ArrayList<>();
        final double[] c = new double[6];
        // A null transform reads the path in its own coordinates. The six-slot array holds up to
        // three points, and each case takes the last pair its segment type writes.
        for (final PathIterator it = shape.getPathIterator(null); !it.isDone(); it.next()) {
            switch (it.currentSegment(c)) {
                case PathIterator.SEG_MOVETO, PathIterator.SEG_LINETO -> points.add(new Point2D.Double(c[0], c[1]));
                case PathIterator.SEG_QUADTO -> points.add(new Point2D.Double(c[2], c[3]));
                case PathIterator.SEG_CUBICTO -> points.add(new Point2D.Double(c[4], c[5]));
                // SEG_CLOSE writes no coordinates and adds no vertex.
                default -> { }
            }
        }
        return points;
    }
}
