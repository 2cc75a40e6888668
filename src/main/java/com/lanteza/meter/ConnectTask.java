/*
 * The first deferred connect step, which BleDevice.connect queues: it posts a ConnectGattTask
 * keyed by the device identifier, the key that a successful connect later removes.
 */
package com.lanteza.meter;

import android.bluetooth.BluetoothDevice;

class ConnectTask extends MeterBaseActivity.ActivityRunAction {
    final BleDevice device;
    final BluetoothDevice btDevice;

    ConnectTask(BleDevice device, BluetoothDevice btDevice) {
        this.device = device;
        this.btDevice = btDevice;
    }

    @Override
    void run(MeterBaseActivity activity) {
        AppLog.logFormatted("BTDevice connect", "BTManager.runQueueAdd(), %s, %s", device.getFullName(), BleDevice.typeToString(btDevice.getType()));
        BluetoothManager2.postAction(device.identifier, new ConnectGattTask(this, activity));
    }
}
