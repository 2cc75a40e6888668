/*
 * Device abstraction with type, address, name and a GATT connect call. It redeclares equals and
 * hashCode so that implementations define device identity.
 */
package app.ble;

import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

import app.threading.HandlerThreadPoster;

public interface BluetoothDeviceApi {

	int getType();

	BluetoothGattApi connectGatt(Context context, HandlerThreadPoster threadPoster, BluetoothGattCallback callback, String caller);

	public String getAddress();
	
	@Override
	public boolean equals(Object obj);
	
	@Override
	public int hashCode();

	public String getName();
}
