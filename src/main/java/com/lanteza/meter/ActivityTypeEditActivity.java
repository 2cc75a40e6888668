/*
 * Shows eight tuning thresholds for one activity type in a grouped table and lets the user edit
 * each one through a dialog. onContentReady reads the type id from the launching Intent and copies
 * the current values from ActivityTypeInfo into fields. It also loads the ActivityProfile whose
 * values appear in each row's label, and fills an EventLog with keys 0 to 7. bindItem and
 * onItemUpdated both turn a (section, row) pair into one of those keys through the same EventLog,
 * so each key's case number links a displayed row to its editor. An accepted edit updates the
 * field, writes it to the activityType table with modified=1, reloads ActivityTypeInfo and redraws
 * only that row.
 */
package com.lanteza.meter;

import android.content.Intent;

public final class ActivityTypeEditActivity extends AbstractListFragment
{
	/**
	 * Set once in onContentReady; its id is the WHERE key of every UPDATE below.
	 */
	private ActivityType activityTypeId;
	/**
	 * Copied from ActivityTypeInfo.isAssignBike; when false, rows 0 to 2 present maxSpeed as a
	 * pace and use the pace wording.
	 */
	private boolean useSpeed;
	/**
	 * Always held as a speed, even when row 0 edits it as a pace; the pace branch converts back
	 * with paceToSpeed before storing.
	 */
	private double maxSpeed;
	private double rateDistanceThreshold;
	private double rateTimeThreshold;
	private double longRateTimeThreshold;
	private double stoppedDistanceThreshold;
	private double stoppedTimeThreshold;
	private double maxABDistance;
	private double motionThreshold;
    /**
     * Supplies the reference values shown in each row's label, while the fields above supply the
     * current value shown as detail text.
     */
    private ActivityProfile activityTypeSettings;
	/**
	 * Maps (section, row) to the setting keys added in onContentReady; set to null in onDestroy.
	 */
	private EventLog settingsModel;
	
	/**
	 * Reads and writes this activity's Intent extras under keys built by prefixedKey. The
	 * no-argument constructor targets this activity for launching, and the Intent constructor
	 * reads an incoming Intent.
	 */
	static final class ActivityTypeExtras extends ActivityIntentExtras
	{
		ActivityTypeExtras()
		{
			super(ActivityTypeEditActivity.class);
		}

		ActivityTypeExtras(Intent intent)
		{
			super(intent);
		}
		
		/**
		 * Turns the stored int back into an ActivityType through ActivityType.fromId.
		 */
		ActivityType getActivityTypeId()
		{
			Intent intent = getIntent2();
			// A missing extra falls back to ActivityType.None's id.
			return ActivityType.fromId(intent.getIntExtra(prefixedKey("activityTypeID"), ActivityType.None.getId()));
		}
		
		/**
		 * value must be non-null, since its id is read before it is stored.
		 */
		void putActivityTypeId(ActivityType value)
		{
			Intent intent = getIntent2();
			intent.putExtra(prefixedKey("activityTypeID"), value.getId());
		}
	}
	
	/**
	 * Reloads the whole table on start so every row shows the current field values.
	 */
	@Override
	void markStarted()
	{
		super.markStarted();
		TableView.reloadData(getListView());
	}
	
