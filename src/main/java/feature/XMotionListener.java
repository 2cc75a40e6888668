package feature;

/**
 * Receives motion readings.
 */
public interface XMotionListener {
    /**
     * Called with each motion reading the sensor reports.
     */
    void onXMotion(XMotion data);
}
