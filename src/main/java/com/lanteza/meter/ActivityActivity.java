/*
 * Shows one activity as a grouped list: a first section with the settings, history, summary,
 * dashboard and targets rows, then the warm-up, workout and cool-down interval groups, which can
 * be viewed, reordered, added to and given repetition counts. onContentReady reads the launch
 * extras and picks a mode: a plan slot, editing an existing activity, adding a new one, or copying
 * one. It then loads or creates the Activity2. buildSections lays out the EventLog that the list
 * callbacks (getSpanCount, getItemType, getPosition, bindItem, configureCell) translate section
 * and row positions against, while taps open other screens or change the live interval lists,
 * which persistActivity or savePlan write back. The editing flag is shared by all of these, and
 * whenever it changes buildSections must run and the list must be reloaded. Home and back return
 * the activity id to the caller through finishWithResult.
 */
package com.lanteza.meter;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;

public final class ActivityActivity extends AbstractListFragment {
    /**
     * Section and row layout rebuilt by buildSections. Each section's marker id is 0 for the first
     * section, or 1, 2, 3 for the warm-up, workout and cool-down groups. Section index and marker
     * id can differ because empty groups are left out outside editing, so code always maps through
     * markerIdAt.
     */
    private EventLog table;
    /**
     * While true, every interval group is shown even when empty, each group gets an add-interval
     * row, and a plan activity lists all first-section rows; any change must be followed by
     * buildSections and a reload.
     */
    private boolean editing;
    private String title;
    private String editTitle;
    private Activity2 activity;
    /**
     * Row id of the row last configured or tapped, overwritten by configureCell, bindItem and
     * onItemUpdated; it is only meaningful right after one of them sets it.
     */
    private int rowType;
    /**
     * Marker id of the last tapped section, read later by the repetitions dialog callbacks to pick
     * which group's count to show and store.
     */
    private int sectionType;
    private int planId;
    private int editActivityId;
    private int copyActivityId;
    /**
     * Set once in onContentReady from the launch extras; it selects the options menu action.
     */
    private PlanEditMode editMode;
    private ActivityType addActivityType;
    private boolean dashboardsEnabled;
    private boolean targetsEnabled;
    /**
     * Slot in the plan's activity list that this screen fills or shows; read only when a plan is
     * set, and -1 when the launch extra is absent.
     */
    private int planActivityIndex;
    /**
     * Null unless launched with a valid plan id; when set, savePlan writes into it and, outside
     * editing, the first section is cut down to the settings row.
     */
    private PlanStore plan;
    /**
     * Result intent data handed back by finishWithResult; every mode in onContentReady stores the
     * activity id here.
     */
    private ActivityResultExtras resultExtras;

    // Interval sections get an extra repetitions row and, while editing, an "add interval" row.
    private int getItemCountForSection(int section) {
        int marker = table.markerIdAt(section);
        if (!isEditableSectionType(marker)) {
            return table.countInMarker(section);
        }
        ArrayList<ActivityInterval> intervals = intervalsForSection(section);
        int count = intervals != null ? intervals.size() : 0;
        // A single interval hides the repetitions row only outside editing and when this group's
        // own repetition count is 1; each clause skips unless its marker matches, so marker 2 with
        // a workout count of 3 gives 2 rows.
        if (count == 1) {
            if (!this.editing
                    && (marker != 1 || this.activity.getWarmUpCount() == 1)
                    && ((marker != 2 || this.activity.getWorkoutCount() == 1)
                        && (marker != 3 || this.activity.getCoolDownCount() == 1))) {
                count = 1;
            } else {
                count = 2;
            }
        } else if (count > 1) {
            count++;
        }
        // Worked example: 3 workout intervals while editing give 3 + 1 + 1 = 5 rows, with
        // intervals at 0 to 2, add-interval at 3 and repetitions at 4, matching isAddIntervalRow
        // and isRepetitionsRow. An empty group while editing gives only the add-interval row.
        return this.editing ? count + 1 : count;
    }

    private boolean isEditableSectionType(int sectionType) {
        return sectionType == 1 || sectionType == 2 || sectionType == 3;
    }

    /**
     * Returns the activity's own lists, so callers that add, remove or reorder entries change the
     * activity directly; the first section (marker 0) gets null.
     */
    private ArrayList<ActivityInterval> intervalsForSection(int sectionIndex) {
        int marker = this.table.markerIdAt(sectionIndex);
        if (marker == 1) {
            return this.activity.getWarmUps();
        }
        if (marker == 2) {
            return this.activity.getIntervalsWorkouts();
        }
        if (marker == 3) {
            return this.activity.getCoolDowns();
        }
        return null;
    }

    /**
     * Maps a group section to the WorkoutStage that IntervalActivity is opened with; null for the
     * first section.
     */
    private WorkoutStage intervalTypeForSection(int sectionIndex) {
        int marker = this.table.markerIdAt(sectionIndex);
        if (marker == 1) {
            return WorkoutStage.WarmUp;
        }
        if (marker == 2) {
            return WorkoutStage.Workout;
        }
        if (marker != 3) {
            return null;
        }
        return WorkoutStage.CoolDown;
    }

