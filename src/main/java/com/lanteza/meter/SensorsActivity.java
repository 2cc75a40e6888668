/*
 * Shows the list of paired sensor devices and lets the user manage them. reloadSensors rebuilds an
 * EventLog model with an optional device section (entry id 0) and a section with a Bluetooth
 * toggle row (entry id 1); the table callbacks read rows, sections and titles back from that
 * model. markStarted rebuilds the model and, on non-tablets, starts a repeating timer that keeps
 * rebuilding it; markStopped and onDestroy cancel that timer. bindItem turns each device into a
 * cell with a multi-line status text, canMoveItem offers a popup to reorder or delete a device,
 * and the options menu offers adding Bluetooth or ANT sensors. A subscription made in
 * onContentReady refreshes that menu when the device subsystem changes state, and onDestroy
 * removes it.
 */
package com.lanteza.meter;

import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import java.util.ArrayList;

import sensor.ant.ConnectionParams;

public final class SensorsActivity extends AbstractListFragment {
	@Override boolean isBannerForced() {
		return true;
	}

	/**
	 * Replaces the whole model on every call. The device section is opened only when devices
	 * exist, so with an empty list the toggle section becomes section 0. Devices are added in list
	 * order, so a device row's index equals its index in WahooDevice.getDevices(); onItemUpdated
	 * and canMoveItem depend on this.
	 */
	private void reloadSensors() {
		sensors = EventLog.create();
		final ArrayList<WahooDevice> devices = WahooDevice.getDevices();

		if ( AppUtils.isNotEmpty( devices ) ) {
			sensors.startMarker();
			for ( final WahooDevice dd: devices ) {
				sensors.addEntry( 0, dd );
			}
		}

		final String message = AppUtils.format( AppUtils.localize( "SettingsDevicesLearnMoreMessageFmt" ), AppUtils.getAppName() );
		sensors.startValueMarker( message );
		sensors.addEntry( 1, AppUtils.localize( "SensorsSectionTitle" ) );
	}

	/**
	 * The timer is cancelled before the superclass call, so no refresh fires after the screen
	 * stops.
	 */
	@Override void markStopped() {
		if ( refreshTimer != null ) {
			refreshTimer.cancel();
			refreshTimer = null;
		}

		super.markStopped();
	}

	@Override void markStarted() {
		super.markStarted();
		reloadSensors();

		final TableView listView = getListView();
		TableView.reloadData( listView );

		// Only non-tablets get the periodic refresh.
		if ( AppUtils.isTablet( this ) == false ) {
			// Cancels any earlier timer so that restarting does not leave two timers firing.
			if ( refreshTimer != null ) {
				refreshTimer.cancel();
				refreshTimer = null;
			}

			final double interval = 2.0;
			refreshTimer = new RepeatingTimer( interval, new RepeatingTimer.TimerListener() {
				@Override void onFire( final RepeatingTimer timer ) {
					final ArrayList<WahooDevice> devices = WahooDevice.getDevices();
					// Rebuilds only when there is at least one device and a connector is ready;
					// otherwise the rows on screen stay as they are.
					if ( ( AppUtils.isNotEmpty( devices ) ) && ( WahooConnector.isAnyReady() ) ) {
						reloadSensors();
						TableView.reloadData( getListView() );
					}
				}
			}); // RepeatingTimer
		}

		// Makes onCreateOptionsMenu run again, so the Add entries follow the current connector
		// readiness.
		invalidateOptionsMenu();
	}

