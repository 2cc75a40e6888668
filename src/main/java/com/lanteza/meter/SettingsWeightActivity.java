/*
 * Shows a two-row settings list for the user's body weight and the weight unit, and saves changes
 * made through dialogs. onContentReady builds the row model and the unit choices that bindItem and
 * the count methods read, so it must run before the list binds. Tapping a row in onItemUpdated
 * opens either a numeric entry dialog, whose result goes through saveWeightAndPrompt, or a unit
 * picker that writes the unit to the settings table. Saving a weight fires a change notification
 * that this screen's own listener answers by reloading the list, and onDestroy removes that
 * listener.
 */
package com.lanteza.meter;

import java.util.ArrayList;

/**
 * Settings page for user's weight.
 */
public final class SettingsWeightActivity extends AbstractListFragment {
    /**
     * Launch descriptor that points the shared activity-intent machinery at this screen.
     */
    static final class WeightRoute extends MeterBaseActivity.ActivityIntentExtras {
        WeightRoute() { super(SettingsWeightActivity.class); }
    }

    private ValueSink weightListener;
    /**
     * Maps each section/row pair to a row id and supplies the row labels; built in onContentReady.
     */
    private EventLog tableModel;
    /**
     * Pairs of unit code and localized label, used for the unit row's detail text and as the
     * picker's choices.
     */
    private SortedItemList unitOptions;
    /**
     * Stored weight captured when the entry dialog opens, so saveWeightAndPrompt can tell a
     * first-time weight from an edit.
     */
    private double initialWeight;
    /**
     * Kept in a field so the ready callback can release the progress dialog and clear the
     * reference.
     */
    private AppAlertDialog2 aiDialog;


    private void saveWeightAndPrompt(double weight) {
        AppUtils.setWeight(weight);
        NotificationCenter.fire("SettingsWeightChangedNotification");

        // Offers to fill in energy figures only when the weight goes from unset to set and the
        // store reports runs missing them: opening at 0 and entering 70 prompts, while opening at
        // 80 and entering 75 does not.
        if (initialWeight <= 0 && AppUtils.weight > 0 && RunStore.getRunsMissingCalories() != null) {
            final AppAlertDialog dlg = new AppAlertDialog(getActivityContext());
            final ActivityTypeInfo info = ActivityTypeInfo.find(ActivityTypeInfo.getCurrentType());
            dlg.setTitle(AppUtils.localize(AppUtils.useCalories ? "SettingsCalcCaloriesAlertTitle" : "SettingsCalcEnergyBurnAlertTitle"));
            // The message is formatted through the current activity type's info, so the text names
            // that type.
            dlg.setMessageText(info.localizeFormat(AppUtils.useCalories ? "SettingsCalcCaloriesFor%sAlertMessage" : "SettingsCalcEnergyBurnFor%sAlertMessage"));
            dlg.setNegativeLabel(AppUtils.localize("No"));
            dlg.setPositiveLabel(AppUtils.localize("Yes"));
            dlg.setListener(new AppAlertDialog.AlertDialogListener() {
                @Override
                void onPositive() {
                    aiDialog = new AppAlertDialog2(getActivityContext());
                    aiDialog.setTitle(AppUtils.localize(AppUtils.useCalories ? "SettingsCalcCaloriesAIAlertTitle" : "SettingsCalcEnergyBurnAIAlertTitle"));
                    aiDialog.setMessage(AppUtils.localize(AppUtils.useCalories ? "SettingsCalcCaloriesAIAlertMessage" : "SettingsCalcEnergyBurnAIAlertMessage"));
                    aiDialog.setCallback(new AppAlertDialog2.ProgressCallback() {
                        @Override
                        void onReady() {
                            // Queried again here because the set of runs can change between the
                            // first check and the user accepting.
                            final ArrayList<Integer> calories = RunStore.getRunsMissingCalories();
                            if (AppUtils.isNotEmpty(calories))
                                RunStore.recalculateCalories(calories);

                            // dismiss the dialog
                            if (aiDialog != null) {
                                aiDialog.safeRelease();
                                aiDialog = null;
                            }
                        }
                    });
                    aiDialog.show();
                }
            });
            dlg.show();
        }
    }

    private void refreshList() {
        TableView.reloadData(getListView());
    }

    @Override
    void markStarted() {
        super.markStarted();
        TableView.reloadData(getListView());
    }

    @Override
    TableCell bindItem(int s, int r, TableCell reusable) {
        TableCell cell = reusable;

        //noinspection SwitchStatementWithoutDefaultBranch
        switch(tableModel.findIdByPair(s, r)) {
            case rowWeight:
                if (cell == null) {
                    cell = new TableCell(getActivityContext());
                    cell.setStyle(TableCell.CellStyle.Value1);
                    cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
                    cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                }
                cell.setText(tableModel.textAt(s, r));
                // The detail shows the weight in display units, so it follows the chosen unit.
                cell.setDetailText(AppUtils.formatWeight(AppUtils.getDisplayWeight()));
                break;
            case rowUnit:
                if (cell == null) {
                    cell = new TableCell(getActivityContext());
                    cell.setStyle(TableCell.CellStyle.Value1);
                    cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
                    cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                }
                cell.setText(tableModel.textAt(s, r));
                // The label is looked up in unitOptions by the current unit's code.
                cell.setDetailText(unitOptions.getTextByKey(AppUtils.weightUnit.getCode()));
                break;
            default:
                // Any other row is plain text that cannot be selected.
                if (cell == null) {
                    cell = new TableCell(getActivityContext());
                    cell.setSelectionStyle(TableCell.SelectionStyle.None);
                    cell.setAccessoryType(TableCell.AccessoryType.None);
                }
                cell.setText(tableModel.textAt(s, r));
                break;
        }
        return cell;
    }

