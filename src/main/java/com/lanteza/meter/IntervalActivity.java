/*
 * Lets the user edit one interval of a stored workout, chosen by the activity id, workout stage
 * and index carried in the launching intent. onBeforeCreate resolves the workout and the interval
 * and builds the four mode tab labels; createContentView places a tab bar above a grouped list;
 * markStarted builds the row layout and loads the list. Each tap on a row opens an editor dialog
 * or a target screen, writes the change into the shared interval object, persists it through
 * saveInterval and reloads the affected row. Changing the mode tab changes the interval's kind and
 * rebuilds the whole row layout, because the rows shown depend on that kind.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

/**
 * The list adapter hooks it overrides (bindItem, onItemUpdated, getSpanCount and the rest) all
 * look up rows through the same EventLog, so the layout built in buildRows decides what each
 * section/row pair means.
 */
public final class IntervalActivity extends AbstractListFragment {
    /**
     * Tab labels keyed 0 to 3 in the order Distance, Time, Location, Unlimited; createContentView
     * turns each entry into one tab.
     */
    private SortedItemList modeList;
    /**
     * Maps list sections and rows to fixed row ids 0 to 12, which bindItem and onItemUpdated
     * switch on; rebuilt whenever the interval's kind changes.
     */
    private EventLog rows;
    /**
     * Options for the name picker, keyed by WorkoutStepType code; used only when no speech engine
     * is available.
     */
    private SortedItemList typeList;
    /**
     * The workout that owns the interval; saving it and all its intervals is how edits on this
     * screen are persisted.
     */
    private Activity2 workout;
    /**
     * The workout's list for the stage named in the intent; the interval is taken from it by
     * index, and the duplicate row inserts into it.
     */
    private ArrayList<ActivityInterval> intervals;
    /**
     * The interval being edited, read and written in place by every row handler.
     */
    private ActivityInterval interval;

    /**
     * Keys each option by the step type's code so that a picked value can be stored directly as
     * the split index.
     */
    private void addTypeOption(final WorkoutStepType key) {
        typeList.addText(key.getCode(), ActivityInterval.intervalName(key));
    }

    /**
     * Adds all 23 warm-up, cool-down and effort step types, then sorts the list before any picker
     * shows it.
     */
    private void buildTypeList() {
        typeList = SortedItemList.create();
        addTypeOption(WorkoutStepType.WarmUp);
        addTypeOption(WorkoutStepType.WarmUpRide);
        addTypeOption(WorkoutStepType.WarmUpRun);
        addTypeOption(WorkoutStepType.WarmUpWalk);
        addTypeOption(WorkoutStepType.CoolDown);
        addTypeOption(WorkoutStepType.CoolDownRide);
        addTypeOption(WorkoutStepType.CoolDownRun);
        addTypeOption(WorkoutStepType.CoolDownWalk);
        addTypeOption(WorkoutStepType.Slow);
        addTypeOption(WorkoutStepType.Steady);
        addTypeOption(WorkoutStepType.Fast);
        addTypeOption(WorkoutStepType.Run);
        addTypeOption(WorkoutStepType.RunSlow);
        addTypeOption(WorkoutStepType.RunSteady);
        addTypeOption(WorkoutStepType.RunFast);
        addTypeOption(WorkoutStepType.Ride);
        addTypeOption(WorkoutStepType.RideSlow);
        addTypeOption(WorkoutStepType.RideSteady);
        addTypeOption(WorkoutStepType.RideFast);
        addTypeOption(WorkoutStepType.Walk);
        addTypeOption(WorkoutStepType.WalkSlow);
        addTypeOption(WorkoutStepType.WalkSteady);
        addTypeOption(WorkoutStepType.WalkFast);
        typeList.sort();
    }

