package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

/// <summary>
///   A configured sensor device and the state of each of its measurements.
/// </summary>
final class Sensor2
{
    private boolean useCalibration;

    enum PageLayout {
        Normal(0),
        Double(1),
        Left(2),
        Right(3),
        Half(4),
        Invalid(-1);

        private static final SparseArray<PageLayout> BY_VALUE = new SparseArray<>();

        static {
            // Invalid (-1) is registered as well, so fromValue(-1) returns Invalid; any value not
            // listed returns null.
            for (PageLayout e : EnumSet.allOf(PageLayout.class)) {
                if (BY_VALUE.get(e.getValue()) == null) // not interested in duplicates
                    BY_VALUE.put(e.getValue(), e);
            }
        }

        private final int value;

        PageLayout(int value) {
            this.value = value;
        }

        int getValue() {
            return value;
        }

        /**
         * Returns null for any value that no constant carries, so callers must check before use.
         */
        static PageLayout fromValue(int value) {
            return BY_VALUE.get(value); // or null
        }
    }

    enum OdometerScope {
        Total (0),
        Left(1),
        Right(2),
        Invalid(-1);

        private final int value;


        OdometerScope(int value) {
            this.value = value;
        }

        private static final SparseArray<OdometerScope> BY_VALUE = new SparseArray<>();

        static {
            // Fills the lookup once at class load. The first constant seen for a value wins if two
            // share it.
            for (OdometerScope e : EnumSet.allOf(OdometerScope.class)) {
                if (BY_VALUE.get(e.getValue()) == null) // not interested in duplicates
                    BY_VALUE.put(e.getValue(), e);
            }
        }

        int getValue() {
            return value;
        }

        /**
         * Returns null for unknown values; -1 maps to Invalid.
         */
        static OdometerScope fromValue(int value) {
            return BY_VALUE.get(value);
        }

        @Override
        public String toString() {
            // Invalid and any future constant fall to the default label.
            switch (this) {
                case Total:
                    return AppUtils.localize("StatsItemOdometerAllWithinGroup");
                case Left:
                    return AppUtils.localize("Left");
                case Right:
                    return AppUtils.localize("Right");
                default:
                    return AppUtils.localize("StatsItemNone");
            }
        }
    }

    /**
     * Gone means the measurement is unset. enableAvailableSensors only fills Gone states and
     * isUnused tests for them, so a new default other than Gone changes both.
     */
    enum VisibilityState {
        None(0),
        Gone(1),

        Hide(2),
        Off(3),
        On(4);

        private static final SparseArray<VisibilityState> BY_VALUE = new SparseArray<>();

        static {
            for (VisibilityState e : EnumSet.allOf(VisibilityState.class)) {
                if (BY_VALUE.get(e.getValue()) == null) // not interested in duplicates
                    BY_VALUE.put(e.getValue(), e);
            }
        }

        private final int value;

        VisibilityState(int value) {
            this.value = value;
        }

        int getValue() {
            return value;
        }

        static VisibilityState fromValue(int value) {
            return BY_VALUE.get(value); // or null
        }


    }

    /**
     * Every measurement starts unset (Gone), so a new sensor counts as unused until a state is
     * set.
     */
    private VisibilityState speedState = VisibilityState.Gone;
    private VisibilityState cadenceState = VisibilityState.Gone;
    private VisibilityState powerState = VisibilityState.Gone;


    private VisibilityState heartRateState = VisibilityState.Gone;

    private OdometerScope odometerScope = OdometerScope.Total;
    
    private double wheelCircumference = 1.0;
    
    /// <summary>
    ///   The address of the device.
    /// </summary>
    private String deviceAddress = "";

    /// <summary>
    ///   The unit the sensor displays.
    /// </summary>
    private String unit;
    
    /// <summary>
    ///   An optional custom name to identify the sensor.
    /// </summary>
    private String customName;

    VisibilityState getPowerState() {
        return powerState;
    }

    double getWheelCircumference() {
        return wheelCircumference;
    }

    /// <summary>
    ///   Make the speed measurement depend on the selected activity.
    /// </summary>
    void setUseCalibration(boolean value) {
        useCalibration = value;
    }
    
    /// <summary>
    ///   Return whether the speed measurement depends on the selected activity.
    /// </summary>
    boolean isUseCalibration() {
        return useCalibration;
    }
    
    /// <summary>
    ///   Return whether this sensors should handle speed data.
    /// </summary>
    boolean isSpeedActive() {
        // With calibration on, speed counts only when the selected activity is indoors; otherwise
        // the On state alone decides.
        if (speedState != VisibilityState.On)
            return false;
        else if (useCalibration)
            return Activity2.getSelected().getUseIndoors();
        else
            return true;
    }

    /// <summary>
    ///   Return the device with matching address from the bluetooth manager,
    ///   or null if there is none.
    /// </summary>
    BleDevice getSensor()
    {
        return BluetoothManager2.getDevice(deviceAddress);
    }
    
    /// <summary>
    ///   Return a combined string listing configured sensors, used for display
    ///   purposes in the UI.
    /// </summary>
    String describeSensors() {
        SeparatedTextBuilder sensors =
                SeparatedTextBuilder.createWithSeparator(", ");
        // Both On and Off are listed because they count as configured. None, Gone and Hide are
        // left out.
        if (heartRateState == VisibilityState.On || heartRateState == VisibilityState.Off)
            sensors.append(AppUtils.localize("SensorsHeartRateType"));

        if (speedState == VisibilityState.On || speedState == VisibilityState.Off)
            sensors.append(AppUtils.localize("SensorsBikeSpeedType"));
        
        if (cadenceState == VisibilityState.On || cadenceState == VisibilityState.Off)
            sensors.append(AppUtils.localize("SensorsBikeCadenceType"));
        
        if (powerState == VisibilityState.On || powerState == VisibilityState.Off)
            sensors.append(AppUtils.localize("SensorsBikePowerType"));
        
        return sensors.build();
    }
    
