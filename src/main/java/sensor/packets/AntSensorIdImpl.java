/*
 * Pairs an ANT sensor type with a device number and serves as one entry of the ANT list that
 * SensorStatusPacket.decodeStatus builds. Equality and hashing both cover the two fields.
 */
package sensor.packets;

import sensor.ant.AntSensorType;

/**
 * ANT sensor type and device number pair.
 */
public class AntSensorIdImpl {

    private final AntSensorType sensorType;

    private final int deviceNumber;

    public AntSensorIdImpl(AntSensorType sensorType, int deviceNumber) {
        this.sensorType = sensorType;
        this.deviceNumber = deviceNumber;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        AntSensorIdImpl other = (AntSensorIdImpl) obj;

        if (deviceNumber != other.deviceNumber) {
            return false;
        }

        // The sensor types are compared by reference, not with equals.
        return sensorType == other.sensorType;
    }

    @Override
    public int hashCode() {
        // Requires a non-null sensorType. For example, a type hash of 10 and device number 5 give
        // 10*31+5 = 315.
        return (sensorType.hashCode() * 31) + deviceNumber;
    }

    @Override
    public String toString() {
        return "BANTSensorIdImplem [" + sensorType + ":" + deviceNumber + "]";
    }
}
