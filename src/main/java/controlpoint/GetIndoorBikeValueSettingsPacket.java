/*
 * Response packet that carries value ranges for wind, Grd, Crr and Cw. Each has a minimum and a
 * maximum, and wind and Grd also have an increment. The values are read through plain getters and
 * all ten appear in toString.
 */
package controlpoint;

public class GetIndoorBikeValueSettingsPacket extends CccprPacket {

    /**
     * Wind and Grd each have a step size as well as their bounds.
     */
    private double minWind;
    private double maxWind;
    private double incremWind;

    private double minGrd;
    private double maxGrd;
    private double incremGrd;

    /**
     * Crr and Cw have bounds only, with no increment field.
     */
    private double minCrr;
    private double maxCrr;

    private double minCw;
    private double maxCw;

    public GetIndoorBikeValueSettingsPacket() {
    }

    public double getMaxCrr() {
        return maxCrr;
    }

    public double getMaxCw() {
        return maxCw;
    }

    public double getMaxGrd() {
        return maxGrd;
    }

    public double getMaxWind() {
        return maxWind;
    }

    public double getMinCrr() {
        return minCrr;
    }

    public double getMinCw() {
        return minCw;
    }

    public double getIncremGrd() {
        return incremGrd;
    }

    public double getMinGrd() {
        return minGrd;
    }

    public double getIncremWind() {
        return incremWind;
    }

    public double getMinWind() {
        return minWind;
    }

    /**
     * Prints all ten values in declaration order, with the minimum, maximum and then increment for
     * each setting, so a log line shows every full range.
     */
    @Override
    public String toString() {
        return "GCCCPR_GetIndoorBikeValueSettingsPacket ["
                + "minWind=" + minWind
                + " maxWind=" + maxWind
                + " incremWind=" + incremWind
                + " minGrd=" + minGrd
                + " maxGrd=" + maxGrd
                + " incremGrd=" + incremGrd
                + " minCrr=" + minCrr
                + " maxCrr=" + maxCrr
                + " minCw=" + minCw
                + " maxCw=" + maxCw
                + "]";
    }
}
