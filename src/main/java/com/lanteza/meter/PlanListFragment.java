/*
 * A fragment that lists the stored training plans in a single-column grid, one entry for each plan
 * in PlanStore's list. getItemAt fills each cell from the plan at its row index. A tap opens that
 * plan in PlanActivity in edit mode. A long press offers Move Up, Move Down and Delete; moves
 * reorder the shared list, save it with saveOrder and reload the table. The options menu adds an
 * Add submenu that either copies an existing plan or creates one for a chosen race distance, then
 * opens the result for editing.
 */
package com.lanteza.meter;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;

import java.util.ArrayList;

public final class PlanListFragment extends GridSelectionFragment {
    /**
     * Both icons are loaded in onCreate; completedIcon marks plans with partial progress and
     * startedIcon marks plans with done activities.
     */
    private Drawable completedIcon;
    /**
     * Choices for the new-plan picker, keyed by RaceDistance value so that onChoiceSelected can
     * map the chosen int back with fromValue.
     */
    private SortedItemList planTypeMenu;
    private Drawable startedIcon;

    @Override
    int getItemCount() {
        return 1;
    }

    @Override
    int getColumnCount() {
        return 1;
    }

    /**
     * Returns the plan count whatever the column; getItemAt indexes plans by its row argument.
     */
    @Override
    int getSectionCount(int column) {
        return PlanStore.getPlanCount();
    }

    @Override
    int getItemViewType(int section, int row) {
        return 0;
    }

    /**
     * Reloads the table once the base class has marked the pause, so the rows reflect the current
     * PlanStore state.
     */
    @Override
    void markPaused() {
        super.markPaused();
        TableView.reloadData(getContentView());
    }

    @Override
    TableCell getItemAt(int section, int row, TableCell cell) {
        // A new Subtitle cell is built only when none is passed in; every field is overwritten
        // below, including the image being set to null, so a reused cell keeps no stale icon.
        if (cell == null) {
            cell = new TableCell(getActivityContext());
            cell.setStyle(TableCell.CellStyle.Subtitle);
        }
        PlanStore plan = PlanStore.getPlans().get(row);
        cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
        String primaryText = plan.getName().getValue();
        // In debug mode the plan id is appended, for example a plan named "Plan" with id 7 shows
        // as "Plan (7)".
        if (AppUtils.debugMode) {
            primaryText = primaryText.concat(AppUtils.format(" (%d)", Integer.valueOf(plan.getPlanId())));
        }
        cell.setText(primaryText);
        cell.setDetailText(plan.getDescription().getValue());
        // Partial progress is checked first, so a plan that also has done activities still gets
        // completedIcon.
        if (plan.hasPartialProgress()) {
            cell.setImage(this.completedIcon);
        } else if (plan.hasDoneActivities()) {
            cell.setImage(this.startedIcon);
        } else {
            cell.setImage(null);
        }
        return cell;
    }

    @Override
    void setItemAt(int section, int row, TableCell unused) {
        PlanStore plan = PlanStore.getPlans().get(row);
        PlanActivity.PlanExtras extras = new PlanActivity.PlanExtras();
        extras.setPlanId(plan.getPlanId());
        extras.setEditMode(true);
        extras.launch(getActivityContext());
    }

