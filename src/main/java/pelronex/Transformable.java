/*
 * Lets a caller fetch the node that applies an element's transform.
 */
package pelronex;

public interface Transformable {
    /**
     * The node that applies this element's transform to an AffineTransform.
     */
    @SuppressWarnings("rawtypes")
    Node getTransformNode();
}
