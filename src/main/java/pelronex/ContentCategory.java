/*
 * A second enum with the same six constants as Category, in another order; the two are distinct
 * types.
 */
package pelronex;

/**
 * Content categories of SVG elements, named in element constraints.
 */
public enum ContentCategory {
    Container, Descriptive, Shape, Structural, Gradient, Animation
}
