/*
 * Shows one plan as a grouped table and lets the user edit its schedule. onBeforeCreate loads or
 * creates the PlanStore and pads its activity list to whole weeks. rebuildTable then maps that
 * list into a grid of sections: one settings section, followed by one section per week of seven
 * day slots. bindItem and bindCell render each cell from that grid. onItemUpdated records the
 * tapped cell and either launches another screen or shows a popup whose choice comes back through
 * handleMenuAction. Each edit saves the plan, rebuilds the grid and reloads the affected rows,
 * because the grid holds only indices into the plan's list.
 */
package com.lanteza.meter;

import android.content.Intent;

import java.util.ArrayList;

public final class PlanActivity extends AbstractListFragment {

    //----------------------------------------------------------------------

    static final class PlanExtras extends MeterBaseActivity.ActivityIntentExtras {

        PlanExtras() {
            super(PlanActivity.class);
        }

        PlanExtras(Intent intent) {
            super(intent);
        }

        /**
         * Returns 0 when the intent carries no plan id; onBeforeCreate passes this value to
         * PlanStore.isValidPlanId to choose between loading a plan and creating one.
         */
        int getPlanId() {

            return getIntent2().getIntExtra(prefixedKey("planID"), 0);
        }

        void setPlanId(int value) {

            getIntent2().putExtra(prefixedKey("planID"), value);
        }

        void setEditMode(boolean value) {

            getIntent2().putExtra(prefixedKey("editMode"), value);
        }

    }

    //----------------------------------------------------------------------

    private PlanStore plan;
    /**
     * Id of the activity last chosen with Copy. Only the id is kept, and paste looks the activity
     * up again, so if that activity no longer exists there is no Paste entry and nothing is
     * pasted.
     */
    private int copiedActivityId;
    /**
     * Layout built by rebuildTable. Its entries carry ids 0–4, and for day cells the index into
     * plan.getActivities(), so it must be rebuilt after every change to that list.
     */
    private EventLog grid;
    /**
     * Index into the plan's activity list of the tapped day. It is set in onItemUpdated or
     * canMoveItem and read later by handleMenuAction and onActivityResult.
     */
    private int selectedIndex;
    private Activity2 selectedActivity;
    /**
     * Row and column of the tapped cell, kept so a menu action can reload exactly that cell and,
     * for moves, its neighbour.
     */
    private int selectedRow;
    private int selectedColumn;

    /**
     * Popup item ids; a chosen item's id is passed unchanged to handleMenuAction.
     */
    private static final int k_CreatePlanActivity = 1;
    private static final int k_CopyPlanActivity = 2;
    private static final int k_PastePlanActivity = 3;
    private static final int k_ClearPlanActivity = 4;
    private static final int k_MovePlanActivityUp = 5;
    private static final int k_MovePlanActivityDown = 6;
    private static final int k_AddPlanWeek = 7;
    private static final int k_DuplicatePlanWeek = 8;
    private static final int k_DeletePlanWeek = 9;
    /**
     * Request code for the activity picker. It equals the Cancel option id 0, for which
     * handleMenuAction has no case, so choosing Cancel does nothing.
     */
    private static final int k_AssignActivity = 0;

    //----------------------------------------------------------------------

