package com.lanteza.meter;

import android.content.Intent;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;

/**
 * Screen for one announcement trigger type: its setting row, a row that plays a test announcement,
 * and the ordered list of metrics spoken for that trigger.
 */
public final class AnnouncementsItemsActivity extends TableActivity
{
	private String title;
	private ArrayList<MetricType> addableItems;
	private TableModel table;
	private ArrayList<MetricType> items;
	private SplitType2 itemsType;
	/**
	 * Set once a test announcement has been started here, so leaving the screen stops only
	 * playback this screen began.
	 */
	private boolean changed;
	private OptionList timeOptions;
	private OptionList distanceOptions;
	private OptionList onDemandOptions;
	
	// Sections: the setting row, the test announcement row, then one row per announced item
	private void rebuildTable()
	{
		// Recreated from scratch on every change, so ids and row positions always match the
		// current contents of items.
		table = TableModel.create();
		table.startMarker();
		table.addEntry(0, title);
		table.startMarker();
		table.addEntry(1, AppUtils.localize("AnnouncementsTestAnnouncement"));
		table.startMarker();
		// One keyed row per metric; the row index within this section is the index into items,
		// which bindItem and canMoveItem rely on.
		for (@SuppressWarnings("unused") MetricType item : items)
			table.addKey(2);
	}
	
	private void enableAnnouncements()
	{
		// Stops anything already playing so the test announcement is not queued behind or mixed
		// with earlier audio.
		if (AudioListPlayer.isPlaying())
			AudioListPlayer.stop();
		Announcements.speakItem(itemsType, true);
		changed = true;
	}
	
	@Override
	void markStopped()
	{
		super.markStopped();
		
		// Audio playing when changed is false was not started by this screen and is left running.
		if (changed && AudioListPlayer.isPlaying())
			AudioListPlayer.stop();
	}
	@Override
	void markStarted()
	{
		super.markStarted();
		
		// Rebuilt on each start so rows reflect item lists or settings changed while the screen
		// was away.
		rebuildTable();
		TableView.reloadData(getListView());
	}
	
	@Override
	TableCell bindItem(final int section, final int row, TableCell cell)
	{
		final int id = table.findIdByPair(section, row);
		if (cell == null)
		{
			// The Value1 style, which shows detail text, is chosen only for the setting row of
			// types that display an option label; other rows use the default style.
			if (id != 0)
				cell = new TableCell(getActivityContext());
			else
			{
				switch (itemsType)
				{
				case Time:
				case Distance:
				case OnDemand:
					cell = new TableCell(getActivityContext());
					cell.setStyle(TableCell.CellStyle.Value1);
					break;
				case EndSplit:
				case EndInterval:
				case None:
				default:
					cell = new TableCell(getActivityContext());
					break;
				}
			}
		}
		// Section 2 rows overwrite this text below with the metric title.
		cell.setText(table.textAt(section, row));
		switch (id)
		{
		default:
			break;
		case 0:
			switch (itemsType)
			{
			case Time:
				// The detail text is looked up by the stored mode's value, so the option list keys
				// must use the same values as the enum.
				cell.setDetailText(timeOptions.getTextByKey(Announcements.getTimeInterval().getValue()));
				break;
				
			case Distance:
				cell.setDetailText(distanceOptions.getTextByKey(Announcements.getDistanceInterval().getValue()));
				break;
				
			case OnDemand:
				cell.setDetailText(onDemandOptions.getTextByKey(Announcements.getOnDemand().getValue()));
				break;
				
			case EndSplit:
				// End-of-split and end-of-interval triggers are plain on/off settings, shown as a
				// switch instead of a picker.
				cell.createAccessory(Announcements.isEndSplit(), new SwitchCell2.SwitchListener()
				{
					@Override
					boolean onCheckedChange(SwitchCell2 cellSwitch, boolean isChecked)
					{
						Announcements.setEndSplit(isChecked);
						return true;
					}
				});
				break;
			case EndInterval:
				cell.createAccessory(Announcements.isEndInterval(), new SwitchCell2.SwitchListener()
				{
					@Override
					boolean onCheckedChange(SwitchCell2 cellSwitch, boolean isChecked)
					{
						Announcements.setEndInterval(isChecked);
						return true;
					}
				});
				break;
			case None:
			default:
				break;
			}
			break;
			
		case 1:
			cell.setTextGravity(Gravity.CENTER_HORIZONTAL);
			break;
			
		case 2:
			// Relies on row being a valid index into items, which holds while the table is rebuilt
			// after every list change.
			cell.setText(AppUtils.getMetricTitle(items.get(row)));
			break;
		}
		return cell;
	}
	
