/*
 * Declares callbacks for pedal sensor events: connection and control status, data samples, attach
 * and detach, configuration, channel, calibration, power and battery changes. Most of them carry
 * the AntSensorType they concern.
 */
package sensor.pedal;

import sensor.ant.AntSensorType;

public interface PedalEventCallbacks {

    void onStatusChanged(boolean isConnected, boolean isControllable);

    /**
     * Delivers one sample per call: left and right power, balance and cadence together, with the
     * sensor type and two long time values.
     */
    void onDataUpdated(
            AntSensorType antSensorType,
            long mTimeStart,
            long timestamp,
            double leftPedalPower,
            double rightPedalPower,
            double pedalBalance2,
            int cadence
    );

    /**
     * The PedalListener passed here is a Telemetry.Timestamped with no further members.
     */
    void onSensorAttached(AntSensorType antSensorType, PedalListener listener);

    void onSensorDetached(AntSensorType antSensorType, int errorCode);

    void onSensorConfigured(AntSensorType antSensorType, SensorConfig config);

    void onChannelChanged(AntSensorType antSensorType, int channel);

    void onCalibrationChanged(boolean calibrated);

    void onPowerChanged(AntSensorType antSensorType, double powerWatts);

    void onBatteryChanged(AntSensorType antSensorType, int batteryPercent);
}