    private void bindCell(TableCell cell, int row, int column) {

        // The id picks the row kind: 0 name, 1 enabled toggle, 2 history, 3 day slot, 4 week
        // actions.
        int id = grid.findIdByPair(row, column);

        // Resets text, detail, accessory and selection before the switch, so a cell reused from
        // another row keeps nothing from it.
        cell.setText("");
        cell.setDetailText("");
        cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
        cell.setSelectionStyle(TableCell.SelectionStyle.Blue);

        switch (id) {
            case 0: // Name

                cell.setText(grid.textAt(row, column));
                cell.setDetailText(plan.getName().getValue());

                break;
            case 1: // Enabled

                cell.setText(grid.textAt(row, column));
                cell.setAccessoryType(TableCell.AccessoryType.None);
                cell.setSelectionStyle(TableCell.SelectionStyle.None);

                // The toggle writes the plan to the database as soon as it changes; no table
                // rebuild is needed because only this cell shows the flag.
                cell.createAccessory(plan.isEnabled(), new ToggleCheckBox.CheckedChangeListener() {
                    @Override
                    boolean onCheckedChange(ToggleCheckBox cell, boolean isChecked) {

                        plan.setEnabled(isChecked);
                        plan.savePlanToDatabase();

                        return true;
                    }
                });

                break;
            case 2: // History

                cell.setText(grid.textAt(row, column));

                // Counts runs of activities that belong to this plan, with competitorID bound to
                // 0. The cast below depends on bindItem having created a ContainerCell for History
                // rows.
                SqlStatement stmt = SqlStatement.getCached("SELECT count(runID) FROM run"
                        + " LEFT JOIN planActivity ON run.activityID=planActivity.activityID"
                        + " WHERE planActivity.planID=? AND competitorID=?");
                stmt.bindInt(plan.getPlanId());
                stmt.bindInt(0);
                stmt.step();
                int completed = stmt.getInt();
                stmt.resetAndDeactivate();

                ((ContainerCell)cell).setTotalCellCount(completed);

                break;
            case 3: // Activity

                // The grid value is the slot's index into the plan's activity list. The slot
                // itself may be null for an empty day, which still gets a weekday label but no
                // detail or detail button.
                Integer activityIndex = (Integer)grid.valueAtPair(row, column);

                if (activityIndex != null) {

                    Activity2 activity = plan.getActivities().get(activityIndex);

                    String name;

                    // The label depends on the plan's date mode: a formatted date, a weekday
                    // offset from the start weekday, or a fixed weekday per column.
                    if (plan.getDateMode() == DateBoundary.StartDate) {

                        name = plan.formatDate(activityIndex);
                    }
                    else if (plan.getDateMode() == DateBoundary.StartWeekday) {

                        // Rotates by the start weekday. For example, start weekday 3 and column 5
                        // give ((3 - 1 + 5) % 7) + 1 = 1, and the result always stays within 1–7.
                        name = AppUtils.getWeekdayName(((plan.getStartWeekday() - 1 + column) % 7) + 1);
                    }
                    else {

                        // With no start set, column 0 gives 2 and column 6 wraps round to 1.
                        name = AppUtils.getWeekdayName(((column + 1) % 7) + 1);
                    }

                    if (AppUtils.showDebugIds && activity != null) {

                        name = name.concat(AppUtils.format(" (%d,%d)", activityIndex, activity.getActivityId()));
                    }

                    cell.setText(name);

                    if (activity != null) {

                        String summary = AppUtils.join(activity.getNameOrDefault(), "\n", activity.getWorkoutSummary());
                        cell.setDetailText(summary);
                        cell.setAccessoryType(TableCell.AccessoryType.DetailDisclosureButton);
                    }
                }

                break;
            case 4: // Week

                cell.setText(AppUtils.localize("CalendarWeek"));

                break;
        }
    }

    /**
     * Inserts seven empty slots starting at the first day of week index, so the old week index and
     * all later weeks move one week later. On an empty list with index 0, this creates the first
     * blank week.
     */
    private void clearWeek(int index) {

        for (int i = 0; i < 7; i++) {

            int idx = (index * 7) + i;
            plan.insertActivity(null, idx);
        }
    }