    /**
     * Sections are opened by startMarker or startValueMarker, and every addKey after it lands in
     * that section, so the call order here fixes row positions.
     */
    private void buildRows() {
        rows = EventLog.create();
        // First section: the name row (id 0) for every kind, plus the kind-specific rows. RunTime
        // adds time (1), Distance adds distance and units (2, 3), Location adds latitude and
        // longitude (4, 5), and Lap adds nothing more.
        rows.startMarker();

        switch (interval.getKind()) {
            case RunTime:
                rows.addKey(0);
                rows.addKey(1);
                break;
            case Distance:
                rows.addKey(0);
                rows.addKey(2);
                rows.addKey(3);
                break;
            case Location:
                rows.addKey(0);
                rows.addKey(4);
                rows.addKey(5);
                break;
            case Lap:
                rows.addKey(0);
                break;
        }

        // The titled targets section exists only when the Targets feature is available; each
        // target row appears only when the workout's type supports that metric.
        if (FeatureGate.isAvailable(Feature.Targets)) {
            rows.startValueMarker(AppUtils.localize("IntervalTargets"));
            if (workout.typeHasCoolDown())
                rows.addKey(6);
            // Speed and pace are exclusive: a speed-based workout gets the speed target row (7),
            // any other gets the pace row (8).
            if (workout.isSpeedBased())
                rows.addKey(7);
            else
                rows.addKey(8);
            if (workout.typeHasWorkout())
                rows.addKey(9);
            if (workout.typeHasSpeed())
                rows.addKey(10);
            if (workout.typeHasStride())
                rows.addKey(11);
        }

        // The last section always holds only the duplicate action (id 12), whatever the kind or
        // feature state.
        rows.startMarker();
        rows.addKey(12);
    }

    /**
     * Writes nothing while the workout's id is not a persisted one, so edits then stay only in
     * memory on the interval object.
     */
    private void saveInterval() {
        if (Activity2.isPersistedId(workout.getActivityId())) {
            workout.save();
            workout.saveAllIntervals();
        }
    }

    /**
     * Inverse of tabIndexToMode for the kinds it returns. Any kind not listed, Lap included, falls
     * to tab 3, so an interval of kind Lap opens on the Unlimited tab.
     */
    private static int modeToTabIndex(final MetricType3 mode) {
        if (mode == MetricType3.RunTime)
            return 1;
        if (mode == MetricType3.Distance)
            return 0;
        if (mode == MetricType3.Location)
            return 2;
        if (mode == MetricType3.None)
            return 3;
        return 3;
    }

    /**
     * Order matters here: the kind is set before the unit default and before buildRows, because
     * buildRows picks rows from the new kind.
     */
    private void onModeTabSelected(final int selectedIndex) {
        final MetricType3 newMode = tabIndexToMode(selectedIndex);
        interval.setKind(newMode);

        // A distance interval with no unit gets one from the workout's setting, Miles for Miles
        // and Kilometers otherwise, so the distance row has a unit to format and edit in.
        if (newMode == MetricType3.Distance && interval.getState() == DistanceUnit.None) {
            if (workout.getDistanceUnit() == DistanceUnit2.Miles)
                interval.setState(DistanceUnit.Miles);
            else
                interval.setState(DistanceUnit.Kilometers);
        }

        // The row layout is rebuilt and the whole list reloaded, not just one row, because the
        // number of rows in the first section changes with the kind.
        saveInterval();
        buildRows();
        TableView.reloadData(getListView());
    }

    /**
     * Passes on the same activity id, stage and index this screen was opened with, so the target
     * screen addresses the same interval; only the sensor type differs per row.
     */
    private void openTargetEditor(final SensorType sensor) {
        final IntervalIntent intent = new IntervalIntent(getIntent());
        final TargetActivity.TargetIntent targetIntent = new TargetActivity.TargetIntent();
        targetIntent.putTargetType(sensor);
        targetIntent.putActivityId(intent.getActivityId());
        targetIntent.putIntervalGroup(intent.getIntervalGroup());
        targetIntent.putIntervalIndex(intent.getIntervalIndex());
        targetIntent.setModal(true);
        targetIntent.launch(IntervalActivity.this);
    }

