package pelronex;

/**
 * The {@code <symbol>} element; named only in the svg root's allowed children, not drawn by this library.
 */
public abstract class SymbolElement extends ElementBase {
}
