/*
 * Chooses which ANT network to scan, runs a discovery channel on it, and keeps a map of discovered
 * sensors that subclasses learn about through onDiscovered, onRssiChanged and onLost.
 * refreshDiscoveryState and shutdown rewrite the wanted networks and post networks_changed, the
 * once-per-tick poller posts poll, and the channel listener posts discoveredCp; postEvent runs
 * each on the worker thread against the current ManagerState, which may switch state through
 * setState. Channel states rotate among wanted networks by way of Recovering, and on exit tune
 * that network's rssi bias by how many sensors they heard. Subclass callbacks go to a separate
 * handler, and the data object locks the map, the biases and the current state.
 */
package ant;

import static android.os.Process.THREAD_PRIORITY_BACKGROUND;

import android.content.Context;
import android.os.Handler;

import app.connection.HardwareState;
import app.connection.TransportType;
import discovery.Discovery.ResultCode;
import app.logging.Logger;
import app.logging.TagLogger;
import app.threading.HandlerThreadPoster;
import app.threading.NamedHandler;
import app.threading.Poller;
import sensor.ant.AntConnectionParams;
import sensor.ant.AntSensorType;
import sensor.ant.ConnectionParams;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

abstract class AntDiscoveryManager {

	///////////////////////////////////////////////////////////
	// state
	///////////////////////////////////////////////////////////

	private enum DiscoveryEvent {
		/**
		 * LOST is raised only by the poller; DISCOVERED and RSSI_CHANGED only by the channel
		 * listener.
		 */
		DISCOVERED, RSSI_CHANGED, LOST
	}

	/**
	 * Read by state handlers on the worker thread while refreshDiscoveryState and shutdown replace
	 * its contents; the copy-on-write set lets those reads go without locking.
	 */
	final CopyOnWriteArraySet<AntNetworkType> networks = new CopyOnWriteArraySet<>();

	private final HandlerThreadPoster worker = new HandlerThreadPoster(//
			"ANTDiscoveryManager2", THREAD_PRIORITY_BACKGROUND);
	private final TagLogger log = new TagLogger("ANTDiscoveryManager2");
	private final DiscoveryData data = new DiscoveryData();
	private final Context context;
	private final NamedHandler handler = new NamedHandler("ANTDiscoveryManager2");
	/**
	 * Each tick drops map entries whose getLastSeen() is at least 25_000 and reports them as LOST,
	 * then posts a poll event.
	 */
	private final Poller pollTimer = new Poller(1000, "ANTDiscoveryManager2") {
		@Override
		protected void onPoll() {
			synchronized (data) {
				// An explicit iterator lets entries be removed mid-loop without a
				// ConcurrentModificationException.
				Iterator<Entry<String, AntConnectionParams>> iter = data.discovered.entrySet().iterator();
				while (iter.hasNext()) {
					Entry<String, AntConnectionParams> entry = iter.next();
					AntConnectionParams cp = entry.getValue();
					if (cp.getLastSeen() >= 25_000) {
						log.warn("onPoll lost", cp);
						iter.remove();
						notifyResult(DiscoveryEvent.LOST, cp);
					}
				}

				// Dumps the whole map only when the elapsed seconds are a multiple of ten, e.g. at
				// 10, 20 and 30.
				if (pollTimer.getElapsedSeconds() % 10 == 0) {
					for (AntConnectionParams cp : data.discovered.values()) {
						log.debug("onPoll DISC", cp);
					}
				}
			}
			// Posted outside the lock; no state handler reads the poll argument, each reads
			// pollTimer itself.
			postEvent(ManagerEvent.poll, pollTimer.getElapsedSeconds());
		}
	};

	/////////////////////////////////////////////////////////////////////////////////////////
	// discovery data
	/////////////////////////////////////////////////////////////////////////////////////////

	private class DiscoveryData {
		/**
		 * Keyed by sensorKey, so the same sensor type and device id under another transmission
		 * type share one entry.
		 */
		final Map<String, AntConnectionParams> discovered = new HashMap<>();
		/**
		 * Per-network rssi bias, starting at 0 for each network and changed only when a channel
		 * state exits.
		 */
		final Map<AntNetworkType, Integer> sensitivities = new EnumMap<>(AntNetworkType.class);
		/**
		 * The first Ready state gets no state_entry, because it is not installed through setState.
		 */
		ManagerState state = new ReadyState();

		DiscoveryData() {
			sensitivities.put(AntNetworkType.ANT_PLUS, 0);
			sensitivities.put(AntNetworkType.SHIMANO, 0);
			sensitivities.put(AntNetworkType.PIONEER, 0);
		}
	}

