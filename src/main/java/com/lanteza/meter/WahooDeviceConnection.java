/*
 * Keeps one sensor link per ConnectionParams in a static registry that registerNotifications
 * creates and getOrCreate fills. connect marks the object active, opens or reuses a sensor
 * connection, subscribes this object to each capability and starts a reconnect timer. That timer
 * tears down and reopens a link that is neither connected nor connecting. Listener callbacks store
 * the latest reading with a wall-clock time, and the getters return it while fresh, a placeholder
 * while connected but stale, or null otherwise. App-background and became-active notifications
 * disconnect every entry and reopen the active ones.
 */
package com.lanteza.meter;

import android.annotation.SuppressLint;
import android.os.Bundle;

import app.connection.BtleError;
import app.connection.ConnectionState;
import app.connection.DeviceType;
import app.connection.TransportType;
import app.feature.BatteryInfo;
import app.feature.CadenceProvider;
import app.feature.CruxDefnSource;
import app.feature.DeviceInfoSource2;
import app.feature.PowerConfigSource;
import app.feature.ScaledSampleSource;
import app.feature.SpeedSource;
import app.feature.Telemetry;
import app.feature.TrainerControl;
import app.sensor.SensorConnection;
import sensor.ant.ConnectionParams;

import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxTrackCfg;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * One object receives every listener callback for its device, so applySensorListener can register
 * this for whichever capability interface applies.
 */
final class WahooDeviceConnection implements SensorConnection.ConnectionListener, CadenceProvider.CadenceListener, PowerConfigSource.ConfigListener, ScaledSampleSource.ScaledSampleListener, SpeedSource.SpeedListener, TrainerControl.SlopeListener, CruxDefnSource.DefnVisitor {
	/**
	 * Crank fields are written by onSample; crankTime is the nowSeconds stamp used for the
	 * 2-second freshness check.
	 */
	private int crankRevs;
	private double crankTime;
	private long crankEventTime;
	/**
	 * Wheel fields come from onConfig and serve getWheelData on non-ANT transports.
	 */
	private double wheelTime;
	private double wheelRevolutions;
	private double wheelEventTime;
	private ConnectionParams device;
	private int heartRate;
	private double heartRateTime;
	private double power;
	private double powerTime;
	private int pedalPowerContribution;
	private double pedalPowerTime;
	private RepeatingTimer reconnectTimer;
	private SensorConnection connection;
	private double speedTime;
	/**
	 * speed and distance come from Crux SPEED data and serve getWheelData on ANT; distance is a
	 * running sum of each sample's getNumber and is never reset in this class.
	 */
	private double speed;
	private double distance;
	/**
	 * Set by connect and cleared by disconnect. connectSensor and both timer callbacks do nothing
	 * while it is false, and disconnectAll leaves it set so reconnectAll can reopen the link.
	 */
	private boolean active;
	private DelayedRunner reconnectTask;
	/**
	 * Shared counter pre-incremented for each opened track, so the first id is 1.
	 */
	private static int nextTrackId;
	/**
	 * Capability types already logged by logCapabilityOnce for this object.
	 */
	private final Set<Telemetry.DataType> notifiedCapabilities = new HashSet<>();
	/**
	 * Crux data types seen by onNumeric, onNumericValue and onData respectively; hasCruxData also
	 * reads them as proof that a type has arrived.
	 */
	private final Set<CruxDataType> instantDataTypes = new HashSet<>();
	private final Set<CruxDataType> rateAccumDataTypes = new HashSet<>();
	private final Set<CruxDataType> deltaDataTypes = new HashSet<>();
	private static ValueSink notificationObserver;
	/**
	 * Null until registerNotifications runs, and again after unregisterNotifications clears a
	 * non-empty set.
	 */
	private static Set<WahooDeviceConnection> availableDevices;
	private WahooConnector.DeviceDiscoveredEvent sensorRecord;

	private WahooDeviceConnection() {
	}

	/**
	 * Stops timers and closes each link but keeps active set, so the became-active path reconnects
	 * the same entries.
	 */
	private static void disconnectAll() {
		if (AppUtils.isNotEmpty(availableDevices)) {
			for (WahooDeviceConnection sensorConnectionImpl : availableDevices) {
				sensorConnectionImpl.stopTimers();
				sensorConnectionImpl.disconnectSensor();
			}
		}
	}

