package pelronex;

/**
 * A child the {@code <a>} element may hold; named only in its constraints, not drawn by this library.
 */
public abstract class SeventhChildElement extends ElementBase {
}
