/*
 * Connects a Shimano Di2 shifting unit through a custom PCC shim and turns its decoded pages into
 * packets. Battery-and-speeds pages yield battery events and GearData, bike status pages update
 * the remembered front and rear values, and switch status pages become button inputs on
 * gearShifter. Sequence numbers per switch side, kept in gearStates, tell new switch actions apart
 * from repeated pages. Nothing is sent to the device, because handleData always returns false.
 */
package ant.sensors;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

import java.util.EnumMap;
import java.util.Map;

import welrarex.AntDataPageShim;
import welrarex.BattSpeedsPage;
import welrarex.BikeStatusPage;
import welrarex.ShiftValidity;
import welrarex.SwitchSide;
import welrarex.SwitchStatusPage;
import app.ant.pcc.CustomPccShim;
import app.feature.ButtonEvent;
import app.feature.ParameterValue;
import app.feature.PedalSide;
import app.feature.PositionFormatter;
import app.logging.Logger;
import app.logging.StringFormats;
import app.sensor2.ButtonInputHelper;
import app.sensor2.GearSelectionHelper;
import app.sensor2.SensorHelper;
import devices.DeviceBase.DeviceListener;
import gear.GearData;
import sensor.ant.AntConnectionParams;
import event.GearBatteryEvent;

/**
 * Handles the Shimano Di2 ANT+ wireless shifting device
 */
public class ShimanoDi2Device extends AntDevice {
	
	@SuppressWarnings("FieldCanBeLocal")
	private final String tag;
	
	/**
	 * Holds the last sequence number seen for each switch side; a missing entry means that side
	 * has not reported yet.
	 */
	private final Map<SwitchSide, Integer> gearStates = new EnumMap<>(SwitchSide.class);
	private final CustomPccShim pcc;
	private final ButtonInputHelper gearShifter;
	private final GearSelectionHelper shifterCommands;
	/**
	 * Both stay -1 until a bike status page marks the matching shift as VALID.
	 */
	private int frontGear = -1;
	private int rearGear = -1;
	
	protected ShimanoDi2Device(@NonNull Context context, @NonNull AntConnectionParams antConfig, @Nullable DeviceListener listener, boolean enabled) {
		super(context, antConfig, listener, enabled);
		
		tag = "ANTDeviceShimanoDi2:" + antConfig.getDeviceNumber();
		
		SensorHelper.ByteWriter writer = getFallbackHelper();
		gearShifter = new ButtonInputHelper(writer);
		shifterCommands = new GearSelectionHelper(writer);
		
		pcc = new CustomPccShim(antConfig, deviceStateReceiver) {
			
			@NonNull
			@Override
			protected String getLogTag() {
				return tag;
			}
			
			@NonNull
			@Override
			protected Handler getHandler() {
				return ShimanoDi2Device.this.getHandler();
			}
			
			@Override
			public void onDecodedPage(AntDataPageShim page) {
				handleDataPage(page);
			}
		};
	}
	
	/**
	 * Returns null when the page reports a negative speed for the motor. Otherwise it pairs that
	 * speed with the value remembered for the motor from bike status pages.
	 */
	private ParameterValue createGearStatus(BattSpeedsPage page, int motorId) {
		int gear = page.getSpeed(motorId);
		if (gear >= 0) {
			int curGear = currentGear(motorId);
			return new ParameterValue(motorId, gear, curGear);
		} else {
			Logger.logWarn(tag, "createGearStatus invalid current gear");
			return null;
		}
	}
	
	// motor 0 is the front, motor 1 the rear
	private int currentGear(int motorId) {
		switch (motorId) {
			case 0:
				return frontGear;
			case 1:
				return rearGear;
			default:
				Logger.logAssert(PositionFormatter.format(motorId));
				return -1;
		}
	}
	
	private void handleDataPage(AntDataPageShim page) {
		// Page types other than these three are ignored.
		switch (page.getPageType()) {
			case BATTERY_LEVEL_AND_NUMBER_OF_SPEEDS:
				handleBatterySpeeds((BattSpeedsPage) page);
				break;
			case BIKE_STATUS:
				handleBikeStatus((BikeStatusPage) page);
				break;
			case SWITCH_STATUS:
				handleSwitchStatus((SwitchStatusPage) page);
				break;
		}
	}
	