	/**
	 * Unsubscribes from every supported capability before removing this listener and
	 * disconnecting. It then nulls the connection so getSensorState reports DISCONNECTED. With no
	 * connection it returns at once.
	 */
	private void disconnectSensor() {
		Telemetry c;
		if (this.connection == null) {
			return;
		}

		for (Telemetry.DataType dataType : this.connection.getSupportedCapabilities()) {
			if ((c = this.connection.getCapability(dataType)) != null) {
				this.applySensorListener(c, dataType, false);
			}
		}
		this.connection.removeListener(this);
		this.connection.disconnect();
		this.connection = null;
	}

	/**
	 * Each data type maps to one listener interface that the capability object is cast to. A
	 * capability that does not implement it throws ClassCastException, and types not listed here
	 * are ignored.
	 */
	private void applySensorListener(Telemetry telemetry, Telemetry.DataType dataType, boolean subscribe) {
		switch (dataType) {
			case Heartrate: {
				CadenceProvider cadenceProvider = (CadenceProvider) telemetry;
				if (subscribe) {
					cadenceProvider.addListener(this);
				} else {
					cadenceProvider.removeListener(this);
				}
				break;
			}
			case CruxCapability: {
				CruxDefnSource defnSource = (CruxDefnSource) telemetry;
				if (subscribe) {
					defnSource.addListener(this);
				} else {
					defnSource.removeListener(this);
				}
				break;
			}

			case WheelRevs: {
				PowerConfigSource powerConfigSource = (PowerConfigSource) telemetry;
				if (subscribe) {
					powerConfigSource.addListener(this);
				} else {
					powerConfigSource.removeListener(this);
				}
				break;
			}
			case CrankRevs: {
				ScaledSampleSource scaledSource = (ScaledSampleSource) telemetry;
				if (subscribe) {
					scaledSource.addListener2(this);
				} else {
					scaledSource.removeListener2(this);
				}
				break;
			}
			case BikePower: {
				SpeedSource speedSource = (SpeedSource) telemetry;
				if (subscribe) {
					speedSource.addSpeedListener(this);
				} else {
					speedSource.removeSpeedListener(this);
				}
				break;
			}
			case BikePedalPowerContribution: {
				TrainerControl trainerControl = (TrainerControl) telemetry;
				if (subscribe) {
					trainerControl.setSlopeListener(this);
				} else {
					trainerControl.removeSlopeListener(this);
				}
				break;
			}
		}

	}

	/**
	 * Attaches the discovered record to every registered entry whose device equals the record's
	 * sensor info; nothing happens while the registry is null or empty.
	 */
	static void setSensorRecord(WahooConnector.DeviceDiscoveredEvent deviceRecord) {
		if (AppUtils.isNotEmpty(availableDevices)) {
			for (WahooDeviceConnection deviceConn : availableDevices) {
				if (deviceConn.device.equals(deviceRecord.sensor.getSensorInfo())) {
					deviceConn.sensorRecord = deviceRecord;
				}
			}
		}
	}

	/**
	 * Linear search by equals, skipping entries with a null device; a miss creates and registers a
	 * new entry. Throws NullPointerException if registerNotifications has not created the
	 * registry.
	 */
	static WahooDeviceConnection getOrCreate(ConnectionParams device) {
		WahooDeviceConnection result = null;

		for (WahooDeviceConnection d : availableDevices) {
			ConnectionParams deviceDev = d.device;
			if (deviceDev != null && deviceDev.equals(device)) {
				result = d;
				break;
			}
		}
		if (result == null) {
			result = new WahooDeviceConnection();
			result.device = device;
			availableDevices.add(result);
		}
		return result;
	}

	/**
	 * Needs a non-null connection; callers check it first.
	 */
	private boolean hasCrankCapability() {
		return connection.getCapability(Telemetry.DataType.CrankRevs) != null;
	}

	private boolean hasWheelOrSpeedData() {
		return this.hasCruxData(CruxDataType.SPEED) || this.connection.getCapability(Telemetry.DataType.WheelRevs) != null;
	}

