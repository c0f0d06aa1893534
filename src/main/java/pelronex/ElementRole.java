/*
 * Runtime-visible annotation on element types that names the single ContentCategory an element
 * belongs to.
 */
package pelronex;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The category an element itself belongs to.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ElementRole {
    ContentCategory value();
}
