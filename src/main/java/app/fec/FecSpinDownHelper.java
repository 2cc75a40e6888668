/*
 * Runs a trainer spin-down calibration as a four-state machine fed by Fec packets and a periodic
 * poll. processPacket stores the latest general-data and calibration-in-progress packets in a
 * shared context; a target speed or a spin-down calibration response it receives becomes an event.
 * The poller turns elapsed time into poll events. Each event runs under the context's lock through
 * dispatchEvent, and the current state picks the next state through setState and which listener
 * callback is posted. A run goes from ready through waiting for top speed, spin-up and spin-down,
 * and back to ready on result, failure, timeout or abort.
 */
package app.fec;

import android.annotation.SuppressLint;

import com.ralrevio.connector.packets.Packet;

import java.util.concurrent.CopyOnWriteArraySet;

import app.feature.SpinDownListener;
import app.feature.SpinDownResult;
import app.feature.SpinFailure;
import app.feature.Telemetry;
import app.logging.Logger;
import app.logging.TagLogger;
import app.sensor2.SensorHelper;
import app.threading.Poller;

import fec.packets.FecCalibrationInProgressPacket;
import fec.packets.FecCalibrationRequestResponsePacket;
import fec.packets.FecGeneralDataPacket;
import fec.packets.FecSpecificTrainerDataPacket;

/**
 * FECSpinDown {@link SensorHelper}.
 * 
 */
public class FecSpinDownHelper extends SensorHelper {

	private final static TagLogger log = new TagLogger("FECSpinDownHelper");

	/**
	 * Outcome built from a calibration response; version and serial are always passed as null
	 * where it is created here, and SpinDownState reads time and temp from it.
	 */
	private static class SpinDownResultImpl implements SpinDownResult {

		final int offset;
		final float temp;
		final float time;
		final String version;
		final String serial;

		@Override
		public String toString() {
			return "SpinDownResultImplem [offset=" + offset + " temp=" + temp +
					" time=" + time + " version=" + version + " serial=" +
					serial + "]";
		}

		private SpinDownResultImpl(int offset, float temp, float time, String version, String serial) {
			this.offset = offset;
			this.temp = temp;
			this.time = time;
			this.version = version;
			this.serial = serial;
		}
	}

	/**
	 * Copy-on-write set, so the posted callbacks can iterate while listeners are added or cleared
	 * on other threads.
	 */
	private final CopyOnWriteArraySet<SpinDownListener> listeners = new CopyOnWriteArraySet<>();

	private enum SpinDownEvent {
		start, top_speed_received, response_received, abort, poll
	};

	/**
	 * ignoreEvent returns true and unexpectedEvent returns false; both only log and leave the
	 * state unchanged. isBusy decides which poller call setState makes.
	 */
	private abstract class State {

		abstract boolean handleEvent(SpinDownEvent event, Object... params);

		abstract boolean isBusy();

		@Override
		public abstract String toString();

		boolean ignoreEvent(SpinDownEvent event) {
			log.error("handleEvent ignore", event);
			return true;
		}

		boolean unexpectedEvent(SpinDownEvent event) {
			log.error("handleEvent unexpected", event);
			return false;
		}

	}

	private class ReadyState extends State {

		@Override
		boolean handleEvent(SpinDownEvent event, Object... params) {
			switch (event) {
			case start:
				return setState(new WaitTopSpeedState());
			case abort:
			case poll:
				return ignoreEvent(event);
			case response_received:
			case top_speed_received:
				return unexpectedEvent(event);
			default:
				Logger.logAssert(event);
				return false;
			}
		}

		@Override
		boolean isBusy() {
			return false;
		}

		@Override
		public String toString() {
			return "STATE 1: READY";
		}
	}

	private class WaitTopSpeedState extends State {

		@Override
		boolean handleEvent(SpinDownEvent event, Object... params) {
			switch (event) {
			case abort:
				return setState(new ReadyState());
			case poll:
				// The poll parameter is elapsed milliseconds: 61 s gives 61000, which exceeds
				// 60000, so waiting for top speed fails after one minute.
				Long waitTime = (Long)params[0];
				if (waitTime != null && waitTime > 60 * 1000) {
					notifySpinDownFailed(SpinFailure.WAIT_TARGET_SPEED_TIMEOUT);
					return setState(new ReadyState());
				}
				return ignoreEvent(event);
			// A calibration response that arrives before the top speed is reported as a connection
			// error.
			case response_received:
				notifySpinDownFailed(SpinFailure.CONNECTION_ERROR);
				return setState(new ReadyState());
			// Dispatched only after processPacket stored a calibration-in-progress packet with a
			// target speed, so SpinUpState has a target to compare against.
			case top_speed_received:
				notifySpinDownStarted();
				return setState(new SpinUpState());
			case start:
				return unexpectedEvent(event);
			default:
				Logger.logAssert(event);
				return false;
			}
		}