	/**
	 * Reads getCapabilities rather than getSupportedCapabilities, and is false without a
	 * connection.
	 */
	private boolean hasCapability(Telemetry.DataType dataType) {
		return this.connection != null && this.connection.getCapabilities().contains(dataType);
	}

	private boolean hasCruxData(CruxDataType dataType) {
		return this.instantDataTypes.contains(dataType) || this.rateAccumDataTypes.contains(dataType) || this.deltaDataTypes.contains(dataType);
	}

	private void logCapabilityOnce(Telemetry.DataType dataType, String title) {
		if (!this.notifiedCapabilities.contains(dataType)) {
			AppLog.logFormatted(title, "%s, %s, %s", WahooConnector.getDisplayName(this.device), WahooConnector.getShortId(this.device), dataType.toString());
			this.notifiedCapabilities.add(dataType);
		}
	}

	private void logDataOnce(CruxDataType dataType, Set<CruxDataType> cruxDataSet, String title) {
		if (!cruxDataSet.contains(dataType)) {
			AppLog.logFormatted(title, "%s, %s, %s", WahooConnector.getDisplayName(this.device), WahooConnector.getShortId(this.device), dataType.toString());
			cruxDataSet.add(dataType);
		}
	}

	// Bit flags: 1 heart rate, 2 speed, 8 cadence, 0x10 power.
	private int getSensorTypeFlags() {
		// Example: a link with wheel revs and crank revs but no heart rate or power gives 2 | 8 =
		// 10; no connection gives 0.
		int flags = 0;
		if (this.connection != null) {
			flags = this.connection.getCapability(Telemetry.DataType.Heartrate) != null ? 1 : 0;
			if (this.hasWheelOrSpeedData()) {
				flags |= 2;
			}

			if (this.hasCrankCapability()) {
				flags |= 8;
			}
			if (this.connection.getCapability(Telemetry.DataType.BikePower) != null) {
				flags |= 0x10;
			}
		}
		return flags;
	}

	/**
	 * Creates the runner and timer only when absent, so repeated calls from connect and
	 * reconnectAll do not stack timers.
	 */
	private void startReconnectTimer() {
		if (this.reconnectTask == null) {
			this.reconnectTask = new DelayedRunner();
		}
		if (this.reconnectTimer == null) {
			this.reconnectTimer = new RepeatingTimer(30.0, new RepeatingTimer.TimerListener() {
				@Override
				void onFire(RepeatingTimer timer) {
					if (WahooDeviceConnection.this.active) {
						ConnectionState state = WahooDeviceConnection.this.getSensorState();
						// Connected and connecting links are left alone, so an attempt in progress
						// is not cut short.
						if (state != ConnectionState.CONNECTED && state != ConnectionState.CONNECTING) {
							AppLog.logFormatted("WahooDeviceConnection reconnect", "%s, %s", WahooConnector.getDisplayName(device), WahooConnector.getShortId(device));
							// Closing first nulls the connection, so connectSensor later asks the
							// connector for the sensor again.
							WahooDeviceConnection.this.disconnectSensor();
							WahooDeviceConnection.this.reconnectTask.postDelayed(10.0, new DelayedRunner.Callback() {
								@Override
								void invoke(Object o) {
									// active is checked again because disconnect may have run
									// during the 10.0 delay.
									if (WahooDeviceConnection.this.active) {
										WahooDeviceConnection.this.connectSensor();
									}
								}
							});
						}
					}
				}
			});
		}
	}

	/**
	 * Nulls both so the next startReconnectTimer builds fresh ones.
	 */
	private void stopTimers() {
		if (this.reconnectTimer != null) {
			this.reconnectTimer.cancel();
			this.reconnectTimer = null;
		}
		if (this.reconnectTask != null) {
			this.reconnectTask.cancelAll();
			this.reconnectTask = null;
		}
	}

	static void onBecameActive() {
		reconnectAll();
	}

	static void onEnterBackground() {
		disconnectAll();
	}