	/**
	 * A non-null cell is reused as passed, keeping its existing style; only a newly created device
	 * cell gets the Subtitle style that shows the detail text.
	 */
	@Override TableCell bindItem( final int section, final int row, final TableCell cell ) {
		final int pos = sensors.findIdByPair( section, row );

		TableCell drawCell = ( cell );
		if ( drawCell == null ) {
			if ( pos == 0 ) {
				drawCell = new TableCell( getActivityContext() );
				drawCell.setStyle( TableCell.CellStyle.Subtitle );
			} else {
				drawCell = new TableCell( getActivityContext() );
			}
		}

		if ( pos == 0 ) {
			// When the value is null the cell's text, detail and accessory are left untouched.
			final WahooDevice dd = (WahooDevice) sensors.valueAtPair( section, row );
			if ( dd != null ) {
				final String name = dd.getName();
				String description = "";
				final String sep = "\n";

				drawCell.setText( name );

				// Inactive devices start with an X mark. The Checkmark below replaces it only when
				// Bluetooth is enabled and the device is connected.
				TableCell.AccessoryType accessory = dd.isActive() ? TableCell.AccessoryType.None : TableCell.AccessoryType.Xmark;
				final ConnectionParams info = dd.getConnectionParams();
				final WahooDeviceConnection conn = WahooDeviceConnection.getOrCreate( info );

				final String typeName = WahooConnector.getTypeName( info.getNetworkType() );
				final String sensorDesc = conn.getSensorDescription();
				// The first line is "type - description" when both parts are present, otherwise
				// whichever one exists. The short id is always added after it.
				if ( ( AppUtils.isNotEmpty( typeName ) ) && ( AppUtils.isNotEmpty( sensorDesc ) ) ) {
					description = AppUtils.appendFormat( description, sep, "%s - %s", typeName, sensorDesc );
				} else if ( AppUtils.isNotEmpty( typeName ) ) {
					description = AppUtils.join( description, sep, typeName );
				} else if ( AppUtils.isNotEmpty( sensorDesc ) ) {
					description = AppUtils.join( description, sep, sensorDesc );
				}

				final String shortId = WahooConnector.getShortId( info );
				description = AppUtils.join( description, sep, shortId );

				// Live readings, sensor settings and connection details are added only while the
				// Bluetooth setting is on. Otherwise the detail shows just the type line and the
				// short id.
				if ( WahooDevice.isBluetoothEnabled() ) {
					final boolean connected = conn.isConnected();
					if ( connected ) {
						accessory = TableCell.AccessoryType.Checkmark;
					}

					if ( ( dd.isHeartRateSet() ) && ( dd.getHeartRateState() == WahooDevice.DeviceState2.On ) ) {
						final Integer hrm = conn.getHeartRate();
						if ( hrm != null ) {
							// A reading that fails validation is shown as 0 rather than hidden.
							final int hrmValue = ( AppUtils.isValidHeartRate( hrm.intValue() ) ) ? hrm.intValue() : 0;
							final String hrmDesc = AppUtils.formatHeartRate( Integer.valueOf( hrmValue ), true );
							description = AppUtils.appendFormat( description, sep, AppUtils.localize( "AutoMessageLineSepHeartRateFmt" ), hrmDesc );
						}
					} else if ( dd.isHeartRateSet() ) {
						description = AppUtils.appendFormat( description, sep, "%s: %s", AppUtils.localize( "SensorsHeartRateType" ), AppUtils.localize( "Off" ) );
					}

					if ( ( dd.isBikeSpeedSet() ) && ( dd.getBikeSpeedState() == WahooDevice.DeviceState2.On ) ) {
						// The wheel RPM comes from the wheel data's count. When speed is not
						// active, a line is added only for an indoors-only sensor.
						if ( dd.isSpeedActive() ) {
							final TimedValue bkspd = conn.getWheelData();
							if ( bkspd != null ) {
								int bkspdValue = bkspd.count;
								if ( !AppUtils.isValidCadence( bkspdValue ) ) bkspdValue = 0;
								final String desc = AppUtils.formatCadence( bkspdValue, true );
								description = AppUtils.appendFormat( description, sep, "%s: %s", AppUtils.localize( "StatsItemWheelRPM" ), desc );
							}
						} else {
							if ( dd.isSpeedIndoorsOnly() ) {
								description = AppUtils.appendFormat( description, sep, "%s: %s", AppUtils.localize( "SensorsBikeSpeedType" ), AppUtils.localize( "SensorsIndoorsOnly" ) );
							}
						}
					} else if ( dd.isBikeSpeedSet() ) {
						description = AppUtils.appendFormat( description, sep, "%s: %s", AppUtils.localize( "SensorsBikeSpeedType" ), AppUtils.localize( "Off" ) );
					}

					if ( ( dd.isBikeCadenceSet() ) && ( dd.getBikeCadenceState() == WahooDevice.DeviceState2.On ) ) {
						final TimedIndex bkcr = conn.getCrankData();
						if ( bkcr != null ) {
							int bkcrValue = bkcr.index;
							if ( !AppUtils.isValidCadence( bkcrValue ) ) bkcrValue = 0;
							final String desc = AppUtils.formatCadence( bkcrValue, true );
							description = AppUtils.appendFormat( description, sep, AppUtils.localize( "AutoMessageLineSepCycleCadenceFmt" ), desc );
						}
					} else if ( dd.isBikeCadenceSet() ) {
						description = AppUtils.appendFormat( description, sep, "%s: %s", AppUtils.localize( "SensorsBikeCadenceType" ), AppUtils.localize( "Off" ) );
					}

					if ( ( dd.isBikePowerSet() ) && ( dd.getBikePowerState() == WahooDevice.DeviceState2.On ) ) {
						final Integer pwr = conn.getPowerWatts();
						if ( pwr != null ) {
							final int pwrValue = ( AppUtils.isValidPower( pwr.intValue() ) ) ? pwr.intValue() : 0;
							final String desc = AppUtils.formatPower( Integer.valueOf( pwrValue ), true );
							description = AppUtils.appendFormat( description, sep, AppUtils.localize( "AutoMessageLineSepPowerFmt" ), desc );
						}

						// The contribution and scale lines are added even when no power reading is
						// available.
						final Sensor2.OdometerScope pwrCont = dd.getPowerContribution();
						description = AppUtils.appendFormat( description, sep, "%s: %s", AppUtils.localize( "BikePowerContribution" ), pwrCont.toString() );

						final double pwrScale = dd.getPowerScale();
						final String pValue = AppUtils.formatScale( pwrScale );
						description = AppUtils.appendFormat( description, sep, "%s: %s", AppUtils.localize( "BikePowerScale" ), pValue );
					} else if ( dd.isBikePowerSet() ) {
						description = AppUtils.appendFormat( description, sep, "%s: %s", AppUtils.localize( "SensorsBikePowerType" ), AppUtils.localize( "Off" ) );
					}

					if ( connected ) {
						int percentScale = info.getRssi();
						// An RSSI of 0 means no value and adds no line. Any other value is
						// converted to a percentage; "%%" prints a literal percent sign.
						if ( percentScale != 0 ) {
							percentScale = AppUtils.toPercent( percentScale );
							description = AppUtils.appendFormat( description, sep, "%s: %d%%", AppUtils.localize( "Signal" ), percentScale );
						}

						final String bat = conn.getBatteryWarning();
						if ( AppUtils.isNotEmpty( bat ) ) {
							description = AppUtils.appendFormat( description, sep, "%s: %s", AppUtils.localize( "StatsItemBatteryLevel" ), bat );
						}

						String updateRequired = null;
						final String fwversion = conn.getFirmwareRevision();

						// Start with the current firmware version of the device; an
						// available update may be appended to it.
						String firmwareVersion = fwversion;

						final WahooConnector.DeviceDiscoveredEvent url = conn.getSensorRecord();
						// An update is reported when the offered version differs from the installed one.
						if ( ( ( AppUtils.isBlank( fwversion ) ) || ( url == null ) || ( AppUtils.isBlank( url.name ) ) || ( !fwversion.equals( url.name ) ) ) && ( url != null ) ) {
							if ( AppUtils.isNotEmpty( url.name ) ) {
								updateRequired = AppUtils.format( AppUtils.localize( "FirmwareUpdateToRequired" ), url.name );
							} else {
								updateRequired = AppUtils.localize( "FirmwareUpdateRequired" );
							}
						}

						// When both are present the line becomes "installed (update text)". With
						// no installed version it is the update text alone, and when neither
						// exists the Firmware line is left out.
						if ( AppUtils.isNotEmpty( firmwareVersion ) ) {
							if ( AppUtils.isNotEmpty( updateRequired ) ) {
								firmwareVersion = AppUtils.format( "%s (%s)", firmwareVersion, updateRequired );
							}
						} else {
							firmwareVersion = updateRequired;
						}

						if ( AppUtils.isNotEmpty( firmwareVersion ) ) {
							description = AppUtils.appendFormat( description, sep, "%s: %s", AppUtils.localize( "Firmware" ), firmwareVersion );
						}
					} // Connected

				}

				drawCell.setDetailText( description );
				drawCell.setAccessoryType( accessory );

			}
		} else if ( pos == 1 ) {
			// The checkbox starts from the current Bluetooth setting, and each change writes the
			// new state straight back to WahooDevice.
			drawCell.setText( sensors.textAt( section, row ) );
			final boolean b = WahooDevice.isBluetoothEnabled();
			drawCell.createAccessory( b, new ToggleCheckBox.CheckedChangeListener() {
				@Override boolean onCheckedChange( final ToggleCheckBox view, final boolean isChecked ) {
					WahooDevice.setBluetoothEnabled( isChecked );
					return true;
				}
			});
		}

		return drawCell;
	}