	/**
	 * encapsulated state machine
	 */
	private enum ManagerEvent {
		/**
		 * state_entry and state_exit come only from setState; the other three are queued through
		 * postEvent.
		 */
		networks_changed, poll, state_entry, discoveredCp, state_exit
	}

	private abstract class ManagerState {

		abstract boolean isPolling();

		/**
		 * Returns false for events the state treats as unexpected or unhandled; postEvent discards
		 * the result.
		 */
		abstract boolean handleEvent(final ManagerEvent event, final Object... args);

		@Override
		public abstract String toString();

		boolean gotoReady() {
			return setState(new AntDiscoveryManager.ReadyState());
		}

		void gotoRecovering(final AntNetworkType networkType) {
			// A threshold of 2 retries the network once pollTimer reports at least two elapsed
			// seconds.
			setState(new RecoveringState(2, networkType));
		}

		boolean ignoreEvent(final ManagerEvent event) {
			log.verbose("handleEvent ignore", event);
			return true;
		}

		boolean unexpectedEvent(final ManagerEvent event) {
			log.info("handleEvent unexpected", event);
			return false;
		}

		/**
		 * Builds a discovery channel with the network's current bias and enters the matching
		 * channel state if requestAccess succeeds, otherwise Recovering with a threshold of 10 for
		 * the same network. Returns false only when the worker has no handler, leaving the state
		 * unchanged.
		 */
		boolean gotoNetworkNow(final AntNetworkType networkType) {
			final Handler threadHandler = worker.getHandler();
			if (threadHandler == null) {
				Logger.logAssert("gotoNetworkNow no thread handler");
				return false;
			}
			log.info("gotoNetworkNow", networkType);

			switch (networkType) {

			case ANT_PLUS: {
				int rssiBias = getSensitivity(AntNetworkType.ANT_PLUS);
				final AntDeviceDiscovery newChannel = AntDeviceDiscovery.forAntPlus(listener, rssiBias,
						threadHandler);
				if (newChannel.requestAccess(context)) {
					setState(new AntPlusState(newChannel));
				} else {
					log.info("gotoNetworkNow", networkType, "requestAccess FAILED");
					setState(new RecoveringState(10, AntNetworkType.ANT_PLUS));
				}
				break;
			}

			case PIONEER: {
				int rssiBias = getSensitivity(AntNetworkType.PIONEER);
				final AntDeviceDiscovery newChannel = AntDeviceDiscovery.forPioneer(listener, rssiBias,
						threadHandler);
				if (newChannel.requestAccess(context)) {
					setState(new AntPioneerState(newChannel));
				} else {
					log.info("gotoNetworkNow", networkType, "requestAccess FAILED");
					setState(new RecoveringState(10, AntNetworkType.PIONEER));
				}
				break;
			}

			case SHIMANO: {
				int rssiBias = getSensitivity(AntNetworkType.SHIMANO);
				final AntDeviceDiscovery newChannel = AntDeviceDiscovery.forShimano(listener, rssiBias,
						threadHandler);
				if (newChannel.requestAccess(context)) {
					setState(new ShimanoState(newChannel));
				} else {
					log.info("gotoNetworkNow", networkType, "requestAccess FAILED");
					setState(new RecoveringState(10, AntNetworkType.SHIMANO));
				}
				break;
			}

			default:
				// Every present constant has its own case; this branch changes no state yet still
				// returns true.
				Logger.logAssert("Unexpected network type", networkType);
				break;
			}

			return true;
		}
	}

	/**
	 * Idle state with no channel; setState switches the poller out of polling mode on entry.
	 */
	private class ReadyState extends ManagerState {

		@Override
		public String toString() {
			return "Ready";
		}

		@Override
		boolean isPolling() {
			return false;
		}

