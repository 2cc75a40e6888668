/*
 * Wraps a platform BluetoothDevice behind BluetoothDeviceApi and opens GATT connections, which
 * come back as BluetoothGattConnection objects tagged with the caller string. Equality and hashing
 * delegate to the wrapped device, so two wrappers of the same device count as one in sets and
 * maps.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.os.Build;

import app.logging.Logger;
import app.threading.HandlerThreadPoster;

import java.util.Objects;

public class BluetoothDeviceAndroid implements BluetoothDeviceApi {

	private static final String TAG = "BluetoothDeviceAndroid";

	private final BluetoothDevice device;

	public BluetoothDeviceAndroid(BluetoothDevice device) {
		this.device = device;
	}

	@Override
	public int getType() {
		return device.getType();
	}

	@Override
	public String getAddress() {
		try {

			String address = device.getAddress();
			// A missing or unreadable address comes back as an empty string, never as null.
			return address != null ? address : "";

		} catch (Exception e) {
			Logger.error(TAG, "getAddress Exception", e);
			e.printStackTrace();
		}

		return "";
	}

	@Override
	public BluetoothGattApi connectGatt(final Context context, HandlerThreadPoster threadPoster, final BluetoothGattCallback callback, String caller) {

		BluetoothGatt gatt;
		try {

			// The overload that takes a handler needs API level 26 (O). Without a poster, or on
			// older releases, the three-argument call is used, and no handler is passed for the
			// callbacks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && threadPoster != null) {
				
				// Auto-connect is off, so this is a direct connection attempt, and LE 1M is the
				// only PHY requested.
				final boolean autoConnect = false;
				final int transport = BluetoothDevice.TRANSPORT_AUTO;
				final int phy = BluetoothDevice.PHY_LE_1M_MASK;

				// callbacks are delivered on the poster's handler
				gatt = device.connectGatt(context, autoConnect, callback, transport, phy, threadPoster.getHandler());

			} else {

				gatt = device.connectGatt(context, false, callback);

			}

		} catch (Exception e) {

			Logger.error(TAG, "connectGatt Exception", e);

			e.getLocalizedMessage();
			// An exception and a null result both end in a null return, so callers must check
			// before using the connection.
			return null;
		}

		if (gatt == null) {
			Logger.warn(TAG, "connectGatt no gatt");
			return null;
		}

		return new BluetoothGattConnection(gatt, caller);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BluetoothDeviceAndroid other = (BluetoothDeviceAndroid) obj;
		if (!device.equals(other.device))
			return false;
		return true;
	}

	@Override
	public String getName() {
		return device.getName();
	}

	@Override
	public int hashCode() {
		return Objects.hash(device);
	}

	@Override
	public String toString() {
		return "BluetoothDeviceAndroid [" + device.getName() + "]";
	}
}
