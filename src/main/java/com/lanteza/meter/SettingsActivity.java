/*
 * Shows a grouped settings table whose rows are identified by integer keys, and applies each edit
 * to a global AppUtils field, the single settings row (key=1) and a NotificationCenter event.
 * buildTable registers each key under a section, and bindItem, canSelectItem and onItemUpdated map
 * a (section, row) pair back to that key through findIdByPair. markStarted and onLanguageChanged
 * rebuild the localized option lists and the row table, then reload the list. The static toggle
 * helpers check the activity from Activity2.getSelected(): if it overrides the app setting, they
 * reset the switch and show an override message. If a run is Running or Stopped, changes that
 * affect it are also written to that run's record and its caches are invalidated. A listener
 * registered in onContentReady rebuilds or reloads the table, and onDestroy removes it.
 */
package com.lanteza.meter;

import android.content.Context;

public final class SettingsActivity extends AbstractListFragment {

	/**
	 * Launch extras for this screen; the constructor passes SettingsActivity.class to the base
	 * ActivityIntentExtras.
	 */
	static final class SettingsActivityLauncher extends MeterBaseActivity.ActivityIntentExtras {

		SettingsActivityLauncher() {
			super(SettingsActivity.class);
		}
	}

	/**
	 * Holds the sections, each row's integer key and localized label, and the optional section
	 * header values. It is replaced by buildTable whenever the set or order of rows may have
	 * changed.
	 */
	private EventLog rowTable;

	/**
	 * Option lists that map a stored code to a localized label. bindItem uses them for detail text
	 * and onItemUpdated feeds them to choice dialogs. initOptions recreates them so the labels
	 * follow the current language.
	 */
	private SortedItemList distanceMeasureOptions;
	private SortedItemList sexOptions;
	private SortedItemList energyOptions;
	private SortedItemList temperatureOptions;
	private SortedItemList runStepMeasureOptions;
	private SortedItemList walkStepMeasureOptions;

	/**
	 * Feature availability flags, assigned only in onContentReady. bindItem uses them to apply the
	 * unavailable text colour. onItemUpdated uses them to choose between opening a screen and
	 * showing the upgrade prompt.
	 */
	private boolean hasBikes;
	private boolean hasShoes;
	private boolean hasAnnouncements;
	private boolean hasRemoteControl;
	private boolean hasVoices;
	private boolean hasCalendarSync;
	private boolean hasTwitter;
	private boolean hasEmailUpdates;
	private boolean hasStrava;
	private boolean hasMyFitnessPal;
	private boolean hasStopDetection;
	private boolean hasPedometer;
	private boolean hasNotify;
	private boolean hasHealth;
	private boolean hasCompetitors;
	private boolean hasBarometricAltimeter;
	/**
	 * Held so onDestroy can unsubscribe the same instance from NotificationCenter.
	 */
	private ValueSink notificationListener;

	/**
	 * Updates the global walking stride mode first, then stores its integer value in the settings
	 * row. refreshStepLength then pushes the resulting stride into a run in progress and fires the
	 * change notification.
	 */
	private static void setWalkStrideMeasure(CalibrationMode m) {
		AppUtils.walkStrideMeasure = m;

		SqlStatement s = new SqlStatement("UPDATE settings SET walkStrideMeasure=? WHERE key=1");
		s.bindInt(m.getValue());
		s.step();
		s.close();

		refreshStepLength();
	}

	/**
	 * The length arrives already converted back from display units: onItemUpdated divides the
	 * picker value by convertLength(distanceMeasure, 1.0) before calling here. It is stored in
	 * memory and in the settings row, then passed on to any active run.
	 */
	private static void setWalkStrideLength(double length) {
		AppUtils.walkStrideLength = length;

		SqlStatement s = new SqlStatement("UPDATE settings SET walkStrideLength=? WHERE key=1");
		s.bindDouble(length);
		s.step();
		s.close();

		refreshStepLength();
	}

	/**
	 * True only when an activity is selected, typeHasMetricUnits holds, and the activity's stride
	 * mode is not AppSetting. In that case the walking stride rows show the override message
	 * instead of an editor; with no selection the app setting stays editable.
	 */
	private boolean isWalkStepMeasureManaged() {
		Activity2 type = Activity2.getSelected();
		return type != null && type.typeHasMetricUnits() && type.getStrideMeasureSetting() != CalibrationMode.AppSetting;
	}

	// Row ids used by bindItem, canSelectItem and onItemUpdated
	private void buildTable() {
		// A new table object is assigned on every call, so rebuilding after a language change, a
		// choice change or a friends update replaces the rows instead of adding to them.
		rowTable = EventLog.create();
		// Each startMarker opens a new section, and the rows added after it belong to that section
		// until the next marker. startValueMarker also attaches a header value, which
		// getItemSubtitle returns.
		rowTable.startMarker();
		rowTable.addEntry(11, AppUtils.localize("TabAnnouncements"));
		// Rows like this exist only when a gate passes, so row positions shift between builds.
		// Code must look keys up through findIdByPair rather than assume fixed positions.
		if (FeatureGate.isEnabled(Feature.RemoteControl)) {
			rowTable.addEntry(12, AppUtils.localize("TabRemoteControl"));
		}
		rowTable.startMarker();
		rowTable.addEntry(2, AppUtils.localize("SettingsStopDetection"));
		rowTable.startMarker();
		// The same two keys are added in either order: the bike row comes first for Cycle
		// workouts, the shoes row first otherwise.
		if (AppUtils.getWorkoutType() == ActivityType2.Cycle) {
			rowTable.addEntry(0, AppUtils.localize("BikeSng"));
			rowTable.addEntry(1, AppUtils.localize("ShoesSng"));
		} else {
			rowTable.addEntry(1, AppUtils.localize("ShoesSng"));
			rowTable.addEntry(0, AppUtils.localize("BikeSng"));
		}

		rowTable.startMarker();
		rowTable.addEntry(13, AppUtils.localize("SettingsAppDistanceMeasure"));
		rowTable.addEntry(14, AppUtils.localize("SettingsAppWeightMeasure"));
		rowTable.addEntry(15, AppUtils.localize("ZonesAge"));
		rowTable.addEntry(16, AppUtils.localize("Sex"));
		rowTable.addEntry(17, AppUtils.localize("SettingsAppEnergyBurn"));
		rowTable.addEntry(18, AppUtils.localize("Temperature"));
		rowTable.startMarker();
		rowTable.addEntry(19, AppUtils.localize("TabRun"));
		rowTable.addEntry(20, AppUtils.localize("TabMap"));
		rowTable.addEntry(21, AppUtils.localize("TabGraphs"));
		rowTable.addEntry(22, AppUtils.localize("TabCalendar"));
		rowTable.addEntry(23, AppUtils.localize("Notifications"));
		// The health row is added only in test builds; bindItem and onItemUpdated still handle key
		// 24 whenever it is present.
		if (FeatureFlags.isTestBuild()) {
			rowTable.addEntry(24, AppUtils.localize("SettingsHealth"));
		}
		rowTable.addEntry(25, AppUtils.localize("TabCompetitors"));
		rowTable.startValueMarker(AppUtils.localize("Share"));
		// Whether the Friends row exists depends on FriendsManager.isUIEnabled(). The friends
		// notifications handled in onContentReady call buildTable so the row can appear or
		// disappear.
		if (FriendsManager.isUIEnabled()) {
			rowTable.addEntry(31, AppUtils.localize("Friends"));
		}
		rowTable.addEntry(28, AppUtils.localize("TabEmailUpdates"));
		// For Walk workouts MyFitnessPal (when supported and allowed) comes before Strava; for
		// every other type Strava comes first.
		if (AppUtils.getWorkoutType() == ActivityType2.Walk) {
			if (FeatureGate.isSupportedOnPlatform(Feature.MyFitnessPal) && MyFitnessPalLink.isAllowed()) {
				rowTable.addEntry(27, AppUtils.localize("TabMyFitnessPal"));
			}
			rowTable.addEntry(26, AppUtils.localize("TabStrava"));
		} else {
			rowTable.addEntry(26, AppUtils.localize("TabStrava"));
			if (FeatureGate.isSupportedOnPlatform(Feature.MyFitnessPal) && MyFitnessPalLink.isAllowed()) {
				rowTable.addEntry(27, AppUtils.localize("TabMyFitnessPal"));
			}
		}
		rowTable.startMarker();
		rowTable.addEntry(32, AppUtils.localize("SettingsBarometricAltimeter"));
		// Steps section with a header: keys 5 and 6 are switches, 7 and 9 are mode choices, and 8
		// and 10 are stride lengths.
		rowTable.startValueMarker(AppUtils.localize("StatsItemSteps"));
		rowTable.addEntry(5, AppUtils.localize("SettingsUseSteps"));
		rowTable.addEntry(6, AppUtils.localize("SettingsUseStepDistance"));
		rowTable.addEntry(7, AppUtils.localize("SettingsRunStepMeasure"));
		rowTable.addEntry(8, AppUtils.localize("SettingsRunStepLength"));
		rowTable.addEntry(9, AppUtils.localize("SettingsWalkStepMeasure"));
		rowTable.addEntry(10, AppUtils.localize("SettingsWalkStepLength"));
		rowTable.startValueMarker(AppUtils.localize("RouteNewRoute"));
		rowTable.addEntry(33, AppUtils.localize("RouteOfficialDistance"));
		rowTable.addEntry(34, AppUtils.localize("RouteOfficialRunTime"));
		rowTable.startMarker();
		rowTable.addEntry(3, AppUtils.localize("SettingsUseIndoors"));
		rowTable.addEntry(4, AppUtils.localize("InternetAccessSwitch"));
		rowTable.startMarker();
		rowTable.addEntry(35, AppUtils.localize("SettingsAdvanced"));
	}

