/*
 * Parses an SVG transform list once into a fixed matrix. apply concatenates that matrix onto the
 * target, so points pass through this transform before the target's existing ones.
 */
package pelronex;

import java.awt.geom.AffineTransform;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * A parsed transform attribute; apply concatenates it onto a matrix.
 */
public final class Transform implements Node<AffineTransform> {
    /**
     * Matches one name(args) step. find skips any text between steps, including commas.
     */
    private static final Pattern STEP = Pattern.compile("(\\w+)\\s*\\(([^)]*)\\)");
    @NotNull
    private final AffineTransform matrix;

    private Transform(@NotNull final AffineTransform matrix) {
        this.matrix = matrix;
    }

    /**
     * Reads a list such as "translate(10 20) rotate(45)", applied left to right as in SVG. No
     * attribute gives the identity.
     */
    @NotNull
    public static Transform parse(@NotNull final Attributes attributes) {
        final AffineTransform m = new AffineTransform();
        final String text = attributes.getString("transform");
        final Matcher step = STEP.matcher(text == null ? "" : text);
        while (step.find()) {
            // Arguments are split on spaces or commas. An empty argument list gives one empty
            // string, and parseDouble then throws NumberFormatException.
            final String[] parts = step.group(2).trim().split("[\\s,]+");
            final double[] v = new double[parts.length];
            for (int i = 0; i < parts.length; i++) {
                v[i] = Double.parseDouble(parts[i]);
            }
            // Each step post-multiplies m. So with translate(10 20) rotate(45), a point is rotated
            // first and then moved by (10, 20), as SVG requires.
            switch (step.group(1)) {
                case "translate" -> m.translate(v[0], v.length > 1 ? v[1] : 0);
                case "scale" -> m.scale(v[0], v.length > 1 ? v[1] : v[0]);
                // The centre is used only when both cx and cy are given, so rotate(45 5) rotates
                // about the origin.
                case "rotate" -> m.rotate(Math.toRadians(v[0]), v.length > 2 ? v[1] : 0, v.length > 2 ? v[2] : 0);
                case "skewX" -> m.shear(Math.tan(Math.toRadians(v[0])), 0);
                case "skewY" -> m.shear(0, Math.tan(Math.toRadians(v[0])));
                case "matrix" -> m.concatenate(new AffineTransform(v[0], v[1], v[2], v[3], v[4], v[5]));
                default -> throw new IllegalArgumentException("Unknown transform: " + step.group(1));
            }
        }
        return new Transform(m);
    }

    @Override
    public void apply(@NotNull final AffineTransform target) {
        target.concatenate(matrix);
    }
}
