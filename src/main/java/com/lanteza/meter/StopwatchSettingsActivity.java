/*
 * Shows the stopwatch's general settings as one list whose rows are chosen in buildSettingsTable
 * and identified by ids 0 to 7. bindItem and onItemUpdated dispatch on those ids rather than on
 * row positions, so rows that are left out shift positions without breaking either. onBeforeCreate
 * reads the showPages flag and builds the option lists that both the row details and the choice
 * dialogs look up by key. Simple choices are saved at once and their row is reloaded, while the
 * pages, route and status rows open other screens; markStarted rebuilds the table when this screen
 * starts again so their results show.
 */
package com.lanteza.meter;

import android.content.Intent;

public final class StopwatchSettingsActivity extends AbstractListFragment {
	/**
	 * Read from ShowPagesIntent; when false the Pages row (id 0) is left out.
	 */
	private boolean showPages;
	
	/**
	 * Row model of ids and titles, rebuilt by buildSettingsTable.
	 */
	private EventLog settingsTable;
	
	/**
	 * Option lists keyed by stored setting values; bindItem uses them to turn the current value
	 * into detail text, and the dialogs offer them as choices.
	 */
	private SortedItemList walkShowsOptions;
	private SortedItemList runShowsOptions;
	private SortedItemList backgroundOptions;
	private SortedItemList textStyleOptions;
	
	/**
	 * Rows are added without section markers, each with a fixed id per setting. Run Shows appears
	 * when activities are available or the workout type is Run or Run5K, and Walk Shows appears
	 * for Walk as well. The route row's title depends on whether any RunPath exists, matching the
	 * picker onItemUpdated opens.
	 */
	private void buildSettingsTable() {
		settingsTable = EventLog.create();
		if (showPages) {
			settingsTable.addEntry(0, AppUtils.localize("Pages"));
		}
		settingsTable.addEntry(1, AppUtils.localize("Background"));
		settingsTable.addEntry(2, AppUtils.localize("SettingsStatistics"));
		settingsTable.addEntry(3, AppUtils.localize(RunPath.getCount() > 0 ? "SettingsDefaultRoutePath" : "SettingsDefaultRoute"));
		settingsTable.addEntry(4, AppUtils.localize("SettingsAutoSelectLastActivity"));
		ActivityType2 workoutType = AppUtils.getWorkoutType();
		if (FeatureGate.isAvailable(Feature.Activities) || (workoutType == ActivityType2.Run) || (workoutType == ActivityType2.Run5K)) {
			settingsTable.addEntry(5, AppUtils.localize("SettingsRunShows"));
		}
		if (FeatureGate.isAvailable(Feature.Activities) || (workoutType == ActivityType2.Walk) || (workoutType == ActivityType2.Run) || (workoutType == ActivityType2.Run5K)) {
			settingsTable.addEntry(6, AppUtils.localize("SettingsWalkShows"));
		}
		settingsTable.addEntry(7, AppUtils.localize("SettingsStatusIcons"));
	}

	@Override
	void markStarted() {
		super.markStarted();
		// Rebuilt so the route title, the row set and the page count reflect changes made in
		// screens opened from this one.
		buildSettingsTable();
		TableView.reloadData(getListView());
	}

