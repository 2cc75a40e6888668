/*
 * Edits a plan's name, description, start mode and calendar sync, all in one grouped section.
 * onBeforeCreate loads the plan by the id in the launch intent and prepares a medium date format.
 * markStarted enforces the calendar-sync rule, builds the grid and reloads the table, and bindItem
 * and bindCell render each row from that grid. Taps on Name, Description and Start open dialogs
 * whose callbacks save the plan, refresh its calendar events or reload the row. The sync row is
 * driven only by its checkbox.
 */
package com.lanteza.meter;

import android.content.Intent;

import java.text.DateFormat;

public final class PlanSettingsActivity extends AbstractListFragment {

    //----------------------------------------------------------------------

    static final class PlanExtras extends MeterBaseActivity.ActivityIntentExtras {

        PlanExtras() {
            super(PlanSettingsActivity.class);
        }

        PlanExtras(Intent intent) {
            super(intent);
        }

        /**
         * Returns 0 when the intent carries no plan id.
         */
        int getPlanId() {

            return getIntent2().getIntExtra(prefixedKey("planID"), 0);
        }

        void setPlanId(int value) {

            getIntent2().putExtra(prefixedKey("planID"), value);
        }

    }

    //----------------------------------------------------------------------

    private PlanStore plan;
    /**
     * Single-section layout built by buildTable; entry ids 0–3 identify Name, Start, Description
     * and Sync.
     */
    private EventLog grid;
    /**
     * Medium-length date format for the default locale, created in onBeforeCreate and used for the
     * StartDate detail.
     */
    private DateFormat dateFormat;

    //----------------------------------------------------------------------

    private void bindCell(TableCell cell, int row, int column) {

        int id = grid.findIdByPair(row, column);

        // Resets text, detail and accessory so a reused cell keeps nothing from its previous row.
        cell.setText("");
        cell.setDetailText("");
        cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);

