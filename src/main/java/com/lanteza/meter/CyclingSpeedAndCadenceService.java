/*
 * Handles a Bluetooth GATT cycling speed and cadence service on top of GattService. Feature-flag
 * reads are decoded into a CscFeatures snapshot, and measurement notifications go to a
 * CscMeasurementHandler created for that characteristic. isSupported and isPaired each accept
 * either the decoded feature bit or the live state of the matching calculator in the measurement
 * handler.
 */
package com.lanteza.meter;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

final class CyclingSpeedAndCadenceService extends GattService {
    /**
     * Null until a feature characteristic value has been read and decoded; the support checks then
     * fall back to live measurement data.
     */
    private CscFeatures lastMeasurement;

    CyclingSpeedAndCadenceService(BluetoothGattService service, BleDevice managingDevice) {
        super(service, managingDevice);
    }

    @Override
    void handleCharacteristic(BluetoothGattCharacteristic characteristic) {
        // The superclass runs first so the stored BleCharacteristic holds the new value before it
        // is read below.
        super.handleCharacteristic(characteristic);

        String charUuidStr = characteristic.getUuid().toString();
        if (charUuidStr.equals(BluetoothUuids.cscFeature)) {
            BleCharacteristic targetC = findCharacteristic(charUuidStr);
            if (targetC instanceof BleIntegerCharacteristic) {
                Integer charValue = ((BleIntegerCharacteristic) targetC).getValue();
                if (charValue != null) {
                    lastMeasurement = new CscFeatures();
                    // Tests the three low flag bits separately: for example a value of 3 gives
                    // wheel and crank data but not multiple locations.
                    lastMeasurement.hasWheelData = (charValue & 0x1) != 0;
                    lastMeasurement.hasCrankData = (charValue & 0x2) != 0;
                    lastMeasurement.hasMultipleLocations = (charValue & 0x4) != 0;

                    AppLog.logFormatted("BTServiceCyclingSpeedAndCadence didUpdateValueForCharacteristic", "%s, %s",
                            getDevice().describeCharacteristic(characteristic), lastMeasurement.toString()
                    );
                }
            }
        }
    }

    /**
     * Picks the wrapper type by UUID so the later instanceof checks in handleCharacteristic and
     * the getters find the expected classes; other UUIDs use the default wrapper.
     */
    @Override
    BleCharacteristic createCharacteristic(BluetoothGattCharacteristic characteristic) {
        String charUuidStr = characteristic.getUuid().toString();
        if (charUuidStr.equals(BluetoothUuids.cscFeature)) {
            return new BleIntegerCharacteristic(characteristic, this);
        }
        else if (charUuidStr.equals(BluetoothUuids.cscMeasurement)) {
            return new CscMeasurementHandler(characteristic, this);
        }
        else {
            return super.createCharacteristic(characteristic);
        }
    }

    @Override
    boolean isSupported() {
        // True when the feature flags report crank data, or otherwise when the measurement
        // handler's cadence calculator has data.
        if ((lastMeasurement != null) && lastMeasurement.hasCrankData) {
            return true;
        }
        CrankCadenceCalculator reading = getWheelReading();
        return (reading != null) && reading.hasData;
    }

    @Override
    boolean isPaired() {
        // True when the feature flags report wheel data, or otherwise when the measurement
        // handler's speed calculator is enabled.
        if ((lastMeasurement != null) && lastMeasurement.hasWheelData) {
            return true;
        }
        WheelRevCalculator reading = getCrankReading();
        return (reading != null) && reading.enabled;
    }

    /**
     * Returns null unless a measurement characteristic exists and was wrapped as a
     * CscMeasurementHandler.
     */
    CrankCadenceCalculator getWheelReading() {
        CrankCadenceCalculator result = null;
        BleCharacteristic target = findCharacteristic(BluetoothUuids.cscMeasurement);
        if (target instanceof CscMeasurementHandler) {
            result = ((CscMeasurementHandler) target).getCadenceData();
        }
        return result;
    }

    WheelRevCalculator getCrankReading() {
        WheelRevCalculator result = null;
        BleCharacteristic target = findCharacteristic(BluetoothUuids.cscMeasurement);
        if (target instanceof CscMeasurementHandler) {
            result = ((CscMeasurementHandler) target).getSpeedData();
        }
        return result;
    }
}
