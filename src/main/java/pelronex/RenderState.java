/*
 * Holds the context, transform and style one element renders in, and derives child states from it.
 * The getters return the live transform and style objects, so callers change this state through
 * them. derive copies both, so changes made in a child never reach its parent. buildStroke turns
 * the current style into an AWT stroke for drawing.
 */
package pelronex;

import java.awt.BasicStroke;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;

import org.jetbrains.annotations.NotNull;

/**
 * The state one element renders in: length context, user-to-device transform and style.
 */
public final class RenderState {
    @NotNull
    private final RenderContext context;
    @NotNull
    private final AffineTransform transform;
    @NotNull
    private final Style style;

    public RenderState(@NotNull final RenderContext context, @NotNull final AffineTransform transform) {
        // A root state starts with a fresh default Style.
        this(context, transform, new Style());
    }

    private RenderState(@NotNull final RenderContext context, @NotNull final AffineTransform transform, @NotNull final Style style) {
        this.context = context;
        this.transform = transform;
        this.style = style;
    }

    /**
     * A child state under the given context; transform and style are copies, so the child may
     * change them freely.
     */
    @NotNull
    public RenderState derive(@NotNull final RenderContext childContext) {
        return new RenderState(childContext, new AffineTransform(transform), style.copy());
    }

    @NotNull
    public RenderContext getRenderContext() {
        return context;
    }

    @NotNull
    public AffineTransform getTransform() {
        return transform;
    }

    @NotNull
    public Style getStyle() {
        return style;
    }

    /**
     * The stroke of the style: width 1 unless set. Dash lengths count in pathLength units, so
     * each is multiplied by the scale (real length over pathLength).
     */
    @NotNull
    public Stroke buildStroke(final float scale) {
        // An unset or unspecified width falls back to 1 user unit; a set width is resolved against
        // this state's context.
        final float width = style.strokeWidth != null && style.strokeWidth.isSpecified() ? style.strokeWidth.resolve(context) : 1;
        if (style.dashes == null) {
            return new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 4);
        }
        // Cloned so the style's own dash array is not scaled in place; e.g. dashes {4, 2} with
        // scale 2.5 become {10, 5}.
        final float[] dash = style.dashes.clone();
        for (int i = 0; i < dash.length; i++) {
            dash[i] *= scale;
        }
        // Uses the same caps, joins and miter limit 4 as the solid stroke above, with dash phase
        // 0.
        return new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 4, dash, 0);
    }
}