		@Override
		boolean handleEvent(ManagerEvent event, Object... args) {

			switch (event) {
			case state_entry:
				log.info("handleEvent", event, "cleaning up");
				synchronized (data) {
					// Cleared without LOST notifications, so subclasses get no onLost for sensors
					// dropped here.
					data.discovered.clear();
				}
				return true;

			case state_exit:
				return ignoreEvent(event);

			case discoveredCp:
				return unexpectedEvent(event);

			case networks_changed:
				// Priority is ANT+, then Shimano, then Pioneer; with none wanted the event is
				// ignored and Ready stays current.
				if (isWanted(AntNetworkType.ANT_PLUS)) {
					log.info("handleEvent", event, "ant+ wanted");
					return gotoNetworkNow(AntNetworkType.ANT_PLUS);
				} else if (isWanted(AntNetworkType.SHIMANO)) {
					log.info("handleEvent", event, "shim wanted");
					return gotoNetworkNow(AntNetworkType.SHIMANO);
				} else if (isWanted(AntNetworkType.PIONEER)) {
					log.info("handleEvent", event, "pioneer wanted");
					return gotoNetworkNow(AntNetworkType.PIONEER);
				}
				return ignoreEvent(event);

			case poll:
				return unexpectedEvent(event);

			default:
				Logger.logAssert("Unhandled event " + event + "in state", this);
				return false;
			}
		}
	};

	/**
	 * Waits until the elapsed seconds reach pollThreshold, then opens a channel on the recorded
	 * network or, with none recorded, on the first wanted one.
	 */
	private class RecoveringState extends ManagerState {

		final AntNetworkType networkType;
		final int pollThreshold;

		@Override
		public String toString() {
			return "Recovering";
		}

		private RecoveringState(final int pollThreshold, final AntNetworkType networkType) {
			this.pollThreshold = pollThreshold;
			this.networkType = networkType;
		}

		@Override
		boolean isPolling() {
			return true;
		}

		@Override
		boolean handleEvent(ManagerEvent event, Object... args) {

			switch (event) {
			case state_entry:
				log.info("handleEvent", event, "cleaning up");
				return true;

			case state_exit:
				return ignoreEvent(event);

			case discoveredCp:
				return unexpectedEvent(event);

			case networks_changed:
				// Only an empty wanted set acts at once; any other change waits for the threshold.
				if (networks.isEmpty()) {
					log.info("handleEvent", event, "no networks goto ready");
					return gotoReady();
				}
				return ignoreEvent(event);

			case poll:
				if (pollTimer.getElapsedSeconds() < pollThreshold) {
					// Below the threshold the break leads to return true with nothing changed,
					// e.g. threshold 10 at 7 elapsed seconds keeps waiting.
					break;
				}
				// Each construction in this file passes a non-null network, so the wanted-network
				// chain below runs only for a null one.
				if (networkType != null) {
					log.info("handleEvent", event, "networkType specified", networkType);
					return gotoNetworkNow(networkType);
				} else if (isWanted(AntNetworkType.ANT_PLUS)) {
					log.info("handleEvent", event, "networkType not specified - ant+ wanted");
					return gotoNetworkNow(AntNetworkType.ANT_PLUS);
				} else if (isWanted(AntNetworkType.SHIMANO)) {
					log.info("handleEvent", event, "networkType not specified - shim wanted");
					return gotoNetworkNow(AntNetworkType.SHIMANO);
				} else if (isWanted(AntNetworkType.PIONEER)) {
					log.info("handleEvent", event, "networkType not specified - ant public wanted");
					return gotoNetworkNow(AntNetworkType.PIONEER);
				} else {
					log.info("handleEvent", event, "networkType not specified - nothing wanted");
					return setState(new ReadyState());
				}

			default:
				Logger.logAssert("Unhandled event " + event + "in state", this);
				return false;
			}

			return true;
		}
	}

	/**
	 * Base for state holding a channel.
	 */
	private abstract class ChannelState2 extends ManagerState {

		/**
		 * Owned by this state and released on state_exit.
		 */
		final AntDeviceDiscovery channel;
		/**
		 * Distinct sensor keys reported while this state is current; its size picks the bias
		 * change on exit.
		 */
		final Set<String> cpKeys = new HashSet<>();

		@Override
		boolean isPolling() {
			return true;
		}

		ChannelState2(AntDeviceDiscovery channel) {
			super();
			this.channel = channel;
		}

		abstract protected long getPollThreshold();

