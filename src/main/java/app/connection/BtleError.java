package app.connection;

/**
 * App: All BTLE Error codes.
 */
public enum BtleError {

    /**
     * BTLE - An error occurred during an attempt to configure a {@link android.bluetooth.BluetoothGattCharacteristic}
     */
    BTLE_CONFIGURE_CHARACTERISTICS_ERROR,

    /**
     * BTLE - An error occurred during an attempt to read a {@link android.bluetooth.BluetoothGattCharacteristic}
     */
    BTLE_READ_CHARACTERISTICS_ERROR,

    /**
     * BTLE - An error occurred during an attempt to write a {@link android.bluetooth.BluetoothGattDescriptor}
     */
    BTLE_WRITE_DESCRIPTOR_ERROR,

    /**
     * BTLE - The discoverServices() failed
     */
    BTLE_DISCOVER_SERVICES_FAILURE,

    /**
     * BTLE - The BluetoothGatt did not respond to a {@link android.bluetooth.BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)} event.
     */
    BTLE_CONNECT_GATT_TIMEOUT,

    /**
     * BTLE - The {@link android.bluetooth.BluetoothGattCallback#onServicesDiscovered(android.bluetooth.BluetoothGatt, int)} was not received.
     */
    BTLE_DISCOVER_SERVICES_TIMEOUT,

    /**
     * BTLE - The connection was lost
     */
    BTLE_CONNECTION_LOST,

    /**
     * BTLE - failed to execute connectGatt() - returned null
     */
    BTLE_CONNECT_GATT_FAILURE,

    /**
     * BTLE - failed to execute connectGatt() - exception
     */
    BTLE_CONNECT_GATT_EXCEPTION,


    /**
     * BTLE - Disconnection has occurred in an unexpected way.
     */
    BTLE_UNEXPECTED_DISCONNECT,

    /**
     * Has no numeric code, so callers can only tell values apart by name or ordinal. Reordering
     * entries changes the ordinals.
     */
    BTLE_CONNECT_GATT_ENCRYPTED_NO_MITM,

    /**
     * BTLE - Unknown - BluetoothGatt.connectGatt() returned an unknown status (GATT_*).
     */
    BTLE_CONNECT_GATT_UNKNOWN_ERROR,

    /**
     * BTLE - BT is not enabled
     */
    BTLE_DISABLED,

    /**
     * BTLE - Failed to write to descriptor
     */
    BTLE_DESCRIPTOR_SET_VALUE_ERROR,

    /**
     * BTLE - Failed to enable BTLE notifications on the characteristic
     */
    BTLE_SET_CHARACTERISTIC_NOTIFICATION_ERROR,

    /**
     * BTLE - An error occurred during an attempt to write a {@link android.bluetooth.BluetoothGattCharacteristic} value
     */
    BTLE_CHARACTERISTIC_SET_VALUE_ERROR,

    /**
     * BTLE - The operation was interrupted
     */
    BTLE_INTERUPTED,

    /**
     * BTLE - Unexpected DFU device
     */
    BTLE_UNEXPECTED_DFU_DEVICE,

    /**
     * BTLE - An error occurred during an attempt to write a {@link android.bluetooth.BluetoothGattCharacteristic} value
     */
    BTLE_WRITE_CHARACTERISTICS_ERROR,

    /**
     * BTLE - Time out requesting a new MTU
     */
    BTLE_REQUEST_MTU_TIMEOUT

}
