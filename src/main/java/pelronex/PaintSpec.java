/*
 * Turns fill or stroke text into a colour record, with shared NONE and BLACK instances for the
 * common cases. Parsing tries "none", then the two hex forms, then a small table of names, and
 * throws on anything else.
 */
package pelronex;

import java.awt.Color;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A parsed fill or stroke paint; a null colour means none.
 */
public record PaintSpec(@Nullable Color color) {
    public static final PaintSpec NONE = new PaintSpec(null);
    public static final PaintSpec BLACK = new PaintSpec(Color.BLACK);
    /**
     * Keys are lowercase because parse lowercases its input first; lime is pure green, while green
     * is the darker 0,128,0.
     */
    private static final Map<String, Color> NAMES = Map.of(
        "black", Color.BLACK, "white", Color.WHITE, "red", Color.RED, "lime", Color.GREEN,
        "green", new Color(0, 128, 0), "blue", Color.BLUE, "yellow", Color.YELLOW,
        "gray", new Color(128, 128, 128), "grey", new Color(128, 128, 128), "orange", new Color(255, 165, 0));

    /**
     * Parses "none", "#rgb", "#rrggbb" or a basic colour name.
     */
    @NotNull
    public static PaintSpec parse(@NotNull final String text) {
        // Trimmed and lowercased with the root locale, so " #FFF " and "Black" both parse
        // regardless of the default locale.
        final String s = text.trim().toLowerCase(Locale.ROOT);
        if (s.equals("none")) {
            return NONE;
        }
        if (s.length() == 4 && s.startsWith("#")) {
            // #rgb doubles each digit: #f80 is #ff8800.
            return new PaintSpec(Color.decode("#" + s.charAt(1) + s.charAt(1) + s.charAt(2) + s.charAt(2) + s.charAt(3) + s.charAt(3)));
        }
        // Color.decode throws NumberFormatException for non-hex digits, both here and in the short
        // form above.
        if (s.length() == 7 && s.startsWith("#")) {
            return new PaintSpec(Color.decode(s));
        }
        final Color named = NAMES.get(s);
        if (named == null) {
            // Every other input ends here, including an empty string and the 9-character #rrggbbaa
            // form.
            throw new IllegalArgumentException("Unknown paint: " + text);
        }
        return new PaintSpec(named);
    }
}