	@Override
	void onItemUpdated(final int section, final int row, @SuppressWarnings("unused") TableCell cell)
	{
		int id = table.findIdByPair(section, row);
		switch (id)
		{
		case 0:
			switch (itemsType)
			{
			case Time:
			{
				ChoicePicker picker = new ChoicePicker(getActivityContext());
				picker.setTitle(AppUtils.localize("AutoMessageTimeInterval"));
				picker.addItems(timeOptions);
				picker.setListener(new ChoicePicker.ChoicePickerListener()
				{
					@Override
					void onChoiceSelected(int choiceKey)
					{
						// The picked key is converted back to the enum by value, the reverse of
						// how timeOptions keys were built.
						Announcements.setTimeInterval(AnnouncementMode.fromValue(choiceKey));
						
						// Only this row is reloaded, since the change affects nothing but its
						// detail text.
						TableView.reloadRow(getListView(), section, row);
					}
					
					@Override
					Integer getSelectedChoice()
					{
						return Announcements.getTimeInterval().getValue();
					}
				});
				picker.show();
				break;
			}
			case Distance:
			{
				ChoicePicker picker = new ChoicePicker(getActivityContext());
				picker.setTitle(AppUtils.localize("AutoMessageDistanceInterval"));
				picker.addItems(distanceOptions);
				picker.setListener(new ChoicePicker.ChoicePickerListener()
				{
					@Override
					void onChoiceSelected(int choiceKey)
					{
						Announcements.setDistanceInterval(AnnouncementFrequency.fromValue(choiceKey));
						
						TableView.reloadRow(getListView(), section, row);
					}
					
					@Override
					Integer getSelectedChoice()
					{
						return Announcements.getDistanceInterval().getValue();
					}
				});
				picker.show();
				break;
			}
			case OnDemand:
			{
				ChoicePicker picker = new ChoicePicker(getActivityContext());
				picker.setTitle(AppUtils.localize("AnnouncementsSettingOnDemand"));
				picker.addItems(onDemandOptions);
				picker.setListener(new ChoicePicker.ChoicePickerListener()
				{
					@Override
					void onChoiceSelected(int choiceKey)
					{
						// The on-demand list is keyed with AutoPauseMode values in onContentReady,
						// so it is decoded with the same enum.
						Announcements.setOnDemand(AutoPauseMode.fromValue(choiceKey));
						
						TableView.reloadRow(getListView(), section, row);
					}
					
					@Override
					Integer getSelectedChoice()
					{
						return Announcements.getOnDemand().getValue();
					}
				});
				picker.show();
				break;
			}
			case EndSplit:
			case EndInterval:
			case None:
			default:
				break;
			}
			break;
			
		case 1:
		{
			// Half-second delay before the test plays, so the tap is handled first.
			scheduleCallback(0.5, new DelayedRunner.Callback()
			{
				@Override
				void invoke(@SuppressWarnings("unused") Object param)
				{
					enableAnnouncements();
				}
			});
			break;
		}
			
		case 2:
		default:
			break;
		}
	}
	
