/*
 * Turns tap counts from two packet kinds into running totals and pushes them to registered
 * listeners. Type 103 packets (handled as MamPacket) and type 102 packets (handled as
 * ProgressPacket) that carry a tap count go through recordTap under PedalMode.DOUBLE. The first
 * count for a mode only seeds its RolloverCounter and registers the DeviceTap capability. Later
 * counts that the counter's update accepts become a DeviceTapDataImpl record. That record is kept
 * per mode and posted to the listeners on the handler thread.
 */
package app.sensor2;

import com.ralrevio.connector.packets.Packet;

import app.device.RolloverCounter;
import app.feature.Telemetry.DataType;
import app.feature.ControlState;
import app.feature.PedalMode;
import app.feature.StateListener;
import app.feature.TimedRecord;
import app.logging.Logger;
import mam.MamPacket;
import progress.ProgressPacket;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public class DeviceTapTracker extends CharacteristicHelper {
	/**
	 * A copy-on-write set lets the posted loop iterate while listeners are added or removed from
	 * other threads.
	 */
	private final CopyOnWriteArraySet<StateListener>	listeners = new CopyOnWriteArraySet<StateListener>();
	/**
	 * Also serves as the lock for recordTap, so counter updates and record storage for concurrent
	 * packets happen one at a time.
	 */
	private final TapStore stores = new TapStore();

	public DeviceTapTracker(HostDevice hostDevice) {
		super(hostDevice);
	}

	private void notifyDeviceTapData(final ControlState tapData) {
		Logger.logWithTag("DT_Helper", "notifyDeviceTapData", tapData);
		
		if (listeners.isEmpty()) {
			return;
		}
		
		// Delivery runs later on the handler's thread, not the packet thread. The early return
		// above avoids posting when nobody listens.
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (StateListener p : listeners) {
					p.onState(tapData);
				}
			}
		});
	}

	private void recordTap(PedalMode tapType, long accumulatedTaps, final long timeMs) {
		synchronized (stores) {
			RolloverCounter acc = stores.tapAccumulators.get(tapType);
			if (acc == null) {
				// A first count only seeds the counter, with 255 as its third argument. No record
				// or notification comes from this packet.
				acc = new RolloverCounter(accumulatedTaps, timeMs, 255L);
				stores.tapAccumulators.put(tapType, acc);
				registerCapability(DataType.DeviceTap);
			} else {
				// A record is built only when update returns true, and it carries the counter's
				// total rather than the raw packet count.
				if (acc.update(accumulatedTaps, timeMs)) {
					DeviceTapDataImpl tapData = new DeviceTapDataImpl(timeMs, tapType, acc.getTotal());
					stores.tapDataByType.put(tapType, tapData);
					notifyDeviceTapData(tapData);
				}
			}
		}
	}

	@Override
	public void processPacket(Packet packet) {
		// Both packet types feed the same DOUBLE counter, so taps from either source add to one
		// total.
		switch (packet.getType()) {
		case 103: {
			MamPacket mamPacket = (MamPacket)packet;
			if (mamPacket.hasTap()) {
				final long tapCount = mamPacket.getTapCount();  
				recordTap(PedalMode.DOUBLE, tapCount, mamPacket.getTimeMs());
			}
			break;
		}

		case 102: {
			ProgressPacket progressPacket = (ProgressPacket)packet;
			if (progressPacket.hasTap()) {
				final long tapCount = progressPacket.getTapCount();
				recordTap(PedalMode.DOUBLE, tapCount, progressPacket.getTimeMs());
			}
			break;
		}
		}
	}

	public void addListener(StateListener listener) {
		listeners.add(listener);
	}

	public void removeListener(StateListener listener) {
		listeners.remove(listener);
	}

	@Override
	protected void clearListeners() {
		listeners.clear();
	}

	private static class TapStore {
		final Map<PedalMode, ControlState> tapDataByType = new HashMap<PedalMode, ControlState>();
		final Map<PedalMode, RolloverCounter> tapAccumulators = new HashMap<PedalMode, RolloverCounter>();
	}

	private static class DeviceTapDataImpl extends TimedRecord implements ControlState {
		private final PedalMode tapType;
		private final long accumulatedTaps;

		public DeviceTapDataImpl(long timeMs, PedalMode tapType, long accumulatedTaps) {
			super(timeMs);
			this.tapType = tapType;
			this.accumulatedTaps = accumulatedTaps;
		}

		@Override
		public String toString() {
			return "DeviceTapData [tapType=" + tapType + ", accumulatedTaps=" + accumulatedTaps + "]";
		}

	}
}
