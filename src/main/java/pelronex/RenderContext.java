/*
 * Value record of dpi and viewport size; of is a plain factory equal to the canonical constructor.
 */
package pelronex;

/**
 * What lengths resolve against: the viewport size in user units. The dpi serves absolute units,
 * which this library does not parse.
 */
public record RenderContext(Point2 dpi, float viewportWidth, float viewportHeight) {
    public static RenderContext of(final Point2 dpi, final float viewportWidth, final float viewportHeight) {
        return new RenderContext(dpi, viewportWidth, viewportHeight);
    }
}