	@Override
	boolean canMoveItem(final int section, final int row, TableCell cell)
	{
		final int id = table.findIdByPair(section, row);
		switch (id)
		{
		case 2:
		{
			// Item actions are offered only for rows within the list; any row at or past count
			// falls through and returns false.
			final int count = items.size();
			if (row < count)
			{
				ActionSheet2 sheet = new ActionSheet2(getActivityContext(), cell);
				// Move Up needs a row above and Move Down a row below, so neither is offered for a
				// single item, and the first and last rows each get just one.
				if (count > 1 && row > 0)
					sheet.addItem(0, AppUtils.localize("MoveUp"));
				if (count > 1 && row < count - 1)
					sheet.addItem(1, AppUtils.localize("MoveDown"));
				sheet.addItem(2, AppUtils.localize("Delete"));
				sheet.addOption(3, AppUtils.localize("Cancel"));
				sheet.setListener(new ActionSheet2.ItemSelectionListener()
				{
					@Override
					void onItemSelected(@SuppressWarnings("unused") ActionSheet2 actionSheet, int selectedIndex)
					{
						// Action indices match the keys given to addItem: 0 up, 1 down, 2 delete;
						// 3 (Cancel) changes nothing but still saves and rebuilds.
						if (selectedIndex == 0)
						{
							MetricType i = items.get(row);
							items.remove(row);
							// Removing first and inserting at row - 1 swaps the item with the one
							// above; for example row 2 in [A,B,C] gives [A,C,B].
							items.add(row - 1, i);
						}
						else if (selectedIndex == 2)
						{
							items.remove(row);
						}
						else if (selectedIndex == 1)
						{
							MetricType i = items.get(row);
							items.remove(row);
							items.add(row + 1, i);
						}
						// Every change is saved at once as a CSV list for this trigger type, then
						// the table is rebuilt so indices match the new list.
						Announcements.setItemList(MetricType.toCsvList(items), itemsType);
						rebuildTable();
						TableView.reloadData(getListView());
					}
				});
				sheet.show();
				return true;
			}
			break;
		}
		case 0:
		case 1:
		default:
			break;
		}
		return false;
	}
	
	@Override
	int getItemCount()
	{
		// The table accessors below all forward to the model built by rebuildTable.
		return table.sizeHint();
	}
	
	@Override
	int getItemType(int section)
	{
		return table.countInMarker(section);
	}
	
	@Override
	int getSpanCount()
	{
		return table.markerCount();
	}
	
	@Override
	int getPosition(int section, int row)
	{
		return table.findIdByPair(section, row);
	}
	
