package app.ble;

import android.content.Context;

import java.util.Set;

public interface BluetoothAdapterApi {

	/**
	 * Start the process of enabling the Bluetooth adapter
	 * 
	 * @return boolean
	 */
	public boolean enable();

	/**
	 * Start the process of disabling the Bluetooth adapter
	 * 
	 * @return boolean
	 */
	public boolean disable();

	/**
	 * @return BluetoothDeviceApi
	 */
	public BluetoothDeviceApi getDevice(String mAddress);

	/**
	 * @param context  Context
	 * @param scanner  ScanListener
	 * @return BleOperation
	 */
	public BleOperation createScanner(Context context, ScanListener scanner);

	/**
	 * @return int
	 */
	public int getState();

	/**
	 * @return boolean If the Bluetooth adapter is on
	 */
	public boolean isEnabled();
	
	/**
	 * @return Set of {@link BluetoothDeviceApi}
	 */
	public Set<BluetoothDeviceApi> getConnectedDevices(Context context);

}
