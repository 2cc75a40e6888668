package app.ble.gatt;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import app.ble.BleCharacteristic;
import app.ble.BluetoothAdapterUtils;
import app.ble.BluetoothDeviceApi;
import app.ble.BluetoothGattApi;
import app.ble.BtleCharacteristicType;
import app.ble.WriteTypeNames;
import app.connection.BtleError;
import app.connection.ConnectionState;
import app.device.CommandQueue;
import app.device.PartialWakeLock;
import discovery.Discovery;
import discovery.DiscoveryCallback;
import app.logging.Logger;
import app.logging.StringFormats;
import collections.ArrayQueue;
import app.threading.HandlerThreadPoster;
import app.threading.NamedHandler;
import app.threading.RunnablePoller;
import sensor.ant.BtleConnectionParams;
import sensor.ant.ConnectionParams;
import sensor.ant.ProductType;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A class that connects to a single Bluetooth Low Energy (BTLE) Device.
 * Implements a state machine and provides an API for connection and commands.
 */
public class BtleGattStateMachine
{
	// Inner class to hold members used by polling timer, all must be synchronized
	class SharedState
	{
		GattState state;			// Current state machine state, must synchronize on shared
		boolean charChangeImminent; // A characteristic change is imminent
		int recoveryThreshold;		// Number of polls to wait after recovering before retry
		int mtu;					// The negotiated maximal transmission unit size, 0 for unknown

		private SharedState()
		{
			this.state = new NullState();
			this.charChangeImminent = false;
			this.recoveryThreshold = 6;
			this.mtu = 0;
		}
	}
	
	// Interface to the environment functions used by this state machine
	public interface GattEnvironment {
		// Gets the Android Context for this environment.
		Context getContext();

		// Starts Bluetooth LE discovery scanning for a device with certain criteria.
		Discovery startDiscovery(DiscoveryCallback listener);

		// Stops Bluetooth LE discovery scanning for a device with certain criteria.
		void stopDiscovery(DiscoveryCallback listener);

		// Gets a cache object of discovered device profiles
		ProductType getDiscoveryCache();

		// Gets a value indicating that a discovery is in progress
		boolean isDiscovering();

		// Callback when the connection state changes
		void onStateChanged(ConnectionState currentState);

		// Callback for reporting the duration connected for every second elapsed
		void reportConnectedSeconds(long connectedSeconds);

		// Callback when a characteristic has changed
		void onCharacteristicChanged(int uCharNum, byte[] fullResponse);

		// Callback when a characteristic has been read (or failed to read)
		void onCharacteristicRead(boolean success, int uCharNum, byte[] fullResponse);

		// Callback for reading all the characteristics after discovery.
		void onCharacteristicsDiscovered(Set<Integer> characteristicNames);

		// Callback for reading RSSI after connection.
		void onRssiRead(int rssiDbm);

		// Callback after writing a characteristic has completed.
		void onWriteComplete(boolean success, int uCharNum);

		// Callback for writing the CCC.
		void onDescriptorWritten(boolean success, int uCharNum);

		// Callback that connection to BTLE device has failed
		void onConnectionFailure(BtleError error);
	}
	
	// Values used at various points of the FSM to control timing
	private static final int DISCOVERY_LISTEN_SECONDS = 10;
	private static final int STOP_DISCOVERY_SECONDS = 10;
	private static final int CONNECT_GATT_TIMEOUT_SECONDS = 60;
	private static final int DISCOVER_TIMEOUT_SECONDS = 20;
	private static final int MTU_TIMEOUT_SECONDS = 30;
	private static final int POLL_INTERVAL_MILLISEC = 1000;
	private static final int CMD_TIMEOUT_MILLISECONDS = 20 * 1000;

	// Static FIFO queue.
	// When more than one device is trying to connect, only the first queued is allowed to proceed.
	// If a device disconnects for any reason, it must be removed from this queue.
	private static final ArrayQueue<BluetoothDeviceApi> connectQueue = new ArrayQueue<>();

	// Enumeration of the all possible state transition events
	//----------------------------------------------------------------------------------------------
	private enum GattEvent
	{
		GATT_CONNECTED,
		GATT_DISCONNECTED,
		POLL,
		REQUEST_CONNECT,
		REQUEST_DISCONNECT,
		REQUEST_INTERRUPT,
		REQUEST_READ_RSSI,
		STATE_ENTRY,
		GATT_SERVICES_DISCOVERED,
		GATT_MTU_RSP_RCVD,
		DISCOVERY_RESULT_RCVD
	}

	// Abstract State class for handling poll timer, must understand the difference between
	// Paused and Disconnected states
	//----------------------------------------------------------------------------------------------
	abstract class GattState
	{
		private int ticks;				// Executed once per second, count of onEvent(POLL) calls
		abstract ConnectionState getStateType();
		abstract boolean isActive();  // See PartialWakeLock.setHeld()

		GattState() { ticks = 0; }	// Reset polling timer to zero
		Map<Integer, BleCharacteristic> getCharacteristics() { return new HashMap<>(); }
		BleCharacteristic getCharacteristic(int uuid) { return null; }
		BluetoothGattApi getGatt() { return null; }
		void onEvent(GattEvent event, Object... parms)
		{
			if ( event != GattEvent.POLL )
				Logger.logTransition(tag, "<< handleEvent", event, "in", this);
		}

		final boolean isConnectedState() { return getStateType().isConnected(); }
		final boolean isPollPaused() { return getStateType().isDisconnected(); }
		long tick() { return ++ticks; }
	}

	// Initial state, before any connect request
	private class NullState extends GattState
	{
		@Override
		ConnectionState getStateType() { return ConnectionState.DISCONNECTED; }
		@Override
		boolean isActive() { return false; }

		@Override
		public String toString() { return "NULL"; }

		@Override
		void onEvent(GattEvent event, Object... parms)
		{
			super.onEvent(event, parms);
			switch ( event )
			{
				case POLL:
					tick();
					break;
				case REQUEST_CONNECT:
					gotoState(new WaitConnectState());
					break;
				case GATT_CONNECTED:
				case GATT_DISCONNECTED:
				case GATT_SERVICES_DISCOVERED:
				case GATT_MTU_RSP_RCVD:
				case REQUEST_DISCONNECT:
				case REQUEST_INTERRUPT:
				case REQUEST_READ_RSSI:
					Logger.logAssert("Unexpected event " + event + " in " + this);
					break;
				case STATE_ENTRY:
				case DISCOVERY_RESULT_RCVD:
					break;
				default:
					Logger.logAssert(event);
					break;
			}
		}
	}

