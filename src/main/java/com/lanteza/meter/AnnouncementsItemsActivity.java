/*
 * Edits the list of metrics spoken for one announcement trigger, chosen by the SplitType2 carried
 * in the launching intent, along with that trigger's own setting. onContentReady loads the saved
 * item list and the option lists. rebuildTable lays them out as three sections in an EventLog, and
 * the table callbacks (getSpanCount, getItemType, getPosition, bindItem) read that log to draw
 * rows. The setting row opens a picker or carries a toggle, the test row speaks a sample
 * announcement after a delay, and the Add menu and the per-item popup edit the list. Each list
 * edit is written back through Announcements.setItemList as CSV, then the log is rebuilt and the
 * whole table reloaded, keeping items, the stored list and the rows in step.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;

public final class AnnouncementsItemsActivity extends AbstractListFragment
{
	/**
	 * Text of the section 0 row, localized per trigger type in onContentReady; it stays null for
	 * None, which has no string.
	 */
	private String title;
	/**
	 * Metrics offered by the Add dialog, built once in onContentReady.
	 */
	private ArrayList<MetricType4> addableItems;
	/**
	 * Row layout read by every table callback; rebuildTable replaces it wholesale after each
	 * change to items.
	 */
	private EventLog table;
	/**
	 * Announced metrics in spoken order; row n of section 2 shows items.get(n), so reordering this
	 * list reorders the table.
	 */
	private ArrayList<MetricType4> items;
	/**
	 * Trigger being edited; it picks the title, the kind of control on the setting row, and the
	 * key passed to Announcements.getItemList and setItemList.
	 */
	private SplitType2 itemsType;
	/**
	 * Set once a test announcement has been started here, so markStopped only stops audio this
	 * screen may have begun.
	 */
	private boolean changed;
	/**
	 * Key-to-label lists for the setting row; keys are the enums' getValue() codes, used both to
	 * show the current choice and to turn a picked key back into an enum with fromValue.
	 */
	private SortedItemList timeOptions;
	private SortedItemList distanceOptions;
	private SortedItemList onDemandOptions;
	
	// Sections: the setting row, the test announcement row, then one row per announced item
	private void rebuildTable()
	{
		// A fresh log each time, so a deleted item leaves no stale row; it reads title and items,
		// which onContentReady must have set, since a null items list would fail in the loop
		// below.
		table = EventLog.create();
		table.startMarker();
		table.addEntry(0, title);
		table.startMarker();
		table.addEntry(1, AppUtils.localize("AnnouncementsTestAnnouncement"));
		table.startMarker();
		// Item rows carry only the id 2 key, one per item, so section 2's row count equals
		// items.size() and bindItem can index items by row.
		for (@SuppressWarnings("unused") MetricType4 item : items)
			table.addKey(2);
	}
	
	/**
	 * Plays a test announcement for the edited trigger: playback already running is stopped first
	 * so the two do not overlap, and changed is set so leaving the screen stops the test.
	 */
	private void enableAnnouncements()
	{
		if (AudioListPlayer.isPlaying())
			AudioListPlayer.stop();
		Announcements.speakItem(itemsType, true);
		changed = true;
	}
	
	@Override
	void markStopped()
	{
		super.markStopped();
		
		if (changed && AudioListPlayer.isPlaying())
			AudioListPlayer.stop();
	}
	@Override
	void markStarted()
	{
		super.markStarted();
		
		rebuildTable();
		TableView.reloadData(getListView());
	}
	
	@Override
	TableCell bindItem(final int section, final int row, TableCell cell)
	{
		final int id = table.findIdByPair(section, row);
		if (cell == null)
		{
			// Only the setting row of the three picker-backed types gets Value1 style, which has
			// room for the detail text set further down; every other row is a plain cell.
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
		// Text comes from the log first; item rows have theirs replaced in case 2.
		cell.setText(table.textAt(section, row));
		switch (id)
		{
		default:
			break;
		case 0:
			switch (itemsType)
			{
			// Detail text is the option label whose key equals the stored setting's getValue(),
			// the same key space the pickers in onItemUpdated use, so the label updates once the
			// row is reloaded after a pick.
			case Time:
				cell.setDetailText(timeOptions.getTextByKey(Announcements.getTimeInterval().getValue()));
				break;
				
			case Distance:
				cell.setDetailText(distanceOptions.getTextByKey(Announcements.getDistanceInterval().getValue()));
				break;
				
			case OnDemand:
				cell.setDetailText(onDemandOptions.getTextByKey(Announcements.getOnDemand().getValue()));
				break;
				
			case EndSplit:
				// Boolean triggers get an inline toggle rather than a picker; its listener writes
				// straight to Announcements and returns true, and onItemUpdated ignores taps on
				// this row.
				cell.createAccessory(Announcements.isEndSplit(), new ToggleCheckBox.CheckedChangeListener()
				{
					@Override
					boolean onCheckedChange(ToggleCheckBox cellSwitch, boolean isChecked)
					{
						Announcements.setEndSplit(isChecked);
						return true;
					}
				});
				break;
			case EndInterval:
				cell.createAccessory(Announcements.isEndInterval(), new ToggleCheckBox.CheckedChangeListener()
				{
					@Override
					boolean onCheckedChange(ToggleCheckBox cellSwitch, boolean isChecked)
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
			// The test row is a centered label; what it does on tap is in onItemUpdated.
			cell.setTextGravity(Gravity.CENTER_HORIZONTAL);
			break;
			
		case 2:
			// row indexes items directly, which holds because rebuildTable adds exactly one
			// section 2 row per item.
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
				// The picker lists timeOptions, preselects the stored interval through
				// getSelectedChoice, and on a pick stores AnnouncementMode.fromValue(key) and
				// reloads only this row so its detail text changes.
				ChoiceDialog2 picker = new ChoiceDialog2(getActivityContext());
				picker.setTitle(AppUtils.localize("AutoMessageTimeInterval"));
				picker.addItems(timeOptions);
				picker.setListener(new ChoiceDialog2.ChoiceDialogListener()
				{
					@Override
					void onChoiceSelected(int choiceKey)
					{
						Announcements.setTimeInterval(AnnouncementMode.fromValue(choiceKey));
						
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
				// Same flow as Time, with distanceOptions and AnnouncementFrequency codes.
				ChoiceDialog2 picker = new ChoiceDialog2(getActivityContext());
				picker.setTitle(AppUtils.localize("AutoMessageDistanceInterval"));
				picker.addItems(distanceOptions);
				picker.setListener(new ChoiceDialog2.ChoiceDialogListener()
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
				// Same flow again; the keys are AutoPauseMode codes, matching how onDemandOptions
				// is built in onContentReady.
				ChoiceDialog2 picker = new ChoiceDialog2(getActivityContext());
				picker.setTitle(AppUtils.localize("AnnouncementsSettingOnDemand"));
				picker.addItems(onDemandOptions);
				picker.setListener(new ChoiceDialog2.ChoiceDialogListener()
				{
					@Override
					void onChoiceSelected(int choiceKey)
					{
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
			// Toggle-based types are edited through the accessory set up in bindItem, so a tap on
			// the row itself does nothing.
			case EndSplit:
			case EndInterval:
			case None:
			default:
				break;
			}
			break;
			
		case 1:
		{
			// The sample is started through scheduleCallback with a 0.5 delay, not inside the tap
			// handler; enableAnnouncements then stops any current audio before speaking.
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
			final int count = items.size();
			if (row < count)
			{
				PopupMenuHelper sheet = new PopupMenuHelper(getActivityContext(), cell);
				// Move Up needs a row above and Move Down a row below, so a lone item gets
				// neither. With three items, row 0 gets only Down, row 2 only Up, and row 1 both.
				if (count > 1 && row > 0)
					sheet.addItem(0, AppUtils.localize("MoveUp"));
				if (count > 1 && row < count - 1)
					sheet.addItem(1, AppUtils.localize("MoveDown"));
				sheet.addItem(2, AppUtils.localize("Delete"));
				sheet.addOption(3, AppUtils.localize("Cancel"));
				sheet.setListener(new PopupMenuHelper.ItemSelectionListener()
				{
					@Override
					void onItemSelected(@SuppressWarnings("unused") PopupMenuHelper actionSheet, int selectedIndex)
					{
						// Moves are remove-then-insert at the neighbor index, using the row
						// captured when the popup opened. With [A,B,C] and row 1, Up gives [A,C]
						// then [B,A,C]; Down gives [A,C] then [A,C,B].
						if (selectedIndex == 0)
						{
							MetricType4 i = items.get(row);
							items.remove(row);
							items.add(row - 1, i);
						}
						else if (selectedIndex == 2)
						{
							items.remove(row);
						}
						else if (selectedIndex == 1)
						{
							MetricType4 i = items.get(row);
							items.remove(row);
							items.add(row + 1, i);
						}
						// After the selection is applied, the stored CSV list is rewritten and the
						// whole table rebuilt and reloaded, because a delete changes section 2's
						// row count and shifts later rows.
						Announcements.setItemList(MetricType4.toCsvList(items), itemsType);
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
					void onSelected(MetricType4 metricType)
					{
						items.add(metricType);
						Announcements.setItemList(MetricType4.toCsvList(items), itemsType);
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
		getListView().setStyle(TableView.TableStyle.Grouped);

        // The trigger comes from the launching intent, which falls back to None when the extra is
        // absent; that trigger's saved CSV list is parsed into items.
        AnnouncementsItemsIntent i = new AnnouncementsItemsIntent(getIntent());
        final SplitType2 type = i.getItemsType();
		items = MetricType4.parseList(Announcements.getItemList(type));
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
			
		case None:
			break;
			
		default:
			break;
		}
		setTitle(title);
		
		// Option lists are built on each load; their keys must match the enum codes that
		// onItemUpdated stores and bindItem looks up.
		timeOptions = AppUtils.timeIntervalOptions(true);
		distanceOptions = AppUtils.distanceIntervalOptions(true, AppUtils.distanceMeasure);
		onDemandOptions = SortedItemList.create();
		// The on-demand choices are keyed by AutoPauseMode values, so a picked key round-trips
		// through AutoPauseMode.fromValue in the picker.
		onDemandOptions.addText(AutoPauseMode.Off.getValue(), AppUtils.localize("AnnouncementsOnDemandOff"));
		onDemandOptions.addText(AutoPauseMode.OnIPodPause.getValue(), AppUtils.localize("AnnouncementsOnDemandOnIPodPause"));
		onDemandOptions.addText(AutoPauseMode.OnEveryClick.getValue(), AppUtils.localize("AnnouncementsOnDemandOnEveryClick"));
		
		// Fresh load: no test announcement has been started yet, so markStopped will leave audio
		// alone.
		changed = false;
		// Candidate metrics in the order the add dialog lists them, filtered by
		// MetricType4.validOf.
		addableItems = AppUtils.toArrayList(
            MetricType4.validOf(
            MetricType4.RunTime,
            MetricType4.StoppedTime,
            MetricType4.ClockTime,
            MetricType4.Distance,
            MetricType4.RemainingDistance,
            MetricType4.SpeedPace,
            MetricType4.AverageSpeedPace,
            MetricType4.Elevation,
            MetricType4.Calories,
            MetricType4.Ascent,
            MetricType4.FromBestTime,
            MetricType4.FromBestDistance,
            MetricType4.FromMedianTime,
            MetricType4.FromMedianDistance,
            MetricType4.FromWorstTime,
            MetricType4.FromWorstDistance,
            MetricType4.FromAnyBMWTime,
            MetricType4.FromAnyBMWDistance,
            MetricType4.RemainingTime,
            MetricType4.FastestSpeedPace,
            MetricType4.FromCompetitorsTime,
            MetricType4.FromCompetitorsDistance,
            MetricType4.Descent,
            MetricType4.TrailingSplitAverageSpeedPace,
            MetricType4.Grade,
            MetricType4.Speed,
            MetricType4.Pace,
            MetricType4.AverageSpeed,
            MetricType4.AveragePace,
            MetricType4.FastestSpeed,
            MetricType4.FastestPace,
            MetricType4.TrailingSplitAverageSpeed,
            MetricType4.TrailingSplitAveragePace,
            MetricType4.Direction,
            MetricType4.TotalTime,
            MetricType4.ArrivalTime,
            MetricType4.HeartRate,
            MetricType4.AverageHeartRate,
            MetricType4.MaximumHeartRate,
            MetricType4.CycleCadence,
            MetricType4.AverageCycleCadence,
            MetricType4.MaximumCycleCadence,
            MetricType4.CurrentSplitRunTime,
            MetricType4.CurrentSplitStoppedTime,
            MetricType4.CurrentSplitDistance,
            MetricType4.CurrentSplitAverageSpeed,
            MetricType4.CurrentSplitAveragePace,
            MetricType4.CurrentSplitAverageSpeedPace,
            MetricType4.CurrentSplitFastestSpeed,
            MetricType4.CurrentSplitFastestPace,
            MetricType4.CurrentSplitFastestSpeedPace,
            MetricType4.CurrentSplitAscent,
            MetricType4.CurrentSplitDescent,
            MetricType4.CurrentSplitCalories,
            MetricType4.CurrentSplitAverageHeartRate,
            MetricType4.CurrentSplitMaximumHeartRate,
            MetricType4.CurrentSplitAverageCycleCadence,
            MetricType4.CurrentSplitMaximumCycleCadence,
            MetricType4.CurrentIntervalRunTime,
            MetricType4.CurrentIntervalStoppedTime,
            MetricType4.CurrentIntervalDistance,
            MetricType4.CurrentIntervalAverageSpeed,
            MetricType4.CurrentIntervalAveragePace,
            MetricType4.CurrentIntervalAverageSpeedPace,
            MetricType4.CurrentIntervalFastestSpeed,
            MetricType4.CurrentIntervalFastestPace,
            MetricType4.CurrentIntervalFastestSpeedPace,
            MetricType4.CurrentIntervalAscent,
            MetricType4.CurrentIntervalDescent,
            MetricType4.CurrentIntervalCalories,
            MetricType4.CurrentIntervalAverageHeartRate,
            MetricType4.CurrentIntervalMaximumHeartRate,
            MetricType4.CurrentIntervalAverageCycleCadence,
            MetricType4.CurrentIntervalMaximumCycleCadence,
            MetricType4.CurrentIntervalName,
            MetricType4.CurrentIntervalNumber,
            MetricType4.CurrentIntervalRepetition,
            MetricType4.CurrentSplitRemainingDistance,
            MetricType4.CurrentSplitRemainingTime,
            MetricType4.CurrentIntervalRemainingDistance,
            MetricType4.CurrentIntervalRemainingTime,
            MetricType4.PreviousSplitRunTime,
            MetricType4.PreviousSplitStoppedTime,
            MetricType4.PreviousSplitDistance,
            MetricType4.PreviousSplitAverageSpeed,
            MetricType4.PreviousSplitAveragePace,
            MetricType4.PreviousSplitAverageSpeedPace,
            MetricType4.PreviousSplitFastestSpeed,
            MetricType4.PreviousSplitFastestPace,
            MetricType4.PreviousSplitFastestSpeedPace,
            MetricType4.PreviousSplitAscent,
            MetricType4.PreviousSplitDescent,
            MetricType4.PreviousSplitCalories,
            MetricType4.PreviousSplitAverageHeartRate,
            MetricType4.PreviousSplitMaximumHeartRate,
            MetricType4.PreviousSplitAverageCycleCadence,
            MetricType4.PreviousSplitMaximumCycleCadence,
            MetricType4.PreviousIntervalRunTime,
            MetricType4.PreviousIntervalStoppedTime,
            MetricType4.PreviousIntervalDistance,
            MetricType4.PreviousIntervalAverageSpeed,
            MetricType4.PreviousIntervalAveragePace,
            MetricType4.PreviousIntervalAverageSpeedPace,
            MetricType4.PreviousIntervalFastestSpeed,
            MetricType4.PreviousIntervalFastestPace,
            MetricType4.PreviousIntervalFastestSpeedPace,
            MetricType4.PreviousIntervalAscent,
            MetricType4.PreviousIntervalDescent,
            MetricType4.PreviousIntervalCalories,
            MetricType4.PreviousIntervalAverageHeartRate,
            MetricType4.PreviousIntervalMaximumHeartRate,
            MetricType4.PreviousIntervalAverageCycleCadence,
            MetricType4.PreviousIntervalMaximumCycleCadence,
            MetricType4.PreviousIntervalName,
            MetricType4.PreviousIntervalNumber,
            MetricType4.TrailingSplitRunTime,
            MetricType4.TrailingSplitStoppedTime,
            MetricType4.TrailingSplitDistance,
            MetricType4.TrailingSplitFastestSpeed,
            MetricType4.TrailingSplitFastestPace,
            MetricType4.TrailingSplitFastestSpeedPace,
            MetricType4.TrailingSplitAscent,
            MetricType4.TrailingSplitDescent,
            MetricType4.TrailingSplitCalories,
            MetricType4.TrailingSplitAverageHeartRate,
            MetricType4.TrailingSplitMaximumHeartRate,
            MetricType4.TrailingSplitAverageCycleCadence,
            MetricType4.TrailingSplitMaximumCycleCadence,
            MetricType4.Power,
            MetricType4.AveragePower,
            MetricType4.MaximumPower,
            MetricType4.CurrentSplitAveragePower,
            MetricType4.CurrentSplitMaximumPower,
            MetricType4.CurrentIntervalAveragePower,
            MetricType4.CurrentIntervalMaximumPower,
            MetricType4.PreviousSplitAveragePower,
            MetricType4.PreviousSplitMaximumPower,
            MetricType4.PreviousIntervalAveragePower,
            MetricType4.PreviousIntervalMaximumPower,
            MetricType4.TrailingSplitAveragePower,
            MetricType4.TrailingSplitMaximumPower,
            MetricType4.AdjustedPower,
            MetricType4.PowerVariability,
            MetricType4.PowerIntensity,
            MetricType4.PowerScore,
            MetricType4.PeakPower20Sec,
            MetricType4.PeakPower1Min,
            MetricType4.PeakPower5Min,
            MetricType4.PeakPower10Min,
            MetricType4.PeakPower20Min,
            MetricType4.PeakPower1Hr,
            MetricType4.AveragePower3Sec,
            MetricType4.AveragePower20Sec,
            MetricType4.AveragePower1Min,
            MetricType4.AveragePower5Min,
            MetricType4.AveragePower10Min,
            MetricType4.AveragePower20Min,
            MetricType4.AveragePower1Hr,
            MetricType4.CurrentSplitAdjustedPower,
            MetricType4.CurrentSplitPowerVariability,
            MetricType4.CurrentSplitPowerIntensity,
            MetricType4.CurrentSplitPowerScore,
            MetricType4.PreviousSplitAdjustedPower,
            MetricType4.PreviousSplitPowerVariability,
            MetricType4.PreviousSplitPowerIntensity,
            MetricType4.PreviousSplitPowerScore,
            MetricType4.TrailingSplitAdjustedPower,
            MetricType4.TrailingSplitPowerVariability,
            MetricType4.TrailingSplitPowerIntensity,
            MetricType4.TrailingSplitPowerScore,
            MetricType4.CurrentIntervalAdjustedPower,
            MetricType4.CurrentIntervalPowerVariability,
            MetricType4.CurrentIntervalPowerIntensity,
            MetricType4.CurrentIntervalPowerScore,
            MetricType4.PreviousIntervalAdjustedPower,
            MetricType4.PreviousIntervalPowerVariability,
            MetricType4.PreviousIntervalPowerIntensity,
            MetricType4.PreviousIntervalPowerScore,
            MetricType4.Steps,
            MetricType4.StepCadence,
            MetricType4.AverageStepCadence,
            MetricType4.MaximumStepCadence,
            MetricType4.CurrentSplitSteps,
            MetricType4.CurrentSplitAverageStepCadence,
            MetricType4.CurrentSplitMaximumStepCadence,
            MetricType4.PreviousSplitSteps,
            MetricType4.PreviousSplitAverageStepCadence,
            MetricType4.PreviousSplitMaximumStepCadence,
            MetricType4.TrailingSplitSteps,
            MetricType4.TrailingSplitAverageStepCadence,
            MetricType4.TrailingSplitMaximumStepCadence,
            MetricType4.CurrentIntervalSteps,
            MetricType4.CurrentIntervalAverageStepCadence,
            MetricType4.CurrentIntervalMaximumStepCadence,
            MetricType4.PreviousIntervalSteps,
            MetricType4.PreviousIntervalAverageStepCadence,
            MetricType4.PreviousIntervalMaximumStepCadence,
            MetricType4.PowerBalance,
            MetricType4.AveragePowerBalance,
            MetricType4.CurrentSplitAveragePowerBalance,
            MetricType4.PreviousSplitAveragePowerBalance,
            MetricType4.TrailingSplitAveragePowerBalance,
            MetricType4.CurrentIntervalAveragePowerBalance,
            MetricType4.PreviousIntervalAveragePowerBalance,
            MetricType4.PowerOutput,
            MetricType4.CurrentSplitPowerOutput,
            MetricType4.PreviousSplitPowerOutput,
            MetricType4.TrailingSplitPowerOutput,
            MetricType4.CurrentIntervalPowerOutput,
            MetricType4.PreviousIntervalPowerOutput,
            MetricType4.Temperature,
            MetricType4.Humidity,
            MetricType4.BatteryLevel));
	}
	
	/**
	 * Typed wrapper over the Intent extras: the no-argument form targets this activity, and the
	 * Intent form reads back the extras the activity was launched with.
	 */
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
			// Stored as the SplitType2 code under a prefixed key; a missing extra yields None's
			// code and so None.
			return SplitType2.fromCode(getIntent2().getIntExtra(prefixedKey("announcementsItemsType"), SplitType2.None.getCode()));
		}

		void setItemsType(SplitType2 value)
		{
            getIntent2().putExtra(prefixedKey("announcementsItemsType"), value.getCode());
		}

		void setEditable(boolean value)
		{
			getIntent2().putExtra(prefixedKey("editable"), value);
		}
	}
}
