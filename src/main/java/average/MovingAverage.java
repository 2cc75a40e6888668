package average;

import java.util.Iterator;

import collections.ArrayQueue;

/**
 * <p>Implements a moving average calculator. This implementation of the moving
 * average is not based on sample counts, but on a window of time. Given a
 * window of, for example 3 seconds, this implementation will keep at least
 * 2 readings. The reason is that when the oldest reading is kept, the
 * time span of the window is 3 or more seconds, but never exactly 3.</p>
 *
 */
public class MovingAverage {

    /**
     * Holds the moving average value queue.
     */
    private final ArrayQueue<Entry> window = new ArrayQueue<>();

    /**
     * True once an entry older than the window has been seen.
     */
    private boolean hasEvicted = false;

    /**
     * Current low value in the input.
     */
    private double min = -Double.MAX_VALUE;

    /**
     * Current high value in the input.
     */
    private double max = -Double.MAX_VALUE;

    /**
     * Cumulated sum of all values in the window.
     */
    private double sum = 0;

    /**
     * The duration of the sampling window, in timestamp units.
     */
    private final long windowDuration;

    /**
     * Constructs a new moving average counter.
     *
     * @param windowDuration The duration of the sampling window, in timestamp units.
     */
    public MovingAverage(long windowDuration) {
        this.windowDuration = windowDuration;
    }

    public synchronized MovingAverage add(long timestamp, double value) {
        return addEntry(new Entry(timestamp, value));
    }

    public synchronized MovingAverage addEntry(Entry newEntry) {
        // add new item to queue
        window.add(newEntry);
        // The sum covers every entry in the window and is reduced again only when an entry is
        // evicted.
        sum += newEntry.value;

        // recalculate min/max only when needed
        final boolean isMax, isMin;
        // -Double.MAX_VALUE marks "unset" for both min and max, so a real reading of that value is
        // indistinguishable from none.
        if (max == -Double.MAX_VALUE || newEntry.value > max) {
            max = newEntry.value;
            isMax = true;
        } else {
            isMax = false;
        }
        if (min == -Double.MAX_VALUE || newEntry.value < min) {
            min = newEntry.value;
            isMin = true;
        } else {
            isMin = false;
        }

        // evict old items
        boolean mitmax = false;
        boolean mitmin = false;
        // Entries are added in arrival order, so this walk relies on callers passing
        // non-decreasing timestamps.
        for (Iterator<Entry> ite = window.iterator(); ite.hasNext(); ) {
            Entry older = ite.next();
            // Strictly greater: with a window of 3, an entry exactly 3 units older stays.
            if (newEntry.timestamp - older.timestamp > windowDuration) {
                // keep at least two readings
                if (window.size() > 2) {
                    // also mark if the mitmin|mitmax will change
                    ite.remove();
                    // If the new entry just became the max, losing an old entry equal to it cannot
                    // change the max, so no rescan is needed.
                    mitmax |= !isMax && older.value == max;
                    mitmin |= !isMin && older.value == min;

                    // remove older value from current avg
                    sum -= older.value;
                }
                // Set even when the entry is kept because fewer than three readings remain.
                hasEvicted = true;
            } else {
                // can break because the queue is time ordered
                break;
            }
        }
        // if after eviction the min or max is not present anymore
        if (mitmax || mitmin) {
            // recalculate them without the evicted
            max = min = -Double.MAX_VALUE;
            // A full rescan is only done when an evicted value matched a current extreme.
            for (Entry readIn : window) {
                if (max == -Double.MAX_VALUE || readIn.value > max) {
                    max = readIn.value;
                }
                if (min == -Double.MAX_VALUE || readIn.value < min) {
                    min = readIn.value;
                }
            }
        }
        return this;
    }

    /**
     * Calculates the average value in the current window. If the window does not contain
     * any value, the function will return defaultValue.
     *
     * @param defaultValue E.g. returned when no value was observed
     * @return The value found in a sliding window
     */
    public synchronized double getAverage(double defaultValue) {
        // Example: entries 2, 4 and 9 give 15 / 3 = 5.
        return (window.size() > 0) ? (sum / window.size()) : defaultValue;
    }

    /**
     * Resets all values so the moving average is the same as it was just
     * after the creation, a fresh new empty moving average calculator.
     *
     * @return this
     */
    public synchronized MovingAverage reset() {
        sum = 0;
        max = min = -Double.MAX_VALUE;
        window.clear();
        hasEvicted = false;
        return this;
    }

    //<editor-fold defaultstate="collapsed" desc="Getters and Setters">
    /**
     * Returns current window time span.
     *
     * @return The time span of the current window.
     */
    public synchronized long getTimeSpan() {
        // Zero for an empty or single-entry window; otherwise newest minus oldest timestamp, which
        // may exceed windowDuration because two readings are always kept.
        return window.size() <= 1 ? 0L : window.getLast().timestamp - window.getFirst().timestamp;
    }
    //</editor-fold>

    /**
     * Represents a reading that happened in time.
     */
    static class Entry {

        final long timestamp;
        final double value;

        Entry(long timestamp, double value) {
            this.timestamp = timestamp;
            this.value = value;
        }

        @Override
        public String toString() {
            return "MovAvg.Entry [" + timestamp + " " + value + "]";
        }
    }
}
