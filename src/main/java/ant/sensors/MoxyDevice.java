/*
 * Connects a Moxy muscle oxygen sensor through its PCC shim, turns measurement pages into
 * MuscleOxygenPacket values for onPacket2, and sends session commands back through the same shim.
 * A small SessionState, locked for each check and change, records whether a session was started. A
 * valid reading arriving outside a session therefore triggers a STOP, unless a START or STOP is
 * already queued. The three helpers are built once in the constructor and registered in stop().
 */
package ant.sensors;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

import app.ant.pcc.MoxyPccShim;
import app.feature.ReadingValidity;
import app.logging.Logger;
import app.logging.StringFormats;
import app.logging.TagLogger;
import app.moxy.CommandEncoder;
import app.moxy.MeasurementPage;
import app.moxy.MoxyDataPage;
import app.moxy.PageType;
import app.moxy.SessionCommand;
import app.sensor2.SensorHelper;
import devices.DeviceBase.DeviceListener;
import app.sensors2.HemoglobinHelper;
import app.sensors2.MuscleOxygenHelper;
import app.sensors2.SaturatedHemoglobinHelper;
import muscleoxygen.MuscleOxygenPacket;
import sensor.ant.AntConnectionParams;
import units.TimeInstant;

/**
 * Handles the Moxy muscle oxygen sensor
 */
public class MoxyDevice extends AntDevice {
	
	@SuppressWarnings("FieldCanBeLocal")
	private final String tag;
	
	private final MoxyPccShim pcc;
	private final HemoglobinHelper measurementModule;
	private final SaturatedHemoglobinHelper commandModule;
	private final MuscleOxygenHelper calibrationModule;
	/**
	 * Holds the session flag set by the last START or STOP sent, and also serves as the lock
	 * around each command send.
	 */
	private final SessionState sessionState = new SessionState();
	
	protected MoxyDevice(@NonNull Context context, @NonNull AntConnectionParams antConfig, @Nullable DeviceListener listener) {
		super(context, antConfig, listener, true);
		
		tag = "ANTDeviceMoxy:" + antConfig.getDeviceNumber();
		
		SensorHelper.ByteWriter writer = getFallbackHelper();
		measurementModule = new HemoglobinHelper(writer);
		commandModule = new SaturatedHemoglobinHelper(writer);
		calibrationModule = new MuscleOxygenHelper(writer);
		
		pcc = new MoxyPccShim(antConfig, deviceStateReceiver) {
			
			@NonNull
			@Override
			protected String getLogTag() {
				return tag;
			}
			
			@NonNull
			@Override
			protected Handler getHandler() {
				return MoxyDevice.this.getHandler();
			}
			
			@Override
			public void onMoxyDataPage(MoxyDataPage page) {
				handleDataPage(page);
			}
		};
	}
	
	/**
	 * Only measurement pages are processed; command and unknown pages are logged and ignored.
	 */
	private void handleDataPage(MoxyDataPage page) {
		PageType pageType = page.getPageType();
		switch (pageType) {
			case MEASUREMENT:
				Logger.logDebug(tag, "<< ANTCustomPccMoxy onANTDataPageMoxy", pageType);
				handleMeasurement((MeasurementPage) page);
				break;
			case COMMANDS:
			case UNKNOWN:
				Logger.logDebug(tag, "<< ANTCustomPccMoxy onANTDataPageMoxy (ignored)", pageType);
				break;
		}
	}
	
