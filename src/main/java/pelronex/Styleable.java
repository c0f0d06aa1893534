/*
 * Declares an element's set of style properties for callers to query.
 */
package pelronex;

import java.util.Set;

public interface Styleable {
    Set<Property> getProperties();
}
