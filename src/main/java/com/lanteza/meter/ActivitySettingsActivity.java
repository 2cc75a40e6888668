/*
 * Shows and edits the settings of one stored activity as a grouped table in which every row is
 * keyed by a fixed integer item id. onContentReady loads the activity and optional plan from the
 * launching Intent, caches feature availability and fills the choice lists. markStarted then
 * builds settingsTable, which the adapter hooks use to turn each (section, row) pair into an item
 * id. bindItem fills a cell from the activity for that id. onItemUpdated opens a dialog, picker or
 * list screen whose callback writes the new value into the activity, calls refreshActivity and
 * reloads the affected row, while bike and shoe choices come back through onActivityResult under
 * request codes 2 and 3.
 */
package com.lanteza.meter;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/**
 * The item ids used in buildTable, canSelectItem, bindItem and onItemUpdated must stay in step. An
 * id that buildTable adds but bindItem has no case for shows only its label with an empty detail,
 * and one missing from onItemUpdated does nothing when tapped.
 */
public final class ActivitySettingsActivity extends AbstractListFragment {
    /**
     * The activity being edited. Every row reads from it and every dialog or toggle callback
     * writes to it before refreshActivity persists it. It is loaded in onContentReady, so each
     * later method relies on that having run.
     */
    private Activity2 activity;
    /**
     * Section and row layout built by buildTable, mapping each (section, row) pair to an item id
     * and label. The adapter hooks at the end of the class answer entirely from it, so the list
     * always reflects the last buildTable call.
     */
    private EventLog settingsTable;
    /**
     * Key-to-label lists for the choice rows, filled once in onContentReady. bindItem looks up the
     * label for the activity's current key, and the pickers are filled from the same list, so the
     * shown text and the offered choices share one mapping.
     */
    private SortedItemList stopDetectionOptions;
    private SortedItemList internetOptions;
    private SortedItemList indoorsOptions;
    private SortedItemList stepsOptions;
    private SortedItemList stepDistanceOptions;
    private SortedItemList stepMeasureOptions;
    /**
     * Built in markStarted rather than onContentReady because its entries depend on the activity's
     * distance unit. Its keys are AnnouncementFrequency values, which row 10 displays and sets.
     */
    private SortedItemList splitDistanceOptions;
    /**
     * Stats offered by the picker for the two summary layout rows, 23 and 24.
     */
    private ArrayList<MetricType4> runLayoutOptions;
    /**
     * Only tested for null, in the name validator: while a plan is present, any name is accepted
     * there.
     */
    private PlanStore plan;
    /**
     * True when the Intervals feature is available, or otherwise only for Run and Run5K workout
     * types. It decides how row 6 (stop at end) behaves.
     */
    private boolean canEditIntervals;
    /**
     * Feature flags read once from FeatureGate in onContentReady. They gate the rows that open the
     * upgrade screen, and later FeatureGate changes are not seen until onContentReady runs again.
     */
    private boolean hasActivities;
    private boolean hasStopDetection;
    private boolean hasBikes;
    private boolean hasShoes;
    private boolean hasPedometer;
    /**
     * Only used to compute canEditIntervals.
     */
    private boolean hasIntervals;

    /**
     * Launches the upgrade screen for the given feature, with dismissal kind "back" and
     * finish-on-select set. Rows whose feature is unavailable call this instead of opening their
     * editor.
     */
    private static void openUpgrade(Feature feature, Context context) {
        UpgradeActivity.UpgradeArgs builder = new UpgradeActivity.UpgradeArgs();
        builder.setFeatureId(feature);
        builder.setDismissalKind("back");
        builder.setFinishOnSelect(true);
        builder.start(context);
    }

    /**
     * Maps a distance unit to the localization key shown in row 11. Miles, Kilometers,
     * NauticalMiles and AppSetting each have a key, and any other value yields null.
     */
    private static String measureKey(DistanceUnit2 distanceUnit) {
        switch (distanceUnit) {
            case Miles:
                return "SettingsMiles";
            case Kilometers:
                return "SettingsKilometers";
            case NauticalMiles:
                return "SettingsNauticalMiles";
            default:
                return distanceUnit == DistanceUnit2.AppSetting ? "SAEAppSetting" : null;
        }
    }

    /**
     * Localization key for row 9: true gives the speed label and false the pace label.
     */
    private static String speedPaceKey(boolean speedBased) {
        if (speedBased == true) {
            return "SAESpeed";
        }

        return "SAEPace";
    }

    /**
     * With Manual measure and a stored stride length that passes isValidValue, the stored length
     * is returned. With Automatic measure, or a stored value that fails isValidValue, the
     * StepCounter average for the activity's distance unit is used instead: the unfiltered one
     * when typeHasMetricUnits is true and the filtered one otherwise. Row 18 displays this value
     * and its input dialog is seeded from it.
     */
    private double getStepLength() {
        return activity.getStrideMeasure() == CalibrationMode.Automatic || !AppUtils.isValidValue(activity.getStrideLength()) ? (activity.typeHasMetricUnits() ? StepCounter.getUnfilteredAverageSpeed(activity.getDistanceUnit()) : StepCounter.getFilteredAverageSpeed(activity.getDistanceUnit())) : activity.getStrideLength();
    }

    /**
     * Picker entries for row 1: every type when the Activities feature is available, otherwise
     * only the available types.
     */
    private ArrayList<ActivityTypeInfo> getActivityTypes() {
        return hasActivities ? ActivityTypeInfo.getAll() : ActivityTypeInfo.getAvailable();
    }

    /**
     * Candidates for row 8 (summarizes into). With the Activities feature every listed activity is
     * offered; without it, only those whose isAvailable is true.
     */
    private ArrayList<Activity2> getAvailableActivities() {
        ArrayList<Activity2> list = Activity2.listActivities(true);
        if (hasActivities) {
            return list;
        }
        // Keeps the order of listActivities while dropping activities that are not available.
        ArrayList<Activity2> filtered = new ArrayList<Activity2>();
        for (Activity2 item : list) {
            if (item.isAvailable()) {
                filtered.add(item);
            }
        }
        return filtered;
    }

    /**
     * Reports No whenever the Pedometer feature is unavailable, whatever the activity stores. That
     * hides rows 16 to 18 in buildTable and shows row 15 as Off.
     */
    private DefaultYesNoSetting getStepsSetting() {
        return !FeatureGate.isAvailable(Feature.Pedometer) ? DefaultYesNoSetting.No : activity.getUseSteps();
    }

