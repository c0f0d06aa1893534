/*
 * Base for elements that set up a viewport. parseAttributes reads position, size, an optional
 * viewBox and marker references, and render draws the content and then markers at the viewport's
 * start corner, centre and opposite corner. getPoint, renderMarkers and renderViewport all size
 * the viewport through viewportSize, which falls back from width/height to the viewBox and then to
 * the enclosing context. renderViewport derives a nested RenderState whose context and transform
 * map viewBox units into the viewport, draws the children into it and restores the graphics clip
 * afterwards. Subclasses adjust behaviour through getDisplayMode, isVisibleWhenRendering,
 * isEmbedded and renderContent.
 */
package pelronex;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An element with its own viewport: x, y, width, height and viewBox, and markers at its start
 * (the viewport's top-left), mid (its point) and end (the corner opposite the start).
 */
public abstract class BaseElement extends ElementBase {
    @NotNull
    private Length x = Length.NONE, y = Length.NONE;
    @NotNull
    protected Length width = Length.NONE, height = Length.NONE;
    /**
     * Null means no viewBox attribute. A parsed box with zero or negative width or height makes
     * renderViewport draw nothing at all.
     */
    @Nullable
    protected Rectangle2D.Float viewBox;
    @Nullable
    private MarkerStartElement markerStart;
    @Nullable
    private MarkerMidElement markerMid;
    @Nullable
    private MarkerEndElement markerEnd;

    @Override
    public void parseAttributes(@NotNull final Attributes attributes) {
        super.parseAttributes(attributes);
        x = attributes.getLength("x", Length.NONE);
        y = attributes.getLength("y", Length.NONE);
        width = attributes.getLength("width", Length.NONE);
        height = attributes.getLength("height", Length.NONE);
        final String box = attributes.getString("viewBox");
        if (box != null) {
            // "min-x min-y width height", separated by spaces or commas.
            final String[] v = box.trim().split("[\\s,]+");
            // Trimming first keeps leading whitespace from producing an empty first token, so "0,
            // 0 100,50" gives 0, 0, 100 and 50. Tokens past the fourth are ignored.
            viewBox = new Rectangle2D.Float(Float.parseFloat(v[0]), Float.parseFloat(v[1]), Float.parseFloat(v[2]), Float.parseFloat(v[3]));
        }
        // Each reference resolves only to an element of the matching marker class. Anything else
        // leaves the field null, so no marker of that kind is drawn.
        markerStart = attributes.getElement(MarkerStartElement.class, attributes.getString("marker-start"));
        markerMid = attributes.getElement(MarkerMidElement.class, attributes.getString("marker-mid"));
        markerEnd = attributes.getElement(MarkerEndElement.class, attributes.getString("marker-end"));
    }

    public boolean isEmbedded() {
        return false;
    }

    @Nullable
    public MarkerStartElement getMarkerStart() {
        return markerStart;
    }

    @Nullable
    public MarkerMidElement getMarkerMid() {
        return markerMid;
    }

    @Nullable
    public MarkerEndElement getMarkerEnd() {
        return markerEnd;
    }

    @NotNull
    protected Point2D getOrigin(@NotNull final RenderContext context) {
        return new Point2D.Float(x.resolveX(context), y.resolveY(context));
    }

    /**
     * The centre of the viewport.
     */
    @NotNull
    public Point2D getPoint(@NotNull final RenderContext context) {
        // For example, an origin of (10, 20) and a resolved size of 100 x 50 give a centre of (60,
        // 45).
        final Point2D origin = getOrigin(context);
        final Point2D.Float size = viewportSize(context);
        return new Point2D.Double(origin.getX() + size.x / 2, origin.getY() + size.y / 2);
    }

    @NotNull
    protected DisplayMode getDisplayMode() {
        return DisplayMode.Inline;
    }

    public boolean isVisibleWhenRendering() {
        return true;
    }

    /**
     * Draws the content, then the markers.
     */
    @Override
    public void render(@NotNull final RenderState renderState, @NotNull final RenderTarget renderTarget) {
        // display="none" (isVisible) or a subclass returning false from isVisibleWhenRendering
        // skips both the content and the markers.
        if (isVisible(renderState) && isVisibleWhenRendering()) {
            renderContent(renderState, renderTarget);
            renderMarkers(renderState, renderTarget);
        }
    }

    /**
     * Draws the markers the getters return; it never draws the content.
     */
    protected void renderMarkers(@NotNull final RenderState renderState, @NotNull final RenderTarget renderTarget) {
        final RenderContext context = renderState.getRenderContext();
        final Point2D start = getOrigin(context);
        final Point2D mid = getPoint(context);
        MarkerElement.renderAt(getMarkerStart(), renderState, renderTarget, start.getX(), start.getY());
        MarkerElement.renderAt(getMarkerMid(), renderState, renderTarget, mid.getX(), mid.getY());
        // The end point mirrors the start through the centre: start (10, 20) and mid (60, 45) put
        // the end marker at (110, 70), the bottom-right corner. The getter results may be null and
        // are passed to renderAt as they are.
        MarkerElement.renderAt(getMarkerEnd(), renderState, renderTarget, 2 * mid.getX() - start.getX(), 2 * mid.getY() - start.getY());
    }

    public void renderContent(@NotNull final RenderState renderState, @NotNull final RenderTarget renderTarget) {
        renderChildren(renderState, renderTarget);
    }

    protected float getViewportX(@NotNull final RenderState renderState) {
        return (float) getOrigin(renderState.getRenderContext()).getX();
    }

    protected float getViewportY(@NotNull final RenderState renderState) {
        return (float) getOrigin(renderState.getRenderContext()).getY();
    }

    // Width falls back to the viewBox width, else the enclosing viewport's; height likewise.
    @NotNull
    private Point2D.Float viewportSize(@NotNull final RenderContext context) {
        return new Point2D.Float(
            width.orDefault(viewBox != null ? viewBox.width : context.viewportWidth()).resolveX(context),
            height.orDefault(viewBox != null ? viewBox.height : context.viewportHeight()).resolveY(context));
    }

    /**
     * Draws the children in a viewport at (x, y). A viewBox is fitted into it uniformly and
     * centred (xMidYMid meet), and the children's percentages refer to the viewBox size. With
     * display mode Hidden, drawing is clipped to the clip area, or to the viewport when null.
     * An empty viewBox disables rendering.
     */
    protected void renderViewport(final float x, final float y, @Nullable final Rectangle2D clip, @NotNull final RenderState renderState, @NotNull final RenderTarget renderTarget) {
        final RenderContext context = renderState.getRenderContext();
        final Point2D.Float size = viewportSize(context);
        // This is checked before any transform or clip change, so an empty viewBox leaves the
        // graphics untouched.
        if (viewBox != null && (viewBox.width <= 0 || viewBox.height <= 0)) {
            return;
        }
        // With a viewBox, the inner context's viewport is the viewBox size, so children's
        // percentages resolve against viewBox units rather than the outer viewport.
        final RenderState inner = renderState.derive(viewBox == null ? RenderContext.of(context.dpi(), size.x, size.y)
            : RenderContext.of(context.dpi(), viewBox.width, viewBox.height));
        final AffineTransform m = inner.getTransform();
        m.translate(x, y);
        if (viewBox != null) {
            // AffineTransform.translate and scale concatenate on the right, so points are first
            // shifted by minus the viewBox origin, then scaled, then centred. For example, a 200 x
            // 100 viewport with viewBox 0 0 50 50 gives scale = min(4, 2) = 2 and a 100 x 100 box,
            // which is shifted by (50, 0) to centre it.
            final double scale = Math.min(size.x / viewBox.width, size.y / viewBox.height);
            m.translate((size.x - viewBox.width * scale) / 2, (size.y - viewBox.height * scale) / 2);
            m.scale(scale, scale);
            m.translate(-viewBox.x, -viewBox.y);
        }
        final Graphics2D g = renderTarget.graphics();
        final Shape oldClip = g.getClip();
        // The clip is in the parent's coordinates, so it is mapped with the outer state's
        // transform, not the inner one. Graphics2D.clip intersects it with any clip already set.
        if (getDisplayMode() == DisplayMode.Hidden) {
            g.clip(renderState.getTransform().createTransformedShape(clip != null ? clip : new Rectangle2D.Float(x, y, size.x, size.y)));
        }
        // The finally block restores the saved clip even when a child throws, so elements drawn
        // later are not clipped to this viewport.
        try {
            renderChildren(inner, renderTarget);
        } finally {
            g.setClip(oldClip);
        }
    }
}