	// Waiting for discovery and for this device to be first in the connect queue
	private class WaitConnectState extends GattState
	{
		int discoveryCount = 0;
		@Override
		ConnectionState getStateType() { return ConnectionState.CONNECTING; }
		@Override
		boolean isActive() { return true; }

		@Override
		public String toString() { return "WAIT_CONNECT"; }

		@Override
		void onEvent(GattEvent event, Object... parms)
		{
			super.onEvent(event, parms);
			switch ( event )
			{
				case POLL: {
					int timeoutSecs = DISCOVERY_LISTEN_SECONDS;
					long ticks = tick();

					// CASE Radio has been turned off
					if ( !BluetoothAdapterUtils.isBluetoothEnabled() )
					{
						Logger.logWarning(tag, "handleEvent POLL Bluetooth not enabled");
						return ;
					}
					
					// CASE Still waiting to stop discovery
					if ( settings.isAutoConnect() )
					{
						// With auto-connect the state waits up to 10 polls for a discovery result,
						// then for discovery to stop. After the limit it goes on to the queue
						// check anyway.
						if ( this.discoveryCount == 0 && ticks < timeoutSecs )
						{
							Logger.logDebug(tag, "handleEvent waiting discovery result");
							return;
						}
						if ( host.isDiscovering() && ticks < timeoutSecs )
						{
							Logger.logDebug(tag, "handleEvent waiting discovery to stop");
							return;
						}
					}
					
					// CASE Radio is enabled, device is discovered, waiting for connect queue
					synchronized (connectQueue)
					{
						BluetoothDeviceApi dev = connectQueue.getFirst();
						// An empty queue only logs a warning and then connects; it does not block.
						if ( dev == null )
							Logger.logWarning(tag, "handleEvent unexpected empty connect queue");
						else
						if ( !dev.equals(device) )
						{
							String devName = dev.getName();
							Logger.logValues(tag, "handleEvent waiting for", devName, "to connect");
							return;
						}
					}
					
					// CASE Device is first priority for connection, radio is enabled, waiting on discovery
					// CASE Device has been discovered and now is first in connection queue
					gotoState(new ConnectingState());
				}	break;
				case REQUEST_DISCONNECT:
					gotoState(new DisconnectedState(null));
					break;
				case DISCOVERY_RESULT_RCVD:
					this.discoveryCount++;
					break;
				case REQUEST_CONNECT:
				case GATT_CONNECTED:
				case GATT_DISCONNECTED:
				case GATT_SERVICES_DISCOVERED:
				case GATT_MTU_RSP_RCVD:
				case REQUEST_INTERRUPT:
				case REQUEST_READ_RSSI:
					Logger.logUnexpected(tag, "Unexpected event", event, "in", this);
					break;
				case STATE_ENTRY:
					// Removing the device first keeps at most one entry per device. Re-adding it
					// puts it behind every device already waiting.
					synchronized (connectQueue)
					{
						connectQueue.removeAll(device);
						connectQueue.add(device);	// Put this device last in the connect queue
					}
					boolean isDiscoveryRequired = settings.isAutoConnect();
					Logger.logDebug(tag, "handleEvent btlePreDiscoveryRequired=" + isDiscoveryRequired);
					if ( isDiscoveryRequired )
						postStartDiscovery();
					break;
				default:
					Logger.logAssert(event);
					break;
			}
		}
	}
	
	// Attempting GATT connect
	private class ConnectingState extends GattState
	{
		final AtomicReference<BluetoothGattApi> pendingGatt = new AtomicReference<>();

		@Override
		ConnectionState getStateType() { return ConnectionState.CONNECTING; }
		@Override
		boolean isActive() { return true; };

		@Override
		public String toString() { return "CONNECTING"; }

		@Override
		void onEvent(GattEvent event, Object... parms)
		{
			super.onEvent(event, parms);
			switch ( event )
			{
				case GATT_CONNECTED: {
					BluetoothGattApi gatt;
					synchronized (this.pendingGatt)
					{
						gatt = this.pendingGatt.get();
					}
					if ( gatt == null )
					{
						Logger.logWarning(tag, "handleEvent no gatt");
						gotoState(new RecoveringState(null, BtleError.BTLE_DISCOVER_SERVICES_FAILURE));
					}
					else
					{
						boolean amRequestingMTU = mtuRequested.get();
						Logger.logDebug(tag, "handleEvent requestMtu=" + amRequestingMTU);
						if (amRequestingMTU)
							gotoState(new RequestMtuState(gatt));
						else
							gotoState(new DiscoveringState(gatt));
					}
				}	break;
				case POLL: {
					if ( !BluetoothAdapterUtils.isBluetoothEnabled() )
					{
						Logger.logWarning(tag, "handleEvent Bluetooth is off");
						gotoState(new RecoveringState(null, BtleError.BTLE_DISABLED));
						break;
					}
					long ticks = tick();

					// Release the connect queue after 10 polls so other devices may proceed
					if ( ticks == (CONNECT_GATT_TIMEOUT_SECONDS/6) )
					{
						synchronized (connectQueue)
						{
							Logger.logVerbose(tag, "handleEvent releasing connect lock");
							connectQueue.removeAll(device);
						}
					} else
					if ( ticks >= CONNECT_GATT_TIMEOUT_SECONDS )
					{
						Logger.logWarning(tag, "handleEvent TIMEOUT");
						gotoState(new RecoveringState(this.pendingGatt.get(), BtleError.BTLE_CONNECT_GATT_TIMEOUT));
					}
					else
					if ( (ticks % 5) == 0 )
					{
						Logger.logDebug(tag, "handleEvent still connecting...");
					}
				}	break;
				case REQUEST_DISCONNECT:
					gotoState(new DisconnectingState(this.pendingGatt.get()));
					break;
				case REQUEST_INTERRUPT:
					gotoState(new RecoveringState(this.pendingGatt.get(), BtleError.BTLE_INTERUPTED));
					break;
				case GATT_DISCONNECTED: {
					BluetoothGattApi gatt;
					synchronized (this.pendingGatt)
					{
						gatt = this.pendingGatt.get();
					}
					gotoState(new RecoveringState(gatt, BtleError.BTLE_CONNECT_GATT_FAILURE));
				}	break;
				case GATT_SERVICES_DISCOVERED:
				case GATT_MTU_RSP_RCVD:
				case REQUEST_CONNECT:
				case REQUEST_READ_RSSI:
					Logger.logUnexpected(tag, "Unexpected event", event, "in", this);
					break;
				case DISCOVERY_RESULT_RCVD:
					break;
				case STATE_ENTRY: {
					BluetoothGattApi gatt;
					// The GATT is stored under the pendingGatt lock so that a GATT_CONNECTED
					// callback arriving early sees the connection or waits for it.
					synchronized ( this.pendingGatt )
					{
						BluetoothDeviceApi btDev = device;
						Context con = host.getContext();
						gatt = btDev.connectGatt(con, setValueThread, gattCallback, nameNoSpaces);
						pendingGatt.set(gatt);
					}
					if ( gatt != null )
						Logger.logDebug(tag, ">> GATT connect OK");
					else
					{
						Logger.logWarning(tag, ">> GATT connect FAILED");
						gotoState(new RecoveringState(null, BtleError.BTLE_CONNECT_GATT_FAILURE));
					}
				}	break;
				default:
					Logger.logAssert(event);
					break;
			}
		}
	}
	