    @Override
    void onItemUpdated(int s, int r, TableCell reusable) {
        switch(tableModel.findIdByPair(s, r)) {
            case rowWeight:
                final DistanceInputDialog inputDlg = new DistanceInputDialog(getActivityContext());
                inputDlg.setTitle(AppUtils.localize("SettingsWeight"));
                inputDlg.setMessageText(AppUtils.localize(AppUtils.useCalories ? "SettingsCaloriesTutorial" : "SettingsEnergyBurnTutorial"));
                // Three integer places and no fraction limit entry to whole numbers up to 999 in
                // display units.
                inputDlg.setLeftPlaces(3);
                inputDlg.setRightPlaces(0);
                inputDlg.setValue2(AppUtils.getDisplayWeight());
                inputDlg.setListener(new DistanceInputDialog.ValueListener() {
                    @Override
                    void onShowing(final DistanceInputDialog dialog) {
                        // Captured when the dialog shows, before any save, so it holds the
                        // previously stored weight.
                        initialWeight = AppUtils.weight;
                    }

                    @Override
                    void onValueSet(final DistanceInputDialog dialog, final boolean ok) {
                        // Cancelling leaves the stored weight untouched.
                        if (ok)
                            saveWeightAndPrompt(dialog.getValue2());
                    }
                });
                inputDlg.show();
                break;
            case rowUnit: {
                final ChoiceDialog2 pickerDlg = new ChoiceDialog2(getActivityContext());
                pickerDlg.setTitle(AppUtils.localize("SettingsAppWeightMeasure"));
                pickerDlg.addItems(unitOptions);
                pickerDlg.setListener(new ChoiceDialog2.ChoiceDialogListener() {
                    @Override
                    void onChoiceSelected(final int choice) {
                        // The picker hands back the chosen code, which becomes the current unit
                        // and is written to the single settings row, key 1.
                        AppUtils.weightUnit = WeightUnit.fromCode(choice);
                        final SqlStatement st = new SqlStatement("UPDATE settings SET appWeightMeasure=? WHERE key=1");
                        st.bindInt(AppUtils.weightUnit.getCode());
                        st.step();
                        st.close();
                        // Reloads so both the unit row and the weight row's display value reflect
                        // the new unit.
                        TableView.reloadData(getListView());
                    }

                    @Override
                    Integer getSelectedChoice() {
                        // Preselects the current unit in the picker.
                        return AppUtils.weightUnit.getCode();
                    }
                });
                pickerDlg.show();
            }
                break;
        }
    }

    /**
     * This and the other count overrides read tableModel, so they depend on onContentReady having
     * built it.
     */
    @Override
    int getItemCount() {
        return tableModel.sizeHint();
    }

    @Override
    int getItemType(int span) {
        return tableModel.countInMarker(span);
    }

    @Override
    int getSpanCount() {
        return tableModel.markerCount();
    }

    @Override
    int getPosition(int s, int r) {
        return tableModel.findIdByPair(s, r);
    }

    @Override
    protected void onDestroy() {
        if (weightListener != null) {
            // Unsubscribes the listener registered in onContentReady so a destroyed screen gets no
            // more reload requests.
            NotificationCenter.unsubscribeAll(weightListener);
            weightListener = null;
        }
        super.onDestroy();
    }

    /**
     * Row ids stored in tableModel and matched by the switches in bindItem and onItemUpdated.
     */
    private final int rowWeight = 0;
    private final int rowUnit = 1;
    private final int rowExtra = 2;

    @Override
    void onContentReady() {
        super.onContentReady();

        tableModel = EventLog.create();
        // Both rows go into the one section this marker starts.
        tableModel.startMarker();
        tableModel.addEntry(rowWeight, AppUtils.localize("SettingsWeight"));

        tableModel.addEntry(rowUnit, AppUtils.localize("SettingsAppWeightMeasure"));

        unitOptions = SortedItemList.create();
        unitOptions.addText(WeightUnit.Pounds.getCode(), AppUtils.localize("SettingsPounds"));
        unitOptions.addText(WeightUnit.Kilograms.getCode(), AppUtils.localize("SettingsKilograms"));
        unitOptions.sort();

        setTitle(AppUtils.localize("SettingsAppWeightMeasure"));

        // The listener is kept in weightListener so onDestroy can remove it; it reloads the list
        // whenever a save fires the weight-change notification.
        NotificationCenter.subscribe("SettingsWeightChangedNotification", (weightListener = new ValueSink() {
            @Override
            public void put(String name, Object param) {
                switch (name) {
                    case "SettingsWeightChangedNotification":
                        refreshList();
                        break;
                }
            }
        }));
    }
}