		@Override
		boolean isBusy() {
			return true;
		}

		@Override
		public String toString() {
			return "STATE 2: WAIT GET TOP SPEED";
		}

	}

	private class SpinUpState extends State {

		@Override
		boolean handleEvent(SpinDownEvent event, Object... params) {
			switch (event) {
			case abort:
				// Clearing both packets keeps a later run from comparing against stale speeds.
				synchronized (state10) {
					state10.topSpeedPacket = null;
					state10.controlPacket = null;
				}
				return setState(new ReadyState());
			case poll:
				Long waitTime = (Long)params[0];
				// Spin-up may last up to six minutes, 360000 ms.
				if (waitTime != null && waitTime > 60 * 6 * 1000) {
					notifySpinDownFailed(SpinFailure.SPIN_UP_TIMEOUT);
					return setState(new ReadyState());
				}
				synchronized (state10) {
					// Moves on once the latest general-data speed reaches the stored target, for
					// example a speed of 30.5 against a target of 30.0; it stays in spin-up while
					// either value is null or the speed is lower.
					if (state10.controlPacket != null) {
						Double topSpeed = state10.controlPacket.getSpeed();
						Double targetSpeed = state10.topSpeedPacket.getTargetSpeed();
						if (topSpeed != null && targetSpeed != null && topSpeed >= targetSpeed) {
							notifySpinDownStateChanged();
							return setState(new SpinDownState());
						}
					}
				}
				return ignoreEvent(event);
			case response_received:
				notifySpinDownFailed(SpinFailure.CONNECTION_ERROR);
				return setState(new ReadyState());
			case start:
			case top_speed_received:
				return unexpectedEvent(event);
			default:
				Logger.logAssert(event);
				return false;
			}
		}

		@Override
		boolean isBusy() {
			return true;
		}

		@Override
		public String toString() {
			return "STATE 3: SPIN UP";
		}
	}

	private class SpinDownState extends State {

		@Override
		boolean handleEvent(SpinDownEvent event, Object... params) {
			switch (event) {
			case abort:
				synchronized (state10) {
					state10.topSpeedPacket = null;
					state10.controlPacket = null;
				}
				return setState(new ReadyState());
			case poll:
				Long waitTime = (Long)params[0];
				// Spin-down may last up to three minutes, 180000 ms.
				if (waitTime != null && waitTime > 60 * 3 * 1000) {
					notifySpinDownFailed(SpinFailure.SPIN_DOWN_TIMEOUT);
					return setState(new ReadyState());
				}
				return ignoreEvent(event);
			case response_received:
				SpinDownResult result;
				synchronized (state10) {
					// processPacket stores result under this same lock just before dispatching the
					// event; the cast holds because only SpinDownResultImpl instances are stored
					// there.
					result = state10.result;
					SpinDownResultImpl impl = (SpinDownResultImpl) result;
					// Zero time and temperature are reported as a failed spin-down.
					if (impl.time == 0f && impl.temp == 0f) {
						notifySpinDownFailed(SpinFailure.CONTINUED_SPEEDUP_DURING_SPINDOWN);
					} else {
						notifySpinDownComplete(result);
					}
					state10.topSpeedPacket = null;
					state10.controlPacket = null;
				}
				return setState(new ReadyState());
			case start:
			case top_speed_received:
				return unexpectedEvent(event);
			default:
				Logger.logAssert(event);
				return false;
			}
		}

		@Override
		boolean isBusy() {
			return true;
		}

		@Override
		public String toString() {
			return "STATE 4: SPIN DOWN";
		}

	}

	/**
	 * Shared mutable state: the current state plus the latest packets and result. Every access
	 * here synchronizes on this instance, the same lock dispatchEvent holds while a state handles
	 * an event.
	 */
	private class Context2 {

		private State state;
		FecGeneralDataPacket controlPacket;
		FecCalibrationInProgressPacket topSpeedPacket;
		SpinDownResult result;

		Context2() {
			state = new ReadyState();
		}
	}

	private final Context2 state10 = new Context2();

	/**
	 * Called from inside handleEvent while state10 is already held; Java monitors are reentrant,
	 * so the nested lock does not block. It always returns true, which handleEvent passes back to
	 * its caller.
	 */
	private boolean setState(State newState) {
		boolean sucess = false;
		synchronized (state10) {
			log.error("setState", state10.state, "to", newState);
			state10.state = newState;

			log.withPrefix(newState.toString());
			sucess = true;
			if (newState.isBusy()) {
				timer.stop();
			} else {
				timer.stopPolling();
			}
		}
		return sucess;
	}

	/**
	 * Serialises events, so packet callbacks and poller ticks never run a state's handler at the
	 * same time.
	 */
	private boolean dispatchEvent(SpinDownEvent event, Object... params) {
		synchronized (state10) {
			return state10.state.handleEvent(event, params);
		}
	}

