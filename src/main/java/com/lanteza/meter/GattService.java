package com.lanteza.meter;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One GATT service of a BLE device and its characteristics. Like BleCharacteristic it keeps only
 * the UUID and finds the live platform service through the device on each call. Subclasses make
 * their own characteristic types and tell which sensor data the service carries.
 */
class GattService {
    private final OrderedCache<String, BleCharacteristic> characteristics = new OrderedCache<>();
    private final String uuid;
    private final BleDevice device;

    GattService(BluetoothGattService service, BleDevice device) {
        this.uuid = service.getUuid().toString();
        this.device = device;
    }

    BleDevice getDevice() {
        return device;
    }

    String getUuid() {
        return uuid;
    }

    /**
     * Looked up through the device on every call; it can be null, which the callers here check.
     */
    BluetoothGattService getService() {
        return device.findGattService(uuid);
    }

    BluetoothGattCharacteristic getCharacteristicByUuid(String characteristicUuid) {
        BluetoothGattService service = getService();
        // Null when the service is gone; UUID.fromString throws IllegalArgumentException for a
        // string that is not in UUID form.
        return service != null ? service.getCharacteristic(UUID.fromString(characteristicUuid)) : null;
    }

    BleCharacteristic findCharacteristic(String characteristicUuid) {
        // Finds only characteristics made by discoverCharacteristics; before it runs, or for an
        // unknown UUID, the result is null.
        return characteristics.get(characteristicUuid);
    }

    /**
     * Subclasses override this to give chosen UUIDs a typed characteristic; this default keeps the
     * plain type.
     */
    BleCharacteristic createCharacteristic(BluetoothGattCharacteristic characteristic) {
        return new BleCharacteristic(characteristic, this);
    }

    /**
     * Makes a characteristic for each one the service reports and lets it load its descriptors,
     * which starts its reads or notifications.
     */
    void discoverCharacteristics() {
        BluetoothGattService service = getService();
        if (service == null) {
            return;
        }
        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            BleCharacteristic created = createCharacteristic(characteristic);
            // Keyed by the created characteristic's UUID string, the same form that
            // handleCharacteristic looks up.
            characteristics.put(created.getUuid(), created);
            // Stored before its descriptors load, so values from the reads started here can
            // already be routed by handleCharacteristic.
            created.reloadDescriptors();
        }
    }

    /**
     * Passes a new value to the characteristic it belongs to.
     */
    void handleCharacteristic(BluetoothGattCharacteristic characteristic) {
        BleCharacteristic target = findCharacteristic(characteristic.getUuid().toString());
        // Values for characteristics that were never discovered are dropped.
        if (target != null) {
            target.logValue(characteristic);
        }
    }

    /**
     * The base answers to these capability queries are all false; subclasses carrying sensor data
     * override them.
     */
    boolean isSupported() {
        return false;
    }

    boolean isPaired() {
        return false;
    }

    boolean isPowerSupported() {
        return false;
    }

    boolean isEnabled() {
        return false;
    }

    void dumpToJson(JSONObject json) {
        try {
            json.put("uuid", BluetoothUuids.getUuidLabel(uuid));
            JSONArray array = new JSONArray();
            for (BleCharacteristic characteristic : characteristics.values()) {
                JSONObject characteristicJson = new JSONObject();
                characteristic.writeJson(characteristicJson);
                array.put(characteristicJson);
            }
            json.put("characteristics", array);
        } catch (JSONException e) {
            // On a JSON failure the object keeps whatever was put into it before the failure.
            AppLog.logFormatted("BTService dump", "exception, %s", e.toString());
        }
    }
}
