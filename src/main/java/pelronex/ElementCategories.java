/*
 * Runtime-visible annotation on element types that lists the Category values the element itself
 * belongs to.
 */
package pelronex;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The categories an element itself belongs to.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ElementCategories {
    Category[] value();
}
