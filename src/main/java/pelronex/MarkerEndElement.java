package pelronex;

/**
 * A marker an svg element may name as its marker-end.
 */
public class MarkerEndElement extends MarkerElement {
}
