/*
 * Shows and edits the settings of one configured sensor, picked by an index from the launching
 * intent. onContentReady builds settingsTable as groups of rows whose ids depend on which sensor
 * types the device has, plus a firmware group when a live sensor connection exists. The list
 * callbacks map each section and row to an id, and bindItem and onItemUpdated switch on that id.
 * Every edit calls saveEnabledState before changing the device and applyEnabledChange after it;
 * the latter saves all devices and stops or starts sensors when the device's active state flipped.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.Gravity;

import app.device.UtilityAppLauncher;
import app.sensor.SensorConnection;

// This activity is used for two purposes:
//    * Configure a sensor by setting its name and other parameters
//    * Control sensor enablement for applicable sensors
//
public final class SensorSettingsActivity extends AbstractListFragment
{
	/**
	 * Row ids stored in settingsTable; the speed row uses the alias TABLE_ROW_BIKE_SPEED_TYPE
	 * defined below, which has the same value 2.
	 */
	private static final int TABLE_ROW_NAME = 0;
	private static final int TABLE_ROW_ENABLE_HEART_RATE = 1;
	private static final int TABLE_ROW_ENABLE_BIKE_SPEED = 2;
	private static final int TABLE_ROW_ENABLE_BIKE_CADENCE = 3;
	private static final int TABLE_ROW_ENABLE_BIKE_POWER = 4;
	private static final int TABLE_ROW_POWER_CONTRIBUTION = 5;
	private static final int TABLE_ROW_BIKE_POWER_SCALE = 6;
	private static final int TABLE_ROW_FIRMWARE_UPDATE = 7;
	
	/**
	 * The device being edited, taken from WahooDevice.getDevices() by index; all edits go straight
	 * to it.
	 */
	private WahooDevice device;
	private EventLog settingsTable;
	/**
	 * Choice lists for the speed-mode and power-contribution dialogs; each is created only when
	 * its row is added, so the rows that use them never see null.
	 */
	private SortedItemList bikeSpeedOptions;
	private SortedItemList powerContributionOptions;
	/**
	 * Active state captured by saveEnabledState for applyEnabledChange to compare against.
	 */
	private boolean previousEnabled;
	
	@Override
	int getItemCount()
	{
		// Table shape comes from settingsTable, where onContentReady opens groups with startMarker
		// and adds rows with addEntry.
		return settingsTable.sizeHint();
	}
	
	@Override
	int getItemType(int section)
	{
		return settingsTable.countInMarker(section);
	}
	
	@Override
	int getSpanCount()
	{
		return settingsTable.markerCount();
	}
	
	@Override
	int getPosition(int section, int row)
	{
		// Row id of the entry at this section and row.
		return settingsTable.findIdByPair(section, row);
	}
	
	@Override
	void markStarted()
	{
		// Reloaded on each start so the cells reflect the device's current values.
		super.markStarted();
		TableView.reloadData(getListView());
	}
	
	@Override
	TableCell bindItem(final int section, final int row, TableCell view)
	{
		int id = settingsTable.findIdByPair(section, row);
		
		// Create new cell content view
		if(view == null)
		{
			// Cell style depends on the row: editable rows get a value style and disclosure
			// indicator, the firmware row is selectable plain text, and toggle rows are not
			// selectable since their checkbox takes the input.
			switch(id)
			{
				case TABLE_ROW_NAME:
				case TABLE_ROW_BIKE_SPEED_TYPE:
				case TABLE_ROW_POWER_CONTRIBUTION:
				case TABLE_ROW_BIKE_POWER_SCALE:
				{
					view = new TableCell(getActivityContext());
					view.setStyle(TableCell.CellStyle.Value1);
					view.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
					view.setSelectionStyle(TableCell.SelectionStyle.Blue);
					break;
				}
				case TABLE_ROW_FIRMWARE_UPDATE:
				{
					view = new TableCell(getActivityContext());
					view.setAccessoryType(TableCell.AccessoryType.None);
					view.setSelectionStyle(TableCell.SelectionStyle.Blue);
					break;
				}
				case TABLE_ROW_ENABLE_HEART_RATE:
				case TABLE_ROW_ENABLE_BIKE_CADENCE:
				case TABLE_ROW_ENABLE_BIKE_POWER:
				{
					view = new TableCell(getActivityContext());
					view.setAccessoryType(TableCell.AccessoryType.None);
					view.setSelectionStyle(TableCell.SelectionStyle.None);
					break;
				}
				default:
				{
					view = new TableCell(getActivityContext());
					view.setAccessoryType(TableCell.AccessoryType.None);
					view.setSelectionStyle(TableCell.SelectionStyle.None);
					break;
				}
			}
		}
				
		// And configure from the current state
		CharSequence text = settingsTable.textAt(section, row);
		view.setText(text);
		
		switch(id)
		{
			case TABLE_ROW_NAME:
			{
				view.setDetailText(device.getName());
				break;
			}
			
			case TABLE_ROW_ENABLE_HEART_RATE:
			{
				// The toggle shows checked only for DeviceState2.On; any other state appears
				// unchecked. Each change is wrapped in saveEnabledState and applyEnabledChange so
				// the device starts or stops if its active state flips.
				boolean isOn = (device.getHeartRateState() == WahooDevice.DeviceState2.On);
				view.createAccessory(isOn, new ToggleCheckBox.CheckedChangeListener()
				{
					@Override
					boolean onCheckedChange(ToggleCheckBox buttonView, boolean isChecked)
					{
						saveEnabledState();
						device.setHeartRateState(isChecked ? WahooDevice.DeviceState2.On
							: WahooDevice.DeviceState2.Off);
						applyEnabledChange();
						return true;
					}
				});
				break;
			}
			
			case TABLE_ROW_ENABLE_BIKE_CADENCE:
			{
				boolean isOn = (device.getBikeCadenceState() == WahooDevice.DeviceState2.On);
				view.createAccessory(isOn, new ToggleCheckBox.CheckedChangeListener()
				{
					@Override
					boolean onCheckedChange(ToggleCheckBox buttonView, boolean isChecked)
					{
						saveEnabledState();
						device.setBikeCadenceState(isChecked ? WahooDevice.DeviceState2.On
							: WahooDevice.DeviceState2.Off);
						applyEnabledChange();
						return true;
					}
				});
				break;
			}
			
			case TABLE_ROW_ENABLE_BIKE_POWER:
			{
				boolean isOn = (device.getBikePowerState() == WahooDevice.DeviceState2.On);
				view.createAccessory(isOn, new ToggleCheckBox.CheckedChangeListener()
				{
					@Override
					boolean onCheckedChange(ToggleCheckBox buttonView, boolean isChecked)
					{
						saveEnabledState();
						device.setBikePowerState(isChecked ? WahooDevice.DeviceState2.On
							: WahooDevice.DeviceState2.Off);
						applyEnabledChange();
						return true;
					}
				});
				break;
			}
			
			case TABLE_ROW_BIKE_SPEED_TYPE:
			{
				// Shows the option text for mode 0, 1 or 2 from getBikeSpeedMode, matching the
				// keys added to bikeSpeedOptions.
				view.setDetailText(bikeSpeedOptions.getTextByKey(getBikeSpeedMode()));
				break;
			}
			
			case TABLE_ROW_POWER_CONTRIBUTION:
			{
				// Looked up by the contribution's integer value, matching how
				// powerContributionOptions was filled.
				view.setDetailText(powerContributionOptions.getTextByKey(device.getPowerContribution()
					.getValue()));
				break;
			}
			
			case TABLE_ROW_BIKE_POWER_SCALE:
			{
				view.setDetailText(AppUtils.formatDecimal(device.getPowerScale()));
				break;
			}
			
			case TABLE_ROW_FIRMWARE_UPDATE:
			{
				// The firmware row has no detail text, and its title is centred.
				view.setTextGravity(Gravity.CENTER_HORIZONTAL);
				break;
			}
		}
		
		return view;
	}

	@Override
	void onItemUpdated(final int section, final int row, TableCell view)
	{
		int id = settingsTable.findIdByPair(section, row);
		switch(id)
		{
			case TABLE_ROW_NAME:
			{
				// The name edit accepts any text, since canSave always returns true, and changes
				// the device only on commit; the row is then reloaded to show the new name.
				TextEditDialog editDialog = new TextEditDialog(getActivityContext(), InputType.Title);
				editDialog.setTitle(settingsTable.textAt(section, row));
				editDialog.setListener(new TextEditDialog.EditCallback()
				{
					@Override
					String getValue()
					{
						return device.getName();
					}

					@Override
					void save(String text, boolean isCommit)
					{
						if(isCommit)
						{
							saveEnabledState();
							device.setName(text);
							applyEnabledChange();
							TableView.reloadRow(getListView(), section, row);
						}
					}

					@Override
					boolean canSave(String text)
					{
						return true;
					}
				});
				editDialog.show();
				break;
			}
			
			case TABLE_ROW_BIKE_SPEED_TYPE:
			{
				ChoiceDialog2 choicePicker = new ChoiceDialog2(getActivityContext());
				choicePicker.setTitle(AppUtils.localize("SensorsBikeSpeedType"));
				choicePicker.addItems(bikeSpeedOptions);
				choicePicker.setListener(new ChoiceDialog2.ChoiceDialogListener()
				{
					@Override
					void onChoiceSelected(int choice)
					{
						saveEnabledState();
						// The choice is a key from bikeSpeedOptions: 0 off, 1 on indoors only, 2
						// on.
						setBikeSpeedMode(choice);
						applyEnabledChange();
						TableView.reloadRow(getListView(), section, row);
					}

					@Override
					Integer getSelectedChoice()
					{
						return getBikeSpeedMode();
					}
				});
				choicePicker.show();
				break;
			}
			
			case TABLE_ROW_POWER_CONTRIBUTION:
			{
				ChoiceDialog2 choicePicker = new ChoiceDialog2(getActivityContext());
				choicePicker.setTitle(AppUtils.localize("BikePowerContribution"));
				choicePicker.addItems(powerContributionOptions);
				choicePicker.setListener(new ChoiceDialog2.ChoiceDialogListener()
				{
					@Override
					void onChoiceSelected(int choice)
					{
						saveEnabledState();
						
						// The chosen key is the OdometerScope value used when filling
						// powerContributionOptions, turned back into the enum with fromValue.
						device.setPowerContribution(Sensor2.OdometerScope.fromValue(choice));
						
						applyEnabledChange();
						TableView.reloadRow(getListView(), section, row);
					}

					@Override
					Integer getSelectedChoice()
					{
						Sensor2.OdometerScope contribution = device.getPowerContribution();
						return contribution.getValue();
					}
				});
				choicePicker.show();
				break;
			}
			
			case TABLE_ROW_BIKE_POWER_SCALE:
			{
				DistanceInputDialog dialog = new DistanceInputDialog(getActivityContext());
				dialog.setTitle(AppUtils.localize("BikePowerScale"));
				dialog.setLeftPlaces(1);
				dialog.setRightPlaces(2);
				dialog.setListener(new DistanceInputDialog.ValueListener()
				{
					@Override
					void onShowing(DistanceInputDialog dialog)
					{
						dialog.setValue2(device.getPowerScale());
					}

					@Override
					void onValueSet(DistanceInputDialog dialog, boolean isOk)
					{
						// Cancelling returns before saveEnabledState, so the device and the saved
						// device list are left untouched.
						if(!isOk)
						{
							return;
						}
						
						saveEnabledState();
						
						device.setPowerScale(dialog.getValue2());
						
						applyEnabledChange();
						TableView.reloadRow(getListView(), section, row);
					}
				});
				dialog.show();
				break;
			}
			
			case TABLE_ROW_FIRMWARE_UPDATE:
			{
				// The record and connection are checked again on tap, since they may differ from
				// when the row was added; if either is missing, the tap does nothing.
				WahooDeviceConnection connection = WahooDeviceConnection.getOrCreate(device.getConnectionParams());
				if(connection.getSensorRecord() != null)
				{
					SensorConnection sensorConnection = connection.getConnection();
					if(sensorConnection != null)
					{
						UtilityAppLauncher.launch(this, sensorConnection);
					}
				}
				break;
			}
		}
	}
	
	@Override
	protected void onDestroy()
	{
		// Fields are released on destroy; the table callbacks must not run after this point.
		device = null;
		settingsTable = null;
		bikeSpeedOptions = null;
		powerContributionOptions = null;
		super.onDestroy();
	}

	@Override
	void onContentReady()
	{
		super.onContentReady();
		
		getListView().setStyle(TableView.TableStyle.Grouped);
		
		SensorSettingsArgs args = new SensorSettingsArgs(getIntent());
		// Precondition: the intent carries a valid deviceIndex. getDeviceIndex yields -1 when the
		// extra is absent.
		device = WahooDevice.getDevices().get(args.getDeviceIndex());
		
		settingsTable = EventLog.create();
		// The first group holds only the name row; the second holds one row for each sensor type
		// the device has.
		settingsTable.startMarker();
		settingsTable.addEntry(TABLE_ROW_NAME, AppUtils.localize("CSVHeaderName"));
		
		settingsTable.startMarker();
		if(device.isHeartRateSet())
		{
			settingsTable.addEntry(TABLE_ROW_ENABLE_HEART_RATE, AppUtils.localize("SensorsHeartRateType"));
		}
		if(device.isBikeSpeedSet())
		{
			settingsTable.addEntry(TABLE_ROW_ENABLE_BIKE_SPEED, AppUtils.localize("SensorsBikeSpeedType"));
			
			bikeSpeedOptions = SortedItemList.create();
			// Keys 2, 1 and 0 match the values getBikeSpeedMode returns and setBikeSpeedMode
			// accepts.
			bikeSpeedOptions.addText(2,
				AppUtils.localize("On"));
			bikeSpeedOptions.addText(1,
				AppUtils.localize("SensorsIndoorsOnly"));
			bikeSpeedOptions.addText(0,
				AppUtils.localize("Off"));
			
			// The power scale row is listed in this group only when the device has bike speed.
			settingsTable.addEntry(TABLE_ROW_BIKE_POWER_SCALE, AppUtils.localize("BikePowerScale"));
		}
		if(device.isBikeCadenceSet())
		{
			settingsTable.addEntry(TABLE_ROW_ENABLE_BIKE_CADENCE, AppUtils.localize("SensorsBikeCadenceType"));
		}
		if(device.isBikePowerSet())
		{
			settingsTable.addEntry(TABLE_ROW_ENABLE_BIKE_POWER, AppUtils.localize("SensorsBikePowerType"));
			settingsTable.addEntry(TABLE_ROW_POWER_CONTRIBUTION, AppUtils.localize("BikePowerContribution"));
			powerContributionOptions = SortedItemList.create();
			// Each key is the OdometerScope's integer value, and each label is its toString().
			powerContributionOptions.addText(Sensor2.OdometerScope.Total.getValue(), Sensor2.OdometerScope.Total.toString());
			powerContributionOptions.addText(Sensor2.OdometerScope.Left.getValue(), Sensor2.OdometerScope.Left.toString());
			powerContributionOptions.addText(Sensor2.OdometerScope.Right.getValue(), Sensor2.OdometerScope.Right.toString());
		}
		
		WahooDeviceConnection connection = WahooDeviceConnection.getOrCreate(device.getConnectionParams());
		// The firmware group appears only when a sensor record and a live SensorConnection exist
		// at the moment the screen is built.
		if(connection.getSensorRecord() != null)
		{
			SensorConnection sensorConnection = connection.getConnection();
			if(sensorConnection != null)
			{
				settingsTable.startMarker();
				settingsTable.addEntry(TABLE_ROW_FIRMWARE_UPDATE, AppUtils.localize("FirmwareUpdateFirmware"));
			}
		}
		
		setTitle(AppUtils.localize("Settings"));
	}
	
	private void saveEnabledState()
	{
		// Must run before a setting changes, so applyEnabledChange can tell whether that change
		// flipped the device's active state.
		previousEnabled = device.isActive();
	}
	
	private void applyEnabledChange()
	{
		// Devices are saved after every edit. If previousEnabled is true and isActive is now
		// false, only this device is stopped; from false to true, all active devices are started;
		// with no flip, nothing more happens.
		WahooDevice.saveDevices();
		boolean enabled = device.isActive();
		
		if(previousEnabled && !enabled)
		{
			device.stopDevice();
		}
		else if(!previousEnabled && enabled)
		{
			WahooDevice.startActiveDevices();
		}
	}
	
	private int getBikeSpeedMode()
	{
		int mode;
		
		// Folds the speed state and the indoors flag into one choice: On with indoors-only gives
		// 1, On otherwise gives 2, and any other state gives 0.
		WahooDevice.DeviceState2 state = device.getBikeSpeedState();
		if(state == WahooDevice.DeviceState2.On)
		{
			boolean indoorsOnly = device.isSpeedIndoorsOnly();
			if(indoorsOnly)
			{
				mode = 1;
			}
			else
			{
				mode = 2;
			}
		}
		else
		{
			mode = 0;
		}
		
		return mode;
	}
	
	private void setBikeSpeedMode(int mode)
	{
		// Values other than 0, 1 and 2 leave the device unchanged.
		switch(mode)
		{
			case 0:
			{
				device.setBikeSpeedState(WahooDevice.DeviceState2.Off);
				device.setSpeedIndoorsOnly(false);
				break;
			}
			
			case 1:
			{
				device.setBikeSpeedState(WahooDevice.DeviceState2.On);
				device.setSpeedIndoorsOnly(true);
				break;
			}
			
			case 2:
			{
				device.setBikeSpeedState(WahooDevice.DeviceState2.On);
				device.setSpeedIndoorsOnly(false);
				break;
			}
		}
	}
	
	/**
	 * Alias with the same value as TABLE_ROW_ENABLE_BIKE_SPEED, so the speed entry added in
	 * onContentReady is handled as the speed-mode choice row.
	 */
	private static final int TABLE_ROW_BIKE_SPEED_TYPE = TABLE_ROW_ENABLE_BIKE_SPEED;

	final static class SensorSettingsArgs extends MeterBaseActivity.ActivityIntentExtras
	{
		SensorSettingsArgs()
		{
			super(SensorSettingsActivity.class);
		}

		SensorSettingsArgs(Intent intent)
		{
			super(intent);
		}
		
		int getDeviceIndex()
		{
			// Returns -1 when the intent has no deviceIndex extra.
			return getIntent2().getIntExtra(prefixedKey("deviceIndex"), -1);
		}
		
		void setDeviceIndex(int index)
		{
			getIntent2().putExtra(prefixedKey("deviceIndex"), index);
		}
	}
}
