/*
 * Tracks crank length and manual-zero calibration for a control-point device. On connect it
 * registers the crank-length capability and issues a read command. Later responses arrive through
 * processPacket, which switches on the packet type. A status packet stores and announces
 * crank-length support and may register the manual-zero capability. An offset response keeps its
 * marker. A request-length response stores the reported length in a cache, and a set-length
 * response promotes that cache. Every result is posted to listeners on the handler, and shared
 * state is guarded by synchronizing on CrankState.
 */
package app.sensor2;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.connector.packets.Packet;

import java.util.concurrent.CopyOnWriteArraySet;

import app.device.ValueHolder;
import app.feature.ManualZeroListener;
import app.feature.ControlModeListener;
import app.feature.Marker;
import app.feature.Telemetry;
import app.logging.Logger;
import app.cycling.cpmcps.RequestCrankLengthPacket;
import app.cycling.cpmcps.SetCrankLengthPacket;
import app.cycling.cpmcps.StartSensorOffsetPacket;
import app.cycling.status.CpmcpsStatusPacket;
import units.Distance;

/**
 * Capabilities:
 * <p>
 * Crank Length
 * Manual Zero
 */
public class CrankLengthHelper extends ControlPointHelper {

	/**
	 * Shared between packet processing and any other thread; guarded by its own monitor.
	 */
	@NonNull
	private final CrankState state = new CrankState();

	private final CopyOnWriteArraySet<ManualZeroListener> manualZeroListeners = new CopyOnWriteArraySet<>();

	/**
	 * Receives three kinds of events: support changes through onEnabled, read results through
	 * onPowerMode, and set results through onSpeedMode.
	 */
	private final CopyOnWriteArraySet<ControlModeListener> crankLengthListeners = new CopyOnWriteArraySet<>();

	//
	// listeners
	//

	private void notifyGetCrankLengthResult(final boolean success, final @Nullable Distance crankLength) {
		Logger.verbose("CPMCPS_Helper", "notifyGetCrankLengthResult", success, crankLength);
		if (crankLengthListeners.isEmpty()) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (ControlModeListener listener : crankLengthListeners) {
					listener.onPowerMode(success, crankLength);
				}
			}
		});
	}

	private void notifyManualZeroResult(final boolean success, final @Nullable Marker marker) {
		Logger.verbose("CPMCPS_Helper", "notifyManualZeroCalibrationResult", success, marker);
		if (manualZeroListeners.isEmpty()) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (ManualZeroListener listener : manualZeroListeners) {
					listener.onChange(success, marker);
				}
			}
		});
	}

	private void notifySetCrankLengthResult(final boolean success, final @Nullable Distance crankLength) {
		Logger.verbose("CPMCPS_Helper", "notifySetCrankLengthResult", success, crankLength);
		if (crankLengthListeners.isEmpty()) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (ControlModeListener listener : crankLengthListeners) {
					listener.onSpeedMode(success, crankLength);
				}

			}
		});
	}

	private void notifySetCrankLengthSupport(final boolean enabled) {
		Logger.debug("CPMCPS_Helper", "notifySetCrankLengthSupport", enabled);
		if (crankLengthListeners.isEmpty()) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (ControlModeListener listener : crankLengthListeners) {
					listener.onEnabled(enabled);
				}
			}
		});
	}

	@Override
	protected void onConnected() {
		// Calls super first so the base connection handling runs before the capability is
		// registered and the read is issued.
		super.onConnected();
		registerCapability(Telemetry.DataType.CrankLength);
		// Runs on every connection, so each reconnect requests the value again.
		executeReadCommand(10853);
	}

	//
	// DeviceHelper
	//

	public CrankLengthHelper(@NonNull ControlPointHost context) {
		// Hands the host and the fixed command identifier to ControlPointHelper.
		super(context, 10854);
	}

	@SuppressLint("SwitchIntDef")
	@Override
	public void processPacket(@NonNull Packet packet) {
		// Packet types not listed fall through the switch and are ignored.
		switch (packet.getType()) {
			case 220:
				CpmcpsStatusPacket status = (CpmcpsStatusPacket) packet;

				// Stored and announced on every status packet, even when the value has not
				// changed.
				boolean crankLengthSupported = status.isEnabled();
				synchronized (state) {
					state.crankLengthSupported = crankLengthSupported;
				}
				notifySetCrankLengthSupport(crankLengthSupported);

				// Registered only when the status reports manual zero; nothing here unregisters
				// it.
				if (status.isManualZero()) {
					registerCapability(Telemetry.DataType.ManualZeroCalibration);
				}
				break;

			case 91:
				StartSensorOffsetPacket startSensorOffsetPacket = (StartSensorOffsetPacket) packet;
				if (startSensorOffsetPacket.isSuccess()) {
					// The response packet itself is the Marker that is kept and handed to
					// listeners.
					Marker manualZeroRespMarker = startSensorOffsetPacket;
					synchronized (state) {
						state.lastManualZero = startSensorOffsetPacket;
					}
					notifyManualZeroResult(true, manualZeroRespMarker);
				} else {
					notifyManualZeroResult(false, null);
				}
				break;

			case 92:
				SetCrankLengthPacket setCrankLengthPacket = (SetCrankLengthPacket) packet;

				if (setCrankLengthPacket.isSuccess()) {
					Distance setCrankLengthDist;
					synchronized (state) {
						// Success reports whatever the cache holds after promote. Failure reports
						// null and leaves the cache untouched.
						state.crankLengthCache.promote();
					}
					setCrankLengthDist = state.crankLengthCache.get();
					notifySetCrankLengthResult(true, setCrankLengthDist);
				} else {
					notifySetCrankLengthResult(false, null);
				}
				break;

			case 93:
				RequestCrankLengthPacket requestCrankLengthPacket = (RequestCrankLengthPacket) packet;

				if (requestCrankLengthPacket.isSuccess()) {
					// The millimetre count becomes a Distance; for example, 175 becomes a 175 mm
					// Distance.
					Distance reqCrankLengthDist = Distance.fromMillimeters(requestCrankLengthPacket.getCrankLengthMm());
					synchronized (state) {
						state.crankLengthCache.set(reqCrankLengthDist);
					}
					notifyGetCrankLengthResult(true, reqCrankLengthDist);
				} else {
					notifyGetCrankLengthResult(false, null);
				}
				break;
		}
	}

	@Override
	protected void clearListeners() {
		manualZeroListeners.clear();
		crankLengthListeners.clear();
	}

	private static class CrankState {
		Marker lastManualZero;
		/**
		 * Boxed, so it stays null until the first status packet arrives.
		 */
		Boolean crankLengthSupported;

		/**
		 * Written by the request-length path and promoted by the set-length path.
		 */
		ValueHolder<Distance> crankLengthCache = new ValueHolder<>();
	}

}
