package mapping;

/**
 * Maps a time in milliseconds to a simulated value.
 */
public interface ValueMapper {

    /**
     * Implementations map the same time to the same value.
     */
    double valueAt(double millis);
}
