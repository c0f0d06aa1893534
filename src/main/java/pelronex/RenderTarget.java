package pelronex;

import java.awt.Graphics2D;

/**
 * The surface elements draw on.
 */
public record RenderTarget(Graphics2D graphics) {
}
