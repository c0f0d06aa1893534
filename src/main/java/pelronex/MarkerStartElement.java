package pelronex;

/**
 * A marker an svg element may name as its marker-start.
 */
public class MarkerStartElement extends MarkerElement {
}
