package pelronex;

/**
 * The {@code <g>} element; named only in the svg root's allowed children, not drawn by this library.
 */
public abstract class GroupElement extends ElementBase {
}