    /**
     * Tab 0 is Distance, 1 RunTime, 2 Location and 3 Lap, matching the modeList order; any other
     * index yields RunTime.
     */
    private static MetricType3 tabIndexToMode(final int selectedIndex) {
        if (selectedIndex == 1)
            return MetricType3.RunTime;
        if (selectedIndex == 0)
            return MetricType3.Distance;
        if (selectedIndex == 2)
            return MetricType3.Location;
        if (selectedIndex == 3)
            return MetricType3.Lap;
        return MetricType3.RunTime;
    }

    /**
     * Both lists are built here and not in onBeforeCreate; the rows need the interval's kind,
     * which onBeforeCreate has already set.
     */
    @Override
    void markStarted() {
        super.markStarted();
        buildTypeList();
        buildRows();
        TableView.reloadData(getListView());
    }

    /**
     * Runs for every visible row, on new or recycled cells, so every property that any case
     * changes is reset first.
     */
    @Override
    TableCell bindItem(final int section, final int row, TableCell reusableCell) {
        final int id = rows.findIdByPair(section, row);
        // A recycled cell keeps the style it was given when it was created; only a new cell gets
        // Value1.
        final TableCell cell = reusableCell != null ? reusableCell : new TableCell(getActivityContext());

        if (reusableCell == null)
            cell.setStyle(TableCell.CellStyle.Value1);

        // The detail text and the plain font are reset because case 0 may have left bold
        // placeholder text on a cell that is now reused for another row.
        cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
        cell.setDetailText(null);
        cell.applyDetailFont();

        switch (id) {
            case 0:
                cell.setText(AppUtils.localize("IntervalName"));
                // An empty label shows a bold localized placeholder in place of a blank detail.
                if (interval.getSplits().getLabelLength() == 0) {
                    cell.setDetailText(AppUtils.localize("IntervalNewIntervalName"));
                    cell.applyBoldDetailFont();
                } else {
                    cell.setDetailText(interval.getSplits().getLabel());
                }
                break;
            case 1:
                cell.setText(AppUtils.localize("IntervalTime"));
                // The time row shows the value held by getMaxSpeed, formatted as a duration, the
                // same value that the time editor in onItemUpdated reads and writes.
                cell.setDetailText(TimeFormat.formatDuration(interval.getMaxSpeed(), false));
                break;
            case 2: {
                cell.setText(AppUtils.localize("IntervalDistance"));
                // Miles and Kilometers show two decimals and every other unit shows none; the
                // stored distance is converted to the interval's unit before formatting.
                final int decimals = (interval.getState() == DistanceUnit.Miles || interval.getState() == DistanceUnit.Kilometers) ? 2 : 0;
                cell.setDetailText(AppUtils.formatDistance(AppUtils.toDisplayDistance(interval.getDistance(), interval.getState()), interval.getState(), decimals, false));
                break;
            }
            case 3:
                cell.setText(AppUtils.localize("IntervalUnits"));
                cell.setDetailText(AppUtils.unitLabel(interval.getState()));
                break;
            case 4:
                cell.setText(AppUtils.localize("Latitude"));
                cell.setDetailText(AppUtils.formatCoordinate(interval.getAltitudeGain(), false));
                break;
            case 5:
                cell.setText(AppUtils.localize("Longitude"));
                cell.setDetailText(AppUtils.formatCoordinate(interval.getAltitudeLoss(), false));
                break;
            case 6:
                cell.setText(AppUtils.localize("IntervalHeartRate"));
                // Each target row shows the localized "none" text unless at least one bound of the
                // pair is above zero, in which case the range is formatted with both bounds.
                if (interval.getStartHeartRate() > 0 || interval.getEndIndex() > 0) {
                    cell.setDetailText(AppUtils.formatHeartRateRange(interval.getStartHeartRate(), interval.getEndIndex(), true));
                } else {
                    cell.setDetailText(AppUtils.localize("IntervalNone"));
                }
                break;
            case 7:
                cell.setText(AppUtils.localize("IntervalSpeed"));
                if (interval.getPace() <= 0 && interval.getPaceMax() <= 0) {
                    cell.setDetailText(AppUtils.localize("IntervalNone"));
                } else {
                    cell.setDetailText(AppUtils.formatSpeedRange(workout.getDistanceUnit(), interval.getPace(), interval.getPaceMax(), true));
                }
                break;
            case 8:
                cell.setText(AppUtils.localize("IntervalPace"));
                if (interval.getCadence() <= 0 && interval.getCadenceMax() <= 0) {
                    cell.setDetailText(AppUtils.localize("IntervalNone"));
                } else {
                    // The pace range passes getCadenceMax as the first bound and getCadence as the
                    // second, the reverse of the order used by the other range rows.
                    cell.setDetailText(AppUtils.formatPaceRange(workout.getDistanceUnit(), interval.getCadenceMax(), interval.getCadence(), true));
                }
                break;
            case 9:
                cell.setText(AppUtils.localize("IntervalCycleCadence"));
                if (interval.getMinHeartRate() > 0 || interval.getMaxHeartRate() > 0) {
                    cell.setDetailText(AppUtils.formatCadenceRange(interval.getMinHeartRate(), interval.getMaxHeartRate(), true));
                } else {
                    cell.setDetailText(AppUtils.localize("IntervalNone"));
                }
                break;
            case 10:
                cell.setText(AppUtils.localize("IntervalPower"));
                if (interval.getStartOffset() > 0 || interval.getStepCount() > 0) {
                    cell.setDetailText(AppUtils.formatPowerRange(interval.getStartOffset(), interval.getStepCount(), true));
                } else {
                    cell.setDetailText(AppUtils.localize("IntervalNone"));
                }
                break;
            case 11:
                cell.setText(AppUtils.localize("IntervalStepCadence"));
                if (interval.getLapCount() > 0 || interval.getLapDuration() > 0) {
                    cell.setDetailText(AppUtils.formatStepCadenceRange(interval.getLapCount(), interval.getLapDuration(), true));
                } else {
                    cell.setDetailText(AppUtils.localize("IntervalNone"));
                }
                break;
            case 12:
                cell.setText(AppUtils.localize("Duplicate"));
                cell.setTextGravity(Gravity.CENTER_HORIZONTAL);
                break;
        }

        return cell;
    }

