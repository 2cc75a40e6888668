/*
 * Wraps an Android BluetoothGattCharacteristic behind the BleCharacteristic interface, tagged with
 * the numeric id that BtleCharacteristicType derives from its UUID. create is the filtering entry
 * point: a characteristic whose UUID maps to id 0 is logged and dropped, and any exception also
 * yields null, so callers must handle null. Value, property and write-type access goes straight
 * through to the wrapped Android object.
 */
package app.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import app.logging.Logger;

import java.util.UUID;

class AndroidCharacteristic implements BleCharacteristic {

    public static BleCharacteristic create(BluetoothGattCharacteristic rawChar) {
        try {
            final UUID uuid = rawChar.getUuid();
            final int characteristicId = BtleCharacteristicType.getUuidCode(uuid);
            // An id of 0 is treated as unsupported, as the log message records.
            if (characteristicId != 0) {
                return new AndroidCharacteristic(rawChar, characteristicId);
            } else {
                Logger.debugObject("BluetoothGattCharacteristicAndroid",
                        "create characteristic not supported", uuid);
                return null;
            }
        } catch (Exception ex) {
            Logger.error("BluetoothGattCharacteristicAndroid", "create Exception", ex);
            ex.printStackTrace();
            return null;
        }
    }

    private final String tag;

    private final BluetoothGattCharacteristic characteristic;

    private final int characteristicId;

    AndroidCharacteristic(BluetoothGattCharacteristic characteristic, int characteristicId) {
        this.characteristic = characteristic;
        this.characteristicId = characteristicId;
        // The name lookup runs once here, while toString repeats it on every call.
        tag = "CHAR:" + BtleCharacteristicType.getUuidName(characteristicId);
    }

    @Override
    public int getCharacteristicId() {
        return characteristicId;
    }

    @Override
    public int getProperties() {
        return characteristic.getProperties();
    }

    @Override
    public boolean isReadable() {
        // Tests only the read property bit, so a characteristic that supports notify but not read
        // reports false.
        return (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0;
    }

    @Override
    public void setWriteType(int writeType) {
        characteristic.setWriteType(writeType);
    }

    /**
     * Gives BluetoothGattConnection the raw platform object that its BluetoothGatt calls require.
     */
    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }

    @Override
    public byte[] getValue() {
        return characteristic.getValue();
    }

    @Override
    public boolean setValue(byte[] value) {
        return characteristic.setValue(value);
    }

    @Override
    public String toString() {
        return "BluetoothGattCharacteristicAndroid [" + BtleCharacteristicType.getUuidName(characteristicId) + "]";
    }
}
