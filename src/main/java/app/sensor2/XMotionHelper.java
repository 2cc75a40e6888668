/*
 * Turns motion packets from one device type into cumulative motion and timer totals and posts them
 * to listeners through handler. processPacket keeps only type-103 packets whose device type is
 * X_COUNTING. processXMotionPacket then feeds the motion time stamp, the motion counter and up to
 * three optional timers into wrap-aware trackers kept in state. The first packet creates the
 * trackers and later ones update them. A new record is built and sent only when a tracker reports
 * a change.
 */
package app.sensor2;

import com.ralrevio.connector.packets.Packet;

import java.util.concurrent.CopyOnWriteArraySet;

import app.device.RolloverCounter;
import app.device.WrappingTimestamp;
import app.feature.Telemetry.DataType;
import app.feature.DeviceType;
import app.feature.Orientation;
import app.feature.TimedRecord;
import feature.XMotion;
import feature.XMotionListener;
import app.logging.Logger;
import mam.MamPacket;
import mam.MamPayload;
import units.TimeInstant;
import units.TimePeriod;

public class XMotionHelper extends CharacteristicHelper {
	
	private final CopyOnWriteArraySet<XMotionListener> listeners = new CopyOnWriteArraySet<>();
	private final XMotionState state = new XMotionState();
	
	public XMotionHelper(HostDevice host) {
		super(host);
	}
	
	private void notifyXMotionData(final XMotion data) {
		Logger.info("XMotion_Helper", "notifyXMotionData", data);
		if (listeners.isEmpty()) {
			return;
		}
		
		handler.post(new Runnable() {
			@Override public void run() {
				for (final XMotionListener listener : listeners) {
					listener.onXMotion(data);
				}
			}
		});
	}
	
	private void processXMotionPacket(MamPacket mamPacket) {
		// The packet time serves as the host time for every tracker update in this call.
		long now = mamPacket.getTimeMs();
		MamPayload payload = mamPacket.getPayload();
		
		synchronized (state) {
			boolean stateChanged = false;
			
			// The only first-packet test is a null lastPacket; it is set below for every packet,
			// so this branch runs once per helper.
			if (state.lastPacket == null) {
				// First packet
				state.lastMotionTime = new WrappingTimestamp(64000, 1024, "TXMAC_Helper");
				state.lastMotionTime.update(mamPacket.getCounter(), now);
				
				// The starting value and the rollover limit both come from the packet itself.
				state.motionCounter = new RolloverCounter(mamPacket.getInitialCounter(), now, mamPacket.getRolloverLimit());
				stateChanged = true;
			} else {
				// Subsequent packets
				stateChanged |= state.lastMotionTime.update(mamPacket.getCounter(), now);
				stateChanged |= state.motionCounter.update(mamPacket.getInitialCounter(), now);
			}
			
			// Timers count in 1/1024 s and wrap at 16 bits
			TimePeriod accumMovingTime = null;
			// An absent timer leaves its period null in the record and its tracker untouched.
			if (payload.hasMovingTimer()) {
				int movingTimer = payload.getMovingTimer();
				
				if (state.movingTimer == null) {
					// Creating a tracker counts as a change, so the first packet carrying this
					// timer is always reported.
					state.movingTimer = new RolloverCounter(movingTimer, now, 65535L);
					stateChanged = true;
				} else {
					stateChanged |= state.movingTimer.update(movingTimer, now);
				}
				
				long accumMovingTime1024ths = state.movingTimer.getTotal();
				// Totals are in 1/1024 s, so 2048 ticks become 2.0 s.
				accumMovingTime = TimePeriod.fromSeconds(accumMovingTime1024ths / 1024.0);
			}
			
			TimePeriod accumCorrectPosTime = null;
			if (payload.hasCorrectPosTimer()) {
				int correctPosTimer = payload.getCorrectPosTimer();
				
				if (state.correctPosTimer == null) {
					state.correctPosTimer = new RolloverCounter(correctPosTimer, now, 65535L);
					stateChanged = true;
				} else {
					stateChanged |= state.correctPosTimer.update(correctPosTimer, now);
				}
				
				long correctPosTime1024ths = state.correctPosTimer.getTotal();
				accumCorrectPosTime = TimePeriod.fromSeconds(correctPosTime1024ths / 1024.0);
			}
			
			TimePeriod accumIncorrectPosTime = null;
			if (payload.hasIncorrectPosTimer()) {
				int incorrectPosTimer = payload.getIncorrectPosTimer();
				
				if (state.incorrectPosTimer == null) {
					state.incorrectPosTimer = new RolloverCounter(incorrectPosTimer, now, 65535L);
					stateChanged = true;
				} else {
					stateChanged |= state.incorrectPosTimer.update(incorrectPosTimer, now);
				}
				
				long accumIncorrectPosTime1024ths = state.incorrectPosTimer.getTotal();
				accumIncorrectPosTime = TimePeriod.fromSeconds(accumIncorrectPosTime1024ths / 1024.0);
			}
			
			// Stored before the change test so the next packet takes the update branch even when
			// nothing changed now.
			state.lastPacket = mamPacket;
			
			// With no change there is no new record, capability or callback, and lastData keeps
			// the previous values.
			if (stateChanged) {
				long accumMotionCount = state.motionCounter.getTotal();
				
				// Device time of the last motion event, read from the wrapping tracker and turned
				// into an instant.
				long lastMotionCounterDt = state.lastMotionTime.getCurrentDeviceTimeMs();
				TimeInstant lastMotionCounterTd = TimeInstant.fromMillis(lastMotionCounterDt);
				
				// Orientation comes straight from this packet, not from state.
				Orientation deviceOrientation = payload.getDeviceOrientation();
				
				state.lastData = new XMotionData(now, accumMotionCount, lastMotionCounterTd,
						accumMovingTime, accumCorrectPosTime, accumIncorrectPosTime, 
						deviceOrientation);
				
				registerCapability(DataType.XMotion);
				
				notifyXMotionData(state.lastData);
			}
		}
	}

