/*
 * Lists every competitor in a single-column table and either opens one for viewing or picks one
 * for a run, depending on the run ID in the fragment arguments. onCreate reads that ID into runId,
 * sets viewOnly when it is not a valid run, and seeds the selection from the run's stored
 * competitor. In pick mode a tap updates the selection, writes it to RunStore, moves the checkmark
 * and posts a run-update notification. A long press offers deletion, and the Add menu opens the
 * editor for a new competitor. When modal, finishWithSelection hands the selection back to the
 * calling activity.
 */
package com.lanteza.meter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.ArrayList;

public final class CompetitorsFragment2 extends GridSelectionFragment {

    /**
     * Result object handed back to the caller. selectCompetitor keeps it in step with
     * selectedCompetitorId, so assign the ID only through that method.
     */
    private CompetitorsActivity.CompetitorSelectionResult selection;
    private int selectedCompetitorId;
    private boolean viewOnly;
    /**
     * Run being edited, or -1 when the arguments carry none; set once in onCreate.
     */
    private int runId;

    /**
     * Keeps the run ID in the fragment's argument bundle; getRunId falls back to -1 when none was
     * stored.
     */
    static final class RunPreferences extends ObservingFragment.DialogArgs {
        int getRunId() { return bundle.getInt(key("runID"), -1); }
        void setRunId(int runId) { bundle.putInt(key("runID"), runId); }

        RunPreferences() { super(); }
        RunPreferences(Bundle bundle) { super(bundle); }
    }

