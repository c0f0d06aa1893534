package pelronex;

/**
 * An element that may carry start, mid and end markers.
 */
public interface Markable {
}