    private void deleteWeek(int index) {

        boolean clear = false;
        int activityId = Activity2.getSelectedActivityId();

        for (int i = 0; i < 7; i++) {

            // idx stays on the week's first slot for every pass, because each removeActivity
            // shifts the next day down into it. Seven passes therefore remove days 0–6 of that
            // week.
            int idx = index * 7;
            ArrayList<Activity2> activities = plan.getActivities();
            Activity2 activity = activities.get(idx);

            // Each real activity is offered for removal, and we note whether any of them was the
            // activity selected app-wide.
            if (activity != null) {

                if (activity.getActivityId() == activityId) {

                    clear = true;
                }

                activity.removeIfAllowed();
            }

            plan.removeActivity(idx);
        }

        // If we selected an activity that removed from the plan
        // then select the next activity in the plan since the previous
        // selected activity will now be gone

        if (clear) {

            // The search starts where the deleted week began, which now holds the first day of the
            // following week.
            Activity2 activity = plan.findActivityOrNext(index * 7);

            if (activity != null) {

                activity.reselect();
            }
        }
    }

    /**
     * Inserts a copy of week index directly after it, one day at a time. Reading at idx and
     * inserting at idx + 7 leaves the source week untouched: for week 0 the copies fill slots 7–13
     * and the old week 1 moves to 14–20.
     */
    private void duplicateWeek(int index) {

        for (int i = 0; i < 7; i++) {

            ArrayList<Activity2> activities = plan.getActivities();
            int idx = (index * 7) + i;
            Activity2 activity = activities.get(idx);

            // Empty days stay empty in the copy.
            if (activity == null) {

                plan.insertActivity(null, idx + 7);
            } else {

                // Copy the activity into the following week

                activity = new Activity2(activity);
                // Each copy is saved with its intervals and given a calendar event; the caller
                // saves the plan afterwards.
                activity.save();
                activity.saveAllIntervals();
                plan.insertActivity(activity, idx + 7);
                plan.setCalendarEvent(activity, false, true);
            }
        }
    }

    /**
     * Removing and then inserting at an adjacent index swaps two slots. Moving from 3 to 2 puts
     * the activity that was at slot 2 into slot 3.
     */
    private void moveActivity(int fromIndex, int toIndex) {

        // Move activity
        Activity2 newActivity = plan.getActivities().get(fromIndex);
        plan.removeActivity(fromIndex);
        plan.insertActivity(newActivity, toIndex);
        plan.savePlanToDatabase();

        // Ensure calendar events updated
        int min = Math.min(fromIndex, toIndex);
        // Every slot from min to max changed position, so each real activity in that range has its
        // calendar event refreshed; empty slots are skipped.
        int max = Math.max(fromIndex, toIndex);

        for (int i = min; i <= max; i += 1) {

            Activity2 activity = plan.getActivities().get(i);

            if (activity != null) {

                plan.setCalendarEvent(activity, false, true);
            }
        }
    }