    /**
     * Rebuilds settingsTable from scratch, so it can be called again when a choice changes which
     * rows exist, as the stride measure picker does. startMarker begins a new section, and
     * startValueMarker begins one carrying the given header text, which getItemSubtitle later
     * returns. The order of addEntry calls is the order rows appear within a section.
     */
    private void buildTable() {
        settingsTable = EventLog.create();
        settingsTable.startMarker();
        settingsTable.addEntry(0, AppUtils.localize("SAEName"));
        settingsTable.addEntry(4, AppUtils.localize("Notes"));
        // The Done row appears only for activities used in a plan.
        if (activity.isUsedAsPlanActivity()) {
            settingsTable.addEntry(5, AppUtils.localize("Done"));
        }
        settingsTable.startMarker();
        // The bike and shoe rows swap places so that, for cycling workouts, the bike row comes
        // first.
        if (AppUtils.getWorkoutType() == ActivityType2.Cycle) {
            settingsTable.addEntry(2, AppUtils.localize("BikeSng"));
            settingsTable.addEntry(3, AppUtils.localize("ShoesSng"));
        } else {
            settingsTable.addEntry(3, AppUtils.localize("ShoesSng"));
            settingsTable.addEntry(2, AppUtils.localize("BikeSng"));
        }
        settingsTable.startMarker();
        settingsTable.addEntry(1, AppUtils.localize("SAEType"));
        settingsTable.addEntry(8, AppUtils.localize("SAESummarizesInto"));
        settingsTable.addEntry(10, AppUtils.localize("SAESplitDistance"));
        settingsTable.addEntry(12, AppUtils.localize("SettingsStopDetection"));
        settingsTable.addEntry(14, AppUtils.localize("SettingsUseIndoors"));
        // Steps section: row 15 always appears, while the rows below depend on the steps and
        // stride settings.
        settingsTable.startValueMarker(AppUtils.localize("StatsItemSteps"));
        settingsTable.addEntry(15, AppUtils.localize("SettingsUseSteps"));
        // Rows 16 to 18 are left out when steps resolve to No, which includes every case where the
        // Pedometer feature is unavailable.
        if (getStepsSetting() != DefaultYesNoSetting.No) {
            settingsTable.addEntry(16, AppUtils.localize("SettingsUseStepDistance"));
            settingsTable.addEntry(17, AppUtils.localize("SettingsStepMeasure"));
            // Row 18 appears for Automatic and Manual stride measure but not for AppSetting. Under
            // Automatic it is shown read-only, as canSelectItem and bindItem enforce.
            if (activity.getStrideMeasureSetting() != CalibrationMode.AppSetting) {
                settingsTable.addEntry(18, AppUtils.localize("SettingsStepLength"));
            }
        }
        settingsTable.startMarker();
        settingsTable.addEntry(9, AppUtils.localize("SAESpeedPace"));
        settingsTable.addEntry(11, AppUtils.localize("SAEDistanceIn"));
        settingsTable.addEntry(13, AppUtils.localize("InternetAccessSwitch"));
        settingsTable.addEntry(19, AppUtils.localize("Summaries"));
        settingsTable.addEntry(20, AppUtils.localize("SAEFilterLocations"));
        settingsTable.addEntry(21, AppUtils.localize("SAEDampenFastest"));
        settingsTable.addEntry(22, AppUtils.localize("SettingsShowProgressPage"));
        settingsTable.addEntry(6, AppUtils.localize("SAEStopAtEnd"));
        // The off-road toggle exists only for Cycle and MountainCycle activity types.
        if (activity.getActivityType() == ActivityType.Cycle || activity.getActivityType() == ActivityType.MountainCycle) {
            settingsTable.addEntry(7, AppUtils.localize("SAECycleOffRoad"));
        }
        // The layout section's first two rows are added with addKey and no label. bindItem also
        // clears their text and shows an icon and the chosen stat instead.
        settingsTable.startValueMarker(AppUtils.localize("SAESummaryLayout"));
        settingsTable.addKey(23);
        settingsTable.addKey(24);
        settingsTable.addEntry(25, AppUtils.localize("Weather"));
    }

    /**
     * Persists the activity and all its intervals, but only when its id is a persisted one. For
     * any other id the edits stay in the in-memory activity. Every editor callback calls this
     * after changing a value.
     */
    private void refreshActivity() {
        if (Activity2.isPersistedId(activity.getActivityId())) {
            activity.save();
            activity.saveAllIntervals();
        }
    }

    @Override
    void markStarted() {
        super.markStarted();
        // validOf is given six candidate stats, and its result is the list the layout picker
        // offers.
        runLayoutOptions = MetricType4.validOf(MetricType4.RunTime, MetricType4.Distance, MetricType4.SpeedPace, MetricType4.Speed, MetricType4.Pace, MetricType4.None);
        splitDistanceOptions = AppUtils.createDistanceOptions(false, activity.getDistanceUnit());
        buildTable();
        TableView.reloadData(getListView());
    }

    @Override
    boolean canSelectItem(int i, int j) {
        return settingsTable.findIdByPair(i, j) != 18 || activity.getStrideMeasureSetting() != CalibrationMode.Automatic;
    }

