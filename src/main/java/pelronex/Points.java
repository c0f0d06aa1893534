/*
 * Static factory that builds an AWT Point2D.Float from two float coordinates.
 */
package pelronex;

import java.awt.geom.Point2D;

public final class Points {
    private Points() {
    }

    public static Point2D.Float of(final float x, final float y) {
        return new Point2D.Float(x, y);
    }
}