		@Override
		boolean handleEvent(ManagerEvent event, Object... args) {

			switch (event) {
			case state_entry:
				break;

			case state_exit:
				log.info("handleEvent", event, "stopping channel");
				// Fewer than 10 distinct sensors raises this network's bias, 10 or more lowers it;
				// e.g. 3 sensors at bias 4 give 7 for the next channel on this network.
				channel.release();
				int cpCount = cpKeys.size();
				if (cpCount < 10) {
					log.info("handleEvent", event, "cpCount", cpCount, "increaseSensitivity");
					increaseSensitivity(getNetworkType());
				} else {
					log.info("handleEvent", event, "cpCount", cpCount, "decreaseSensitivity");
					decreaseSensitivity(getNetworkType());
				}
				break;

			case discoveredCp:
				// args[0] is the key from AntConnectionParams.getKey(); repeats leave the set
				// unchanged.
				String key = (String) args[0];
				cpKeys.add(key);
				break;

			case networks_changed:
			case poll:

				// Both events re-evaluate the same three facts; e.g. on ANT+ (threshold 10) with
				// Shimano also wanted, 10 elapsed seconds move to Recovering for Shimano.
				boolean pollExpired = pollTimer.getElapsedSeconds() >= getPollThreshold();
				AntNetworkType myNetwork = getNetworkType();
				boolean meWanted = isWanted(myNetwork);
				AntNetworkType fallbackNetwork = fallbackNetwork(myNetwork);
				boolean fallbackFound = fallbackNetwork != null;

				// Every switch away, even a retry of the same network, passes through Recovering,
				// whose threshold of 2 spaces out channel restarts.
				if (pollExpired && fallbackFound && meWanted) {
					// expired and an alternative is available: move to the alternative
					gotoRecovering(fallbackNetwork);
				} else if (pollExpired && fallbackFound && !meWanted) {
					// need to move to another network that is wanted
					gotoRecovering(fallbackNetwork);
				} else if (pollExpired && !fallbackFound && meWanted) {
					// no where else to go but retry again
					gotoRecovering(myNetwork);
				} else if (pollExpired && !fallbackFound && !meWanted) {
					// no where else to go and nothing is wanted
					gotoReady();
				} else if (!pollExpired && fallbackFound && meWanted) {
					// carry on current as we are not expired
				} else if (!pollExpired && fallbackFound && !meWanted) {
					// need to move to another network that is wanted immediately
					gotoRecovering(fallbackNetwork);
				} else if (!pollExpired && !fallbackFound && meWanted) {
					// carry on current as nothing else to do
				} else if (!pollExpired && !fallbackFound && !meWanted) {
					// nothing wanted: go to ready
					gotoReady();
				} else {
					Logger.logAssert("Unexpected state combination", pollExpired, meWanted, fallbackFound);
				}
				break;

			default:
				Logger.logAssert("Unhandled event " + event + "in state", this);
				return false;
			}
			return true;
		}

		protected abstract AntNetworkType getNetworkType();

	};

	private class AntPlusState extends ChannelState2 {
		AntPlusState(AntDeviceDiscovery channel) {
			super(channel);
		}

		@Override
		public String toString() {
			return "AntPlus";
		}

		@Override
		protected long getPollThreshold() {
			// ANT+ keeps its channel for 10 elapsed seconds before a rotation, against 4 for
			// Pioneer and Shimano.
			return 10;
		}

		@Override
		protected AntNetworkType getNetworkType() {
			return AntNetworkType.ANT_PLUS;
		}
	}

	private class AntPioneerState extends ChannelState2 {
		AntPioneerState(AntDeviceDiscovery channel) {
			super(channel);
		}

		@Override
		public String toString() {
			return "AntPioneer";
		}

		@Override
		protected long getPollThreshold() {
			// Pioneer gives up its turn after 4 elapsed seconds when another network is wanted.
			return 4;
		}

		@Override
		protected AntNetworkType getNetworkType() {
			return AntNetworkType.PIONEER;
		}
	}

	private class ShimanoState extends ChannelState2 {
		ShimanoState(AntDeviceDiscovery channel) {
			super(channel);
		}

		@Override
		public String toString() {
			return "Shimano";
		}

		@Override
		protected long getPollThreshold() {
			return 4;
		}

		@Override
		protected AntNetworkType getNetworkType() {
			return AntNetworkType.SHIMANO;
		}
	}

	///////////////////////////////////////////////////////////
	// Construction
	///////////////////////////////////////////////////////////

	AntDiscoveryManager(Context context) {
		this.context = context;
		// postEvent queues on this worker and gotoNetworkNow needs its handler, so it starts here.
		worker.start();
	}

	/**
	 * Sends state_exit to the old state, swaps in the new one, sets the poller mode, then sends
	 * state_entry, all under the data lock; always returns true.
	 */
	private boolean setState(final ManagerState newState) {
		synchronized (data) {
			data.state.handleEvent(ManagerEvent.state_exit);
			log.info("setState", data.state, "to", newState);
			data.state = newState;
			log.withPrefix(newState.toString());

			// convey to the poll timer if it is to continue polling
			if (newState.isPolling()) {
				pollTimer.stop();
			} else {
				pollTimer.stopPolling();
			}

			data.state.handleEvent(ManagerEvent.state_entry);
			return true;
		}
	}