    /**
     * Builds the detail text of the targets row by joining, with ", ", each target range whose
     * minimum or maximum is above zero. Speed-based activities show a speed range, others a pace
     * range, which is passed maximum before minimum. With only heart rate and power set the result
     * is the heart-rate text, ", ", then the power text; with none set it is the empty string.
     */
    private String describeActivity() {
        boolean empty = true;
        String result = "";
        if (this.activity.getHeartRateMinTarget() > 0 || this.activity.getHeartRateMaxTarget() > 0) {
            result = "".concat(AppUtils.formatHeartRateRange(this.activity.getHeartRateMinTarget(), this.activity.getHeartRateMaxTarget(), true));
            empty = false;
        }
        if (this.activity.isSpeedBased()) {
            if (this.activity.getSpeedMinTarget() > 0.0d || this.activity.getSpeedMaxTarget() > 0.0d) {
                String split = AppUtils.formatSpeedRange(this.activity.getDistanceUnit(), this.activity.getSpeedMinTarget(), this.activity.getSpeedMaxTarget(), true);
                if (!empty) {
                    result = result.concat(", ");
                }
                result = result.concat(split);
                empty = false;
            }
        } else if (this.activity.getPaceMinTarget() > 0.0d || this.activity.getPaceMaxTarget() > 0.0d) {
            String split2 = AppUtils.formatPaceRange(this.activity.getDistanceUnit(), this.activity.getPaceMaxTarget(), this.activity.getPaceMinTarget(), true);
            if (!empty) {
                result = result.concat(", ");
            }
            result = result.concat(split2);
            empty = false;
        }
        if (this.activity.getCrankCadenceMinTarget() > 0 || this.activity.getCrankCadenceMaxTarget() > 0) {
            String split3 = AppUtils.formatIntRange(this.activity.getCrankCadenceMinTarget(), this.activity.getCrankCadenceMaxTarget(), true);
            if (!empty) {
                result = result.concat(", ");
            }
            result = result.concat(split3);
            empty = false;
        }
        // Carries the empty flag on, so the later ranges still know whether a separator is needed.
        boolean first = empty;
        if (this.activity.getPowerMinTarget() > 0 || this.activity.getPowerMaxTarget() > 0) {
            String split4 = AppUtils.formatPowerRange(this.activity.getPowerMinTarget(), this.activity.getPowerMaxTarget(), true);
            if (!first) {
                result = result.concat(", ");
            }
            result = result.concat(split4);
            first = false;
        }
        if (this.activity.getStrideCadenceMinTarget() > 0 || this.activity.getStrideCadenceMaxTarget() > 0) {
            String split5 = AppUtils.formatStepCadenceRange(this.activity.getStrideCadenceMinTarget(), this.activity.getStrideCadenceMaxTarget(), true);
            if (!first) {
                result = result.concat(", ");
            }
            // Stride cadence is the last range, so its text is returned directly.
            return result.concat(split5);
        }
        return result;
    }

    private void setEditing(boolean editing, boolean animate) {
        this.editing = editing;
        // Editing changes which sections and rows exist, so the table is rebuilt before the
        // reload; invalidating the menu makes onCreateOptionsMenu swap the Edit and Done actions.
        buildSections();
        TableView.reloadData(getListView());
        invalidateOptionsMenu();
    }

    /**
     * Save action of NewPlan mode: puts the activity into its plan slot if the slot is still
     * empty, saves the activity, its intervals, the plan and its calendar event, then returns the
     * result. Without a plan only the result step runs.
     */
    private void savePlan() {
        if (this.plan != null) {
            if (this.plan.getActivities().get(this.planActivityIndex) == null) {
                this.plan.setActivity(this.planActivityIndex, this.activity);
            }
            this.activity.save();
            this.activity.saveAllIntervals();
            this.plan.savePlanToDatabase();
            this.plan.setCalendarEvent(this.activity, false, true);
        }
        finishWithResult();
    }

    /**
     * Writes changes only for an activity whose id counts as persisted; otherwise edits stay in
     * memory on the Activity2 object.
     */
    private void persistActivity() {
        if (Activity2.isPersistedId(this.activity.getActivityId())) {
            this.activity.save();
            this.activity.saveAllIntervals();
        }
    }

