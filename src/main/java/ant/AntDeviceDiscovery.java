/*
 * Turns data messages arriving on one ANT channel into device-found and signal-strength callbacks.
 * Each factory builds a channel configuration for one network with the caller's rssi bias and
 * hands it, with the listener and handler, to the private constructor. onDataMessage drops a
 * message unless it yields a non-null ExtendedData, a ChannelId, an Rssi and a sensor type for
 * this channel's device type, then posts the listener calls to the handler. The found set is
 * shared between that posted work and onChannelReleased, so both lock it, and clearing it on
 * release lets a device be reported as found again later.
 */
package ant;

import android.os.Handler;

import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.EventCode;
import com.dsi.ant.message.ExtendedData;
import com.dsi.ant.message.Rssi;
import com.dsi.ant.message.fromant.DataMessage;

import app.logging.TagLogger;
import java.util.HashSet;
import java.util.Set;
import sensor.ant.AntSensorType;

public class AntDeviceDiscovery extends AntChannelManager {

	///////////////////////////////////////////////////////////////
	// listener
	///////////////////////////////////////////////////////////////

	interface DeviceListener {
		/**
		 * Called at most once per ChannelId between releases; the discovery code here always
		 * passes false for excludingRssi.
		 */
		void onDeviceFound(AntSensorType deviceType, int deviceId, int transmissionType, boolean excludingRssi);

		/**
		 * Called only for DBM measurements, with the value as read from the Rssi; no bias is
		 * applied in this class.
		 */
		void onRssiUpdate(AntSensorType deviceType, int deviceId, int transmissionType, int rssi);
	}

	///////////////////////////////////////////////////////////////
	// listener state
	///////////////////////////////////////////////////////////////

	private class FoundDevices {
		/**
		 * Newness is decided by ChannelId equality; every access synchronizes on the enclosing
		 * FoundDevices object.
		 */
		final Set<ChannelId> devices = new HashSet<>();
	}

	private final DeviceListener listener;
	private final FoundDevices foundDevices = new FoundDevices();
	private final TagLogger log;

	///////////////////////////////////////////////////////////////
	// creation
	///////////////////////////////////////////////////////////////

	private AntDeviceDiscovery(final ChannelConfig channelConfig, final DeviceListener listener, final Handler handler) {
		super(channelConfig, handler);
		this.listener = listener;
		// The tag carries the configured device type, so log lines and toString tell the
		// per-network instances apart.
		log = new TagLogger("ANTChannelManagerDiscovery-" + channelConfig.getDeviceType());
	}

	public static AntDeviceDiscovery forPioneer(final DeviceListener listener, final int rssiBias, final Handler handler) {
		final ChannelConfig channelConfig = ChannelConfig.forPioneer(rssiBias);
		return new AntDeviceDiscovery(channelConfig, listener, handler);
	}

	public static AntDeviceDiscovery forAntPlus(final DeviceListener listener, final int rssiBias, final Handler handler) {
		final ChannelConfig channelConfig = ChannelConfig.forAntPlus(rssiBias);
		return new AntDeviceDiscovery(channelConfig, listener, handler);
	}

	public static AntDeviceDiscovery forShimano(final DeviceListener listener, final int rssiBias, final Handler handler) {
		final ChannelConfig channelConfig = ChannelConfig.forShimano(rssiBias);
		return new AntDeviceDiscovery(channelConfig, listener, handler);
	}

	///////////////////////////////////////////////////////////////////
	// AntChannelManager
	///////////////////////////////////////////////////////////////////

	@Override
	protected TagLogger getLogger() {
		return log;
	}

	@Override
	protected void onChannelEvent(final EventCode eventCode) {
		final String msg = "onAntReceiveChannelEventMessage " + eventCode;
		switch (eventCode) {
		case CHANNEL_CLOSED:
			// Only CHANNEL_CLOSED is acted on; releaseAccess runs later on the handler's thread
			// rather than inside this callback, with the event text as its argument.
			log.info(">> Thread releaseAccess in onAntReceiveChannelEvent");
			handler.post(new Runnable() {
				public void run() {
					log.info("<< Thread releaseAccess in onAntReceiveChannelEvent");
					releaseAccess(msg);
				}
			});
			break;
		}
	}

	@Override
	protected void onDataMessage(DataMessage data) {
		final String prefix = "onAntReceiveDataMessage " + data.j();

		if (!data.v()) {
			log.verbose(prefix, "no extended");
			return;
		}

		ExtendedData extendedData = data.n();
		if (extendedData == null) {
			log.verbose(prefix, "missing extended");
			return;
		}

		final ChannelId channelId = extendedData.a();
		if (channelId == null) {
			log.warn(prefix, "no channelId");
			return;
		}

		final Rssi rssi = rssiOf(data);
		if (rssi == null) {
			log.warn(prefix, "no rssi");
			return;
		}

		final int codeInt = channelId.b();
		// The lookup uses both this channel's device type and the code from the ChannelId; a null
		// result drops the message with a warning.
		final AntSensorType sensorType = AntSensorType.fromCode(getDeviceType(), codeInt);
		if (sensorType == null) {
			log.warn(prefix, "unsupported deviceType", codeInt, channelId, rssi);
			return;
		}

		// Listener calls run on the handler's thread; the values they need are captured as finals.
		handler.post(new Runnable() {
			public void run() {
				final int deviceId = channelId.a();
				final int tt = channelId.d();

				final String id = sensorType + ":" + deviceId + ":" + tt;
				synchronized (foundDevices) {
					// add returns true only on the first sighting of this ChannelId, so
					// onDeviceFound fires once while an rssi update follows on every qualifying
					// message, the first included.
					if (foundDevices.devices.add(channelId)) {
						log.debug(prefix, "device found", id);
						listener.onDeviceFound(sensorType, deviceId, tt, false);
					}

					final Rssi.RssiMeasurementType rssiType = rssi.a();
					// Measurements of any other type are skipped without a log line.
					if (Rssi.RssiMeasurementType.DBM == rssiType) {
						final int rssiInt = rssi.b();
						log.verbose(prefix, "rssi found", id, rssiInt);
						listener.onRssiUpdate(sensorType, deviceId, tt, rssiInt);
					}
				}
			}
		});
	}

	@Override
	protected void onChannelAcquired() {
	}

	@Override
	protected void onChannelReleased() {
		synchronized (foundDevices) {
			// Clearing here means the next session reports each device as found again.
			foundDevices.devices.clear();
		}
	}

	//////////////////////////////////////////////////////////
	// utilities
	//////////////////////////////////////////////////////////

	@Override
	public String toString() {
		return log.getTag();
	}
}