    /**
     * Row ids come from the same rows lookup as bindItem, so a tap lands on whichever row the
     * current layout put at that position.
     */
    @Override
    void onItemUpdated(final int section, final int row, final TableCell cell) {
        final int id = rows.findIdByPair(section, row);

        switch (id) {
            case 0:
                // With a speech engine the name is typed freely and matched with selectByLabel;
                // without one, the user picks from the sorted step type list and the chosen code
                // becomes the split index.
                if (SpeechController.isEngineAvailable()) {
                    final TextInputDialog textEditor = new TextInputDialog(getActivityContext(), InputType.Title);
                    textEditor.setTitle(AppUtils.localize("IntervalName"));
                    textEditor.setListener(new TextInputDialog.TextInputListener() {
                        @Override
                        String getText() {
                            return interval.getSplits().getLabel();
                        }

                        @Override
                        boolean isValid(final String text) {
                            // Every text is accepted; selectByLabel decides what the entered label
                            // means.
                            return true;
                        }

                        @Override
                        void saveText(final String enteredValue, final boolean entered) {
                            if (entered) {
                                interval.getSplits().selectByLabel(enteredValue);
                                saveInterval();
                                TableView.reloadRow(getListView(), section, row);
                            }
                        }
                    });
                    textEditor.show();
                } else {
                    final ChoiceDialog2 picker = new ChoiceDialog2(getActivityContext());
                    picker.setTitle(AppUtils.localize("IntervalName"));
                    picker.addItems(typeList);
                    picker.setListener(new ChoiceDialog2.ChoiceDialogListener() {
                        @Override
                        void onChoiceSelected(final int value) {
                            interval.getSplits().setIndex(value);
                            saveInterval();
                            TableView.reloadRow(getListView(), section, row);
                        }

                        @Override
                        Integer getSelectedChoice() {
                            return interval.getSplits().getIndex();
                        }
                    });
                    picker.show();
                }
                break;
            // Time edits store the picked duration through setMaxSpeed, the same value that
            // bindItem shows for the time row.
            case 1: {
                final DurationPickerDialog picker = new DurationPickerDialog(getActivityContext());
                picker.setTitle(AppUtils.localize("IntervalTime"));
                picker.setListener(new DurationPickerDialog.DurationListener() {

                    @Override
                    void onShowing(final DurationPickerDialog editorDialog) {
                        editorDialog.setDuration(interval.getMaxSpeed());
                    }

                    @Override
                    void onValueSet(final DurationPickerDialog editorDialog, final boolean entered) {
                        if (entered) {
                            interval.setMaxSpeed(editorDialog.getDuration());
                            saveInterval();
                            TableView.reloadRow(getListView(), section, row);
                        }
                    }
                });

                picker.show();
                break;
            }
            case 2: {
                // Digit layout follows the unit: five whole digits for the other units, three
                // whole and two decimals for Miles and Kilometers, matching the decimals that
                // bindItem shows.
                int leftPlaces = 5;
                int rightPlaces = 0;
                if (interval.getState() == DistanceUnit.Miles || interval.getState() == DistanceUnit.Kilometers) {
                    leftPlaces = 3;
                    rightPlaces = 2;
                }
                final DistanceInputDialog picker = new DistanceInputDialog(getActivityContext());
                picker.setTitle(AppUtils.localize("IntervalDistance"));
                picker.setLeftPlaces(leftPlaces);
                picker.setRightPlaces(rightPlaces);
                picker.setListener(new DistanceInputDialog.ValueListener() {
                    @Override
                    void onShowing(final DistanceInputDialog editorDialog) {
                        editorDialog.setValue2(AppUtils.toDisplayDistance(interval.getDistance(), interval.getState()));
                    }

                    @Override
                    void onValueSet(final DistanceInputDialog editorDialog, final boolean entered) {
                        if (!entered)
                            return;

                        // The entered value is in the interval's unit; convertDistance turns it
                        // back into the stored form before it is written through setAvgSpeed.
                        interval.setAvgSpeed(AppUtils.convertDistance(editorDialog.getValue2(), (interval.getState())));
                        saveInterval();
                        TableView.reloadRow(getListView(), section, row);
                    }
                });

                picker.show();
                break;
            }
            case 3: {
                final ChoiceDialog2 picker = new ChoiceDialog2(getActivityContext());
                picker.setTitle(AppUtils.localize("IntervalUnits"));
                picker.addItem(DistanceUnit.Kilometers.getCode(), AppUtils.unitLabel(DistanceUnit.Kilometers));
                picker.addItem(DistanceUnit.Meters.getCode(), AppUtils.unitLabel(DistanceUnit.Meters));
                picker.addItem(DistanceUnit.Miles.getCode(), AppUtils.unitLabel(DistanceUnit.Miles));
                picker.addItem(DistanceUnit.Yards.getCode(), AppUtils.unitLabel(DistanceUnit.Yards));
                picker.addItem(DistanceUnit.Feet.getCode(), AppUtils.unitLabel(DistanceUnit.Feet));
                picker.clearItems();

                picker.setListener(new ChoiceDialog2.ChoiceDialogListener() {
                    @Override
                    void onChoiceSelected(final int value) {
                        // Keeps the old unit so the stored distance can be rescaled from it to the
                        // new one.
                        final DistanceUnit previous = interval.getState();
                        interval.setState(DistanceUnit.fromCode(value));
                        // Rescales by the ratio of the new unit's factor to the old one's. For
                        // example, if the two calls return 1 for the new unit and 1000 for the old
                        // one, a stored 5000 becomes 5000 * 1 / 1000 = 5.
                        interval.setAvgSpeed(interval.getDistance() * AppUtils.convertDistance(1.0, interval.getState()) / AppUtils.convertDistance(1.0, previous));
                        saveInterval();
                        TableView.reloadRow(getListView(), section, row);
                    }

                    @Override
                    Integer getSelectedChoice() {
                        return interval.getState().getCode();
                    }
                });
                picker.show();
                break;
            }
            // Latitude is edited as signed text, parsed with parseCoordinate and stored through
            // setAltitudeGain; longitude below uses setAltitudeLoss. The unit row shares this
            // pattern: the change is saved and then only the tapped row is reloaded.
            case 4: {
                final TextInputDialog textEditor = new TextInputDialog(getActivityContext(), InputType.SignedFloat);
                textEditor.setTitle(AppUtils.localize("Latitude"));
                textEditor.setListener(new TextInputDialog.TextInputListener() {

                    @Override()
                    String getText() {
                        return AppUtils.formatCoordinate(interval.getAltitudeGain(), false);
                    }

                    @Override()
                    boolean isValid(String text) {
                        return true;
                    }

                    @Override()
                    void saveText(final String enteredValue, final boolean entered) {
                        if (!entered)
                            return;

                        interval.setAltitudeGain(AppUtils.parseCoordinate(enteredValue));
                        saveInterval();
                        TableView.reloadRow(getListView(), section, row);
                    }
                });
                textEditor.show();
                break;
            }
            case 5: {
                final TextInputDialog textEditor = new TextInputDialog(getActivityContext(), InputType.SignedFloat);
                textEditor.setTitle(AppUtils.localize("Longitude"));
                textEditor.setListener(new TextInputDialog.TextInputListener() {

                    @Override()
                    String getText() {
                        return AppUtils.formatCoordinate(interval.getAltitudeLoss(), false);
                    }

                    @Override()
                    boolean isValid(String text) {
                        return true;
                    }

                    @Override()
                    void saveText(final String enteredValue, final boolean entered) {
                        if (!entered)
                            return;

                        interval.setAltitudeLoss(AppUtils.parseCoordinate(enteredValue));
                        saveInterval();
                        TableView.reloadRow(getListView(), section, row);
                    }
                });
                textEditor.show();
                break;
            }
            // All six target rows open the same modal target screen and differ only in the sensor
            // type passed.
            case 6:
                openTargetEditor(SensorType.HeartRate);
                break;
            case 7:
                openTargetEditor(SensorType.Speed);
                break;
            case 8:
                openTargetEditor(SensorType.Pace);
                break;
            case 9:
                openTargetEditor(SensorType.CycleCadence);
                break;
            case 10:
                openTargetEditor(SensorType.Power);
                break;
            case 11:
                openTargetEditor(SensorType.StepCadence);
                break;
            // Duplicating needs the interval's position in its stage list; if indexOf finds no
            // match, nothing happens.
            case 12: {
                final int index = intervals.indexOf(interval);
                if (index >= 0) {
                    // The copy is inserted directly after the original, so every later interval in
                    // the list moves down by one index.
                    final ActivityInterval duplicate = new ActivityInterval(interval);
                    intervals.add(index + 1, duplicate);
                    // Saves directly instead of through saveInterval, so the persisted-id check is
                    // not applied here, and then the screen closes instead of reloading.
                    workout.save();
                    workout.saveAllIntervals();
                    finish();
                }
                break;
            }
        }
    }