	/**
	 * Only device rows respond. The row index is passed as the device index, relying on the
	 * list-order rule kept by reloadSensors.
	 */
	@Override void onItemUpdated( final int section, final int row, final TableCell cell ) {
		final int pos = sensors.findIdByPair( section, row );

		if ( pos == 0 ) {
			final SensorSettingsActivity.SensorSettingsArgs args = new SensorSettingsActivity.SensorSettingsArgs();
			args.setDeviceIndex( row );
			args.setModal( true );
			args.launch( getActivityContext() );
		}
	}

	/**
	 * Returns true after showing a popup for a device row, and false for the toggle row. Move Up
	 * is left out for the first row and Move Down for the last; both are left out when there are
	 * fewer than two devices.
	 */
	@Override boolean canMoveItem( final int section, final int row, final TableCell cell ) {
		boolean res = false;
		final int pos = sensors.findIdByPair( section, row );

		if ( pos == 0 ) {
			final PopupMenuHelper pmh = new PopupMenuHelper( getActivityContext(), cell );
			final ArrayList<WahooDevice> devices = WahooDevice.getDevices();
			final int count = devices.size();
			if ( count > 1 ) {
				if ( row > 0 ) {
					pmh.addItem( 0, AppUtils.localize( "MoveUp" ) );
				}

				if ( row < ( count - 1 ) ) {
					pmh.addItem( 1, AppUtils.localize( "MoveDown" ) );
				}
			}

			pmh.addItem( 2, AppUtils.localize( "Delete" ) );

			pmh.addOption( 3, AppUtils.localize( "Cancel" ) );
			pmh.setListener( new PopupMenuHelper.ItemSelectionListener() {
				@Override void onItemSelected( final PopupMenuHelper helper, final int itemId ) {
					// The device is looked up in the list captured when the popup was built, at
					// the row the popup was opened for.
					final WahooDevice dd = devices.get( row );

					if ( itemId == 0 ) {
						// Removes the device, then reinserts it one place earlier; for example,
						// row 2 of [A, B, C] gives [A, C, B].
						devices.remove( row );
						devices.add( row - 1, dd );
					} else if ( itemId == 2 ) {
						// The device is stopped before it is removed from the list.
						dd.stopDevice();
						devices.remove( row );
					} else if ( itemId == 1 ) {
						devices.remove( row );
						devices.add( row + 1, dd );
					}

					// Every selected id leads here, including ids that change nothing. The model
					// and table are then rebuilt so the rows match the saved order.
					WahooDevice.saveDevices();
					reloadSensors();

					final TableView listView = getListView();
					TableView.reloadData( listView );

				} // onItemSelected
			});

			pmh.show();
			res = true;
		}

		return res;
	}

