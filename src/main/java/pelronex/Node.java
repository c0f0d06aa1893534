/*
 * A single-method callback, so each deferred step can be written as a lambda.
 */
package pelronex;

/**
 * A deferred step applied to a target, such as a transform to a matrix or paint to a style.
 */
@FunctionalInterface
public interface Node<T> {
    void apply(T target);
}