	/**
	 * Reloads the whole list. Callers run buildTable first whenever labels, option text or row
	 * membership may have changed.
	 */
	private void reloadTable() {
		TableView.reloadData(getListView());
	}

	/**
	 * Adds the four sex options in the order NotSet, Male, Female, Other, each keyed by its Gender
	 * code. That code is what bindItem looks up from AppUtils.sex and what the sex dialog passes
	 * to Gender.fromCode.
	 */
	static SortedItemList createSexOptions() {
		SortedItemList sexes = SortedItemList.create();
		sexes.addText(Gender.NotSet.getCode(), AppUtils.localize("SexNotSet"));
		sexes.addText(Gender.Male.getCode(), AppUtils.localize("SexMale"));
		sexes.addText(Gender.Female.getCode(), AppUtils.localize("SexFemale"));
		sexes.addText(Gender.Other.getCode(), AppUtils.localize("SexOther"));

		return sexes;
	}

	/**
	 * Must run before buildTable and any bindItem call, because bindItem reads detail labels from
	 * these lists by key.
	 */
	private void initOptions() {
		distanceMeasureOptions = SortedItemList.create();
		distanceMeasureOptions.addText(DistanceUnit2.Miles.getCode(), AppUtils.localize("SettingsMiles"));
		distanceMeasureOptions.addText(DistanceUnit2.Kilometers.getCode(), AppUtils.localize("SettingsKilometers"));
		distanceMeasureOptions.addText(DistanceUnit2.NauticalMiles.getCode(), AppUtils.localize("SettingsNauticalMiles"));
		sexOptions = createSexOptions();
		energyOptions = SortedItemList.create();
		// The keys are 1 for calories and 0 for kilojoules, matching useCalories ? 1 : 0 in
		// bindItem and choice != 0 in the energy dialog. Temperature uses the same scheme with
		// Celsius as 1.
		energyOptions.addText(1, AppUtils.localize("SettingsCalories"));
		energyOptions.addText(0, AppUtils.localize("SettingsKilojoules"));
		temperatureOptions = SortedItemList.create();
		temperatureOptions.addText(1, AppUtils.localize("Celsius"));
		temperatureOptions.addText(0, AppUtils.localize("Fahrenheit"));
		runStepMeasureOptions = SortedItemList.create();
		runStepMeasureOptions.addText(CalibrationMode.Automatic.getValue(), AppUtils.localize("ActivityZoneSetAutomatic"));
		runStepMeasureOptions.addText(CalibrationMode.Manual.getValue(), AppUtils.localize("ActivityZoneSetManual"));
		walkStepMeasureOptions = SortedItemList.create();
		walkStepMeasureOptions.addText(CalibrationMode.Automatic.getValue(), AppUtils.localize("ActivityZoneSetAutomatic"));
		walkStepMeasureOptions.addText(CalibrationMode.Manual.getValue(), AppUtils.localize("ActivityZoneSetManual"));
	}

	/**
	 * Resolves the running stride length shown in row 8 and seeded into its picker. With no
	 * selected activity, or a stride mode matching none of the branches, the result is -1.0. When
	 * typeHasHeartRate is false, the global mode decides: Automatic gives StepCounter's filtered
	 * average, anything else gives the global runStrideLength. For an AppSetting activity the
	 * global length is used only if the mode is not Automatic and the length passes isValidValue.
	 * For example, mode Manual with an invalid length falls back to the filtered average.
	 */
	private double getRunStepLength() {
		double speed = -1.0;
		Activity2 type = Activity2.getSelected();
		if (type != null) {
			if (!type.typeHasHeartRate()) {
				return AppUtils.runStrideMeasure == CalibrationMode.Automatic ? StepCounter.getFilteredAverageSpeed(AppUtils.distanceMeasure) : AppUtils.runStrideLength;
			} else if (type.getStrideMeasureSetting() == CalibrationMode.AppSetting) {
				return AppUtils.runStrideMeasure != CalibrationMode.Automatic && AppUtils.isValidValue(AppUtils.runStrideLength) ? AppUtils.runStrideLength : StepCounter.getFilteredAverageSpeed(AppUtils.distanceMeasure);
			} else if (type.getStrideMeasureSetting() == CalibrationMode.Automatic) {
				// The activity's own mode wins: Automatic uses the measured average, and Manual
				// uses the length stored on the activity.
				return StepCounter.getFilteredAverageSpeed(AppUtils.distanceMeasure);
			} else if (type.getStrideMeasureSetting() == CalibrationMode.Manual) {
				return type.getStrideLength();
			}
		}

		return speed;
	}

	/**
	 * Same test as getRunStepMeasure's first branch. When true, rows 7 and 8 show the override
	 * message instead of a dialog.
	 */
	private boolean isRunStepMeasureManaged() {
		Activity2 type = Activity2.getSelected();
		return type != null && type.typeHasHeartRate() && type.getStrideMeasureSetting() != CalibrationMode.AppSetting;
	}

	/**
	 * Returns the activity's own mode only when typeHasHeartRate holds and the mode is not
	 * AppSetting. Otherwise, including when nothing is selected, it returns the global
	 * runStrideMeasure, so the initial Manual is always replaced.
	 */
	private CalibrationMode getRunStepMeasure() {
		CalibrationMode measureMethod = CalibrationMode.Manual;
		Activity2 type = Activity2.getSelected();
		if (type != null) {
			if (type.typeHasHeartRate() && type.getStrideMeasureSetting() != CalibrationMode.AppSetting) {
				return type.getStrideMeasureSetting();
			} else {
				measureMethod = AppUtils.runStrideMeasure;
			}
		} else {
			measureMethod = AppUtils.runStrideMeasure;
		}

		return measureMethod;
	}

	/**
	 * Updates the global running stride mode, stores its integer value, then lets
	 * refreshStepLength copy the configured stride into an active run.
	 */
	private static void setRunStrideMeasure(CalibrationMode m) {
		AppUtils.runStrideMeasure = m;

		SqlStatement s = new SqlStatement("UPDATE settings SET runStrideMeasure=? WHERE key=1");
		s.bindInt(m.getValue());
		s.step();
		s.close();

		refreshStepLength();
	}

	/**
	 * Stores a running stride length already converted out of display units (see row 8's dialog),
	 * then lets refreshStepLength update any active run.
	 */
	private static void setRunStrideLength(double length) {
		AppUtils.runStrideLength = length;

		SqlStatement s = new SqlStatement("UPDATE settings SET runStrideLength=? WHERE key=1");
		s.bindDouble(length);
		s.step();
		s.close();

		refreshStepLength();
	}

	@Override
	void onResumeWork() {
		// Fires SettingsViewDidAppear on every resume, not only the first.
		super.onResumeWork();
		NotificationCenter.fire("SettingsViewDidAppear");
	}

	@Override
	void markStarted() {
		super.markStarted();
		// Option lists come first because bindItem, triggered by reloadTable, reads them for
		// detail text.
		initOptions();
		buildTable();
		reloadTable();
	}

	@Override
	void onLanguageChanged() {
		super.onLanguageChanged();
		// All labels and section headers are localized when the table and option lists are built,
		// so both must be rebuilt for the new language to show.
		initOptions();
		buildTable();
		reloadTable();
	}

