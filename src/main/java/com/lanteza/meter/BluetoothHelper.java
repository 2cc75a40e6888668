package com.lanteza.meter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Access to the device's Bluetooth adapter and its LE scanner.
 */
final class BluetoothHelper {

    private BluetoothHelper() {
    }

    /**
     * Null when the device has no Bluetooth.
     */
    static BluetoothAdapter getAdapter() {
        Context context = MeterApplication.getContext();
        // A missing context or service gives null rather than throwing, so callers only need to
        // test the result.
        BluetoothManager manager = context != null ? (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE) : null;
        return manager != null ? manager.getAdapter() : null;
    }

    /**
     * Null while Bluetooth is off.
     */
    static BluetoothLeScanner getScanner() {
        BluetoothAdapter adapter = getAdapter();
        return adapter != null ? adapter.getBluetoothLeScanner() : null;
    }

    /**
     * True when the device supports Bluetooth LE.
     */
    static boolean isSupported() {
        Context context = MeterApplication.getContext();
        // Both must hold: the LE feature flag and an adapter from the manager.
        return context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) && getAdapter() != null;
    }

    /**
     * Lint's permission check is silenced here; the caller must already hold the Bluetooth
     * permission this call needs.
     */
    @SuppressLint("MissingPermission")
    static boolean isEnabled() {
        BluetoothAdapter adapter = getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * True when LE scanning can be used now: supported and switched on.
     */
    static boolean isAvailable() {
        return isSupported() && isEnabled();
    }

    /**
     * Asks the user to switch Bluetooth on.
     */
    @SuppressLint("MissingPermission")
    static void requestEnable(Activity activity) {
        if (getAdapter() != null) {
            // Started without asking for a result, so no answer comes back; check isEnabled again
            // once the user returns.
            activity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        }
    }
}
