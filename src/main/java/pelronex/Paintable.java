/*
 * Elements implement this to hand out their painting step as a deferred Node.
 */
package pelronex;

public interface Paintable {
    /**
     * The step that pushes this element's fill and stroke width into a painter.
     */
    Node<Painter> createPaint();
}