	// Requesting Maximum Transmission Unit size before proceeding
	private class RequestMtuState extends GattState
	{
		final BluetoothGattApi gatt;

		@Override
		ConnectionState getStateType() { return ConnectionState.CONNECTING; }
		@Override
		boolean isActive() { return true; };

		@Override
		public String toString() { return "REQUEST_MTU"; }

		RequestMtuState(BluetoothGattApi gatt) { super(); this.gatt = gatt; }
		@SuppressLint("ObsoleteSdkInt")
		@Override
		void onEvent(GattEvent event, Object... parms)
		{
			super.onEvent(event, parms);
			switch ( event )
			{
				case GATT_CONNECTED:
				case GATT_SERVICES_DISCOVERED:
				case REQUEST_CONNECT:
				case REQUEST_READ_RSSI:
					Logger.logUnexpected(tag, "Unexpected event", event, "in", this);
					break;
				case GATT_DISCONNECTED:
					gotoState(new RecoveringState(this.gatt, BtleError.BTLE_CONNECTION_LOST));
					break;
				case GATT_MTU_RSP_RCVD:
					gotoState(new DiscoveringState(this.gatt));
					break;
				case POLL: {
					long ticks = tick();
					// With no MTU response within 30 polls, discovery still proceeds instead of
					// failing.
					if ( ticks >= MTU_TIMEOUT_SECONDS )
					{
						Logger.logWarning(tag, "handleEvent TIMEOUT");
						gotoState(new DiscoveringState(this.gatt));
					}
					else
					if ( (ticks % 5) == 0 )
					{
						Logger.logDebug(tag, "handleEvent still requesting mtu...");
					}
				}	break;
				case REQUEST_DISCONNECT:
					gotoState(new DisconnectingState(this.gatt));
					break;
				case REQUEST_INTERRUPT:
					gotoState(new RecoveringState(this.gatt, BtleError.BTLE_INTERUPTED));
					break;
				case STATE_ENTRY:
					// Skips waiting for an MTU response when the request for an MTU of 0x0200
					// is not sent.
					if ( !gatt.requestMtu(0x0200) )
					{
						gotoState(new DiscoveringState(this.gatt));
					}
					break;
				case DISCOVERY_RESULT_RCVD:
					break;
				default:
					Logger.logAssert(event);
					break;
			}
		}
	}

	// Discovering GATT characteristics and possible services
	private class DiscoveringState extends GattState
	{
		final Map<Integer, BleCharacteristic> characteristics = new HashMap<>();
		final BluetoothGattApi gatt;

		@Override
		Map<Integer, BleCharacteristic> getCharacteristics()
		{ synchronized(this.characteristics)
			{ return this.characteristics.isEmpty() ? new HashMap<>() : new HashMap<>(this.characteristics); }
		}
		@Override
		BleCharacteristic getCharacteristic(int uuid)
		{ synchronized(this.characteristics) { return this.characteristics.get(uuid); } }
		@Override
		BluetoothGattApi getGatt()
		{ synchronized(this.characteristics) { return this.characteristics.isEmpty() ? null : this.gatt; } }

		@Override
		ConnectionState getStateType() { return ConnectionState.CONNECTING; }
		@Override
		boolean isActive() { return true; };

		@Override
		public String toString() { return "DISCOVERING"; }

		DiscoveringState(BluetoothGattApi gatt) { super(); this.gatt = gatt; }

		@Override
		void onEvent(GattEvent event, Object... parms)
		{
			super.onEvent(event, parms);
			switch ( event )
			{
				case GATT_CONNECTED:
				case GATT_MTU_RSP_RCVD:
				case REQUEST_CONNECT:
				case REQUEST_READ_RSSI:
					Logger.logUnexpected(tag, "Unexpected event", event, "in", this);
					break;
				case DISCOVERY_RESULT_RCVD:
					break;

				case GATT_SERVICES_DISCOVERED: {
					// PRECONDITION: parms[0] is the Boolean success flag passed by
					// onServicesReady.
					boolean isDiscovered = (Boolean)parms[0];
					if ( isDiscovered )
					{
						synchronized (this.characteristics)
						{
							gatt.populateCharacteristics(this.characteristics);		// Enable notifications for all characteristic that support them
						}						
						int nCharacteristics = this.characteristics.size();
						if ( nCharacteristics > 0 )
						{
							Logger.logValues(tag, "handleEvent",nCharacteristics,"characteristics found");
							setupCharacteristics();
							// Pass a copy of the characteristic set on to the environment
							host.onCharacteristicsDiscovered(new HashSet<>(this.characteristics.keySet()));
						}
						gotoState(new ConnectedState(this.gatt, this.characteristics));
					}
					else
					{
						gotoState(new RecoveringState(this.gatt, BtleError.BTLE_DISCOVER_SERVICES_FAILURE));
					}
				}	break;
				
				case POLL: {
					long ticks = tick();
					if ( ticks >= DISCOVER_TIMEOUT_SECONDS )
					{
						Logger.logWarning(tag, "handleEvent TIMEOUT");
						gotoState(new RecoveringState(this.gatt, BtleError.BTLE_DISCOVER_SERVICES_TIMEOUT));
					}
					else
					if ( (ticks % 5) == 0 )
					{
						Logger.logDebug(tag, "handleEvent still discovering...");
					}
				}	break;
				
				// CASE Disconnected before even connected
				case GATT_DISCONNECTED:
					gotoState(new RecoveringState(this.gatt, BtleError.BTLE_CONNECTION_LOST));
					break;
				case REQUEST_DISCONNECT:
					gotoState(new DisconnectingState(this.gatt));
					break;
				case REQUEST_INTERRUPT:
					gotoState(new RecoveringState(this.gatt, BtleError.BTLE_INTERUPTED));
					break;
				// The map may already be filled on entry; if so the state goes straight to
				// connected without waiting for the discovery callback.
				case STATE_ENTRY: {
					synchronized (this.characteristics)
					{
						gatt.populateCharacteristics(this.characteristics);	// Enable notifications for all characteristic that support them
					}
					int nCharacteristics = this.characteristics.size();
					if ( nCharacteristics > 0 )
					{
						Logger.logValues(tag, "handleEvent",nCharacteristics, "characteristics found");
						setupCharacteristics();
						// Pass a copy of the characteristic set on to the environment
						host.onCharacteristicsDiscovered(new HashSet<>(this.characteristics.keySet()));
						gotoState(new ConnectedState(gatt, this.characteristics));
					}
					else
					if ( !gatt.discoverServices() )
						gotoState(new RecoveringState(gatt, BtleError.BTLE_DISCOVER_SERVICES_FAILURE));
				}	break;
				default:
					Logger.logAssert(event);
					break;
			}
		}
	}