	/**
	 * Delegates to the model's sizeHint.
	 */
	@Override int getItemCount() {
		return sensors.sizeHint();
	}

	/**
	 * Returns the number of entries in the given section of the model.
	 */
	@Override int getItemType( final int section ) {
		return sensors.countInMarker( section );
	}

	/**
	 * The number of sections is the model's marker count: one or two, depending on whether devices
	 * exist.
	 */
	@Override int getSpanCount() {
		return sensors.markerCount();
	}

	/**
	 * Returns the entry id, 0 for a device row and 1 for the toggle row, which is what bindItem
	 * and the other handlers switch on.
	 */
	@Override int getPosition( final int section, final int row ) {
		return sensors.findIdByPair( section, row );
	}

	/**
	 * The device section is opened without a value, so its title is whatever markerValue gives for
	 * such a marker.
	 */
	@Override String getItemTitle( final int section ) {
		return (String) sensors.markerValue( section );
	}

	/**
	 * No Add menu is built unless Bluetooth LE or ANT is ready. Both entries turn the Bluetooth
	 * setting on before opening the add screen, because bindItem shows readings only while it is
	 * on. The Cancel entry has no listener, and the method returns true even when it adds nothing.
	 */
	@Override public boolean onCreateOptionsMenu( final Menu menu ) {
		final boolean hasBluetooth = WahooConnector.isBtleReady();
		final boolean hasAnt = WahooConnector.isAntReady();

		if ( ( hasBluetooth ) || ( hasAnt ) ) {
			final int icolor = Colors.whiteColor;
			final SubMenu subMenu = menu.addSubMenu( AppUtils.localize( "Add" ) );
			subMenu.setIcon( AppUtils.loadIcon( "icon_add.png", icolor ) );
			subMenu.getItem().setShowAsAction( MenuItem.SHOW_AS_ACTION_IF_ROOM );

			if ( hasBluetooth ) {
				subMenu.add( AppUtils.localize( "SensorAddBluetooth" ) ).setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener() {
					@Override public boolean onMenuItemClick( final MenuItem item ) {
						if ( WahooDevice.isBluetoothEnabled() == false ) {
							WahooDevice.setBluetoothEnabled( true );
						}

						final SensorAddActivity.SensorAddArgs args = new SensorAddActivity.SensorAddArgs();
						args.setAddBluetooth( true );
						args.setModal( true );
						args.launch( getActivityContext() );
						return true;
					}
				});
			}

			if ( hasAnt ) {
				subMenu.add( AppUtils.localize( "SensorAddANT" ) ).setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener() {
					@Override public boolean onMenuItemClick( final MenuItem item ) {
						if ( WahooDevice.isBluetoothEnabled() == false ) {
							WahooDevice.setBluetoothEnabled( true );
						}

						final SensorAddActivity.SensorAddArgs args = new SensorAddActivity.SensorAddArgs();
						args.setAddAnt( true );
						args.setModal( true );
						args.launch( getActivityContext() );
						return true;
					}
				});
			}