    /**
     * bindItem may pass an already used cell, so accessory, selection, text and detail are reset
     * before filling. First-section rows are then filled by row id, and interval rows by their
     * position within the group.
     */
    private void configureCell(TableCell cell, int section, int row) {
        int marker = this.table.markerIdAt(section);
        this.rowType = this.table.findIdByPair(section, row);
        cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
        cell.setEditingAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
        cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
        cell.setText(this.table.textById(this.rowType));
        cell.setDetailText("");
        cell.applyTextColorForState();
        int rowType = this.rowType;
        if (rowType != 0) {
            if (rowType == 1) {
                cell.setDetailText(describeActivity());
                if (!this.targetsEnabled) {
                    cell.applyTextColor();
                }
            } else if (rowType == 2) {
                // Counts this activity's runs whose competitorID is 0 and whose pathOnly and
                // import are both 0. The binds follow the placeholder order, and the cached
                // statement is reset after the count is read. The cast below holds because
                // bindItem creates a ContainerCell for row id 2 and getPosition gives those rows
                // their own type 1.
                SqlStatement statement = SqlStatement.getCached("SELECT count(*) FROM run WHERE activityID=? AND competitorID=? AND pathOnly=0 AND import=0 ORDER BY startTime DESC");
                statement.bindInt(this.activity.getActivityId());
                statement.bindInt(0);
                statement.step();
                int count = statement.getInt();
                statement.resetAndDeactivate();
                ((ContainerCell) cell).setTotalCellCount(count);
            } else if (rowType == 4 && !this.dashboardsEnabled) {
                cell.applyTextColor();
            }
        } else if (this.plan != null) {
            // Inside a plan the settings row shows the activity name; outside a plan an empty name
            // shows the localized untitled text in bold instead.
            cell.setDetailText(this.activity.getNameOrDefault());
        } else if (this.activity.getName().getLabelLength() == 0) {
            cell.setDetailText(AppUtils.localize("SAEUntitled"));
            cell.applyBoldDetailFont();
        } else {
            cell.setDetailText(this.activity.getNameOrDefault());
        }

        // Interval-group rows override the text set above: rows below the list size show one
        // interval, and the rows after it are the add-interval or repetitions row.
        if (marker == 1 || marker == 3 || marker == 2) {
            ArrayList<ActivityInterval> intervals = intervalsForSection(section);
            if (intervals != null && row < intervals.size()) {
                ActivityInterval interval = intervals.get(row);
                cell.setText(interval.getSplits().getText());
                cell.setDetailText(describeInterval(interval));
                return;
            }
            if (isAddIntervalRow(intervals, row)) {
                cell.setText(AppUtils.localize("SAEIntervalAddInterval"));
                cell.applyBoldTextFont();
            } else if (isRepetitionsRow(intervals, row)) {
                cell.setText(AppUtils.localize("SAEIntervalRepetitions"));
                cell.applyBoldTextFont();
                // The repetitions row shows the count of its own group only.
                if (marker == 1) {
                    cell.setDetailText(AppUtils.format("%d", this.activity.getWarmUpCount()));
                } else if (marker == 2) {
                    cell.setDetailText(AppUtils.format("%d", this.activity.getWorkoutCount()));
                } else {
                    cell.setDetailText(AppUtils.format("%d", this.activity.getCoolDownCount()));
                }
            }
        }
    }

    /**
     * The label starts from the interval kind: unlimited for Lap, a formatted distance for
     * Distance with 2 decimals in miles or kilometres and 0 in other units, a duration for
     * RunTime, and gain and loss elevations for Location. Any other kind starts empty.
     */
    private String describeInterval(ActivityInterval interval) {
        String label;
        switch (interval.getKind()) {
            case Lap:
                label = AppUtils.localize("IntervalUnlimited");
                break;
            case Distance:
                int precision = interval.getState() == DistanceUnit.Miles || interval.getState() == DistanceUnit.Kilometers ? 2 : 0;
                label = AppUtils.formatDistance(AppUtils.toDisplayDistance(interval.getDistance(), interval.getState()), interval.getState(), precision, true);
                break;
            case RunTime:
                label = TimeFormat.formatDuration(interval.getMaxSpeed(), false);
                break;
            case Location:
                label = AppUtils.format("%s%s%s", AppUtils.formatElevation(interval.getAltitudeGain()), AppUtils.separator, AppUtils.formatElevation(interval.getAltitudeLoss()));
                break;
            default:
                label = "";
                break;
        }

        // Each following pair is appended as ", " plus a range when either end is above zero, in
        // the same order as describeActivity: heart rate, speed or pace, cadence, power, step
        // cadence.
        if (interval.getStartHeartRate() > 0 || interval.getEndIndex() > 0) {
            label = label.concat(AppUtils.format(", %s", AppUtils.formatHeartRateRange(interval.getStartHeartRate(), interval.getEndIndex(), true)));
        }
        if (this.activity.isSpeedBased()) {
            if (interval.getPace() > 0.0d || interval.getPaceMax() > 0.0d) {
                label = label.concat(AppUtils.format(", %s", AppUtils.formatSpeedRange(this.activity.getDistanceUnit(), interval.getPace(), interval.getPaceMax(), true)));
            }
        } else if (interval.getCadence() > 0.0d || interval.getCadenceMax() > 0.0d) {
            label = label.concat(AppUtils.format(", %s", AppUtils.formatPaceRange(this.activity.getDistanceUnit(), interval.getCadenceMax(), interval.getCadence(), true)));
        }
        if (interval.getMinHeartRate() > 0 || interval.getMaxHeartRate() > 0) {
            label = label.concat(AppUtils.format(", %s", AppUtils.formatIntRange(interval.getMinHeartRate(), interval.getMaxHeartRate(), true)));
        }
        if (interval.getStartOffset() > 0 || interval.getStepCount() > 0) {
            label = label.concat(AppUtils.format(", %s", AppUtils.formatPowerRange(interval.getStartOffset(), interval.getStepCount(), true)));
        }
        if (interval.getLapCount() > 0 || interval.getLapDuration() > 0) {
            label = label.concat(AppUtils.format(", %s", AppUtils.formatStepCadenceRange(interval.getLapCount(), interval.getLapDuration(), true)));
        }
        return label;
    }

