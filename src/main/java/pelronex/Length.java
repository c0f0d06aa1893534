/*
 * Holds a number with an optional unit and resolves it to user units against the render context's
 * viewport. A px value is returned as it stands, and a percentage is scaled by the axis it applies
 * to.
 */
package pelronex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An SVG length in px (user units) or %. NONE is the unspecified length; it resolves to 0.
 */
public final class Length {
    /**
     * With no unit, of() returns the stored 0 as it is, so NONE resolves to 0 on every axis.
     */
    public static final Length NONE = new Length(0, null);
    private final float value;
    @Nullable
    private final Unit unit;

    Length(final float value, @Nullable final Unit unit) {
        this.value = value;
        this.unit = unit;
    }

    /**
     * Parses "10", "10px" or "50%".
     */
    @NotNull
    public static Length parse(@NotNull final String text) {
        // Surrounding spaces are trimmed first, so " 50% " parses the same as "50%".
        final String s = text.trim();
        if (s.endsWith("%")) {
            return new Length(Float.parseFloat(s.substring(0, s.length() - 1)), Unit.PERCENTAGE);
        }
        // "10px" and "10" both give 10 px; any other suffix, such as "10em", makes
        // Float.parseFloat throw NumberFormatException.
        return new Length(Float.parseFloat(s.endsWith("px") ? s.substring(0, s.length() - 2) : s), Unit.PX);
    }

    public boolean isSpecified() {
        return unit != null;
    }

    @NotNull
    public Length orDefault(final float fallback) {
        // Only NONE, whose unit is null, is replaced; a parsed "0" counts as specified and is
        // kept.
        return isSpecified() ? this : new Length(fallback, Unit.PX);
    }

    // A percentage of x is taken of the viewport width, of y of its height.
    public float resolveX(@NotNull final RenderContext context) {
        return of(context.viewportWidth());
    }

    public float resolveY(@NotNull final RenderContext context) {
        return of(context.viewportHeight());
    }

    // A length on no axis takes its percentage of the viewport diagonal over the square root of 2.
    public float resolve(@NotNull final RenderContext context) {
        // For example, 50% of a 200 by 100 viewport is 0.5 * hypot(200, 100) / sqrt(2), about
        // 79.06; for a square viewport this is half its side.
        return of((float) (Math.hypot(context.viewportWidth(), context.viewportHeight()) / Math.sqrt(2)));
    }

    private float of(final float base) {
        // For example, 25% against a base of 400 gives 100; a px value ignores the base.
        return unit == Unit.PERCENTAGE ? value * base / 100 : value;
    }
}