	@Override
	String getItemSubtitle(int section)
	{
		return (String)table.markerValue(section);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuItem item = menu.add(AppUtils.localize("Add"));
		item.setIcon(AppUtils.loadIcon("icon_add.png", Colors.whiteColor));
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(@SuppressWarnings("unused") MenuItem m)
			{
				ChoiceListDialog picker = new ChoiceListDialog(getActivityContext());
				picker.setTitle(AppUtils.localize("AutoMessageAddItem"));
				picker.setItems(addableItems);
				picker.setFooterText("EmailUpdatesMessageDetailActivity");
				picker.setSelectionCallback(new ChoiceListDialog.SelectionCallback()
				{
					@Override
					void onSelected(MetricType metricType)
					{
						// Appended at the end; nothing here stops a metric being added twice.
						items.add(metricType);
						Announcements.setItemList(MetricType.toCsvList(items), itemsType);
						rebuildTable();
						TableView.reloadData(getListView());
					}
				});
				picker.show();
				return true;
			}
		});
		return true;
	}
	
	@Override
	void onContentReady()
	{
		super.onContentReady();
		getListView().setTableStyle(TableView.TableStyle.Grouped);

        AnnouncementsItemsIntent i = new AnnouncementsItemsIntent(getIntent());
        final SplitType2 type = i.getItemsType();
		// Items are read for the requested trigger type, and the same type is used when saving, so
		// each type keeps its own list.
		items = MetricType.parseList(Announcements.getItemList(type));
        itemsType = type;
        switch (type)
		{
		case Time:
			title = AppUtils.localize("AnnouncementsSettingTimeInterval");
			break;
			
		case Distance:
			title = AppUtils.localize("AnnouncementsSettingDistanceInterval");
			break;
			
		case OnDemand:
			title = AppUtils.localize("AnnouncementsSettingOnDemand");
			break;
			
		case EndSplit:
			title = AppUtils.localize("AnnouncementsSettingEndSplit");
			break;
			
		case EndInterval:
			title = AppUtils.localize("AnnouncementsSettingEndInterval");
			break;
			
		// None leaves title null, so setTitle receives null.
		case None:
			break;
			
		default:
			break;
		}
		setTitle(title);
		
		// The option lists must be built before any row is bound, since bindItem reads them for
		// the setting row's detail text.
		timeOptions = AppUtils.timeIntervalOptions(true);
		distanceOptions = AppUtils.distanceIntervalOptions(true, AppUtils.distanceUnits);
		onDemandOptions = OptionList.create();
		onDemandOptions.addText(AutoPauseMode.Off.getValue(), AppUtils.localize("AnnouncementsOnDemandOff"));
		onDemandOptions.addText(AutoPauseMode.OnIPodPause.getValue(), AppUtils.localize("AnnouncementsOnDemandOnIPodPause"));
		onDemandOptions.addText(AutoPauseMode.OnEveryClick.getValue(), AppUtils.localize("AnnouncementsOnDemandOnEveryClick"));
		
		// Reset whenever content is prepared, so stopping playback on leaving depends only on
		// tests started since then.
		changed = false;
		// Candidate metrics in the order the add dialog lists them, filtered by
		// MetricType.validOf.
		addableItems = AppUtils.toArrayList(
            MetricType.validOf(
            MetricType.RunTime,
            MetricType.StoppedTime,
            MetricType.ClockTime,
            MetricType.Distance,
            MetricType.RemainingDistance,
            MetricType.SpeedPace,
            MetricType.AverageSpeedPace,
            MetricType.Elevation,
            MetricType.Calories,
            MetricType.Ascent,
            MetricType.FromBestTime,
            MetricType.FromBestDistance,
            MetricType.FromMedianTime,
            MetricType.FromMedianDistance,
            MetricType.FromWorstTime,
            MetricType.FromWorstDistance,
            MetricType.FromAnyBMWTime,
            MetricType.FromAnyBMWDistance,
            MetricType.RemainingTime,
            MetricType.FastestSpeedPace,
            MetricType.FromCompetitorsTime,
            MetricType.FromCompetitorsDistance,
            MetricType.Descent,
            MetricType.TrailingSplitAverageSpeedPace,
            MetricType.Grade,
            MetricType.Speed,
            MetricType.Pace,
            MetricType.AverageSpeed,
            MetricType.AveragePace,
            MetricType.FastestSpeed,
            MetricType.FastestPace,
            MetricType.TrailingSplitAverageSpeed,
            MetricType.TrailingSplitAveragePace,
            MetricType.Direction,
            MetricType.TotalTime,
            MetricType.ArrivalTime,
            MetricType.HeartRate,
            MetricType.AverageHeartRate,
            MetricType.MaximumHeartRate,
            MetricType.CycleCadence,
            MetricType.AverageCycleCadence,
            MetricType.MaximumCycleCadence,
            MetricType.CurrentSplitRunTime,
            MetricType.CurrentSplitStoppedTime,
            MetricType.CurrentSplitDistance,
            MetricType.CurrentSplitAverageSpeed,
            MetricType.CurrentSplitAveragePace,
            MetricType.CurrentSplitAverageSpeedPace,
            MetricType.CurrentSplitFastestSpeed,
            MetricType.CurrentSplitFastestPace,
            MetricType.CurrentSplitFastestSpeedPace,
            MetricType.CurrentSplitAscent,
            MetricType.CurrentSplitDescent,
            MetricType.CurrentSplitCalories,
            MetricType.CurrentSplitAverageHeartRate,
            MetricType.CurrentSplitMaximumHeartRate,
            MetricType.CurrentSplitAverageCycleCadence,
            MetricType.CurrentSplitMaximumCycleCadence,
            MetricType.CurrentIntervalRunTime,
            MetricType.CurrentIntervalStoppedTime,
            MetricType.CurrentIntervalDistance,
            MetricType.CurrentIntervalAverageSpeed,
            MetricType.CurrentIntervalAveragePace,
            MetricType.CurrentIntervalAverageSpeedPace,
            MetricType.CurrentIntervalFastestSpeed,
            MetricType.CurrentIntervalFastestPace,
            MetricType.CurrentIntervalFastestSpeedPace,
            MetricType.CurrentIntervalAscent,
            MetricType.CurrentIntervalDescent,
            MetricType.CurrentIntervalCalories,
            MetricType.CurrentIntervalAverageHeartRate,
            MetricType.CurrentIntervalMaximumHeartRate,
            MetricType.CurrentIntervalAverageCycleCadence,
            MetricType.CurrentIntervalMaximumCycleCadence,
            MetricType.CurrentIntervalName,
            MetricType.CurrentIntervalNumber,
            MetricType.CurrentIntervalRepetition,
            MetricType.CurrentSplitRemainingDistance,
            MetricType.CurrentSplitRemainingTime,
            MetricType.CurrentIntervalRemainingDistance,
            MetricType.CurrentIntervalRemainingTime,
            MetricType.PreviousSplitRunTime,
            MetricType.PreviousSplitStoppedTime,
            MetricType.PreviousSplitDistance,
            MetricType.PreviousSplitAverageSpeed,
            MetricType.PreviousSplitAveragePace,
            MetricType.PreviousSplitAverageSpeedPace,
            MetricType.PreviousSplitFastestSpeed,
            MetricType.PreviousSplitFastestPace,
            MetricType.PreviousSplitFastestSpeedPace,
            MetricType.PreviousSplitAscent,
            MetricType.PreviousSplitDescent,
            MetricType.PreviousSplitCalories,
            MetricType.PreviousSplitAverageHeartRate,
            MetricType.PreviousSplitMaximumHeartRate,
            MetricType.PreviousSplitAverageCycleCadence,
            MetricType.PreviousSplitMaximumCycleCadence,
            MetricType.PreviousIntervalRunTime,
            MetricType.PreviousIntervalStoppedTime,
            MetricType.PreviousIntervalDistance,
            MetricType.PreviousIntervalAverageSpeed,
            MetricType.PreviousIntervalAveragePace,
            MetricType.PreviousIntervalAverageSpeedPace,
            MetricType.PreviousIntervalFastestSpeed,
            MetricType.PreviousIntervalFastestPace,
            MetricType.PreviousIntervalFastestSpeedPace,
            MetricType.PreviousIntervalAscent,
            MetricType.PreviousIntervalDescent,
            MetricType.PreviousIntervalCalories,
            MetricType.PreviousIntervalAverageHeartRate,
            MetricType.PreviousIntervalMaximumHeartRate,
            MetricType.PreviousIntervalAverageCycleCadence,
            MetricType.PreviousIntervalMaximumCycleCadence,
            MetricType.PreviousIntervalName,
            MetricType.PreviousIntervalNumber,
            MetricType.TrailingSplitRunTime,
            MetricType.TrailingSplitStoppedTime,
            MetricType.TrailingSplitDistance,
            MetricType.TrailingSplitFastestSpeed,
            MetricType.TrailingSplitFastestPace,
            MetricType.TrailingSplitFastestSpeedPace,
            MetricType.TrailingSplitAscent,
            MetricType.TrailingSplitDescent,
            MetricType.TrailingSplitCalories,
            MetricType.TrailingSplitAverageHeartRate,
            MetricType.TrailingSplitMaximumHeartRate,
            MetricType.TrailingSplitAverageCycleCadence,
            MetricType.TrailingSplitMaximumCycleCadence,
            MetricType.Power,
            MetricType.AveragePower,
            MetricType.MaximumPower,
            MetricType.CurrentSplitAveragePower,
            MetricType.CurrentSplitMaximumPower,
            MetricType.CurrentIntervalAveragePower,
            MetricType.CurrentIntervalMaximumPower,
            MetricType.PreviousSplitAveragePower,
            MetricType.PreviousSplitMaximumPower,
            MetricType.PreviousIntervalAveragePower,
            MetricType.PreviousIntervalMaximumPower,
            MetricType.TrailingSplitAveragePower,
            MetricType.TrailingSplitMaximumPower,
            MetricType.AdjustedPower,
            MetricType.PowerVariability,
            MetricType.PowerIntensity,
            MetricType.PowerScore,
            MetricType.PeakPower20Sec,
            MetricType.PeakPower1Min,
            MetricType.PeakPower5Min,
            MetricType.PeakPower10Min,
            MetricType.PeakPower20Min,
            MetricType.PeakPower1Hr,
            MetricType.AveragePower3Sec,
            MetricType.AveragePower20Sec,
            MetricType.AveragePower1Min,
            MetricType.AveragePower5Min,
            MetricType.AveragePower10Min,
            MetricType.AveragePower20Min,
            MetricType.AveragePower1Hr,
            MetricType.CurrentSplitAdjustedPower,
            MetricType.CurrentSplitPowerVariability,
            MetricType.CurrentSplitPowerIntensity,
            MetricType.CurrentSplitPowerScore,
            MetricType.PreviousSplitAdjustedPower,
            MetricType.PreviousSplitPowerVariability,
            MetricType.PreviousSplitPowerIntensity,
            MetricType.PreviousSplitPowerScore,
            MetricType.TrailingSplitAdjustedPower,
            MetricType.TrailingSplitPowerVariability,
            MetricType.TrailingSplitPowerIntensity,
            MetricType.TrailingSplitPowerScore,
            MetricType.CurrentIntervalAdjustedPower,
            MetricType.CurrentIntervalPowerVariability,
            MetricType.CurrentIntervalPowerIntensity,
            MetricType.CurrentIntervalPowerScore,
            MetricType.PreviousIntervalAdjustedPower,
            MetricType.PreviousIntervalPowerVariability,
            MetricType.PreviousIntervalPowerIntensity,
            MetricType.PreviousIntervalPowerScore,
            MetricType.Steps,
            MetricType.StepCadence,
            MetricType.AverageStepCadence,
            MetricType.MaximumStepCadence,
            MetricType.CurrentSplitSteps,
            MetricType.CurrentSplitAverageStepCadence,
            MetricType.CurrentSplitMaximumStepCadence,
            MetricType.PreviousSplitSteps,
            MetricType.PreviousSplitAverageStepCadence,
            MetricType.PreviousSplitMaximumStepCadence,
            MetricType.TrailingSplitSteps,
            MetricType.TrailingSplitAverageStepCadence,
            MetricType.TrailingSplitMaximumStepCadence,
            MetricType.CurrentIntervalSteps,
            MetricType.CurrentIntervalAverageStepCadence,
            MetricType.CurrentIntervalMaximumStepCadence,
            MetricType.PreviousIntervalSteps,
            MetricType.PreviousIntervalAverageStepCadence,
            MetricType.PreviousIntervalMaximumStepCadence,
            MetricType.PowerBalance,
            MetricType.AveragePowerBalance,
            MetricType.CurrentSplitAveragePowerBalance,
            MetricType.PreviousSplitAveragePowerBalance,
            MetricType.TrailingSplitAveragePowerBalance,
            MetricType.CurrentIntervalAveragePowerBalance,
            MetricType.PreviousIntervalAveragePowerBalance,
            MetricType.PowerOutput,
            MetricType.CurrentSplitPowerOutput,
            MetricType.PreviousSplitPowerOutput,
            MetricType.TrailingSplitPowerOutput,
            MetricType.CurrentIntervalPowerOutput,
            MetricType.PreviousIntervalPowerOutput,
            MetricType.Temperature,
            MetricType.Humidity,
            MetricType.BatteryLevel));
	}
	
	static final class AnnouncementsItemsIntent extends MeterBaseActivity.ActivityIntentExtras
	{
        AnnouncementsItemsIntent()
        {
            super(AnnouncementsItemsActivity.class);
        }

        AnnouncementsItemsIntent(Intent intent)
        {
            super(intent);
        }

        SplitType2 getItemsType()
		{
			// A missing extra reads as None, so a launch without setItemsType opens the screen
			// with no title and no setting control.
			return SplitType2.fromCode(getIntent2().getIntExtra(prefixedKey("announcementsItemsType"), SplitType2.None.getCode()));
		}

		void setItemsType(SplitType2 value)
		{
            getIntent2().putExtra(prefixedKey("announcementsItemsType"), value.getCode());
		}
	}
}