	/**
	 * Starts a new empty registry on every call, so it must run before getOrCreate, and entries
	 * from an earlier set stop being tracked. The observer routes the two app-state notifications
	 * to onBecameActive and onEnterBackground.
	 */
	static void registerNotifications() {
		AppLog.logMessage("WahooDeviceConnection init");
		WahooDeviceConnection.availableDevices = new HashSet<>();
		notificationObserver = new ValueSink() {

			@Override
			public void put(String name, Object value) {
				switch (name) {
					case "ABApplicationDidBecomeActiveTwoSecondsLaterNotification":
						onBecameActive();
						break;
					case "ABApplicationDidEnterBackgroundNotification":
						onEnterBackground();
						break;
				}
			}
		};

		NotificationCenter.subscribe("ABApplicationDidBecomeActiveTwoSecondsLaterNotification", notificationObserver);
		NotificationCenter.subscribe("ABApplicationDidEnterBackgroundNotification", notificationObserver);
	}

	static void unregisterNotifications() {
		if (notificationObserver != null) {
			NotificationCenter.unsubscribeAll(notificationObserver);
			notificationObserver = null;
		}
		// An empty registry is left as an empty set, not null.
		if (AppUtils.isNotEmpty(availableDevices)) {
			for (WahooDeviceConnection wahooDeviceConnectionImpl : availableDevices) {
				wahooDeviceConnectionImpl.disconnect();
			}
			availableDevices = null;
		}
	}

	/**
	 * Reuses a sensor the connector already has. Otherwise ANT bike speed or speed-cadence devices
	 * are opened with a fixed Crux track config and a new track id, and all other devices go
	 * through openPairedSensor.
	 */
	private void connectSensor() {
		if (!this.active) {
			return;
		}
		this.connection = WahooConnector.getSensor(this.device);
		if (this.connection == null) {
			if (this.device.getNetworkType() == TransportType.ANT && (device.getSensorType() == DeviceType.BIKE_SPEED || device.getSensorType() == DeviceType.BIKE_SPEED_CADENCE)) {
				CruxTrackCfg trackCfg = new CruxTrackCfg() {
					// Fixed values for config ids 12, 13 and 39; everything else is left unset.
					@Override
					@SuppressLint({"SwitchIntDef"})
					public float onGetValueNum(int group, int pageNumber) {
						// Other page numbers get Float.MAX_VALUE, and the group argument is
						// ignored.
						return pageNumber != 12 ? (pageNumber != 13 ? (pageNumber != 39 ? Float.MAX_VALUE : 1.0F) : 0.0F) : 1.0F;
					}

					// Pointer and string values are never supplied, and every write is discarded.
					@Override
					protected long onGetValuePtr(int i, int i1) {
						return 0L;
					}

					@Override
					protected String onGetValueStr(int i, int i1) {
						return null;
					}

					@Override
					protected void onSetValueNum(int i, int i1, float v) {
					}

					@Override
					protected boolean onSetValuePtr(int i, int i1, long l) {
						return false;
					}

					@Override
					protected void onSetValueStr(int i, int i1, String s) {
					}
				};
				connection = WahooConnector.openSensor(device, trackCfg, ++nextTrackId, this);
			} else {
				connection = WahooConnector.openPairedSensor(this.device, this);
			}
		}

		if (this.connection != null) {
			// Capabilities not yet available here are subscribed later in onCapabilityDetected.
			for (Telemetry.DataType dataType : connection.getSupportedCapabilities()) {
				this.logCapabilityOnce(dataType, "WahooDeviceConnection connect");
				Telemetry c = this.connection.getCapability(dataType);
				if (c != null) {
					this.applySensorListener(c, dataType, true);
				}
			}
		}
	}

	private ConnectionState getSensorState() {
		return this.connection != null ? this.connection.getState() : ConnectionState.DISCONNECTED;
	}

	/**
	 * Wall-clock seconds with a millisecond fraction, e.g. 1500 ms gives 1.5; all freshness checks
	 * compare against it.
	 */
	private static double nowSeconds() {
		return Calendar.getInstance().getTimeInMillis() / 1000.0;
	}