    @Override
    TableCell bindItem(int i, int j, TableCell lantezaCell) {
        int itemId = settingsTable.findIdByPair(i, j);
        if (lantezaCell == null) {
            if (itemId == 4) {
                lantezaCell = new TableCell(getActivityContext());
                lantezaCell.setStyle(TableCell.CellStyle.Subtitle);
            } else {
                lantezaCell = new TableCell(getActivityContext());
                lantezaCell.setStyle(TableCell.CellStyle.Value1);
            }
        }
        (lantezaCell).setText(settingsTable.textAt(i, j));
        (lantezaCell).applyTextColorForState();
        (lantezaCell).setImage(null);
        (lantezaCell).setDetailText("");

        // Each case sets the detail text and accessory for its id, or installs a toggle accessory
        // whose listener writes straight to the activity and calls refreshActivity.
        switch (itemId) {
            case 0:
                (lantezaCell).setDetailText(activity.getNameOrDefault());
                (lantezaCell).setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                break;
            case 1:
                (lantezaCell).setDetailText(ActivityTypeInfo.find(activity.getActivityType()).localizeFormat("ActivityTypeNameFor%s"));
                (lantezaCell).setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                break;
            case 2:
                (lantezaCell).setDetailText(BikeStore.getName(activity.getBikeId()));
                (lantezaCell).setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                // When the Bikes feature is unavailable, applyTextColor restyles the row, and
                // tapping it opens the upgrade screen in onItemUpdated.
                if (!hasBikes) {
                    (lantezaCell).applyTextColor();
                }
                break;
            case 3:
                (lantezaCell).setDetailText(Shoes.getNameById(activity.getShoesId()));
                (lantezaCell).setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                if (!hasShoes) {
                    (lantezaCell).applyTextColor();
                }
                break;
            case 4:
                (lantezaCell).setDetailText(activity.getNotes().getText());
                (lantezaCell).setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                break;
            // Shows the localized Yes or No for the done flag. Row 5 in onItemUpdated edits the
            // same flag with keys 1 and 0.
            case 5:
                (lantezaCell).setDetailText(AppUtils.localize(activity.isActivityDone() != false ? "Yes" : "No"));
                (lantezaCell).setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                break;
            case 6:
                (lantezaCell).setSelectionStyle(TableCell.SelectionStyle.None);
                // When canEditIntervals is true, the toggle is installed with normal styling. The
                // else branch applies the alternate text color first.
                if (canEditIntervals) {
                    (lantezaCell).createAccessory(activity.isStopAtEnd(), new ToggleCheckBox.CheckedChangeListener() {
                        @Override
                        boolean onCheckedChange(ToggleCheckBox switchCell2, boolean isChecked) {
                            // The listener rechecks canEditIntervals at toggle time. When it is
                            // false, the switch is flipped back to its previous state and the
                            // upgrade screen opens, so nothing is saved.
                            if (!canEditIntervals) {
                                switchCell2.setOn(!isChecked);
                                openUpgrade(Feature.Intervals, getActivityContext());
                            } else {
                                activity.setStopAtEnd(isChecked);
                                refreshActivity();
                            }
                            return true;
                        }
                    });
                } else {
                    (lantezaCell).applyTextColor();
                    (lantezaCell).createAccessory(activity.isStopAtEnd(), new ToggleCheckBox.CheckedChangeListener() {
                        @Override
                        boolean onCheckedChange(ToggleCheckBox switchCell2, boolean isChecked) {
                            if (!canEditIntervals) {
                                switchCell2.setOn(!isChecked);
                                openUpgrade(Feature.Intervals, getActivityContext());
                            } else {
                                activity.setStopAtEnd(isChecked);
                                refreshActivity();
                            }
                            return true;
                        }
                    });
                }
                break;
            case 7:
                (lantezaCell).setSelectionStyle(TableCell.SelectionStyle.None);
                (lantezaCell).createAccessory(activity.isCycleOffRoad(), new ToggleCheckBox.CheckedChangeListener() {
                    @Override
                    boolean onCheckedChange(ToggleCheckBox switchCell2, boolean isChecked) {
                        activity.setCycleOffRoad(isChecked);
                        refreshActivity();

                        // After saving, the edited activity is posted as the notification object.
                        // Unlike the other toggles, which only save, this one also notifies.
                        NotificationCenter.post("ActivitySetSelectedActivityNotification", activity);
                        return true;
                    }
                });
                break;
            case 8: {
                // An activity with no summary activity shows an empty detail rather than a name.
                Activity2 activity2 = activity.getSummaryActivity();
                if (activity2 != null) {
                    (lantezaCell).setDetailText(activity2.getNameOrDefault());
                } else {
                    (lantezaCell).setDetailText("");
                }
            }
            (lantezaCell).setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
            break;
            case 9:
                (lantezaCell).setDetailText(AppUtils.localize(speedPaceKey(activity.isSpeedBased())));
                (lantezaCell).setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                break;
            case 10:
                (lantezaCell).setDetailText(splitDistanceOptions.getTextByKey(activity.getSplitDistanceInterval().getValue()));
                (lantezaCell).setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                break;
            case 11:
                (lantezaCell).setDetailText(AppUtils.localize(measureKey(activity.getDistanceUnitSetting())));
                (lantezaCell).setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                break;
            case 12:
                (lantezaCell).setDetailText(stopDetectionOptions.getTextByKey(activity.getStopDetection().getValue()));
                (lantezaCell).setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                if (!hasStopDetection) {
                    (lantezaCell).applyTextColor();
                }
                break;
            case 13:
                (lantezaCell).setDetailText(internetOptions.getTextByKey(activity.getAppOffline().getValue()));
                (lantezaCell).setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                break;
            case 14:
                (lantezaCell).setDetailText(indoorsOptions.getTextByKey(activity.getUseIndoorsSetting().getValue()));
                (lantezaCell).setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                break;
            case 15:
                (lantezaCell).setDetailText(stepsOptions.getTextByKey(getStepsSetting().getId()));
                (lantezaCell).setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                if (!hasPedometer) {
                    (lantezaCell).applyTextColor();
                }
                break;
            case 16:
                (lantezaCell).setDetailText(stepDistanceOptions.getTextByKey(activity.getUseStepDistance().getValue()));
                (lantezaCell).setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                if (!hasPedometer) {
                    (lantezaCell).applyTextColor();
                }
                break;
            case 17:
                (lantezaCell).setDetailText(stepMeasureOptions.getTextByKey(activity.getStrideMeasureSetting().getValue()));
                (lantezaCell).setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                if (!hasPedometer) {
                    (lantezaCell).applyTextColor();
                }
                break;
            case 18:
                // Unlike rows 15 to 17, row 18 is only restyled here. Tapping it is governed by
                // canSelectItem, not by hasPedometer.
                if (!hasPedometer) {
                    (lantezaCell).applyTextColor();
                }
                (lantezaCell).setDetailText(AppUtils.formatLength(activity.getDistanceUnit(), getStepLength(), true));
                // Under Automatic measure the row drops its disclosure and selection highlight,
                // matching canSelectItem, which refuses the tap. Manual measure restores both.
                if (activity.getStrideMeasureSetting() == CalibrationMode.Automatic) {
                    (lantezaCell).setAccessoryType(TableCell.AccessoryType.None);
                    (lantezaCell).setSelectionStyle(TableCell.SelectionStyle.None);
                } else {
                    (lantezaCell).setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                    (lantezaCell).setSelectionStyle(TableCell.SelectionStyle.Blue);
                }
                break;
            case 19:
                (lantezaCell).setSelectionStyle(TableCell.SelectionStyle.None);
                (lantezaCell).createAccessory(activity.isInSummaries(), new ToggleCheckBox.CheckedChangeListener() {
                    @Override
                    boolean onCheckedChange(ToggleCheckBox switchCell2, boolean isChecked) {
                        activity.setInSummaries(isChecked);
                        refreshActivity();
                        return true;
                    }
                });
                break;
            case 20:
                (lantezaCell).setSelectionStyle(TableCell.SelectionStyle.None);
                (lantezaCell).createAccessory(activity.isFilterLocations(), new ToggleCheckBox.CheckedChangeListener() {
                    @Override
                    boolean onCheckedChange(ToggleCheckBox switchCell2, boolean isChecked) {
                        activity.setFilterLocations(isChecked);
                        refreshActivity();
                        return true;
                    }
                });
                break;
            case 21:
                (lantezaCell).setSelectionStyle(TableCell.SelectionStyle.None);
                (lantezaCell).createAccessory(activity.isDampenFastest(), new ToggleCheckBox.CheckedChangeListener() {
                    @Override
                    boolean onCheckedChange(ToggleCheckBox switchCell2, boolean isChecked) {
                        activity.setDampenFastest(isChecked);
                        refreshActivity();
                        return true;
                    }
                });
                break;
            case 22:
                (lantezaCell).setSelectionStyle(TableCell.SelectionStyle.None);
                (lantezaCell).createAccessory(activity.isShowProgressPage(), new ToggleCheckBox.CheckedChangeListener() {
                    @Override
                    boolean onCheckedChange(ToggleCheckBox switchCell2, boolean isChecked) {
                        activity.setShowProgressPage(isChecked);
                        refreshActivity();
                        return true;
                    }
                });
                break;
            case 23:
                (lantezaCell).setText("");
                (lantezaCell).setDetailText(AppUtils.formatCellValue(activity.getTopLeftStat(), activity.getType()));
                (lantezaCell).setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                (lantezaCell).setImage(AppUtils.loadIcon("run_cell_top_left.png"));
                break;
            case 24:
                (lantezaCell).setText("");
                (lantezaCell).setDetailText(AppUtils.formatCellValue(activity.getBottomLeftStat(), activity.getType()));
                (lantezaCell).setImage(AppUtils.loadIcon("run_cell_bot_left.png"));
                break;
            case 25:
                (lantezaCell).setSelectionStyle(TableCell.SelectionStyle.None);
                (lantezaCell).createAccessory(activity.isRunCellWeather(), new ToggleCheckBox.CheckedChangeListener() {
                    @Override
                    boolean onCheckedChange(ToggleCheckBox switchCell2, boolean isChecked) {
                        activity.setRunCellWeather(isChecked);
                        refreshActivity();
                        return true;
                    }
                });
                break;
        }
        return lantezaCell;
    }