	// Connected and ready to accept commands
	private class ConnectedState extends GattState
	{
		long connectedSeconds = 0;
		final BluetoothGattApi gatt;
		final Map<Integer, BleCharacteristic> characteristics;

		@Override
		Map<Integer, BleCharacteristic> getCharacteristics()
		{ return this.characteristics.isEmpty() ? new HashMap<>() : new HashMap<>(this.characteristics); }
		@Override
		BleCharacteristic getCharacteristic(int uuid) { return this.characteristics.get(uuid); }
		@Override
		BluetoothGattApi getGatt() { return this.gatt; }

		@Override
		ConnectionState getStateType() { return ConnectionState.CONNECTED; }
		@Override
		boolean isActive() { return true; };

		@Override
		public String toString() { return "CONNECTED"; }

		ConnectedState(BluetoothGattApi gatt, Map<Integer,BleCharacteristic> characteristics)
		{
			super();
			// A read-only view of the map discovery filled; it is not copied, so it stays the same
			// map DiscoveringState built.
			this.characteristics = Collections.unmodifiableMap(characteristics);
			this.gatt = gatt;
		}

		@Override
		void onEvent(GattEvent event, Object... parms)
		{
			super.onEvent(event, parms);
			switch ( event )
			{
				case GATT_CONNECTED:
				case GATT_SERVICES_DISCOVERED:
				case GATT_MTU_RSP_RCVD:
				case REQUEST_CONNECT:
					Logger.logUnexpected(tag, "Unexpected event", event, "in", this);
					break;
				case GATT_DISCONNECTED:
					gotoState(new RecoveringState(this.gatt, BtleError.BTLE_CONNECTION_LOST));
					break;
				case POLL: {
					long elapsedSecs = tick();
					// Ticks restart at zero on entry, so the host receives seconds since this
					// connected state began.
					host.reportConnectedSeconds(elapsedSecs);
					if ( ++this.connectedSeconds % 60 == 0 )
						Logger.logValues(tag, "handleEvent connected for", this.connectedSeconds, "sec");
				}	break;
				case REQUEST_DISCONNECT:
					gotoState(new DisconnectingState(this.gatt));
					break;
				case REQUEST_INTERRUPT:
					gotoState(new RecoveringState(this.gatt, BtleError.BTLE_INTERUPTED));
					break;
				case REQUEST_READ_RSSI: {
					CommandQueue.Command cmd = new CommandQueue.Command(device, "RSSI", null, null, CMD_TIMEOUT_MILLISECONDS, 1)
					{
						@Override protected void onFinalFailure() { Logger.logWarning(BtleGattStateMachine.this.tag, "<< GATT readRemoteRssi FAILED"); }
						@Override protected void onResponse(Object rsp) {
							Integer rssi = (Integer)rsp;
							Logger.logValue(BtleGattStateMachine.this.tag, "<< GATT readRemoteRssi OK", rssi);
							host.onRssiRead(rssi);
						}
						@Override
						public CommandQueue.CommandStatus sendIt() {
							return ConnectedState.this.gatt.readRemoteRssi() ? CommandQueue.CommandStatus.SENT_OK : CommandQueue.CommandStatus.SEND_FAIL;
						}
					};
					// RSSI goes to the head of the queue ahead of pending reads. sendIt only
					// checks that the GATT is ready; the response arrives through onRssiRead
					// tagged "RSSI".
					BleCommandQueue.addCommandHead(cmd);
				}	break;
				case STATE_ENTRY:
					synchronized (connectQueue)	// device is connected, remove it from the connect queue
					{
						connectQueue.removeAll(device);
					}
					if ( settings.isAutoConnect() )
					{
						Logger.logDebug(tag, "handleEvent isBtlePreDiscoveryRequired postStopDiscovery");
						postStopDiscovery();	// May have left a discovery to timeout by now
					}
					// The 1M PHY is requested on entry only on Android 8.0 and later.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
						gatt.setPreferredPhy1M();
					break;
				case DISCOVERY_RESULT_RCVD:
					break;
				default:
					Logger.logAssert(event);
					break;
			}
		}
	}
	
	// Disconnecting from the GATT server, waiting for the disconnect callback
	private class DisconnectingState extends GattState
	{
		final BluetoothGattApi gatt;

		@Override
		ConnectionState getStateType() { return ConnectionState.DISCONNECTING; }
		@Override
		boolean isActive() { return false; }

		@Override
		public String toString() { return "DISCONNECTING"; }

		DisconnectingState(BluetoothGattApi gatt) { super(); this.gatt = gatt; }

		@Override
		void onEvent(GattEvent event, Object... parms)
		{
			super.onEvent(event, parms);
			switch ( event )
			{
				case GATT_CONNECTED:
				case GATT_SERVICES_DISCOVERED:
				case GATT_MTU_RSP_RCVD:
				case REQUEST_CONNECT:
				case REQUEST_INTERRUPT:
				case REQUEST_READ_RSSI:
					Logger.logUnexpected(tag, "Unexpected event", event, "in", this);
					break;
				case GATT_DISCONNECTED:
					gotoState(new DisconnectedState(this.gatt));
					break;
				case POLL: {
					long ticks = tick();
					// Disconnect waits up to 10 polls for the callback; after that the state moves
					// to disconnected anyway.
					if ( ticks >= STOP_DISCOVERY_SECONDS )
					{
						Logger.logWarning(tag, "handleEvent TIMEOUT");
						gotoState(new DisconnectedState(this.gatt));	// Yes, even though it's stalled
					}
					else
					if ((ticks % 5) == 0)
					{
						Logger.logDebug(tag, "handleEvent still disconnecting...");
					}
				}	break;
				case STATE_ENTRY: {
					synchronized (connectQueue)
					{	// Whether connected or not, this device is done, remove it from the queue
						connectQueue.removeAll(device);
					}
					// A null GATT, for example when disconnecting before connectGatt returned,
					// skips the radio disconnect.
					if ( this.gatt != null )
						disconnectGatt(this.gatt);
					boolean isDiscoveryRequired = settings.isAutoConnect();
					Logger.logDebug(tag, "handleEvent btlePreDiscoveryRequired=" + isDiscoveryRequired);
					if ( isDiscoveryRequired )
						postStopDiscovery();	// May have left a discovery to timeout by now
				}	break;
				case REQUEST_DISCONNECT:
				case DISCOVERY_RESULT_RCVD:
					break;
				default:
					Logger.logAssert(event);
					break;
			}
		}
	}
	
