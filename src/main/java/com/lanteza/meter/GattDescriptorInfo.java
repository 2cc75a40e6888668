/*
 * Wraps a GATT descriptor by its UUID string and owning characteristic. It fetches the live
 * descriptor from the parent on every getDescriptor call and writes a JSON dump of it.
 */
package com.lanteza.meter;

import android.bluetooth.BluetoothGattDescriptor;

import org.json.JSONException;
import org.json.JSONObject;

final class GattDescriptorInfo {
	private final String identifier;
	private final BleCharacteristic parent;

	GattDescriptorInfo(BluetoothGattDescriptor descriptor, BleCharacteristic characteristic) {
		this.identifier = descriptor.getUuid().toString();
		this.parent = characteristic;
	}

	void writeJson(JSONObject out) {
		try {
			out.put("uuid", BluetoothUuids.getUuidLabel(this.identifier));
			byte[] value = this.getDescriptor().getValue();
			// The hex "value" key is added only for a non-empty value; a JSONException is logged
			// and leaves any keys already put.
			if (AppUtils.isNotEmpty(value)) {
				out.put("value", HashUtils.bytesToHex(value));
			}
		} catch (JSONException e) {
            AppLog.logFormatted("BTCharacteristic dump", "exception, %s", e.toString());
        }
	}

	BluetoothGattDescriptor getDescriptor() {
		return this.parent.getDescriptor(this.identifier);
	}

	String getUuid() {
		return identifier;
	}

}
