/*
 * GATT service that always reports itself enabled and wraps the heart-rate measurement
 * characteristic in a HeartRateCharacteristic, leaving other characteristics to the base class.
 * getReading finds that characteristic and returns its parser, or null when it is absent or of
 * another type.
 */
package com.lanteza.meter;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

final class MeasurementService extends GattService {

	MeasurementService(BluetoothGattService service, BleDevice device) {
		super(service, device);
	}

	@Override
	boolean isEnabled() {
		return true;
	}

	@Override
	BleCharacteristic createCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (characteristic.getUuid().toString().equals(BluetoothUuids.heartRateMeasurement))
			return new HeartRateCharacteristic(characteristic, this);
		else
			return super.createCharacteristic(characteristic);
	}

	Sample2 getReading() {
		Sample2 result = null;

		BleCharacteristic c = findCharacteristic(BluetoothUuids.heartRateMeasurement);
		if (c instanceof HeartRateCharacteristic)
			result = ((HeartRateCharacteristic) c).getParser();

		return result;
	}
}
