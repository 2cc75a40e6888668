/*
 * Wraps a Bluetooth cycling power service. createCharacteristic picks typed wrappers for the
 * feature and measurement characteristics. handleCharacteristic decodes the feature bit mask into
 * a CyclingPowerFeatures record when that value arrives. The getters read cadence, power and speed
 * data from the measurement characteristic. isSupported and isPaired use the decoded flags once
 * they exist and otherwise fall back to the state of the measurement data, so they still answer
 * for devices that never send the feature value.
 */
package com.lanteza.meter;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

final class CyclingPowerService extends GattService {

    //region private fields

    private CyclingPowerFeatures features;

    //endregion

    //region initialization

    CyclingPowerService(BluetoothGattService gattService, BleDevice device) {
        super(gattService, device);
    }

    //endregion

    //region overrides

    /// <summary>
    /// Receive notifications from Bluetooth characteristic updates
    /// </summary>
    /// <param name="characteristic">The characteristic which has updated</param>
    @Override
    void handleCharacteristic(BluetoothGattCharacteristic characteristic) {
        // The base class handles every update first. Only the feature characteristic gets extra
        // decoding here.
        super.handleCharacteristic(characteristic);

        String characteristicUUID = characteristic.getUuid().toString();

        // check power feature data
        if (characteristicUUID.equals(BluetoothUuids.cyclingPowerFeature)) {
            BleCharacteristic data = findCharacteristic(characteristicUUID);
            // This relies on createCharacteristic having made a BleIntegerCharacteristic for this
            // UUID. A null value leaves any earlier features in place.
            if (data instanceof BleIntegerCharacteristic) {
                Integer value = ((BleIntegerCharacteristic) data).getValue();
                if (value != null) {
                    // A fresh record replaces the old one on each update. Bits 0 to 19 each set
                    // one flag. For example, value 0x0C sets bits 2 and 3, so wheelRevolutionData
                    // and crankRevolutionData are true and all others false.
                    features = new CyclingPowerFeatures();

                    features.pedalPowerBalance = (value & 0x0001) != 0;
                    features.accumulatedTorque = (value & 0x0002) != 0;
                    features.wheelRevolutionData = (value & 0x0004) != 0;
                    features.crankRevolutionData = (value & 0x0008) != 0;
                    features.extremeMagnitudes = (value & 0x0010) != 0;
                    features.extremeAngles = (value & 0x0020) != 0;
                    features.topAndBottomDeadSpotAngles = (value & 0x0040) != 0;
                    features.accumulatedEnergy = (value & 0x0080) != 0;
                    features.compensationIndicator = (value & 0x0100) != 0;
                    features.offsetCompensation = (value & 0x0200) != 0;
                    features.maskingSupport = (value & 0x0400) != 0;
                    features.multipleSensorLocations = (value & 0x0800) != 0;
                    features.crankLengthAdjustment = (value & 0x1000) != 0;
                    features.chainLengthAdjustment = (value & 0x2000) != 0;
                    features.chainWeightAdjustment = (value & 0x4000) != 0;
                    features.spanLengthAdjustment = (value & 0x8000) != 0;
                    features.torqueContext = (value & 0x10000) != 0;
                    features.instantaneousDirection = (value & 0x20000) != 0;
                    features.factoryCalibrationDate = (value & 0x40000) != 0;
                    features.enhancedOffsetCompensation = (value & 0x80000) != 0;

                    // Bits 20 and 21 form a two-bit field. For example, 0x200000 shifted right by
                    // 20 and masked with 3 gives 2, which goes to UsageState.fromValue.
                    int state = (value >> 20) & 0x00000003;
                    features.distributedSystemSupport = UsageState.fromValue(state);

                    AppLog.logFormatted("BTServiceCyclingPower didUpdateValueForCharacteristic",
                            "%s, %s",
                            getDevice().describeCharacteristic(characteristic),
                            features.toString());
                }
            }
        }
    }

