package welrarex;

/**
 * The current adjustment of a derailleur and the range it may take.
 */
public class GearAdjustment {

    private final int current;

    private final int min;

    private final int max;

    /**
     * Added to the raw values to give signed adjustments: with -127, a raw 127 reads as 0.
     */
    private final int offset;

    public GearAdjustment(int current, int min, int max, int offset) {
        this.current = current;
        this.min = min;
        this.max = max;
        this.offset = offset;
    }

    @Override
    public String toString() {
        // Only the printed values are offset; the fields keep the raw values. Example: raw 120
        // with offset -127 prints as -7.
        return "GearAdjustment [current=" + (current + offset) + " min=" + (min + offset) + " max=" + (max + offset) + "]";
    }
}
