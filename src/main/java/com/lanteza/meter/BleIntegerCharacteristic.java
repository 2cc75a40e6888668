/*
 * Reads a BLE characteristic as an unsigned integer: each time logValue runs, it decodes the bytes
 * at offset 0 according to their length, and writeJson adds the latest value under "value" once
 * one has been read. reloadDescriptors also requests a fresh read after the base class reloads.
 */
package com.lanteza.meter;

import android.bluetooth.BluetoothGattCharacteristic;

import org.json.JSONException;
import org.json.JSONObject;

final class BleIntegerCharacteristic extends BleCharacteristic
{
    /**
     * Null until a 1, 2 or 4 byte value arrives; other lengths keep the previous value.
     */
    private Integer value;

    BleIntegerCharacteristic(BluetoothGattCharacteristic characteristic, GattService service)
    {
        super(characteristic, service);
    }

    @Override
    void logValue(BluetoothGattCharacteristic characteristic)
    {
        super.logValue(characteristic);

        byte[] data = characteristic.getValue();
        if (data != null)
        {
            // Byte count picks the format, read little-endian: two bytes 0x10 0x27 give 0x2710,
            // which is 10000.
            switch (data.length)
            {
                case 1:
                    this.value = characteristic.getIntValue(android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    break;
                case 2:
                    this.value = characteristic.getIntValue(android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                    break;
                case 4:
                    this.value = characteristic.getIntValue(android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT32, 0);
                    break;
            }
        }
    }

    @Override
    void writeJson(JSONObject json)
    {
        // Before the first value nothing is written, so the key is absent rather than null.
        if (value != null)
        {
            try
            {
                json.put("value", this.value);
            }
            catch (JSONException exception)
            {
                AppLog.logFormatted("BTCharacteristicInteger dump", "exception, %s", exception.toString());
            }
        }
    }

    @Override
    void reloadDescriptors()
    {
        super.reloadDescriptors();

        requestRead();
    }

    Integer getValue()
    {
        return value;
    }
}
