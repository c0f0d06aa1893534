/*
 * Implemented by types that can give their geometry as a Shape and its bounds for a requested kind
 * of box.
 */
package pelronex;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;

public interface Boundable {
    /**
     * StrokeBox is the outline's box with half the stroke width added on each side.
     */
    enum BoundsType { StrokeBox }

    Shape getShape(RenderState renderState);

    Rectangle2D getBounds(RenderState renderState, BoundsType boundsType);
}
