/*
 * Wraps an Android BluetoothAdapter behind BluetoothAdapterApi and turns platform devices into
 * BluetoothDeviceAndroid wrappers. Each direct call on the wrapped adapter sits in a try/catch
 * that logs, prints the stack trace and returns a neutral value instead: null, false or STATE_OFF.
 * getConnectedDevices works in a chain. It checks isEnabled, then gets the system
 * BluetoothManager, then reads its GATT connection list, and it returns an empty set at the first
 * step that fails.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import app.logging.Logger;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

class BluetoothAdapterAndroid implements BluetoothAdapterApi {

	private static final String TAG = "BluetoothAdapterAndroid";

	private final BluetoothAdapter adapter;

	BluetoothAdapterAndroid(BluetoothAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public BluetoothDeviceApi getDevice(String mAddress) {
		try {
			// If the platform rejects the address string, the call throws here and the method
			// returns null further down instead of passing the exception on.
			BluetoothDevice device = adapter.getRemoteDevice(mAddress);
			if (device == null) {
				return null;
			}
			return new BluetoothDeviceAndroid(device);

		} catch (Exception e) {
			Logger.error(TAG, "getRemoteDevice Exception", e);
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public boolean enable() {
		try {
			return adapter.enable();
		} catch (Exception e) {
			Logger.error(TAG, "enable Exception", e);
			e.printStackTrace();
		}

		return false;
	}

	@Override
	public boolean disable() {
		try {
			return adapter.disable();
		} catch (Exception e) {
			Logger.error(TAG, "disable Exception", e);
			e.printStackTrace();
		}

		return false;
	}

	@Override
	public BleOperation createScanner(Context context, ScanListener settings) {
		return BleScanner.create(context, settings);
	}

	@Override
	public Set<BluetoothDeviceApi> getConnectedDevices(Context context) {

		// This check comes first, so a disabled adapter gives an empty set without the system
		// service being queried.
		if (!isEnabled()) {
			return new HashSet<>();
		}

		BluetoothManager rawManager = getBluetoothManager(context);
		if (rawManager == null) {
			Logger.warn(TAG, "getConnectedGattDevices no rawManager");
			return new HashSet<>();
		}

		// Only GATT-profile connections are listed. Each wrapper's equals and hashCode delegate to
		// the platform device, so the set holds one entry per device.
		final List<BluetoothDevice> devices = rawManager.getConnectedDevices(BluetoothProfile.GATT);
		if (devices == null) {
			return new HashSet<>();
		}

		Set<BluetoothDeviceApi> gatts = new HashSet<>();
		for (BluetoothDevice device : devices) {
			gatts.add(new BluetoothDeviceAndroid(device));
		}
		return gatts;
	}

	public BluetoothManager getBluetoothManager(Context context) {
		return (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
	}

	@Override
	public int getState() {
		try {
			return adapter.getState();
		} catch (Exception e) {
			Logger.error(TAG, "getState Exception", e);
			e.printStackTrace();
		}

		// If the state can't be read, the adapter is reported as off.
		return BluetoothAdapter.STATE_OFF;
	}

	@Override
	public boolean isEnabled() {

		try {
			return adapter.isEnabled();
		} catch (Exception e) {
			Logger.error(TAG, "isEnabled Exception", e);
			e.printStackTrace();
		}

		return false;
	}
}
