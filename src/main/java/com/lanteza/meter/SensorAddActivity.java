/*
 * Scans for heart-rate, speed, cadence and power sensors over the transports chosen in the
 * launching intent, and lists each new one with its live readings so the user can add it.
 * onContentReady starts the connector, creates the list and subscribes to subsystem state changes.
 * markStarted begins listening and starts a repeating timer; each firing runs
 * addDiscoveredSensors, which connects to and appends any unseen, unconfigured sensor and then
 * reloads the table. bindItem builds each row's detail text from its connection's current
 * readings, and onItemUpdated confirms adding the tapped sensor. markStopped and onDestroy cancel
 * the timer and stop listening or drop the listener.
 */
package com.lanteza.meter;

import android.content.Intent;

import java.util.ArrayList;

import app.connection.TransportType;
import sensor.ant.ConnectionParams;

/** Lists nearby supported sensors so they can be added to the configured-device list. */
public final class SensorAddActivity extends AbstractListFragment
{
	@Override
	int getItemCount()
	{
		// Returns 1; bindItem and onItemUpdated take every row from the one foundSensors list
		// whatever the section is.
		return 1;
	}

	@Override
	int getItemType(int section)
	{
		// Count of found sensors, or 0 when the list is not yet created or was cleared in
		// onDestroy, so the table can be queried at any point of the lifecycle.
		return foundSensors == null ? 0 : foundSensors.size();
	}

	@Override
	int getSpanCount()
	{
		return 1;
	}

	@Override
	int getPosition(int section, int row)
	{
		// Returns 0 for every row; rows are identified only by their index into foundSensors in
		// bindItem and onItemUpdated.
		return 0;
	}

	@Override
	String getItemTitle(int section)
	{
		return AppUtils.localize("ScanTitle");
	}

	@Override
	TableCell bindItem(int section, int row, TableCell view)
	{
		// Cells are reused: the style is set only when a new cell is created, while the text and
		// detail are rebuilt on every bind.
		if(view == null)
		{
			view = new TableCell(getActivityContext());
			view.setStyle(TableCell.CellStyle.Subtitle);
		}
		WahooDeviceConnection connection = foundSensors.get(row);
		ConnectionParams deviceInfo = connection.getDevice();
		view.setText(WahooConnector.getDisplayName(deviceInfo));
		
		// Detail lines are joined with newlines; the first line reads "transport - type" when both
		// are known, or shows whichever one is present.
		String details = "";
		String transportName = WahooConnector.getTypeName(deviceInfo.getNetworkType());
		String sensorType = connection.getSensorDescription();
		if(AppUtils.isNotEmpty(transportName) && AppUtils.isNotEmpty(sensorType))
		{
			details = AppUtils.appendFormat(details, "\n", "%s - %s", transportName, sensorType);
		}
		else if(AppUtils.isNotEmpty(transportName))
		{
			details = AppUtils.join(details, "\n", transportName);
		}
		else if(AppUtils.isNotEmpty(sensorType))
		{
			details = AppUtils.join(details, "\n", sensorType);
		}
		
		// The short id is always appended, so the detail has at least this line.
		details = AppUtils.join(details, "\n", WahooConnector.getShortId(deviceInfo));
		
		Integer heartRate = connection.getHeartRate();
		if(heartRate != null)
		{
			int v = heartRate;
			// Out-of-range readings are shown as 0 rather than dropped, so the line stays present;
			// wheel, crank and power below follow the same rule.
			if(!AppUtils.isValidHeartRate(v)) { v = 0; }
			details = AppUtils.appendFormat(details, "\n", AppUtils.localize("AutoMessageLineSepHeartRateFmt"),
				AppUtils.formatHeartRate(v, true));
		}
		
		TimedValue wheelData = connection.getWheelData();
		if(wheelData != null)
		{
			// Wheel and crank lines show the count and index fields of the timed samples, each
			// checked against the cadence range.
			int v = wheelData.count;
			if(!AppUtils.isValidCadence(v)) { v = 0; }
			details = AppUtils.appendFormat(details, "\n", "%s: %s", AppUtils.localize("StatsItemWheelRPM"),
				AppUtils.formatCadence(v, true));
		}
		
		TimedIndex crankData = connection.getCrankData();
		if(crankData != null)
		{
			int v = crankData.index;
			if(!AppUtils.isValidCadence(v)) { v = 0; }
			details = AppUtils.appendFormat(details, "\n", AppUtils.localize("AutoMessageLineSepCycleCadenceFmt"),
				AppUtils.formatCadence(v, true));
		}
		
		Integer powerWatts = connection.getPowerWatts();
		if(powerWatts != null)
		{
			int v = powerWatts;
			if(!AppUtils.isValidPower(v)) { v = 0; }
			details = AppUtils.appendFormat(details, "\n", AppUtils.localize("AutoMessageLineSepPowerFmt"),
				AppUtils.formatPower(v, true));
		}
		
		// Signal, battery and firmware lines are added only while the connection is up.
		if(connection.isConnected())
		{
			int rssi = deviceInfo.getRssi();
			// An RSSI of 0 is treated as no reading and adds no line; any other value is shown as
			// a percentage.
			if(rssi != 0)
			{
				details = AppUtils.appendFormat(details, "\n", "%s: %d%%",
					AppUtils.localize("Signal"), AppUtils.signalPercent(rssi));
			}
			
			String battery = connection.getBatteryWarning();
			if(AppUtils.isNotEmpty(battery))
			{
				details = AppUtils.appendFormat(details, "\n",
					"%s: %s", AppUtils.localize("StatsItemBatteryLevel"), battery);
			}
			
			String firmware = connection.getFirmwareRevision();
			String desc = null;
			WahooConnector.DeviceDiscoveredEvent discovered = connection.getSensorRecord();
			
			// If we have recorded discovery info for this sensor and the firmware
			// revision differs, then indicate that an update is needed.
			if(!AppUtils.isEmpty(firmware) && discovered != null &&
					!AppUtils.isEmpty(discovered.name))
			{
				// With both values present, desc is set only when they differ; for example
				// firmware "2.1" against a record name "2.3" gives the FirmwareUpdateToRequired
				// text filled with "2.3".
				if(!firmware.equals(discovered.name))
				{
					if(AppUtils.isNotEmpty(discovered.name))
					{
						desc = AppUtils.format(AppUtils.localize("FirmwareUpdateToRequired"), discovered.name);
					}
					else
					{
						desc = AppUtils.localize("FirmwareUpdateRequired");
					}
				}
			}
			else if(discovered != null)
			{
				// Reached when the firmware revision or the record name is empty: any record then
				// produces an update message, naming the record when it has a name.
				if(AppUtils.isNotEmpty(discovered.name))
				{
					desc = AppUtils.format(AppUtils.localize("FirmwareUpdateToRequired"), discovered.name);
				}
				else
				{
					desc = AppUtils.localize("FirmwareUpdateRequired");
				}
			}
			
			// A known revision gets desc appended in parentheses, as "2.1 (message)"; with no
			// revision desc alone is shown, and no line is added when both are empty.
			if(AppUtils.isNotEmpty(firmware))
			{
				if(AppUtils.isNotEmpty(desc))
				{
					firmware = AppUtils.format("%s (%s)", firmware, desc);
				}
			}
			else
			{
				firmware = desc;
			}
			
			if(AppUtils.isNotEmpty(firmware))
			{
				details = AppUtils.appendFormat(details, "\n", "%s: %s",
					AppUtils.localize("Firmware"), firmware);
			}
		}
		
		view.setDetailText(details);
		return view;
	}

