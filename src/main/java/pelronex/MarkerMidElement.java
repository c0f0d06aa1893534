package pelronex;

/**
 * A marker an svg element may name as its marker-mid.
 */
public class MarkerMidElement extends MarkerElement {
}