    /**
     * The repetitions row follows the intervals, and follows the add-interval row while editing: 2
     * intervals put it at row 2 when viewing and at row 3 while editing.
     */
    private boolean isRepetitionsRow(ArrayList<ActivityInterval> intervals, int row) {
        return this.editing ? intervals.size() + 1 == row : intervals.size() == row;
    }

    /**
     * Exists only while editing, directly after the last interval.
     */
    private boolean isAddIntervalRow(ArrayList<ActivityInterval> intervals, int row) {
        return this.editing && intervals.size() == row;
    }

    /**
     * Creates a fresh table on every call. The first-section row ids are 0 settings, 2 history, 3
     * summary, 4 dashboard and 1 targets, listed in this display order.
     */
    private void buildSections() {
        this.table = EventLog.create();
        this.table.startKeyedMarker(0);
        this.table.addEntry(0, AppUtils.localize("Settings"));
        // A plan activity outside editing shows only the settings row.
        if (this.plan == null || this.editing) {
            this.table.addEntry(2, AppUtils.localize("History"));
            this.table.addEntry(3, AppUtils.localize("Summary"));
            if (FeatureGate.isSupportedOnPlatform(Feature.Dashboards)) {
                this.table.addEntry(4, AppUtils.localize("Dashboard"));
            }
            this.table.addEntry(1, AppUtils.localize("IntervalTargets"));
        }
        // Groups are added in warm-up, workout, cool-down order, each only when non-empty or
        // editing. With no warm-ups outside editing, section 1 is therefore the workout group
        // (marker 2).
        if (this.activity.getWarmUps().size() > 0 || this.editing) {
            this.table.startKeyedValueMarker(1, AppUtils.localize("SAEIntervalWarmUp"));
        }
        if (this.activity.getIntervalsWorkouts().size() > 0 || this.editing) {
            this.table.startKeyedValueMarker(2, AppUtils.localize("SAEIntervalWorkout"));
        }
        if (this.activity.getCoolDowns().size() > 0 || this.editing) {
            this.table.startKeyedValueMarker(3, AppUtils.localize("SAEIntervalCoolDown"));
        }
    }

    /**
     * -1 is Activity.RESULT_OK, and the result intent carries the activity id. Nothing happens
     * unless the screen is modal.
     */
    private void finishWithResult() {
        if (isModal()) {
            setResult(-1, this.resultExtras.getIntent3());
            finish();
        }
    }

    /**
     * Both branches build the copy with Activity2's copy constructor.
     */
    private Activity2 cloneActivity(Activity2 source) {
        if (source.getWarmUps().size() <= 0 && source.getIntervalsWorkouts().size() <= 0 && source.getCoolDowns().size() <= 0) {
            return new Activity2(source);
        }
        return new Activity2(source);
    }

    /**
     * Opens the upgrade screen modally for the given feature; used when the targets or dashboard
     * row is tapped while that feature is unavailable.
     */
    private static void openUpgrade(Feature feature, Context context) {
        UpgradeActivity.UpgradeArgs args = new UpgradeActivity.UpgradeArgs();
        args.setFeatureId(feature);
        args.setDismissalKind("back");
        args.setModal(true);
        args.launch(context);
    }

    @Override
    int getItemCount() {
        return 5;
    }

    /**
     * Chosen in onContentReady: NewPlan or OldPlan for a plan slot that is empty or filled, Edit
     * for an existing activity, Add for a new one of a given type, and Copy for a duplicate.
     */
    private enum PlanEditMode {
        NewPlan,
        OldPlan,
        Edit,
        Add,
        Copy
    }

    /**
     * Typed access to the launch intent extras under prefixed keys. Absent ids read as 0, an
     * absent type as ActivityType.None and an absent plan index as -1; onContentReady chooses the
     * mode from these defaults.
     */
    static final class ActivityLaunchExtras extends MeterBaseActivity.ActivityIntentExtras {
        ActivityLaunchExtras() {
            super(ActivityActivity.class);
        }

        int getPlanId() {
            return getIntent2().getIntExtra(prefixedKey("planID"), 0);
        }

        void setPlanId(int planId) {
            getIntent2().putExtra(prefixedKey("planID"), planId);
        }

