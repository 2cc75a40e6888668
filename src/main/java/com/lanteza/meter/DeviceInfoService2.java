/*
 * Records three device-information text values into one TripleStrings. The manufacturer name,
 * hardware revision and firmware revision characteristics are each built as a
 * StringCharacteristic. When a value arrives, the text is copied into the matching slot of the
 * triple and logged. Any other characteristic goes to the GattService base class for both creation
 * and handling.
 */
package com.lanteza.meter;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

final class DeviceInfoService2 extends GattService {

	/**
	 * Slot mapping: first holds the manufacturer name, second the hardware revision, third the
	 * firmware revision. A slot stays unset until its characteristic reports a value.
	 */
	private final TripleStrings deviceInfo = new TripleStrings();

	DeviceInfoService2(BluetoothGattService service, BleDevice device) {
		super(service, device);
	}

	@Override
	void handleCharacteristic(BluetoothGattCharacteristic characteristic) {
		// The base handler runs first, and only then is the text read from the wrapper found by
		// UUID.
		super.handleCharacteristic(characteristic);

		String uuid = characteristic.getUuid().toString();
		BleCharacteristic ch = findCharacteristic(uuid);
		// Only the three UUIDs matched in createCharacteristic become StringCharacteristic, so
		// every other characteristic is skipped here.
		if (ch instanceof StringCharacteristic) {
			StringCharacteristic sc = (StringCharacteristic) ch;
			String logtext = null;
			if (uuid.equals(BluetoothUuids.manufacturerName)) {
				deviceInfo.first = sc.getText();
				logtext = AppUtils.format("manufacturerName=\"%s\"", sc.getText());
			} else if (uuid.equals(BluetoothUuids.hardwareRevision)) {
				deviceInfo.second = sc.getText();
				logtext = AppUtils.format("hardwareRevision=\"%s\"", sc.getText());
			} else if (uuid.equals(BluetoothUuids.firmwareRevision)) {
				deviceInfo.third = sc.getText();
				logtext = AppUtils.format("firmwareRevision=\"%s\"", sc.getText());
			}
			
			// logtext stays null when a StringCharacteristic has none of the three UUIDs, so
			// nothing is logged for it.
			if (logtext != null) {
				AppLog.logFormatted(
					"BTServiceDeviceInformation didUpdateValueForCharacteristic",
					"%s, %s",
					getDevice().describeCharacteristic(characteristic),
					logtext
				);
			}
		}
	}

	@Override
	BleCharacteristic createCharacteristic(BluetoothGattCharacteristic characteristic) {
		String uuid = characteristic.getUuid().toString();
		if (uuid.equals(BluetoothUuids.manufacturerName) ||
			uuid.equals(BluetoothUuids.hardwareRevision) ||
			uuid.equals(BluetoothUuids.firmwareRevision)) {
			return new StringCharacteristic(characteristic, this);
		}

		return super.createCharacteristic(characteristic);
	}

	/**
	 * Returns the same instance that handleCharacteristic keeps filling, so a caller holding it
	 * sees later updates.
	 */
	TripleStrings getInfo() { return deviceInfo; }

}
