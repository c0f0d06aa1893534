package pelronex;

/**
 * A pair of floats: a size or a position.
 */
public record Point2(float x, float y) {
}
