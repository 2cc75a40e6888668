/*
 * Wraps a device built by DeviceFactory and relays its callbacks. An inner
 * DeviceBase.DeviceListener forwards state changes to the owning DeviceListener on the calling
 * thread, and fans state, capability and error events out to ConnectionListeners through a
 * main-looper handler. A private StateHolder remembers the last relayed state so that repeated
 * identical states are dropped, while the public state queries read the device directly.
 */
package app.sensor;

import android.content.Context;

import com.ralrevio.crux.track.CruxTrackCfg;

import app.threading.NamedHandler;
import app.logging.TagLogger;
import app.connection.BtleError;
import app.connection.ConnectionState;
import app.connection.TransportType;
import app.feature.Telemetry;
import app.feature.Telemetry.DataType;
import analytics.Analytics;
import devices.DeviceBase;
import devices.DeviceFactory;
import sensor.ant.CapabilityStore;
import sensor.ant.ConnectionParams;
import discovery.Discovery;
import discovery.DiscoveryCallback;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

public final class SensorConnectionImpl implements SensorConnection {

	
	private final TagLogger log;
	
	private final NamedHandler logger;
	
	private final DeviceListener listener;
	
	private final Context context;
	
	private final DeviceBase device;
	
	/**
	 * Copy-on-write, so the posted runnables can iterate while other threads add or remove
	 * listeners; adding the same listener twice keeps one entry.
	 */
	private final CopyOnWriteArraySet<ConnectionListener> listeners = new CopyOnWriteArraySet<SensorConnection.ConnectionListener>();

	public SensorConnectionImpl(
			final Context context, 
			ConnectionParams params, 
			CruxTrackCfg cruxTrackConfig, 
			int accentColor, final DeviceListener listener, 
			ConnectionListener connectionListener) {
		
		// Every ConnectionListener callback is posted through this handler, so they run on the
		// main looper in posting order.
		logger = NamedHandler.createOnMainLooper("SensorConnectionImplem");
		
		log = new TagLogger("SensorConnectionImplem " + params.getDeviceName());
		
		this.context = context;
		
		this.listener = listener;
		
		if (connectionListener != null) {
			addListener(connectionListener);
		}
		
		log.verbose("<<Construct>> Creating device", params);

		// deviceListener is already set here even though it is declared below, because Java runs
		// all field initializers before the constructor body.
		device = DeviceFactory.createDevice(context, params, cruxTrackConfig, accentColor, deviceListener);
		device.stop();
	}

	@Override
	public void disconnect() {
		log.info("disconnect");
		device.start();
		listener.onDisconnectRequested(this);
	}
	
	@Override
	public boolean isConnected(){
		return getDevice().getState() == ConnectionState.CONNECTED;
	}
	
	@Override
	public Telemetry getCapability(DataType type) {
		return getDevice().findMatch(type);
	}

	private final DeviceBase.DeviceListener deviceListener = new DeviceBase.DeviceListener() {
		
		@Override
		public void onStateChanged(final DeviceBase device, final ConnectionState newState) {

			log.debug("<< BaseDevice onDeviceConnectionStateChanged", device, newState);

			boolean runListeners = false;

			// StateHolder starts at DISCONNECTED, so a first DISCONNECTED report from the device
			// is ignored; comparing and updating under one lock means two threads reporting the
			// same state notify only once.
			synchronized (state) {

				if (state.state != newState) {
					log.debug("onDeviceConnectionStateChanged from", state.state, "to", newState);
					state.state = newState;
					runListeners = true;
				}
			}

			if (!runListeners) {
				return;
			}
			
			logger.post(new Runnable() {

				@Override
				public void run() {
					
					for (ConnectionListener dcl : listeners) {
						dcl.onConnectionStateChanged(SensorConnectionImpl.this, newState);
					}
					
					// Clearing runs after the loop, so each listener still receives the
					// disconnected state before it is dropped.
					if (newState.isDisconnected()) {
						log.verbose("onDeviceConnectionStateChanged disconnected, clearing listeners");
						listeners.clear();
					}
				}
			});
			
			// Unlike the posted loop, the owner is told synchronously on the device's calling
			// thread, so it can act before the ConnectionListeners are notified.
			listener.onSensorConnectionStateChanged(SensorConnectionImpl.this, newState);
		}
		@Override
		public void onError(DeviceBase dc, String s1, String s2) {
			log.debug("<< BaseDevice onFirmwareUpdateRequired", s1, s2);
			listener.onFirmwareUpdateRequired(SensorConnectionImpl.this, s1, s2);
		}

		@Override
		public void onResult(DeviceBase dc, final DataType type) {
			log.debug("<< BaseDevice onNewCapabilityDetected", type);

			// Only a type missing from the features collected for this sensor's params is saved
			// through CapabilityStore; listeners are notified whether or not it was new.
			final ConnectionParams params = getSensorInfo();
			final Context ctx = context;

			Collection<DataType> capabilities = params.collectFeatures(ctx);
			if (!capabilities.contains(type)) {
				CapabilityStore.saveCapability(ctx, params, type);
			}

			logger.post(new Runnable() {

				@Override
				public void run() {
					for (ConnectionListener dcl : listeners) {
						dcl.onCapabilityDetected(SensorConnectionImpl.this, type);
					}
				}
			});
		}

		@Override
		public void onEvent(DeviceBase dc, final BtleError error) {
			log.warn("<< BaseDevice onDeviceError", error);
			logger.post(new Runnable() {

				@Override
				public void run() {
					for (ConnectionListener dcl : listeners) {
						dcl.onError(SensorConnectionImpl.this, error);
					}
				}
			});
			// The analytics report runs on the device's calling thread, independently of the
			// posted listener loop.
			Analytics.sendDeviceError(getContext(), getDevice().getConnectionState(), error);
		}

		@Override
		public boolean supports(TransportType type) {
			return listener.supportsSensor(type);
		}

		@Override
		public void onSample(DiscoveryCallback event) {
			listener.onDataEvent(event);
		}

		@Override
		public Discovery openChannel(DiscoveryCallback callback, TransportType... types) {
			return listener.requestData(callback, types);
		}

		@Override
		public boolean isDiscovering(TransportType type) {
			return listener.isDiscovering(type);
		}
	};

	@Override
	public void removeListener(ConnectionListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Reads the features collected from the sensor params with this context, whereas
	 * getSupportedCapabilities asks the device itself.
	 */
	@Override
	public Collection<DataType> getCapabilities() {
		ConnectionParams params = getSensorInfo();
		return params.collectFeatures(getContext());
	}

	public void addListener(ConnectionListener listener) {
		listeners.add(listener);
	}

	@Override
	public DeviceBase getDevice() {
		return device;
	}

	public Context getContext() {
		return context;
	}

	public String getName() {
		ConnectionParams si = getSensorInfo();
		return si.getDeviceName();
	}

	@Override
	public String toString() {
		return "SensorConnection [name=" + getName() + "]";
	}

	@Override
	public ConnectionParams getSensorInfo() {
		return getDevice().getInfo();
	}

	@Override
	public Collection<DataType> getSupportedCapabilities() {
		return getDevice().getCapabilities();
	}
	
	@Override
	public ConnectionState getState() {
		return getDevice().getState();
	}

	/**
	 * Lock and last relayed state for onStateChanged, kept apart from the device's own state,
	 * which isConnected and getState read.
	 */
	private static class StateHolder {
		ConnectionState state;

		StateHolder() {
			state = ConnectionState.DISCONNECTED;
		}
	}

	private final StateHolder state = new StateHolder();

}