	/**
	 * Only active entries that are not connected are reopened, and their timers, stopped by
	 * disconnectAll, are started again.
	 */
	private static void reconnectAll() {
		if (AppUtils.isNotEmpty(availableDevices)) {
			for (WahooDeviceConnection sensorConnectionImpl : availableDevices) {
				if (sensorConnectionImpl.active && !sensorConnectionImpl.isConnected()) {
					sensorConnectionImpl.connectSensor();
					sensorConnectionImpl.startReconnectTimer();
				}
			}
		}
	}

	WahooConnector.DeviceDiscoveredEvent getSensorRecord() {
		return this.sensorRecord;
	}

	String getBatteryWarning() {
		if (this.connection != null) {
			BatteryInfo batteryInfo = (BatteryInfo) this.connection.getCapability(Telemetry.DataType.Battery);
			if (batteryInfo != null) {
				BatteryInfo.BatteryStatus2 battery2 = batteryInfo.getBatteryStatus();
				if (battery2 != null) {
					// CRITICAL, LOW and GOOD map to the Low, Medium and High strings; any other
					// level or missing battery data returns null.
					switch (battery2.getLevel()) {
						case CRITICAL:
							return AppUtils.localize("BatteryLevelLow");
						case LOW:
							return AppUtils.localize("BatteryLevelMedium");
						case GOOD:
							return AppUtils.localize("BatteryLevelHigh");
					}
				}
			}
		}
		return null;
	}

	/**
	 * Fresh only if the last sample is under 2 seconds old: a sample at 100.0 is returned at 101.9
	 * but not at 102.0. A stale reading while connected with the capability gives the (-1, -1)
	 * placeholder; otherwise the result is null.
	 */
	TimedIndex getCrankData() {
		double now = nowSeconds();
		if (now - this.crankTime < 2.0) {
			return new TimedIndex(this.crankRevs, this.crankEventTime);
		}
		if (this.isConnected() && this.connection.getCapability(Telemetry.DataType.CrankRevs) != null) {
			return new TimedIndex(-1, -1L);
		}
		return null;
	}

	/**
	 * Same freshness rule as getCrankData, with -1.0 as the stale placeholder.
	 */
	Double getPowerValue() {
		double now = nowSeconds();
		if (now - this.powerTime < 2.0) {
			return this.power;
		}
		if (this.isConnected() && this.connection.getCapability(Telemetry.DataType.BikePower) != null) {
			return -1.0;
		}
		return null;
	}

	String getFirmwareRevision() {
		if (this.connection != null) {
			DeviceInfoSource2 deviceInfoSource2 = (DeviceInfoSource2) this.connection.getCapability(Telemetry.DataType.DeviceInfo);
			if (deviceInfoSource2 != null) {
				return deviceInfoSource2.readInfo(DeviceInfoSource2.DeviceInfoType.FIRMWARE_REVISION);
			}
		}
		return null;
	}

	Integer getHeartRate() {
		double now = nowSeconds();
		// Heart rate gets a 10-second window and 0, not -1, as its stale placeholder.
		if (now - this.heartRateTime < 10.0) {
			return this.heartRate;
		}
		if (this.isConnected() && this.connection.getCapability(Telemetry.DataType.Heartrate) != null) {
			return 0;
		}

		return null;
	}

	Integer getPowerWatts() {
		double now = nowSeconds();
		if (now - this.powerTime < 2.0) {
			// Math.round rounds half up, so 249.5 becomes 250.
			return (int) Math.round(this.power);
		}
		if (this.isConnected() && this.connection.getCapability(Telemetry.DataType.BikePower) != null) {
			return -1;
		}
		return null;
	}

	Integer getPedalPowerContribution() {
		double now = nowSeconds();
		if (now - this.pedalPowerTime < 2.0) {
			return this.pedalPowerContribution;
		}
		if (this.isConnected() && this.connection.getCapability(Telemetry.DataType.BikePedalPowerContribution) != null) {
			return -1;
		}
		return null;
	}

