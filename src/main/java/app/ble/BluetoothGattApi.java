/*
 * GATT connection operations: disconnect, close, refresh, service discovery, RSSI and MTU
 * requests, characteristic reads and writes keyed by an int UUID code, and notification setup.
 */
package app.ble;

import app.device.CommandQueue;

import java.util.Map;

public interface BluetoothGattApi {

	void close();

	void disconnect();

	boolean discoverServices();

	void setPreferredPhy1M();

	boolean refresh();

	boolean readRemoteRssi();

	boolean writeCharacteristic(int uuidCode, BleCharacteristic characteristic);
	
	boolean readCharacteristic(int uuidCode, BleCharacteristic characteristic);

	void populateCharacteristics(Map<Integer, BleCharacteristic> notifications);

	boolean requestMtu(int mtu);

	CommandQueue.CommandStatus setupNotification(int characteristicId, BleCharacteristic characteristic, int writeType);

}
