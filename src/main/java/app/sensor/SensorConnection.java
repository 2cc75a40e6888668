/*
 * Defines the contract for one sensor connection and its two callback interfaces.
 * ConnectionListener receives state, capability and error events from a connection. DeviceListener
 * is the owner-side hook a connection uses to report state changes and disconnect requests, and to
 * ask about transport support and data discovery.
 */
package app.sensor;

import app.connection.BtleError;
import app.connection.ConnectionState;
import app.connection.TransportType;
import app.feature.Telemetry;
import app.feature.Telemetry.DataType;
import devices.DeviceBase;
import sensor.ant.ConnectionParams;
import discovery.Discovery;
import discovery.DiscoveryCallback;

import java.util.Collection;

public interface SensorConnection {

	public interface ConnectionListener {
		void onConnectionStateChanged(SensorConnection dc, ConnectionState newState);

		void onCapabilityDetected(SensorConnection dc, DataType type);

		void onError(SensorConnection dc, BtleError error);
	}

	/**
	 * Implemented by the object that owns connections; each callback that takes a SensorConnection
	 * names the connection it concerns, so one implementation can serve several connections.
	 */
	public interface DeviceListener {

		public void onSensorConnectionStateChanged(SensorConnection dc, ConnectionState newState);

		public void onDisconnectRequested(SensorConnection dc);

		public boolean supportsSensor(TransportType type);

		public void onFirmwareUpdateRequired(SensorConnection sensorConnection, String fwVersion, String url);

		public void onDataEvent(DiscoveryCallback event);

		public Discovery requestData(DiscoveryCallback callback, TransportType... types);

		public boolean isDiscovering(TransportType type);
	}
	
	boolean isConnected();

	Telemetry getCapability(DataType capability);

	DeviceBase getDevice();

	ConnectionParams getSensorInfo();

	Collection<DataType> getCapabilities();

	Collection<DataType> getSupportedCapabilities();
	
	ConnectionState getState();
	
	public void disconnect();

	public void removeListener(ConnectionListener listener);
	
}