	/**
	 * Each tick sends the elapsed seconds converted to milliseconds as the poll parameter, for
	 * example 5 s becomes 5000.
	 */
	private final Poller timer = new Poller(1000,
			"FECSpinDownHelper") {

		@Override
		protected void onPoll() {
			dispatchEvent(SpinDownEvent.poll, timer.getElapsedSeconds() * 1000L);
		}
	};

	public FecSpinDownHelper(ByteWriter writer) {
		super(writer);
	}

	@Override
	@SuppressLint("SwitchIntDef")
	public void processPacket(Packet packet) {
		// Packet types 235 to 238 fix the Fec packet class each cast assumes; any other type is
		// ignored.
		switch (packet.getType()) {
		case 235:
			FecGeneralDataPacket generalPacket = (FecGeneralDataPacket)packet;
			synchronized (state10) {
				// Only stored here; SpinUpState reads its speed on the next poll.
				state10.controlPacket = generalPacket;
			}
			break;
		case 237: {
			FecCalibrationInProgressPacket calibrationInProgressPacket = (FecCalibrationInProgressPacket)packet;
			synchronized (state10) {
				state10.topSpeedPacket = calibrationInProgressPacket;
				// A packet without a target speed is still stored but sends no event.
				if (calibrationInProgressPacket.getTargetSpeed() != null) {
					if (state10.topSpeedPacket != null) {
						dispatchEvent(SpinDownEvent.top_speed_received,
								calibrationInProgressPacket.getTargetSpeed());
					}
				}
			}
			break;
		}
		case 236: {
			FecCalibrationRequestResponsePacket calibrationRequestResponsePacket = (FecCalibrationRequestResponsePacket)packet;
			// Responses that aren't spin-down calibrations are ignored.
			if (calibrationRequestResponsePacket.isSpinDownCalib()) {
				int offset = 0;
				if (calibrationRequestResponsePacket.getZeroOffset() != null) {
					offset = calibrationRequestResponsePacket.getZeroOffset().intValue();
				}
				float temp = 0;
				if (calibrationRequestResponsePacket.getTemperature() != null) {
					temp = calibrationRequestResponsePacket.getTemperature().floatValue();
				}
				float time = 0;
				if (calibrationRequestResponsePacket.getSpinDownTime() != null) {
					// Spin-down time is divided by 1000, so 12500 becomes 12.5. Missing fields
					// stay 0, so a response with neither temperature nor time ends as a failure in
					// SpinDownState.
					time = calibrationRequestResponsePacket.getSpinDownTime().floatValue() / 1000f;
				}
				synchronized (state10) {
					state10.result = new SpinDownResultImpl(offset, temp, time, null, null);
					log.error("processPacket", state10.result);
				}
				// The current state decides which outcome listeners are notified of.
				dispatchEvent(SpinDownEvent.response_received);
			}
			break;
		}
		case 238:
			FecSpecificTrainerDataPacket specificTrainerDataPacket = (FecSpecificTrainerDataPacket)packet;
			// The spin-down capability is registered only when the trainer reports its resistance
			// as calibrated.
			if (specificTrainerDataPacket.isResistanceCalibrated()) {
				registerCapability(Telemetry.DataType.SpinDown);
			}

			break;
		default:
			break;
		}
		return;
	}

	/**
	 * Each notify method logs, skips posting when no listener is registered, and posts the
	 * listener loop to handler instead of calling the listeners directly.
	 */
	private void notifySpinDownStateChanged() {
		log.error("notifySpindownStateChanged");
		if (listeners.isEmpty()) return;

		handler.post(new Runnable() {
			@Override
			public void run() {
				for (SpinDownListener listener : listeners) {
					listener.onStateChanged();
				}
			}
		});
	}

	private void notifySpinDownStarted() {
		log.error("notifySpindownStarted");
		if (listeners.isEmpty()) return;

		handler.post(new Runnable() {
			@Override
			public void run() {
				for (SpinDownListener listener : listeners) {
					listener.onStart();
				}
			}
		});
	}

	private void notifySpinDownComplete(final SpinDownResult result) {
		log.error("notifySpindownComplete", result);
		if (listeners.isEmpty()) return;

		handler.post(new Runnable() {
			@Override
			public void run() {
				for (SpinDownListener listener : listeners) {
					listener.onResult(result);
				}
			}
		});
	}

	private void notifySpinDownFailed(final SpinFailure error) {
		log.error("notifySpindownFailed", error);
		if (listeners.isEmpty()) return;

		handler.post(new Runnable() {
			@Override
			public void run() {
				for (SpinDownListener listener : listeners) {
					listener.onFailure(error);
				}
			}
		});
	}

	/**
	 * Drops every registered spin-down listener.
	 */
	@Override
	protected void clearListeners() {
		listeners.clear();
	}

}
