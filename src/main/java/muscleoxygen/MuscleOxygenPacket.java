/*
 * Holds one muscle oxygen reading as packet type 209, with values fixed in the constructor. Each
 * measurement travels with its own validity, so a caller can judge the concentration and the
 * saturation separately.
 */
package muscleoxygen;

import com.ralrevio.connector.packets.Packet;

import app.feature.ReadingValidity;

/**
 * One muscle oxygen reading: the total hemoglobin concentration (g/dl) and the saturated
 * hemoglobin percentage, each with its validity.
 */
public class MuscleOxygenPacket extends Packet {

    private final ReadingValidity concentrationValidity;
    private final Double concentration;
    private final ReadingValidity saturationValidity;
    private final Double saturation;

    public MuscleOxygenPacket(ReadingValidity concentrationValidity, Double concentration,
                              ReadingValidity saturationValidity, Double saturation) {
        super(209);
        this.concentrationValidity = concentrationValidity;
        this.concentration = concentration;
        this.saturationValidity = saturationValidity;
        this.saturation = saturation;
    }

    public ReadingValidity getConcentrationValidity() {
        return concentrationValidity;
    }

    /**
     * Unboxes the stored Double, so a packet built with a null concentration throws
     * NullPointerException here, whatever its validity says.
     */
    public double getConcentration() {
        return concentration;
    }

    public ReadingValidity getSaturationValidity() {
        return saturationValidity;
    }

    /**
     * Same unboxing as getConcentration, for the saturation percentage.
     */
    public double getSaturation() {
        return saturation;
    }

    @Override
    public String toString() {
        // Prints null values as text without unboxing them.
        return "MuscleOxygenPacket [thb=" + concentration + " " + concentrationValidity + " smo2=" + saturation + " " + saturationValidity + "]";
    }
}
