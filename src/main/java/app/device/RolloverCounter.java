/*
 * Accumulates increases of a fixed-width device counter that wraps to zero after its maximum. Each
 * update masks the difference from the previous reading with the rollover value and adds it to a
 * running total. It also records the supplied change position as current, which getCount measures
 * against the base given at construction.
 */
package app.device;

import java.util.Arrays;
import java.util.Collection;

/**
 * Wrapper for handling rollover counters
 * a 1 Byte counter rolls over at 255, 2 Byte at 65535, 3 Byte at 16777215 and 4 Byte at 4294967295
 */
public class RolloverCounter {
    /**
     * Each value is an all-ones mask for 8, 16, 24 or 32 bits, which is what lets update use a
     * bitwise AND as modulo arithmetic.
     */
    private final static Collection<Long> ALLOWED_ROLLOVERS =
            Arrays.asList(255L,
                    65535L,
                    16777215L,
                    4294967295L);

    private final long rollover;
    private long lastValue;
    private long delta;
    private long total;
    private long lastChange;
    private long base;
    private long current;

    public long getTotal() {
        return total;
    }

    public long getCount() {
        return current - base;
    }

    public long getLastChange() {
        return lastChange;
    }

    public long getDelta() {
        return delta;
    }

    public long getLastValue() {
        return lastValue;
    }

    public RolloverCounter(long initValue, long base, long rollover) {

        // -1 is taken as a start value of 0
        if (initValue == -1) {
            initValue = 0;
        } else if (initValue < 0) {
            throw new IllegalArgumentException("CodedValueAccumulator initValue cannot be negative " + initValue);
        }

        if (!ALLOWED_ROLLOVERS.contains(rollover)) {
            throw new IllegalArgumentException("CodedValueAccumulator illegal rollover  " + rollover);
        }

        if ((rollover != -1) && initValue > rollover) {
            throw new IllegalArgumentException("CodedValueAccumulator initValue already greater than rollover "
                    + initValue + " " + rollover);
        }

        this.lastValue = initValue;
        this.total = 0;
        this.current = base;
        this.lastChange = base;
        this.base = base;
        this.rollover = rollover;
    }

    public void setValues(long value, long current) {
        this.lastValue = value;
        this.current = current;
    }

    public boolean update(long newValue, long newChange) {
        // Masking turns a wrapped reading into the forward distance. With rollover 255, last 250
        // and new 4: 4 - 250 = -246, and -246 & 255 = 10. The result is never negative.
        long delta = (newValue - lastValue) & rollover;
        this.delta = delta;

        total += delta;
        boolean changed = (delta != 0);
        if (delta > 0) lastChange = newChange;
        lastValue = newValue;
        this.current = newChange;
        return changed;
    }
}