    /**
     * Answers from the row layout: the value comes from rows.countInMarker for the given position.
     */
    @Override
    int getItemType(final int position) {
        return rows.countInMarker(position);
    }

    /**
     * The section count is the number of markers buildRows opened: two, or three with the targets
     * section.
     */
    @Override
    int getSpanCount() {
        return rows.markerCount();
    }

    /**
     * Section titles come from the text given to a marker; only the targets section is opened with
     * one.
     */
    @Override
    String getItemSubtitle(final int section) {
        return (String) rows.textById(section);
    }

    /**
     * Returns 0 for every section and row.
     */
    @Override
    int getPosition(final int section, final int row) {
        return 0;
    }

    /**
     * Reads modeList and the interval's kind, both of which are set in onBeforeCreate.
     */
    @Override
    View createContentView() {
        super.createContentView();
        final LinearLayout layout = new LinearLayout(getActivityContext());
        layout.setOrientation(LinearLayout.VERTICAL);

        TabLayout tabBar = new TabLayout(getActivityContext());
        for (int i = 0; i < modeList.size(); i++) {
            final TabLayout.Tab addedTab = tabBar.newTab();
            addedTab.setText((CharSequence) modeList.getItemByOrder(i));
            tabBar.addTab(addedTab);
            // Selects the tab that matches the interval's current kind while the tabs are being
            // added.
            if (i == modeToTabIndex(interval.getKind()))
                addedTab.select();
        }

        // Only the selection callback acts. It passes the tab's position as the index to
        // onModeTabSelected.
        tabBar.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                onModeTabSelected(tab.getPosition());
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        layout.addView(tabBar);

        // The grouped style draws each EventLog marker as its own visual group below the tab bar.
        getListView().setStyle(TableView.TableStyle.Grouped);
        layout.addView(getListView());

        return layout;
    }

