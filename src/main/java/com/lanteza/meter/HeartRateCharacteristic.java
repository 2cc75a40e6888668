/*
 * Bluetooth LE heart rate characteristic that parses each logged value into a Sample2, storing the
 * reading in index and the local receive time in seconds in amount. Notifications are enabled
 * again every time the descriptors reload.
 */
package com.lanteza.meter;

import android.bluetooth.BluetoothGattCharacteristic;

final class HeartRateCharacteristic extends BleCharacteristic {
	private final Sample2 parser;
	
	HeartRateCharacteristic(BluetoothGattCharacteristic characteristic, GattService service) {
		super(characteristic, service);

		parser = new Sample2();
	}
	
	@Override
	void logValue(BluetoothGattCharacteristic characteristic) {
		super.logValue(characteristic);

		byte[] value = characteristic.getValue();
		if (value != null  &&  1 <= value.length) {
			// Bit 0 of the flags byte picks the reading's width: clear means one unsigned byte at
			// offset 1, for example 0x48 gives 72; set means a 16-bit value at offset 1.
			int control = value[0] & 0x00ff;
			if ((control & 0x01) == 0) {
				if (2 <= value.length) parser.index = value[1] & 0x00ff;
			} else {
				if (3 <= value.length) parser.index = RecordBase.readShort(value, 1);
			}
			// The timestamp is updated for any non-empty value, even when it is too short to hold
			// a reading and index keeps its old value.
			parser.amount = TimePoint.nowSeconds();
		}
	}
	
	@Override
	void reloadDescriptors() {
		super.reloadDescriptors();
		getDevice().enableNotification(getCharacteristic());
	}
	
	Sample2 getParser() {
		return parser;
	}
}
