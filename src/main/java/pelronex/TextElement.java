package pelronex;

/**
 * The {@code <text>} element; named only in the svg root's allowed children, not drawn by this library.
 */
public abstract class TextElement extends ElementBase {
}