    /// <summary>
    /// Create the characteristic for this service
    /// </summary>
    /// <param name="characteristic">The underlying Bluetooth characteristic object</param>
    /// <returns>The characteristic associated with the characteristic ID</returns>
    @Override
    BleCharacteristic createCharacteristic(BluetoothGattCharacteristic characteristic) {
        // These two typed wrappers are what the instanceof checks in handleCharacteristic and the
        // getters expect. Any other UUID gets the base wrapper.
        BleCharacteristic result;
        String characteristicUUID = characteristic.getUuid().toString();
        if (characteristicUUID.equals(BluetoothUuids.cyclingPowerFeature)) {
            result = new BleIntegerCharacteristic(characteristic, this);
        } else if (characteristicUUID.equals(BluetoothUuids.cyclingPowerMeasurement)) {
            result = new CyclingPowerCharacteristic(characteristic, this);
        } else {
            result = super.createCharacteristic(characteristic);
        }

        return result;
    }

    @Override
    boolean isSupported() {
        boolean result;
        // features stays null until the feature value arrives, so early calls use the fallback:
        // true only when getPowerInfo returns data whose hasData is set.
        if (features != null && features.crankRevolutionData) {
            // device advertised crank revolution data capability
            result = true;
        } else {
            // fallback for legacy device that don't advertise capability, but do actually support
            CrankCadenceCalculator info = getPowerInfo();
            result = info != null && info.hasData;
        }

        return result;
    }

    @Override
    boolean isPaired() {
        boolean result;
        // Like isSupported, but driven by the wheel revolution flag, falling back to the enabled
        // field of getCrankInfo.
        if (features != null && features.wheelRevolutionData) {
            // device advertised wheel revolution data capability
            result = true;
        } else {
            // fallback for legacy device that don't advertise capability, but do actually support
            WheelRevCalculator info = getCrankInfo();
            result = info != null && info.enabled;
        }

        return result;
    }

    boolean isSensorUsable() {
        // False until features are decoded, and then true only when bits 20 and 21 map to
        // CanBeUsed.
        return features != null && features.distributedSystemSupport == UsageState.CanBeUsed;
    }

    @Override
    boolean isPowerSupported() {
        // Reports power support for every device using this service, whatever its flags say.
        return true;
    }

    //endregion

    //region public methods

    /// <summary>
    /// Get the cadence data
    /// </summary>
    /// <returns>The cadence data</returns>
    CrankCadenceCalculator getPowerInfo() {
        // Returns the measurement characteristic's getCadenceData result, or null when no
        // CyclingPowerCharacteristic is registered under the measurement UUID.
        CrankCadenceCalculator result = null;

        BleCharacteristic data = findCharacteristic(BluetoothUuids.cyclingPowerMeasurement);
        if (data instanceof CyclingPowerCharacteristic) {
            CyclingPowerCharacteristic dataRef = (CyclingPowerCharacteristic) data;
            result = dataRef.getCadenceData();
        }

        return result;
    }

    /// <summary>
    /// Get the power data
    /// </summary>
    /// <returns>The power data</returns>
    PowerReading getSensorInfo() {
        // Returns getPowerData from the measurement wrapper, or null under the same conditions as
        // getPowerInfo.
        PowerReading result = null;
        BleCharacteristic data = findCharacteristic(BluetoothUuids.cyclingPowerMeasurement);
        if (data instanceof CyclingPowerCharacteristic) {
            result = ((CyclingPowerCharacteristic) data).getPowerData();
        }

        return result;
    }

    /// <summary>
    /// Get the speed data
    /// </summary>
    /// <returns>The speed data</returns>
    WheelRevCalculator getCrankInfo() {
        // Returns getSpeedData from the measurement wrapper, or null under the same conditions as
        // getPowerInfo.
        WheelRevCalculator result = null;
        BleCharacteristic data = findCharacteristic(BluetoothUuids.cyclingPowerMeasurement);
        if (data instanceof CyclingPowerCharacteristic) {
            result = ((CyclingPowerCharacteristic) data).getSpeedData();
        }

        return result;
    }

    //endregion

}