    /**
     * Acts on selectedIndex, selectedActivity, selectedRow and selectedColumn, which onItemUpdated
     * set before it showed the menu.
     */
    private void handleMenuAction(int id) {

        switch (id) {

            case k_CreatePlanActivity:

                // Opens the activity picker; onActivityResult places the chosen activity into
                // selectedIndex.
                ActivitiesActivity.ActivitiesIntentBuilder builder = new ActivitiesActivity.ActivitiesIntentBuilder();
                builder.setDelegate(true);
                builder.setModal(true);
                builder.launchForResult(this, k_AssignActivity);

                break;
            case k_CopyPlanActivity:

                copiedActivityId = selectedActivity.getActivityId();

                break;
            case k_PastePlanActivity:
            {
                Activity2 copyActivity = Activity2.getById(copiedActivityId);

                if (copyActivity != null) {

                    // The slot receives a new Activity2 built from the copied one and saved with
                    // its intervals, not the copied instance itself.
                    Activity2 shallowCopyActivity = new Activity2(copyActivity);
                    boolean clear = false;

                    if (selectedActivity != null) {

                        // If the replaced activity was the one selected app-wide, the pasted
                        // activity is reselected after the table refresh.
                        clear = (selectedActivity.getActivityId() == Activity2.getSelectedActivityId());

                        selectedActivity.removeIfAllowed();
                    }

                    plan.setActivity(selectedIndex, shallowCopyActivity);
                    shallowCopyActivity.save();
                    shallowCopyActivity.saveAllIntervals();
                    plan.savePlanToDatabase();
                    plan.setCalendarEvent(shallowCopyActivity, false, true);

                    // Update model
                    rebuildTable();
                    TableView.reloadRow(getListView(), selectedRow, selectedColumn);

                    if (clear) {

                        shallowCopyActivity.reselect();
                    }
                }

                break;
            }
            case k_ClearPlanActivity:
            {
                boolean clear = false;

                if (selectedActivity != null) {

                    clear = (selectedActivity.getActivityId() == Activity2.getSelectedActivityId());

                    selectedActivity.removeIfAllowed();
                }

                // Clearing stores null in the slot. The day stays in the week as an empty slot, so
                // later days keep their positions.
                plan.setActivity(selectedIndex, null);
                plan.savePlanToDatabase();

                // Update model
                rebuildTable();
                TableView.reloadRow(getListView(), selectedRow, selectedColumn);

                // If we selected an activity that removed from the plan
                // then select the next activity in the plan since the previous
                // selected activity will now be gone

                if (clear) {

                    Activity2 activity = plan.findActivityOrNext(selectedIndex);

                    if (activity != null) {

                        activity.reselect();
                    }
                }

                break;
            }
            // The menu offers Move up only when column > 0 and Move down only when column < 6.
            // Both moves therefore stay within one week, and the neighbour to reload is column ± 1
            // in the same row.
            case k_MovePlanActivityUp:

                moveActivity(selectedIndex, selectedIndex - 1);

                // Update model
                rebuildTable();
                TableView.reloadRow(getListView(), selectedRow, selectedColumn);
                TableView.reloadRow(getListView(), selectedRow, selectedColumn - 1);

                break;
            case k_MovePlanActivityDown:

                moveActivity(selectedIndex, selectedIndex + 1);

                // Update model
                rebuildTable();
                TableView.reloadRow(getListView(), selectedRow, selectedColumn);
                TableView.reloadRow(getListView(), selectedRow, selectedColumn + 1);

                break;
            case k_AddPlanWeek:

                // For a Week cell the grid value is the week number, so clearWeek(index + 1)
                // inserts a blank week directly after it.
                Integer index = (Integer)grid.valueAtPair(selectedRow, selectedColumn);

                if (index != null) {

                    clearWeek(index + 1);
                    plan.savePlanToDatabase();

                    // Update model
                    rebuildTable();
                    TableView.reloadData(getListView());
                    // Section 0 holds the settings rows and week w sits in section w + 1, so the
                    // new week index + 1 is section index + 2. Acting on week 0 scrolls to section
                    // 2.
                    getListView().scrollToRow(index + 2, 0, true);
                }

                break;
            case k_DuplicatePlanWeek:

                index = (Integer)grid.valueAtPair(selectedRow, selectedColumn);

                if (index != null) {

                    duplicateWeek(index);
                    plan.savePlanToDatabase();

                    // Update model
                    rebuildTable();
                    TableView.reloadData(getListView());
                    getListView().scrollToRow(index + 2, 0, true);
                }

                break;
            case k_DeletePlanWeek:

                index = (Integer)grid.valueAtPair(selectedRow, selectedColumn);

                if (index != null) {

                    deleteWeek(index);

                    // Deleting the only week leaves an empty list, so a blank week is restored to
                    // keep at least one week in the plan.
                    if (plan.getActivities().size() == 0) {

                        clearWeek(0);
                    }

                    plan.savePlanToDatabase();

                    // Update model
                    rebuildTable();
                    TableView.reloadData(getListView());
                }

                break;
        }
    }

