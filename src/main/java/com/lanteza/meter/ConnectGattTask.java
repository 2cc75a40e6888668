/*
 * The second deferred connect step: it opens a GATT connection for task.btDevice over the LE
 * transport without auto-connect, and stores the handle in task.device.gatt.
 */
package com.lanteza.meter;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;

class ConnectGattTask implements Runnable {
    final ConnectTask task;
    final MeterBaseActivity activity;

    ConnectGattTask(ConnectTask task, MeterBaseActivity activity) {
        this.task = task;
        this.activity = activity;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void run() {
        AppLog.logFormatted("BTDevice connect", "%s, %s", task.device.getFullName(), BleDevice.typeToString(task.btDevice.getType()));
        task.device.gatt = task.btDevice.connectGatt(activity, false, task.device.gattCallback, BluetoothDevice.TRANSPORT_LE);
    }
}