    /**
     * Resolves the workout and the interval before any view or row is built, since every other
     * method reads them.
     */
    @Override
    void onBeforeCreate() {
        super.onBeforeCreate();
        final IntervalIntent intent = new IntervalIntent(getIntent());
        workout = Activity2.getById(intent.getActivityId());
        final WorkoutStage group = intent.getIntervalGroup();

        // Only the WarmUp, Workout and CoolDown stages select a list; for any other stage,
        // intervals and interval stay unset.
        if (group == WorkoutStage.WarmUp)
            intervals = workout.getWarmUps();
        else if (group == WorkoutStage.Workout)
            intervals = workout.getIntervalsWorkouts();
        else if (group == WorkoutStage.CoolDown)
            intervals = workout.getCoolDowns();

        if (intervals != null) {
            interval = intervals.get(intent.getIntervalIndex());
            // A kind of None is replaced by RunTime. Tab selection never yields None, and
            // buildRows adds no first-section rows for it.
            if (interval.getKind() == MetricType3.None)
                interval.setKind(MetricType3.RunTime);
        }

        // The keys 0 to 3 line up with the indexes that tabIndexToMode and modeToTabIndex use.
        modeList = SortedItemList.create();
        modeList.addText(0, AppUtils.localize("IntervalDistance"));
        modeList.addText(1, AppUtils.localize("IntervalTime"));
        modeList.addText(2, AppUtils.localize("IntervalLocation"));
        modeList.addText(3, AppUtils.localize("IntervalUnlimited"));

        setTitle(AppUtils.localize("IntervalEditInterval"));
    }