    /**
     * Section 0 holds Name, Enabled and History (ids 0–2). Each week section is keyed 1 with its
     * week number for getItemSubtitle, and holds seven day cells (id 3) whose value is week * 7 +
     * day. A Week cell (id 4) follows only when the Plans feature is available.
     */
    private void rebuildTable() {

        grid = EventLog.create();

        grid.startKeyedMarker(0);
        grid.addEntry(0, AppUtils.localize("Settings"));
        grid.addEntry(1, AppUtils.localize("Plan"));
        grid.addEntry(2, AppUtils.localize("History"));

        // Integer division drops any partial trailing week, but onBeforeCreate pads the list so
        // there is none. Without the Plans feature only week 0 is shown, even if the plan holds
        // more.
        int totalWeeks = plan.getActivities().size() / 7;
        boolean plansOk = FeatureGate.isAvailable(Feature.Plans);

        if (!plansOk && totalWeeks > 1) {

            totalWeeks = 1;
        }

        for (int week = 0; week < totalWeeks; week++) {

            grid.startKeyedValueMarker(1, week);

            for (int day = 0; day < 7; day++) {

                grid.addEntry(3, (week * 7) + day);
            }

            if (plansOk) {

                grid.addEntry(4, week);
            }
        }
    }
    
    /**
     * Rebuilds on every start, so changes made on screens launched from here appear when the user
     * returns.
     */
    @Override
    void markStarted() {
        
        super.markStarted();

        rebuildTable();

        TableView.reloadData(getListView());
    }

    /**
     * Chooses a style by id; History rows get a ContainerCell because bindCell casts them to one.
     * A reused cell keeps the style it was created with.
     */
    @Override
    TableCell bindItem(int row, int column, TableCell reuse) {

        int id = grid.findIdByPair(row, column);
        TableCell.CellStyle style = TableCell.CellStyle.Value1;

        switch (id) {
            case 1:
            case 2:

                style = TableCell.CellStyle.Default;

                break;
            case 3:

                style = TableCell.CellStyle.Subtitle;

                break;
        }

        if (reuse == null) {

            switch (id) {
                case 0: // Name
                case 1: // Enabled
                case 3: // Activity
                case 4: // Week
                default:

                    reuse = new TableCell(getActivityContext());
                    reuse.setStyle(style);

                    break;
                case 2: // History

                    reuse = new ContainerCell(getActivityContext());

                    break;
            }
        }

        bindCell(reuse, row, column);

        return reuse;
    }

