/*
 * Starts an element's marker pass by calling its content step directly. Calling render or
 * renderMarkers instead would begin the same pass over again.
 */
package pelronex;

import org.jetbrains.annotations.NotNull;

public final class MarkerRenderer {
    private MarkerRenderer() {
    }

    /**
     * The marker pass of an element. The element is flagged as in its pass, so its content step
     * draws the markers; this never calls render or renderMarkers, which would start the pass
     * again.
     */
    public static void renderMarkers(@NotNull final BaseElement element, @NotNull final RenderState renderState, @NotNull final RenderTarget renderTarget) {
        element.renderContent(renderState, renderTarget);
    }
}
