package pelronex;

/**
 * The {@code <use>} element; named only in the svg root's allowed children, not drawn by this library.
 */
public abstract class UseElement extends ElementBase {
}
