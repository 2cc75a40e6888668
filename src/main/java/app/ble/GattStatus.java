/*
 * Turns a GATT status code into a readable name for logs, using Android's BluetoothGatt constants
 * and a numbered fallback for any other code.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;

/**
 * Names the status codes that GATT callbacks report.
 */
public final class GattStatus {

    /**
     * Private, so the class is used only through its static method.
     */
    private GattStatus() {
    }

    /**
     * Each listed case returns the constant's own name as a string.
     */
    public static String describe(int status) {
        switch (status) {
            case BluetoothGatt.GATT_SUCCESS:
                return "GATT_SUCCESS";
            case BluetoothGatt.GATT_READ_NOT_PERMITTED:
                return "GATT_READ_NOT_PERMITTED";
            case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                return "GATT_WRITE_NOT_PERMITTED";
            case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
                return "GATT_INSUFFICIENT_AUTHENTICATION";
            case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
                return "GATT_REQUEST_NOT_SUPPORTED";
            case BluetoothGatt.GATT_INVALID_OFFSET:
                return "GATT_INVALID_OFFSET";
            case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
                return "GATT_INVALID_ATTRIBUTE_LENGTH";
            case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
                return "GATT_INSUFFICIENT_ENCRYPTION";
            case BluetoothGatt.GATT_CONNECTION_CONGESTED:
                return "GATT_CONNECTION_CONGESTED";
            case BluetoothGatt.GATT_FAILURE:
                return "GATT_FAILURE";
            default:
                // Codes that are not listed keep their number, so 200 gives "GATT_STATUS_200"; the
                // result is never null.
                return "GATT_STATUS_" + status;
        }
    }
}
