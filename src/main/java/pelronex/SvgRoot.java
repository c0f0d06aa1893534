/*
 * Svg root element whose behavior forks on two flags: standalone, fixed when attributes are
 * parsed, and renderingMarkers, set only for the duration of renderMarkers. Outside that pass, a
 * standalone root's marker getters return null. During the pass the getters expose the base
 * markers, the root reports itself not visible when rendering, and renderContent delegates to base
 * marker rendering instead of drawing its viewport. A standalone root also takes 0,0 as its origin
 * and reports its point as the 50% offset on each axis.
 */
package pelronex;

import java.awt.Point;
import java.awt.geom.Point2D;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Root svg element. It is standalone when it has no parent element. A standalone root hides its
 * markers except during its own marker pass in renderMarkers.
 */
@ElementCategories({ Category.Container, Category.Structural })
@ElementDescriptor(
    categories = { Category.Animation, Category.Descriptive, Category.Shape, Category.Structural, Category.Gradient },
    children = { AnchorElement.class, MarkerStartElement.class, MarkerEndElement.class, GroupElement.class,
        MarkerMidElement.class, MarkerElement.class, RectElement.class, TextElement.class, UseElement.class,
        SymbolElement.class }
)
public final class SvgRoot extends BaseElement {
    public static final String TAG_NAME = "svg";
    @NotNull
    private static final Length DEFAULT_OFFSET = Unit.PERCENTAGE.valueOf(50);
    private static final float DEFAULT_WIDTH = 300;
    private static final float DEFAULT_HEIGHT = 150;
    private boolean standalone;
    private boolean renderingMarkers;

    @Override
    @NotNull
    public String tagName() {
        return TAG_NAME;
    }

    public boolean areMarkersSuppressed() {
        // Only a standalone root suppresses, and only while renderingMarkers is false; embedded
        // roots always use the base marker getters.
        return standalone && !renderingMarkers;
    }

    @Override
    public boolean isEmbedded() {
        return !standalone;
    }

    @Override
    @Nullable
    public MarkerStartElement getMarkerStart() {
        return areMarkersSuppressed() ? null : super.getMarkerStart();
    }

    @Override
    @Nullable
    public MarkerMidElement getMarkerMid() {
        return areMarkersSuppressed() ? null : super.getMarkerMid();
    }

    @Override
    @Nullable
    public MarkerEndElement getMarkerEnd() {
        return areMarkersSuppressed() ? null : super.getMarkerEnd();
    }

    @Override
    public void parseAttributes(@NotNull final Attributes attributes) {
        // Assigned before the base parse so that isEmbedded, getOrigin and the marker getters
        // already give their final answers if they are reached during it.
        standalone = attributes.getParent() == null;
        super.parseAttributes(attributes);
    }

    @Override
    @NotNull
    protected Point2D getOrigin(@NotNull final RenderContext context) {
        if (standalone) {
            return new Point(0, 0);
        }
        return super.getOrigin(context);
    }

    @NotNull
    @Override
    public Point2D getPoint(@NotNull final RenderContext context) {
        if (standalone) {
            return new Point2D.Float(DEFAULT_OFFSET.resolveX(context), DEFAULT_OFFSET.resolveY(context));
        }
        return super.getPoint(context);
    }

    @Override
    @NotNull
    protected DisplayMode getDisplayMode() {
        return DisplayMode.Hidden;
    }

    @NotNull
    public Point2 getSize(final float viewportWidth, final float viewportHeight) {
        final RenderContext context = RenderContext.of(new Point2(100, 100), viewportWidth, viewportHeight);
        // The fallback for a missing width or height is the viewBox size when there is one,
        // otherwise 300 by 150, resolved against the given viewport.
        return new Point2(
            width.orDefault(viewBox != null ? viewBox.width : DEFAULT_WIDTH).resolveX(context),
            height.orDefault(viewBox != null ? viewBox.height : DEFAULT_HEIGHT).resolveY(context)
        );
    }

    @Override
    public boolean isVisibleWhenRendering() {
        // False only for a standalone root in the middle of its marker pass.
        return !standalone || !renderingMarkers;
    }

    @Override
    protected void renderMarkers(@NotNull final RenderState renderState, @NotNull final RenderTarget renderTarget) {
        // Reads the base getters directly, because this class's getters return null for a
        // standalone root until renderingMarkers is set.
        final boolean hasMarkers = super.getMarkerMid() != null || super.getMarkerEnd() != null || super.getMarkerStart() != null;
        if (hasMarkers) {
            // While set, the marker getters return the base markers and renderContent delegates to
            // the base marker rendering rather than the viewport. The flag is cleared again when
            // MarkerRenderer returns.
            renderingMarkers = true;
            MarkerRenderer.renderMarkers(this, renderState, renderTarget);
            renderingMarkers = false;
        } else {
            super.renderMarkers(renderState, renderTarget);
        }
    }

    @Override
    public void renderContent(@NotNull final RenderState renderState, @NotNull final RenderTarget renderTarget) {
        if (!renderingMarkers) {
            renderViewport(getViewportX(renderState), getViewportY(renderState), null, renderState, renderTarget);
        } else {
            super.renderMarkers(renderState, renderTarget);
        }
    }

}
