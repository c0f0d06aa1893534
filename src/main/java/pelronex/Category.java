/*
 * Labels only: the enum holds no data or behaviour.
 */
package pelronex;

/**
 * Content categories of SVG elements, named in element descriptors.
 */
public enum Category {
    Container, Structural, Animation, Descriptive, Shape, Gradient
}