        int getEditActivityId() {
            return getIntent2().getIntExtra(prefixedKey("editActivityID"), 0);
        }

        void setEditActivityId(int activityId) {
            getIntent2().putExtra(prefixedKey("editActivityID"), activityId);
        }

        int getCopyActivityId() {
            return getIntent2().getIntExtra(prefixedKey("copyActivityID"), 0);
        }

        void setCopyActivityId(int activityId) {
            getIntent2().putExtra(prefixedKey("copyActivityID"), activityId);
        }

        ActivityType getAddActivityType() {
            return ActivityType.fromId(getIntent2().getIntExtra(prefixedKey("addActivityTypeID"), ActivityType.None.getId()));
        }

        void setAddActivityType(ActivityType activityType) {
            getIntent2().putExtra(prefixedKey("addActivityTypeID"), activityType.getId());
        }

        int getPlanActivityIndex() {
            return getIntent2().getIntExtra(prefixedKey("planActivityIndex"), -1);
        }

        void setPlanActivityIndex(int index) {
            getIntent2().putExtra(prefixedKey("planActivityIndex"), index);
        }

        /**
         * Wraps the intent the screen was started with, so the getters read what the launcher set.
         */
        ActivityLaunchExtras(Intent intent) {
            super(intent);
        }
    }

    /**
     * Result intent data holding the id of the shown activity; reads 0 when it was never set.
     */
    static final class ActivityResultExtras extends MeterBaseActivity.AppIntentHelper {
        ActivityResultExtras() {
        }

        int getActivityId() {
            return getIntent3().getIntExtra(prefixedKey("activityID"), 0);
        }

        void setActivityId(int activityId) {
            getIntent3().putExtra(prefixedKey("activityID"), activityId);
        }

        ActivityResultExtras(Intent intent) {
            super(intent);
        }
    }

    @Override
    void markStarted() {
        // Rebuilds the table from the activity's current interval lists and reloads the list; the
        // title follows the editing flag.
        super.markStarted();
        buildSections();
        setTitle(this.editing ? this.editTitle : this.title);
        TableView.reloadData(getListView());
    }

    @Override
    int getSpanCount() {
        // One list section per marker that buildSections started.
        return this.table.markerCount();
    }

    @Override
    int getItemType(int section) {
        // Returns the row count of the section, including the repetitions and add-interval rows.
        return getItemCountForSection(section);
    }

    @Override
    String getItemTitle(int section) {
        // Only the first section gets a title, the tutorial text, and only for an activity without
        // intervals outside editing.
        return this.table.markerIdAt(section) == 0 && this.activity.getIntervalsWorkouts().size() == 0 && this.activity.getWarmUps().size() == 0 && this.activity.getCoolDowns().size() == 0 && !this.editing ? AppUtils.localize("SAETutorial") : null;
    }

    @Override
    String getItemSubtitle(int section) {
        int marker = this.table.markerIdAt(section);
        if (marker == 1) {
            return AppUtils.localize("SAEIntervalWarmUp");
        }
        if (marker == 2) {
            return AppUtils.localize("SAEIntervalWorkout");
        }
        if (marker != 3) {
            return null;
        }
        return AppUtils.localize("SAEIntervalCoolDown");
    }

    @Override
    int getPosition(int section, int row) {
        // Groups rows by the cell class and style bindItem builds for them: history 1
        // (ContainerCell), targets 2 (Subtitle), other first-section rows 0 (Value1), add-interval
        // and repetitions 3 (Value1), interval rows 4 (Subtitle).
        int rowType = this.table.findIdByPair(section, row);
        int marker = this.table.markerIdAt(section);
        if (marker == 0) {
            if (rowType == 2) {
                return 1;
            }
            return rowType == 1 ? 2 : 0;
        }
        if (marker == 1 || marker == 2 || marker == 3) {
            ArrayList<ActivityInterval> intervals = intervalsForSection(section);
            return (isAddIntervalRow(intervals, row) || isRepetitionsRow(intervals, row)) ? 3 : 4;
        }
        return 0;
    }

    @Override
    TableCell bindItem(int section, int row, TableCell cell) {
        boolean activited;
        this.rowType = this.table.findIdByPair(section, row);
        int marker = this.table.markerIdAt(section);
        if (cell == null) {
            if (this.rowType == 2) {
                ContainerCell totalCell = new ContainerCell(getActivityContext());
                cell = totalCell;
            } else {
                if (this.rowType == 1) {
                    TableCell buttonCell = new TableCell(getActivityContext());
                    buttonCell.setStyle(TableCell.CellStyle.Subtitle);
                    cell = buttonCell;
                } else if (marker == 1 || marker == 2 || marker == 3) {
                    ArrayList<ActivityInterval> intervals = intervalsForSection(section);
                    activited = isAddIntervalRow(intervals, row);
                    if (activited || isRepetitionsRow(intervals, row)) {
                        TableCell buttonCell = new TableCell(getActivityContext());
                        buttonCell.setStyle(TableCell.CellStyle.Value1);
                        cell = buttonCell;
                    } else {
                        TableCell buttonCell = new TableCell(getActivityContext());
                        buttonCell.setStyle(TableCell.CellStyle.Subtitle);
                        cell = buttonCell;
                    }
                } else {
                    TableCell buttonCell = new TableCell(getActivityContext());
                    buttonCell.setStyle(TableCell.CellStyle.Value1);
                    cell = buttonCell;
                }
            }
        }

        configureCell(cell, section, row);
        return cell;
    }