	// Disconnected, the GATT is closed and the callback threads are released
	private class DisconnectedState extends GattState
	{
		BluetoothGattApi gatt;

		@Override
		ConnectionState getStateType() { return ConnectionState.DISCONNECTED; }
		@Override
		boolean isActive() { return false; }

		@Override
		public String toString() { return "DISCONNECTED"; }

		DisconnectedState(BluetoothGattApi gatt) { super(); this.gatt = gatt; }

		@Override
		void onEvent(GattEvent event, Object... parms)
		{
			super.onEvent(event, parms);
			switch ( event )
			{
				case GATT_CONNECTED:
				case GATT_DISCONNECTED:
				case GATT_SERVICES_DISCOVERED:
				case GATT_MTU_RSP_RCVD:
				case POLL:
				case REQUEST_CONNECT:
				case REQUEST_INTERRUPT:
				case REQUEST_READ_RSSI:
					Logger.logUnexpected(tag, "Unexpected event", event, "in", this);
					break;
				case REQUEST_DISCONNECT:
				case DISCOVERY_RESULT_RCVD:
					break;
				case STATE_ENTRY: {
					synchronized (connectQueue)	// Remove device from the connect queue
					{
						connectQueue.removeAll(device);
					}
					// Close happens once here and the reference is cleared, so a repeated entry
					// does not close it twice.
					if ( this.gatt != null )
					{
						this.gatt.close();
						this.gatt = null;
					}
					System.gc();
					// After this the callback and set-value thread are shut down, so this machine
					// cannot carry on without new ones.
					gattCallback.shutdown();
					if ( setValueThread != null )
						setValueThread.stop();
				}	break;
				default:
					Logger.logAssert(event);
					break;
			}
		}
	}
	
	// Error encountered, close the GATT and wait before trying to connect again
	private class RecoveringState extends GattState
	{
		final BluetoothGattApi gatt;
		final int savedRecoveryThreshold;

		@Override
		ConnectionState getStateType() { return ConnectionState.CONNECTING; }
		@Override
		boolean isActive() { return true; }

		@Override
		public String toString() { return "RECOVERING"; }

		RecoveringState(BluetoothGattApi gatt, BtleError err)
		{ 
			super();
			this.gatt = gatt;
			// The threshold is captured once and the shared value is put back to 6, so a shortened
			// wait from interrupt() applies to this recovery only.
			synchronized ( shared )
			{
				this.savedRecoveryThreshold = shared.recoveryThreshold;
				shared.recoveryThreshold = 6;
			}
			// The host is told of the failure while the state object is built, before gotoState
			// installs it.
			host.onConnectionFailure(err);
		}

		@Override
		void onEvent(GattEvent event, Object... parms)
		{
			super.onEvent(event, parms);
			switch ( event )
			{
				case GATT_CONNECTED:
				case GATT_SERVICES_DISCOVERED:
				case GATT_MTU_RSP_RCVD:
				case REQUEST_CONNECT:
				case REQUEST_READ_RSSI:
					Logger.logUnexpected(tag, "Unexpected event", event, "in", this);
					break;
				case GATT_DISCONNECTED:
				case REQUEST_INTERRUPT:
				case DISCOVERY_RESULT_RCVD:
					break;
				
				// Disconnecting from recovery skips the wait. The GATT was already closed on
				// entry, so none is passed on.
				case REQUEST_DISCONNECT:	// CASE Don't wait to get to recovery threshold
					gotoState(new DisconnectedState(null));
					break;

				case POLL: {
					long ticks = tick();
					// With the default threshold of 6 and a 1000 ms poll, a retry through
					// WaitConnectState starts after about 6 seconds, or about 2 seconds after
					// interrupt().
					if ( ticks >= this.savedRecoveryThreshold )
					{
						Logger.logDebug(tag, "handleEvent RECOVERY COMPLETE");
						gotoState( new WaitConnectState() );
					}
				}	break;
				
				case STATE_ENTRY: {
					synchronized (connectQueue)
					{
						connectQueue.removeAll(device);
					}
					if ( this.gatt != null )
					{
						disconnectGatt(this.gatt);
						this.gatt.close();
					}
					boolean isDiscoveryRequired = settings.isAutoConnect();
					Logger.logDebug(tag, "handleEvent btlePreDiscoveryRequired=" + isDiscoveryRequired);
					if ( isDiscoveryRequired )
						postStopDiscovery();	// May have left a discovery to timeout by now
				}	break;
				default:
					Logger.logAssert(event);
					break;
			}
		}
	}

	// Service name minus spaces
	private final String nameNoSpaces;
	// Tag used for all logging for this machine, derived from name
	final String tag;
	// BluetoothDevice used by this state machine
	private final BluetoothDeviceApi device;
	// Environment which maintains this state machine
	final GattEnvironment host;
	// Configuration settings used by this state machine
	private final GattOptions settings;

	// From SDK version 27, setValue is called on this thread
	final HandlerThreadPoster setValueThread;
	private final BluetoothToggler toggler;

	// Held while the current state is active
	private final PartialWakeLock stateNotifier;

	private final AtomicBoolean mtuRequested = new AtomicBoolean(false);
	private final NamedHandler logger = NamedHandler.createOnMainLooper("BTLEGattSM");

	// The entire state object, all members must be synchronized on shared
	final SharedState shared = new SharedState();

	// Receive discovery events, check if the device is discovered, and if so update the state
	private final DiscoveryCallback discoveryListener = new DiscoveryCallback()
	{
		private void handleDevice(ConnectionParams prodData)
		{
			if ( prodData instanceof BtleConnectionParams )
			{
				BtleConnectionParams pcd = (BtleConnectionParams) prodData;
				BluetoothDeviceApi btDev = pcd.getBluetoothDevice();
				String pcdAddr = btDev.getAddress();
				String devAddr = device.getAddress();
				// Only a result for this device's address stops discovery and counts toward
				// WaitConnectState's discoveryCount.
				if ( pcdAddr.equals(devAddr) )
				{
						// Stop discovery as soon as it finds the device
					postStopDiscovery();
					handleEvent(GattEvent.DISCOVERY_RESULT_RCVD);
				}
			}
		}
		
		@Override public void onDeviceFound(ConnectionParams prodData, int rssi)
		{ handleDevice(prodData); }

		@Override public void onDeviceUpdated(ConnectionParams prodData)
		{ handleDevice(prodData); }

		@Override public void onDeviceLost(ConnectionParams prodData)
		{ }

		@Override
		public String toString() { return "DiscoveryListener [" + tag + "]"; }
	};

