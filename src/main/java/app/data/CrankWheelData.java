package app.data;

/**
 * Cumulative wheel revolutions and the time of the last wheel event; the values are undefined
 * when hasWheel() is false.
 */
public interface CrankWheelData {

    /**
     * Check this before reading the other getters.
     */
    boolean hasWheel();

    int getWheelRevsRollover();

    int getWheelRevs();

    long getWheelTimestamp();
}