	boolean isWanted(final AntNetworkType networkType) {
		return networks.contains(networkType);
	}

	/**
	 * Gives e.g. "[ANT_PLUS SHIMANO]"; trim drops the trailing space, and an empty set gives "[]".
	 */
	private static String describe(final CopyOnWriteArraySet<AntNetworkType> input) {
		String result = "[";
		for (AntNetworkType item : input) {
			result += item + " ";
		}
		result = result.trim() + "]";
		return result;
	}

	/**
	 * Transmission type is left out, e.g. device id 123 gives the sensor type's key followed by
	 * ":123".
	 */
	private static String sensorKey(final AntSensorType deviceType, final int deviceId) {
		return deviceType.getKey() + ":" + deviceId;
	}

	abstract protected void onRssiChanged(final ConnectionParams cp, final int rssi);

	abstract protected void onDiscovered(final ConnectionParams cp);

	abstract protected void onLost(final ConnectionParams cp);

	/**
	 * Rebuilds the wanted set from scratch: only transports that map to an ANT network count, and
	 * only HARDWARE_READY adds them. Each such transport gets a result code, other hardware states
	 * leave it without one, and networks_changed is posted even if nothing changed.
	 */
	void refreshDiscoveryState(final HardwareState hwState, final Set<TransportType> wanted,
			final Map<TransportType, ResultCode> results) {
		networks.clear();

		for (TransportType transport : wanted) {
			AntNetworkType networkType = AntNetworkType.fromTransport(transport);
			if (networkType == null) {
				// Non-ANT transports get no entry in results.
				continue;
			}
			switch (hwState) {

			case HARDWARE_READY: {
				networks.add(networkType);
				results.put(transport, ResultCode.SUCCESS);
			} //
				break;

			case HARDWARE_NOT_SUPPORTED: {
				results.put(transport, ResultCode.HARDWARE_NOT_SUPPORTED);
			} //
				break;

			case HARDWARE_NOT_ENABLED: {
				results.put(transport, ResultCode.HARDWARE_NOT_ENABLED);
			} //
				break;

			default:
				break;
			}
		}

		String descr = describe(networks);
		log.info("refreshDiscoveryState", hwState, descr);
		postEvent(ManagerEvent.networks_changed);
	}

	/**
	 * An empty wanted set leads every state to Ready, and channel states release their channel on
	 * exit; the worker stop is queued with a delay of 3_000, after the networks_changed event
	 * already waiting.
	 */
	void shutdown() {
		log.info("shutdown");
		networks.clear();
		postEvent(ManagerEvent.networks_changed);
		worker.postDelayed(new Runnable() {
			@Override
			public void run() {
				worker.stop();
			}
		}, 3_000);
	}

