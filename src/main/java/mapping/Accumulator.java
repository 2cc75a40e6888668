package mapping;

/**
 * Integrates a rate per second, given by a mapper, over the times passed to update.
 */
public class Accumulator {

    private final ValueMapper rate;

    private double current;

    private double total;

    /**
     * -1 marks that no update has happened yet, so the first update only sets current.
     */
    private double lastMillis = -1;

    public Accumulator(ValueMapper rate) {
        this.rate = rate;
    }

    public void update(double millis) {
        current = rate.valueAt(millis);
        if (lastMillis >= 0 && millis > lastMillis) {
            // Uses the rate at the new time for the whole interval. Example: rate 2 per second,
            // from 1000 to 1500 ms adds 2 * 500 / 1000 = 1. A time that does not move forward adds
            // nothing but still becomes the new start.
            total += current * (millis - lastMillis) / 1000;
        }
        lastMillis = millis;
    }

    public double getCurrent() {
        return current;
    }

    public double getTotal() {
        return total;
    }
}