	TimedValue getWheelData() {
		double now = nowSeconds();
		// ANT links derive wheel data from Crux SPEED samples: revs are speed × 60 rounded, so
		// 5.25 gives 315, and the event time is the rounded accumulated distance. Other transports
		// return the onConfig values rounded. Both paths use a 5-second window.
		if (this.device.getNetworkType() == TransportType.ANT) {
			if (now - this.speedTime < 5.0) {
				int wheelRevs = (int) Math.round(this.speed * 60.0);
				long wheelEventTime = Math.round(this.distance);
				return new TimedValue(wheelRevs, wheelEventTime);
			}
			if (this.isConnected() && this.hasCruxData(CruxDataType.SPEED)) {
				return new TimedValue(-1, -1L);
			}
		} else {
			if (now - this.wheelTime < 5.0) {
				int wheelRevs = (int) Math.round(this.wheelRevolutions);
				long wheelEventTime = Math.round(this.wheelEventTime);
				return new TimedValue(wheelRevs, wheelEventTime);
			}
			if (this.isConnected() && this.connection.getCapability(Telemetry.DataType.WheelRevs) != null) {
				return new TimedValue(-1, -1L);
			}
		}
		return null;
	}

	boolean hasCadenceSensor() {
		// A device whose name contains the fixed marker string does not count as a cadence sensor
		// even with crank data; the match is case-sensitive.
		return this.hasCapability(Telemetry.DataType.CrankRevs) && !this.device.getDeviceName().contains("TICKR");
	}

	boolean hasPowerSensor() {
		return this.hasCapability(Telemetry.DataType.BikePower);
	}

	boolean hasWheelSensor() {
		return this.hasCapability(Telemetry.DataType.WheelRevs);
	}

	boolean hasHeartRateSensor() {
		return this.hasCapability(Telemetry.DataType.Heartrate);
	}

	boolean isConnected() {
		return this.getSensorState() == ConnectionState.CONNECTED;
	}

	SensorConnection getConnection() {
		return this.connection;
	}

	@Override
	public void onSample(ScaledSampleSource.ScaledSample sampleCoupledValue) {
		// The rpm and scale are truncated by the casts, not rounded.
		this.crankRevs = (int) sampleCoupledValue.getUnit().getRpm();
		this.crankEventTime = (long) sampleCoupledValue.getScale();
		this.crankTime = WahooDeviceConnection.nowSeconds();
	}

	String getSensorDescription() {
		// Labels are joined with ", ", and speed and cadence collapse into one combined label when
		// both are present. The result stays empty with no connection or no matching capability.
		String result = "";
		String str;
		if (this.connection != null) {
			boolean hasHeartRate = this.connection.getCapability(Telemetry.DataType.Heartrate) != null;
			boolean wheelOrSpeed = this.hasWheelOrSpeedData();
			boolean hasCrank = this.hasCrankCapability();
			boolean hasControl = this.connection.getCapability(Telemetry.DataType.BikePower) != null;

			if (hasHeartRate) {
				str = AppUtils.localize("SensorsHeartRateType");
				result = AppUtils.join(result, ", ", str);
			}
			if (wheelOrSpeed && hasCrank) {
				str = AppUtils.localize("SensorsBikeSpeedCadenceType");
				result = AppUtils.join(result, ", ", str);
			} else if (wheelOrSpeed) {
				str = AppUtils.localize("SensorsBikeSpeedType");
				result = AppUtils.join(result, ", ", str);
			} else if (hasCrank) {
				str = AppUtils.localize("SensorsBikeCadenceType");
				result = AppUtils.join(result, ", ", str);
			}
			if (hasControl) {
				str = AppUtils.localize("SensorsBikePowerType");
				result = AppUtils.join(result, ", ", str);
			}
		}
		return result;
	}

	@Override
	public void onSlope(TrainerControl.SlopeState State) {
		// The grade is rounded to the nearest int and stored as the pedal power contribution.
		this.pedalPowerContribution = Math.round(State.getGrade());
		this.pedalPowerTime = WahooDeviceConnection.nowSeconds();
	}

	@Override
	public void onData(CruxDefnSource.DefnDataValue value) {
		// Only the data type is recorded; nothing is kept from the value.
		this.logDataOnce(value.getDataType(), this.deltaDataTypes, "WahooDeviceConnection onCruxDeltaData");
		value.getNumber();
	}

	void connect() {
		// The connector is started first. If it is not ready for this transport, or the entry is
		// already active, nothing changes and a later call can try again.
		WahooConnector.ensureStarted();
		if (WahooConnector.isReady(this.device.getNetworkType()) && !this.active) {
			this.active = true;
			this.connectSensor();
			this.startReconnectTimer();
		}
	}

