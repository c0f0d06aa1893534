package pelronex;

/**
 * Two values of one type, such as the halves of a split curve.
 */
public record Pair<T>(T first, T second) {
}