	/**
	 * Reuses the given cell or creates a Value1 cell with a disclosure indicator. The label is a
	 * localized format filled with the profile's reference value, and the detail text is the
	 * current field value. A key outside 0 to 7 returns the cell without setting its text.
	 */
	@Override
	TableCell bindItem(int section, int row, TableCell cell)
	{
		// Works from the model key rather than the raw row, so the switch cases follow the order
		// of addKey calls.
		int position = settingsModel.findIdByPair(section, row);
		
		if (cell == null)
		{
			cell = new TableCell(getActivityContext());
			cell.setStyle(TableCell.CellStyle.Value1);
			cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
			cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
		}
		
		switch (position)
		{
		case 0:
		{
			if (useSpeed)
			{
				cell.setText(AppUtils.format(AppUtils.localize("ATVCMaxSpeedFmt"), AppUtils.formatSpeed(AppUtils.distanceMeasure, activityTypeSettings.getBasePace(), true)));
				cell.setDetailText(AppUtils.formatSpeed(AppUtils.distanceMeasure, maxSpeed, false));			
			}
			else
			{
				// The pace shown is derived from the stored speed with speedToPace, for both the
				// profile value and maxSpeed.
				cell.setText(AppUtils.format(AppUtils.localize("ATVCMinPaceFmt"), AppUtils.formatPace(AppUtils.distanceMeasure, AppUtils.speedToPace(activityTypeSettings.getBasePace()), true)));
				cell.setDetailText(AppUtils.formatPace(AppUtils.distanceMeasure, AppUtils.speedToPace(maxSpeed), false));
			}
			break;
		}
		case 1:
		{
			String formatString = AppUtils.localize(useSpeed ? "ATVCSpeedTimeThresholdFmt" : "ATVCPaceTimeThresholdFmt");
			cell.setText(AppUtils.format(formatString, TimeFormat.formatDuration(activityTypeSettings.getRateTimeThreshold(), false)));
			cell.setDetailText(TimeFormat.formatDuration(rateTimeThreshold, false));
			break;
		}
		case 2:
		{
			String formatString = AppUtils.localize(useSpeed ? "ATVCLongSpeedTimeThresholdFmt" : "ATVCLongPaceTimeThresholdFmt");
			cell.setText(AppUtils.format(formatString, TimeFormat.formatDuration(activityTypeSettings.getLongRateTimeThreshold(), false)));
			cell.setDetailText(TimeFormat.formatDuration(longRateTimeThreshold, false));
			break;
		}
		case 3:
		{
			String formatString = AppUtils.localize("ATVCGradeDistanceThresholdFmt");
			// Distance rows are formatted in DistanceUnit2.Kilometers, not in
			// AppUtils.distanceMeasure as row 0 is.
			cell.setText(AppUtils.format(formatString, AppUtils.formatDistance(DistanceUnit2.Kilometers, activityTypeSettings.getClimbGain(), true, false)));
			cell.setDetailText(AppUtils.formatDistance(DistanceUnit2.Kilometers, rateDistanceThreshold, false, false));
			break;
		}
		case 4:
		{
			cell.setText(AppUtils.format(AppUtils.localize("ATVCStoppedTimeThresholdFmt"), TimeFormat.formatDuration(activityTypeSettings.getStoppedTimeThreshold(), false)));
			cell.setDetailText(TimeFormat.formatDuration(stoppedTimeThreshold, false));
			break;
		}
		case 5:
		{
			cell.setText(AppUtils.format(AppUtils.localize("ATVCStoppedDistanceThresholdFmt"), AppUtils.formatDistance(DistanceUnit2.Kilometers, activityTypeSettings.getStoppedDistanceThreshold(), true, false)));
			cell.setDetailText(AppUtils.formatDistance(DistanceUnit2.Kilometers, stoppedDistanceThreshold, false, false));
			break;
		}
		case 6:
		{
			cell.setText(AppUtils.format(AppUtils.localize("ATVCMaxABDistanceFmt"), AppUtils.formatDistance(DistanceUnit2.Kilometers, activityTypeSettings.getMaxABDistance(), true, false)));
			cell.setDetailText(AppUtils.formatDistance(DistanceUnit2.Kilometers, maxABDistance, false, false));
			break;
		}
		case 7:
		{
			cell.setText(AppUtils.format(AppUtils.localize("ATVCMotionThresholdFmt"), AppUtils.formatDecimalText(activityTypeSettings.getMotionThreshold(), false)));
			cell.setDetailText(AppUtils.formatDecimalText(motionThreshold, false));
			break;
		}
		}
		
		return cell;
	}

