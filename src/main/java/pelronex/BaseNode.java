/*
 * Holds the attributes every element shares, read once in parseAttributes: id, opacity, the
 * display flag, and an optional stroke paint and dash array. Rendering reads them back through
 * isVisible, getOpacity and paintInto. paintInto overlays only the stroke settings this element
 * itself sets onto a Style. Subclasses supply render and may widen canContain.
 */
package pelronex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of every element: id, opacity, display and the inherited stroke paint and dashes.
 */
public abstract class BaseNode implements ElementLike {
    @Nullable
    private String id;
    private float opacity = 1;
    private boolean displayed = true;
    @Nullable
    private PaintSpec stroke;
    @Nullable
    private float[] dashes;

    @Override
    @Nullable
    public String getId() {
        return id;
    }

    // Text content is not laid out, so it is dropped.
    @Override
    public void characters(final char[] ch) {
    }

    @Override
    public void parseAttributes(@NotNull final Attributes attributes) {
        id = attributes.getString("id");
        final String alpha = attributes.getString("opacity");
        // Opacity is clamped to [0, 1]: "1.5" becomes 1, "-2" becomes 0, and an absent attribute
        // means fully opaque.
        opacity = alpha == null ? 1 : Math.max(0, Math.min(1, Float.parseFloat(alpha)));
        displayed = !"none".equals(attributes.getString("display"));
        final String paint = attributes.getString("stroke");
        stroke = paint == null ? null : PaintSpec.parse(paint);
        final String dash = attributes.getString("stroke-dasharray");
        // Parts are split on runs of spaces or commas, so "5, 3 2" gives {5, 3, 2}. "none" or an
        // absent attribute leaves dashes unset.
        if (dash != null && !dash.trim().equals("none")) {
            final String[] parts = dash.trim().split("[\\s,]+");
            dashes = new float[parts.length];
            for (int i = 0; i < parts.length; i++) {
                dashes[i] = Float.parseFloat(parts[i]);
            }
        }
    }

    // display="none" hides the element and everything in it.
    public boolean isVisible(@NotNull final RenderState renderState) {
        return displayed;
    }

    public boolean canContain(@NotNull final ElementLike element) {
        return false;
    }

    public abstract void render(@NotNull RenderState renderState, @NotNull RenderTarget renderTarget);

    public float getOpacity() {
        return opacity;
    }

    /**
     * Puts the stroke paint and dashes this element sets into the style it renders with.
     */
    void paintInto(@NotNull final Style style) {
        // Only set values overwrite, so unset stroke and dashes leave whatever the style already
        // holds. The dash array is handed to the style itself, not copied.
        if (stroke != null) {
            style.stroke = stroke;
        }
        if (dashes != null) {
            style.dashes = dashes;
        }
    }
}
