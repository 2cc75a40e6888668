package average;

/**
 * Does a single-variable, exponential moving average filter with an internal running average to return.
 *
 */
public class ExponentialMovingAverage {
    /**
     * count is incremented on every update but never read by any shown method.
     */
    private int count = 0;
    /**
     * Double.MAX_VALUE marks "no reading yet"; an average that really reaches that value would be
     * treated as empty again.
     */
    private double average = Double.MAX_VALUE;
    private final double smoothingFactor;


    /**
     * Creates a new EMA filtering single-value input.
     *
     * Weighing is defined by ema_{i+1} = alpha*x_{i+1} + (1-alpha)*ema_{i}
     *
     * @param smoothingFactor = between 0 and 1
     */
    public ExponentialMovingAverage(double smoothingFactor) {
        this.smoothingFactor = smoothingFactor;
    }

    /**
     * Takes a new measurement and returns a new average.
     *
     * Weighing is defined by ema_{i+1} = alpha*x_{i+1} + (1-alpha)*ema_{i}
     */
    public double update(double newReading) {
        // The first reading seeds the average, so update(5) on a fresh filter returns exactly 5
        // whatever the smoothing factor.
        double ma = (average == Double.MAX_VALUE) ? newReading : average;
        // Same as alpha*x + (1-alpha)*ema; with alpha 0.2, ema 10 and x 20 the result is 10 - 2 +
        // 4 = 12.
        average = ma - smoothingFactor*ma + smoothingFactor*newReading;
        ++count;
        return average;
    }

    /**
     * Returns Double.MAX_VALUE until the first update.
     */
    public double getAverage() {
        return average;
    }
}