	/**
	 * Each case opens a dialog whose onShowing seeds it from the current field. onValueSet acts
	 * only when ok is true, so a cancelled dialog changes neither the field nor the database.
	 */
	@Override
	void onItemUpdated(int section, int row, final TableCell cell)
	{
		int position = settingsModel.findIdByPair(section, row);
		
		switch (position)
		{
		case 0:
		{
			if (useSpeed)
			{
				final DistanceInputDialog dlg = new DistanceInputDialog(getActivityContext());
				dlg.setTitle(AppUtils.localize("ATEVCMaxSpeed"));
				// Allows up to three integer digits and two decimal places.
				dlg.setLeftPlaces(3);
				dlg.setRightPlaces(2);
				dlg.setListener(new DistanceInputDialog.ValueListener()
				{
					@Override
					void onShowing(DistanceInputDialog sender)
					{
						// The dialog works in the user's unit, so the stored speed is converted
						// before it is shown.
						sender.setValue2(AppUtils.convertSpeed(AppUtils.distanceMeasure, maxSpeed));
					}

					@Override
					void onValueSet(DistanceInputDialog sender, boolean ok)
					{
						if (ok)
						{
							double value = sender.getValue2();
							// Inverts the display conversion by dividing by the factor
							// convertSpeed gives for 1.0. If that factor were 3.6, entering 36
							// would store 36 / 3.6 = 10. A zero entry stays 0 and skips the
							// conversion.
							maxSpeed = (value != 0) ? 1.0 / AppUtils.convertSpeed(AppUtils.distanceMeasure, 1.0) * value : 0;
							// Besides the new value, the statement sets modified=1 on the type's
							// row.
							SqlStatement stmt = new SqlStatement("UPDATE activityType SET maxSpeed=?, modified=1 WHERE activityTypeID=?");
							stmt.bindDouble(maxSpeed);
							stmt.bindInt(activityTypeId.getId());
							stmt.step();
							stmt.close();
							// Reloads ActivityTypeInfo so its data matches the row just written.
							ActivityTypeInfo.loadAll(); // reload
							// Only this row is redrawn, and bindItem reads the field updated
							// above.
							TableView.reloadRow(getListView(), section, row);
						}
					}
				});
				dlg.show();
			}
			else
			{
				final DurationPickerDialog dlg = new DurationPickerDialog(getActivityContext());
				dlg.setTitle(AppUtils.localize("ATEVCMinPace"));
				dlg.setListener(new DurationPickerDialog.DurationListener()
				{
					@Override
					void onShowing(DurationPickerDialog sender)
					{
						// Seeds the picker by turning the stored speed into a pace with
						// speedToPace and then into the user's unit with convertPace.
						sender.setDuration(AppUtils.convertPace(AppUtils.distanceMeasure, AppUtils.speedToPace(maxSpeed)));
					}

					@Override
					void onValueSet(DurationPickerDialog sender, boolean ok)
					{
						if (ok)
						{
							double duration = sender.getDuration();
							// Inverts convertPace with the same divide-by-factor step as row 0.
							// With a factor of 2, a picked duration of 600 becomes 300 before
							// paceToSpeed turns it back into a speed.
							double value = (duration != 0) ? 1.0 / AppUtils.convertPace(AppUtils.distanceMeasure, 1.0) * duration : 0;
							maxSpeed = AppUtils.paceToSpeed(value);
							SqlStatement stmt = new SqlStatement("UPDATE activityType SET maxSpeed=?, modified=1 WHERE activityTypeID=?");
							stmt.bindDouble(maxSpeed);
							stmt.bindInt(activityTypeId.getId());
							stmt.step();
							stmt.close();
							ActivityTypeInfo.loadAll(); // reload
							TableView.reloadRow(getListView(), section, row);
						}
					}
				});
				dlg.show();
			}
			break;
		}
		case 1:
		{
			final DurationPickerDialog dlg = new DurationPickerDialog(getActivityContext());
			dlg.setTitle(AppUtils.localize(useSpeed ? "ATEVCSpeedTimeThreshold" : "ATEVCPaceTimeThreshold"));
			dlg.setListener(new DurationPickerDialog.DurationListener()
			{
				@Override
				void onShowing(DurationPickerDialog sender)
				{
					sender.setDuration(rateTimeThreshold);
				}

				@Override
				void onValueSet(DurationPickerDialog sender, boolean ok)
				{
					if (ok)
					{
						// Durations are stored as the picker returns them, with no unit
						// conversion.
						rateTimeThreshold = sender.getDuration();
						SqlStatement stmt = new SqlStatement("UPDATE activityType SET rateTimeThreshold=?, modified=1 WHERE activityTypeID=?");
						stmt.bindDouble(rateTimeThreshold);
						stmt.bindInt(activityTypeId.getId());
						stmt.step();
						stmt.close();
						ActivityTypeInfo.loadAll(); // reload
						TableView.reloadRow(getListView(), section, row);
					}
				}
			});
			dlg.show();
			break;
		}
		case 2:
		{
			final DurationPickerDialog dlg = new DurationPickerDialog(getActivityContext());
			dlg.setTitle(AppUtils.localize(useSpeed ? "ATEVCLongSpeedTimeThreshold" : "ATEVCLongPaceTimeThreshold"));
			dlg.setListener(new DurationPickerDialog.DurationListener()
			{
				@Override
				void onShowing(DurationPickerDialog sender)
				{
					sender.setDuration(longRateTimeThreshold);
				}

				@Override
				void onValueSet(DurationPickerDialog sender, boolean ok)
				{
					if (ok)
					{
						longRateTimeThreshold = sender.getDuration();
						SqlStatement stmt = new SqlStatement("UPDATE activityType SET longRateTimeThreshold=?, modified=1 WHERE activityTypeID=?");
						stmt.bindDouble(longRateTimeThreshold);
						stmt.bindInt(activityTypeId.getId());
						stmt.step();
						stmt.close();
						ActivityTypeInfo.loadAll(); // reload
						TableView.reloadRow(getListView(), section, row);
					}
				}
			});
			dlg.show();
			break;
		}
		case 3:
		{
			final DistanceInputDialog dlg = new DistanceInputDialog(getActivityContext());
			dlg.setTitle(AppUtils.localize("ATEVCGradeDistanceThreshold"));
			dlg.setLeftPlaces(3);
			// No decimal places, so only whole values up to three digits can be entered.
			dlg.setRightPlaces(0);
			dlg.setListener(new DistanceInputDialog.ValueListener()
			{
				@Override
				void onShowing(DistanceInputDialog sender)
				{
					// Seeded with the raw stored value; unlike row 0, distance thresholds get no
					// unit conversion in either direction.
					sender.setValue2(rateDistanceThreshold);
				}

				@Override
				void onValueSet(DistanceInputDialog sender, boolean ok)
				{
					if (ok)
					{
						rateDistanceThreshold = sender.getValue2();
						SqlStatement stmt = new SqlStatement("UPDATE activityType SET rateDistanceThreshold=?, modified=1 WHERE activityTypeID=?");
						stmt.bindDouble(rateDistanceThreshold);
						stmt.bindInt(activityTypeId.getId());
						stmt.step();
						stmt.close();
						ActivityTypeInfo.loadAll(); // reload
						TableView.reloadRow(getListView(), section, row);
					}
				}
			});
			dlg.show();
			break;
		}
		case 4:
		{
			final DurationPickerDialog dlg = new DurationPickerDialog(getActivityContext());
			dlg.setTitle(AppUtils.localize("ATEVCStoppedTimeThreshold"));
			dlg.setListener(new DurationPickerDialog.DurationListener()
			{
				@Override
				void onShowing(DurationPickerDialog sender)
				{
					sender.setDuration(stoppedTimeThreshold);
				}

				@Override
				void onValueSet(DurationPickerDialog sender, boolean ok)
				{
					if (ok)
					{
						stoppedTimeThreshold = sender.getDuration();
						SqlStatement stmt = new SqlStatement("UPDATE activityType SET stoppedTimeThreshold=?, modified=1 WHERE activityTypeID=?");
						stmt.bindDouble(stoppedTimeThreshold);
						stmt.bindInt(activityTypeId.getId());
						stmt.step();
						stmt.close();
						ActivityTypeInfo.loadAll(); // reload
						TableView.reloadRow(getListView(), section, row);
					}
				}
			});
			dlg.show();
			break;
		}
		case 5:
		{
			final DistanceInputDialog dlg = new DistanceInputDialog(getActivityContext());
			dlg.setTitle(AppUtils.localize("ATEVCStoppedDistanceThreshold"));
			// Two integer digits and no decimals, a narrower range than the other distance rows.
			dlg.setLeftPlaces(2);
			dlg.setRightPlaces(0);
			dlg.setListener(new DistanceInputDialog.ValueListener()
			{
				@Override
				void onShowing(DistanceInputDialog sender)
				{
					sender.setValue2(stoppedDistanceThreshold);
				}

				@Override
				void onValueSet(DistanceInputDialog sender, boolean ok)
				{
					if (ok)
					{
						stoppedDistanceThreshold = sender.getValue2();
						SqlStatement stmt = new SqlStatement("UPDATE activityType SET stoppedDistanceThreshold=?, modified=1 WHERE activityTypeID=?");
						stmt.bindDouble(stoppedDistanceThreshold);
						stmt.bindInt(activityTypeId.getId());
						stmt.step();
						stmt.close();
						ActivityTypeInfo.loadAll(); // reload
						TableView.reloadRow(getListView(), section, row);
					}
				}
			});
			dlg.show();
			break;
		}
		case 6:
		{
			final DistanceInputDialog dlg = new DistanceInputDialog(getActivityContext());
			dlg.setTitle(AppUtils.localize("ATEVCMaxABDistance"));
			dlg.setLeftPlaces(3);
			dlg.setRightPlaces(0);
			dlg.setListener(new DistanceInputDialog.ValueListener()
			{
				@Override
				void onShowing(DistanceInputDialog sender)
				{
					sender.setValue2(maxABDistance);
				}

				@Override
				void onValueSet(DistanceInputDialog sender, boolean ok)
				{
					if (ok)
					{
						maxABDistance = sender.getValue2();
						SqlStatement stmt = new SqlStatement("UPDATE activityType SET maxABDistance=?, modified=1 WHERE activityTypeID=?");
						stmt.bindDouble(maxABDistance);
						stmt.bindInt(activityTypeId.getId());
						stmt.step();
						stmt.close();
						ActivityTypeInfo.loadAll(); // reload
						TableView.reloadRow(getListView(), section, row);
					}
				}
			});
			dlg.show();
			break;
		}
		case 7:
		{
			final DistanceInputDialog dlg = new DistanceInputDialog(getActivityContext());
			dlg.setTitle(AppUtils.localize("ATEVCMotionThreshold"));
			// Two integer and two decimal places, because this value is shown with
			// formatDecimalText rather than as a distance.
			dlg.setLeftPlaces(2);
			dlg.setRightPlaces(2);
			dlg.setListener(new DistanceInputDialog.ValueListener()
			{
				@Override
				void onShowing(DistanceInputDialog sender)
				{
					sender.setValue2(motionThreshold);
				}

				@Override
				void onValueSet(DistanceInputDialog sender, boolean ok)
				{
					if (ok)
					{
						motionThreshold = sender.getValue2();
						SqlStatement stmt = new SqlStatement("UPDATE activityType SET MotionThreshold=?, modified=1 WHERE activityTypeID=?");
						stmt.bindDouble(motionThreshold);
						stmt.bindInt(activityTypeId.getId());
						stmt.step();
						stmt.close();
						ActivityTypeInfo.loadAll(); // reload
						TableView.reloadRow(getListView(), section, row);
					}
				}
			});
			dlg.show();
			break;
		}
		}
	}

