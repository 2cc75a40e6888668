package devices;

import android.content.Context;

import app.connection.BtleError;
import app.connection.ConnectionState;
import app.connection.TransportType;
import app.feature.Telemetry;
import app.sensor2.CharacteristicHelper;
import com.ralrevio.connector.packets.Packet;
import discovery.Discovery;
import discovery.DiscoveryCallback;
import sensor.ant.ConnectionParams;
import sensor.ant.ProductType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of every sensor device: it holds the device's params and listener and the helpers that
 * decode its packets and answer for its capabilities.
 */
public abstract class DeviceBase {

	/**
	 * The owner of a device, told of its state, capabilities and errors, and asked to run
	 * discovery for it.
	 */
	public interface DeviceListener {

		void onStateChanged(DeviceBase device, ConnectionState newState);

		void onError(DeviceBase device, String fwVersion, String url);

		void onResult(DeviceBase device, Telemetry.DataType type);

		void onEvent(DeviceBase device, BtleError error);

		boolean supports(TransportType type);

		/** Stops the discovery that openChannel started for this callback. */
		void onSample(DiscoveryCallback callback);

		Discovery openChannel(DiscoveryCallback callback, TransportType... types);

		boolean isDiscovering(TransportType type);
	}

	private final Context context;

	private final ConnectionParams info;

	private final DeviceListener listener;

	/**
	 * One helper per class; a helper registered again replaces the earlier one of its class.
	 */
	protected final Map<Class<? extends CharacteristicHelper>, CharacteristicHelper> helpers = new ConcurrentHashMap<>();

	protected DeviceBase(Context context, ConnectionParams info, DeviceListener listener) {
		this.context = context;
		this.info = info;
		this.listener = listener;
	}

	/** Connects the device. */
	public abstract void stop();

	/** Disconnects the device. */
	public abstract void start();

	public abstract ConnectionState getState();

	protected abstract CharacteristicHelper.HostDevice getFallbackHelper();

	public void logMessage(String message) {
	}

	public Context getContext2() {
		return context;
	}

	public ConnectionParams getInfo() {
		return info;
	}

	protected DeviceListener getListener() {
		return listener;
	}

	protected String getName() {
		return info.getDeviceName();
	}

	public ProductType getConnectionState() {
		return info.getPreferredType();
	}

	protected void registerHelper(CharacteristicHelper helper) {
		helpers.put(helper.getClass(), helper);
		// A new helper is told the current state at once instead of waiting for the next change.
		helper.onConnectionStateChanged(getState());
	}

	public CharacteristicHelper getHelper(Class<? extends CharacteristicHelper> type) {
		return helpers.get(type);
	}

	protected Map<Class<? extends CharacteristicHelper>, CharacteristicHelper> copyHelpers() {
		// A snapshot; later registrations do not show in it.
		return new HashMap<>(helpers);
	}

	public Telemetry findMatch(Telemetry.DataType type) {
		// The map's iteration order is not defined, so if two enabled helpers serve one type,
		// either may answer.
		for (CharacteristicHelper helper : helpers.values()) {
			Telemetry match = helper.isEnabled() ? helper.getCharacteristic(type) : null;
			if (match != null) {
				return match;
			}
		}
		return null;
	}

	public Collection<Telemetry.DataType> getCapabilities() {
		// The set drops types reported by more than one helper; a new list is returned each call.
		Collection<Telemetry.DataType> result = new LinkedHashSet<>();
		for (CharacteristicHelper helper : helpers.values()) {
			result.addAll(helper.getCapabilities());
		}
		return new ArrayList<>(result);
	}

	protected void onPacket2(Packet packet) {
		for (CharacteristicHelper helper : helpers.values()) {
			// Disabled helpers stay registered but get no packets.
			if (helper.isEnabled()) {
				helper.processPacket(packet);
			}
		}
	}

	protected void notifyStateChanged(ConnectionState state) {
		// Helpers are updated before the listener, so the listener sees them already in the new
		// state.
		for (CharacteristicHelper helper : helpers.values()) {
			helper.onConnectionStateChanged(state);
		}
		listener.onStateChanged(this, state);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [" + info + "]";
	}
}
