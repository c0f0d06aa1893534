/*
 * Declares a single constant, Closed; there is no constant for an open path.
 */
package pelronex;

/**
 * Whether a geometry's outline ends where it started. A closed path puts its end marker on its
 * first point.
 */
public enum PathType {
    Closed
}