    @Override
    void onItemUpdated(int section, int row, TableCell cell) {
        // First-section rows are dispatched by row id to their screens; targets and dashboard open
        // the upgrade screen when their feature is unavailable.
        this.rowType = this.table.findIdByPair(section, row);
        if (this.rowType != 0) {
            if (this.rowType == 3) {
                RunSummariesActivitiesActivity.ActivitiesArgs args = new RunSummariesActivitiesActivity.ActivitiesArgs();
                args.setActivityID(this.activity.getActivityId());
                args.setModal(true);
                args.launch(getActivityContext());
            } else if (this.rowType == 2) {
                RunHistoryActivityActivity.RunHistoryActivityIntentBuilder builder = new RunHistoryActivityActivity.RunHistoryActivityIntentBuilder();
                builder.setActivityID(this.activity.getActivityId());
                builder.setModal(true);
                builder.launch(getActivityContext());
            } else if (this.rowType == 1) {
                if (this.targetsEnabled) {
                    ActivityTargetActivity.ActivityTargetIntentBuilder builder = new ActivityTargetActivity.ActivityTargetIntentBuilder();
                    builder.setActivityID(this.activity.getActivityId());
                    builder.setModal(true);
                    builder.launch(getActivityContext());
                } else {
                    openUpgrade(Feature.Targets, getActivityContext());
                }
            } else if (this.rowType == 4 && !this.dashboardsEnabled) {
                openUpgrade(Feature.Dashboards, getActivityContext());
            }
        } else {
            // The settings row opens the settings screen for this activity, adding the plan id
            // when the activity belongs to a plan.
            ActivitySettingsActivity.ActivitySettingsExtras extras = new ActivitySettingsActivity.ActivitySettingsExtras();
            extras.setActivityId(this.activity.getActivityId());
            if (this.plan != null) {
                extras.setPlanId(plan.getPlanId());
            }
            extras.setModal(true);
            extras.launch(getActivityContext());
        }
        // Group rows are then handled by position: an interval row opens that interval, the
        // repetitions row opens a count dialog, and the add-interval row appends a new interval.
        this.sectionType = this.table.markerIdAt(section);
        if (this.sectionType == 1 || this.sectionType == 2 || this.sectionType == 3) {
            IntervalActivity.IntervalIntent intervalIntent;
            ArrayList<ActivityInterval> intervals = intervalsForSection(section);
            if (intervals != null && row < intervals.size()) {
                intervalIntent = new IntervalActivity.IntervalIntent();
                intervalIntent.setActivityId(this.activity.getActivityId());
                WorkoutStage intervalGroup = intervalTypeForSection(section);
                if (intervalGroup != null) {
                    intervalIntent.setIntervalGroup(intervalGroup);
                }
                intervalIntent.setIntervalIndex(row);
                intervalIntent.setModal(true);
                intervalIntent.launch(getActivityContext());
            } else if (intervals == null || !this.editing || row != intervals.size()) {
                // Reached for any row past the intervals that is not the add-interval row, which
                // here is the repetitions row.
                DistanceInputDialog picker = new DistanceInputDialog(getActivityContext());
                picker.setTitle(AppUtils.localize("SAEIntervalRepetitions"));
                picker.setLeftPlaces(3);
                picker.setRightPlaces(0);
                // Both callbacks read sectionType as stored at tap time to choose which group's
                // count to show or set.
                picker.setListener(new DistanceInputDialog.ValueListener() {
                    @Override
                    void onShowing(DistanceInputDialog dialog) {
                        if (ActivityActivity.this.sectionType == 1) {
                            dialog.setIntValue(ActivityActivity.this.activity.getWarmUpCount());
                        } else if (ActivityActivity.this.sectionType == 2) {
                            dialog.setIntValue(ActivityActivity.this.activity.getWorkoutCount());
                        } else if (ActivityActivity.this.sectionType == 3) {
                            dialog.setIntValue(ActivityActivity.this.activity.getCoolDownCount());
                        }
                    }

                    @Override
                    void onValueSet(DistanceInputDialog dialog, boolean valueSet) {
                        if (valueSet) {
                            if (ActivityActivity.this.sectionType == 1) {
                                ActivityActivity.this.activity.setWarmUpCount(dialog.getIntValue());
                            } else if (ActivityActivity.this.sectionType == 2) {
                                ActivityActivity.this.activity.setWorkoutCount(dialog.getIntValue());
                            } else if (ActivityActivity.this.sectionType == 3) {
                                ActivityActivity.this.activity.setCoolDownCount(dialog.getIntValue());
                            }
                            // Persisting and then reloading just this row refreshes the
                            // repetitions detail text.
                            ActivityActivity.this.persistActivity();
                            TableView.reloadRow(ActivityActivity.this.getListView(), section, row);
                        }
                    }
                });
                picker.show();
            } else {
                // "Add interval" row: create a distance interval and open it.
                ActivityInterval interval = new ActivityInterval();
                interval.getSplits().setValue(AppUtils.localize("IntervalNewInterval"));
                // The unit follows the activity: a miles activity gets a miles interval, and every
                // other unit gets kilometres.
                if (this.activity.getDistanceUnit() == DistanceUnit2.Miles) {
                    interval.setState(DistanceUnit.Miles);
                } else {
                    interval.setState(DistanceUnit.Kilometers);
                }
                interval.setKind(MetricType3.Distance);
                // Appending to the live list makes the new interval's index equal to row, the old
                // size. For example, with 2 intervals the add row is 2, and the interval opened at
                // index 2 is the new one, saved before the launch.
                intervals.add(interval);
                this.activity.save();
                this.activity.saveAllIntervals();
                intervalIntent = new IntervalActivity.IntervalIntent();
                intervalIntent.setActivityId(this.activity.getActivityId());
                WorkoutStage intervalGroup = intervalTypeForSection(section);
                if (intervalGroup != null) {
                    intervalIntent.setIntervalGroup(intervalGroup);
                }
                intervalIntent.setIntervalIndex(row);
                intervalIntent.setModal(true);
                intervalIntent.launch(getActivityContext());
            }
        }
    }

