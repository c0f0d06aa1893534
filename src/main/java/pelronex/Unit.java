/*
 * valueOf(float) pairs a number with this unit to make a Length.
 */
package pelronex;

/**
 * Length units: PX is user units, PERCENTAGE is relative to the viewport.
 */
public enum Unit {
    PX, PERCENTAGE;

    public Length valueOf(final float value) {
        return new Length(value, this);
    }
}