    @Override
    void onItemUpdated(int i, int j, TableCell cell) {
        int itemId = settingsTable.findIdByPair(i, j);
        if (itemId == 0) {
            TextInputDialog textInputDialog = new TextInputDialog(getActivityContext(), InputType.Title);
            textInputDialog.setTitle(settingsTable.textAt(i, j));
            textInputDialog.setListener(new TextInputDialog.TextInputListener() {
                @Override
                boolean canSave(String newName) {
                    // With a plan present, validation is skipped entirely, so even a blank name or
                    // another activity's name is accepted.
                    if (plan != null) {
                        return true;
                    }
                    // A blank name is rejected without any alert.
                    if (AppUtils.isBlank(newName)) {
                        return false;
                    }
                    // Names are compared case-insensitively against each activity's
                    // getNameOrDefault, skipping the activity being edited. Renaming to "run"
                    // while another activity is named "Run" shows the alert and returns false,
                    // while re-saving this activity's own current name passes.
                    ArrayList<Activity2> allActivities = Activity2.listActivities(true);
                    for (Activity2 activity2 : allActivities) {
                        if (newName.compareToIgnoreCase(activity2.getNameOrDefault()) != 0 || activity2.getActivityId() == activity.getActivityId()) {
                            continue;
                        }
                        AppAlertDialog appAlertDialog = new AppAlertDialog(getActivityContext());
                        appAlertDialog.setTitle(AppUtils.localize("SAENameExistsTitle"));
                        appAlertDialog.setMessage(AppUtils.localize("SAENameExistsMessage"));
                        appAlertDialog.setPositiveLabel(AppUtils.localize("OK"));
                        appAlertDialog.show();
                        return false;
                    }
                    return true;
                }

                @Override
                String getText() {
                    return activity.getNameOrDefault();
                }

                @Override
                void saveText(String newName, boolean isSave) {
                    // Only a confirmed save writes the name. A cancelled dialog leaves the
                    // activity and row untouched.
                    if (isSave) {
                        ActivitySettingsActivity.this.activity.getName().selectByLabel(newName);
                        ActivitySettingsActivity.this.refreshActivity();

                        TableView.reloadRow(getListView(), i, j);
                    }
                }
            });
            textInputDialog.show();
        } else if (itemId == 1) {
            ChoiceDialog2 picker = new ChoiceDialog2(getActivityContext());
            picker.setTitle(settingsTable.textAt(i, j));
            // Each type is added under its type id, and onChoiceSelected turns the chosen key back
            // into a type with ActivityType.fromId.
            ArrayList<ActivityTypeInfo> typeList = getActivityTypes();
            for (ActivityTypeInfo type : typeList) {
                picker.addItem(type.getType().getId(), type.localizeFormat("ActivityTypeNameFor%s"));
            }
            picker.clearItems();
            picker.setListener(new ChoiceDialog2.ChoiceDialogListener() {
                @Override
                void onChoiceSelected(int position) {
                    ActivitySettingsActivity.this.activity.setType(ActivityType.fromId(position));
                    ActivitySettingsActivity.this.refreshActivity();
                    TableView.reloadRow(getListView(), i, j);
                }

                @Override
                Integer getSelectedChoice() {
                    return ActivitySettingsActivity.this.activity.getActivityType().getId();
                }
            });
            picker.show();
        } else if (itemId == 2) {
            // Opens the bike list preselected on the current bike. The choice returns through
            // onActivityResult under request code 2.
            if (hasBikes) {
                BikesListActivity.BikesListIntent bikesLaucher = new BikesListActivity.BikesListIntent();
                bikesLaucher.setAllowAppSetting(true);
                bikesLaucher.setSelectedBikeId(activity.getBikeId());
                bikesLaucher.setFinishOnSelect(true);
                bikesLaucher.startForResult(this, 2);
            } else {
                openUpgrade(Feature.Bikes, getActivityContext());
            }
        } else if (itemId == 3) {
            // Same flow for shoes, returning under request code 3.
            if (hasShoes) {
                ShoesListActivity.ShoesListReader shoesLauncher = new ShoesListActivity.ShoesListReader();
                shoesLauncher.setAllowAppSetting(true);
                shoesLauncher.setSelectedShoesId(activity.getShoesId());
                shoesLauncher.setFinishOnSelect(true);
                shoesLauncher.startForResult(this, 3);
            } else {
                openUpgrade(Feature.Shoes, getActivityContext());
            }
        } else if (itemId == 4) {
            TextEditDialog textEditDialog = new TextEditDialog(getActivityContext(), InputType.LongMessage);
            textEditDialog.setTitle(settingsTable.textAt(i, j));
            textEditDialog.setListener(new TextEditDialog.TextEditListener() {
                @Override
                boolean isValid(String newText) {
                    // Any text is accepted for notes, including empty text.
                    return true;
                }

                @Override
                String getText() {
                    return activity.getNotes().getText();
                }

                @Override
                void saveText(String newText, boolean isSave) {
                    if (isSave) {
                        ActivitySettingsActivity.this.activity.getNotes().selectByLabel(newText);
                        ActivitySettingsActivity.this.refreshActivity();

                        TableView.reloadRow(ActivitySettingsActivity.this.getListView(), i, j);
                    }
                }
            });
            textEditDialog.show();
        } else if (itemId == 5) {
            ChoiceDialog2 choicePicker = new ChoiceDialog2(getActivityContext());
            choicePicker.setTitle(settingsTable.textAt(i, j));
            // Key 0 is No and key 1 is Yes, so position == 1 below maps straight to the done flag.
            choicePicker.addItem(0, AppUtils.localize("No"));
            choicePicker.addItem(1, AppUtils.localize("Yes"));
            choicePicker.setListener(new ChoiceDialog2.ChoiceDialogListener() {
                @Override
                void onChoiceSelected(int position) {
                    ActivitySettingsActivity.this.activity.setActivityDone(position == 1);
                    ActivitySettingsActivity.this.refreshActivity();
                    TableView.reloadRow(ActivitySettingsActivity.this.getListView(), i, j);
                }

                @Override
                Integer getSelectedChoice() {
                    return ActivitySettingsActivity.this.activity.isActivityDone() ? 1 : 0;
                }
            });
            choicePicker.show();
        } else if (itemId == 23 || itemId == 24) {
            StatPickerDialog statPicker = new StatPickerDialog(getActivityContext());
            statPicker.setStats(runLayoutOptions);
            statPicker.setTitle(settingsTable.textAt(i, j));
            statPicker.setType(activity.getType());
            statPicker.setSelectedStat(itemId == 23 ? activity.getTopLeftStat() : activity.getBottomLeftStat());
            statPicker.setLayoutKey("RunLayout");
            statPicker.setListener(new StatPickerDialog.StatListener() {
                @Override
                void onStatSelected(MetricType4 metricType) {
                    if (itemId == 23) {
                        ActivitySettingsActivity.this.activity.setTopLeftStat(metricType);
                    } else if (itemId == 24) {
                        ActivitySettingsActivity.this.activity.setBottomLeftStat(metricType);
                    }
                    ActivitySettingsActivity.this.refreshActivity();
                    TableView.reloadRow(ActivitySettingsActivity.this.getListView(), i, j);
                }
            });
            statPicker.show();
        } else if (itemId == 8) {
            ChoiceDialog2 choicePicker = new ChoiceDialog2(getActivityContext());
            choicePicker.setTitle(settingsTable.textAt(i, j));
            // Key 0 stands for no summary activity, and the other keys are activity ids, so the
            // chosen key can be stored directly as the summary activity id.
            choicePicker.addItem(0, AppUtils.localize("IntervalNone"));
            ArrayList<Activity2> list = getAvailableActivities();
            for (Activity2 activity2 : list) {
                choicePicker.addItem(activity2.getActivityId(), activity2.getNameOrDefault());
            }
            choicePicker.setListener(new ChoiceDialog2.ChoiceDialogListener() {
                @Override
                void onChoiceSelected(int position) {
                    ActivitySettingsActivity.this.activity.setSummaryActivityId(position);
                    ActivitySettingsActivity.this.refreshActivity();
                    TableView.reloadRow(ActivitySettingsActivity.this.getListView(), i, j);
                    // Fired after the save and row reload so listeners see the new summary link
                    // already stored.
                    NotificationCenter.fire("ActivitySummariesChangedNotification");
                }

                @Override
                Integer getSelectedChoice() {
                    return ActivitySettingsActivity.this.activity.getSummaryActivityId();
                }
            });
            choicePicker.show();
        } else if (itemId == 9) {
            ChoiceDialog2 choicePicker = new ChoiceDialog2(getActivityContext());
            choicePicker.setTitle(settingsTable.textAt(i, j));
            // Speed is key 1 and pace key 0, matching setSpeedBased(position == 1) and the 1 or 0
            // returned by getSelectedChoice.
            choicePicker.addItem(1, AppUtils.localize("SAESpeed"));
            choicePicker.addItem(0, AppUtils.localize("SAEPace"));
            choicePicker.setListener(new ChoiceDialog2.ChoiceDialogListener() {
                @Override
                void onChoiceSelected(int position) {
                    ActivitySettingsActivity.this.activity.setSpeedBased(position == 1);
                    ActivitySettingsActivity.this.refreshActivity();
                    TableView.reloadRow(ActivitySettingsActivity.this.getListView(), i, j);
                }

                @Override
                Integer getSelectedChoice() {
                    return ActivitySettingsActivity.this.activity.isSpeedBased() ? 1 : 0;
                }
            });
            choicePicker.show();
        } else if (itemId == 10) {
            ChoiceDialog2 choicePicker = new ChoiceDialog2(getActivityContext());
            choicePicker.setTitle(AppUtils.localize("SAESplitDistance"));
            // Keys are AnnouncementFrequency values, converted back with fromValue on selection.
            choicePicker.addItems(splitDistanceOptions);
            choicePicker.setListener(new ChoiceDialog2.ChoiceDialogListener() {
                @Override
                void onChoiceSelected(int position) {
                    ActivitySettingsActivity.this.activity.setSplitDistanceInterval(AnnouncementFrequency.fromValue(position));
                    ActivitySettingsActivity.this.refreshActivity();
                    TableView.reloadRow(ActivitySettingsActivity.this.getListView(), i, j);
                }

                @Override
                Integer getSelectedChoice() {
                    return ActivitySettingsActivity.this.activity.getSplitDistanceInterval().getValue();
                }
            });
            choicePicker.show();
        } else if (itemId == 11) {
            ChoiceDialog2 choicePicker = new ChoiceDialog2(getActivityContext());
            choicePicker.setTitle(settingsTable.textAt(i, j));
            // Keys are the DistanceUnit2 codes, so fromCode restores the chosen unit and getCode
            // on the stored setting preselects it.
            choicePicker.addItem(DistanceUnit2.AppSetting.getCode(), AppUtils.localize("SAEAppSetting"));
            choicePicker.addItem(DistanceUnit2.Miles.getCode(), AppUtils.localize("SettingsMiles"));
            choicePicker.addItem(DistanceUnit2.Kilometers.getCode(), AppUtils.localize("SettingsKilometers"));
            choicePicker.addItem(DistanceUnit2.NauticalMiles.getCode(), AppUtils.localize("SettingsNauticalMiles"));
            choicePicker.setListener(new ChoiceDialog2.ChoiceDialogListener() {
                @Override
                void onChoiceSelected(int position) {
                    ActivitySettingsActivity.this.activity.setDistanceUnit(DistanceUnit2.fromCode(position));
                    // Fired after the in-memory change but before refreshActivity saves it.
                    NotificationCenter.fire("SettingsAppDistanceMeasureChangedNotification");
                    ActivitySettingsActivity.this.refreshActivity();
                    TableView.reloadRow(ActivitySettingsActivity.this.getListView(), i, j);
                }

                @Override
                Integer getSelectedChoice() {
                    return ActivitySettingsActivity.this.activity.getDistanceUnitSetting().getCode();
                }
            });
            choicePicker.show();
        } else if (itemId == 12) {
            if (!hasStopDetection) {
                openUpgrade(Feature.StopDetection, getActivityContext());
            } else {
                ChoiceDialog2 choicePicker = new ChoiceDialog2(getActivityContext());
                choicePicker.setTitle(AppUtils.localize("SettingsStopDetection"));
                choicePicker.addItems(stopDetectionOptions);
                choicePicker.setListener(new ChoiceDialog2.ChoiceDialogListener() {
                    @Override
                    void onChoiceSelected(int position) {
                        // The setting is stored on the activity first, so the active activity
                        // below reports the new resolved flag when it is the same activity.
                        ActivitySettingsActivity.this.activity.setStopDetection(AutoStartChoice.fromValue(position));
                        Activity2 activity2 = RunModel.getActiveActivity();
                        // The open run is touched only when the edited activity is the active one,
                        // its run id is valid and the run is Running or Stopped. In every other
                        // case only the activity setting changes.
                        if (activity2.getActivityId() == activity.getActivityId()) {
                            AppLog.logFormatted("ActivitySettingsActivity switchChanged", "Stop Detection turned %s", activity2.isStopDetectionEnabled() ? "ON" : "OFF");
                            int runId = RunModel.getRunId();
                            if (RunStore.isValidRunId(runId)) {
                                RunState runState = RunModel.getRunState();
                                if (runState == RunState.Running || runState == RunState.Stopped) {
                                    RunStore.updateStopDetection(activity2.isStopDetectionEnabled(), runId);
                                    // Recomputed run times are read after the stop detection
                                    // update. When getRunTimes returns null, the run row is left
                                    // as it was.
                                    RunStore.DistanceSummary distanceSummary = RunStore.getRunTimes(runId);
                                    if (distanceSummary != null) {
                                        // Parameters are positional, so the binds must follow the
                                        // placeholder order: getDistance into runTime, getOffset
                                        // into stoppedTime and runId into runID. step executes the
                                        // statement and close releases it.
                                        SqlStatement dbStatement = new SqlStatement("UPDATE run SET runTime=?, stoppedTime=? WHERE runID=?");
                                        dbStatement.bindDouble(distanceSummary.getDistance());
                                        dbStatement.bindDouble(distanceSummary.getOffset());
                                        dbStatement.bindInt(runId);
                                        dbStatement.step();
                                        dbStatement.close();
                                    }
                                }
                            }
                        }
                        ActivitySettingsActivity.this.refreshActivity();
                        TableView.reloadRow(ActivitySettingsActivity.this.getListView(), i, j);
                    }

                    @Override
                    Integer getSelectedChoice() {
                        return ActivitySettingsActivity.this.activity.getStopDetection().getValue();
                    }
                });
                choicePicker.show();
            }
        } else if (itemId == 13) {
            ChoiceDialog2 picker = new ChoiceDialog2(getActivityContext());
            picker.setTitle(AppUtils.localize("InternetAccessSwitch"));
            picker.addItems(internetOptions);
            picker.setListener(new ChoiceDialog2.ChoiceDialogListener() {
                @Override
                void onChoiceSelected(int position) {
                    activity.setAppOffline(NotificationChoice.fromValue(position));
                    // Fired before refreshActivity, right after the in-memory change. The picker
                    // labels come from internetOptions, so Yes selects the No key.
                    NotificationCenter.fire("SettingsOfflineChangedNotification");
                    refreshActivity();

                    TableView.reloadRow(getListView(), i, j);
                }

                @Override
                Integer getSelectedChoice() {
                    return activity.getAppOffline().getValue();
                }
            });
            picker.show();
        } else {
            if (itemId == 14) {
                // The warning is shown when indoors is supported and the current setting is not
                // Yes. The picker below opens regardless, so the alert is only informational.
                if (AppUtils.indoorsSupported && activity.getUseIndoorsSetting() != SettingChoice.Yes) {
                    AppAlertDialog appAlertDialog = new AppAlertDialog(getActivityContext());
                    appAlertDialog.setTitle(AppUtils.localize("SettingsUseIndoors"));
                    appAlertDialog.setMessage(AppUtils.localize("SettingsUseIndoorsWarningMessage"));
                    appAlertDialog.setPositiveLabel(AppUtils.localize("OK"));
                    appAlertDialog.show();
                }

                ChoiceDialog2 choicePicker = new ChoiceDialog2(getActivityContext());
                choicePicker.setTitle(AppUtils.localize("SettingsUseIndoors"));
                choicePicker.addItems(indoorsOptions);
                choicePicker.setListener(new ChoiceDialog2.ChoiceDialogListener() {
                    @Override
                    void onChoiceSelected(int position) {
                        activity.setUseIndoors(SettingChoice.fromValue(position));
                        Activity2 currentActivity = RunModel.getActiveActivity();
                        // As with stop detection, an open Running or Stopped run of the active
                        // activity is updated. It uses the activity's resolved getUseIndoors
                        // value, not the raw setting.
                        if (currentActivity.getActivityId() == activity.getActivityId()) {
                            int id = RunModel.getRunId();
                            if (RunStore.isValidRunId(id)) {
                                RunState runState = RunModel.getRunState();
                                if (runState == RunState.Running || runState == RunState.Stopped) {
                                    RunStore.updateUseIndoors(currentActivity.getUseIndoors(), id);
                                }
                            }
                        }
                        refreshActivity();
                        TableView.reloadRow(getListView(), i, j);
                    }

                    @Override
                    Integer getSelectedChoice() {
                        return activity.getUseIndoorsSetting().getValue();
                    }
                });
                choicePicker.show();
            } else if (itemId == 15) {
                // Returns early so no picker opens when the Pedometer feature is unavailable; rows
                // 16 and 17 do the same.
                if (!hasPedometer) {
                    openUpgrade(Feature.Pedometer, getActivityContext());
                    return;
                }

                ChoiceDialog2 choicePicker = new ChoiceDialog2(getActivityContext());
                choicePicker.setTitle(AppUtils.localize("SettingsUseSteps"));
                choicePicker.addItems(stepsOptions);
                choicePicker.setListener(new ChoiceDialog2.ChoiceDialogListener() {
                    @Override
                    void onChoiceSelected(int position) {
                        activity.setUseSteps(DefaultYesNoSetting.fromId(position));
                        refreshActivity();
                        TableView.reloadRow(getListView(), i, j);
                        // Called after the save so SettingsActivity can refresh its own steps
                        // state from stored data.
                        SettingsActivity.refreshUseSteps();
                    }

                    @Override
                    Integer getSelectedChoice() {
                        return activity.getUseSteps().getId();
                    }
                });
                choicePicker.show();
            } else if (itemId == 16) {
                if (!hasPedometer) {
                    openUpgrade(Feature.Pedometer, getActivityContext());
                    return;
                }

                // The distance-from-steps warning appears only when the setting is not already
                // Yes. The picker still opens afterwards.
                if (activity.getUseStepDistance() != SettingOption.Yes) {
                    AppAlertDialog appAlertDialog = new AppAlertDialog(getActivityContext());
                    appAlertDialog.setTitle(AppUtils.localize("SettingsUseStepDistance"));
                    appAlertDialog.setMessage(AppUtils.localize("SettingsDistanceFromStepsWarningMessage"));
                    appAlertDialog.setPositiveLabel(AppUtils.localize("OK"));
                    appAlertDialog.show();
                }

                ChoiceDialog2 choicePicker = new ChoiceDialog2(getActivityContext());
                choicePicker.setTitle(AppUtils.localize("SettingsUseStepDistance"));
                choicePicker.addItems(stepDistanceOptions);
                choicePicker.setListener(new ChoiceDialog2.ChoiceDialogListener() {
                    @Override
                    void onChoiceSelected(int position) {
                        activity.setUseStepDistance(SettingOption.fromValue(position));
                        refreshActivity();
                        TableView.reloadRow(getListView(), i, j);
                        SettingsActivity.refreshUseStepDistance();
                    }

                    @Override
                    Integer getSelectedChoice() {
                        return activity.getUseStepDistance().getValue();
                    }
                });
                choicePicker.show();
            } else if (itemId == 17) {
                if (!hasPedometer) {
                    openUpgrade(Feature.Pedometer, getActivityContext());
                    return;
                }

                ChoiceDialog2 choicePicker = new ChoiceDialog2(getActivityContext());
                choicePicker.setTitle(AppUtils.localize("SettingsStepMeasure"));
                choicePicker.addItems(stepMeasureOptions);
                choicePicker.setListener(new ChoiceDialog2.ChoiceDialogListener() {
                    @Override
                    void onChoiceSelected(int position) {
                        activity.setStrideMeasure(CalibrationMode.fromValue(position));
                        refreshActivity();
                        // Stride measure decides whether row 18 exists and whether it is
                        // selectable, so the table is rebuilt and fully reloaded instead of
                        // reloading one row.
                        buildTable();

                        TableView.reloadData(getListView());
                        SettingsActivity.refreshStepLength();
                    }

                    @Override
                    Integer getSelectedChoice() {
                        return activity.getStrideMeasureSetting().getValue();
                    }
                });
                choicePicker.show();
            } else if (itemId == 18) {
                // Numeric input for a Manual stride length. It is only reachable when
                // canSelectItem allows row 18, meaning the measure is not Automatic.
                DistanceInputDialog pickerDialog = new DistanceInputDialog(getActivityContext());
                pickerDialog.setTitle(AppUtils.localize("SettingsStepLength"));
                pickerDialog.setLeftPlaces(1);
                pickerDialog.setRightPlaces(3);
                pickerDialog.setListener(new DistanceInputDialog.ValueListener() {
                    @Override
                    void onValueSet(DistanceInputDialog target, boolean isSet) {
                        if (isSet) {
                            // The entered value is in the activity's display unit and is divided
                            // by the converted length of 1.0 to get the stored length. For
                            // example, if converting 1.0 gives 2.0, an entry of 1.6 is stored as
                            // 0.8.
                            double localLength = target.getValue2();
                            double standardLength = localLength / AppUtils.convertLength(activity.getDistanceUnit(), 1.0);
                            activity.setStrideLengthValue(standardLength);
                            refreshActivity();
                            SettingsActivity.refreshStepLength();

                            TableView.reloadRow(ActivitySettingsActivity.this.getListView(), i, j);
                        }
                    }

                    @Override
                    void onShowing(DistanceInputDialog pickerDialog) {
                        // The dialog is seeded with getStepLength converted into the display unit.
                        // A value that fails isValidValue is shown as 0.0 instead.
                        double stepLength = getStepLength();
                        if (!AppUtils.isValidValue(stepLength)) {
                            stepLength = 0.0;
                        }
                        pickerDialog.setValue2(AppUtils.convertLength(activity.getDistanceUnit(), stepLength));
                    }
                });
                pickerDialog.show();
            }
        }
    }