	// Polling timer runs every second to check for timeouts and update connect time.
	private final RunnablePoller pollTimer = RunnablePoller.create(
		POLL_INTERVAL_MILLISEC, "BTLEGattSM-poll",
		new Runnable()
		{
			@Override
			public void run()
			{
				// POLL is handled before the pause check, so a tick already queued when a paused
				// state was entered still reaches that state. DisconnectedState logs that tick as
				// unexpected.
				handleEvent(GattEvent.POLL);
				synchronized(shared)
				{
					// CASE State has been set to a connected state, but runnable was already queued
					if ( shared.state.isPollPaused() )
					{
						Logger.logWarning(tag, "run unexpected poll");
						pollTimer.stopPolling();
					}
				}
			}
		});
	
	// GATT callback receives responses from all asynchronous services
	private final BaseGattCallback gattCallback = new BaseGattCallback()
	{
		@Override
		protected int getConnectDelay() { return settings.getMtuSize(); }

		// CASE Requested or new notify received
		@Override
		public void onValueChanged(int uCharNum, byte[] fullResponse)
		{
			host.onCharacteristicChanged(uCharNum, fullResponse);
		}

		// CASE Read response received
		@Override
		public void onValueRead(boolean isSuccess, int uCharNum, byte[] response)
		{
			String tag = readLabel(uCharNum);
			BleCommandQueue.onCmdRspTagged(device, tag, isSuccess, response);
		}

		// CASE Write response received
		@Override
		public void onValueWritten(boolean isSuccess, int uCharNum)
		{
			String tag = writeLabel(uCharNum);
			BleCommandQueue.onCmdRsp(device, tag, isSuccess);
		}
		
		// State transition, the responses to this generate synchronous events
		@Override
		public void onConnectionChanged(boolean isSuccess, boolean isConnected)
		{
			String status = StringFormats.okOrFailed(isSuccess);
			String connectionState = "connected=" + isConnected;
			Logger.logTransition(tag, isSuccess, "<< GATT onConnectionStateChanged", status, connectionState);
			if ( isConnected )
				handleEvent(GattEvent.GATT_CONNECTED);
			else
				handleEvent(GattEvent.GATT_DISCONNECTED);
		}

		// CASE Notification setup request complete
		@Override
		public void onDescriptorWritten(boolean isSuccess, int uCharNum, int mode)
		{
			String tag = descriptorWriteLabel(uCharNum, mode);
			BleCommandQueue.onCmdRsp(device, tag, isSuccess);
		}
		
		// CASE MTU response received
		@Override
		protected void onMtuUpdated(boolean isSuccess, int mtu)
		{
			String status = StringFormats.okOrFailed(isSuccess);
			Logger.logCallbackInt(tag, isSuccess, "<< GATT onMaxPacketSizeChanged", status, mtu);
			handleEvent(GattEvent.GATT_MTU_RSP_RCVD);
		}
		
		// CASE RSSI response received
		@Override
		public void onRssiRead(boolean commandStatus, int rssi)
		{
			BleCommandQueue.onCmdRspTagged(device, "RSSI", commandStatus, rssi);
		}

		// CASE Services and characteristics discovered
		@Override
		public void onServicesReady(boolean isSuccess)
		{
			Logger.logCallback(tag, isSuccess, "<< GATT onServicesDiscovered", StringFormats.okOrFailed(isSuccess));
			handleEvent(GattEvent.GATT_SERVICES_DISCOVERED, isSuccess);
		}
	};
	
	// Disconnect from an ongoing GATT connection, refreshing and toggling the radio as configured
	private void disconnectGatt(BluetoothGattApi gatt)
	{
		Logger.logDebug(tag, "gattDisconnect");
		gatt.disconnect();
		boolean isChangeImminent;
		boolean isGattRefreshRequired = false;
		synchronized (shared)
		{
			// The imminent flag is read and cleared atomically, so one flagged change affects only
			// one disconnect.
			isChangeImminent = shared.charChangeImminent;
			shared.charChangeImminent = false;
		}
		GattOptions.RefreshMode refreshMode = settings.getRefreshMode();
		Logger.logValue(tag, "gattDisconnect btleGattRefreshMode", refreshMode);
		switch ( refreshMode )
		{
			case REFRESH_EVERY_DISCONNECT:
				isGattRefreshRequired = true;
				break;
			case REFRESH_ON_DFU_IMMINENT_DISCONNECT:
				isGattRefreshRequired = isChangeImminent;
				break;
			default:
				break;
		}
		if ( isGattRefreshRequired )
			gatt.refresh();
		// With bonding required, a flagged characteristic change also toggles the radio off and on
		// 500 ms later.
		if ( isChangeImminent && settings.isBondingRequired() )
		{
			Logger.logDebug(tag, "gattDisconnect toggleOffOn in 500ms");
			toggler.toggleAfter(500);
		}
	}
	
	// Common method for transitioning state, resets timer and wakelock items
	private void gotoState(GattState newState)
	{
		// The swap happens under the shared lock, but STATE_ENTRY below runs on the new state
		// after the command queue, poll timer and wake lock are updated. Entry handlers may call
		// gotoState again, which nests the transitions.
		synchronized (shared)
		{
			GattState oldState = shared.state;
			shared.state = newState;
			Logger.logTransition(tag, "gotoState", oldState, ">>", newState);
		}
		// Any state that is not connected drops this device's queued commands, so nothing from an
		// old connection runs against a new GATT.
		if ( !newState.isConnectedState() )
		{
			int nRemoved = BleCommandQueue.clearClient(this.device);
			Logger.logTransition(tag, "gotoState", newState, nRemoved, "cmds removed from queue");
		}
		if ( newState.isPollPaused() )
			pollTimer.stopPolling();
		else
			pollTimer.restart(false);
		boolean isActive = newState.isActive();
		this.stateNotifier.setHeld(host.getContext(), isActive);
		// Entry runs last so that it can start its own transition, for example when the GATT
		// connect fails, after timer and wake lock reflect this state.
		newState.onEvent(GattEvent.STATE_ENTRY);
	}

	// Synchronous event handler.  Deduces new state and enters it if there is one.
	// PRECONDITION: parms match the parms of the corresponding callback
	private void handleEvent(GattEvent event, Object... parms)
	{
		// Runs the current state's handler under the shared lock, so state changes made by the
		// handler or by gotoState stay atomic with it. The host is told of a ConnectionState
		// change only after the lock is released, and only when the type differs. For example,
		// CONNECTING to RECOVERING is not reported because both are CONNECTING.
		ConnectionState newState = null;
		synchronized (this.shared)
		{
			ConnectionState oldState = this.shared.state.getStateType();
			this.shared.state.onEvent(event, parms);
			ConnectionState newConnState = this.shared.state.getStateType();
			if ( oldState != newConnState )
				newState = newConnState;
		}
		if ( newState != null )
		{
			Logger.logValue(tag, "handleEvent state changed", newState);
			host.onStateChanged(newState);
		}
	}

