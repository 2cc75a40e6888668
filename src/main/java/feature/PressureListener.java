package feature;

/**
 * Receives barometric pressure readings.
 */
public interface PressureListener {
    /**
     * Called with each pressure reading the sensor reports.
     */
    void onPressureData(PressureData data);
}
