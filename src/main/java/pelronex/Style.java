/*
 * Holds the fill, stroke, stroke width and dash pattern an element paints with. copy starts a
 * child's style from its parent's values, and paint then overrides the fill and stroke width
 * wherever the element gives them.
 */
package pelronex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The paint an element draws with. Children start from a copy of their parent's style, so every
 * value is inherited until an element sets it. The SVG initial fill is black, the stroke none.
 */
public final class Style implements Painter {
    @NotNull
    PaintSpec fill = PaintSpec.BLACK;
    @NotNull
    PaintSpec stroke = PaintSpec.NONE;
    @Nullable
    Length strokeWidth;
    @Nullable
    float[] dashes;

    /**
     * Copies references only, so the copy shares the same dashes array as this style.
     */
    @NotNull
    Style copy() {
        final Style s = new Style();
        s.fill = fill;
        s.stroke = stroke;
        s.strokeWidth = strokeWidth;
        s.dashes = dashes;
        return s;
    }

    @Override
    public void paint(@Nullable final PaintSpec fill, @Nullable final Length strokeWidth) {
        if (fill != null) {
            this.fill = fill;
        }
        // A width that is not specified keeps the inherited one, the same way a null fill does.
        if (strokeWidth != null && strokeWidth.isSpecified()) {
            this.strokeWidth = strokeWidth;
        }
    }
}