    /**
     * Reads and writes this screen's launch parameters as intent extras under prefixed keys.
     * Callers set the activity id, stage and index, and the getters here read them back with the
     * defaults 0, the code of WorkoutStage.None, and -1.
     */
    static final class IntervalIntent extends MeterBaseActivity.ActivityIntentExtras {
        IntervalIntent() {
            super(IntervalActivity.class);
        }

        IntervalIntent(final Intent value) {
            super(value);
        }

        int getActivityId() {
            return getIntent2().getIntExtra(prefixedKey("activityID"), 0);
        }

        WorkoutStage getIntervalGroup() {
            // The stage is stored as its integer code and turned back into a WorkoutStage with
            // fromCode.
            return WorkoutStage.fromCode(getIntent2().getIntExtra(prefixedKey("intervalGroupID"), WorkoutStage.None.getCode()));
        }

        /**
         * The default of -1 marks a missing index; onBeforeCreate passes it straight to the list
         * lookup.
         */
        int getIntervalIndex() {
            return getIntent2().getIntExtra(prefixedKey("intervalIndex"), -1);
        }

        void setActivityId(final int value) {
            getIntent2().putExtra(prefixedKey("activityID"), value);
        }

        void setIntervalGroup(WorkoutStage value) {
            getIntent2().putExtra(prefixedKey("intervalGroupID"), value.getCode());
        }

        void setIntervalIndex(final int value) {
            getIntent2().putExtra(prefixedKey("intervalIndex"), value);
        }
    }

    /**
     * Always reports one item.
     */
    @Override
    int getItemCount() {
        return 1;
    }
}
