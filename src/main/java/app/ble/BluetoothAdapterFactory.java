/*
 * Supplies the BluetoothAdapterApi for the process. The first call that finds a platform default
 * adapter wraps it and caches it in a static field, and later calls return that cached wrapper. If
 * the device has no Bluetooth adapter, a shared no-op adapter is returned and nothing is cached,
 * so each later call asks the platform again. The no-op adapter reports off, not enabled and no
 * devices. Its scanner is an operation that does nothing and reports HARDWARE_NOT_SUPPORTED.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import app.logging.Logger;
import discovery.Discovery;

import java.util.HashSet;
import java.util.Set;

public class BluetoothAdapterFactory {

	private static final BluetoothAdapterApi NULL_ADAPTER = new BluetoothAdapterApi() {

		@Override
		public BluetoothDeviceApi getDevice(String mAddress) {
			return null;
		}

		@Override
		public BleOperation createScanner(Context context, ScanListener scanner) {
			// NULL_STATE is declared further down. Reading it inside this method body is allowed
			// because the method only runs after the class has been initialised.
			return NULL_STATE;
		}

		@Override
		public int getState() {
			return BluetoothAdapter.STATE_OFF;
		}

		@Override
		public boolean enable() {
			return false;
		}

		@Override
		public boolean disable() {
			return false;
		}

		@Override
		public boolean isEnabled() {
			return false;
		}

		@Override
		public Set<BluetoothDeviceApi> getConnectedDevices(Context context) {
			return new HashSet<>();
		}
	};

	private static final BleOperation NULL_STATE = new BleOperation() {

		@Override
		public void execute() {
			// take no action
		}

		@Override
		public Discovery.ResultCode getStatus() {
			return Discovery.ResultCode.HARDWARE_NOT_SUPPORTED;
		}

	};

	/**
	 * Its getters return null, 0 or false, and its setters ignore their arguments.
	 */
	private static final BleCharacteristic NULL_CHARACTERISTIC = new BleCharacteristic() {

		@Override
		public byte[] getValue() {
			return null;
		}

		@Override
		public int getProperties() {
			return 0;
		}

		@Override
		public int getCharacteristicId() {
			return 0;
		}

		@Override
		public boolean isReadable() {
			return false;
		}

		@Override
		public boolean setValue(byte[] value) {
			return false;
		}

		@Override
		public void setWriteType(int writeType) {
			// doing nothing
		}
	};

	private static BluetoothAdapterApi adapter = null;

	public static BluetoothAdapterApi getAdapter() {

		if (adapter != null) {
			return adapter;
		}

		// This point is reached on every call until a platform adapter has been found and cached.
		BluetoothAdapter rawAdapter = BluetoothAdapter.getDefaultAdapter();

		if (rawAdapter == null) {
			Logger.warn("BluetoothAdapterFactory", "getDefaultAdapter no android.bluetooth.BluetoothAdapter");
			return NULL_ADAPTER;
		}

		Logger.debug("BluetoothAdapterFactory", "getDefaultAdapter creating android.bluetooth.BluetoothAdapter");
		adapter = new BluetoothAdapterAndroid(rawAdapter);
		return adapter;
	}

}