	@Override
	public void processPacket(Packet packet) {
		if (packet.getType() == 103) {
			MamPacket mamPacket = (MamPacket) packet;
			if (mamPacket.getDeviceType() == DeviceType.X_COUNTING) {
				processXMotionPacket(mamPacket);
			}
		}
	}
	
	@Override
	protected void clearListeners() {
		listeners.clear();
	}
	
	/**
	 * Each tracker is null until its first value. lastMotionTime and motionCounter are created
	 * together on the first packet, and each timer only once its value appears.
	 */
	private static class XMotionState {
		
		MamPacket lastPacket;
		WrappingTimestamp lastMotionTime;
		RolloverCounter correctPosTimer;
		RolloverCounter incorrectPosTimer;
		RolloverCounter motionCounter;
		RolloverCounter movingTimer;
		
		XMotion lastData;

	}
	
	/**
	 * Immutable snapshot whose timer periods may be null when the packet lacked that timer.
	 */
	private static class XMotionData extends TimedRecord implements XMotion {
		
		private final long accumMotionCount;
		private final TimePeriod accumMovingTime;
		private final TimePeriod accumCorrectPosTime;
		private final TimePeriod accumIncorrectPosTime;
		private final TimeInstant lastMotionDeviceTime;
		private final Orientation deviceOrientation;
		
		public XMotionData(long timestamp, long accumMotionCount, TimeInstant lastMotionDeviceTime,
				TimePeriod accumMovingTime, TimePeriod accumCorrectPosTime, TimePeriod accumIncorrectPosTime, 
				Orientation deviceOrientation) {
			super(timestamp);
			this.accumMotionCount = accumMotionCount;
			this.lastMotionDeviceTime = lastMotionDeviceTime;
			this.accumMovingTime = accumMovingTime;
			this.accumCorrectPosTime = accumCorrectPosTime;
			this.accumIncorrectPosTime = accumIncorrectPosTime;
			this.deviceOrientation = deviceOrientation;
		}
		
		@Override
		public String toString() {
			String s = 
				"XMotionData [" + 
				"accumCorrectPosTime=" + accumCorrectPosTime + 
				" accumIncorrectPosTime=" + accumIncorrectPosTime + 
				" accumMotionCount=" + accumMotionCount + 
				" accumMovingTime=" + accumMovingTime  +
				" deviceOrientation=" + deviceOrientation + 
				" lastMotionDeviceTime=" + lastMotionDeviceTime + 
				" " + getTimeMs() + "]";
			return s;
		}
	}
	
}
