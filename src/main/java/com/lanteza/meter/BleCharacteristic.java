/*
 * Wraps one GATT characteristic by its UUID string and owning GattService, looking up the platform
 * characteristic through the service on each call. loadDescriptors fills an ordered cache of
 * GattDescriptorInfo keyed by descriptor UUID, which writeJson dumps. getDescriptor instead
 * searches the platform descriptors directly. logValue writes non-empty raw values as hex when
 * device-data logging is on.
 */
package com.lanteza.meter;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BleCharacteristic {
	private final OrderedCache<String, GattDescriptorInfo> descriptors = new OrderedCache<>();
	private final String uuid;
	private final GattService service;
	/**
	 * Built on the first logged value and reused afterwards, since the device, service and
	 * characteristic labels come from this object's fixed references.
	 */
	private String cachedLogPrefix;
	BleCharacteristic(final BluetoothGattCharacteristic characteristic, final GattService service) {
		this.uuid = characteristic.getUuid().toString();
		this.service = service;
	}

	BleDevice getDevice() {
		return service.getDevice();
	}

	GattService getService() {
		return service;
	}

	void logValue(final BluetoothGattCharacteristic characteristic) {
		if (AppSettings.isLogDeviceData()) {
			final byte[] value = characteristic.getValue();
			if (AppUtils.isNotEmpty(value)) {

				if (cachedLogPrefix == null) {
					cachedLogPrefix = AppUtils.format("|%s|%s|%s", getDevice().getIdentifier(), BluetoothUuids.getUuidLabel(service.getUuid()),
						BluetoothUuids.getUuidLabel(getUuid()));
				}

				AppLog.logFormatted("Bluetooth data", "%s|%s", cachedLogPrefix, HashUtils.bytesToHex(value));
			}
		}
	}

	void loadDescriptors() {
		for (final BluetoothGattDescriptor descriptor : getCharacteristic().getDescriptors()) {
			final GattDescriptorInfo descriptorInfo = new GattDescriptorInfo(descriptor, this);
			descriptors.put(descriptorInfo.getUuid(), descriptorInfo);
		}
	}

	/**
	 * Adds the labelled UUID and, only when descriptors have been loaded, a descriptors array. A
	 * JSONException is logged and leaves o partly filled.
	 */
	void writeJson(final JSONObject o) {
		try {
			o.put("uuid", BluetoothUuids.getUuidLabel(uuid));

			if (AppUtils.isNotEmpty(descriptors.values())) {
				final JSONArray a = new JSONArray();

				for (final GattDescriptorInfo descriptor : descriptors.values()) {
					final JSONObject d = new JSONObject();
					descriptor.writeJson(d);
					a.put(d);
				}
				o.put("descriptors", a);
			}
		} catch (final JSONException e) {
			AppLog.logFormatted("BTCharacteristic dump", "exception, %s", e.toString());
		}
	}

	BluetoothGattCharacteristic getCharacteristic() {
		return service.getCharacteristicByUuid(uuid);
	}

	/**
	 * Linear search of the platform descriptors by UUID string, returning null when none matches;
	 * it does not read the cache filled by loadDescriptors.
	 */
	BluetoothGattDescriptor getDescriptor(final String uuid2) {
		for (final BluetoothGattDescriptor candidate : getDescriptors2()) {
			if (uuid2.equals(candidate.getUuid().toString())) {
				return candidate;
			}
		}
		return null;
	}

	List<BluetoothGattDescriptor> getDescriptors2() {
		return getCharacteristic().getDescriptors();
	}

	void requestRead() {
		getDevice().readCharacteristic(getCharacteristic());
	}

	void reloadDescriptors() {
		// Loads into the same cache again, keyed by UUID, so a descriptor seen before is put under
		// its existing key.
		loadDescriptors();
	}

	String getUuid() {
		return uuid;
	}
}