    String getShortName() {
        // Falls back to the sensor list, which is empty when no measurement is On or Off.
        if (AppUtils.isNotEmpty(customName))
            return customName;
        else
            return describeSensors();
    }

    void setUnit(String unit) {
        this.unit = unit;
    }
    
    void setDeviceAddress(String value) {
        this.deviceAddress = value;
    }

    String getDeviceAddress() {
        return this.deviceAddress;
    }
    
    void setHeartRateState(VisibilityState heartRateState) {
        this.heartRateState = heartRateState;
    }

    /// <summary>
    ///   Return name to display in user interface. This is the address,
    ///   followed by the custom name in parentheses if there is one.
    /// </summary>
    String getDisplayName() {
        // Example: address "A1" with custom name "Bike" gives "A1 (Bike)".
        if (AppUtils.isNotEmpty(customName))
            return AppUtils.format("%s (%s)", deviceAddress, customName);
        else
            return deviceAddress;
    }

    boolean isConnected() {
        BleDevice device = getSensor();
        // Counts a device as connected while isConnecting reports true. No device for the address
        // gives false.
        return device != null && device.isConnecting();
    }

    VisibilityState getHeartRateState() {
        return heartRateState;
    }
    
    /// <summary>
    ///   Return a string representation of the sensor.
    /// </summary>
    @Override
    public String toString()
    {
        SeparatedTextBuilder sb = SeparatedTextBuilder
                .createWithSeparator(", ");
        
        // Empty name and address are skipped so no stray separators appear.
        if (AppUtils.isNotEmpty(customName))
            sb.append(customName);
        if (AppUtils.isNotEmpty(deviceAddress))
            sb.append(deviceAddress);
        sb.append(describeSensors());

        return sb.build();
    }

    void setPowerState(VisibilityState powerState) {
        this.powerState = powerState;
    }

    void setWheelCircumference(double wheelCircumference) {
        this.wheelCircumference = wheelCircumference;
    }

    void setOdometerScope(OdometerScope odometerScope) {
        this.odometerScope = odometerScope;
    }

    void setCadenceState(VisibilityState cadenceState) {
        this.cadenceState = cadenceState;
    }

    VisibilityState getCadenceState() {
        return cadenceState;
    }

    OdometerScope getOdometerScope() {
        return odometerScope;
    }

    /// <summary>
    ///   Disconnect the sensor.
    /// </summary>
    void resetSensor()
    {
        BleDevice device = getSensor();
        if (device != null)
            device.disconnect();
    }

    /// <summary>
    ///   Check if any of the sensors is enabled.
    /// </summary>
    boolean hasActiveSensor() {
        // Speed goes through isSpeedActive, so calibration and the selected activity matter here
        // too, unlike the other three states.
        return heartRateState == VisibilityState.On ||
                isSpeedActive() ||
                cadenceState == VisibilityState.On ||
                powerState == VisibilityState.On;
    }

    void setSpeedState(VisibilityState speedState) {
        this.speedState = speedState;
    }

    VisibilityState getSpeedState() {
        return speedState;
    }

    String getCustomName() {
        return customName;
    }

    void setCustomName(String customName) {
        this.customName = customName;
    }

    /// <summary>
    ///   Activate each measurement that is still unset and that the device
    ///   reports. Return true when any state was changed.
    /// </summary>
    boolean enableAvailableSensors()
    {
        // With no device for the address nothing changes and the result is false.
        BleDevice device = getSensor();
        boolean result = false;
        if (device != null) {
            // Only Gone states are touched, so choices already made, including Off or Hide, are
            // kept.
            if (heartRateState == VisibilityState.Gone && device.hasSensorError()) {
                heartRateState = VisibilityState.On;
                result = true;
            }

            if (speedState == VisibilityState.Gone && device.hasSensorAlarm()) {
                speedState = VisibilityState.On;
                result = true;
            }

            if (cadenceState == VisibilityState.Gone && device.hasSensorReading()) {
                final String deviceName = device.getDeviceName();
                // Device names containing "TICKR" get cadence set to Hide instead of On. The state
                // still counts as changed.
                if (deviceName != null && deviceName.contains("TICKR"))
                    cadenceState = VisibilityState.Hide;
                else
                    cadenceState = VisibilityState.On;

                result = true;
            }

            if (powerState == VisibilityState.Gone && device.hasSensorWarning()) {
                powerState = VisibilityState.On;
                result = true;
            }
        }
        return result;
    }

    /// <summary>
    ///   Return true when all sensors are unset.
    /// </summary>
    boolean isUnused()
    {
        return heartRateState == VisibilityState.Gone &&
                speedState == VisibilityState.Gone &&
                cadenceState == VisibilityState.Gone &&
                powerState == VisibilityState.Gone;
    }

    Double getSensorValue() {
        BleDevice device = getSensor();
        // Signal strength in percent; null when no device matches the address or no RSSI was read.
        Double rssi = device != null ? device.getRssi() : null;
        return rssi != null ? Double.valueOf(AppUtils.signalPercent((int) Math.round(rssi))) : null;
    }

    Integer getHeartRate() {
        BleDevice device = getSensor();
        if (device != null) {
            IntegerHolder info = device.getDeviceInfo();
            if (info != null)
                return info.value;
        }
        return null;
    }

    String getUnit() {
        return unit;
    }

    String getSensorModel() {
        // getSensor is looked up twice; each call goes to the bluetooth manager again.
        if (getSensor() != null) {
            final TripleStrings id = getSensor().getMeasurementService();
            if (id != null)
                return id.third;
        }
        return null;
    }
}
