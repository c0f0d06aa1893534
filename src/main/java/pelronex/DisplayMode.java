/*
 * Plain two-value enum, with Inline as ordinal 0 and Hidden as ordinal 1.
 */
package pelronex;

/**
 * How an element's viewport treats content outside it: Inline lets it show, Hidden clips it.
 */
public enum DisplayMode {
    Inline, Hidden
}
