/*
 * Models the a element as a final ElementBase subclass. Its annotations mark it a Container and
 * list the content categories and element classes allowed inside it, AnchorElement included, so
 * anchors may nest; tagName reports the fixed tag.
 */
package pelronex;

import org.jetbrains.annotations.NotNull;

/**
 * The {@code <a>} element.
 */
@ElementRole(ContentCategory.Container)
@ElementConstraints(
        categories = {
                ContentCategory.Container,
                ContentCategory.Descriptive,
                ContentCategory.Shape,
                ContentCategory.Structural,
                ContentCategory.Gradient,
                ContentCategory.Animation,
        },
        children = {
                AnchorElement.class,
                FirstChildElement.class,
                SecondChildElement.class,
                ThirdChildElement.class,
                FourthChildElement.class,
                FifthChildElement.class,
                SixthChildElement.class,
                SeventhChildElement.class,
                EighthChildElement.class,
                NinthChildElement.class,
        }
)
public final class AnchorElement extends ElementBase implements TypedNode<ElementLike> {
    // tagName returns this constant, so every instance reports the same tag.
    public static final String TAG = "a";
    @Override
    public @NotNull String tagName() {
        return TAG;
    }
}