	/**
	 * Copies the values under the lock; the caller receives the same AntConnectionParams objects
	 * held in the map.
	 */
	void collectDevices(Set<ConnectionParams> results) {
		synchronized (data) {
			results.addAll(data.discovered.values());
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////
	// Connection history
	//
	// Each network type keeps its own rssi bias.
	//
	// Bias cannot be raised above 10
	//////////////////////////////////////////////////////////////////////////////////////

	private void increaseSensitivity(final AntNetworkType networkType) {
		// Few sensors heard: a missing or 0 bias stays 0 and 10 wraps back to 0; otherwise it
		// rises by 3, capped at 10, e.g. 4 becomes 7 and 8 becomes 10.
		synchronized (data) {
			// few devices were found
			Integer bias = data.sensitivities.get(networkType);
			int newBias = 0;
			if (bias == null || bias == 0) {
				newBias = 0;
			} else if (bias == 10) {
				newBias = 0;
			} else {
				newBias = Math.min(bias + 3, 10);
			}
			data.sensitivities.put(networkType, newBias);
			log.info("increaseSensitivity", bias, "to", newBias);
		}
	}

	/**
	 * Many sensors heard: a missing or 0 bias jumps to 10 and 1 stays 1; otherwise it drops by 3
	 * but not below 1, e.g. 10 becomes 7 and 2 becomes 1.
	 */
	private void decreaseSensitivity(final AntNetworkType networkType) {
		synchronized (data) {
			// many devices were found
			Integer bias = data.sensitivities.get(networkType);
			int newBias = 0;
			if (bias == null || bias == 0) {
				newBias = 10;
			} else if (bias == 1) {
				newBias = 1; // can't go lower
			} else {
				newBias = Math.max(bias - 3, 1);
			}
			data.sensitivities.put(networkType, newBias);
			log.info("decreaseSensitivity", bias, "to", newBias);
		}
	}

	/**
	 * Picks another wanted network in the fixed rotation ANT+, Shimano, Pioneer, ANT+, skipping
	 * unwanted ones; returns null when neither other network is wanted, and never the network
	 * passed in.
	 */
	private AntNetworkType fallbackNetwork(final AntNetworkType networkType) {
		switch (networkType) {
		case ANT_PLUS:
			if (isWanted(AntNetworkType.SHIMANO)) {
				return AntNetworkType.SHIMANO;
			} else if (isWanted(AntNetworkType.PIONEER)) {
				return AntNetworkType.PIONEER;
			}
			return null;
		case SHIMANO:
			if (isWanted(AntNetworkType.PIONEER)) {
				return AntNetworkType.PIONEER;
			} else if (isWanted(AntNetworkType.ANT_PLUS)) {
				return AntNetworkType.ANT_PLUS;
			}
			return null;
		case PIONEER:
			if (isWanted(AntNetworkType.ANT_PLUS)) {
				return AntNetworkType.ANT_PLUS;
			} else if (isWanted(AntNetworkType.SHIMANO)) {
				return AntNetworkType.SHIMANO;
			}
			return null;
		default:
			return null;
		}
	}

	private int getSensitivity(final AntNetworkType networkType) {
		synchronized (data) {
			Integer bias = data.sensitivities.get(networkType);
			// A missing entry reads as 0, the same as the starting bias.
			return bias != null ? bias : 0;
		}
	}

	///////////////////////////////////////////////////////////
	// event processing
	///////////////////////////////////////////////////////////

	private void postEvent(final ManagerEvent event, final Object... args) {
		worker.post(new Runnable() {
			@Override
			public void run() {
				final ManagerState currentState;
				synchronized (data) {
					currentState = data.state;
				}
				currentState.handleEvent(event, args);
			}
		});
	}

	/**
	 * Subclass callbacks run on handler rather than the worker, and receive the same params object
	 * kept in the map.
	 */
	private void notifyResult(final DiscoveryEvent event, final AntConnectionParams params) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				switch (event) {
				case DISCOVERED: {
					onDiscovered(params);
				} //
					break;

				case RSSI_CHANGED: {
					onRssiChanged(params, params.getRssi());
				} //
					break;

				case LOST: {
					onLost(params);
				} //
					break;

				default:
					break;
				}
			}
		});
	}

	///////////////////////////////////////////////////////////

	private final AntDeviceDiscovery.DeviceListener listener = new AntDeviceDiscovery.DeviceListener() {
		// Found reports carry no rssi and only create the entry; rssi reports can create it too,
		// as both go through handleResult.
		@Override
		public void onDeviceFound(AntSensorType deviceType, int deviceId, int transmissionType, boolean excludingRssi) {
			handleResult(deviceType, deviceId, transmissionType, null);
		}
		@Override
		public void onRssiUpdate(AntSensorType deviceType, int deviceId, int transmissionType, int rssi) {
			handleResult(deviceType, deviceId, transmissionType, rssi);
		}
		// First sight creates the entry, with the biased rssi if one came, and raises DISCOVERED;
		// later reports update rssi and raise RSSI_CHANGED only when updateRssi returns true.
		void handleResult(final AntSensorType sensorType, final int deviceId, final int transmissionType, final Integer rssi) {
			final String key = sensorKey(sensorType, deviceId);
			synchronized (data) {
				AntConnectionParams cp = data.discovered.get(key);
				if (cp != null) {
					if (rssi != null) {
						boolean raiseEvent = cp.updateRssi(AntServiceBinder.applyRssiBias(rssi));
						if (raiseEvent) {
							notifyResult(DiscoveryEvent.RSSI_CHANGED, cp);
						}
					}
				} else {
					cp = new AntConnectionParams(sensorType, deviceId, transmissionType);
					if (rssi != null) {
						cp.updateRssi(AntServiceBinder.applyRssiBias(rssi));
					}
					log.info("handleResult new", cp);
					data.discovered.put(key, cp);
					notifyResult(DiscoveryEvent.DISCOVERED, cp);
				}
				// Posted for every report, so the current channel state counts each sensor heard
				// during its turn, even one already in the map.
				postEvent(ManagerEvent.discoveredCp, cp.getKey());
			}
		}
	};

}
