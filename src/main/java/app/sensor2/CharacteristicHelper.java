package app.sensor2;

import app.connection.ConnectionState;
import app.feature.Telemetry;
import app.logging.Logger;
import app.threading.NamedHandler;
import sensor.ant.ProductType;

import com.ralrevio.connector.packets.Packet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

/**
 * Base class for characteristic helper classes. It is responsible for notifying on the main looper. It also includes
 * access to non-dynamic properties of the device as defined in the interface.
 */
public abstract class CharacteristicHelper implements Telemetry {

    private final CharacteristicState state = new CharacteristicState();

	protected final NamedHandler      handler;

	private final HostDevice          host;

	public CharacteristicHelper(HostDevice host) {
		// All listener and capability notifications go through this main-looper handler.
		this.handler = NamedHandler.createOnMainLooper("CharacteristicHelper");
		this.host = host;
	}

	protected HostDevice getHost() {
		return host;
	}

	/**
	 * @return {@code true} if this helper is enabled.
	 */
	public boolean isEnabled() {
		// Reads and writes of the enabled flag and capability set share one lock on the state
		// object.
		synchronized (state) {
			return state.enabled;
		}
	}

	/**
	 * Dispatches a connection state change to the matching callbacks.
	 * 
	 */
	public final void onConnectionStateChanged(ConnectionState state) {
		// Every state except CONNECTED calls onStateChanging first, then the specific callback.
		switch (state) {
		case CONNECTED:
			onConnected();
			break;
		case CONNECTING:
			onStateChanging();
			onConnecting();
			break;
		case DISCONNECTED:
			onStateChanging();
			onDisconnected();
			// Listeners are dropped both when disconnecting starts and when disconnected, so no
			// events reach them after the link goes down.
			clearListeners();
			break;
		case DISCONNECTING:
			onStateChanging();
			onDisconnecting();
			clearListeners();
			break;
		default:
			break;
		}
	}

	private final class CharacteristicState {
		final Set<DataType> capabilities = EnumSet.noneOf(DataType.class);
		boolean             enabled      = true;

	}

	/**
	 * Called when the device is connected.
	 * 
	 */
	protected void onConnected() {

	}

	/**
	 * Called when the device starts connecting.
	 * 
	 */
	protected void onConnecting() {

	}

	/**
	 * Called when the device is disconnected.
	 * 
	 */
	protected void onDisconnected() {

	}

	/**
     * Called when the device starts disconnecting.
     * 
     */
	protected void onDisconnecting() {

	}

	/**
	 * Called on every state change other than {@link ConnectionState#CONNECTED}.
	 * 
	 */
	protected void onStateChanging() {

	}

    protected boolean registerCapability(final DataType capability) {
        synchronized (state) {
            // Registering again is a no-op returning false, so the host is told of each capability
            // once per helper.
            if (state.capabilities.contains(capability)) {
                return false;
			}
            state.capabilities.add(capability);
            Logger.info("CharacteristicHelper", "registerCapability", capability.name());
            // The host is notified on the handler thread, after the lock is released.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    getHost().notifyCapability(capability);
                }
            });
            return true;
		}
	}

    public void disable() {
        boolean notify;
        synchronized (state) {
            // Logging only when the flag actually changes keeps repeated disable calls quiet.
            notify = state.enabled;
            state.enabled = false;
        }
        if (notify) Logger.info("CharacteristicHelper", "disable", toString());
    }

    public void enable() {
        boolean notify;
        synchronized (state) {
            notify = state.enabled;
            state.enabled = true;
        }
        if (!notify) Logger.info("CharacteristicHelper", "enable", toString());
    }

    public Telemetry getCharacteristic(DataType type) {
        synchronized (state) {
            // Returns this helper itself when the type is registered, otherwise null.
            if (state.capabilities.contains(type)) {
                return this;
            }
        }
        return null;
    }

    public Collection<DataType> getCapabilities() {
        synchronized (state) {
            // A copy is returned so callers can iterate without holding the lock.
            return new ArrayList<DataType>(state.capabilities);
        }
    }

    protected abstract void clearListeners();
    
	public abstract void processPacket(Packet packet);

	@Override
	public String toString() {
		return "CharacteristicHelper [" + "]";
	}

    public interface HostDevice {

        void notifyCapability(DataType capability);

        ProductType getConnectionState();

        boolean isConnected();

        Telemetry findMatch(DataType dataType);

    }

}