	// Start discovery from the handler
	private void postStartDiscovery()
	{
		Logger.logDebug(tag, ">> Handler post in postStartDiscovery");
		logger.post(new Runnable()
		{
			@Override
			public void run()
			{
				Logger.logDebug(tag, "<< Handler run in postStartDiscovery");
				Discovery discovery = host.startDiscovery(discoveryListener);
				Logger.logValue(tag, "postStartDiscovery", discovery);
			}
		});
	}

	// Stop discovery from the handler
	private void postStopDiscovery()
	{
		Logger.logDebug(tag, ">> Handler post in postStopDiscovery");
		logger.post(new Runnable()
		{
			@Override
			public void run()
			{
				Logger.logDebug(tag, "<< Handler run in postStopDiscovery");
				host.stopDiscovery(discoveryListener);
			}
		});
	}

	// Initiate connection to BTLE device
	public void connect()
	{
		Logger.logDebug(tag, "connect");
		handleEvent(GattEvent.REQUEST_CONNECT);
	}

	// Initiate disconnection from BTLE device
	public void disconnect()
	{
		Logger.logDebug(tag, "disconnect");
		handleEvent(GattEvent.REQUEST_DISCONNECT);
	}

	// Immediately disconnect from BTLE, wait, then reconnect
	public void interrupt(String reason)
	{
		// CASE Error encountered
		Logger.logValue(tag, "interrupt ", reason);
		synchronized(this.shared)
		{
			// The threshold is set and the event raised under one lock, so RecoveringState's
			// constructor reads 2 instead of the default 6 and then resets the shared value for
			// later failures.
			this.shared.recoveryThreshold = 2;
			handleEvent(GattEvent.REQUEST_INTERRUPT);
		}
	}

	// Set up notifications and reads for the discovered characteristics
	private void setupCharacteristics()
	{
		ProductType cache = host.getDiscoveryCache();
		Map<Integer, BleCharacteristic> chars;
		synchronized ( this.shared )
		{
			GattState state = this.shared.state;	// Must synchronize on state when accessing characteristics
			chars = state.getCharacteristics();
		}
		for ( Map.Entry<Integer, BleCharacteristic> entry : chars.entrySet() )
		{
			int uuid = entry.getKey();
			BleCharacteristic characteristic = entry.getValue();
			// Control points get mode 0 and notifiable characteristics mode 1. A characteristic
			// can also be queued for a read.
			if ( BtleCharacteristicType.isControlPoint(uuid) )
			{
				queueSetupNotification(uuid, 0);
			}
			else
			if ( BtleCharacteristicType.canNotify(uuid, cache) )
			{
				queueSetupNotification(uuid, 1);
			}
			if ( characteristic.isReadable() && BtleCharacteristicType.isVisible(uuid) )
			{
				queueRead(uuid);
			}
		}
		// Runs after the loop; reads and RSSI are queued only while the state reports connected.
		queueReadRssi();
	}

	private static String descriptorWriteLabel(int uuid, int mode) { return "WRITE-" + uuid + "-" + mode; }
	private static String readLabel(int uuid) { return "READ-" + uuid; }
	private static String writeLabel(int uuid) { return "WRITE-" + uuid; }

	// Request that the MTU size be set the maximum by the sending device (GATT client)
	public void requestLargeMtu()
	{
		Logger.logDebug(tag, "requestLargeMtu");
		mtuRequested.set(true);
	}
	
	// Set the validated MTU size
	public void setValidatedMaxPacketSize(int mtu)
	{
		Logger.logValue(tag, "setValidatedMaxPacketSize MTU", mtu);
		synchronized (this.shared)
		{
			this.shared.mtu = mtu;
		}
	}

	// Gets the current connection state
	public ConnectionState getState()
	{
		synchronized (this.shared)
		{
			return this.shared.state.getStateType();
		}
	}

	// Gets a value indicating the current connection state is connected
	public boolean isConnected()
	{
		synchronized (this.shared)
		{
			return this.shared.state.isConnectedState();
		}
	}

	// Gets the set of characteristic handles
	public Set<Integer> getCharacteristicHandles()
	{
		synchronized (this.shared)
		{
			// The key set of a copy, so it does not change when the state changes later.
			return this.shared.state.getCharacteristics().keySet();
		}
	}

	// Sets the state to aid in handling any sort of connection failure.
	// This needs to be called before Android makes any changes that will change the characteristics
	// or services discovered list.
	public void setCharChangeImminent(String what)
	{
		Logger.logValue(tag, "setCharChangeImminent", what);
		synchronized (this.shared)
		{
			this.shared.charChangeImminent = true;
		}
	}

	// Returns the MTU size if successfully retrieved for this connection
	// or 20 if not obtainable yet.
	public int getMtuOrDefault()
	{
		synchronized (this.shared)
		{
			// 20 is returned until setValidatedMaxPacketSize stores a positive value.
			return this.shared.mtu > 0 ?
				this.shared.mtu : 20;
		}
	}
	
	public int getPacketSize(boolean sendViaReceive)
	{ 
		if ( sendViaReceive )
		{
			synchronized (this.shared)
			{
				// Unlike getMtuOrDefault, this can return 0 when no MTU has been set.
				return this.shared.mtu;
			}
		}
		return gattCallback.getMaxPacketSize();
	}
	
	public int clearCmdsWithPacketType(int packetType)
	{
		Logger.logValue(tag, "clearCmdsWithPacketType", packetType);
		return BleCommandQueue.clearTag(this.device, packetType);
	}

	public boolean hasCmdWithPacketType(int packetType)
	{
		return BleCommandQueue.containsTag(this.device, packetType);
	}
	
