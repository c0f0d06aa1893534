/*
 * A base element that keeps its children in insertion order, rejecting any child canContain
 * refuses, and draws them by default through renderChildren.
 */
package pelronex;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * An element that holds child elements and draws them in order.
 */
public abstract class ElementBase extends BaseNode {
    private final List<BaseNode> children = new ArrayList<>();

    public void addChild(@NotNull final BaseNode child) {
        // canContain accepts everything here, so only subclasses that override it restrict which
        // children can be added.
        if (!canContain(child)) {
            throw new IllegalArgumentException(tagName() + " cannot contain " + child.tagName());
        }
        children.add(child);
    }

    @Override
    public boolean canContain(@NotNull final ElementLike element) {
        return true;
    }

    @Override
    public void render(@NotNull final RenderState renderState, @NotNull final RenderTarget renderTarget) {
        renderChildren(renderState, renderTarget);
    }

    /**
     * Each visible child renders in its own copy of the state, with its stroke, transform and
     * paint applied first.
     */
    @SuppressWarnings("unchecked")
    protected void renderChildren(@NotNull final RenderState renderState, @NotNull final RenderTarget renderTarget) {
        for (final BaseNode child : children) {
            if (!child.isVisible(renderState)) {
                continue;
            }
            // Each child works on a state derived from the parent's, so its style, transform and
            // paint changes do not leak to the siblings drawn after it.
            final RenderState childState = renderState.derive(renderState.getRenderContext());
            // The child's own style goes first, then its transform, then its paint, which is
            // applied to the same style and so comes last.
            child.paintInto(childState.getStyle());
            if (child instanceof Transformable transformable) {
                ((Node<AffineTransform>) transformable.getTransformNode()).apply(childState.getTransform());
            }
            if (child instanceof Paintable paintable) {
                paintable.createPaint().apply(childState.getStyle());
            }
            child.render(childState, renderTarget);
        }
    }
}
