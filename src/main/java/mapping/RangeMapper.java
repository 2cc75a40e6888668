package mapping;

/**
 * Sweeps smoothly from min up to max and back to min once every period milliseconds.
 */
public class RangeMapper implements ValueMapper {

    private final double min;

    private final double max;

    private final double period;

    public RangeMapper(double min, double max, double period) {
        this.min = min;
        this.max = max;
        this.period = period;
    }

    @Override
    public double valueAt(double millis) {
        // Gives min at each multiple of period and max at half a period. With min 0, max 100 and
        // period 1000, 250 ms gives 50. A period of 0 yields NaN.
        double phase = 2 * Math.PI * (millis % period) / period;
        return min + (max - min) * (1 - Math.cos(phase)) / 2;
    }
}