	@Override
	void onItemUpdated(int section, int row, TableCell view)
	{
		WahooDeviceConnection entry = foundSensors.get(row);
		// Tapping a row asks for confirmation before the sensor is added to the configured
		// devices.
		AppAlertDialog alertDialog = new AppAlertDialog(getActivityContext());
		alertDialog.setTitle(WahooConnector.getDisplayName(entry.getDevice()));
		alertDialog.setMessageText(AppUtils.localize("SensorsAddMessage"));
		alertDialog.setNegativeLabel(AppUtils.localize("No"));
		alertDialog.setPositiveLabel(AppUtils.localize("Yes"));
		alertDialog.setListener(new AppAlertDialog.AlertDialogListener()
		{
			@Override
			void onPositive()
			{
				WahooDevice device = WahooDevice.findDevice(entry.getDevice());
				// If the sensor is already configured, confirming has no effect.
				if(device == null)
				{
					device = new WahooDevice(entry);
					WahooDevice.addDevice(device);
					
					// After adding, this screen finishes and the wheel size warning is queued
					// through addActivityRun to run on a MeterBaseActivity instead of being shown
					// here.
					finish();
					MeterBaseActivity.addActivityRun(new MeterBaseActivity.ActivityRunAction()
					{
						@Override
						void run(MeterBaseActivity a)
						{
							BikeStore.showWheelSizeWarning(a);
						}
					});
				}
			}
		});
		alertDialog.show();
	}

	@Override
	void markStarted()
	{
		super.markStarted();
		// Listening is requested on every start, since markStopped stops it.
		enableTransportsFromIntent();
		TableView.reloadData(getListView());
		
		// The timer repeatedly calls addDiscoveredSensors; it is kept in scanTimer so markStopped
		// and onDestroy can cancel it.
		scanTimer = new RepeatingTimer(2.0, 0.0, new RepeatingTimer.TimerListener()
		{
			@Override
			void onFire(RepeatingTimer timer)
			{
				addDiscoveredSensors();
			}
		});
	}

	@Override
	void markStopped()
	{
		// The timer is cancelled before discovery stops, so no later pass connects sensors while
		// the screen is stopped.
		if(scanTimer != null)
		{
			scanTimer.cancel();
			scanTimer = null;
		}
		stopDiscovery();
		super.markStopped();
	}

