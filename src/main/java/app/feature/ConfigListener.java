/*
 * Receives settings changes: resistance, cadence, speed, weight and gear keyed by pedalId, a lock
 * flag, and heart rate or a start/end range keyed by an int code. The boxed parameter types let a
 * caller pass null.
 */
package app.feature;

public interface ConfigListener {

    void setResistance(int pedalId, Integer resistance);

    void setCadence(int pedalId, Integer cadence);

    void setSpeed(int pedalId, Float speed);

    void setWeight(int pedalId, Double weight);

    void setGear(int pedalId, LockState gear);

    void setLocked(boolean locked);

    void setHeartRate(int code, Double heartRate);

    void setRange(int code, Double rangeStart, Double rangeEnd);
}
