package app.ble;

import app.device.CommandQueue;

import java.util.Map;

/**
 * GATT operations keyed by 16-bit characteristic or service codes.
 */
public interface BluetoothGattApi {

	void close();

	void disconnect();

	boolean isConnected();

	void discoverServices();

	boolean isBusy();

	boolean isReady();

	boolean writeCharacteristic(int uuidCode, BleCharacteristic characteristic);
	
	boolean readCharacteristic(int uuidCode, BleCharacteristic characteristic);

	/**
	 * The map goes from characteristic code to the characteristic to enable notifications on.
	 */
	void setNotifications(Map<Integer, BleCharacteristic> notifications);

	boolean isServiceAvailable(int serviceCode);

	/**
	 * The result is a queue status rather than a boolean.
	 */
	CommandQueue.CommandStatus writeWithResponse(int serviceCode, BleCharacteristic characteristic, int value);

}
