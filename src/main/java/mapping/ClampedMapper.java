package mapping;

/**
 * A range sweep stretched by a gain about its middle and clamped to [min, max], so it rests at
 * either end for part of each period.
 */
public class ClampedMapper implements ValueMapper {

    private final RangeMapper range;

    private final double min;

    private final double max;

    private final double gain;

    public ClampedMapper(double min, double max, double period, double gain) {
        this.range = new RangeMapper(min, max, period);
        this.min = min;
        this.max = max;
        this.gain = gain;
    }

    @Override
    public double valueAt(double millis) {
        // Example with min 0, max 100 and gain 2: a sweep value of 80 becomes 50 + 30 * 2 = 110,
        // clamped to 100. A gain below 1 never reaches either end.
        double middle = (min + max) / 2;
        double value = middle + (range.valueAt(millis) - middle) * gain;
        return Math.max(min, Math.min(max, value));
    }
}
