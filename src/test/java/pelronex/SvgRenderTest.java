/*
 * Builds small SVG element trees by hand, with no XML parser, renders them into a white RGB image
 * and checks single pixels, sizes and geometry numbers. parse feeds attribute name and value pairs
 * to an element and records any id in the shared ids map. An element referenced by id, such as a
 * marker, must therefore be parsed before the element that refers to it. render sizes the image
 * from the root's getSize, paints it white, and draws through a RenderState built from that size
 * with an identity transform.
 */
package pelronex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SvgRenderTest {
    /**
     * Shared by every parse call in one test. JUnit Jupiter makes a new instance for each test
     * method, so ids never carry over between tests.
     */
    private final Map<String, ElementLike> ids = new HashMap<>();

    private <T extends BaseNode> T parse(T node, ElementLike parent, String... pairs) {
        final Map<String, String> values = new HashMap<>();
        // pairs alternate name and value; an odd count throws ArrayIndexOutOfBoundsException when
        // it reaches the last name.
        for (int i = 0; i < pairs.length; i += 2) {
            values.put(pairs[i], pairs[i + 1]);
        }
        node.parseAttributes(new Attributes(values, parent, ids));
        // Only elements with an id are registered, and a later element with the same id replaces
        // the earlier one in the map.
        if (node.getId() != null) {
            ids.put(node.getId(), node);
        }
        return node;
    }

    private static BufferedImage render(SvgRoot svg) {
        final Point2 size = svg.getSize(0, 0);
        // The casts truncate, so a fractional width or height loses its fraction in the image
        // size.
        final BufferedImage image = new BufferedImage((int) size.x(), (int) size.y(), BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = image.createGraphics();
        // A new TYPE_INT_RGB image is all black, so this fill is what lets untouched pixels
        // compare equal to Color.WHITE.
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        svg.render(new RenderState(RenderContext.of(new Point2(96, 96), size.x(), size.y()), new AffineTransform()), new RenderTarget(g));
        g.dispose();
        return image;
    }

    private static void assertColor(Color expected, BufferedImage image, int x, int y) {
        // getRGB on a TYPE_INT_RGB image reports full alpha, so opaque Color constants match
        // exactly, while a blended edge pixel fails.
        assertEquals(expected.getRGB(), image.getRGB(x, y), "pixel " + x + "," + y);
    }

    @Test
    void rendersRectCircleAndAnchorThroughViewBox() {
        // A width of 200 over a viewBox 100 wide, and a height of 100 over 50, both scale user
        // units by 2.
        final SvgRoot svg = parse(new SvgRoot(), null, "width", "200", "height", "100", "viewBox", "0 0 100 50");
        // 40% is taken of the viewBox's 100-unit width, not of the 200 px image. That gives 40
        // units, so x runs from 5 to 45, which is 10 to 90 after scaling.
        svg.addChild(parse(new RectElement(), svg, "x", "5", "y", "5", "width", "40%", "height", "20",
            "fill", "red", "stroke", "black", "stroke-width", "2", "shape-rendering", "crispEdges"));
        // The centre (75,25) and radius 15 become (150,50) and 30 px. The test point (150,15) is
        // 35 px above the centre, so it stays white.
        svg.addChild(parse(new CircleElement(), svg, "cx", "75", "cy", "25", "r", "15", "fill", "#00f"));
        final AnchorElement link = parse(new AnchorElement(), svg);
        // The anchor has no attributes of its own; its child is still drawn. translate(20 32)
        // moves the square to 20..30 by 32..42, which is 40..60 by 64..84 px. lime is 0,255,0, the
        // same value as Color.GREEN.
        link.addChild(parse(new RectElement(), link, "width", "10", "height", "10", "fill", "lime", "transform", "translate(20 32)"));
        svg.addChild(link);
        final BufferedImage image = render(svg);
        assertEquals(200, image.getWidth());
        // The viewBox doubles every user unit: the rect spans (10,10)-(90,50) with a 4 px black border.
        assertColor(Color.RED, image, 50, 30);
        assertColor(Color.BLACK, image, 50, 10);
        // x 95 lies past the rect's edge at 90 and its outer half of the stroke, and short of the
        // circle, whose left edge is at 150 - 30 = 120.
        assertColor(Color.WHITE, image, 95, 30);
        assertColor(Color.BLUE, image, 150, 50);
        assertColor(Color.WHITE, image, 150, 15);
        assertColor(Color.GREEN, image, 50, 74);
        assertColor(Color.WHITE, image, 50, 90);
    }

    @Test
    void sizeFallsBackToViewBoxThenDefault() {
        // With no width, height or viewBox, the size is 300 by 150 whatever is passed in.
        assertEquals(new Point2(300, 150), parse(new SvgRoot(), null).getSize(800, 600));
        assertEquals(new Point2(40, 30), parse(new SvgRoot(), null, "viewBox", "0 0 40 30").getSize(800, 600));
        // 50% is taken of the 800 passed in, giving 400. The height still comes from the viewBox's
        // 30 and is not scaled to keep the aspect ratio.
        assertEquals(new Point2(400, 30), parse(new SvgRoot(), null, "width", "50%", "viewBox", "0 0 40 30").getSize(800, 600));
    }

    private MarkerElement marker(MarkerElement marker, String id, String fill) {
        // Each marker holds a 4 by 4 square centred on its origin, so a drawn marker colours the
        // pixels right around a vertex.
        marker.addChild(parse(new RectElement(), marker, "x", "-2", "y", "-2", "width", "4", "height", "4", "fill", fill));
        // The marker is parsed after its child and with no parent; registering its id lets later
        // parse calls resolve it.
        return parse(marker, null, "id", id);
    }

    @Test
    void markerShorthandFillsMissingEnds() {
        marker(new MarkerElement(), "a", "red");
        marker(new MarkerElement(), "b", "blue");
        final SvgRoot svg = parse(new SvgRoot(), null, "width", "60", "height", "60");
        // marker-mid names no known id, so the shorthand's a still applies to mid. marker-end is
        // accepted as a bare #b without url().
        svg.addChild(parse(new RectElement(), svg, "x", "10", "y", "10", "width", "40", "height", "40", "fill", "none",
            "marker", "url(#a)", "marker-end", "#b", "marker-mid", "nothing", "shape-rendering", "crispEdges"));
        final BufferedImage image = render(svg);
        // Start and mid take a; end takes b and, the rect being closed, lands on the start corner.
        assertColor(Color.BLUE, image, 10, 10);
        assertColor(Color.RED, image, 50, 10);
        assertColor(Color.RED, image, 50, 50);
        assertColor(Color.RED, image, 10, 50);
        // The fill is none, so the centre stays white and only the markers and stroke are drawn.
        assertColor(Color.WHITE, image, 30, 30);
    }

    @Test
    void standaloneRootShowsMarkersOnlyInItsMarkerPass() {
        final MarkerElement start = marker(new MarkerStartElement(), "s", "red");
        final SvgRoot svg = parse(new SvgRoot(), null, "width", "20", "height", "20", "marker-start", "s");
        // A root with no parent answers null here both before and after rendering. Yet render
        // still draws s at the origin, as the red pixel at 1,1 shows.
        assertNull(svg.getMarkerStart());
        final BufferedImage image = render(svg);
        assertColor(Color.RED, image, 1, 1);
        assertNull(svg.getMarkerStart());
        // Given a parent, the same attribute resolves to the marker object itself, while
        // marker-mid, never set, stays null.
        final SvgRoot nested = parse(new SvgRoot(), svg, "marker-start", "s", "marker-end", "s");
        assertSame(start, nested.getMarkerStart());
        assertNull(nested.getMarkerMid());
    }

    @Test
    void cubicSplitsReversesExtrapolatesAndMeasuresFlatness() {
        final CubicBezier curve = new CubicBezier(Points.of(0, 0), Points.of(0, 8), Points.of(8, 8), Points.of(8, 0));
        // split halves at t = 0.5 by midpoints. The first level is (0,4), (4,8), (8,4) and the
        // second (2,6), (6,6). Their midpoint (4,6) ends the first half and, as the same object,
        // starts the second.
        final Pair<CubicBezier> halves = curve.split();
        assertEquals(Points.of(4, 6), halves.first().p3);
        assertSame(halves.first().p3, halves.second().p0);
        assertEquals(Points.of(0, 4), halves.first().p1);
        assertEquals(Points.of(8, 4), halves.second().p2);
        // reverse reuses the point objects rather than copying them, so curve.p0 becomes the
        // reversed curve's p3.
        assertSame(curve.p0, curve.reverse().p3);
        final CubicBezier moved = CubicBezier.extrapolate(curve, curve, curve.reverse());
        assertEquals(Points.of(-8, 0), moved.p0);
        assertEquals(Points.of(16, 0), moved.p3);
        // A straight line puts its control points at thirds, so p1 is at 6 / 3 = 2.
        assertEquals(Points.of(2, 0), CubicBezier.line(Points.of(0, 0), Points.of(6, 0)).p1);
        // Largest span 10 gives 18 * 10 = 180, exponent 7, depth 4; spans up to 1/18 give 0.
        final CubicBezier flat = new CubicBezier(Points.of(0, 0), Points.of(10, 0), Points.of(10, 0), Points.of(20, 0));
        assertEquals(4, flat.flatnessDepth(0, 1));
        assertEquals(0, flat.flatnessDepth(0, 0.005f));
    }

    @Test
    void geometriesMeasureTheirOutline() {
        final RenderContext context = RenderContext.of(new Point2(96, 96), 100, 40);
        final RenderState state = new RenderState(context, new AffineTransform());
        // With no x or y given, the length is the perimeter: 2 * (10 + 20) = 60.
        assertEquals(60, new RectGeometry(Length.NONE, Length.NONE, Unit.PX.valueOf(10), Unit.PX.valueOf(20)).getLength(context));
        // 10% of 100 wide and 50% of 40 high: 2 * (10 + 20).
        assertEquals(60, new RectGeometry(Length.NONE, Length.NONE, Length.parse("10%"), Length.parse("50%")).getLength(context));
        final CircleGeometry circle = new CircleGeometry(Unit.PX.valueOf(10), Unit.PX.valueOf(10), Unit.PX.valueOf(5));
        // The circle's length is its circumference, 2 * pi * 5, about 31.42.
        assertEquals(31.42, circle.getLength(context), 0.01);
        // Centre 10 and radius 5 give bounds from 5 to 15, 10 wide.
        assertEquals(new java.awt.geom.Rectangle2D.Float(5, 5, 10, 10), circle.getBounds(state, true));
        final CircleElement shape = parse(new CircleElement(), null, "cx", "10", "cy", "10", "r", "5", "stroke-width", "2");
        // The shape's paint is applied to the state's style first. The stroke box then grows by
        // half the stroke width of 2 on each side: 5 - 1 = 4 and 10 + 2 = 12.
        shape.createPaint().apply(state.getStyle());
        assertEquals(new java.awt.geom.Rectangle2D.Double(4, 4, 12, 12), shape.getBounds(state, Boundable.BoundsType.StrokeBox));
    }
}
