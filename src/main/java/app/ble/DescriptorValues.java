/*
 * Names the three standard CCCD values that setupNotification writes, taken from the platform
 * constants: enable notifications, enable indications, or disable both.
 */
package app.ble;

import android.bluetooth.BluetoothGattDescriptor;

@SuppressWarnings("unused")
public interface DescriptorValues {

    byte[] ENABLE_NOTIFICATION = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;

    byte[] ENABLE_INDICATION = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;

    byte[] DISABLE_NOTIFICATION = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
}