    /**
     * Opens the competitor editor modally with ID -1 for a new entry, under request code 0; the
     * outcome arrives in onActivityResult.
     */
    private void openNewCompetitor() {
        CompetitorActivity.CompetitorIntent intent = new CompetitorActivity.CompetitorIntent();
        intent.setCompetitorId(-1);
        intent.setModal(true);
        intent.launchFromFragment(this, 0);
    }
    /**
     * Does nothing unless the fragment is modal and still attached to an activity; otherwise it
     * returns RESULT_OK with the selection's intent and closes the activity. It runs from the
     * resume and stop hooks and after each pick.
     */
    private void finishWithSelection() {
        if (isModal()) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.setResult(Activity.RESULT_OK, selection.getIntent3());
                activity.finish();
            }
        }
    }
    /**
     * Sets the field and the result object in one step so the two never disagree.
     */
    private void selectCompetitor(int id) { selection.setSelectedCompetitorId(selectedCompetitorId = id); }

    /**
     * The table has one section and one column, and its row count comes from Competitor.count();
     * each row indexes straight into Competitor.getAll().
     */
    @Override int getSectionCount(int section) { return Competitor.count(); }
    @Override int getItemCount() { return 1; }
    @Override int getColumnCount() { return 1; }

    @Override void onResumeHook() { finishWithSelection(); }
    @Override void onStopHook() {
        finishWithSelection();
    }
    @Override void markPaused() {
        super.markPaused();
        TableView.reloadData(getContentView());
    }
    @Override int getItemViewType(int section, int row) {
        return 0;
    }
    @Override TableCell getItemAt(int section, int row, TableCell cell) {
        if (cell == null) cell = new TableCell(getActivityContext());

        // A nameless competitor with ID 0 shows the localized "CompetitorMe" label; in debug mode
        // the ID is appended, e.g. "Name (7)".
        String name;
        Competitor competitor = Competitor.getAll().get(row);
        if (competitor.getName().length() == 0 && competitor.getId() == 0)
            name = AppUtils.localize("CompetitorMe");
        else name = competitor.getName();
        if (AppUtils.debugMode)
            name += AppUtils.format(" (%d)", competitor.getId());
        cell.setText(name);

        // ID 0 is drawn bold to set it apart from every other row.
        if (competitor.getId() == 0)
            cell.applyBoldTextFont();
        else cell.applyTextFontDefault();

        Drawable icon = competitor.getIconDrawable();
        if (icon != null)
            cell.setImage(icon);

        // View mode gives every row a disclosure arrow; pick mode puts a checkmark only on the row
        // whose ID equals selectedCompetitorId.
        if (viewOnly)
            cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
        else if (RunStore.isValidRunId(runId)) {
            if (competitor.getId() == selectedCompetitorId)
                cell.setAccessoryType(TableCell.AccessoryType.Checkmark);
            else cell.setAccessoryType(TableCell.AccessoryType.None);
        }
        else cell.setAccessoryType(TableCell.AccessoryType.None);
        return cell;
    }
    /**
     * Offers Delete (index 0) and Cancel; any index other than 0 does nothing.
     */
    @Override boolean onItemLongPress(final int section, final int row, TableCell cell) {
        final PopupMenuHelper actionSheet = new PopupMenuHelper(getActivityContext(), cell);
        actionSheet.addItem(0, AppUtils.localize("Delete"));
        actionSheet.addOption(1, AppUtils.localize("Cancel"));
        actionSheet.setListener(new PopupMenuHelper.ItemSelectionListener() {
            @Override void onItemSelected(PopupMenuHelper aActionSheet, int aButtonIndex) {
                if (aButtonIndex == 0) {
                    // The list is read again when the choice is made, so row indexes the list as
                    // it stands at that moment.
                    final Competitor competitor = Competitor.getAll().get(row);
                    // ID 0 cannot be deleted; only an alert is shown.
                    if (competitor.getId() == 0) {
                        AppAlertDialog dlg = new AppAlertDialog(getActivityContext());
                        dlg.setTitle(AppUtils.localize("CompetitorDeleteMeTitle"));
                        dlg.setMessage(AppUtils.localize("CompetitorDeleteMeMessage"));
                        dlg.setPositiveLabel(AppUtils.localize("OK"));
                        dlg.show();
                    }
                    else if (competitor.countRuns() != 0 || runId != -1) {
                        // Competitors with recorded runs, or any deletion while a run is being
                        // edited, need confirmation first.
                        AppAlertDialog dlg = new AppAlertDialog(getActivityContext());
                        dlg.setTitle(AppUtils.localize("AreYouSureTitle"));
                        dlg.setMessage(AppUtils.localize("CompetitorDeleteWarning"));
                        dlg.setNegativeLabel(AppUtils.localize("Cancel"));
                        dlg.setPositiveLabel(AppUtils.localize("OK"));
                        dlg.setListener(new AppAlertDialog.AlertDialogListener() {
                            @Override void onPositive() {
                                int oldId = competitor.getId();
                                competitor.delete();
                                // Falling back to ID 0 keeps both the selection and the run
                                // pointing at a competitor that still exists after the delete.
                                if (oldId == selectedCompetitorId)
                                    selectCompetitor(0);
                                if (runId != -1 && RunStore.getCompetitorId(runId) == oldId)
                                    RunStore.updateCompetitorId(0, runId);
                                TableView.reloadData(getContentView());
                            }
                        });
                        dlg.show();
                    } else {
                        // No runs and no run context: the selection is reset before deleting, then
                        // the table reloads.
                        if (competitor.getId() == selectedCompetitorId)
                            selectCompetitor(0);
                        competitor.delete();
                        TableView.reloadData(getContentView());
                    }
                }
            }
        });
        actionSheet.show();
        return true;
    }
    @Override void setItemAt(int section, int row, TableCell cell) {
        ArrayList<Competitor> competitors = Competitor.getAll();
        // In view mode a tap opens the competitor modally without waiting for a result.
        if (viewOnly) {
            CompetitorActivity.CompetitorIntent intent = new CompetitorActivity.CompetitorIntent();
            intent.setCompetitorId(competitors.get(row).getId());
            intent.setModal(true);
            intent.launch(getActivityContext());
        }
        else {
            Competitor competitor = competitors.get(row);
            selectCompetitor(competitor.getId());
            // The old checkmark is found by the run's stored competitor ID, so it must be read
            // before updateCompetitorId overwrites it. When cellAt gives no cell, only the stored
            // data changes.
            if (RunStore.isValidRunId(runId)) {
                int oldId = RunStore.getCompetitorId(runId);
                for (int i = 0; i < competitors.size(); ++i) {
                    if (competitors.get(i).getId() == oldId) {
                        cell = TableView.cellAt(getContentView(), 0, i);
                        if (cell != null)
                            cell.setAccessoryType(TableCell.AccessoryType.None);
                        break;
                    }
                }
                RunStore.updateCompetitorId(competitor.getId(), runId);
                // Tells observers that this run's competitor changed.
                NotificationCenter.post("RunUpdateRunNotification", runId);
            }
            cell = TableView.cellAt(getContentView(), 0, row);
            if (cell != null)
                cell.setAccessoryType(TableCell.AccessoryType.Checkmark);
            finishWithSelection();
        }
    }

    /**
     * Only RESULT_OK with a real ID (not -1) changes the selection; a cancelled editor leaves it
     * as it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            CompetitorActivity.CompetitorResult result = new CompetitorActivity.CompetitorResult(data);
            if (result.getCompetitorId() != -1)
                selectCompetitor(result.getCompetitorId());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selection = new CompetitorsActivity.CompetitorSelectionResult();
        // A valid run ID means a competitor is being chosen for that run; otherwise the
        // list only opens competitors for viewing.
        int id;
        RunPreferences prefs = new RunPreferences(getArguments());
        // View mode seeds the selection with -1, while pick mode starts from the competitor
        // already stored for the run.
        viewOnly = !RunStore.isValidRunId(runId = prefs.getRunId());
        if (viewOnly)
            id = -1;
        else {
            id = RunStore.getCompetitorId(runId);
        }
        selectCompetitor(id);
        // Without this call onCreateOptionsMenu is never invoked and the Add action does not
        // appear.
        setHasOptionsMenu(true);
    }
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        MenuItem item = menu.add(AppUtils.localize("Add"));
        item.setIcon(AppUtils.loadIcon("icon_add.png", Colors.whiteColor));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                openNewCompetitor();
                return true;
            }
        });
    }
}