	@Override
	boolean canSelectItem(int section, int row) {
		// Selection is decided by row key, not position, because optional rows shift positions.
		int key = rowTable.findIdByPair(section, row);
		// Switch rows (stop detection, indoors, offline, use steps, step distance) are not selectable
		if (key != 2 && key != 3 && key != 4 && key != 5 && key != 6) {
			// A stride length row (8 or 10) is selectable only when its mode is not Automatic,
			// since an automatic length is measured and not entered. For example, key 8 with run
			// mode Automatic returns false, and with Manual returns true. Key 32, the altimeter
			// switch row, is never selectable.
			if ((key != 8 || getRunStepMeasure() != CalibrationMode.Automatic) && (key != 10 || getWalkStepMeasure() != CalibrationMode.Automatic)) {
				if (key == 32) {
					return false;
				}
				return true;
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Walking version of getRunStepLength. It uses StepCounter's unfiltered average, and
	 * typeHasMetricUnits decides whether the activity can override. It returns -1.0 when nothing
	 * is selected or no branch matches, and the picker's onShowing turns any value failing
	 * isValidValue into 0.0.
	 */
	private double getWalkStepLength() {
		double length = -1.0;
		Activity2 type = Activity2.getSelected();
		if (type != null) {
			if (!type.typeHasMetricUnits()) {
				return AppUtils.walkStrideMeasure == CalibrationMode.Automatic ? StepCounter.getUnfilteredAverageSpeed(AppUtils.distanceMeasure) : AppUtils.walkStrideLength;
			} else if (type.getStrideMeasureSetting() == CalibrationMode.AppSetting) {
				return AppUtils.walkStrideMeasure != CalibrationMode.Automatic && AppUtils.isValidValue(AppUtils.walkStrideLength) ? AppUtils.walkStrideLength : StepCounter.getUnfilteredAverageSpeed(AppUtils.distanceMeasure);
			} else if (type.getStrideMeasureSetting() == CalibrationMode.Automatic) {
				return StepCounter.getUnfilteredAverageSpeed(AppUtils.distanceMeasure);
			} else if (type.getStrideMeasureSetting() == CalibrationMode.Manual) {
				return type.getStrideLength();
			}
		}

		return length;
	}

	/**
	 * Returns the activity's own walking mode when typeHasMetricUnits holds and the mode is not
	 * AppSetting. Otherwise it returns the global walkStrideMeasure.
	 */
	private CalibrationMode getWalkStepMeasure() {
		CalibrationMode measureMethod = CalibrationMode.Manual;
		Activity2 type = Activity2.getSelected();
		if (type != null) {
			if (type.typeHasMetricUnits() && type.getStrideMeasureSetting() != CalibrationMode.AppSetting) {
				return type.getStrideMeasureSetting();
			} else {
				measureMethod = AppUtils.walkStrideMeasure;
			}
		} else {
			measureMethod = AppUtils.walkStrideMeasure;
		}

		return measureMethod;
	}

	/**
	 * The switch shows internet access, the inverse of the offline flag: bindItem seeds it with
	 * !isSelectedOfflineEnabled(), so offline is stored as !isOn(). With no selected activity
	 * nothing is written and the switch keeps its new position.
	 */
	static void toggleOffline(ToggleCheckBox button, Context context) {
		Activity2 type = Activity2.getSelected();
		if (type != null) {
			if (type.getAppOffline() == NotificationChoice.AppSetting) {
				AppUtils.appOffline = !button.isOn();
				SqlStatement s = new SqlStatement("UPDATE settings SET appOffline=? WHERE key=1");
				s.bindBoolean(AppUtils.appOffline);
				s.step();
				s.close();
				NotificationCenter.fire("SettingsOfflineChangedNotification");
			} else {
				// The activity overrides the app setting, so the switch is put back to the
				// activity's effective state before the explanation is shown.
				button.setOnWithFlag(!type.isOfflineEnabled(), true);
				AppAlertDialog dialog = new AppAlertDialog(context);
				dialog.setTitle(AppUtils.localize("InternetAccessSwitch"));
				dialog.setMessage(AppUtils.localize("SettingsOverrideMessage"));
				dialog.setPositiveLabel(AppUtils.localize("OK"));
				dialog.show();
			}
		}
	}

	static void toggleStopDetection(ToggleCheckBox button, Context context) {
		Activity2 type = Activity2.getSelected();
		if (type != null) {
			// The feature gate is checked before the override, so without the feature the user
			// gets the upgrade screen even if the activity would override.
			if (!FeatureGate.isAvailable(Feature.StopDetection)) {
				button.setOnWithFlag(type.isStopDetectionEnabled(), true);
				showUpgrade(Feature.StopDetection, context);
			} else {
				if (type.getStopDetection() == AutoStartChoice.AppSetting) {
					applyStopDetection(button.isOn());
				} else {
					button.setOnWithFlag(type.isStopDetectionEnabled(), true);
					AppAlertDialog dialog = new AppAlertDialog(context);
					dialog.setTitle(AppUtils.localize("SettingsStopDetection"));
					dialog.setMessage(AppUtils.localize("SettingsOverrideMessage"));
					dialog.setPositiveLabel(AppUtils.localize("OK"));
					dialog.show();
				}
			}
		}
	}

	/**
	 * Re-checks the selection and its AppSetting mode, so the write happens only when the app-wide
	 * value is the one in effect.
	 */
	private static void applyStopDetection(boolean stopDetection) {
		Activity2 type = Activity2.getSelected();
		if (type != null && type.getStopDetection() == AutoStartChoice.AppSetting) {
			AppUtils.stopDetection = stopDetection;
			AppLog.logFormatted("SettingsActivity switchChanged", "Stop Detection turned %s", type.isStopDetectionEnabled() ? "ON" : "OFF");

			SqlStatement s = new SqlStatement("UPDATE settings SET stopDetection=? WHERE key=1");
			s.bindBoolean(AppUtils.stopDetection);
			s.step();
			s.close();

			NotificationCenter.fire("SettingsStopDetectionChangedNotification");

			// A valid run that is Running or Stopped also gets the new stop detection value. Its
			// stored runTime and stoppedTime are then rewritten from RunStore.getRunTimes, using
			// getDistance for runTime and getOffset for stoppedTime. A null summary leaves both
			// columns as they were.
			int runId = RunModel.getRunId();
			if (RunStore.isValidRunId(runId)) {
				RunState state = RunModel.getRunState();
				if (state == RunState.Running || state == RunState.Stopped) {
					RunStore.updateStopDetection(type.isStopDetectionEnabled(), runId);
					RunStore.DistanceSummary v = RunStore.getRunTimes(runId);
					if (v != null) {
						s = new SqlStatement("UPDATE run SET runTime=?, stoppedTime=? WHERE runID=?");
						s.bindDouble(v.getDistance());
						s.bindDouble(v.getOffset());
						s.bindInt(runId);
						s.step();
						s.close();
					}
				}
			}
		}
	}

	/**
	 * Checked in order: feature availability (upgrade screen), step counter hardware (requirement
	 * message), then activity override (override message). Each refusal puts the switch back to
	 * the activity's effective value; only the last case writes useSteps and updates the active
	 * run.
	 */
	static void toggleUseSteps(ToggleCheckBox button, Context context) {
		Activity2 type = Activity2.getSelected();
		if (type != null) {
			if (!FeatureGate.isAvailable(Feature.Pedometer)) {
				button.setOnWithFlag(type.isUseStepsEnabled(), true);
				showUpgrade(Feature.Pedometer, context);
			} else if (!StepCounter.hasStepCounter()) {
				button.setOnWithFlag(type.isUseStepsEnabled(), true);
				AppAlertDialog dialog = new AppAlertDialog(context);
				dialog.setTitle(AppUtils.localize("SettingsUseSteps"));
				dialog.setMessage(AppUtils.localize("RequirementPedometerStepCounting"));
				dialog.setPositiveLabel(AppUtils.localize("OK"));
				dialog.show();
			} else {
				if (type.getUseSteps() == DefaultYesNoSetting.AppSetting) {
					AppUtils.useSteps = button.isOn();
					SqlStatement s = new SqlStatement("UPDATE settings SET useSteps=? WHERE key=1");
					s.bindBoolean(AppUtils.useSteps);
					s.step();
					s.close();
					refreshUseSteps();
				} else {
					button.setOnWithFlag(type.isUseStepsEnabled(), true);
					AppAlertDialog dialog = new AppAlertDialog(context);
					dialog.setTitle(AppUtils.localize("SettingsUseSteps"));
					dialog.setMessage(AppUtils.localize("SettingsOverrideMessage"));
					dialog.setPositiveLabel(AppUtils.localize("OK"));
					dialog.show();
				}
			}
		}
	}

	static void toggleUseIndoors(ToggleCheckBox button, String source, Context context) {
		Activity2 type = Activity2.getSelected();
		if (type != null) {
			if (type.getUseIndoorsSetting() == SettingChoice.AppSetting) {
				// isSelectedUseIndoors is read before useIndoors is changed below, so the warning
				// reflects the state before this toggle and shows only if warnings are enabled and
				// it was off.
				if (AppUtils.indoorsWarningEnabled && !Activity2.isSelectedUseIndoors()) {
					AppAlertDialog dialog = new AppAlertDialog(context);
					dialog.setTitle(AppUtils.localize("SettingsUseIndoors"));
					dialog.setMessage(AppUtils.localize("SettingsUseIndoorsWarningMessage"));
					dialog.setPositiveLabel(AppUtils.localize("OK"));
					dialog.show();
				}

				AppUtils.useIndoors = button.isOn();
				SqlStatement s = new SqlStatement("UPDATE settings SET useIndoors=? WHERE key=1");
				s.bindBoolean(AppUtils.useIndoors);
				s.step();
				s.close();

				refreshUseIndoors();
			} else {
				button.setOnWithFlag(type.getUseIndoors(), true);
				AppAlertDialog dialog = new AppAlertDialog(context);
				dialog.setTitle(AppUtils.localize("SettingsUseIndoors"));
				dialog.setMessage(AppUtils.localize("SettingsOverrideMessage"));
				dialog.setPositiveLabel(AppUtils.localize("OK"));
				dialog.show();
			}
		}
	}

	/**
	 * Same three checks as toggleUseSteps. After a successful change the step-distance warning is
	 * shown only when the switch was turned on.
	 */
	static void toggleUseStepDistance(ToggleCheckBox button, Context context) {
		Activity2 type = Activity2.getSelected();
		if (type != null) {
			if (!FeatureGate.isAvailable(Feature.Pedometer)) {
				button.setOnWithFlag(type.isUseStepDistanceEnabled(), true);
				showUpgrade(Feature.Pedometer, context);
			} else if (!StepCounter.hasStepCounter()) {
				button.setOnWithFlag(type.isUseStepDistanceEnabled(), true);
				AppAlertDialog dialog = new AppAlertDialog(context);
				dialog.setTitle(AppUtils.localize("SettingsUseSteps"));
				dialog.setMessage(AppUtils.localize("RequirementPedometerStepCounting"));
				dialog.setPositiveLabel(AppUtils.localize("OK"));
				dialog.show();
			} else {
				if (type.getUseStepDistance() == SettingOption.AppSetting) {
					AppUtils.useStepDistance = button.isOn();
					SqlStatement s = new SqlStatement("UPDATE settings SET useStepDistance=? WHERE key=1");
					s.bindBoolean(AppUtils.useStepDistance);
					s.step();
					s.close();
					refreshUseStepDistance();

					if (button.isOn()) {
						AppAlertDialog dialog = new AppAlertDialog(context);
						dialog.setTitle(AppUtils.localize("SettingsUseStepDistance"));
						dialog.setMessage(AppUtils.localize("SettingsDistanceFromStepsWarningMessage"));
						dialog.setPositiveLabel(AppUtils.localize("OK"));
						dialog.show();
					}
				} else {
					button.setOnWithFlag(type.isUseStepDistanceEnabled(), true);
					AppAlertDialog dialog = new AppAlertDialog(context);
					dialog.setTitle(AppUtils.localize("SettingsUseStepDistance"));
					dialog.setMessage(AppUtils.localize("SettingsOverrideMessage"));
					dialog.setPositiveLabel(AppUtils.localize("OK"));
					dialog.show();
				}
			}
		}
	}

	/**
	 * Only a run that is Running or Stopped is updated, and the mask limits the write to the
	 * UseSteps field. Caches for that run are invalidated so later reads see the new value. The
	 * notification fires whether or not a run was updated.
	 */
	static void refreshUseSteps() {
		RunState state = RunModel.getRunState();
		if (state == RunState.Running || state == RunState.Stopped) {
			Activity2 type = Activity2.getSelected();
			int runId = RunModel.getRunId();
			RunUpdate mask = RunUpdate.fromProperty(RunField.UseSteps);
			RunStore run = new RunStore();
			run.setUseSteps(type.isUseStepsEnabled());
			run.writeFieldUpdates(runId, mask);
			RunStore.invalidateRunCaches(runId);
		}

		NotificationCenter.fire("SettingsUseStepsChangedNotification");
	}

	/**
	 * Same pattern as refreshUseSteps, but only the UseStepDistance field is written, from the
	 * selected activity's effective value.
	 */
	static void refreshUseStepDistance() {
		RunState state = RunModel.getRunState();
		if (state == RunState.Running || state == RunState.Stopped) {
			Activity2 type = Activity2.getSelected();
			int runId = RunModel.getRunId();
			RunUpdate mask = RunUpdate.fromProperty(RunField.UseStepDistance);
			RunStore run = new RunStore();
			run.setUseStepDistance(type.isUseStepDistanceEnabled());
			run.writeFieldUpdates(runId, mask);
			RunStore.invalidateRunCaches(runId);
		}

		NotificationCenter.fire("SettingsUseStepDistanceChangedNotification");
	}

	/**
	 * Writes StepCounter's configured average as the run's stride length, touching only the
	 * StepLength field. It fires the same notification name as refreshUseSteps.
	 */
	static void refreshStepLength() {
		RunState state = RunModel.getRunState();
		if (state == RunState.Running || state == RunState.Stopped) {
			int runId = RunModel.getRunId();
			RunUpdate mask = RunUpdate.fromProperty(RunField.StepLength);
			RunStore run = new RunStore();
			run.setStrideLength(StepCounter.getConfiguredAverageSpeed());
			run.writeFieldUpdates(runId, mask);
			RunStore.invalidateRunCaches(runId);
		}

		NotificationCenter.fire("SettingsUseStepsChangedNotification");
	}

	/**
	 * Opens the upgrade screen modally for the given feature with dismissal kind "back". The gated
	 * rows and toggles use it when their feature is missing.
	 */
	private static void showUpgrade(Feature feature, Context context) {
		UpgradeActivity.UpgradeArgs intent = new UpgradeActivity.UpgradeArgs();
		intent.setFeatureId(feature);
		intent.setDismissalKind("back");
		intent.setModal(true);
		intent.launch(context);
	}

	/**
	 * Copies the selected activity's effective indoors value into a Running or Stopped run, then
	 * invalidates that run's caches; the notification always fires.
	 */
	private static void refreshUseIndoors() {
		RunState state = RunModel.getRunState();
		if (state == RunState.Running || state == RunState.Stopped) {
			Activity2 type = Activity2.getSelected();
			int runId = RunModel.getRunId();
			RunStore.updateUseIndoors(type.getUseIndoors(), runId);
			RunStore.invalidateRunCaches(runId);
		}

		NotificationCenter.fire("SettingsUseIndoorsChangedNotification");
	}

	@Override
	void onContentReady() {
		super.onContentReady();
		getListView().setStyle(TableView.TableStyle.Grouped);
		setTitle(AppUtils.localize("TabSettings"));
		// Availability is captured once here; the fields are not assigned anywhere else in this
		// class, so bindItem and onItemUpdated keep using these values until the screen is created
		// again.
		hasBikes = FeatureGate.isAvailable(Feature.Bikes);
		hasShoes = FeatureGate.isAvailable(Feature.Shoes);
		hasAnnouncements = FeatureGate.isAvailable(Feature.Announcements);
		hasRemoteControl = FeatureGate.isAvailable(Feature.RemoteControl);
		hasVoices = FeatureGate.isAvailable(Feature.Voices);
		hasCalendarSync = FeatureGate.isAvailable(Feature.CalendarSync);
		hasTwitter = FeatureGate.isAvailable(Feature.Twitter);
		hasEmailUpdates = FeatureGate.isAvailable(Feature.EmailUpdates);
		hasStrava = FeatureGate.isAvailable(Feature.Strava);
		hasMyFitnessPal = FeatureGate.isAvailable(Feature.MyFitnessPal);
		hasStopDetection = FeatureGate.isAvailable(Feature.StopDetection);
		hasPedometer = FeatureGate.isAvailable(Feature.Pedometer);
		// The notify row counts as available either when AnnouncementNotifier reports a target or
		// when the Notify feature is available.
		hasNotify = AnnouncementNotifier.isTarget() || FeatureGate.isAvailable(Feature.Notify);
		hasHealth = FeatureGate.isAvailable(Feature.Health);
		hasCompetitors = FeatureGate.isAvailable(Feature.Competitors);
		hasBarometricAltimeter = FeatureGate.isAvailable(Feature.BarometricAltimeter);
		// A weight change only alters row 14's detail text, so a reload is enough. Friends
		// notifications can change whether row 31 exists, so the table is rebuilt first.
		notificationListener = new ValueSink() {
			@Override
			public void put(String name, Object value) {
				switch (name) {
					case "SettingsWeightChangedNotification":
						reloadTable();
						break;
					case "FriendsListFriendsNotification":
					case "FriendsUpdateUserNotification":
						buildTable();
						reloadTable();
				}

			}
		};
		// The same listener instance is subscribed to all three names so onDestroy can remove it
		// with one unsubscribeAll call.
		NotificationCenter.subscribe("SettingsWeightChangedNotification", notificationListener);
		NotificationCenter.subscribe("FriendsListFriendsNotification", notificationListener);
		NotificationCenter.subscribe("FriendsUpdateUserNotification", notificationListener);
	}

	@Override
	TableCell bindItem(int section, int row, TableCell content) {
		int key = rowTable.findIdByPair(section, row);
		// Only when no cell is passed in is a new one made, styled by key: Value1 for rows with a
		// value on the right, Subtitle for the altimeter row, Default for the rest. A passed-in
		// cell keeps the style it already has.
		if (content == null) {
			TableCell.CellStyle cellStyle;
			switch (key) {
				case 0:
				case 1:
				case 7:
				case 8:
				case 9:
				case 10:
				case 13:
				case 14:
				case 15:
				case 16:
				case 17:
				case 18:
				case 33:
				case 34:
					cellStyle = TableCell.CellStyle.Value1;
					break;
				case 32:
					cellStyle = TableCell.CellStyle.Subtitle;
					break;
				default:
					cellStyle = TableCell.CellStyle.Default;
			}

			content = new TableCell(getActivityContext());
			content.setStyle(cellStyle);
			// New cells start unselectable. Rows that open a dialog or screen switch to Blue
			// selection below.
			content.setSelectionStyle(TableCell.SelectionStyle.None);
		}

		content.setText(rowTable.textAt(section, row));
		// The state-based colour is applied first, so the applyTextColor calls for unavailable
		// features come after it.
		content.applyTextColorForState();
		switch (key) {
			case 2:
				if (!hasStopDetection) {
					content.applyTextColor();
				}

				// The switch starts at the selected activity's effective value. The listener hands
				// off to the static toggle, which may put the switch back, and then returns true.
				content.createAccessory(Activity2.isSelectedStopDetection(), new ToggleCheckBox.CheckedChangeListener() {
					@Override
					boolean onCheckedChange(ToggleCheckBox toggle, boolean isOn) {
						SettingsActivity.toggleStopDetection(toggle, getActivityContext());
						return true;
					}
				});
				break;
			case 3:
				content.createAccessory(Activity2.isSelectedUseIndoors(), new ToggleCheckBox.CheckedChangeListener() {
					@Override
					boolean onCheckedChange(ToggleCheckBox toggle, boolean isOn) {
						SettingsActivity.toggleUseIndoors(toggle, "SettingsActivity", getActivityContext());
						return true;
					}
				});
				break;
			case 4:
				// Inverted on purpose: the switch shows internet access, and toggleOffline stores
				// offline as !isOn().
				content.createAccessory(!Activity2.isSelectedOfflineEnabled(), new ToggleCheckBox.CheckedChangeListener() {
					@Override
					boolean onCheckedChange(ToggleCheckBox toggle, boolean isOn) {
						SettingsActivity.toggleOffline(toggle, getActivityContext());
						return true;
					}
				});
				break;
			case 5:
				if (!hasPedometer) {
					content.applyTextColor();
				}

				content.createAccessory(Activity2.isSelectedUseSteps(), new ToggleCheckBox.CheckedChangeListener() {
					@Override
					boolean onCheckedChange(ToggleCheckBox toggle, boolean isOn) {
						SettingsActivity.toggleUseSteps(toggle, getActivityContext());
						return true;
					}
				});
				break;
			case 6:
				if (!hasPedometer) {
					content.applyTextColor();
				}

				content.createAccessory(Activity2.isSelectedUseStepDistance(), new ToggleCheckBox.CheckedChangeListener() {
					@Override
					boolean onCheckedChange(ToggleCheckBox toggle, boolean isOn) {
						SettingsActivity.toggleUseStepDistance(toggle, getActivityContext());
						return true;
					}
				});
				break;
			case 7:
				if (!hasPedometer) {
					content.applyTextColor();
				}

				content.setDetailText(runStepMeasureOptions.getTextByKey(getRunStepMeasure().getValue()));
				content.setSelectionStyle(TableCell.SelectionStyle.Blue);
				content.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
				break;
			case 8:
				if (!hasPedometer) {
					content.applyTextColor();
				}

				// A result of -1.0 from getRunStepLength, when nothing is selected, goes straight
				// to formatStrideLength.
				content.setDetailText(AppUtils.formatStrideLength(AppUtils.distanceMeasure, getRunStepLength(), true));
				// The same mode test as canSelectItem: an automatic length shows no disclosure
				// arrow and cannot be highlighted.
				if (getRunStepMeasure() == CalibrationMode.Automatic) {
					content.setAccessoryType(TableCell.AccessoryType.None);
					content.setSelectionStyle(TableCell.SelectionStyle.None);
				} else {
					content.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
					content.setSelectionStyle(TableCell.SelectionStyle.Blue);
				}
				break;
			case 9:
				if (!hasPedometer) {
					content.applyTextColor();
				}

				content.setDetailText(walkStepMeasureOptions.getTextByKey(getWalkStepMeasure().getValue()));
				content.setSelectionStyle(TableCell.SelectionStyle.Blue);
				content.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
				break;
			case 10:
				if (!hasPedometer) {
					content.applyTextColor();
				}

				content.setDetailText(AppUtils.formatStrideLength(AppUtils.distanceMeasure, getWalkStepLength(), true));
				if (getWalkStepMeasure() == CalibrationMode.Automatic) {
					content.setAccessoryType(TableCell.AccessoryType.None);
					content.setSelectionStyle(TableCell.SelectionStyle.None);
				} else {
					content.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
					content.setSelectionStyle(TableCell.SelectionStyle.Blue);
				}
				break;
			case 11:
				content.setSelectionStyle(TableCell.SelectionStyle.Blue);
				content.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
				if (!hasAnnouncements) {
					content.applyTextColor();
				}
				break;
			case 12:
				content.setSelectionStyle(TableCell.SelectionStyle.Blue);
				content.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
				if (!hasRemoteControl) {
					content.applyTextColor();
				}
				break;
			case 13:
				content.setSelectionStyle(TableCell.SelectionStyle.Blue);
				content.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
				// The current unit's code picks the matching label from distanceMeasureOptions.
				content.setDetailText(distanceMeasureOptions.getTextByKey(AppUtils.distanceMeasure.getCode()));
				break;
			case 14:
				content.setSelectionStyle(TableCell.SelectionStyle.Blue);
				content.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
				double weight = AppUtils.getWeight();
				// Weight is shown as the number plus the pounds or kilograms abbreviation, chosen
				// by weightUnit.
				String units = AppUtils.localize(AppUtils.weightUnit == WeightUnit.Pounds ? "SettingsPoundsAbbrev" : "SettingsKilogramsAbbrev");
				content.setDetailText(AppUtils.format("%s %s", AppUtils.formatNumber(weight), units));
				break;
			case 15:
				content.setSelectionStyle(TableCell.SelectionStyle.Blue);
				content.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
				content.setDetailText(AppUtils.formatNumber(AppUtils.getAge()));
				break;
			case 16:
				content.setSelectionStyle(TableCell.SelectionStyle.Blue);
				content.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
				content.setDetailText(sexOptions.getTextByKey(AppUtils.sex.getCode()));
				break;
			case 17:
				content.setSelectionStyle(TableCell.SelectionStyle.Blue);
				content.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
				// Maps the boolean to the 1/0 keys used when the energy options were built.
				content.setDetailText(energyOptions.getTextByKey(AppUtils.useCalories ? 1 : 0));
				break;
			case 18:
				content.setSelectionStyle(TableCell.SelectionStyle.Blue);
				content.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
				content.setDetailText(temperatureOptions.getTextByKey(AppUtils.useCelsius ? 1 : 0));
				break;
			case 19:
				content.setSelectionStyle(TableCell.SelectionStyle.Blue);
				content.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
				break;
			case 20:
				content.setSelectionStyle(TableCell.SelectionStyle.Blue);
				content.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
				break;
			case 21:
				content.setSelectionStyle(TableCell.SelectionStyle.Blue);
				content.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
				break;
			case 22:
				content.setSelectionStyle(TableCell.SelectionStyle.Blue);
				content.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
				if (!hasCalendarSync) {
					content.applyTextColor();
				}
				break;
			case 23:
				content.setSelectionStyle(TableCell.SelectionStyle.Blue);
				content.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
				if (!hasNotify) {
					content.applyTextColor();
				}
				break;
			case 24:
				content.setSelectionStyle(TableCell.SelectionStyle.Blue);
				content.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
				if (!hasHealth) {
					content.applyTextColor();
				}
				break;
			case 25:
				content.setSelectionStyle(TableCell.SelectionStyle.Blue);
				content.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
				if (!hasCompetitors) {
					content.applyTextColor();
				}
				break;
			case 0:
				// Shows the name of the selected bike, or the default one, looked up by id.
				content.setDetailText(BikeStore.getName(BikeStore.getSelectedIdOrDefault()));
				content.setSelectionStyle(TableCell.SelectionStyle.Blue);
				content.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
				if (!hasBikes) {
					content.applyTextColor();
				}
				break;
			case 1:
				content.setDetailText(Shoes.getNameById(Shoes.getEffectiveSelectedId()));
				content.setSelectionStyle(TableCell.SelectionStyle.Blue);
				content.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
				if (!hasShoes) {
					content.applyTextColor();
				}
				break;
			case 26:
				content.setSelectionStyle(TableCell.SelectionStyle.Blue);
				content.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
				if (!hasStrava) {
					content.applyTextColor();
				}
				break;
			case 27:
				content.setSelectionStyle(TableCell.SelectionStyle.Blue);
				content.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
				if (!hasMyFitnessPal) {
					content.applyTextColor();
				}
				break;
			case 28:
				content.setSelectionStyle(TableCell.SelectionStyle.Blue);
				content.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
				if (!hasEmailUpdates) {
					content.applyTextColor();
				}
				break;
			case 29:
				content.setSelectionStyle(TableCell.SelectionStyle.Blue);
				content.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
				if (!hasTwitter) {
					content.applyTextColor();
				}
				break;
			case 31:
				content.setSelectionStyle(TableCell.SelectionStyle.Blue);
				content.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
				break;
			case 32:
				boolean available = BarometricAltimeter.isAvailable();
				// The switch works only when the feature is available and the sensor reports it is
				// present. If the sensor is missing, the detail text says so whatever the feature
				// state.
				boolean enableControl = hasBarometricAltimeter && available;
				if (!enableControl) {
					content.applyTextColor();
				}

				if (!available) {
					content.setDetailText(AppUtils.localize("CalendarSettingsAvailabilityUnavailable"));
				}

				final boolean altimeterEnabled = enableControl;
				// The switch shows on only if the control works and the stored setting is true.
				boolean altimeterOn = enableControl && AppUtils.barometricAltimeter;
				content.createAccessory(altimeterOn, new ToggleCheckBox.CheckedChangeListener() {
					@Override
					boolean onCheckedChange(ToggleCheckBox toggle, boolean requested) {
						// The requested value is combined with altimeterEnabled, so it can never
						// be stored as on while the control is disabled. It is written only when
						// it differs from the global value, using the cached statement, which is
						// reset and deactivated instead of closed.
						boolean enabled = altimeterEnabled && requested;
						if (enabled != AppUtils.barometricAltimeter) {
							AppUtils.barometricAltimeter = enabled;
							SqlStatement s = SqlStatement.getCached("UPDATE settings SET barometricAltimeter=? WHERE key=1");
							s.bindBoolean(AppUtils.barometricAltimeter);
							s.step();
							s.resetAndDeactivate();
						}

						boolean current = AppUtils.barometricAltimeter;
						// If the stored value differs from the request, the switch is put back to
						// match it. An attempt to turn it on is then explained: a missing sensor
						// takes precedence over a missing feature. Example: sensor present,
						// feature missing, user turns it on, enabled is false and the switch goes
						// back off, then the upgrade screen opens.
						if (current != requested) {
							toggle.setOnWithFlag(current, true);
							if (requested) {
								if (!available) {
									AppAlertDialog dialog = new AppAlertDialog(getActivityContext());
									dialog.setTitle(AppUtils.localize("SettingsBarometricAltimeter"));
									dialog.setMessage(AppUtils.localize("CalendarSettingsAvailabilityUnavailable"));
									dialog.setPositiveLabel(AppUtils.localize("OK"));
									dialog.show();
								} else if (!hasBarometricAltimeter) {
									showUpgrade(Feature.BarometricAltimeter, getActivityContext());
								}
							}
						}

						return true;
					}
				});
				break;
			case 33:
				content.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
				// The stored official distance is formatted in the current distance unit.
				content.setDetailText(AppUtils.formatDistance(AppUtils.distanceMeasure, AppUtils.newRouteOfficialDistance, false, true, true));
				break;
			case 34:
				content.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
				content.setDetailText(TimeFormat.formatDuration(AppUtils.newRouteOfficialTime, true));
				break;
			case 35:
				content.setSelectionStyle(TableCell.SelectionStyle.Blue);
				content.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
		}

		return content;
	}

	@Override
	void onItemUpdated(final int section, final int row, TableCell content) {
		int key = rowTable.findIdByPair(section, row);
		switch (key) {
			case 19:
				new StopwatchSettingsActivity.ShowPagesIntent().launch(getActivityContext());
				break;
			case 20:
				MapSettingsActivity.MapSettingsIntent mapIntent = new MapSettingsActivity.MapSettingsIntent();
				mapIntent.setModal(true);
				mapIntent.launch(getActivityContext());
				break;
			case 21:
				GraphsSettingsActivity.GraphsSettingsRoute graphIntent = new GraphsSettingsActivity.GraphsSettingsRoute();
				graphIntent.setModal(true);
				graphIntent.launch(getActivityContext());
				break;
			case 22:
				if (hasCalendarSync) {
					CalendarSettingsActivity.CalendarSettingsIntent calendarIntent = new CalendarSettingsActivity.CalendarSettingsIntent();
					calendarIntent.setModal(true);
					calendarIntent.launch(getActivityContext());
				} else {
					showUpgrade(Feature.CalendarSync, getActivityContext());
				}
				break;
			case 23:
				if (hasNotify) {
					NotifySettingsActivity.NotifySettingsLauncher notifyIntent = new NotifySettingsActivity.NotifySettingsLauncher();
					notifyIntent.setModal(true);
					notifyIntent.launch(getActivityContext());
				} else {
					showUpgrade(Feature.Notify, getActivityContext());
				}
				break;
			case 24:
				if (!hasHealth) {
					showUpgrade(Feature.Health, getActivityContext());
				}
				break;
			case 25:
				if (hasCompetitors) {
					CompetitorsTabActivity.CompetitorsTabIntent competitorsIntent = new CompetitorsTabActivity.CompetitorsTabIntent();
					competitorsIntent.setModal(true);
					competitorsIntent.launch(getActivityContext());
				} else {
					showUpgrade(Feature.Competitors, getActivityContext());
				}
				break;
			case 7:
				// The Pedometer gate is checked first, then the activity override. Choosing a mode
				// rebuilds and reloads the table, because the length row's value, arrow and
				// selectability all depend on the mode.
				if (hasPedometer) {
					if (isRunStepMeasureManaged()) {
						AppAlertDialog dialog = new AppAlertDialog(getActivityContext());
						dialog.setTitle(AppUtils.localize("SettingsRunStepMeasure"));
						dialog.setMessage(AppUtils.localize("SettingsOverrideMessage"));
						dialog.setPositiveLabel(AppUtils.localize("OK"));
						dialog.show();
					} else {
						ChoiceDialog2 selector2 = new ChoiceDialog2(getActivityContext());
						selector2.setTitle(AppUtils.localize("SettingsRunStepMeasure"));
						selector2.addItems(runStepMeasureOptions);
						selector2.setListener(new ChoiceDialog2.ChoiceDialogListener() {
							@Override
							void onChoiceSelected(int choice) {
								SettingsActivity.setRunStrideMeasure(CalibrationMode.fromValue(choice));
								buildTable();
								reloadTable();
							}

							@Override
							Integer getSelectedChoice() {
								return getRunStepMeasure().getValue();
							}
						});
						selector2.show();
					}
				} else {
					showUpgrade(Feature.Pedometer, getActivityContext());
				}
				break;
			case 8:
				if (hasPedometer) {
					if (isRunStepMeasureManaged()) {
						AppAlertDialog dialog = new AppAlertDialog(getActivityContext());
						dialog.setTitle(AppUtils.localize("SettingsRunStepLength"));
						dialog.setMessage(AppUtils.localize("SettingsOverrideMessage"));
						dialog.setPositiveLabel(AppUtils.localize("OK"));
						dialog.show();
					} else {
						DistanceInputDialog d1 = new DistanceInputDialog(getActivityContext());
						d1.setTitle(AppUtils.localize("SettingsRunStepLength"));
						d1.setLeftPlaces(1);
						d1.setRightPlaces(3);
						d1.setListener(new DistanceInputDialog.ValueListener() {
							@Override
							void onValueSet(DistanceInputDialog picker, boolean confirmed) {
								if (confirmed) {
									// The picker works in display units. Dividing by the
									// conversion of 1.0 undoes it: if convertLength turned 1.0
									// into 2.0, a picker value of 1.5 would be stored as 0.75.
									// Only the tapped row is reloaded.
									SettingsActivity.setRunStrideLength(picker.getValue2() / AppUtils.convertLength(AppUtils.distanceMeasure, 1.0));
									TableView.reloadRow(getListView(), section, row);
								}

							}

							@Override
							void onShowing(DistanceInputDialog picker) {
								// The picker starts at the current length in display units, with
								// any value failing isValidValue (such as -1.0 with no selection)
								// shown as 0.0.
								double averageSpeed = getRunStepLength();
								if (!AppUtils.isValidValue(averageSpeed)) {
									averageSpeed = 0.0;
								}

								picker.setValue2(AppUtils.convertLength(AppUtils.distanceMeasure, averageSpeed));
							}
						});
						d1.show();
					}
				} else {
					showUpgrade(Feature.Pedometer, getActivityContext());
				}
				break;
			case 9:
				if (hasPedometer) {
					if (isWalkStepMeasureManaged()) {
						AppAlertDialog dialog = new AppAlertDialog(getActivityContext());
						dialog.setTitle(AppUtils.localize("SettingsWalkStepMeasure"));
						dialog.setMessage(AppUtils.localize("SettingsOverrideMessage"));
						dialog.setPositiveLabel(AppUtils.localize("OK"));
						dialog.show();
					} else {
						ChoiceDialog2 s2 = new ChoiceDialog2(getActivityContext());
						s2.setTitle(AppUtils.localize("SettingsWalkStepMeasure"));
						s2.addItems(walkStepMeasureOptions);
						s2.setListener(new ChoiceDialog2.ChoiceDialogListener() {
							@Override
							void onChoiceSelected(int choice) {
								// The same flow as the run mode dialog, but for the walking stride
								// mode.
								SettingsActivity.setWalkStrideMeasure(CalibrationMode.fromValue(choice));
								buildTable();
								reloadTable();
							}

							@Override
							Integer getSelectedChoice() {
								return getWalkStepMeasure().getValue();
							}
						});
						s2.show();
					}
				} else {
					showUpgrade(Feature.Pedometer, getActivityContext());
				}
				break;
			case 10:
				if (hasPedometer) {
					if (isWalkStepMeasureManaged()) {
						AppAlertDialog dialog = new AppAlertDialog(getActivityContext());
						dialog.setTitle(AppUtils.localize("SettingsWalkStepLength"));
						dialog.setMessage(AppUtils.localize("SettingsOverrideMessage"));
						dialog.setPositiveLabel(AppUtils.localize("OK"));
						dialog.show();
					} else {
						DistanceInputDialog d2 = new DistanceInputDialog(getActivityContext());
						d2.setTitle(AppUtils.localize("SettingsWalkStepLength"));
						d2.setLeftPlaces(1);
						d2.setRightPlaces(3);
						d2.setListener(new DistanceInputDialog.ValueListener() {
							@Override
							void onValueSet(DistanceInputDialog picker, boolean confirmed) {
								if (confirmed) {
									// The same unit round trip as the run stride length, stored
									// through setWalkStrideLength.
									SettingsActivity.setWalkStrideLength(picker.getValue2() / AppUtils.convertLength(AppUtils.distanceMeasure, 1.0));
									TableView.reloadRow(getListView(), section, row);
								}

							}

							@Override
							void onShowing(DistanceInputDialog picker) {
								double average_speed = getWalkStepLength();
								if (!AppUtils.isValidValue(average_speed)) {
									average_speed = 0.0;
								}

								picker.setValue2(AppUtils.convertLength(AppUtils.distanceMeasure, average_speed));
							}
						});
						d2.show();
					}
				} else {
					showUpgrade(Feature.Pedometer, getActivityContext());
				}
				break;
			case 13:
				ChoiceDialog2 selector = new ChoiceDialog2(getActivityContext());
				selector.setTitle(AppUtils.localize("SettingsAppDistanceMeasure"));
				selector.addItems(distanceMeasureOptions);
				selector.setListener(new ChoiceDialog2.ChoiceDialogListener() {
					@Override
					void onChoiceSelected(int choice) {
						// Stores the chosen unit code both in memory and in the settings row. The
						// table is rebuilt because distance and stride texts on several rows
						// depend on the unit.
						AppUtils.distanceMeasure = DistanceUnit2.fromCode(choice);
						SqlStatement statement = new SqlStatement("UPDATE settings SET appDistanceMeasure=? WHERE key=1");
						statement.bindInt(choice);
						statement.step();
						statement.close();
						NotificationCenter.fire("SettingsAppDistanceMeasureChangedNotification");
						buildTable();
						reloadTable();
					}

					@Override
					Integer getSelectedChoice() {
						return AppUtils.distanceMeasure.getCode();
					}
				});
				selector.show();
				break;
			case 14:
				SettingsWeightActivity.WeightRoute weightIntent = new SettingsWeightActivity.WeightRoute();
				weightIntent.setModal(true);
				weightIntent.launch(getActivityContext());
				// An analytics event is logged when the weight screen opens.
				Analytics.logEvent("ab_weight_settings");
				break;
			case 15:
				DateTimePickerDialog d = new DateTimePickerDialog(getActivityContext());
				d.setDateOnly(true);
				d.setTitle(AppUtils.localize("SettingsBirthday"));
				d.setCallback(new DateTimePickerDialog.DateTimeCallback() {
					@Override
					void onBeforeShow(DateTimePickerDialog picker) {
						// The picker starts at the stored birthday, or at the current time when
						// none is set.
						TimePoint physical = AppUtils.birthday;
						if(physical == null) {
							physical = TimePoint.now();
						}
						picker.setDateTime(physical);
					}

					@Override
					void onClosed(DateTimePickerDialog picker, boolean confirmed) {
						if (confirmed) {
							if (AppUtils.birthday != null && !confirmed) {
								return;
							}

							// After setting the birthday, zones are refreshed and the new age is
							// written into a Running or Stopped run with that run's caches
							// invalidated. The age notification is then fired and the age row
							// reloaded.
							AppUtils.setBirthday(picker.getDateTime());
							ActivityZoneSet.refreshAll();
							RunState state = RunModel.getRunState();
							if (state == RunState.Running || state == RunState.Stopped) {
								RunUpdate c = RunUpdate.fromProperty(RunField.Age);
								RunStore w = new RunStore();
								w.setAge(AppUtils.getAge());
								w.writeFieldUpdates(RunModel.getRunId(), c);
								RunStore.invalidateRunCaches(RunModel.getRunId());
							}

							NotificationCenter.fire("SettingsAgeChangedNotification");
							TableView.reloadRow(getListView(), section, row);
						}
					}
				});
				d.show();
				break;
			case 16:
				ChoiceDialog2 selector1 = new ChoiceDialog2(getActivityContext());
				selector1.setTitle(AppUtils.localize("Sex"));
				selector1.addItems(sexOptions);
				selector1.setListener(new ChoiceDialog2.ChoiceDialogListener() {
					@Override
					Integer getSelectedChoice() {
						return AppUtils.sex.getCode();
					}

					@Override
					void onChoiceSelected(int choice) {
						// Sets the sex, refreshes zones, and writes the Sex field into a Running
						// or Stopped run. It then rebuilds the table so row 16's label is current.
						AppUtils.setSex(Gender.fromCode(choice));
						ActivityZoneSet.refreshAll();
						RunState state = RunModel.getRunState();
						if (state == RunState.Running || state == RunState.Stopped) {
							RunUpdate c = RunUpdate.fromProperty(RunField.Sex);
							RunStore w = new RunStore();
							w.setSex(AppUtils.sex);
							w.writeFieldUpdates(RunModel.getRunId(), c);
						}

						buildTable();
						reloadTable();
					}
				});
				selector1.show();
				break;
			case 17:
				ChoiceDialog2 selector2 = new ChoiceDialog2(getActivityContext());
				selector2.setTitle(AppUtils.localize("SettingsAppEnergyBurn"));
				selector2.addItems(energyOptions);
				selector2.setListener(new ChoiceDialog2.ChoiceDialogListener() {
					@Override
					void onChoiceSelected(int choice) {
						// Any non-zero choice means calories, matching the 1/0 keys in
						// energyOptions.
						AppUtils.useCalories = choice != 0;
						SqlStatement statement = new SqlStatement("UPDATE settings SET appUseCalories=? WHERE key=1");
						statement.bindBoolean(AppUtils.useCalories);
						statement.step();
						statement.close();
						NotificationCenter.fire("SettingsAppUseCaloriesChangedNotification");
						buildTable();
						reloadTable();
					}

					@Override
					Integer getSelectedChoice() {
						return AppUtils.useCalories ? 1 : 0;
					}
				});
				selector2.show();
				break;
			case 18:
				ChoiceDialog2 selector3 = new ChoiceDialog2(getActivityContext());
				selector3.setTitle(AppUtils.localize("Temperature"));
				selector3.addItems(temperatureOptions);
				selector3.setListener(new ChoiceDialog2.ChoiceDialogListener() {
					@Override
					Integer getSelectedChoice() {
						return AppUtils.useCelsius ? 1 : 0;
					}

					@Override
					void onChoiceSelected(int choice) {
						// Any non-zero choice means Celsius, matching the 1/0 keys in
						// temperatureOptions.
						AppUtils.useCelsius = choice != 0;
						SqlStatement statement = new SqlStatement("UPDATE settings SET appUseCelsius=? WHERE key=1");
						statement.bindBoolean(AppUtils.useCelsius);
						statement.step();
						statement.close();
						NotificationCenter.fire("SettingsTemperatureChangedNotification");
						buildTable();
						reloadTable();
					}
				});
				selector3.show();
				break;
			case 11:
				if (hasAnnouncements) {
					new AnnouncementsActivity.AnnouncementsActivityLink().launch(getActivityContext());
				} else {
					showUpgrade(Feature.Announcements, getActivityContext());
				}
				break;
			case 12:
				if (!hasRemoteControl) {
					showUpgrade(Feature.RemoteControl, getActivityContext());
				}
				break;
			case 33:
				DistanceInputDialog d3 = new DistanceInputDialog(getActivityContext());
				d3.setTitle(AppUtils.localize("RouteOfficialDistance"));
				d3.setLeftPlaces(3);
				d3.setRightPlaces(2);
				d3.setListener(new DistanceInputDialog.ValueListener() {
					@Override
					void onValueSet(DistanceInputDialog picker, boolean confirmed) {
						if (confirmed) {
							// Same conversion scheme as the stride dialogs but using
							// convertDistance: the display value is divided by the converted value
							// of 1.0 before storing.
							AppUtils.newRouteOfficialDistance = picker.getValue2() / AppUtils.convertDistance(AppUtils.distanceMeasure, 1.0);
							SqlStatement statement = new SqlStatement("UPDATE settings SET newRouteOfficialDistance=? WHERE key=1");
							statement.bindDouble(AppUtils.newRouteOfficialDistance);
							statement.step();
							statement.close();
							TableView.reloadRow(getListView(), section, row);
						}

					}

					@Override
					void onShowing(DistanceInputDialog picker) {
						picker.setValue2(AppUtils.convertDistance(AppUtils.distanceMeasure, AppUtils.newRouteOfficialDistance));
					}
				});
				d3.show();
				break;
			case 34:
				DurationPickerDialog d4 = new DurationPickerDialog(getActivityContext());
				d4.setTitle(AppUtils.localize("RouteOfficialRunTime"));
				d4.setListener(new DurationPickerDialog.DurationListener() {
					@Override
					void onValueSet(DurationPickerDialog picker, boolean confirmed) {
						if (confirmed) {
							double v = picker.getDuration();
							// A change smaller than 1.0 is ignored, and neither the write nor the
							// reload happens. Example: stored 3600.0 and picked 3600.4 leaves
							// everything as it was.
							if (Math.abs(v - AppUtils.newRouteOfficialTime) >= 1.0) {
								AppUtils.newRouteOfficialTime = v;
								SqlStatement statement = new SqlStatement("UPDATE settings SET newRouteOfficialTime=? WHERE key=1");
								statement.bindDouble(AppUtils.newRouteOfficialTime);
								statement.step();
								statement.close();
								TableView.reloadRow(getListView(), section, row);
							}

						}
					}

					@Override
					void onShowing(DurationPickerDialog picker) {
						picker.setDuration(AppUtils.newRouteOfficialTime);
					}
				});
				d4.show();
				break;
			case 35:
				SettingsAdvancedActivity.SettingsAdvancedActivityLink advancedIntent = new SettingsAdvancedActivity.SettingsAdvancedActivityLink();
				advancedIntent.setModal(true);
				advancedIntent.launch(getActivityContext());
				break;
			case 28:
				if (hasEmailUpdates) {
					EmailUpdatesSettingsActivity.SettingsActivityLauncher emailIntent = new EmailUpdatesSettingsActivity.SettingsActivityLauncher();
					emailIntent.setModal(true);
					emailIntent.launch(getActivityContext());
				} else {
					showUpgrade(Feature.EmailUpdates, getActivityContext());
				}
				break;
			case 0:
				if (hasBikes) {
					BikesTabActivity.BikesTabIntent bikeIntent = new BikesTabActivity.BikesTabIntent();
					bikeIntent.launch(getActivityContext());
				} else {
					showUpgrade(Feature.Bikes, getActivityContext());
				}
				break;
			case 1:
				if (hasShoes) {
					ShoesTabActivity.ShoesTabLauncher shoeIntent = new ShoesTabActivity.ShoesTabLauncher();
					shoeIntent.launch(getActivityContext());
				} else {
					showUpgrade(Feature.Shoes, getActivityContext());
				}
				break;
			case 26:
				if (hasStrava) {
					StravaActivity.StravaActivityKey stravaIntent = new StravaActivity.StravaActivityKey();
					stravaIntent.setModal(true);
					stravaIntent.launch(getActivityContext());
				} else {
					showUpgrade(Feature.Strava, getActivityContext());
				}
				break;
			case 27:
				if (hasMyFitnessPal) {
					MyFitnessPalActivity.MyFitnessPalActivityLauncher mfpIntent = new MyFitnessPalActivity.MyFitnessPalActivityLauncher();
					mfpIntent.setModal(true);
					mfpIntent.launch(getActivityContext());
				} else {
					showUpgrade(Feature.MyFitnessPal, getActivityContext());
				}
				break;
			case 31:
				FriendsSettingsActivity.ActivityRoute friendsIntent = new FriendsSettingsActivity.ActivityRoute();
				friendsIntent.setModal(true);
				friendsIntent.launch(getActivityContext());
		}

	}

	@Override
	int getItemCount() {
		// These adapter hooks read the row table: sizeHint for the item count, the number of rows
		// in a section for getItemType, and the number of sections for getSpanCount.
		return rowTable.sizeHint();
	}

	@Override
	int getItemType(int section) {
		return rowTable.countInMarker(section);
	}

	@Override
	int getSpanCount() {
		return rowTable.markerCount();
	}

	@Override
	int getPosition(int section, int row) {
		// Returns the row key for a (section, row) pair, the same value the bind and tap handlers
		// switch on.
		return rowTable.findIdByPair(section, row);
	}

	@Override
	String getItemSubtitle(int section) {
		// Returns the header value given to startValueMarker for that section, cast to String.
		return (String) rowTable.markerValue(section);
	}

	@Override
	protected void onDestroy() {
		// Unsubscribes before calling super, and clears the field so a second call skips the
		// unsubscribe.
		ValueSink l = notificationListener;
		if (l != null) {
			NotificationCenter.unsubscribeAll(l);
			notificationListener = null;
		}

		super.onDestroy();
	}
}
