/*
 * Receives an element's fill and stroke width and has one method, so a lambda fits.
 */
package pelronex;

import org.jetbrains.annotations.Nullable;

public interface Painter {
    /**
     * Takes a fill and a stroke width; null or unspecified values leave the inherited ones.
     */
    void paint(@Nullable PaintSpec fill, @Nullable Length strokeWidth);
}
