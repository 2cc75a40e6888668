/*
 * Keeps the set of live sensor connections for one host, creating at most one SensorConnectionImpl
 * per equal ConnectionParams and removing it once it reports disconnecting or disconnected or asks
 * to disconnect. The store object is both the container and the lock for every access to the set.
 * A single ConnectionEvents instance is shared by all connections; it prunes the set on those
 * events and forwards firmware, data and discovery requests to the DeviceHost.
 */
package app.sensor;

import android.content.Context;

import com.ralrevio.crux.track.CruxTrackCfg;

import app.logging.TagLogger;
import app.connection.ConnectionState;
import app.connection.TransportType;
import sensor.ant.ConnectionParams;
import discovery.Discovery;
import discovery.DiscoveryCallback;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class SensorConnectionSet {


	private final TagLogger log;

	private final DeviceHost delegate;

	private final ConnectionStore store;

	private final Context context;

	private final SensorConnection.DeviceListener listener;

	public SensorConnectionSet(Context context, String hostname, DeviceHost delegate) {
		this.store = new ConnectionStore();
		this.listener = new ConnectionEvents();
		this.context = context;
		this.delegate = delegate;
		this.log = new TagLogger(hostname + "-SensorConnectionSet");
		// The prefix tracks the number of stored connections and is rewritten after each add or
		// successful removal.
		this.log.withPrefix("0");
	}


	/**
	 * Tolerates repeat calls: a connection already gone, for example after disconnectAll, only
	 * logs and leaves the set unchanged.
	 */
	private void removeConnection(SensorConnection dc) {
		synchronized (store) {
			if (store.connections.remove(dc)) {
				log.debug("removeSensorConnection", dc);
				log.withPrefix("" + store.connections.size());
			} else {
				log.info("removeSensorConnection already removed", dc);
			}
		}
	}

	private class ConnectionEvents implements SensorConnection.DeviceListener {
		@Override
		public void onFirmwareUpdateRequired(SensorConnection dc, String fwVersion, String url) {
			log.debug("<< onFirmwareUpdateRequired", fwVersion, url);
			delegate.onFirmwareUpdateRequired(dc, fwVersion, url);
		}

		@Override
		public void onSensorConnectionStateChanged(SensorConnection dc, ConnectionState newState) {
			log.debug("<< SensorConnection onSensorConnectionStateChanged", dc, newState);
			// DISCONNECTING and DISCONNECTED both drop the connection, so a closing connection is
			// no longer returned by findConnection and a new request for the same params creates a
			// fresh one.
			switch (newState) {
			case DISCONNECTED:
				removeConnection(dc);
				break;
			case DISCONNECTING:
				removeConnection(dc);
				break;
			default:
				break;
			}
		}

		@Override
		public void onDisconnectRequested(SensorConnection dc) {
			log.debug("<< onDeviceDisconnectRequested", dc);
			removeConnection(dc);
		}

		@Override
		public void onDataEvent(DiscoveryCallback event) {
			delegate.onDataEvent(event);
		}

		@Override
		public Discovery requestData(DiscoveryCallback callback, TransportType... types) {
			return delegate.requestData(callback, types);
		}

		@Override
		public boolean supportsSensor(TransportType type) {
			return delegate.supportsSensor(type);
		}

		@Override
		public boolean isDiscovering(TransportType type) {
			return delegate.isDiscovering(type);
		}
	};

	private static class ConnectionStore {
		final Set<SensorConnection> connections = new HashSet<SensorConnection>();
	}

	public void disconnectAll() {
		log.debug("disconnectAll");
		final Collection<SensorConnection> connections;
		synchronized (store) {
			// Snapshot and clear under the lock, then disconnect outside it; each disconnect calls
			// back into onDisconnectRequested, which then finds the connection already removed.
			connections = new HashSet<SensorConnection>(store.connections);
			store.connections.clear();
		}

		for (SensorConnection sc : connections) {
			sc.disconnect();
		}

		log.withPrefix("0");
	}

	/**
	 * Linear scan over a snapshot, matched by ConnectionParams.equals; returns null when nothing
	 * matches.
	 */
	public SensorConnection findConnection(ConnectionParams sensorInfo) {
		for (SensorConnection sc : getConnections()) {
			ConnectionParams si = sc.getSensorInfo();

			if (si.equals(sensorInfo)) {
				return sc;
			}
		}
		return null;
	}


	public Collection<SensorConnection> getConnections() {
		final Collection<SensorConnection> result;

		synchronized (store) {
			// Returns a copy, so callers can iterate while connections are added or removed.
			result = new HashSet<SensorConnection>(store.connections);
		}

		return result;
	}

	public SensorConnection requestConnection(ConnectionParams params,
			CruxTrackCfg cruxTrackConfig,
			int accentColor,
			SensorConnection.ConnectionListener connectionListener) {

		final SensorConnection sensorConnection;
		final Context ctx = context;

		log.info("requestSensorConnection", params);

		// Lookup and insert share one lock hold, so concurrent requests with equal params get the
		// same connection; findConnection locks store again, which Java allows because monitors
		// are reentrant.
		synchronized (store) {

			sensorConnection = findConnection(params);

			if (sensorConnection == null) {
				log.info("requestSensorConnection not found, creating");
				SensorConnection created = new SensorConnectionImpl(ctx,
						params, cruxTrackConfig, accentColor, listener,
						connectionListener);
				store.connections.add(created);
				log.withPrefix("" + store.connections.size());
				return created;
			} else {
				log.info("requestSensorConnection already exists", sensorConnection);
				// An existing connection is returned as is; the passed connectionListener, config
				// and color are not applied to it.
				return sensorConnection;
			}
		}
	}

	public interface DeviceHost {

		public void onFirmwareUpdateRequired(SensorConnection dc, String currentFwVersion, String url);

		public void onDataEvent(DiscoveryCallback event);

		public Discovery requestData(DiscoveryCallback callback, TransportType... types);

		public boolean supportsSensor(TransportType type);

		public boolean isDiscovering(TransportType type);
	}

}