	@Override
	boolean isBannerForced()
	{
		return true;
	}

	@Override
	protected void onDestroy()
	{
		// Unsubscribing and cancelling here too covers a listener or timer still set at
		// destruction; foundSensors is then nulled, which getItemType reports as 0 rows.
		if(subsystemListener != null)
		{
			NotificationCenter.unsubscribeAll(subsystemListener);
			subsystemListener = null;
		}
		if(scanTimer != null)
		{
			scanTimer.cancel();
			scanTimer = null;
		}
		foundSensors = null;
		super.onDestroy();
	}

	@Override
	void onContentReady()
	{
		super.onContentReady();
		
		getListView().setStyle(TableView.TableStyle.Grouped);
		
		WahooConnector.ensureStarted();
		foundSensors = new ArrayList<>();
		setTitle(AppUtils.localize("SensorsConnectTitle"));
		// On each subsystem state change the intent's transports are requested again through
		// enableTransportsFromIntent.
		subsystemListener = new ValueSink()
		{
			@Override
			public void put(String name, Object object)
			{
				switch(name)
				{
					case "DeviceSubsystemStateChangedNotification":
						 enableTransportsFromIntent();
						 break;
				}
			}
		};
		
		// The listener is kept in subsystemListener so onDestroy can unsubscribe it.
		NotificationCenter.subscribe("DeviceSubsystemStateChangedNotification", subsystemListener);
	}

	/** Adds discovered supported sensors not already in use or configured. */
	private void addDiscoveredSensors()
	{
		// Each pass walks all paired devices from the connector; only heart rate, speed, cadence,
		// speed-cadence and power types get past the switch.
		for(ConnectionParams deviceInfo : WahooConnector.getPairedDevices())
		{
			switch(deviceInfo.getSensorType())
			{
				case HEARTRATE:
				case BIKE_SPEED:
				case BIKE_CADENCE:
				case BIKE_SPEED_CADENCE:
				case BIKE_POWER:
					break;
				default:
					continue; // unsupported sensor
			}
			
			// Skip sensors that are already in use
			if(WahooDevice.findDevice(deviceInfo) != null)
			{
				continue;
			}
			
			// Skip sensors that have already been added
			if(hasSensor(deviceInfo))
			{
				continue;
			}
			
			// An existing connection for these params is reused and connected at once, so readings
			// can fill its row on later reloads.
			WahooDeviceConnection connection = WahooDeviceConnection.getOrCreate(deviceInfo);
			connection.connect();
			
			foundSensors.add(connection);
		}
		
		// Reloaded after every pass, even when nothing was added, so live readings in existing
		// rows refresh.
		TableView.reloadData(getListView());
	}

	private boolean hasSensor(ConnectionParams deviceInfo)
	{
		boolean flag = false;
		
		for(WahooDeviceConnection sensor : foundSensors)
		{
			// Matching uses ConnectionParams.equals, so the same sensor seen again on a later pass
			// is not listed twice.
			if(sensor.getDevice().equals(deviceInfo))
			{
				flag = true;
				break;
			}
		}
		
		return flag;
	}

	private void enableTransportsFromIntent()
	{
		SensorAddArgs args = new SensorAddArgs(getIntent());
		boolean addBT = args.getAddBluetooth();
		boolean addANT = args.getAddAnt();
		// With neither flag set in the intent, no startListening call is made.
		if(addBT && addANT)
		{
			WahooConnector.startListening(TransportType.BTLE, TransportType.ANT);
		}
		else if(addBT)
		{
			WahooConnector.startListening(TransportType.BTLE);
		}
		else if(addANT)
		{
			WahooConnector.startListening(TransportType.ANT);
		}
	}

	private void stopDiscovery()
	{
		WahooConnector.stopListening();
	}

	private ArrayList<WahooDeviceConnection> foundSensors;
	private ValueSink subsystemListener;
	private RepeatingTimer scanTimer;

	/**
	 * Typed intent extras for this screen: the no-argument form targets SensorAddActivity, the
	 * Intent form reads an incoming intent, and both flags default to false when absent.
	 */
	final static class SensorAddArgs extends MeterBaseActivity.ActivityIntentExtras
	{
		SensorAddArgs()
		{
			super(SensorAddActivity.class);
		}

		SensorAddArgs(Intent intent)
		{
			super(intent);
		}
		
		boolean getAddBluetooth()
		{
			return getIntent2().getBooleanExtra(prefixedKey("addBluetooth"), false);
		}
		
		boolean getAddAnt()
		{
			return getIntent2().getBooleanExtra(prefixedKey("addANT"), false);
		}
		
		void setAddBluetooth(boolean value)
		{
			getIntent2().putExtra(prefixedKey("addBluetooth"), value);
		}
		
		void setAddAnt(boolean value)
		{
			getIntent2().putExtra(prefixedKey("addANT"), value);
		}
	}
}
