package com.lanteza.meter;

import android.content.pm.PackageManager;
import android.os.Build;

/**
 * One view of the sensors over the two subsystems: WahooDevice (the Wahoo subsystem) and
 * SensorRegistry (the device's own Bluetooth). The subsystem in use follows the
 * deviceSubsystemMode setting.
 */
final class DeviceCapabilities {
    private DeviceCapabilities() {
    }

    /**
     * Each mode is identified by its code, not its declaration order; keep the codes fixed when
     * modes are added or moved.
     */
    enum SubsystemMode {
        Wahoo(0),
        Automatic(1),
        Device(2);

        private final int code;

        SubsystemMode(int code) {
            this.code = code;
        }

        int getCode() {
            return code;
        }

        /**
         * An unknown code gives null.
         */
        static SubsystemMode fromCode(int code) {
            for (SubsystemMode mode : values()) {
                if (mode.code == code) {
                    return mode;
                }
            }
            // Callers must handle null; no mode is assumed here.
            return null;
        }
    }

    /**
     * Automatic uses the Wahoo subsystem while it has devices other than sensors stored.
     */
    static boolean isWahooEnabled() {
        SubsystemMode mode = AppSettings.getSubsystemMode();
        // Evaluated on every call, so Automatic switches subsystem as soon as a non-sensor device
        // is stored or removed. Each getter below checks separately, so two successive reads can
        // come from different subsystems.
        return mode == SubsystemMode.Wahoo
                || (mode == SubsystemMode.Automatic && WahooDevice.hasNonSensorDeviceStored());
    }

    static boolean supportsSensors() {
        // Only true while the Wahoo subsystem is in use; with the device's own Bluetooth this is
        // false even when SensorRegistry has sensors on.
        return isWahooEnabled();
    }

    static boolean isEmulator() {
        // Matches only these build strings; an emulator reporting other values is taken for a
        // device.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.PRODUCT.contains("sdk");
    }

    static boolean hasHeartRate() {
        return isWahooEnabled() ? WahooDevice.anyHeartRateEnabled() : SensorRegistry.hasHeartRateOn();
    }

    static boolean hasCycleCadence() {
        return isWahooEnabled() ? WahooDevice.anyCadenceEnabled() : SensorRegistry.hasCadenceOn();
    }

    static boolean hasPower() {
        return isWahooEnabled() ? WahooDevice.anyPowerEnabled() : SensorRegistry.hasPowerOn();
    }

    /**
     * Latest wheel reading, or null when no speed sensor reports.
     */
    static TimedValue getSpeedSource() {
        return isWahooEnabled() ? WahooDevice.getSpeedData() : SensorRegistry.getSpeedReading();
    }

    /**
     * Speed from the wheel reading and the profile's wheel size, or null.
     */
    static Double getSpeedReading() {
        return isWahooEnabled() ? WahooDevice.getSpeedKph() : SensorRegistry.getSpeed();
    }

    /**
     * Current heart rate, or null when no heart rate sensor reports.
     */
    static Integer getHeartRateSensorId() {
        return isWahooEnabled() ? WahooDevice.getHeartRate() : SensorRegistry.getHeartRate();
    }

    /**
     * Current crank cadence reading, or null when no cadence sensor reports.
     */
    static TimedIndex getCadenceReading() {
        return isWahooEnabled() ? WahooDevice.getCadenceData() : SensorRegistry.getCadenceReading();
    }

    /**
     * Current power reading, or null when no power sensor reports.
     */
    static IndexRange getPowerSensor() {
        return isWahooEnabled() ? WahooDevice.getPowerPair() : SensorRegistry.getCombinedPower();
    }
}
