/*
 * Wraps a GATT service so that its battery level characteristic gets an integer wrapper and the
 * last value read from it can be fetched. createCharacteristic picks the wrapper by UUID string,
 * and getInfo reads a value only when the lookup returns that integer type.
 */
package com.lanteza.meter;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

/**
 * The battery service of a BLE device: its battery level characteristic is read as an integer.
 */
final class BatteryService extends GattService {

    BatteryService(BluetoothGattService service, BleDevice device) {
        super(service, device);
    }

    @Override
    BleCharacteristic createCharacteristic(BluetoothGattCharacteristic characteristic) {
        // The UUID is compared in its toString form, which is lowercase, so
        // BluetoothUuids.batteryLevel must be stored in the same lowercase, hyphenated format to
        // match.
        if (characteristic.getUuid().toString().equals(BluetoothUuids.batteryLevel)) {
            return new BleIntegerCharacteristic(characteristic, this);
        }
        // Every other UUID gets whatever wrapper the base class chooses.
        return super.createCharacteristic(characteristic);
    }

    /**
     * The battery level in percent; the value is null until it has been read.
     */
    IntegerHolder getInfo() {
        IntegerHolder info = new IntegerHolder();
        BleCharacteristic characteristic = findCharacteristic(BluetoothUuids.batteryLevel);
        // A missing characteristic, or one of another type, leaves info.value as the new holder
        // set it.
        if (characteristic instanceof BleIntegerCharacteristic) {
            info.value = ((BleIntegerCharacteristic) characteristic).getValue();
        }
        return info;
    }
}