        switch (id) {
            case 0: // Name

                cell.setText(grid.textAt(row, column));
                cell.setDetailText(plan.getName().getValue());

                break;
            case 1: // Start

                cell.setText(AppUtils.localize("PlanStart"));

                // The detail follows the date mode. Modes without a case, such as EndDate, leave
                // the detail blank from the reset above.
                switch (plan.getDateMode()) {

                    case StartDate:

                        cell.setDetailText(dateFormat.format(plan.getStartDate()));

                        break;
                    case StartWeekday:

                        cell.setDetailText(AppUtils.getWeekdayName(plan.getStartWeekday()));

                        break;
                    case None:

                        cell.setDetailText(AppUtils.localize("PlanStartNone"));

                        break;
                }

                break;
            case 2: // Description

                cell.setText(grid.textAt(row, column));
                cell.setDetailText(plan.getDescription().getValue());

                break;
            case 3: // Sync Calendar
            {
                cell.setText(grid.textAt(row, column));

                cell.createAccessory(plan.isCalendarSync(), new ToggleCheckBox.CheckedChangeListener() {
                    @Override
                    boolean onCheckedChange(ToggleCheckBox cell, boolean isChecked) {

                        // Sync can be switched on only for a StartDate plan. Otherwise the box is
                        // turned back off and an alert is shown, and nothing is saved.
                        if (isChecked && plan.getDateMode() != DateBoundary.StartDate) {

                            cell.setOn(false);

                            AppAlertDialog alert = new AppAlertDialog(getActivityContext());
                            alert.setTitle(AppUtils.localize("PlanDateCalendarSyncErrorTitle"));
                            alert.setMessage(AppUtils.localize("PlanDateCalendarSyncErrorMessage"));
                            alert.setPositiveLabel(AppUtils.localize("OK"));
                            alert.show();
                        } else {

                            plan.setCalendarSync(isChecked);
                            plan.savePlanToDatabase();

                            // Turning sync on refreshes the plan's dated activities; turning it
                            // off updates the existing calendar events.
                            if (isChecked) {

                                plan.refreshDateActivities();
                            } else {

                                plan.updateCalendarEvents();
                            }
                        }

                        return true;
                    }
                });
            }
            break;
        }
    }

    /**
     * Rows appear in the order Name, Description, Start, with Sync last and only where the
     * platform supports calendar sync. The ids keep their meaning whatever the order, so bindCell
     * and getPosition do not depend on row positions.
     */
    private void buildTable() {

        grid = EventLog.create();

        grid.startMarker();
        grid.addEntry(0, AppUtils.localize("PlanName"));
        grid.addEntry(2, AppUtils.localize("PlanDescription"));
        grid.addEntry(1, AppUtils.localize("PlanStart"));

        if (FeatureGate.isSupportedOnPlatform(Feature.CalendarSync)) {
            grid.addEntry(3, AppUtils.localize("SyncWithCalendar"));
        }
    }

    @Override
    void markStarted() {
        
        super.markStarted();

        // Any mode other than StartDate or EndDate cannot keep calendar sync, so the flag is
        // cleared and saved before the table is built.
        if (plan.getDateMode() != DateBoundary.StartDate &&
                plan.getDateMode() != DateBoundary.EndDate) {

            boolean isSyncing = plan.isCalendarSync();

            if (isSyncing) {

                plan.setCalendarSync(false);
                plan.savePlanToDatabase();
            }
        }

        // Update model

        buildTable();

        TableView.reloadData(getListView());
    }

    /**
     * The style and selection style apply only to newly created cells. Description rows use
     * Subtitle; Sync rows use Default with no selection highlight.
     */
    @Override
    TableCell bindItem(int row, int column, TableCell reuse) {

        int id = grid.findIdByPair(row, column);
        TableCell.CellStyle style = TableCell.CellStyle.Value1;
        TableCell.SelectionStyle selectionStyle = TableCell.SelectionStyle.Blue;

        switch (id) {

            case 2:

                style = TableCell.CellStyle.Subtitle;
                selectionStyle = TableCell.SelectionStyle.Blue;

                break;
            case 3:

                style = TableCell.CellStyle.Default;
                selectionStyle = TableCell.SelectionStyle.None;

                break;
        }

        if (reuse == null) {

            reuse = new TableCell(getActivityContext());
            reuse.setStyle(style);
            reuse.setSelectionStyle(selectionStyle);
        }

        bindCell(reuse, row, column);

        return reuse;
    }

    @Override
    void onItemUpdated(int row, int column, TableCell activeCell) {

        int id = grid.findIdByPair(row, column);

        switch (id) {
            case 0: // Name

                // Name edits go through a text dialog whose listener validates the input, checks
                // for duplicates, then saves.
                TextInputDialog nameForm = new TextInputDialog(getActivityContext(), InputType.Title);
                nameForm.setTitle(grid.textAt(row, column));
                nameForm.setListener(new TextInputDialog.TextInputListener() {

                    @Override
                    boolean isValid(String input) {

                        if (id != 0) return true;

                        // An empty name is rejected.
                        return (input.length() > 0);
                    }

                    @Override
                    boolean canSave(String input) {

                        if (id != 0) return true;

                        // Rejects a name that matches another plan's name exactly, compared
                        // case-sensitively, and shows an alert. Matching this plan's own current
                        // name is allowed.
                        for (PlanStore other : PlanStore.getPlans()) {

                            if (input.compareTo(other.getName().getValue()) == 0) {

                                if (other.getPlanId() != plan.getPlanId()) {

                                    AppAlertDialog alert = new AppAlertDialog(getActivityContext());
                                    alert.setTitle(AppUtils.localize("PlanNameExistsTitle"));
                                    alert.setMessage(AppUtils.localize("PlanNameExistsMessage"));
                                    alert.setPositiveLabel(AppUtils.localize("OK"));
                                    alert.show();

                                    return false;
                                }
                            }
                        }

                        return true;
                    }

                    @Override
                    String getText() {

                        if (id != 0) return null;

                        return plan.getName().getValue();
                    }

                    @Override
                    void saveText(String newText, boolean didSave) {

                        // Nothing changes when the dialog closes without saving.
                        if (!didSave) return;

                        if (id == 0) {

                            plan.getName().selectByLabel(newText);
                        }

                        plan.savePlanToDatabase();
                        // After the save, the plan's calendar events are refreshed and only this
                        // row is reloaded.
                        plan.refreshCalendarEvents();

                        TableView.reloadRow(getListView(), row, column);
                    }
                });
                nameForm.show();

                break;
            case 1: // Start

                // The start page receives the plan itself; this screen only reloads the Start row
                // when the page reports a change.
                PlanStartPage startPage = new PlanStartPage(getActivityContext());
                startPage.setPlan(plan);
                startPage.setListener(new PlanStartPage.Listener() {
                    @Override
                    void onChanged() {

                        TableView.reloadRow(getListView(), row, column);
                    }
                });
                startPage.show();

                break;
            case 2: // Description

                TextEditDialog dialog = new TextEditDialog(getActivityContext(), InputType.LongMessage);
                dialog.setTitle(grid.textAt(row, column));
                dialog.setListener(new TextEditDialog.TextEditListener() {
                    @Override
                    String getText() {

                        if (id != 2) return null;

                        return plan.getDescription().getValue();
                    }

                    @Override
                    void saveText(String text, boolean didSave) {

                        // As with the name, nothing changes unless the dialog saved; any text,
                        // including empty text, is accepted.
                        if (!didSave) return;

                        if (id == 2) {

                            plan.getDescription().selectByLabel(text);
                        }

                        plan.savePlanToDatabase();
                        plan.refreshCalendarEvents();

                        TableView.reloadRow(getListView(), row, column);
                    }

                    @Override
                    boolean isValid(String text) {

                        return true; // Always true
                    }
                });
                dialog.show();

                break;
            case 3: // Sync Calendar

                /* Handled by cell */

                break;
        }
    }
    
    /**
     * Three, matching the three values 0–2 that getPosition returns.
     */
    @Override
    int getItemCount() {
        
        return 3;
    }

    @Override
    int getItemType(int span) {

        return grid.countInMarker(span);
    }

    @Override
    int getSpanCount() {

        return grid.markerCount();
    }

    /**
     * Description maps to 1 and Sync to 2; Name and Start share 0.
     */
    @Override
    int getPosition(int row, int column) {

        int id = grid.findIdByPair(row, column);

        switch (id) {
            case 2: // Description

                return 1;
            case 3: // Sync

                return 2;
            default:

                return 0;
        }
    }

    @Override
    void onContentReady() {

        super.onContentReady();

        getListView().setStyle(TableView.TableStyle.Grouped);
        setTitle(AppUtils.localize("Settings"));
    }

    @Override
    void onBeforeCreate() {

        super.onBeforeCreate();

        PlanExtras extras = new PlanExtras(getIntent());

        // The id is used without a validity check, unlike PlanActivity, so this screen is launched
        // with the id of a stored plan.
        plan = PlanStore.getPlanById(extras.getPlanId());

        dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
    }
}