	@Override
	public void onSpeed(SpeedSource.SpeedValue sampleValue) {
		// The reading from getSpeed is stored as power and served by getPowerValue and
		// getPowerWatts.
		this.power = sampleValue.getSpeed();
		this.powerTime = WahooDeviceConnection.nowSeconds();
	}

	@Override
	public void onConnectionStateChanged(SensorConnection connection, ConnectionState ConnectionState) {
		AppLog.logFormatted("WahooDeviceConnection onSensorConnectionStateChanged", "%s, %s, %s", WahooConnector.getDisplayName(this.device), WahooConnector.getShortId(this.device), ConnectionState.toString());
		// The notification fires for every state change; the analytics event, carrying the
		// getSensorTypeFlags bits, fires only on CONNECTED.
		NotificationCenter.fire("DeviceConnectionStateChangedNotification");
		if (ConnectionState == ConnectionState.CONNECTED) {
			Bundle parameters = new Bundle();
			parameters.putInt("sensor_type", this.getSensorTypeFlags());
			Analytics.logEventWithParams("ab_sensor_connect", parameters);
		}
	}

	void disconnect() {
		// Clearing active, unlike disconnectAll, stops reconnectAll and any pending reconnect from
		// reopening the link.
		if (this.active) {
			this.stopTimers();
			this.disconnectSensor();
			this.active = false;
		}
	}

	@Override
	public void onCapabilityDetected(SensorConnection sensorConnection, Telemetry.DataType DataType) {
		this.logCapabilityOnce(DataType, "WahooDeviceConnection onNewCapabilityDetected");
		// Uses the connection passed in rather than the stored one, then refreshes device state
		// through applyDeviceState.
		Telemetry t = sensorConnection.getCapability(DataType);
		if (t != null) {
			this.applySensorListener(t, DataType, true);
		}
		WahooDevice.applyDeviceState(this);
	}

	@Override
	public void onError(SensorConnection c, BtleError e) {
		AppLog.logFormatted("WahooDeviceConnection onSensorConnectionError", "%s, %s, %s", WahooConnector.getDisplayName(this.device), WahooConnector.getShortId(this.device), e.toString());
	}

	@Override
	public void onNumericValue(CruxDefnSource.DefnNumericValue coupledValue) {
		CruxDataType dataType = coupledValue.getDataType2();
		coupledValue.getDataType();
		this.logDataOnce(dataType, this.rateAccumDataTypes, "WahooDeviceConnection onCruxRateAccumData");
		double value = coupledValue.getNumber2();
		double units = coupledValue.getNumber();

		// Only SPEED updates state: getNumber2 becomes speed and getNumber adds to distance.
		// Samples of 3.0 and 4.5 leave distance at 7.5, which is read back as event time 8.
		switch (dataType) {
			case SPEED: {
				this.speed = value;
				this.distance += units;
				this.speedTime = WahooDeviceConnection.nowSeconds();
				break;
			}
		}
	}

	@Override
	public void onNumeric(CruxDefnSource.DefnNumeric coupledValue) {
		// Records the type for hasCruxData; the value is not stored.
		this.logDataOnce(coupledValue.getDataType2(), this.instantDataTypes, "WahooDeviceConnection onCruxInstantData");
		coupledValue.getNumber2();
	}

	@Override
	public void onConfig(PowerConfigSource.PowerConfig powerConfig) {
		// Stored as doubles and rounded only when getWheelData reads them.
		this.wheelRevolutions = powerConfig.getUnit().getRpm();
		this.wheelEventTime = powerConfig.getFactor();
		this.wheelTime = WahooDeviceConnection.nowSeconds();
	}

	@Override
	public void onCadence(CadenceProvider.CadenceSample cadenceValue) {
		// The cadence from this provider is stored as heartRate and served by getHeartRate.
		this.heartRate = cadenceValue.getCadence();
		this.heartRateTime = WahooDeviceConnection.nowSeconds();
	}

	ConnectionParams getDevice() {
		return this.device;
	}
}
