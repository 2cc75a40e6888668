/*
 * Value key for one battery. It is equal to another key when both device code and battery id
 * match, and its hash uses the same two fields, so it works in hash maps and sets.
 */
package app.feature;

/**
 * Names one battery of a device: the component it powers and its battery id.
 */
public final class BatteryKey {

    private final int deviceCode;

    private final int batteryId;

    public BatteryKey(int deviceCode, int batteryId) {
        this.deviceCode = deviceCode;
        this.batteryId = batteryId;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BatteryKey)) {
            return false;
        }
        BatteryKey other = (BatteryKey) obj;
        return deviceCode == other.deviceCode && batteryId == other.batteryId;
    }

    @Override
    public int hashCode() {
        // For example, device 2 and battery 1 give 2*31+1 = 63.
        return deviceCode * 31 + batteryId;
    }

    @Override
    public String toString() {
        return "BatteryKey [" + deviceCode + ":" + batteryId + "]";
    }
}