    @Override
    int getItemCount() {
        return settingsTable.sizeHint();
    }

    @Override
    int getItemType(int i) {
        return settingsTable.countInMarker(i);
    }

    @Override
    int getSpanCount() {
        return settingsTable.markerCount();
    }

    @Override
    int getPosition(int i, int j) {
        return settingsTable.findIdByPair(i, j);
    }

    @Override
    String getItemSubtitle(int i) {
        // Sections started with startValueMarker carry their header text, which is returned here
        // as a String.
        return (String) settingsTable.markerValue(i);
    }

    @Override
    protected void onActivityResult(int i, int j, Intent content) {
        super.onActivityResult(i, j, content);
        if (j == -1) {
            if (i == 2) {
                BikesListActivity.BikeSelectionExtras bikeSelectionExtras = new BikesListActivity.BikeSelectionExtras(content);
                int selectedBikeId = bikeSelectionExtras.getSelectedBikeId();
                if (selectedBikeId != -2 && selectedBikeId != activity.getBikeId()) {
                    activity.setBikeId(selectedBikeId);
                    activity.save();
                }
            } else if (i == 3) {
                ShoesListActivity.ShoesListWriter shoesListWriter = new ShoesListActivity.ShoesListWriter(content);
                int selectedShoesId = shoesListWriter.getSelectedShoesId();
                if (selectedShoesId != -2 && selectedShoesId != activity.getShoesId()) {
                    activity.setShoesId(selectedShoesId);
                    activity.save();
                }
            }
        }
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        getListView().setStyle(TableView.TableStyle.Grouped);
        ActivitySettingsExtras activitySettingsExtras = new ActivitySettingsExtras(getIntent());
        activity = Activity2.getById(activitySettingsExtras.getActivityId());
        plan = PlanStore.getPlanById(activitySettingsExtras.getPlanId());
        hasStopDetection = FeatureGate.isAvailable(Feature.StopDetection);
        hasBikes = FeatureGate.isAvailable(Feature.Bikes);
        hasShoes = FeatureGate.isAvailable(Feature.Shoes);
        hasActivities = FeatureGate.isAvailable(Feature.Activities);
        hasIntervals = FeatureGate.isAvailable(Feature.Intervals);
        hasPedometer = FeatureGate.isAvailable(Feature.Pedometer);
        canEditIntervals = true;
        // With the Intervals feature every workout type may edit row 6. Without it, only Run and
        // Run5K workout types may.
        if (hasIntervals) {
            canEditIntervals = true;
        } else {
            ActivityType2 type = AppUtils.getWorkoutType();
            canEditIntervals = type == ActivityType2.Run || type == ActivityType2.Run5K;
        }
        stopDetectionOptions = SortedItemList.create();
        // Keys are the enum values, so getTextByKey(getStopDetection().getValue()) in bindItem and
        // fromValue in the picker share one mapping.
        stopDetectionOptions.addText(AutoStartChoice.AppSetting.getValue(), AppUtils.localize("SAEAppSetting"));
        stopDetectionOptions.addText(AutoStartChoice.Yes.getValue(), AppUtils.localize("Yes"));
        stopDetectionOptions.addText(AutoStartChoice.No.getValue(), AppUtils.localize("No"));
        // The stored setting is "offline", so its labels are the inverse of internet access
        internetOptions = SortedItemList.create();
        internetOptions.addText(NotificationChoice.AppSetting.getValue(), AppUtils.localize("SAEAppSetting"));
        internetOptions.addText(NotificationChoice.No.getValue(), AppUtils.localize("Yes"));
        internetOptions.addText(NotificationChoice.Yes.getValue(), AppUtils.localize("No"));
        indoorsOptions = SortedItemList.create();
        indoorsOptions.addText(SettingChoice.AppSetting.getValue(), AppUtils.localize("SAEAppSetting"));
        indoorsOptions.addText(SettingChoice.Yes.getValue(), AppUtils.localize("Yes"));
        indoorsOptions.addText(SettingChoice.No.getValue(), AppUtils.localize("No"));
        stepsOptions = SortedItemList.create();
        // This list is keyed by getId rather than getValue, matching getId in bindItem and
        // DefaultYesNoSetting.fromId in the row 15 picker.
        stepsOptions.addText(DefaultYesNoSetting.AppSetting.getId(), AppUtils.localize("SAEAppSetting"));
        stepsOptions.addText(DefaultYesNoSetting.Yes.getId(), AppUtils.localize("On"));
        stepsOptions.addText(DefaultYesNoSetting.No.getId(), AppUtils.localize("Off"));
        stepDistanceOptions = SortedItemList.create();
        stepDistanceOptions.addText(SettingOption.AppSetting.getValue(), AppUtils.localize("SAEAppSetting"));
        stepDistanceOptions.addText(SettingOption.Yes.getValue(), AppUtils.localize("On"));
        stepDistanceOptions.addText(SettingOption.No.getValue(), AppUtils.localize("Off"));
        stepMeasureOptions = SortedItemList.create();
        // Choosing Automatic or Manual here decides whether row 18 is read-only or editable, and
        // AppSetting hides it.
        stepMeasureOptions.addText(CalibrationMode.AppSetting.getValue(), AppUtils.localize("SAEAppSetting"));
        stepMeasureOptions.addText(CalibrationMode.Automatic.getValue(), AppUtils.localize("ActivityZoneSetAutomatic"));
        stepMeasureOptions.addText(CalibrationMode.Manual.getValue(), AppUtils.localize("ActivityZoneSetManual"));
        setTitle(AppUtils.localize("Settings"));
    }

    /**
     * Reads and writes this screen's Intent extras under prefixedKey names. The no-argument form
     * targets this activity class so a caller can set the ids before launching it, and the Intent
     * form reads them back in onContentReady.
     */
    final static class ActivitySettingsExtras extends MeterBaseActivity.ActivityIntentExtras {
        ActivitySettingsExtras() {
            super(ActivitySettingsActivity.class);
        }

        ActivitySettingsExtras(Intent intent) {
            super(intent);
        }

        int getActivityId() {
            // A missing extra yields 0. The same default applies to the plan id below.
            return getIntent2().getIntExtra(prefixedKey("activityID"), 0);
        }

        int getPlanId() {
            return getIntent2().getIntExtra(prefixedKey("planID"), 0);
        }

        void setActivityId(int value) {
            // Stored under the same prefixed key that getActivityId reads, so a value set here
            // reaches the launched screen.
            getIntent2().putExtra(prefixedKey("activityID"), value);
        }

        void setPlanId(int value) {
            getIntent2().putExtra(prefixedKey("planID"), value);
        }
    }
}
