/*
 * Turns a GATT characteristic property bit mask into a '|'-joined list of flag names, or NONE when
 * no known bit is set.
 */
package app.ble;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Names the property flags of a GATT characteristic, '|'-joined.
 */
public final class PropertyNames {

    /**
     * Parallel to NAMES: the flag at each index is named by the string at the same index, and this
     * order is the output order.
     */
    private static final int[] FLAGS = {
            BluetoothGattCharacteristic.PROPERTY_BROADCAST,
            BluetoothGattCharacteristic.PROPERTY_READ,
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PROPERTY_INDICATE,
            BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE,
            BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS};

    private static final String[] NAMES = {
            "BROADCAST", "READ", "WRITE_NO_RESPONSE", "WRITE", "NOTIFY", "INDICATE", "SIGNED_WRITE", "EXTENDED_PROPS"};

    private PropertyNames() {
    }

    public static String nameOf(int properties) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < FLAGS.length; i++) {
            if ((properties & FLAGS[i]) != 0) {
                if (result.length() > 0) {
                    result.append('|');
                }
                result.append(NAMES[i]);
            }
        }
        // READ with NOTIFY gives "READ|NOTIFY"; zero, or only bits that are not in FLAGS, gives
        // "NONE".
        return result.length() > 0 ? result.toString() : "NONE";
    }
}