    /**
     * Stores the tapped position, then opens settings, history, a day menu or a week menu
     * according to the id. The Enabled row has no tap action of its own; its toggle handles it.
     */
    @Override
    void onItemUpdated(int row, int column, TableCell activeCell) {

        int id = grid.findIdByPair(row, column);
        selectedRow = row;
        selectedColumn = column;

        switch (id) {
            case 0: // Name

                PlanSettingsActivity.PlanExtras extras = new PlanSettingsActivity.PlanExtras();
                extras.setPlanId(plan.getPlanId());
                extras.setModal(true);
                extras.launch(getActivityContext());

                break;
            case 1: // Enabled



                break;
            case 2: // History

                RunHistoryPlanActivity.PlanArgs args = new RunHistoryPlanActivity.PlanArgs();
                args.setPlanID(plan.getPlanId());
                args.launch(getActivityContext());

                break;
            case 3: // Activity

                Integer activityIndex = (Integer)grid.valueAtPair(row, column);

                // Day cells without a grid value are ignored.
                if (activityIndex == null) break;

                selectedIndex = activityIndex;
                selectedActivity = plan.getActivities().get(selectedIndex);

                // For an empty day, Add and Paste are offered when the copied activity still
                // exists; otherwise the picker opens directly.
                if (selectedActivity == null) {

                    Activity2 copyActivity = Activity2.getById(copiedActivityId);

                    if (copyActivity != null) {

                        PopupMenuHelper menu = new PopupMenuHelper(getActivityContext(), activeCell);
                        menu.addItem(k_CreatePlanActivity, AppUtils.localize("PlanActivityAdd"));
                        menu.addItem(k_PastePlanActivity, AppUtils.localize("PlanActivityPaste"));
                        menu.addOption(0, AppUtils.localize("Cancel"));
                        menu.setListener(new PopupMenuHelper.ItemSelectionListener() {
                            @Override
                            void onItemSelected(PopupMenuHelper sheet, int index) {

                                handleMenuAction(index);
                            }
                        });
                        menu.show();
                    } else {

                        ActivitiesActivity.ActivitiesIntentBuilder builder = new ActivitiesActivity.ActivitiesIntentBuilder();
                        builder.setDelegate(true);
                        builder.setModal(true);
                        builder.launchForResult(this, k_AssignActivity);
                    }

                } else {

                    // For a filled day, Copy and Clear are always offered. Paste appears only when
                    // the copied activity still exists, and Move up or down only where a
                    // neighbouring day in the week exists.
                    Activity2 copyActivity = Activity2.getById(copiedActivityId);

                    if (copyActivity != null) {

                        PopupMenuHelper menu = new PopupMenuHelper(getActivityContext(), activeCell);
                        menu.addItem(k_CopyPlanActivity, AppUtils.localize("PlanActivityCopy"));
                        menu.addItem(k_PastePlanActivity, AppUtils.localize("PlanActivityPaste"));
                        menu.addItem(k_ClearPlanActivity, AppUtils.localize("PlanActivityClear"));
                        if (column > 0) menu.addItem(k_MovePlanActivityUp, AppUtils.localize("MoveUp"));
                        if (column < 6) menu.addItem(k_MovePlanActivityDown, AppUtils.localize("MoveDown"));
                        menu.addOption(0, AppUtils.localize("Cancel"));
                        menu.setListener(new PopupMenuHelper.ItemSelectionListener() {
                            @Override
                            void onItemSelected(PopupMenuHelper sheet, int index) {

                                handleMenuAction(index);
                            }
                        });
                        menu.show();

                    } else {

                        PopupMenuHelper menu = new PopupMenuHelper(getActivityContext(), activeCell);
                        menu.addItem(k_CopyPlanActivity, AppUtils.localize("PlanActivityCopy"));
                        menu.addItem(k_ClearPlanActivity, AppUtils.localize("PlanActivityClear"));
                        if (column > 0) menu.addItem(k_MovePlanActivityUp, AppUtils.localize("MoveUp"));
                        if (column < 6) menu.addItem(k_MovePlanActivityDown, AppUtils.localize("MoveDown"));
                        menu.addOption(0, AppUtils.localize("Cancel"));
                        menu.setListener(new PopupMenuHelper.ItemSelectionListener() {
                            @Override
                            void onItemSelected(PopupMenuHelper sheet, int index) {

                                handleMenuAction(index);
                            }
                        });
                        menu.show();
                    }
                }

                break;
            case 4: // Week

                PopupMenuHelper menu = new PopupMenuHelper(getActivityContext(), activeCell);
                menu.addItem(k_AddPlanWeek, AppUtils.localize("PlanWeekAdd"));
                menu.addItem(k_DuplicatePlanWeek, AppUtils.localize("PlanWeekDuplicate"));
                menu.addItem(k_DeletePlanWeek, AppUtils.localize("PlanWeekDelete"));
                menu.addOption(0, AppUtils.localize("Cancel"));
                menu.setListener(new PopupMenuHelper.ItemSelectionListener() {
                    @Override
                    void onItemSelected(PopupMenuHelper sheet, int index) {

                        handleMenuAction(index);
                    }
                });
                menu.show();

                break;
        }
    }

    /**
     * For a filled day cell, opens that plan slot in ActivityActivity and returns true; empty
     * slots and other rows return false. It also overwrites selectedIndex and selectedActivity.
     */
    @Override
    boolean canMoveItem(int row, int column, TableCell activeCell) {

        int id = grid.findIdByPair(row, column);

        if (id == 3) {

            Integer activityIndex = (Integer)grid.valueAtPair(row, column);

            if (activityIndex != null) {

                selectedIndex = activityIndex;
                selectedActivity = plan.getActivities().get(selectedIndex);

                if (selectedActivity != null) // Only for real activities
                {
                    ActivityActivity.ActivityLaunchExtras extras = new ActivityActivity.ActivityLaunchExtras();
                    extras.setPlanId(plan.getPlanId());
                    extras.setPlanActivityIndex(selectedIndex);
                    extras.setModal(true);
                    extras.launch(getActivityContext());

                    return true;
                }
            }
        }

        return false;
    }
    