    @Override
    boolean canMoveItem(int section, int row, TableCell cell) {
        ArrayList<ActivityInterval> intervals;
        int marker = this.table.markerIdAt(section);
        if (isEditableSectionType(marker)) {
            intervals = intervalsForSection(section);
            int count = intervals != null ? intervals.size() : 0;
            if (row < count) {
                PopupMenuHelper sheet = new PopupMenuHelper(getActivityContext(), cell);
                // Move Up is offered only when the row is not first and Move Down only when it is
                // not last, so the reinsert index stays within the list.
                if (count > 1 && row > 0) {
                    sheet.addItem(0, AppUtils.localize("MoveUp"));
                }
                if (count > 1 && row < count - 1) {
                    sheet.addItem(1, AppUtils.localize("MoveDown"));
                }
                sheet.addItem(2, AppUtils.localize("Delete"));
                sheet.addOption(3, AppUtils.localize("Cancel"));
                sheet.setListener(new PopupMenuHelper.ItemSelectionListener() {
                    @Override
                    void onItemSelected(PopupMenuHelper sheet, int buttonIndex) {
                        if (intervals != null) {
                            // A move is a remove and reinsert: with [A, B, C], moving row 2 up
                            // gives [A, C, B].
                            if (buttonIndex == 0) {
                                ActivityInterval interval = intervals.get(row);
                                intervals.remove(row);
                                intervals.add(row - 1, interval);
                            } else if (buttonIndex == 2) {
                                if (row < intervals.size()) {
                                    intervals.remove(row);
                                }
                            } else if (buttonIndex == 1) {
                                ActivityInterval interval = intervals.get(row);
                                intervals.remove(row);
                                intervals.add(row + 1, interval);
                            }
                            // Every choice, Cancel included, persists and reloads the whole list,
                            // since a delete changes the group's row count and can empty it.
                            ActivityActivity.this.persistActivity();
                            TableView.reloadData(ActivityActivity.this.getListView());
                        }
                    }
                });
                sheet.show();
                return true;
            }
        }
        return false;
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        getListView().setStyle(TableView.TableStyle.Grouped);
        this.resultExtras = new ActivityResultExtras();
        ActivityLaunchExtras extras = new ActivityLaunchExtras(getIntent());
        this.planId = extras.getPlanId();
        this.editActivityId = extras.getEditActivityId();
        this.addActivityType = extras.getAddActivityType();
        this.copyActivityId = extras.getCopyActivityId();
        if (PlanStore.isValidPlanId(this.planId)) {
            this.plan = PlanStore.getPlanById(this.planId);
            this.planActivityIndex = extras.getPlanActivityIndex();
            this.activity = (Activity2) this.plan.getActivities().get(this.planActivityIndex);
            // An empty plan slot gets a copy of the selected activity; savePlan later places it
            // into the slot.
            if (this.activity == null) {
                this.editMode = PlanEditMode.NewPlan;
                this.title = AppUtils.localize("PlanActivityCreate");
                this.editTitle = AppUtils.localize("PlanActivityCreate");
                this.activity = cloneActivity(Activity2.getSelected());
                this.resultExtras.setActivityId(this.activity.getActivityId());
            } else {
                this.resultExtras.setActivityId(this.activity.getActivityId());
                this.editMode = PlanEditMode.OldPlan;
                // Zero repetition counts become 1, so getItemCountForSection's count checks and
                // the repetitions dialog start from 1.
                if (this.activity.getWarmUpCount() == 0) {
                    this.activity.setWarmUpCount(1);
                }
                if (this.activity.getWorkoutCount() == 0) {
                    this.activity.setWorkoutCount(1);
                }
                if (this.activity.getCoolDownCount() == 0) {
                    this.activity.setCoolDownCount(1);
                }
                this.title = AppUtils.localize("Activity");
                this.editTitle = AppUtils.localize("SelectActivityEdit");
            }
        } else if (Activity2.isPersistedId(this.editActivityId)) {
            // Edit mode loads the stored activity by id and applies the same zero-to-one
            // repetition rule as a filled plan slot.
            this.editMode = PlanEditMode.Edit;
            this.title = AppUtils.localize("Activity");
            this.activity = Activity2.getById(extras.getEditActivityId());
            this.resultExtras.setActivityId(this.activity.getActivityId());
            if (this.activity.getWarmUpCount() == 0) {
                this.activity.setWarmUpCount(1);
            }
            if (this.activity.getWorkoutCount() == 0) {
                this.activity.setWorkoutCount(1);
            }
            if (this.activity.getCoolDownCount() == 0) {
                this.activity.setCoolDownCount(1);
            }
            this.editTitle = AppUtils.localize("SelectActivityEdit");
        } else if (this.addActivityType != ActivityType.None) {
            // Add mode creates an activity of the requested type, names it from the type, and
            // saves it at once, so the result carries its saved id.
            this.editMode = PlanEditMode.Add;
            this.activity = new Activity2(this.addActivityType);
            ActivityTypeInfo typeInfo = ActivityTypeInfo.find(this.addActivityType);
            String newName = AppUtils.format(AppUtils.localize("SAENewActivityFmt"), typeInfo.localizeFormat("ActivityTypeNameFor%s"));
            this.activity.getName().selectByLabel(newName);
            this.activity.save();
            this.activity.saveAllIntervals();
            this.resultExtras.setActivityId(this.activity.getActivityId());
            this.title = AppUtils.localize("SelectActivityAdd");
            this.editTitle = AppUtils.localize("SelectActivityEdit");
        } else if (Activity2.isPersistedId(this.copyActivityId)) {
            // Copy mode duplicates the source, names it with the copy format around the source
            // name, and saves it at once.
            this.editMode = PlanEditMode.Copy;
            Activity2 source = Activity2.getById(this.copyActivityId);
            this.activity = new Activity2(source);
            this.activity.getName().selectByLabel(AppUtils.format(AppUtils.localize("SAEActivityCopyFmt"), source.getName().getText()));
            this.activity.save();
            this.activity.saveAllIntervals();
            this.resultExtras.setActivityId(this.activity.getActivityId());
            this.title = AppUtils.localize("SelectActivityAdd");
            this.editTitle = AppUtils.localize("SelectActivityEdit");
        }
        // Feature availability is read once here; configureCell and onItemUpdated use these flags
        // to recolor rows and route taps to the upgrade screen.
        this.targetsEnabled = FeatureGate.isAvailable(Feature.Targets);
        this.dashboardsEnabled = FeatureGate.isAvailable(Feature.Dashboards);
        // Editing can start enabled from the launch extras; buildSections runs later, in
        // markStarted, with this value.
        this.editing = extras.isEditing();
    }