	/**
	 * This override and the three after it delegate to settingsModel, so the base list class sizes
	 * the table from the same model bindItem uses.
	 */
	@Override
	int getItemCount()
	{
		return settingsModel.markerCount();
	}

	@Override
	int getItemType(int section)
	{
		return settingsModel.countInMarker(section);
	}

	@Override
	int getSpanCount()
	{
		return settingsModel.sizeHint();
	}
	
	@Override
	int getPosition(int section, int row)
	{
		return settingsModel.findIdByPair(section, row);
	}
	
	/**
	 * Drops the model reference before the base teardown runs.
	 */
	@Override
	protected void onDestroy()
	{
		settingsModel = null;
		super.onDestroy();
	}
	
	/**
	 * Fills every field and builds settingsModel, both of which bindItem and onItemUpdated depend
	 * on.
	 */
	@Override
	void onContentReady()
	{
		super.onContentReady();

		getListView().setStyle(TableView.TableStyle.Grouped);
		final ActivityTypeEditActivity.ActivityTypeExtras extras = new ActivityTypeEditActivity.ActivityTypeExtras(getIntent());

		activityTypeId = extras.getActivityTypeId();
		ActivityTypeInfo type = ActivityTypeInfo.find(activityTypeId);
		// Chooses whether the rows that use rates present speed or pace.
		useSpeed = type.isAssignBike();
		maxSpeed = type.getMaxSpeed();
		rateTimeThreshold = type.getRateTimeThreshold();
		longRateTimeThreshold = type.getLongRateTimeThreshold();
		rateDistanceThreshold = type.getRateDistanceThreshold();
		stoppedTimeThreshold = type.getStoppedTimeThreshold();
		stoppedDistanceThreshold = type.getStoppedDistanceThreshold();
		maxABDistance = type.getMaxABDistance();
		motionThreshold = type.getMotionThreshold();
	    // Looked up by the same id as the ActivityTypeInfo above, so the labels and detail values
	    // describe the same type.
	    activityTypeSettings = ActivityProfile.forType(activityTypeId);

		{
			// The screen title comes from the type's localized format of this key.
			String formatString = type.localizeFormat("ActivityTypeNameFor%s");
			setTitle(formatString);
		}

		// Adds keys 0 to 7 after one startMarker call, and each key equals the case number in both
		// switches. Reordering these calls reorders the rows without breaking that link, and a key
		// left out hides its row.
		settingsModel = EventLog.create();
		settingsModel.startMarker();
		settingsModel.addKey(0);
		settingsModel.addKey(1);
		settingsModel.addKey(2);
		settingsModel.addKey(3);
		settingsModel.addKey(4);
		settingsModel.addKey(5);
		settingsModel.addKey(6);
		settingsModel.addKey(7);
	}
}