	// Initiate an Android read of the characteristic
	public QueueResult queueRead(final int uCharNum)
	{
		final String name = BtleCharacteristicType.getUuidName(uCharNum);
		BluetoothGattApi gatt;
		final BleCharacteristic characteristic;
		synchronized (this.shared)
		{
			// The GATT is checked again in sendIt because the state may change between queueing
			// and sending. A null GATT then ends the command with SEND_FAIL_DONE instead of
			// retrying.
			gatt = this.shared.state.getGatt();
			if ( gatt == null )
			{
				Logger.logValues(tag, "queueRead no gatt", this.shared.state, name);
				return QueueResult.QUEUE_DISABLED;
			}
			characteristic = this.shared.state.getCharacteristic(uCharNum);
			if ( characteristic == null )
			{
				Logger.logWarningValue(tag, "queueRead no char", name);
				return QueueResult.CHAR_NOT_FOUND;
			}
		}
		String tag = readLabel(uCharNum);
		CommandQueue.Command cmd = new CommandQueue.Command(this.device, tag, tag, null, CMD_TIMEOUT_MILLISECONDS, 1)
		{
			@Override protected void onFinalFailure() {
				Logger.logWarningValue(BtleGattStateMachine.this.tag, "<< GATT readCharacteristic FAILED", name);
				host.onCharacteristicRead(false, uCharNum, null);
			}
			@Override protected void onResponse(Object response) {
				byte[] data = (byte[])response;
				Logger.logValue(BtleGattStateMachine.this.tag, "<< GATT readCharacteristic OK", name);
				host.onCharacteristicRead(true, uCharNum, data);
			}
			@Override
			public CommandQueue.CommandStatus sendIt()
			{
				BluetoothGattApi gatt = null;
				synchronized (shared)
				{
					gatt = shared.state.getGatt();
				}
				if ( gatt == null )
					return CommandQueue.CommandStatus.SEND_FAIL_DONE;
				boolean issuedOk = gatt.readCharacteristic(uCharNum, characteristic);
				if ( !issuedOk ) 
					return CommandQueue.CommandStatus.SEND_FAIL;
				return CommandQueue.CommandStatus.SENT_OK;

			}
			@Override public String toString() { return name; }
		};
		BleCommandQueue.addCommandTail(cmd);
		return QueueResult.QUEUE_COMMAND_OK;
	}
	
	// Request periodic RSSI reads
	boolean queueReadRssi()
	{
		Logger.logDebug(tag, "queueReadRssi");
		if ( isConnected() )
		{
			handleEvent(GattEvent.REQUEST_READ_RSSI);
			return true;
		}
		else
		{
			return false;
		}
	}
	
	// Request Android notification setup the characteristic
	public QueueResult queueSetupNotification(final int uCharNum, final int mode)
	{
		final String actionName = WriteTypeNames.nameOf(mode);
		final String name = actionName + "-" + BtleCharacteristicType.getUuidName(uCharNum);
		final BluetoothGattApi gatt;
		synchronized (this.shared)
		{
			gatt = this.shared.state.getGatt();
			if ( gatt == null )
			{
				Logger.logWarningValues(tag, "queueSetupNotification no gatt", this.shared.state, name);
				return QueueResult.QUEUE_DISABLED;
			}
		}
		// 10498 is 0x2902, the client characteristic configuration descriptor
		String tag = descriptorWriteLabel(uCharNum, 10498);
		CommandQueue.Command cmd = new CommandQueue.Command(this.device, tag, null, null, CMD_TIMEOUT_MILLISECONDS, 1)
		{
			@Override protected void onFinalFailure() {
				Logger.logWarning(BtleGattStateMachine.this.tag, "<< GATT writeDescriptor FAILED");
				host.onDescriptorWritten(false, uCharNum);
			}
			@Override protected void onResponse(Object response) {
				Logger.logDebug(BtleGattStateMachine.this.tag, "<< GATT writeDescriptor OK");
				host.onDescriptorWritten(true, uCharNum);
			}
			@Override
			public CommandQueue.CommandStatus sendIt()
			{
				BluetoothGattApi gatt = null;
				BleCharacteristic characteristic = null;
				synchronized (shared)
				{
					gatt = shared.state.getGatt();
					characteristic = shared.state.getCharacteristic(uCharNum);
				}
				if ( gatt == null )
					return CommandQueue.CommandStatus.SEND_FAIL_DONE;
				if ( characteristic == null )
				{
					Logger.logWarningValue(BtleGattStateMachine.this.tag, "queueSetupNotification no characteristic", name);
					return CommandQueue.CommandStatus.SEND_FAIL_DONE;
				}
				return gatt.setupNotification(uCharNum, characteristic, mode);
			}
			@Override public String toString() { return name; }
		};
		// Notification setup goes to the head of the queue, ahead of reads and writes.
		BleCommandQueue.addCommandHead(cmd);
		return QueueResult.QUEUE_COMMAND_OK;
	}

	// Write stuff to the characteristic (via the command queue, i.e. queue delayed)
	@SuppressLint("SwitchIntDef")
	public QueueResult queueWrite(final int uCharNum, final byte[] writeValue, final int actionType, final int extra)
	{
		final String name = BtleCharacteristicType.getUuidName(uCharNum)
			+ "-" + actionType + "-" + extra;
		final BleCharacteristic characteristic;
		BluetoothGattApi gatt;
		synchronized (this.shared)
		{
			gatt = this.shared.state.getGatt();
			if ( gatt == null )
			{
				Logger.logWarningValue(this.tag, "queueWrite no gatt", name);
				return QueueResult.QUEUE_DISABLED;
			}
			characteristic = this.shared.state.getCharacteristic(uCharNum);
			if ( characteristic == null )
			{
				Logger.logWarningValue(this.tag, "queueWrite no char", name);
				return QueueResult.CHAR_NOT_FOUND;
			}
		}
		String tag = writeLabel(uCharNum);
		// Action types 224, 226 and 227 jump to the head of the queue; all others go to the tail.
		boolean addToTail = actionType != 224
				&& actionType != 226
				&& actionType != 227;
		// The packet type packs action and extra, for example action 5 with extra 3 gives 50003.
		// clearTag and hasTag match on this value.
		CommandQueue.Command cmd = new WriteCharacteristicRequest(this, device, tag, actionType * 10000 + extra, actionType,
			CMD_TIMEOUT_MILLISECONDS, 1, characteristic, name, writeValue, uCharNum);
		BleCommandQueue.addCommand(addToTail, cmd);
		return QueueResult.QUEUE_COMMAND_OK;
	}

	public BtleGattStateMachine(GattEnvironment parent, GattOptions btleSettings,
								BluetoothDeviceApi btleDevice, String serviceName)
	{
		this.nameNoSpaces = serviceName.replaceAll(" ", "");
		this.tag = "BTLEGattSM-" + this.nameNoSpaces;
		this.device = btleDevice;
		this.host = parent;
		this.settings = btleSettings;
		this.stateNotifier = new PartialWakeLock(serviceName);
		// From API 27 a dedicated thread exists; writes then set the value and write the
		// characteristic there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
			this.setValueThread = new HandlerThreadPoster(this.tag + "-SetValueThreadSdk27", 0).start();
		else
			this.setValueThread = null;
		this.toggler = new BluetoothToggler(parent.getContext(), 2000, serviceName);
	}
}