    @Override
    boolean onItemLongPress(int section, final int row, TableCell cell) {
        PopupMenuHelper sheet = new PopupMenuHelper(getActivityContext(), cell);
        int n = PlanStore.getPlans().size();
        // Move Up needs a row above and Move Down needs a row below. Example with 3 plans: row 0
        // gets only Down, row 2 only Up, row 1 both; a single plan gets only Delete and Cancel.
        if (n > 1 && row > 0) {
            sheet.addItem(0, AppUtils.localize("MoveUp"));
        }
        if (n > 1 && row < n - 1) {
            sheet.addItem(1, AppUtils.localize("MoveDown"));
        }
        sheet.addItem(2, AppUtils.localize("Delete"));
        // Cancel uses index 3, which reaches the default branch and does nothing.
        sheet.addOption(3, AppUtils.localize("Cancel"));
        sheet.setListener(new PopupMenuHelper.ItemSelectionListener() {
            @Override
            void onItemSelected(PopupMenuHelper actionSheet, int index) {
                // row is captured when the menu opens, but the plan list is fetched again at
                // selection time.
                switch (index) {
                    case 0:
                        ArrayList<PlanStore> plans = PlanStore.getPlans();
                        PlanStore data = plans.get(row);
                        // Removing and then reinserting at row - 1 swaps the plan with the one
                        // above: [A,B,C] at row 2 becomes [A,C,B].
                        plans.remove(row);
                        plans.add(row - 1, data);
                        PlanStore.saveOrder();
                        TableView.reloadData(PlanListFragment.this.getContentView());
                        return;
                    case 1:
                        ArrayList<PlanStore> plans2 = PlanStore.getPlans();
                        PlanStore trainingPlan2 = plans2.get(row);
                        plans2.remove(row);
                        plans2.add(row + 1, trainingPlan2);
                        PlanStore.saveOrder();
                        TableView.reloadData(PlanListFragment.this.getContentView());
                        return;
                    case 2:
                        ArrayList<PlanStore> plans3 = PlanStore.getPlans();
                        // An out-of-range row is treated the same as a plan whose canRemove is
                        // false, and the error alert is shown.
                        PlanStore planToDelete = row < plans3.size() ? plans3.get(row) : null;
                        if (planToDelete == null || !planToDelete.canRemove()) {
                            AppAlertDialog alert = new AppAlertDialog(PlanListFragment.this.getActivityContext());
                            alert.setTitle(AppUtils.localize("CannotDeletePlanErrorTitle"));
                            alert.setMessage(AppUtils.localize("CannotDeletePlanErrorMessage"));
                            alert.setPositiveLabel(AppUtils.localize("OK"));
                            alert.show();
                            return;
                        }
                        // The table is reloaded straight after the delete call so the row
                        // disappears without a save of the order.
                        planToDelete.deleteIfUnused();
                        TableView.reloadData(PlanListFragment.this.getContentView());
                        return;
                    default:
                        return;
                }
            }
        });
        sheet.show();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.startedIcon = AppUtils.loadIcon("plan_pane_plan_started.png");
        this.completedIcon = AppUtils.loadIcon("plan_pane_plan_done.png");
        // Plan names come from PlanStore for RaceDistance3 constants, while the keys are
        // RaceDistance values.
        this.planTypeMenu = SortedItemList.create();
        this.planTypeMenu.addText(RaceDistance.FiveK.getValue(), PlanStore.getPlanName(RaceDistance3.FiveK));
        this.planTypeMenu.addText(RaceDistance.TenK.getValue(), PlanStore.getPlanName(RaceDistance3.TenK));
        this.planTypeMenu.addText(RaceDistance.HalfMarathon.getValue(), PlanStore.getPlanName(RaceDistance3.HalfMarathon));
        this.planTypeMenu.addText(RaceDistance.Marathon.getValue(), PlanStore.getPlanName(RaceDistance3.Marathon));
        // Custom gets a localized blank label instead of a plan name.
        this.planTypeMenu.addText(RaceDistance.Custom.getValue(), AppUtils.localize("StopwatchPageNameBlank"));
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        SubMenu add = menu.addSubMenu(AppUtils.localize("Add"));
        add.setIcon(AppUtils.loadIcon("icon_add.png", Colors.whiteColor));
        // 1 is MenuItem.SHOW_AS_ACTION_IF_ROOM, so the Add icon appears in the action bar when
        // there is space.
        add.getItem().setShowAsAction(1);
        add.add(AppUtils.localize("PlanCopyPlan")).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem menuItem) {
                ChoiceDialog2 picker = new ChoiceDialog2(PlanListFragment.this.getActivityContext());
                picker.setTitle(AppUtils.localize("PlanCopyPlan"));
                for (PlanStore trainingPlan : PlanStore.getPlans()) {
                    // Each choice is keyed by plan id, so onChoiceSelected receives the id of the
                    // plan to copy.
                    picker.addItem(trainingPlan.getPlanId(), trainingPlan.getName().getValue());
                }
                picker.setListener(new ChoiceDialog2.ChoiceDialogListener() {
                    @Override
                    Integer getSelectedChoice() {
                        return null;
                    }

                    @Override
                    void onChoiceSelected(int choice) {
                        // If no plan has that id any more, nothing happens.
                        PlanStore existingPlan = PlanStore.getPlanById(choice);
                        if (existingPlan != null) {
                            // The copy is renamed by formatting the original's name into the
                            // localized copy pattern and saved; its plan id is read after
                            // savePlanToDatabase and then opened for editing.
                            PlanStore planCopy = new PlanStore(existingPlan);
                            planCopy.getName().selectByLabel(AppUtils.format(AppUtils.localize("SAEActivityCopyFmt"), existingPlan.getName().getValue()));
                            planCopy.savePlanToDatabase();
                            PlanActivity.PlanExtras extras = new PlanActivity.PlanExtras();
                            extras.setPlanId(planCopy.getPlanId());
                            extras.setEditMode(true);
                            extras.launch(PlanListFragment.this.getActivityContext());
                        }
                    }
                });
                picker.show();
                return true;
            }
        });
        add.add(AppUtils.localize("PlanNewPlan")).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem menuItem) {
                ChoiceDialog2 picker = new ChoiceDialog2(PlanListFragment.this.getActivityContext());
                picker.setTitle(AppUtils.localize("PlanNewPlan"));
                picker.addItems(PlanListFragment.this.planTypeMenu);
                picker.setListener(new ChoiceDialog2.ChoiceDialogListener() {
                    @Override
                    Integer getSelectedChoice() {
                        return null;
                    }

                    @Override
                    void onChoiceSelected(int choice) {
                        int baseType;
                        int baseType2;
                        PlanStore plan;
                        // The four distance cases each create a plan through their factory with
                        // base type 0 and open it in edit mode; Custom creates no plan.
                        switch (RaceDistance.fromValue(choice)) {
                            case FiveK: {
                                baseType2 = 0;
                                plan = PlanStore.createFiveKPlan(baseType2);
                                PlanActivity.PlanExtras extras = new PlanActivity.PlanExtras();
                                extras.setPlanId(plan.getPlanId());
                                extras.setEditMode(true);
                                extras.launch(PlanListFragment.this.getActivityContext());
                                return;
                            }
                            case TenK: {
                                baseType2 = 0;
                                plan = PlanStore.createTenKPlan(baseType2);
                                PlanActivity.PlanExtras extras = new PlanActivity.PlanExtras();
                                extras.setPlanId(plan.getPlanId());
                                extras.setEditMode(true);
                                extras.launch(PlanListFragment.this.getActivityContext());
                                return;
                            }
                            case HalfMarathon: {
                                baseType2 = 0;
                                plan = PlanStore.createHalfMarathonPlan(baseType2);
                                PlanActivity.PlanExtras extras = new PlanActivity.PlanExtras();
                                extras.setPlanId(plan.getPlanId());
                                extras.setEditMode(true);
                                extras.launch(PlanListFragment.this.getActivityContext());
                                return;
                            }
                            case Marathon: {
                                baseType2 = 0;
                                plan = PlanStore.createMarathonPlan(baseType2);
                                PlanActivity.PlanExtras extras = new PlanActivity.PlanExtras();
                                extras.setPlanId(plan.getPlanId());
                                extras.setEditMode(true);
                                extras.launch(PlanListFragment.this.getActivityContext());
                                return;
                            }
                            case Custom: {
                                // Custom launches PlanActivity with plan id 0 in edit mode instead
                                // of the id of a stored plan.
                                baseType = 0;
                                PlanActivity.PlanExtras extras2 = new PlanActivity.PlanExtras();
                                extras2.setPlanId(baseType);
                                extras2.setEditMode(true);
                                extras2.launch(PlanListFragment.this.getActivityContext());
                                return;
                            }
                            default:
                                return;
                        }
                    }
                });
                picker.show();
                return true;
            }
        });
        // This item has no click listener, so choosing it only closes the menu.
        add.add(AppUtils.localize("Cancel"));
    }
}
