/*
 * Tracks a live count with its highest value and its total increments, all under one lock on
 * counts. It writes a verbose line tagged "<name>-LogCount" whenever an increment brings the count
 * to 1 or the count reaches a multiple of interval.
 */
package app.logging;

public class CounterLogger
    {
    private final String key;
    private final Counts counts = new Counts();
    private final int interval;

    private static class Counts
        {
        long value;
        long total;
        long max;
        }

    public CounterLogger(String name, int interval)
        {
        this.key = name+"-LogCount";
        this.interval = interval;
        }

    public void decrement()
        {
        synchronized (counts)
            {
            counts.value--;
            // interval must be nonzero or % throws ArithmeticException; Java keeps the sign, so
            // -10 % 10 is 0 and negative counts log too.
            if (counts.value % interval == 0) Logger.verbose(key, "decrement", counts.value, counts.max, counts.total);
            }
        }

    public void increment()
        {
        synchronized (counts)
            {
            counts.value++;
            counts.total++;
            if (counts.value > counts.max) counts.max = counts.value;
            if (counts.value == 1 || counts.value % interval == 0) Logger.verbose(key, "increment", counts.value, counts.max, counts.total);
            }
        }
    }