	private void handleBatterySpeeds(BattSpeedsPage page) {
		Logger.logDebug(tag, "onANTDataPageShimBattSpeeds", page);
		
		int battery = page.getBattery();
		// Battery values outside 0 to 100 are logged and not forwarded, but the gear data below is
		// still processed.
		if (battery >= 0 && battery <= 100) {
			onPacket2(new GearBatteryEvent(battery));
		} else {
			Logger.logError(tag, "onANTDataPageShimBattSpeeds invalid batteryLevelPercent", battery);
		}
		
		ParameterValue frontGear = createGearStatus(page, 0);
		ParameterValue rearGear = createGearStatus(page, 1);
		
		// GearData is sent when at least one side is valid, so one of its sides may be null.
		if (frontGear == null && rearGear == null) {
			Logger.logWarn(tag, "onANTDataPageShimBattSpeeds no front nor rear GearStatus");
		} else {
			onPacket2(new GearData(frontGear, rearGear));
		}
	}
	
	private void handleBikeStatus(BikeStatusPage page) {
		Logger.logDebug(tag, "onANTDataPageShimBikeStatus", page);
		
		if (ShiftValidity.VALID == page.getFrontShift()) {
			frontGear = page.getMaxFrontSpeed();
		}
		if (ShiftValidity.VALID == page.getRearShift()) {
			rearGear = page.getMaxRearSpeed();
		}
	}
	
	private void handleSwitchStatus(SwitchStatusPage page) {
		Logger.logDebug(tag, "onANTDataPageShimSwitchStatus", page);
		
		// For example, a side first seen with seq 3 and a RELEASE command is stored but not
		// reported. A later page with seq 3 again is a repeat and is ignored, while seq 4 with a
		// command that maps to a ButtonEvent is recorded as input for that side.
		for (SwitchSide switchId : SwitchSide.VALUES) {
			SwitchStatusPage.SwitchState state = page.getSwitch(switchId);
			int seq = state.getSeq();
			// put stores the new seq and returns the previous one, so every page updates the state
			// even when no input is recorded.
			Integer prevSeq = gearStates.put(switchId, seq);
			SwitchStatusPage.SwitchCommand command = state.getCommand();
			
			// skip the first RELEASE event of a switch
			if (prevSeq != null || command != SwitchStatusPage.SwitchCommand.RELEASE) {
				ButtonEvent buttonEvent = command.toSwitchEvent();
				if (buttonEvent != null) {
					// A first report or a changed sequence marks a new action; an unchanged
					// sequence is the same action repeated in a later page.
					if (prevSeq == null || seq != prevSeq) {
						PedalSide pedalSide = switchId.toPosition();
						gearShifter.recordButtonInput(pedalSide, buttonEvent);
					}
				}
			}
		}
	}
	
	@Override
	protected void requestAccess(Context context) {
		final boolean success = pcc.requestAccess(context);
		final RequestAccessResult rar = success ? RequestAccessResult.SUCCESS : RequestAccessResult.OTHER_FAILURE;
		final DeviceState ds = pcc.getDeviceState();
		Logger.logAccessResult(tag, success, "requestAccess", StringFormats.okOrFailed(success), ds);
		onRequestAccessResult(pcc, rar, ds);
	}
	
	@Override
	protected boolean handleData(@NonNull Object description, @NonNull byte[] payload) {
		Logger.logVerbose(tag, "sendAcknowledgedData unexpected");
		return false;
	}
	
	@NonNull
	@Override
	protected String getName() {
		return tag;
	}

	@Override
	public void stop() {
		super.stop();
		
		// Button input starts only after gearShifter is registered, and shifterCommands is
		// registered last.
		registerHelper(gearShifter);
		gearShifter.startButtonInput();

		registerHelper(shifterCommands);
	}
	
}
