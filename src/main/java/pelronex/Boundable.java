package pelronex;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;

public interface Boundable {
    /**
     * FillBox is the outline's box; StrokeBox adds half the stroke width on each side.
     */
    enum BoundsType { FillBox, StrokeBox }

    Shape getShape(RenderState renderState);

    Rectangle2D getBounds(RenderState renderState, BoundsType boundsType);
}
