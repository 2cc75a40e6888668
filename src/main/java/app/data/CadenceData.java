package app.data;

/**
 * Cumulative crank revolutions and the time of the last crank event; the values are undefined
 * when hasCrank() is false.
 */
public interface CadenceData {

    /**
     * Check this before reading the other getters.
     */
    boolean hasCrank();

    int getCrankRevsRollover();

    int getCrankRevs();

    int getCrankTime();
}
