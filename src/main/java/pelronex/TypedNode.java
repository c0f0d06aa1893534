package pelronex;

/**
 * A node whose children are of type T.
 */
public interface TypedNode<T> {
}