    /**
     * Four, matching the four values 0–3 that getPosition returns.
     */
    @Override
    int getItemCount() {
        
        return 4;
    }

    /**
     * Returns the number of entries in section span.
     */
    @Override
    int getItemType(int span) {

        return grid.countInMarker(span);
    }

    @Override
    int getSpanCount() {

        return grid.markerCount();
    }

    /**
     * Ids 1, 2 and 3 map to themselves; Name, Week and any other id share 0.
     */
    @Override
    int getPosition(int row, int column) {

        int id = grid.findIdByPair(row, column);

        switch (id) {

            case 1:

                return 1;
            case 2:

                return 2;
            case 3:

                return 3;
            default:

                return 0;
        }
    }

    /**
     * Only week sections (marker key 1) get a subtitle, numbered from 1, so week value 0 is shown
     * as week 1.
     */
    @Override
    String getItemSubtitle(int span) {

        if (grid.markerIdAt(span) == 1) {

            Integer week = (Integer)grid.markerValue(span);

            if (week != null) {

                String s = AppUtils.localize("PlanWeekFmt");
                s = AppUtils.format(s, week + 1);

                return s;
            }
        }

        return null;
    }

    /**
     * Acts only on a successful return from the picker with k_AssignActivity. The target slot is
     * selectedIndex, which was set before the picker launched.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {

            if (requestCode == k_AssignActivity)
            {
                ActivitiesActivity.ActivityAssignmentExtras extras = new ActivitiesActivity.ActivityAssignmentExtras(data);

                Activity2 activity = Activity2.getById(extras.getAssignActivityID());
                // As with paste, the slot gets its own new Activity2 built from the chosen one and
                // saved with its intervals.
                Activity2 shallowCopyActivity = new Activity2(activity);
                plan.setActivity(selectedIndex, shallowCopyActivity);
                shallowCopyActivity.save();
                shallowCopyActivity.saveAllIntervals();
                plan.savePlanToDatabase();
                plan.setCalendarEvent(shallowCopyActivity, false, true);

                // Update model
                rebuildTable();
                TableView.reloadData(getListView());
            }
        }
    }
    
    @Override
    void onContentReady() {

        super.onContentReady();

        getListView().setStyle(TableView.TableStyle.Grouped);
    }

    /**
     * Resolves the plan before the screen is built. A valid id loads the stored plan; any other id
     * starts a new plan with the default name.
     */
    @Override
    void onBeforeCreate() {

        super.onBeforeCreate();

        PlanExtras extras = new PlanExtras(getIntent());
        boolean isNew = false;

        int planId = extras.getPlanId();
        String title;

        if (PlanStore.isValidPlanId(planId)) {

            title = AppUtils.localize("Plan");
            plan = PlanStore.getPlanById(planId);
        } else {

            isNew = true;
            title = AppUtils.localize("PlanAddPlan");
            plan = new PlanStore();
            plan.getName().selectByLabel(AppUtils.localize("PlanNameNewPlan"));

        }

        // Each new screen starts with no copied activity id.
        copiedActivityId = 0;

        // The week checks and the save run only when a plan was obtained.
        if (plan != null) {

            // Make sure we have at least one week with blank activity

            if (plan.getActivities().size() == 0) {

                clearWeek(0);
            }

            // Make sure activities span full weeks

            while ((plan.getActivities().size() % 7) != 0) {

                // Appends empty days until the size is a multiple of 7; a list of 10 gets 4 nulls
                // to reach 14. Padding also marks the plan for saving.
                plan.addActivity(null);
                isNew = true;
            }

            if (isNew) {

                // A new or padded plan is written to the database once, here.
                plan.savePlanToDatabase();
            }
        }

        setTitle(title);
    }
}
