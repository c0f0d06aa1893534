/*
 * Abstract base for drawable shape elements. Its final parseAttributes fills all state from the
 * attribute set and asks the subclass only for its Geometry, through createGeometry. Rendering
 * combines that geometry's shape and bounds, a stroke scaled by an optional pathLength, the style
 * and properties, and the three resolved markers in one ShapeRenderer call. Fields stay null until
 * parseAttributes has run, so the getters, getBounds and render rely on it being called first.
 */
package pelronex;

import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ShapeElement extends BaseNode implements Transformable, Styleable, Boundable, Markable, Paintable {
    private Transform transform;
    private PaintSpec fill;
    private Length strokeWidth;
    private Length pathLengthValue;
    private Geometry geometry;
    private MarkerElement markerStart, markerMid, markerEnd;
    private Set<Property> properties;

    @NotNull
    public Transform getTransform() {
        return transform;
    }

    @NotNull
    @Override
    public Node<Painter> createPaint() {
        // The lambda reads fill and strokeWidth through this when the painter runs, so it sees
        // their values at that time, not at createPaint.
        return painter -> painter.paint(fill, strokeWidth);
    }

    @NotNull
    public Geometry getGeometry() {
        return geometry;
    }

    @Override
    @NotNull
    public Set<Property> getProperties() {
        return properties;
    }

    @Override
    public final void parseAttributes(@NotNull final Attributes attributes) {
        super.parseAttributes(attributes);
        transform = Transform.parse(attributes);
        fill = StyleParser.parseFill(attributes);
        strokeWidth = StyleParser.parseStrokeWidth(attributes);
        geometry = createGeometry(attributes);
        pathLengthValue = attributes.getLength("pathLength", Length.NONE);
        // The generic marker is looked up once and used as the fallback for start, mid or end
        // whenever that position's own attribute resolves to no element. A position-specific
        // marker that resolves always wins.
        final MarkerElement marker = attributes.getElement(MarkerElement.class, attributes.getString("marker"));
        markerStart = attributes.getElement(MarkerElement.class, attributes.getString("marker-start"));
        if (markerStart == null) {
            markerStart = marker;
        }
        markerMid = attributes.getElement(MarkerElement.class, attributes.getString("marker-mid"));
        if (markerMid == null) {
            markerMid = marker;
        }
        markerEnd = attributes.getElement(MarkerElement.class, attributes.getString("marker-end"));
        if (markerEnd == null) {
            markerEnd = marker;
        }
        properties = Property.parse(attributes);
    }

    @NotNull
    protected abstract Geometry createGeometry(@NotNull final Attributes attributes);

    @NotNull
    @Override
    public Shape getShape(@NotNull final RenderState renderState) {
        return geometry.getShape(renderState);
    }

    @NotNull
    @Override
    public Rectangle2D getBounds(@NotNull final RenderState renderState, final Boundable.BoundsType boundsType) {
        // Passing true asks the geometry to re-resolve its lengths first, as the circle and
        // rectangle geometries do.
        Rectangle2D bounds = geometry.getBounds(renderState, true);
        // Expand bounds if stroke width is specified:
        if (boundsType == Boundable.BoundsType.StrokeBox) {
            // The widening uses the stroke width from the render state's style, not the
            // strokeWidth field parsed in parseAttributes. Zero or negative widths leave the box
            // unchanged.
            final Length strokeWidth = renderState.getStyle().strokeWidth;
            if (strokeWidth != null && strokeWidth.isSpecified()) {
                final float width = strokeWidth.resolve(renderState.getRenderContext());
                if (width > 0) {
                    bounds = GeometryUtils.expandBounds(bounds, width);
                }
            }
        }
        return bounds;
    }

    @Override
    public boolean isVisible(@NotNull final RenderState renderState) {
        return super.isVisible(renderState);
    }

    @Override
    public boolean canContain(@NotNull final ElementLike element) {
        return element instanceof MarkerElement;
    }

    @NotNull
    private Stroke createStroke(@NotNull final RenderState renderState) {
        final RenderContext context = renderState.getRenderContext();
        float scale = 1;
        // Scale is the geometry's real length divided by the authored pathLength. A circle with
        // radius 10 (about 62.83) and pathLength 100 gives about 0.628; without pathLength the
        // scale stays 1.
        if (pathLengthValue.isSpecified()) {
            final double pathLength = pathLengthValue.resolve(context);
            scale = (float) (geometry.getLength(context) / pathLength);
        }
        return renderState.buildStroke(scale);
    }

    @Override
    public final void render(@NotNull final RenderState renderState, @NotNull final RenderTarget renderTarget) {
        final Shape shape = geometry.getShape(renderState);
        // Bounds are passed only for geometries that report having them. They are read with
        // update=false, so no re-resolution is requested here.
        @Nullable final Rectangle2D bounds = geometry.hasBounds() ? geometry.getBounds(renderState, false) : null;
        final Stroke stroke = createStroke(renderState);
        ShapeRenderer.render(
            renderTarget,
            geometry.getPathType(),
            renderState.getTransform(),
            new ShapeRenderer.StyleInfo(renderState, getProperties(), stroke, getOpacity()),
            new ShapeRenderer.ShapeInfo(shape, bounds),
            new ShapeRenderer.MarkerInfo(this, markerStart, markerMid, markerEnd, isMarkable())
        );
    }

    /**
     * Subclasses can override this to return false; the value travels in the marker info handed to
     * ShapeRenderer.
     */
    protected boolean isMarkable() {
        return true;
    }

    @SuppressWarnings("rawtypes")
    @Override
    @NotNull
    public Node getTransformNode() {
        return getTransform();
    }

}
