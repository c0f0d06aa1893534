/*
 * Runtime-visible annotation on element types that lists the allowed content categories and the
 * allowed child element classes.
 */
package pelronex;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The child categories and child classes an element may contain.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ElementConstraints {
    ContentCategory[] categories();

    Class<? extends ElementLike>[] children();
}
