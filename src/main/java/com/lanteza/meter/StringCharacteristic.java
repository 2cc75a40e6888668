/*
 * A BLE characteristic that keeps its value as a string. Each logged value is read as a string
 * from offset 0 of the service's characteristic with the same UUID, and reloading descriptors
 * requests a fresh read. getText returns null until a value has been logged.
 */
package com.lanteza.meter;

import android.bluetooth.BluetoothGattCharacteristic;

final class StringCharacteristic
    extends BleCharacteristic
{
    
    private String text;
    
    StringCharacteristic(BluetoothGattCharacteristic characteristic, GattService service) {
        super(characteristic, service);
    }
    
    @Override
    void logValue(BluetoothGattCharacteristic characteristic) {
        super.logValue(characteristic);
        BluetoothGattCharacteristic gattCharacteristic = getService().getCharacteristicByUuid(getUuid());
        text = gattCharacteristic.getStringValue(0);
    }
    
    @Override
    void reloadDescriptors() {
        super.reloadDescriptors();
        requestRead();
    }
    
    String getText() {
        return text;
    }
}