	private void handleMeasurement(MeasurementPage measurement) {
		MeasurementPage.HemoStatus current = measurement.getCurrentSatHemoStatus();
		// Any status other than INVALID, including AMBIENT_LIGHT_TOO_HIGH, counts as a reading for
		// this check.
		if (current != MeasurementPage.HemoStatus.INVALID) {
			synchronized (sessionState) {
				if (!sessionState.active) {
					Logger.logInfo(tag, "onANTDataPageMoxyMeasurement valid reading while NOT STARTED");
					// Checking the shim's queue avoids adding another session command while one is
					// still pending.
					if (!pcc.isQueued(SessionCommand.STOP_SESSION) && !pcc.isQueued(SessionCommand.START_SESSION)) {
						Logger.logInfo(tag, "onANTDataPageMoxyMeasurement No START/STOP request in queue, sending STOP");
						sendCommand(SessionCommand.STOP_SESSION, TimeInstant.now());
					} else {
						Logger.logInfo(tag, "onANTDataPageMoxyMeasurement START/STOP already requested");
					}
				}
			}
		}
		
		// Whatever the session state, a UTC-time request from the sensor is answered with SET_TIME
		// and the current instant.
		if (measurement.getTimeStatuses().contains(MeasurementPage.TimeStatus.UTC_TIME_REQUIRED)) {
			sendCommand(SessionCommand.SET_TIME, TimeInstant.now());
		}
		
		// A packet is built and forwarded for every measurement page, even when both readings are
		// invalid, so the validity flags always reach downstream handling.
		ReadingValidity totalHemoStatus = toValidity(measurement.getTotalHemoStatus());
		Double totalHemo = measurement.getTotalHemoConcentration();
		ReadingValidity currentSatHemoStatus = toValidity(measurement.getCurrentSatHemoStatus());
		Double currentSatHemo = measurement.getCurrentSatHemo();
		
		MuscleOxygenPacket packet = new MuscleOxygenPacket(totalHemoStatus, totalHemo, currentSatHemoStatus, currentSatHemo);
		
		onPacket2(packet);
	}
	
	private static ReadingValidity toValidity(MeasurementPage.HemoStatus hemo) {
		switch (hemo) {
			
			case VALID:
				return ReadingValidity.VALID;
			
			case INVALID:
				return ReadingValidity.INVALID;
			
			case AMBIENT_LIGHT_TOO_HIGH:
				return ReadingValidity.AMBIENT_LIGHT_TOO_HIGH;
			
			// Statuses not mapped above are logged and treated as INVALID.
			default:
				TagLogger.logStatic(hemo);
				return ReadingValidity.INVALID;
		}
	}
	
	@Override
	protected void requestAccess(Context context) {
		final boolean success = pcc.requestAccess(context);
		final RequestAccessResult rar = success ? RequestAccessResult.SUCCESS : RequestAccessResult.OTHER_FAILURE;
		final DeviceState ds = pcc.getDeviceState();
		Logger.logAccessResult(tag, success, "requestAccess", StringFormats.okOrFailed(success), ds);
		onRequestAccessResult(pcc, rar, ds);
		// The calibration helper gets this device as its control point after the access attempt,
		// whether or not it succeeded.
		calibrationModule.setControlPoint(this);
	}
	
	public void sendCommand(final SessionCommand command, final TimeInstant now) {
		Logger.logDebugTimed(tag, "sendAcknowledgedData", command, now);
		// The flag is updated before the send and inside the same lock, so a concurrent
		// measurement check sees the new value. It changes even when handleData reports failure.
		synchronized (sessionState) {
			if (command == SessionCommand.START_SESSION) {
				sessionState.active = true;
			} else if (command == SessionCommand.STOP_SESSION) {
				sessionState.active = false;
			}
			
			byte[] payload = CommandEncoder.encodeCommand(command, now);
			boolean success = handleData(command, payload);
			Logger.logDebugResult(tag, success, "sendCommand sendAcknowledgedData", StringFormats.okOrFailed(success));
		}
	}
	
	@Override
	protected boolean handleData(@NonNull Object description, @NonNull byte[] payload) {
		return pcc.sendData(description, payload);
	}
	
	@NonNull
	@Override
	protected String getName() {
		return tag;
	}
	
	@Override
	public void stop() {
		Logger.logInfo(tag, "init");
		super.stop();
		
		// The same helper instances are registered each time stop() runs.
		registerHelper(measurementModule);
		registerHelper(commandModule);
		registerHelper(calibrationModule);
	}
	
	private class SessionState {
		boolean active = false;
	}
	
}