	@Override
	TableCell bindItem(int span, int pos, TableCell cell) {
		int style = settingsTable.findIdByPair(span, pos);
		// Cell kind follows the row id: the Pages row needs a ContainerCell because it is cast
		// below, value rows use Value1 or Subtitle with a disclosure arrow, and the default case
		// (the row id 4 toggle) is not selectable because its accessory takes the input.
		if (cell == null) {
			switch (style) {
				case 0:
					cell = new ContainerCell(getActivityContext());
					cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
					cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
					break;
				case 1:
				case 2:
				case 7:
					cell = new TableCell(getActivityContext());
					cell.setStyle(TableCell.CellStyle.Value1);
					cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
					cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
					cell.setEditingAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
					break;
				case 3:
				case 5:
				case 6:
					cell = new TableCell(getActivityContext());
					cell.setStyle(TableCell.CellStyle.Subtitle);
					cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
					cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
					cell.setEditingAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
					break;
				default:
					cell = new TableCell(getActivityContext());
					cell.setSelectionStyle(TableCell.SelectionStyle.None);
					cell.setAccessoryType(TableCell.AccessoryType.None);
					cell.setEditingAccessoryType(TableCell.AccessoryType.None);
					break;
			}
		}
		cell.setText(settingsTable.textAt(span, pos));
		switch (style) {
			case 0: {
				ItemRegistry pages = ItemRegistry.getInstance();
				((ContainerCell)cell).setTotalCellCount(pages.getPages().size());
			} break;
			case 1:
				cell.setDetailText(backgroundOptions.getTextByKey(StopwatchSettings.getStopwatchBackground().getValue()));
				break;
			case 2:
				cell.setDetailText(textStyleOptions.getTextByKey(AppUtils.stopwatchStatsTextStyle.getValue()));
				break;
			case 3: {
				// A selectedPathID of -1 means a route is the default: the route name is shown, in
				// bold when isRealRouteId rejects the id. Otherwise the path's name is shown in
				// the normal font.
				if (AppUtils.selectedPathID == -1) {  // Route
					if (Route.isRealRouteId(AppUtils.selectedRouteID)) {
						cell.applyDetailFont();
					}
					else {
						cell.applyBoldDetailFont();
					}
					cell.setDetailText(Route.getRouteName(AppUtils.selectedRouteID));
				}
				else {  // Path
					cell.applyDetailFont();
					cell.setDetailText(RunPath.getById(AppUtils.selectedPathID).getName());
				}
			} break;
			case 4: {
				// The toggle updates the in-memory flag and writes it to the settings row with key
				// 1 at once.
				cell.createAccessory(AppUtils.autoSelectLastActivity, new ToggleCheckBox.CheckedChangeListener() {
					@Override
					boolean onCheckedChange(ToggleCheckBox checkBox, boolean isChecked) {
						AppUtils.autoSelectLastActivity = isChecked;
						SqlStatement stmt = new SqlStatement("UPDATE settings SET autoSelectLastActivity=? WHERE key=1");
						stmt.bindBoolean(isChecked);
						stmt.step();
						stmt.close();
						return true;
					}
				});
			} break;
			case 5:
				// Rows 5 and 6 read the same per-type speed flag that their dialogs write.
				cell.setDetailText(AppUtils.localize(Activity2.isSpeedBasedForType(ActivityType.Run) ? "SAESpeed" : "SAEPace"));
				break;
			case 6:
				cell.setDetailText(AppUtils.localize(Activity2.isSpeedBasedForType(ActivityType.Walk) ? "SAESpeed" : "SAEPace"));
				break;
		}
		return cell;
	}
	
	@Override
	void onItemUpdated(final int span, final int pos, TableCell cell) {
		int style = settingsTable.findIdByPair(span, pos);
		// Row id 4 has no case because its toggle accessory handles changes directly.
		switch (style) {
			case 0: {
				StopwatchSettingsPagesActivity.Launcher args = new StopwatchSettingsPagesActivity.Launcher();
				args.setModal(true);
				args.start(getActivityContext());
			} break;
			case 1: {
				ChoiceDialog2 dlg = new ChoiceDialog2(getActivityContext());
				dlg.setTitle(AppUtils.localize("Background"));
				dlg.addItems(backgroundOptions);
				dlg.setListener(new ChoiceDialog2.ChoiceDialogListener() {
					@Override
					Integer getSelectedChoice() {
						// Preselects the stored background; after a pick only this row reloads to
						// show the new detail.
						return StopwatchSettings.getStopwatchBackground().getValue();
					}

					@Override
					void onChoiceSelected(int id) {
						StopwatchSettings.setStopwatchBackground(ThemeMode.fromValue(id));
						TableView.reloadRow(getListView(), span, pos);
					}
        		});
				dlg.show();
			} break;
			case 2: {
				ChoiceDialog2 dlg = new ChoiceDialog2(getActivityContext());
				dlg.setTitle(AppUtils.localize("SettingsStatistics"));
				dlg.addItems(textStyleOptions);
				dlg.setListener(new ChoiceDialog2.ChoiceDialogListener() {
					@Override
					Integer getSelectedChoice() {
						return AppUtils.stopwatchStatsTextStyle.getValue();
					}

					@Override
					void onChoiceSelected(int id) {
						StopwatchSettings.setStopwatchStatsTextStyle(TextWeight.fromValue(id));
						TableView.reloadRow(getListView(), span, pos);
					}
        		});
				dlg.show();
			} break;
			case 3: {
				// With saved paths, the combined route-and-path picker opens preselected on
				// whichever of path or route is current; otherwise the route-only picker opens.
				if (RunPath.getCount() > 0) {
					SelectRoutePathActivity.PathSelectArgs args = new SelectRoutePathActivity.PathSelectArgs();
					if (AppUtils.selectedPathID == -1) {
						args.setSelectedRouteID(AppUtils.selectedRouteID);
					}
					else {
						args.setSelectedPathID(AppUtils.selectedPathID);
					}
					args.setDefaultRoute(true);
					args.setSelectedPath(true);
					args.setModal(true);
					args.launch(getActivityContext());
				}
				else {
					SelectRouteActivity.RouteSelectArgs args = new SelectRouteActivity.RouteSelectArgs();
					args.setSelectedRouteID(AppUtils.selectedRouteID);
					args.setDefaultRoute(true);
					args.setModal(true);
					args.launch(getActivityContext());
				}
			} break;
			case 5: {
				ChoiceDialog2 dlg = new ChoiceDialog2(getActivityContext());
				dlg.setTitle(AppUtils.localize("SettingsRunShows"));
				dlg.addItems(runShowsOptions);
				dlg.setListener(new ChoiceDialog2.ChoiceDialogListener() {
					@Override
					Integer getSelectedChoice() {
						// Choice 1 means speed and 0 means pace, the same keys runShowsOptions and
						// walkShowsOptions are built with.
						return (Activity2.isSpeedBasedForType(ActivityType.Run)) ? Integer.valueOf(1) : Integer.valueOf(0);
					}

					@Override
					void onChoiceSelected(int id) {
						Activity2.setSpeedBasedForType(id == 1, ActivityType.Run);
						TableView.reloadRow(getListView(), span, pos);
					}
        		});
				dlg.show();
			} break;
			case 6: {
				ChoiceDialog2 dlg = new ChoiceDialog2(getActivityContext());
				dlg.setTitle(AppUtils.localize("SettingsWalkShows"));
				dlg.addItems(walkShowsOptions);
				dlg.setListener(new ChoiceDialog2.ChoiceDialogListener() {
					@Override
					Integer getSelectedChoice() {
						return (Activity2.isSpeedBasedForType(ActivityType.Walk)) ? Integer.valueOf(1) : Integer.valueOf(0);
					}

					@Override
					void onChoiceSelected(int id) {
						Activity2.setSpeedBasedForType(id == 1, ActivityType.Walk);
						TableView.reloadRow(getListView(), span, pos);
					}
        		});
				dlg.show();
			} break;
			case 7: {
				StopwatchStatusSettingsActivity.StatusLaunchArgs args = new StopwatchStatusSettingsActivity.StatusLaunchArgs();
				args.setModal(true);
				args.launch(getActivityContext());
			} break;
		}
	}
	