			subMenu.add( AppUtils.localize( "Cancel" ) );
		}

		return true;
	}

	/**
	 * Releases the subscription, the timer and the model before the superclass teardown.
	 */
	@Override protected void onDestroy() {
		if ( notificationListener != null ) {
			NotificationCenter.unsubscribeAll( notificationListener );
			notificationListener = null;
		}
		if ( refreshTimer != null ) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
		sensors = null;
		super.onDestroy();
	}

	/**
	 * Ensures the connector is started before the screen subscribes to its state notifications.
	 */
	@Override void onContentReady() {
		super.onContentReady();
		
		final TableView listView = getListView();
		listView.setStyle( TableView.TableStyle.Grouped );
		
		WahooConnector.ensureStarted(); 
		setTitle( AppUtils.localize( "SensorsSectionTitle" ) );
		
		notificationListener = new ValueSink() {
			@Override public void put( final String key, final Object value ) {
				// Reacts to this one key only; any other key is ignored.
				if ( "DeviceSubsystemStateChangedNotification".equals( key ) ) {
					invalidateOptionsMenu();
				}
			}
		};
		
		NotificationCenter.subscribe( "DeviceSubsystemStateChangedNotification", notificationListener );
	}
	
	/**
	 * Rebuilt by reloadSensors; read by every table callback.
	 */
	private EventLog sensors;
	/**
	 * Non-null only while a refresh timer is running.
	 */
	private RepeatingTimer refreshTimer;
	/**
	 * Held so that onDestroy can unsubscribe the same instance.
	 */
	private ValueSink notificationListener;

	/**
	 * Launch extras that open this screen.
	 */
	static final class SensorsRoute extends MeterBaseActivity.ActivityIntentExtras {
		SensorsRoute() {
			super( com.lanteza.meter.SensorsActivity.class );
		}
	}

}