    @Override
    void onHomeSelected() {
        finishWithResult();
    }

    @Override
    public void onBackPressed() {
        // Back, like home, ends through finishWithResult so the caller receives the activity id.
        finishWithResult();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;
        if (this.editing) {
            item = menu.add(AppUtils.localize("Done"));
            item.setShowAsAction(1);
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    ActivityActivity.this.setEditing(false, true);
                    return true;
                }
            });
        } else if (this.editMode == PlanEditMode.NewPlan) {
            // NewPlan offers no Edit action; Save stores the activity into the plan and closes the
            // screen when modal.
            item = menu.add(AppUtils.localize("Save"));
            item.setShowAsAction(1);
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    ActivityActivity.this.savePlan();
                    return true;
                }
            });
        } else if (this.editMode == PlanEditMode.OldPlan) {
            item = menu.add(AppUtils.localize("Edit"));
            item.setShowAsAction(1);
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    ActivityActivity.this.setEditing(true, true);
                    return true;
                }
            });
        } else if (this.editMode == PlanEditMode.Edit) {
            item = menu.add(AppUtils.localize("Edit"));
            item.setShowAsAction(1);
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    ActivityActivity.this.setEditing(true, true);
                    return true;
                }
            });
        } else if (this.editMode == PlanEditMode.Add || this.editMode == PlanEditMode.Copy) {
            item = menu.add(AppUtils.localize("Edit"));
            item.setShowAsAction(1);
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    ActivityActivity.this.setEditing(true, true);
                    return true;
                }
            });
        }
        return true;
    }
}