	@Override
	int getItemCount() {
		// Row count and ids come from settingsTable, so they match what buildSettingsTable added.
		return settingsTable.sizeHint();
	}
	
	@Override
	int getItemType(int span) {
		return settingsTable.countInMarker(span);
	}
	
	@Override
	int getSpanCount() {
		return settingsTable.markerCount();
	}
	
	@Override
	int getPosition(int span, int pos) {
		return settingsTable.findIdByPair(span, pos);
	}

	@Override
	void onBeforeCreate() {
		super.onBeforeCreate();
		ShowPagesIntent intent = new ShowPagesIntent(getIntent());
		showPages = intent.getShowPages();
		// Option lists are built here because bindItem reads them for detail text; keys 0 and 1
		// map to pace and speed, and the System theme mode is labelled White.
		runShowsOptions = SortedItemList.create();
		runShowsOptions.addText(0, AppUtils.localize("SAEPaceLong"));
		runShowsOptions.addText(1, AppUtils.localize("SAESpeedLong"));
		walkShowsOptions = SortedItemList.create();
		walkShowsOptions.addText(0, AppUtils.localize("SAEPaceLong"));
		walkShowsOptions.addText(1, AppUtils.localize("SAESpeedLong"));
		backgroundOptions = SortedItemList.create();
		backgroundOptions.addText(ThemeMode.System.getValue(), AppUtils.localize("White"));
		backgroundOptions.addText(ThemeMode.Black.getValue(), AppUtils.localize("Black"));
		textStyleOptions = SortedItemList.create();
		textStyleOptions.addText(TextWeight.Light.getValue(), AppUtils.localize("SettingsTextLight"));
		textStyleOptions.addText(TextWeight.Medium.getValue(), AppUtils.localize("SettingsTextMedium"));
		textStyleOptions.addText(TextWeight.Bold.getValue(), AppUtils.localize("SettingsTextBold"));
		setTitle(AppUtils.localize("TabRun"));
	}
	
	static final class ShowPagesIntent extends ActivityIntentExtras {
		ShowPagesIntent() {
			super(StopwatchSettingsActivity.class);
		}
		
		ShowPagesIntent(Intent intent) {
			super(intent);
		}
		
		boolean getShowPages() {
			// Defaults to true, so the Pages row shows unless a launcher sets the extra to false.
			return getIntent2().getBooleanExtra(prefixedKey("showPages"), true);
		}
		
		void setShowPages(boolean showPages) {
			getIntent2().putExtra(prefixedKey("showPages"), showPages);
		}
	}
}
