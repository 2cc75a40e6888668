/*
 * Builds and runs a grouped list of support and diagnostic settings. buildSettingsTable fills an
 * EventLog with sections and rows keyed by the integer ids below. The list callbacks
 * (getSpanCount, getItemCount, getItemType, getPosition, getItemTitle, getItemSubtitle) read the
 * layout back from that log. bindItem turns a section and row into an entry id and decorates the
 * cell, and onItemUpdated handles taps. Most values live in the support table row with key=1, and
 * most switches and editors also copy them into static AppUtils fields. markStarted must run
 * before any list callback, because settingsTable stays null until buildSettingsTable assigns it.
 */
package com.lanteza.meter;

public final class SupportActivity
extends AbstractListFragment
{
	/**
	 * Entry ids from 0 to 30, passed to addEntry and recovered through findIdByPair; bindItem and
	 * onItemUpdated switch on them, so each value must stay distinct within this set or two rows
	 * would share one behaviour.
	 */
	private final static int LabsActivityConstants = 0;
	private final static int LabsInterruptSpeech = 1;
	private final static int LabsUseBikeSpeedCadence = 2;
	private final static int LabsUseCaloriePacing = 3;
	private final static int LabsRecreateIntervalActivities = 4;
	private final static int LabsReloadZoneSets = 5;
	private final static int LabsNetworkTrace = 6;
	private final static int GeneralShowRunID = 7;
	private final static int GeneralSpeakEngine = 8;
	private final static int GeneralSpeechRate = 9;
	private final static int GeneralPlayAnnouncement = 10;
	private final static int GeneralUploadKMLFile = 11;
	private final static int GeneralDisableRunStore = 12;
	private final static int GeneralApplog = 13;
	private final static int DemoEnabled = 14;
	private final static int DemoRunID = 15;
	private final static int DemoTimeRatio = 16;
	private final static int DemoDuration = 17;
	private final static int DemoProgress = 18;
	private final static int FauxLocationEnabled = 19;
	private final static int FauxLocationRunID = 20;
	private final static int FauxLocationTimeRatio = 21;
	private final static int LocationRecordsEnabled = 22;
	private final static int LocationRecordsDelete = 23;
	private final static int FauxMotionEnabled = 24;
	private final static int FauxMotionRunID = 25;
	private final static int MotionRecordsEnabled = 26;
	private final static int MotionRecordsDelete = 27;
	private final static int DatabaseCompact = 28;
	private final static int GeneralExceptionAlert = 29;
	private final static int GeneralTest = 30;

	// key of the database section marker, whose footer shows version and size
	private final static int DatabaseSection = 0;

	/**
	 * Section and row model for the list, assigned only by buildSettingsTable; every list callback
	 * dereferences it, so none may run before markStarted.
	 */
	private EventLog settingsTable;
	/**
	 * Progress dialog opened by onItemUpdated just before a delayed database job; the job method
	 * closes it and clears the field when it finishes.
	 */
	private AppAlertDialog2 progressDialog;

	/**
	 * Called from the 2 second callback set up for DatabaseCompact. It vacuums, closes the
	 * progress dialog, and reloads the list 1 second later so the database section title shows the
	 * new size. hookAfterLaunch matches the hookBeforeLaunch call made when the job started.
	 */
	private void compactDatabase() {
		SqlStatement.vacuumDatabase();
		// Skips the release when no dialog is held, so a null field never throws here.
		if (progressDialog != null) {
			progressDialog.safeRelease();
			progressDialog = null;
		}
		scheduleCallback(1.0, new DelayedRunner.Callback(){
			@Override
			void invoke(Object p) {
				TableView.reloadData(getListView());
			}
		});
		MeterApplication.hookAfterLaunch();
	}
	/**
	 * Same sequence as compactDatabase for LocationRecordsDelete: delete every location record,
	 * close the dialog, reload the list after 1 second, then call hookAfterLaunch to match the
	 * earlier hookBeforeLaunch.
	 */
	private void deleteLocationRecords() {
		RunStore.deleteAllLocationData();
		if (progressDialog != null) {
			progressDialog.safeRelease();
			progressDialog = null;
		}
		scheduleCallback(1.0, new DelayedRunner.Callback(){
			@Override
			void invoke(Object p) {
				TableView.reloadData(getListView());
			}
		});
		MeterApplication.hookAfterLaunch();
	}
	/**
	 * Same sequence for MotionRecordsDelete, run from its own 2 second callback; only the RunStore
	 * call differs.
	 */
	private void deleteMotionRecords() {
		RunStore.deleteAllMotionData();
		if (progressDialog != null) {
			progressDialog.safeRelease();
			progressDialog = null;
		}
		scheduleCallback(1.0, new DelayedRunner.Callback(){
			@Override
			void invoke(Object p) {
				TableView.reloadData(getListView());
			}
		});
		MeterApplication.hookAfterLaunch();
	}
	/**
	 * Reads one boolean from the first row of a single-column query. Each caller selects one
	 * column of the support row with key=1, then steps once, reads and closes.
	 */
	private boolean queryBoolean(String sql) {
		SqlStatement stmt = new SqlStatement(sql);
		stmt.step();
		boolean value = stmt.getBoolean();
		stmt.close();
		return value;
	}
	/**
	 * Integer version of queryBoolean with the same step, read and close order, used for the three
	 * run-id columns.
	 */
	private int queryInt(String sql) {
		SqlStatement stmt = new SqlStatement(sql);
		stmt.step();
		int value = stmt.getInt();
		stmt.close();
		return value;
	}
	/**
	 * Each startValueMarker or startKeyedValueMarker call opens a new section and each addEntry
	 * appends a row with its id and label, so the call order here is the on-screen order.
	 * findIdByPair later maps a section and row back to these ids.
	 */
	private void buildSettingsTable() {
		settingsTable = EventLog.create();
		// The Labs section with its seven rows is always built, whatever the support setting is.
		settingsTable.startValueMarker(AppUtils.localize("SupportLabs"));
		settingsTable.addEntry(LabsActivityConstants, AppUtils.localize("ATVCConstants"));
		settingsTable.addEntry(LabsInterruptSpeech, AppUtils.localize("SupportInterruptIPodUI"));
		settingsTable.addEntry(LabsUseBikeSpeedCadence, AppUtils.localize("UseBikeSpeedCadenceData"));
		settingsTable.addEntry(LabsUseCaloriePacing, AppUtils.localize("UseStepData"));
		settingsTable.addEntry(LabsRecreateIntervalActivities, AppUtils.localize("RefreshIntervalActivities"));
		settingsTable.addEntry(LabsReloadZoneSets, AppUtils.localize("RefreshZoneSets"));
		settingsTable.addEntry(LabsNetworkTrace, AppUtils.localize("SupportNetworkTrace"));
		// All sections below appear only when AppUtils.isSupportEnabled(2) is true; otherwise the
		// list holds just the Labs section.
		if (AppUtils.isSupportEnabled(2)) {
			settingsTable.startValueMarker(AppUtils.localize("SupportGeneralSection"));
			settingsTable.addEntry(GeneralShowRunID, AppUtils.localize("SupportShowID"));
			settingsTable.addEntry(GeneralSpeakEngine, AppUtils.localize("SpeakTest"));
			settingsTable.addEntry(GeneralPlayAnnouncement, AppUtils.localize("SupportPlayAnnouncement"));
			settingsTable.addEntry(GeneralUploadKMLFile, AppUtils.localize("SupportUploadKMLFile"));
			settingsTable.addEntry(GeneralDisableRunStore, AppUtils.localize("Store"));
			settingsTable.addEntry(GeneralApplog, AppUtils.localize("SupportApplogSection"));
			settingsTable.startValueMarker(AppUtils.localize("SupportDemoSection"));
			settingsTable.addEntry(DemoEnabled, AppUtils.localize("SupportDemoEnable"));
			settingsTable.addEntry(DemoRunID, AppUtils.localize("SupportDemoRunID"));
			settingsTable.addEntry(DemoTimeRatio, AppUtils.localize("SupportDemoTimeRatio"));
			// This row's label is not a localized key. It comes from the active activity's type
			// string built from the "%sTime" pattern, which onItemUpdated also uses as the picker
			// title.
			String format = RunModel.getActiveActivity().getTypeString("%sTime");
			settingsTable.addEntry(DemoDuration, format);
			settingsTable.addEntry(DemoProgress, AppUtils.localize("SupportDemoProgress"));
			settingsTable.startValueMarker(AppUtils.localize("SupportFauxLocationSection"));
			settingsTable.addEntry(FauxLocationEnabled, AppUtils.localize("SupportFauxLocationEnable"));
			settingsTable.addEntry(FauxLocationRunID, AppUtils.localize("SupportFauxLocationRunID"));
			settingsTable.addEntry(FauxLocationTimeRatio, AppUtils.localize("SupportFauxLocationTimeRatio"));
			settingsTable.startValueMarker(AppUtils.localize("SupportLocationRecordsSection"));
			settingsTable.addEntry(LocationRecordsEnabled, AppUtils.localize("SupportLocationRecords"));
			settingsTable.addEntry(LocationRecordsDelete, AppUtils.localize("SupportDeleteLocationRecords"));
			settingsTable.startValueMarker(AppUtils.localize("SupportFauxMotionSection"));
			settingsTable.addEntry(FauxMotionEnabled, AppUtils.localize("SupportFauxMotionEnable"));
			settingsTable.addEntry(FauxMotionRunID, AppUtils.localize("SupportFauxMotionRunID"));
			settingsTable.startValueMarker(AppUtils.localize("SupportMotionRecordsSection"));
			settingsTable.addEntry(MotionRecordsEnabled, AppUtils.localize("SupportMotionRecords"));
			settingsTable.addEntry(MotionRecordsDelete, AppUtils.localize("SupportDeleteLocationRecords"));
			// Keyed with DatabaseSection so that getItemTitle can find this section through
			// markerIdAt and show the version and size line.
			settingsTable.startKeyedValueMarker(DatabaseSection, AppUtils.localize("SupportDatabase"));
			settingsTable.addEntry(DatabaseCompact, AppUtils.localize("SupportCompactDatabase"));
			// startMarker opens a section without the value text the other markers get, so the
			// exception alert row and the test row each sit in their own group.
			settingsTable.startMarker();
			settingsTable.addEntry(GeneralExceptionAlert, AppUtils.localize("SupportExceptionAlertTitle"));
			settingsTable.startMarker();
			settingsTable.addEntry(GeneralTest, "Test");
		}
	}
	/**
	 * Runs a one-parameter UPDATE on the support table: binds the value to the single ?, steps
	 * once to execute, then closes. updateInt and updateBoolean follow the same three steps with
	 * their own bind calls.
	 */
	private void updateDouble(String sql, double value) {
		SqlStatement stmt = new SqlStatement(sql);
		stmt.bindDouble(value);
		stmt.step();
		stmt.close();
	}
	private void updateInt(String sql, int value) {
		SqlStatement stmt = new SqlStatement(sql);
		stmt.bindInt(value);
		stmt.step();
		stmt.close();
	}
	private void updateBoolean(String sql, boolean value) {
		SqlStatement stmt = new SqlStatement(sql);
		stmt.bindBoolean(value);
		stmt.step();
		stmt.close();
	}
	/**
	 * Builds the model first and reloads second; reloading first would make the list callbacks
	 * read a null settingsTable.
	 */
	@Override
	void markStarted() {
		super.markStarted();
		buildSettingsTable();
		TableView.reloadData(getListView());
	}
	@Override
	TableCell bindItem(int sectionIndex, int rowIndex, TableCell cell) {
		int entryId = settingsTable.findIdByPair(sectionIndex, rowIndex);
		if (cell == null) {
			// Rows that show a value on the right get the Value1 style. Every other new cell uses
			// Default with selection highlighting off, and some cases below turn it back on with
			// Blue.
			switch (entryId) {
			case LabsActivityConstants:
			case GeneralSpeechRate:
			case DemoRunID:
			case DemoTimeRatio:
			case FauxLocationRunID:
			case FauxLocationTimeRatio:
			case FauxMotionEnabled:
			case FauxMotionRunID:
				cell = new TableCell(getActivityContext());
				cell.setStyle(TableCell.CellStyle.Value1);
				break;
			default:
				cell = new TableCell(getActivityContext());
				cell.setStyle(TableCell.CellStyle.Default);
				cell.setSelectionStyle(TableCell.SelectionStyle.None);
				break;
			}
		}
		cell.setText(settingsTable.textAt(sectionIndex, rowIndex));
		switch (entryId) {
		case GeneralUploadKMLFile:
		case GeneralApplog:
		case GeneralPlayAnnouncement:
			cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
			break;
		case GeneralDisableRunStore:
			// The switch shows the inverse of storeDisabled, so on means the store is in use.
			// While storeLocked is set, a change forces the switch off and saves nothing.
			// Otherwise the flag is inverted again and written to the storeDisabled column.
			cell.createAccessory(!AppUtils.storeDisabled, new ToggleCheckBox.CheckedChangeListener(){
				@Override
				boolean onCheckedChange(ToggleCheckBox switchCell, boolean isChecked) {
					if (AppUtils.storeLocked) {
						switchCell.setOn(false);
					} else {
						AppUtils.storeDisabled = !isChecked;
						updateBoolean("UPDATE support SET storeDisabled=? WHERE key=1", AppUtils.storeDisabled);
					}
					return true;
				}
			});
			break;
		case GeneralShowRunID:
			// This and most switches below share one pattern: the initial state comes from an
			// AppUtils field, and a change updates that field and then the matching support
			// column.
			cell.createAccessory(AppUtils.showRunId, new ToggleCheckBox.CheckedChangeListener(){
				@Override
				boolean onCheckedChange(ToggleCheckBox switchCell, boolean isChecked) {
					AppUtils.showRunId = isChecked;
					updateBoolean("UPDATE support SET showRunID=? WHERE key=1", AppUtils.showRunId);
					return true;
				}
			});
			break;
		case LabsReloadZoneSets:
		case LabsRecreateIntervalActivities:
			cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
			cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
			break;
		case LabsNetworkTrace:
			cell.createAccessory(AppUtils.networkTrace, new ToggleCheckBox.CheckedChangeListener(){
				@Override
				boolean onCheckedChange(ToggleCheckBox switchCell, boolean isChecked) {
					AppUtils.networkTrace = isChecked;
					updateBoolean("UPDATE support SET networkTrace=? WHERE key=1", AppUtils.networkTrace);
					return true;
				}
			});
			break;
		case LabsActivityConstants:
			cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
			break;
		case LabsInterruptSpeech:
			// The state is read from and written to Announcements only; no support column is
			// touched by this switch.
			cell.createAccessory(Announcements.isInterruptIPodUI(), new ToggleCheckBox.CheckedChangeListener(){
				@Override
				boolean onCheckedChange(ToggleCheckBox switchCell, boolean isChecked) {
					Announcements.setInterruptIPodUI(isChecked);
					return true;
				}
			});
			break;
		case DatabaseCompact:
		case GeneralExceptionAlert:
			cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
			break;
		case LabsUseBikeSpeedCadence:
			cell.createAccessory(AppUtils.useBikeSpeedCadenceData, new ToggleCheckBox.CheckedChangeListener(){
				@Override
				boolean onCheckedChange(ToggleCheckBox switchCell, boolean isChecked) {
					AppUtils.useBikeSpeedCadenceData = isChecked;
					updateBoolean("UPDATE support SET useBikeSpeedCadenceData=? WHERE key=1", AppUtils.useBikeSpeedCadenceData);
					return true;
				}
			});
			break;
		case LabsUseCaloriePacing:
			// Despite the UseStepData label, this row drives the useStrideData field and column.
			cell.createAccessory(AppUtils.useStrideData, new ToggleCheckBox.CheckedChangeListener(){
				@Override
				boolean onCheckedChange(ToggleCheckBox switchCell, boolean isChecked) {
					AppUtils.useStrideData = isChecked;
					updateBoolean("UPDATE support SET useStrideData=? WHERE key=1", AppUtils.useStrideData);
					return true;
				}
			});
			break;
		case GeneralSpeechRate:
			cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
			cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
			cell.setDetailText(AppUtils.format("%.2f", SpeechController.getSpeechRate()));
			break;
		case LocationRecordsDelete:
		case MotionRecordsDelete:
			cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
			break;
		case MotionRecordsEnabled:
			// For the record and faux switches from here on, the initial state is read from the
			// support table each time the cell is bound, not from the AppUtils fields that the
			// listeners write.
			cell.createAccessory(queryBoolean("SELECT motionRecords FROM support WHERE key=1"), new ToggleCheckBox.CheckedChangeListener(){
				@Override
				boolean onCheckedChange(ToggleCheckBox switchCell, boolean isChecked) {
					AppUtils.motionRecords = isChecked;
					updateBoolean("UPDATE support SET motionRecords=? WHERE key=1", AppUtils.motionRecords);
					return true;
				}
			});
			break;
		case FauxMotionEnabled:
			// The switch is read from and written to the fauxMotion column.
			cell.createAccessory(queryBoolean("SELECT fauxMotion FROM support WHERE key=1"), new ToggleCheckBox.CheckedChangeListener(){
				@Override
				boolean onCheckedChange(ToggleCheckBox switchCell, boolean isChecked) {
					// Unlike the neighbouring switches, no AppUtils field is assigned here; only
					// the column changes.
					updateBoolean("UPDATE support SET fauxMotion=? WHERE key=1", isChecked);
					return true;
				}
			});
			break;
		case LocationRecordsEnabled:
			cell.createAccessory(queryBoolean("SELECT locationRecords FROM support WHERE key=1"), new ToggleCheckBox.CheckedChangeListener(){
				@Override
				boolean onCheckedChange(ToggleCheckBox switchCell, boolean isChecked) {
					AppUtils.locationRecords = isChecked;
					updateBoolean("UPDATE support SET locationRecords=? WHERE key=1", AppUtils.locationRecords);
					return true;
				}
			});
			break;
		case FauxLocationEnabled:
			// After the flag is saved, the location manager is unloaded and loaded again with a
			// reason string, so the manager is rebuilt under the new faux setting.
			cell.createAccessory(queryBoolean("SELECT fauxLocation FROM support WHERE key=1"), new ToggleCheckBox.CheckedChangeListener(){
				@Override
				boolean onCheckedChange(ToggleCheckBox switchCell, boolean isChecked) {
					AppUtils.fauxLocation = isChecked;
					updateBoolean("UPDATE support SET fauxLocation=? WHERE key=1", AppUtils.fauxLocation);
					RunModel.unloadLocationManager("SupportActivity fauxLocationChanged");
					RunModel.loadLocationManager("SupportActivity fauxLocationChanged");
					return true;
				}
			});
			break;
		case DemoEnabled:
			cell.createAccessory(queryBoolean("SELECT demo FROM support WHERE key=1"), new ToggleCheckBox.CheckedChangeListener(){
				@Override
				boolean onCheckedChange(ToggleCheckBox switchCell, boolean isChecked) {
					AppUtils.demoEnabled = isChecked;
					updateBoolean("UPDATE support SET demo=? WHERE key=1", AppUtils.demoEnabled);
					// A reset happens only when demo is being turned on and the run is not Ready;
					// turning demo off never resets the model.
					if (AppUtils.demoEnabled && RunModel.getRunState() != RunState.Ready) {
						RunModel.modelReset();
					}
					return true;
				}
			});
			break;
		case DemoDuration:
			// The detail shows RunModel.getRawDistance() formatted by TimeFormat.formatDuration;
			// the DemoDuration picker in onItemUpdated writes its result through
			// setCalibrationDistance.
			double x = RunModel.getRawDistance();
			String duration = TimeFormat.formatDuration(x, true);
			cell.setDetailText(duration);
			cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
			break;
		case DemoRunID:
			cell.setDetailText(AppUtils.format("%d", queryInt("SELECT demoRunID FROM support WHERE key=1")));
			break;
		case DemoTimeRatio:
			{
				// Same read, step and close sequence as queryInt, but with getDouble. The value is
				// rounded to two places and printed with two decimals, so a stored 1.5 shows as
				// 1.50.
				SqlStatement stmt = new SqlStatement("SELECT demoTimeRatio FROM support WHERE key=1");
				stmt.step();
				double value = stmt.getDouble();
				stmt.close();
				cell.setDetailText(AppUtils.format("%.2f", AppUtils.roundTo(value, 2)));
			}
			break;
		case FauxLocationRunID:
			cell.setDetailText(AppUtils.format("%d", queryInt("SELECT fauxLocationRunID FROM support WHERE key=1")));
			break;
		case FauxLocationTimeRatio:
			{
				// Same double read and two-decimal display as DemoTimeRatio, for the faux location
				// ratio column.
				SqlStatement stmt = new SqlStatement("SELECT fauxLocationTimeRatio FROM support WHERE key=1");
				stmt.step();
				double value = stmt.getDouble();
				stmt.close();
				cell.setDetailText(AppUtils.format("%.2f", AppUtils.roundTo(value, 2)));
			}
			break;
		case FauxMotionRunID:
			cell.setDetailText(AppUtils.format("%d", queryInt("SELECT fauxMotionRunID FROM support WHERE key=1")));
			break;
		case GeneralSpeakEngine:
		case GeneralTest:
			cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
			cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
			break;
		default: break;
		}
		return cell;
	}
	@Override
	void onItemUpdated(int sectionIndex, int rowIndex, TableCell cell) {
		AppAlertDialog alert;
		TextEditDialog dialog;
		int entryId = settingsTable.findIdByPair(sectionIndex, rowIndex);
		switch (entryId) {
		case DatabaseCompact:
			// hookBeforeLaunch here is matched by hookAfterLaunch in compactDatabase. The dialog
			// is shown first, and the vacuum runs 2 seconds later from the scheduled callback.
			MeterApplication.hookBeforeLaunch();
			progressDialog = new AppAlertDialog2(getActivityContext());
			progressDialog.setTitle(AppUtils.localize("SupportVacuum"));
			progressDialog.show();
			scheduleCallback(2.0, new DelayedRunner.Callback(){
				@Override
				void invoke(Object p) {
					compactDatabase();
				}
			});
			break;
		case GeneralExceptionAlert:
			AppAlertDialog exAlert = new AppAlertDialog(getActivityContext());
			exAlert.setTitle(AppUtils.localize("SupportExceptionAlertTitle"));
			exAlert.setMessage(AppUtils.localize("SupportExceptionAlertMessage"));
			exAlert.setNegativeLabel(AppUtils.localize("Cancel"));
			exAlert.setPositiveLabel(AppUtils.localize("SupportExceptionButtonTitle"));
			// Only the positive button does anything; cancelling leaves the alert counter
			// unchanged.
			exAlert.setListener(new AppAlertDialog.AlertDialogListener(){
				@Override
				void onPositive() {
					// Sets the counter to 10.
					AppUtils.setAlertCounter(10);
				}
			});
			exAlert.show();
			break;
		case GeneralTest:
			// The test, applog and speak-test screens are launched modally; the constants screen
			// below is launched without setModal.
			ActivityIntentExtras d1 = new TestActivity.TestIntent();
			d1.setModal(true);
			d1.launch(getActivityContext());
			break;
		case LabsActivityConstants:
			ActivityIntentExtras d2 = new ConstantsActivity.Descriptor();
			d2.launch(getActivityContext());
			break;
		case GeneralPlayAnnouncement:
			// The on-demand announcement is spoken first, and the alert only confirms it.
			Announcements.speakItem(SplitType2.OnDemand, false);
			alert = new AppAlertDialog(getActivityContext());
			alert.setTitle(AppUtils.localize("SupportPlayAnnouncement"));
			alert.setPositiveLabel(AppUtils.localize("OK"));
			alert.show();
			break;
		case GeneralApplog:
			ActivityIntentExtras d3 = new ApplogActivity.ApplogIntent();
			d3.setModal(true);
			d3.launch(getActivityContext());
			break;
		case GeneralUploadKMLFile:
			String title = "";
			// When RunModel.getRunId() is -1, nothing is queued; the message then comes from the
			// current route's activity type string instead of the localized success text.
			if (RunModel.getRunId() != -1) {
				RunStore.queueKmlExport(RunModel.getRunId(), LapEvent.Unknown);
				title = AppUtils.localize("SupportUploadKMLFileMessageOK");
			} else {
				Activity2 x = Route.getActivityForRoute(RunModel.getRouteId());
				String format = x.getTypeString("SupportUploadKMLFileMessageNo%s");
				title = format;
			}
			alert = new AppAlertDialog(getActivityContext());
			alert.setTitle(AppUtils.localize("SupportUploadKMLFileTitle"));
			alert.setMessage(title);
			alert.setPositiveLabel(AppUtils.localize("OK"));
			alert.show();
			break;
		case GeneralSpeakEngine:
			ActivityIntentExtras d4 = new SpeakTestActivity.SpeakTestLauncher();
			d4.setModal(true);
			d4.launch(getActivityContext());
			break;
		case LabsReloadZoneSets:
			// The flag is set before initialize so that the call sees it.
			ActivityZoneSet.forceRebuild = true;
			ActivityZoneSet.initialize();
			alert = new AppAlertDialog(getActivityContext());
			alert.setTitle(AppUtils.localize("RefreshZoneSets"));
			alert.setPositiveLabel(AppUtils.localize("OK"));
			alert.show();
			break;
		case LabsRecreateIntervalActivities:
			// Each rebuild flag is set right before its create call, first for interval activities
			// and then for distance activities, and only then is the confirmation shown.
			Activity2.rebuildIntervals = true;
			Activity2.createIntervalActivities();
			Activity2.rebuildDistances = true;
			Activity2.createDistanceActivities();
			alert = new AppAlertDialog(getActivityContext());
			alert.setTitle(AppUtils.localize("RefreshIntervalActivities"));
			alert.setPositiveLabel(AppUtils.localize("OK"));
			alert.show();
			break;
		case GeneralSpeechRate:
			{
				DistanceInputDialog dialog2 = new DistanceInputDialog(getActivityContext());
				dialog2.setTitle(AppUtils.localize("SpeakRate"));
				dialog2.setLeftPlaces(1);
				dialog2.setRightPlaces(2);
				dialog2.setListener(new DistanceInputDialog.ValueListener(){
					@Override
					void onShowing(DistanceInputDialog dialog2) {
						dialog2.setValue2(SpeechController.getSpeechRate());
					}
					@Override
					void onValueSet(DistanceInputDialog dialog2, boolean isSet) {
						if (!isSet) return;
						double value = dialog2.getValue2();
						value = 0 > value ? 0 : value;
						value = 1 < value ? 1 : value;
						SpeechController.setSpeechRate((float) value);
						TableView.reloadRow(getListView(), sectionIndex, rowIndex);
					}
				});
				dialog2.show();
			}
			break;
		case GeneralDisableRunStore:
			// Switch rows need no tap handling; their listeners in bindItem already save changes.
			break;
		case FauxMotionEnabled:
			break;
		case LabsNetworkTrace:
			break;
		case MotionRecordsDelete:
			// Same delayed-job pattern as DatabaseCompact: hook, show the progress dialog, then
			// after 2 seconds deleteMotionRecords closes it and reloads the list.
			MeterApplication.hookBeforeLaunch();
			progressDialog = new AppAlertDialog2(getActivityContext());
			progressDialog.setTitle(AppUtils.localize("SupportDeletingMotionRecords"));
			progressDialog.show();
			scheduleCallback(2.0, new DelayedRunner.Callback(){
				@Override
				void invoke(Object p) {
					deleteMotionRecords();
				}
			});
			break;
		case LabsInterruptSpeech:
			break;
		case GeneralShowRunID:
			break;
		case LabsUseBikeSpeedCadence:
			break;
		case LabsUseCaloriePacing:
			break;
		case LocationRecordsDelete:
			// Location version of the delayed delete, finished by deleteLocationRecords.
			MeterApplication.hookBeforeLaunch();
			progressDialog = new AppAlertDialog2(getActivityContext());
			progressDialog.setTitle(AppUtils.localize("SupportDeletingLocationRecords"));
			progressDialog.show();
			scheduleCallback(2.0, new DelayedRunner.Callback(){
				@Override
				void invoke(Object p) {
					deleteLocationRecords();
				}
			});
			break;
		case MotionRecordsEnabled:
			break;
		case LocationRecordsEnabled:
			break;
		case FauxLocationEnabled:
			break;
		case DemoEnabled:
			break;
		case DemoDuration:
			{
				// The picker opens on RunModel.getRawDistance(). A confirmed value goes to
				// setCalibrationDistance, then only this row is reloaded so its detail text
				// updates.
				String format = RunModel.getActiveActivity().getTypeString("%sTime");
				DurationPickerDialog dialog2 = new DurationPickerDialog(getActivityContext());
				dialog2.setTitle(format);
				dialog2.setListener(new DurationPickerDialog.DurationListener(){
					@Override
					void onShowing(DurationPickerDialog dialog2) {
						dialog2.setDuration(RunModel.getRawDistance());
					}
					@Override
					void onValueSet(DurationPickerDialog dialog2, boolean isSet) {
						if (!isSet) return;
						RunModel.setCalibrationDistance(dialog2.getDuration());
						TableView.reloadRow(getListView(), sectionIndex, rowIndex);
					}
				});
				dialog2.show();
			}
			break;
		case DemoTimeRatio:
			// canSave accepts any text, so invalid input is dropped inside save: when parseDouble
			// gives null, nothing is stored and the row is not reloaded.
			dialog = new TextEditDialog(getActivityContext(), InputType.Float);
			dialog.setTitle(settingsTable.textAt(sectionIndex, rowIndex));
			dialog.setListener(new TextEditDialog.EditCallback(){
				@Override
				String getValue() {
					// Seeds the editor with the stored ratio in the same two-decimal form the row
					// shows.
					SqlStatement stmt = new SqlStatement("SELECT demoTimeRatio FROM support WHERE key=1");
					stmt.step();
					double value = stmt.getDouble();
					stmt.close();
					return AppUtils.format("%.2f", AppUtils.roundTo(value, 2));
				}
				@Override
				void save(String text, boolean isSet) {
					if (!isSet) return;
					Double dbl = AppUtils.parseDouble(text);
					if (dbl != null) {
						// The AppUtils field and the demoTimeRatio column are updated together,
						// before the row reload reads the column back.
						AppUtils.demoTimeRatio = dbl;
						updateDouble("UPDATE support SET demoTimeRatio=? WHERE key=1", AppUtils.demoTimeRatio);
						TableView.reloadRow(getListView(), sectionIndex, rowIndex);
					}
				}
				@Override
				boolean canSave(String text) {
					return true;
				}
			});
			dialog.show();
			break;
		case DemoRunID:
			// Integer editor for the demo run id. The field shows the stored column, and only text
			// that parseInteger accepts is saved to AppUtils.demoRunId and the column.
			dialog = new TextEditDialog(getActivityContext(), InputType.Integer);
			dialog.setTitle(settingsTable.textAt(sectionIndex, rowIndex));
			dialog.setListener(new TextEditDialog.EditCallback(){
				@Override
				String getValue() {
					return AppUtils.format("%d", queryInt("SELECT demoRunID FROM support WHERE key=1"));
				}
				@Override
				void save(String text, boolean isSet) {
					if (!isSet) return;
					Integer value = AppUtils.parseInteger(text);
					if (value != null) {
						AppUtils.demoRunId = value;
						updateInt("UPDATE support SET demoRunID=? WHERE key=1", AppUtils.demoRunId);
						TableView.reloadRow(getListView(), sectionIndex, rowIndex);
					}
				}
				@Override
				boolean canSave(String text) {
					return true;
				}
			});
			dialog.show();
			break;
		case FauxLocationTimeRatio:
			// Same editor pattern as DemoTimeRatio, plus a location manager restart after saving,
			// but only while faux location is on.
			dialog = new TextEditDialog(getActivityContext(), InputType.Float);
			dialog.setTitle(settingsTable.textAt(sectionIndex, rowIndex));
			dialog.setListener(new TextEditDialog.EditCallback(){
				@Override
				String getValue() {
					SqlStatement stmt = new SqlStatement("SELECT fauxLocationTimeRatio FROM support WHERE key=1");
					stmt.step();
					double value = stmt.getDouble();
					stmt.close();
					return AppUtils.format("%.2f", AppUtils.roundTo(value, 2));
				}
				@Override
				void save(String text, boolean isSet) {
					if (!isSet) return;
					Double value = AppUtils.parseDouble(text);
					if (value != null) {
						AppUtils.fauxLocationTimeRatio = value;
						updateDouble("UPDATE support SET fauxLocationTimeRatio=? WHERE key=1", AppUtils.fauxLocationTimeRatio);
						// With faux location off, the new ratio is only stored, and the manager
						// stays as it is.
						if (AppUtils.fauxLocation) {
							RunModel.unloadLocationManager("SupportActivity fauxLocationTimeRatioChanged");
							RunModel.loadLocationManager("SupportActivity fauxLocationTimeRatioChanged");
						}
						TableView.reloadRow(getListView(), sectionIndex, rowIndex);
					}
				}
				@Override
				boolean canSave(String text) {
					return true;
				}
			});
			dialog.show();
			break;
		case FauxLocationRunID:
			// Integer editor for the faux location run id. A parsed value is stored, and the
			// location manager is reloaded only while faux location is on.
			dialog = new TextEditDialog(getActivityContext(), InputType.Integer);
			dialog.setTitle(settingsTable.textAt(sectionIndex, rowIndex));
			dialog.setListener(new TextEditDialog.EditCallback(){
				@Override
				String getValue() {
					return AppUtils.format("%d", queryInt("SELECT fauxLocationRunID FROM support WHERE key=1"));
				}
				@Override
				void save(String text, boolean isSet) {
					if (!isSet) return;
					Integer value = AppUtils.parseInteger(text);
					if (value != null) {
						AppUtils.fauxLocationRunId = value;
						updateInt("UPDATE support SET fauxLocationRunID=? WHERE key=1", AppUtils.fauxLocationRunId);
						if (AppUtils.fauxLocation) {
							RunModel.unloadLocationManager("SupportActivity fauxLocationRunIDChanged");
							RunModel.loadLocationManager("SupportActivity fauxLocationRunIDChanged");
						}
						TableView.reloadRow(getListView(), sectionIndex, rowIndex);
					}
				}
				@Override
				boolean canSave(String text) {
					return true;
				}
			});
			dialog.show();
			break;
		case FauxMotionRunID:
			// Integer editor for the faux motion run id. It stores the value and reloads the row,
			// but restarts no manager, unlike the faux location run id.
			dialog = new TextEditDialog(getActivityContext(), InputType.Integer);
			dialog.setTitle(settingsTable.textAt(sectionIndex, rowIndex));
			dialog.setListener(new TextEditDialog.EditCallback(){
				@Override
				String getValue() {
					return AppUtils.format("%d", queryInt("SELECT fauxMotionRunID FROM support WHERE key=1"));
				}
				@Override
				void save(String text, boolean isSet) {
					if (!isSet) return;
					Integer value = AppUtils.parseInteger(text);
					if (value != null) {
						AppUtils.fauxMotionRunId = value;
						updateInt("UPDATE support SET fauxMotionRunID=? WHERE key=1", AppUtils.fauxMotionRunId);
						TableView.reloadRow(getListView(), sectionIndex, rowIndex);
					}
				}
				@Override
				boolean canSave(String text) {
					return true;
				}
			});
			dialog.show();
			break;
		default: break;
		}
	}
	@Override
	int getItemCount() {
		return settingsTable.sizeHint();
	}
	@Override
	int getItemType(int row) {
		return settingsTable.countInMarker(row);
	}
	@Override
	int getSpanCount() {
		return settingsTable.markerCount();
	}
	@Override
	int getPosition(int sectionIndex, int rowIndex) {
		return settingsTable.findIdByPair(sectionIndex, rowIndex);
	}
	@Override
	String getItemTitle(int sectionIndex) {
		int entryId = settingsTable.markerIdAt(sectionIndex);
		switch (entryId) {
		case DatabaseSection:
			{
				int version = SqlStatement.getDbVersion();
				String format = AppUtils.format("%s %d, %.3f MB", AppUtils.localize("Version"), version, SqlStatement.getDatabaseSize() / 1000000d);
				return format;
			}
		default: break;
		}
		return null;
	}
	@Override
	String getItemSubtitle(int sectionIndex) {
		// Casts the section's marker value to String; buildSettingsTable passes localized strings
		// to its value markers.
		return (String) settingsTable.markerValue(sectionIndex);
	}
	@Override
	void onContentReady() {
		super.onContentReady();
		// Sets the grouped style and the localized title once the content is ready, after the
		// superclass has prepared the list view.
		getListView().setStyle(TableView.TableStyle.Grouped);
		setTitle(AppUtils.localize("TabSupport"));
	}
	/**
	 * Launch descriptor for this screen, passing SupportActivity.class to ActivityIntentExtras in
	 * the same way onItemUpdated launches the other screens through their descriptors.
	 */
	static final class ActivityDescriptor
	extends ActivityIntentExtras
	{
		ActivityDescriptor() {
			super(SupportActivity.class);
		}
	}
}
