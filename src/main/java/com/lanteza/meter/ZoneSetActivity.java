/*
 * Lets the user view and edit one set of activity zones for a single metric type, either loaded by
 * the id in the launching intent or built new from the requested type. rebuildRows fills the
 * EventLog in `table`, which maps each (row, column) to a row id and, for zone rows, a zone index.
 * bindItem reads that mapping to draw cells, and onItemUpdated reads it to open the matching
 * editor dialog. onItemUpdated stores the tapped position in _editingRow/_editingColumn, and the
 * dialog callbacks read it later through the bind/apply helpers. Range tabs switch values between
 * absolute and percent, and for heart rate and power a mode tab switches between automatic and
 * manual.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

/**
 * Shows an activity zone set.
 */
public final class ZoneSetActivity extends AbstractListFragment {

    /**
     * Typed access to the launching intent's extras, with keys passed through prefixedKey; a
     * missing id reads as 0 and a missing type as MetricType2.None.
     */
    static final class ZoneSetIntent extends MeterBaseActivity.ActivityIntentExtras {
        
        /**
         * Builds extras for starting this screen, with ZoneSetActivity as the target class.
         */
        ZoneSetIntent() {
            super(ZoneSetActivity.class);
        }
        
        /**
         * Wraps a received intent so its extras can be read back with the getters below.
         */
        ZoneSetIntent(Intent src) {
            super(src);
        }
        
        int getZoneSetId() {
            return getIntent2().getIntExtra(prefixedKey("zoneSetID"), 0);
        }
        
        void putZoneSetId(int value) {
            getIntent2().putExtra(prefixedKey("zoneSetID"), value);
        }
        
        /**
         * The type is stored as its int code, so a round trip goes through getCode and fromCode;
         * an absent extra falls back to the None code.
         */
        MetricType2 getZoneSetType() {
            return MetricType2.fromCode(getIntent2().getIntExtra(prefixedKey("zoneSetTypeID"), MetricType2.None.getCode()));
        }
        
        void putZoneSetType(MetricType2 value) {
            getIntent2().putExtra(prefixedKey("zoneSetTypeID"), value.getCode());
        }
    }
    
    /**
     * Row ids stored in the EventLog entries and returned by table.findIdByPair; bindItem,
     * onItemUpdated and the editor helpers all switch on them.
     */
    private static final int ROW_ZONESET_NAME = 0;
    private static final int ROW_AGE = 1;
    private static final int ROW_SEX = 2;
    private static final int ROW_THRESHOLD_POWER = 3;
    private static final int ROW_ZONE_VALUE = 4;
    private static final int ROW_ZONE_NAME = 5;
    private static final int ROW_REFERENCE_VALUE = 6;
    private static final int ROW_MAKE_PREFERRED = 7;
    private static final int ROW_RESET = 8;
    
    /**
     * Tab positions, which match the order of the title lists built in onBeforeCreate and the
     * values returned by getRangeTabIndex and getModeTabIndex.
     */
    private static final int RANGE_TAB_ABSOLUTE = 0;
    private static final int RANGE_TAB_RELATIVE = 1;
    private static final int MODE_TAB_AUTO = 0;
    private static final int MODE_TAB_MANUAL = 1;
    
    /**
     * The set being shown and edited; every handler reads and changes this one object.
     */
    private ActivityZoneSet zoneSet;
    /**
     * Replaced by each rebuildRows call, so any change to the zone count or to which rows are
     * visible must be followed by rebuildRows before positions are looked up again.
     */
    private EventLog table;
    private TabLayout rangeTabs;
    /**
     * Tab and choice titles keyed by the constants above; createContentView reads the tab lists in
     * order to build the tabs.
     */
    private SortedItemList _rangeTabTitles;
    private SortedItemList _modeTabTitles;
    private SortedItemList _sexTitles;
    /**
     * Position of the last tapped row, set in onItemUpdated and read later by dialog callbacks,
     * applyZoneLimit and the bind/apply helpers; a new tap overwrites it.
     */
    private int _editingRow;
    private int _editingColumn;
    /**
     * True while the relative tab is selected; it starts false, so the absolute tab is selected
     * first and values are edited in units.
     */
    private boolean _percentMode;
    
    @Override
    void onBeforeCreate() {
        // Runs before the view is built: picks or creates zoneSet, then builds the title lists
        // that createContentView needs.
        super.onBeforeCreate();
        
        ZoneSetIntent ziExtras = new ZoneSetIntent(getIntent());
        final int zoneSetId = ziExtras.getZoneSetId();
        String title = null;
        // A set found by id is edited in place and gets the plain title; otherwise a new set is
        // built for the type in the extras.
        if (ActivityZoneSet.getById(zoneSetId) != null) {
            zoneSet = ActivityZoneSet.getById(zoneSetId);
            title = AppUtils.localize("Zones");
        }
        else {
            title = AppUtils.localize("ZonesAddZones");
            MetricType2 zoneSetType = ziExtras.getZoneSetType();
        	// Known types use their own factory, and only a new heart rate set starts in automatic
        	// mode; other types get an empty set of that type, and None assigns nothing.
        	switch (zoneSetType) {
        	case HeartRate:
        		zoneSet = ActivityZoneSet.createHeartRateSet();
        		zoneSet.setAutomatic(true);
        		break;
        	case Speed:
        		zoneSet = ActivityZoneSet.createSpeedSet();
        		break;
        	case CycleSpeed:
        		zoneSet = ActivityZoneSet.createCycleSpeedSet();
        		break;
        	case RunSpeed:
        		zoneSet = ActivityZoneSet.createRunSpeedSet();
        		break;
        	case WalkSpeed:
        		zoneSet = ActivityZoneSet.createWalkSpeedSet();
        		break;
        	case RunPace:
        		zoneSet = ActivityZoneSet.createRunPaceSet();
        		break;
        	case WalkPace:
        		zoneSet = ActivityZoneSet.createWalkPaceSet();
        		break;
        	case CycleCadence:
        		zoneSet = ActivityZoneSet.createCycleCadenceSet();
        		break;
        	case StepCadence:
        		zoneSet = ActivityZoneSet.createStepCadenceSet();
        		break;
        	case Power:
        		zoneSet = ActivityZoneSet.createPowerSet();
        		break;
        	case None:
        		break;
        	default:
        		zoneSet = new ActivityZoneSet();
        		zoneSet.setType(zoneSetType);
        		break;
        	}
        }
        
        // Titles are keyed by the tab constants so that ordered iteration puts absolute first and
        // percent second.
        _rangeTabTitles = SortedItemList.create();
        _rangeTabTitles.addItem(RANGE_TAB_ABSOLUTE, AppUtils.localize("ZonesRange"));
        _rangeTabTitles.addItem(RANGE_TAB_RELATIVE, AppUtils.localize("ZonesPercent"));
        
        _modeTabTitles = SortedItemList.create();
        _modeTabTitles.addItem(MODE_TAB_AUTO, AppUtils.localize("ActivityZoneSetAutomatic"));
        _modeTabTitles.addItem(MODE_TAB_MANUAL, AppUtils.localize("ActivityZoneSetManual"));
        
        // Gender options are shared with the settings screen, so the sex row and its picker show
        // the same labels.
        _sexTitles = SettingsActivity.createSexOptions();
        
        // Override the controller title
        if (title != null)
            setTitle(title);
    }
    
    /**
     * Rows are built here, after the view exists, because updateRangeTabLabel relies on rangeTabs,
     * which createContentView creates.
     */
    @Override
    void markStarted() {
        // Perform the default operation
        super.markStarted();
        
        // Populate the table contents
        rebuildRows();
        
        // Set the label text
        updateRangeTabLabel();
        // Reloading after the rebuild makes the list read the new table instead of stale
        // positions.
        TableView.reloadData(getListView());
    }

    @Override
    TableCell bindItem(int row, int column, TableCell cell) {
        // The row id decides both the cell style and its content; a recycled cell keeps the style
        // it was first created with.
        int itemId = table.findIdByPair(row, column);
        if (cell == null) {
        	// Make-preferred and reset rows act as centred buttons, so they get a plain cell
        	// without a disclosure indicator.
        	if (itemId == ROW_MAKE_PREFERRED || itemId == ROW_RESET) {
        		cell = new TableCell(getActivityContext());
        	}
        	else {
	            cell = new TableCell(getActivityContext());
	            cell.setStyle(TableCell.CellStyle.Value1);
	            cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
	            cell.setEditingAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
        	}
        }
        switch (itemId) {
        case ROW_ZONESET_NAME:
            cell.setText(table.textAt(row, column));
            // An empty or missing name shows a bold localized placeholder instead of a blank
            // detail.
            if (AppUtils.length(zoneSet.getName().getText()) == 0) {
                cell.setDetailText(AppUtils.localize("ZonesUntitled"));
                cell.applyBoldDetailFont();
            }
            else {
                cell.setDetailText(zoneSet.getName().getText());
            }
            break;
        case ROW_AGE:
            cell.setText(table.textAt(row, column));
            // Age comes from AppUtils rather than from the zone set, so it reflects the stored
            // birthday.
            cell.setDetailText(AppUtils.format("%d", AppUtils.getAge()));
            break;
        case ROW_SEX:
            cell.setText(table.textAt(row, column));
            // The sex code is used as the key into _sexTitles, matching the ids the sex choice
            // dialog returns.
            cell.setDetailText(_sexTitles.getTextByKey(AppUtils.sex.getCode()));
            break;
        case ROW_THRESHOLD_POWER:
            cell.setText(table.textAt(row, column));
            cell.setDetailText(AppUtils.formatPower(AppUtils.thresholdPower, true));
            break;
        case ROW_ZONE_NAME:
            // The label is the zone's own text or, if that is empty, the set's default name at
            // that index; the swatch is the set's colour for that index.
            cell.setText(getZoneName(row, column));
            SwatchColor color = getZoneImage(row, column);
            cell.setImage(zoneSet.createSwatchDrawable(color));
            break;
        case ROW_ZONE_VALUE:
        case ROW_REFERENCE_VALUE:
            // getZoneValue gives the zone value for a zone row and the set maximum for the
            // reference row, and each type formats it in its own unit. In percent mode the percent
            // is put in front; for example, heart rate 152 with maximum 190 reads "80% (152 ...)".
            double value = getZoneValue(row, column);
            String valueStr = null;
            switch (zoneSet.getType()) {
            case CycleCadence:
				valueStr = AppUtils.formatCadence((int)Math.round(value), true);
				if (_percentMode)
					valueStr = AppUtils.format("%s (%s)", formatPercent(value), valueStr);
                break;
            case CycleSpeed:
            case RunSpeed:
            case Speed:
            case WalkSpeed:
				valueStr = AppUtils.formatSpeed(AppUtils.distanceMeasure, value, true);
				if (_percentMode)
					valueStr = AppUtils.format("%s (%s)", formatPercent(value), valueStr);
                break;
            case RunPace:
            case WalkPace:
				// Pace sets store a speed, turned into seconds per meter and shown as a pace.
				valueStr = AppUtils.formatPace(AppUtils.distanceMeasure, AppUtils.speedToPace(value), true);
				if (_percentMode)
					valueStr = AppUtils.format("%s (%s)", formatPercent(value), valueStr);
				break;
            case HeartRate:
				valueStr = AppUtils.formatHeartRate((int)Math.round(value), true);
				if (_percentMode)
					valueStr = AppUtils.format("%s (%s)", formatPercent(value), valueStr);
                break;
            case StepCadence:
				valueStr = AppUtils.formatStepCadence((int)Math.round(value), true);
				if (_percentMode)
					valueStr = AppUtils.format("%s (%s)", formatPercent(value), valueStr);
				break;
            case Power:
				valueStr = AppUtils.formatPower((int)Math.round(value), true);
				if (_percentMode)
					valueStr = AppUtils.format("%s (%s)", isPowerThreshold() ? formatPowerPercent(value) : formatPercent(value), valueStr);
				break;
            default:
                break;
            }
            cell.setDetailText(valueStr);
            // Value rows get a transparent swatch rather than a zone colour.
            cell.setImage(zoneSet.createSwatchDrawable(SwatchColor.Transparent));
            break;
        case ROW_MAKE_PREFERRED:
            cell.setText(table.textAt(row, column));
            cell.setTextGravity(Gravity.CENTER_HORIZONTAL);
            break;
        case ROW_RESET:
        	cell.setText(table.textAt(row, column));
            cell.setTextGravity(Gravity.CENTER_HORIZONTAL);
            break;
        }
        return cell;
    }
    
    @Override
    void onItemUpdated(final int row, final int column, TableCell cell) {
        // Record the location of the item we are editing
        _editingRow = row;
        _editingColumn = column;
        
        // Each branch opens a dialog whose callback runs later and reads the stored editing
        // position, not these parameters, except where a callback captures row and column itself.
        int itemType = table.findIdByPair(row, column);
        switch (itemType) {
        case ROW_SEX:
            ChoiceDialog2 choice = new ChoiceDialog2(getActivityContext());
            choice.setTitle(AppUtils.localize("Sex"));
            choice.addItems(_sexTitles);
            // The picker preselects the current sex code; the chosen id is turned back into a
            // Gender with fromCode.
            choice.setListener(new ChoiceDialog2.ChoiceDialogListener() {
                @Override
                Integer getSelectedChoice() {
                    return AppUtils.sex.getCode();
                }
                
                @Override
                void onChoiceSelected(int id) {
                    // The zone set is marked before and after the change so both the old and
                    // updated states pass through saveZoneSet.
                    saveZoneSet();
                    
                    AppUtils.setSex(Gender.fromCode(id));
                    ActivityZoneSet.flushChanges();
                    zoneSet.save();
                    saveZoneSet();
                    
                    // For the current workout, set the gender
                    RunState runState = RunModel.getRunState();
                    // Only a workout that is running or stopped receives the new sex, written as a
                    // single-field update for the current run id.
                    if (runState == RunState.Running || runState == RunState.Stopped) {
                        // Indicate that the gender has changed
                        RunUpdate message = RunUpdate.fromProperty(RunField.Sex);
                        
                        // Update the currently running workout
                        RunStore workout = new RunStore();
                        workout.setSex(AppUtils.sex);
                        workout.writeFieldUpdates(RunModel.getRunId(), message);
                    }
                    
                    // Rebuild the table rows
                    rebuildRows();
                    TableView.reloadData(getListView());
                }
            });
            choice.show();
            break;
        case ROW_AGE:
            // Age is edited by picking a birthday in a date-only picker.
            DateTimePickerDialog dateTimePicker = new DateTimePickerDialog(getActivityContext());
            dateTimePicker.setTitle(AppUtils.localize("SettingsBirthday"));
            dateTimePicker.setDateOnly(true);
            dateTimePicker.setCallback(new DateTimePickerDialog.DateTimeCallback() {
                @Override
                void onBeforeShow(DateTimePickerDialog dialog) {
                    TimePoint birthday = AppUtils.birthday;
                    // With no birthday stored, the picker opens on the current date.
                    dialog.setDateTime((birthday == null) ? TimePoint.now() : birthday);
                }
                
                @Override
                void onClosed(DateTimePickerDialog dialog, boolean responseYes) {
                    // Cancelling is ignored only when a birthday already exists; with none stored,
                    // even a negative response saves the dialog's date.
                    if (AppUtils.birthday != null && !responseYes)
                        return;
                    
                    // Get the birthday
                    AppUtils.setBirthday(dialog.getDateTime());
                    ActivityZoneSet.flushChanges();
                    zoneSet.save();
                    saveZoneSet();
                    // Only this row is reloaded, since age is derived from the birthday on each
                    // bind.
                    TableView.reloadRow(getListView(), row, column);
                }
            });
            dateTimePicker.show();
            break;
        case ROW_THRESHOLD_POWER:
            // Threshold power allows four integer digits and no decimals; bindEditorValue and
            // applyEditorValue find this case through the stored editing position.
            final DistanceInputDialog numberPicker = new DistanceInputDialog(getActivityContext());
            numberPicker.setTitle(AppUtils.localize("SettingsThresholdPower"));
            numberPicker.setLeftPlaces(4);
            numberPicker.setRightPlaces(0);
            numberPicker.setListener(new DistanceInputDialog.ValueListener() {
                @Override
                void onShowing(DistanceInputDialog dialog) {
                    bindEditorValue(dialog);
                }
                
                @Override
                void onValueSet(DistanceInputDialog dialog, boolean responseYes) {
                    applyEditorValue(dialog, responseYes);
                    // applyEditorValue already ignores a cancel; this return also skips the
                    // rebuild.
                    if (!responseYes)
                        return;
                    // Rebuilt because power percentages and the reference used for them depend on
                    // the threshold.
                    rebuildRows();
                    TableView.reloadData(getListView());
                }
            });
            numberPicker.show();
            break;
        case ROW_ZONE_NAME:
            // Ask for the zone name
            TextEditDialog nameDialog = new TextEditDialog(getActivityContext(), InputType.Title);
            nameDialog.setTitle(getZoneName(row, column));
            nameDialog.setListener(new TextEditDialog.EditCallback() {
                @Override
                String getValue() {
                    return getZoneName(row, column);
                }

                @Override
                void save(String value, boolean responseYes) {
                    // validate and canSave accept any text, including empty text, which makes
                    // getZoneName fall back to the default name.
                    if (!responseYes)
                        return;
                    // The zone is looked up again from the captured row and column at save time,
                    // so it is whichever zone the table maps there then.
                    ActivityZone zone = getZone(row, column);
                    // The zone name edit calls saveZoneSet here, like the zone set name edit.
                    zone.getZoneStore().setText(value);
                    saveZoneSet();
                    TableView.reloadRow(getListView(), row, column);
                }

                @Override
                boolean validate(String text) {
                    return true;
                }

                @Override
                boolean canSave(String text) {
                    return true;
                }
            });
            nameDialog.show();
            break;
        case ROW_ZONESET_NAME:
            // Ask for the zone set name
            TextEditDialog zoneNameDialog = new TextEditDialog(getActivityContext(), InputType.Title);
            // The title comes from the row label, and the current set name pre-fills the editor.
            zoneNameDialog.setTitle(table.textAt(row, column));
            zoneNameDialog.setListener(new TextEditDialog.EditCallback() {
                @Override
                String getValue() {
                    return zoneSet.getName().getText();
                }

                @Override
                void save(String value, boolean responseYes) {
                    if (!responseYes)
                        return;
                    // An empty name is accepted here; the row then shows the untitled placeholder,
                    // and confirmSave later refuses to keep a new set.
                    zoneSet.getName().setText(value);
                    saveZoneSet();
                    TableView.reloadRow(getListView(), row, column);
                }

                @Override
                boolean validate(String text) {
                    return true;
                }

                @Override
                boolean canSave(String text) {
                    return true;
                }
            });
            zoneNameDialog.show();
            break;
        case ROW_MAKE_PREFERRED:
            // Mark the zone set as preferred and rebuild the dialog
            zoneSet.setSelectedExclusive();
            rebuildRows();
            TableView.reloadData(getListView());
            
            // Show the message so the user knows what has happened
            String msg = AppUtils.format(AppUtils.localize("ZonesPreferredFmt"), zoneSet.getName().getText());
            AppAlertDialog msgDialog = new AppAlertDialog(getActivityContext());
            msgDialog.setTitle(msg);
            msgDialog.setPositiveLabel(AppUtils.localize("OK"));
            msgDialog.show();
            break;
        case ROW_RESET:
        	// Popup ids: 1 restores default zones, 2 leaves the set empty, and 0 (Cancel) changes
        	// nothing.
        	PopupMenuHelper presets = new PopupMenuHelper(getActivityContext(), cell);
        	presets.addItem(1, AppUtils.localize("DefaultZones"));
        	presets.addItem(2, AppUtils.localize("EmptyAdjective"));
        	presets.addOption(0, AppUtils.localize("Cancel"));
        	presets.setListener(new PopupMenuHelper.ItemSelectionListener() {
				@Override
				void onItemSelected(PopupMenuHelper dialog, int response) {
					if (response == 1 || response == 2) {
						// First remove all items
						while (zoneSet.getZoneCount() > 0) {
							zoneSet.removeZone(0);
						}
						
						// Set the reference amount to zero
						zoneSet.setMaxValue(0);
						if (response == 1) {
							// Each listed type has its own default filler; a type not listed stays
							// empty after a reset.
							switch (zoneSet.getType()) {
							case HeartRate:
								ActivityZoneSet.fillHeartRate(zoneSet);
								break;
							case CycleSpeed:
								ActivityZoneSet.fillCycleSpeed(zoneSet);
								break;
							case Power:
								ActivityZoneSet.fillPower(zoneSet);
								break;
							case RunSpeed:
								ActivityZoneSet.fillRunSpeed(zoneSet);
								break;
							case RunPace:
								ActivityZoneSet.fillRunPace(zoneSet);
								break;
							case Speed:
								ActivityZoneSet.fillSpeed(zoneSet);
								break;
							case CycleCadence:
								ActivityZoneSet.fillCycleCadence(zoneSet);
								break;
							case StepCadence:
								ActivityZoneSet.fillStepCadence(zoneSet);
								break;
							case WalkPace:
								ActivityZoneSet.fillWalkPace(zoneSet);
								break;
							case WalkSpeed:
								ActivityZoneSet.fillWalkSpeed(zoneSet);
								break;
							default:
								break;
							}
						}
						
						// Save the changes
						saveZoneSet();
						
						// Rebuild the list and update the view
						rebuildRows();
						TableView.reloadData(getListView());
					}
				}
        	});
        	presets.show();
        	break;
        case ROW_ZONE_VALUE:
        case ROW_REFERENCE_VALUE:
            // Check if we are using percent mode
            if (_percentMode && itemType != ROW_REFERENCE_VALUE) {
                final DistanceInputDialog percentPicker = new DistanceInputDialog(getActivityContext());
                percentPicker.setTitle(AppUtils.localize("ZonesPercentSpelled"));
                percentPicker.setLeftPlaces(3);
                percentPicker.setRightPlaces(0);
                percentPicker.setListener(new DistanceInputDialog.ValueListener() {
                    @Override
                    void onShowing(DistanceInputDialog dialog) {
                        bindEditorValue(dialog);
                    }
                    
                    @Override
                    void onValueSet(DistanceInputDialog dialog, boolean responseYes) {
                        applyEditorValue(dialog, responseYes);
                        if (!responseYes)
                            return;
                        rebuildRows();
                        TableView.reloadData(getListView());
                    }
                });
                percentPicker.show();
                break;
            }
            
            // Edit the zone value
            switch (zoneSet.getType()) {
            case CycleCadence:
                DistanceInputDialog cadencePicker = new DistanceInputDialog(getActivityContext());
                cadencePicker.setTitle(AppUtils.localize("ZonesCycleCadence"));
                cadencePicker.setLeftPlaces(3);
                cadencePicker.setRightPlaces(0);
                cadencePicker.setListener(new DistanceInputDialog.ValueListener() {
                    @Override
                    void onShowing(DistanceInputDialog dialog) {
                        bindEditorValue(dialog);
                    }
                    
                    @Override
                    void onValueSet(DistanceInputDialog dialog, boolean responseYes) {
                        applyEditorValue(dialog, responseYes);
                        if (!responseYes)
                            return;
                        rebuildRows();
                        TableView.reloadData(getListView());
                    }
                });
                cadencePicker.show();
                break;
            case CycleSpeed:
            case RunSpeed:
            case Speed:
            case WalkSpeed:
                // Speed is shown and entered in the user's distance unit and converted back in
                // applyEditorValue.
                final DistanceInputDialog speedPicker = new DistanceInputDialog(getActivityContext());
                speedPicker.setTitle(AppUtils.localize("ZonesSpeed"));
                speedPicker.setLeftPlaces(3);
                speedPicker.setRightPlaces(2);
                speedPicker.setListener(new DistanceInputDialog.ValueListener() {
                    @Override
                    void onShowing(DistanceInputDialog dialog) {
                        bindEditorValue(dialog);
                    }
                    
                    @Override
                    void onValueSet(DistanceInputDialog dialog, boolean responseYes) {
                        applyEditorValue(dialog, responseYes);
                        if (!responseYes)
                            return;
                        rebuildRows();
                        TableView.reloadData(getListView());
                    }
                });
                speedPicker.show();
                break;
            case RunPace:
            case WalkPace:
                // Pace sets store speeds; bindPaceEditor and applyPaceEditor convert to and from a
                // duration per distance unit.
                DurationPickerDialog pacePicker = new DurationPickerDialog(getActivityContext());
                pacePicker.setTitle(AppUtils.localize("ZonesPace"));
                pacePicker.setListener(new DurationPickerDialog.DurationListener() {
                	@Override
                    void onShowing(DurationPickerDialog dialog) {
                        bindPaceEditor(dialog);
                    }
                    
                    @Override
                    void onValueSet(DurationPickerDialog dialog, boolean responseYes) {
                        applyPaceEditor(dialog, responseYes);
                        if (!responseYes)
                            return;
                        rebuildRows();
                        TableView.reloadData(getListView());
                    }
                });
                pacePicker.show();
                break;
            case HeartRate:
                final DistanceInputDialog heartRatePicker = new DistanceInputDialog(getActivityContext());
                heartRatePicker.setTitle(AppUtils.localize("ZonesHeartRate"));
                heartRatePicker.setLeftPlaces(3);
                heartRatePicker.setRightPlaces(0);
                heartRatePicker.setListener(new DistanceInputDialog.ValueListener() {
                    @Override
                    void onShowing(DistanceInputDialog dialog) {
                        bindEditorValue(dialog);
                    }
                    
                    @Override
                    void onValueSet(DistanceInputDialog dialog, boolean responseYes) {
                        applyEditorValue(dialog, responseYes);
                        if (!responseYes)
                            return;
                        rebuildRows();
                        TableView.reloadData(getListView());
                    }
                });
                heartRatePicker.show();
                break;
            case StepCadence:
                final DistanceInputDialog stepCadencePicker = new DistanceInputDialog(getActivityContext());
                stepCadencePicker.setTitle(AppUtils.localize("ZonesStepCadence"));
                stepCadencePicker.setLeftPlaces(3);
                stepCadencePicker.setRightPlaces(0);
                stepCadencePicker.setListener(new DistanceInputDialog.ValueListener() {
                    @Override
                    void onShowing(DistanceInputDialog dialog) {
                        bindEditorValue(dialog);
                    }
                    
                    @Override
                    void onValueSet(DistanceInputDialog dialog, boolean responseYes) {
                        applyEditorValue(dialog, responseYes);
                        if (!responseYes)
                            return;
                        rebuildRows();
                        TableView.reloadData(getListView());
                    }
                });
                stepCadencePicker.show();
                break;
            case Power:
                final DistanceInputDialog powerPicker = new DistanceInputDialog(getActivityContext());
                powerPicker.setTitle(AppUtils.localize("ZonesPower"));
                powerPicker.setLeftPlaces(4);
                powerPicker.setRightPlaces(0);
                powerPicker.setListener(new DistanceInputDialog.ValueListener() {
                    @Override
                    void onShowing(DistanceInputDialog dialog) {
                        bindEditorValue(dialog);
                    }
                    
                    @Override
                    void onValueSet(DistanceInputDialog dialog, boolean responseYes) {
                        applyEditorValue(dialog, responseYes);
                        if (!responseYes)
                            return;
                        rebuildRows();
                        TableView.reloadData(getListView());
                    }
                });
                powerPicker.show();
                break;
            // Types without a case here open no editor.
            default:
                break;
            }
            
            break;
        }
    }

    @Override
    boolean canMoveItem(final int row, final int column, TableCell cell) {
        // On zone name rows this shows a delete popup and returns true; every other row returns
        // false and shows nothing.
        final int code = table.findIdByPair(row, column);
        if (code == ROW_ZONE_NAME) {
            PopupMenuHelper zoneActions = new PopupMenuHelper(getActivityContext(), cell);
            zoneActions.addItem(1, AppUtils.localize("Delete"));
            zoneActions.addOption(0, AppUtils.localize("Cancel"));
            zoneActions.setListener(new PopupMenuHelper.ItemSelectionListener() {
                @Override
                void onItemSelected(PopupMenuHelper dialog, int response) {
                    if (response == 1) {
                        // Remove the editing zone
                        int index = getZoneIndex(row, column);
                        zoneSet.removeZone(index);
                        saveZoneSet();
                        
                        // Rebuild the table and update the view
                        rebuildRows();
                        TableView.reloadData(getListView());
                    }
                }
            });
            zoneActions.show();
            return true;
        }
        return false;
    }

    @Override
    int getItemCount() {
        // The list view's counts and ids are read from the current table, so they are only valid
        // after rebuildRows.
        return table.sizeHint();
    }

    @Override
    int getItemType(int section) {
        // The section argument is passed to countInMarker, and markers are the sections opened
        // with startMarker in rebuildRows.
        return table.countInMarker(section);
    }

    @Override
    int getSpanCount() {
        return table.markerCount();
    }

    @Override
    int getPosition(int row, int column) {
        // Returns the row id for a position, the same lookup the other handlers use.
        return table.findIdByPair(row, column);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Add the add button
        MenuItem addItem = menu.add(AppUtils.localize("Add"));
        addItem.setIcon(AppUtils.loadIcon("icon_add.png", Colors.whiteColor));
        addItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        addItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                addZone();
                return true;
            }
        });
        
        // Add the done button
        if (ActivityZoneSet.getById(zoneSet.getId()) == null) {
            MenuItem doneItem = menu.add(AppUtils.localize("Done"));
            doneItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            doneItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    confirmSave();
                    return true;
                }
            });
        }
        
        return true;
    }

    @Override
    View createContentView() {
        // The content is stacked vertically: range tabs, then mode tabs for heart rate and power,
        // then the grouped list.
        super.createContentView();
        LinearLayout contentView = new LinearLayout(getActivityContext());
        contentView.setOrientation(LinearLayout.VERTICAL);
        
        // Show the tab control for switching between range and percent
        rangeTabs = new TabLayout(getActivityContext());
        for (int i = 0; i < _rangeTabTitles.size(); i++) {
            TabLayout.Tab tab = rangeTabs.newTab();
            tab.setText((CharSequence) _rangeTabTitles.getItemByOrder(i));
            rangeTabs.addTab(tab);
            // The initial tab is selected before the listener is attached, so building the tabs
            // does not call onRangeTabSelected.
            if (i == getRangeTabIndex(_percentMode)) {
                tab.select();
            }
        }
        rangeTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tabLayout) {
                onRangeTabSelected(tabLayout.getPosition());
            }
            
            @Override
            public void onTabReselected(TabLayout.Tab tabLayout) {
                // Nothing to do
            }
            
            @Override
            public void onTabUnselected(TabLayout.Tab tabLayout) {
                // Nothing to do
            }
        });
        contentView.addView(rangeTabs);
        
        // If we are dealing with heart rate or power, show mode tab layout
        if ((zoneSet.getType() == MetricType2.HeartRate) || (zoneSet.getType() == MetricType2.Power)) {
            // Add the tab layout
	        TabLayout modeTabs = new TabLayout(getActivityContext());
	        for (int i = 0; i < _modeTabTitles.size(); i++) {
	            TabLayout.Tab tab = modeTabs.newTab();
	            tab.setText((CharSequence) _modeTabTitles.getItemByOrder(i));
	            modeTabs.addTab(tab);
	            // The mode tab starts on the set's current automatic flag, again before its
	            // listener is attached.
	            if (i == getModeTabIndex(zoneSet.isAutomatic())) {
	                tab.select();
	            }
	        }
	        modeTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
	            @Override
	            public void onTabSelected(TabLayout.Tab tabLayout) {
	                onModeTabSelected(tabLayout.getPosition());
	            }
	            
	            @Override
	            public void onTabReselected(TabLayout.Tab tabLayout) {
	                // Nothing to do
	            }
	            
	            @Override
	            public void onTabUnselected(TabLayout.Tab tabLayout) {
	                // Nothing to do
	            }
	        });
	        contentView.addView(modeTabs);
        }
        
        // Add the list view
        getListView().setStyle(TableView.TableStyle.Grouped);
        contentView.addView(getListView());
        return contentView;
    }
    
    /**
     * Returns each zone's value as a fraction of the maximum, or null when there are no zones or
     * no positive maximum; for example, maximum 200 and zone 150 give 0.75.
     */
    private ArrayList<Double> getZoneRatios() {
        // If zones are empty, or if the reference value is not set, we cannot compute ratios
        if (zoneSet.getZoneCount() <= 0 || zoneSet.getMaxValue() <= 0)
            return null;
        
        // Get the reference value as metric
        double reference = zoneSet.getMaxValue();
        // For imperial sets both the maximum and each zone are converted with toMetric before
        // dividing.
        boolean mult = zoneSet.isImperial();
        if (mult) {
            reference = AppUtils.toMetric(reference);
        }
        
        // Get the ratio of each zone
        ArrayList<Double> ratios = new ArrayList<Double>();
        for (int i=0; i<zoneSet.getZoneCount(); i++) {
            ActivityZone zone = zoneSet.getZone(i);
            double value = zone.getZoneValue();
            if (mult) {
                value = AppUtils.toMetric(value);
            }
            value /= reference;
            ratios.add(value);
        }
        
        return ratios;
    }
    
    /**
     * Sets each zone to its ratio times the current maximum, so the caller must store the new
     * maximum first; ratio 0.75 with a new maximum of 180 gives 135. The ratios must come from
     * this set with the same zone count.
     */
    private void scaleZones(ArrayList<Double> ratios) {
        // Compute the new range
        double newRange = zoneSet.getMaxValue();
        boolean mult = zoneSet.isImperial();
        if (mult) {
            newRange = AppUtils.toMetric(newRange);
        }
        
        // Set the range
        for (int i=0; i<zoneSet.getZoneCount(); i++) {
            ActivityZone zone = zoneSet.getZone(i);
            double value = ratios.get(i) * newRange;
            if (mult) {
                value = AppUtils.fromMetric(value);
            }
            zone.setZoneValue(value);
        }
    }
    
    /**
     * Clamps the zones so that zones up to the edited one do not exceed the value and later ones
     * are not below it, and raises the reference value if it is lower.
     */
    private void applyZoneLimit(double referenceValue) {
    	// Replace a zero first zone with the first non-zero value
        if (zoneSet.isImperial() && (zoneSet.getZoneCount() > 0)) {
            ActivityZone zone1 = zoneSet.getZone(0);
            if (zone1.getZoneValue() == 0) {
                zone1.setZoneValue(firstNonZeroValue());
            }
        }
        
        // Constrain all of the zones to the reference value
        ActivityZone editedZone = null;
        // Only a zone edit sets the dividing zone; for a reference edit editedZone stays
        // null, so every zone is capped at the value and none is raised.
        if (table.findIdByPair(_editingRow, _editingColumn) == ROW_ZONE_VALUE) {
            // The edited zone is matched below by reference identity, so getZone must return the
            // stored zone object.
            editedZone = getZone(_editingRow, _editingColumn);
        }
        
        // Zones up to and including the edited one are capped at the value, and later ones are
        // raised to it. Example: zones 100, 120, 140, 160 with index 1 set to 150 end as 100, 150,
        // 150, 160.
        boolean afterEditedZone = false;
        for (int i=0; i<zoneSet.getZoneCount(); i++) {
            ActivityZone zone = zoneSet.getZone(i);
            if (((afterEditedZone == false) && (zone.getZoneValue() > referenceValue)) || ((afterEditedZone == true) && (zone.getZoneValue() < referenceValue))) {
                zone.setZoneValue(referenceValue);
            }
            if (zone == editedZone) {
                afterEditedZone = true;
            }
        }
        
        // Apply the same check to the reference value
        if (zoneSet.getMaxValue() < referenceValue) {
            zoneSet.setMaxValue(referenceValue);
        }
    }
    
    /**
     * Fills the dialog for the row at the stored editing position.
     */
    private void bindEditorValue(DistanceInputDialog dialog) {
        int rowType = table.findIdByPair(_editingRow, _editingColumn);
        switch (rowType) {
        case ROW_ZONE_VALUE:
            ActivityZone zone = getZone(_editingRow, _editingColumn);
            // A percent is shown as zone value times 100 over the reference (threshold power or
            // maximum); zone 150 against 200 shows 75. When the maximum is 0 it shows 0.
            if (_percentMode) {
                double ratio = 0;
                if (zoneSet.getMaxValue() != 0)
                    ratio = (zone.getZoneValue() * 100) / getReferenceValue();
                dialog.setValue2(ratio);
            }
            else {
	            switch (zoneSet.getType()) {
                default:
					dialog.setValue2(zone.getZoneValue());
					break;
	            case CycleSpeed:
	            case RunSpeed:
	            case Speed:
	            case WalkSpeed:
	                // Stored speeds are converted into the user's distance unit for display.
	                double val = AppUtils.convertSpeed(AppUtils.distanceMeasure, zone.getZoneValue());
	                dialog.setValue2(val);
	                break;
	            }
            }
            break;
        case ROW_REFERENCE_VALUE:
            // The reference row is always shown in absolute units, converted for speed types.
            switch (zoneSet.getType()) {
			default:
	            dialog.setValue2(zoneSet.getMaxValue());
				break;
            case CycleSpeed:
            case RunSpeed:
            case Speed:
            case WalkSpeed:
                double val = AppUtils.convertSpeed(AppUtils.distanceMeasure, zoneSet.getMaxValue());
                dialog.setValue2(val);
                break;
            }
            break;
        case ROW_THRESHOLD_POWER:
            // The threshold editor works on whole watts from AppUtils, not on the zone set.
            dialog.setIntValue(AppUtils.thresholdPower);
            break;
        }
    }
    
    /**
     * Writes the dialog value back to the row at the stored editing position, clamps neighbouring
     * zones and marks the set.
     */
    private void applyEditorValue(DistanceInputDialog dialog, boolean responseYes) {
        if (!responseYes)
            return;
        
        // Get the row
        int rowType = table.findIdByPair(_editingRow, _editingColumn);
        switch (rowType) {
        case ROW_ZONE_VALUE:
            ActivityZone editingZone = getZone(_editingRow, _editingColumn);
            if (_percentMode) {
                // The entered percent becomes a fraction, passes through clampPercent and is
                // multiplied by the reference; entering 75 with reference 200 stores 150.
                double val = clampPercent(dialog.getValue2() / 100);
                val *= getReferenceValue();
                editingZone.setZoneValue(val);
                applyZoneLimit(val);
                saveZoneSet();
            }
            else {
	            switch (zoneSet.getType()) {
				default:
	            	double val = dialog.getValue2();
	                editingZone.setZoneValue(val);
	                applyZoneLimit(val);
	                saveZoneSet();
					break;
	            case CycleSpeed:
	            case RunSpeed:
	            case Speed:
	            case WalkSpeed:
	            	val = dialog.getValue2();
	                // Dividing by the converted value of 1 reverses convertSpeed where it is a
	                // plain scale factor, so the stored value is back in the internal unit.
	                val /= AppUtils.convertSpeed(AppUtils.distanceMeasure, 1);
	                editingZone.setZoneValue(val);
	                applyZoneLimit(val);
	                saveZoneSet();
	                break;
	            }
            }
            break;
        case ROW_REFERENCE_VALUE:
        	// Ratios are read before setMaxValue because getZoneRatios uses the old maximum. In
        	// percent mode the zones then keep their percentages under the new maximum; in
        	// absolute mode they are clamped instead.
        	ArrayList<Double> ratios = _percentMode ? getZoneRatios() : null;
            switch (zoneSet.getType()) {
			default:
	        	double val = dialog.getValue2();
                zoneSet.setMaxValue(val);
                if (ratios != null)
                    scaleZones(ratios);
                else
                    applyZoneLimit(val);
                saveZoneSet();
				break;
            case CycleSpeed:
            case RunSpeed:
            case Speed:
            case WalkSpeed:
            	val = dialog.getValue2();
                val /= AppUtils.convertSpeed(AppUtils.distanceMeasure, 1);
                zoneSet.setMaxValue(val);
                if (ratios != null)
                    scaleZones(ratios);
                else
                    applyZoneLimit(val);
                saveZoneSet();
                break;
            }
            break;
        case ROW_THRESHOLD_POWER:
            // Threshold power is a global setting: it is saved to the settings table and applied
            // to the zone set as well.
            AppUtils.thresholdPower = dialog.getIntValue();
            SqlStatement stmt = new SqlStatement("UPDATE settings SET thresholdPower=?");
            stmt.bindInt(AppUtils.thresholdPower);
            stmt.step();
            stmt.close();
            ActivityZoneSet.flushChanges();
            
            // Update the zone set information
            zoneSet.save();
            saveZoneSet();
            break;
        }
    }
    
    /**
     * Fills the duration picker from the stored speed: speedToPace turns it into a pace, and
     * paceScale expresses that pace per the user's distance unit.
     */
    private void bindPaceEditor(DurationPickerDialog dialog) {
        int rowType = table.findIdByPair(_editingRow, _editingColumn);
        switch (rowType) {
        case ROW_ZONE_VALUE:
            switch (zoneSet.getType()) {
            case WalkPace:
			case RunPace:
	            ActivityZone zone = getZone(_editingRow, _editingColumn);
	            double speed = AppUtils.speedToPace(zone.getZoneValue());
	            speed = AppUtils.paceScale(AppUtils.distanceMeasure, speed);
	    		dialog.setDuration(speed);
				break;
			default:
				break;
            }
            break;
        case ROW_REFERENCE_VALUE:
			switch (zoneSet.getType()) {
			case RunPace:
			case WalkPace:
				double speed = AppUtils.speedToPace(zoneSet.getMaxValue());
				speed = AppUtils.paceScale(AppUtils.distanceMeasure, speed);
				dialog.setDuration(speed);
				break;
			default:
				break;
			}
        	break;
        }
    }
    
    /**
     * The reverse of bindPaceEditor: the duration is scaled back and turned into a speed with
     * toUnitValue before it is stored.
     */
    private void applyPaceEditor(DurationPickerDialog dialog, boolean responseYes) {
        if (!responseYes)
            return;
        int rowType = table.findIdByPair(_editingRow, _editingColumn);
        double speed;
        switch (rowType) {
        case ROW_ZONE_VALUE:
            switch (zoneSet.getType()) {
			case RunPace:
			case WalkPace:
		        ActivityZone zone = getZone(_editingRow, _editingColumn);
	            speed = dialog.getDuration();
	            // Dividing by the pace scale for 1 undoes paceScale, turning the duration back
	            // into seconds per meter before toUnitValue turns it into a speed.
	            speed /= AppUtils.paceScale(AppUtils.distanceMeasure, 1);
	            speed = AppUtils.toUnitValue(speed);
	            zone.setZoneValue(speed);
	            applyZoneLimit(speed);
	    		saveZoneSet();
	            applyZoneLimit(speed);
	    		saveZoneSet();
				break;
			default:
				break;
            }
            break;
        case ROW_REFERENCE_VALUE:
    		switch (zoneSet.getType()) {
			case RunPace:
			case WalkPace:
				// Ratios are captured before the maximum changes, for the same reason as in
				// applyEditorValue.
				ArrayList<Double> ratios = _percentMode ? getZoneRatios() : null;
	            speed = dialog.getDuration();
	            speed /= AppUtils.paceScale(AppUtils.distanceMeasure, 1);
	            speed = AppUtils.toUnitValue(speed);
	            zoneSet.setMaxValue(speed);
	            if (ratios != null)
	                scaleZones(ratios);
	            else
	                applyZoneLimit(speed);
	            saveZoneSet();
				break;
			default:
				break;
            }
            break;
        }
    }
    
    /**
     * Rows other than zone values and the reference give 0.
     */
    private double getZoneValue(int row, int column) {
    	int itemType = table.findIdByPair(row, column);
        if (itemType == ROW_ZONE_VALUE) {
            ActivityZone zone = getZone(row, column);
            return zone.getZoneValue();
        }
        if (itemType == ROW_REFERENCE_VALUE) {
        	return zoneSet.getMaxValue();
        }
        return 0;
    }
    
    /**
     * A zone with no stored text shows the set's default name for its index.
     */
    private String getZoneName(int row, int column) {
        // Get the zone
        ActivityZone zone = getZone(row, column);
        String name = zone.getZoneStore().getText();
        if (name != null && name.length() != 0)
            return name;
        
        // Check for the default name
        int index = getZoneIndex(row, column);
        return zoneSet.getZoneNameAt(index);
    }
    
    private SwatchColor getZoneImage(int row, int column) {
        int index = getZoneIndex(row, column);
        return zoneSet.getSwatch(index);
    }
    
    /**
     * Zone rows carry the zone index as the value of their log entry; an entry with no value maps
     * to index 0.
     */
    private int getZoneIndex(int row, int column) {
        Integer index = (Integer) table.valueAtPair(row, column);
        return (index == null) ? 0 : index;
    }
    
    private ActivityZone getZone(int row, int column) {
        int index = getZoneIndex(row, column);
        return zoneSet.getZone(index);
    }
    
    /**
     * Called from Done for a new set. With a name, it asks whether to keep it; without one, it
     * explains that a name is required and offers Cancel or Discard.
     */
    private void confirmSave() {
        // Make sure the name is set
        if (AppUtils.length(zoneSet.getName().getText()) > 0) {
            AppAlertDialog dialog = new AppAlertDialog(getActivityContext());
            dialog.setTitle(AppUtils.localize("ZonesAddConfirmTitle"));
            dialog.setNegativeLabel(AppUtils.localize("No"));
            dialog.setPositiveLabel(AppUtils.localize("Yes"));
            dialog.setListener(new AppAlertDialog.AlertDialogListener() {
                // No
                @Override
                void onNegative() {
                    // Return if no name yet
                    if (AppUtils.length(zoneSet.getName().getText()) <= 0)
                        return;
                    
                    // Close the zone set
                    closeIfDone();
                }

                // Yes marks the set dirty, then calls discardChanges, then closes if modal; No
                // only closes.
                @Override
                void onPositive() {
                    // Return if no name yet
                    if (AppUtils.length(zoneSet.getName().getText()) <= 0)
                        return;
                    
                    // Save the zone set
                    zoneSet.markDirty();
                    ActivityZoneSet.discardChanges();
                    closeIfDone();
                }
            });
            dialog.show();
        }
        else {
            // The name is not set, so describe the problem to the user
            AppAlertDialog dialog = new AppAlertDialog(getActivityContext());
            dialog.setTitle(AppUtils.localize("ZonesNameRequiredTitle"));
            dialog.setMessage(AppUtils.localize("ZonesNameRequiredMessage"));
            dialog.setNegativeLabel(AppUtils.localize("Cancel"));
            dialog.setPositiveLabel(AppUtils.localize("Discard"));
            dialog.setListener(new AppAlertDialog.AlertDialogListener() {
                // Cancel returns without closing while the name is still empty.
                @Override
                void onNegative() {
                    // Return if no name yet
                    if (AppUtils.length(zoneSet.getName().getText()) <= 0)
                        return;

                    // Close the zone set
                    closeIfDone();
                }

                // Discard closes in every case; it marks the set only if a name was entered while
                // the dialog was open.
                @Override
                void onPositive() {
                    // Save the zone set only if it has a name
                    if (AppUtils.length(zoneSet.getName().getText()) > 0) {
                        zoneSet.markDirty();
                        ActivityZoneSet.discardChanges();
                    }
                    closeIfDone();
                }
            });
            dialog.show();
        }
    }
    
    /**
     * Rows and the zone set are refreshed only when the mode actually changes; reselecting the
     * current mode only stores the same flag again.
     */
    private void onModeTabSelected(int index) {
        boolean needsReload = false;
        if ((zoneSet.isAutomatic() && (index == MODE_TAB_MANUAL)) ||
            (!zoneSet.isAutomatic() && (index == MODE_TAB_AUTO)))
        {
            needsReload = true;
        }
        zoneSet.setAutomatic(index == MODE_TAB_AUTO);
        // For a stored set the automatic flag is written straight to the database; a new set keeps
        // it only in memory.
        if (ActivityZoneSet.getById(zoneSet.getId()) != null) {
            SqlStatement stmt = SqlStatement.getCached("UPDATE activityZoneSet SET automatic=? WHERE zoneSetID=?");
            stmt.bindBoolean(zoneSet.isAutomatic());
            stmt.bindInt(zoneSet.getId());
            stmt.stepWithLogging(false);
            stmt.resetAndDeactivate();
        }
        if (needsReload) {
            zoneSet.save();
            // Rebuilt because the age, sex and threshold rows depend on automatic mode.
            rebuildRows();
            TableView.reloadData(getListView());
        }
    }
    
    /**
     * Switches between absolute and percent display; the rows are rebuilt only on a real change.
     */
    private void onRangeTabSelected(int index) {
        boolean needsReload = false;
        if ((_percentMode && (index == RANGE_TAB_ABSOLUTE)) ||
            (!_percentMode && (index == RANGE_TAB_RELATIVE)))
        {
            needsReload = true;
        }
        _percentMode = index == RANGE_TAB_RELATIVE;
        if (needsReload) {
            rebuildRows();
            TableView.reloadData(getListView());
        }
    }
    
    /**
     * Percent of the set maximum, rounded; a maximum of 0 or below is treated as 1, so 152 would
     * show 15200%.
     */
    private String formatPercent(double val) {
    	double ref = zoneSet.getMaxValue();
        if (ref <= 0)
            ref = 1;
        val *= 100;
        val /= ref;
        return AppUtils.format("%d%%", Math.round(val));
    }
    
    /**
     * Percent of threshold power, rounded; a threshold of 0 or below is treated as 100, so 250
     * with threshold 200 shows 125%.
     */
    private String formatPowerPercent(double val) {
    	double ref = AppUtils.thresholdPower;
        if (ref <= 0)
            ref = 100;
        val *= 100;
        val /= ref;
        return AppUtils.format("%d%%", Math.round(val));
    }
    
    /**
     * This is the reference used when percents are entered or shown for zone rows.
     */
    private double getReferenceValue() {
        // If the threshold power is set, use this as the maximum
        return isPowerThreshold() ? AppUtils.thresholdPower : zoneSet.getMaxValue();
    }
    
    private boolean isPowerThreshold() {
        // True only for power sets with a positive threshold power.
        return (zoneSet.getType() == MetricType2.Power) && (AppUtils.thresholdPower > 0);
    }
    
    private void updateRangeTabLabel() {
        // The relative tab is relabelled to say whether its percents are of threshold power or of
        // the maximum.
        TabLayout.Tab tab = rangeTabs.getTabAt(RANGE_TAB_RELATIVE);
        if (tab != null) {
            tab.setText(AppUtils.localize(isPowerThreshold() ? "ZonesPercentThresholdPower" : "ZonesPercentMax"));
        }
    }
    
    private double clampPercent(double ratio) {
        // Ratios against threshold power are not limited; otherwise the ratio is capped at 100.0.
        if (isPowerThreshold())
            return ratio;
        return Math.min(ratio, 100.0);
    }
    
    /**
     * Scans zones in order for the first positive value, used to replace a zero first zone.
     */
    private double firstNonZeroValue() {
        for (int i=0; i<zoneSet.getZoneCount(); i++) {
            ActivityZone zone = zoneSet.getZone(i);
            if (zone.getZoneValue() > 0)
                return zone.getZoneValue();
        }
        
        // This only happens if all zones are 0
        return zoneSet.getMaxValue();
    }
    
    /**
     * A new zone starts at the set maximum, appended after the existing zones.
     */
    private void addZone() {
        // Add the zone
        ActivityZone zone = new ActivityZone();
        zone.setZoneValue(zoneSet.getMaxValue());
        
        // If it's the first, initialize
        if ((zoneSet.getZoneCount() == 0) && (zoneSet.getType() == MetricType2.HeartRate))
            zoneSet.rescaleHeartRate(AppUtils.getAge(), AppUtils.sex);
        
        // Add the zone to the set
        zoneSet.appendZone(zone);
        
        saveZoneSet();
        
        // Reload the table contents
        rebuildRows();
        TableView.reloadData(getListView());
    }
    
    /**
     * Builds the sections in order: header (name, then age and sex for automatic heart rate, or
     * threshold for automatic power), zones, then make-preferred when shown, then reset.
     */
    private void rebuildRows() {
        // Create the event log
        EventLog log = EventLog.create();
        // Assigned before filling so any lookup through the table sees the log being built.
        table = log;
        
        // Load the table contents
        log.startMarker();
        log.addEntry(ROW_ZONESET_NAME, AppUtils.localize("ZonesName"));
        if ((zoneSet.getType() == MetricType2.HeartRate) && zoneSet.isAutomatic()) {
            log.addEntry(ROW_AGE, AppUtils.localize("ZonesAge"));
            log.addEntry(ROW_SEX, AppUtils.localize("Sex"));
        }
        
        // For automatic power zones show the threshold power
        if (zoneSet.getType() == MetricType2.Power && zoneSet.isAutomatic()) {
            log.addEntry(ROW_THRESHOLD_POWER, AppUtils.localize("SettingsThresholdPower"));
        }
        
        // Start the zone section
        log.startMarker();
        
        int rangeCount = zoneSet.getZoneCount();
        for (int i=0; i<rangeCount; i++) {
            // Each zone adds a value row then a name row, both carrying index i for getZoneIndex;
            // two zones give value 0, name 0, value 1, name 1, then the reference row.
            log.addEntry(ROW_ZONE_VALUE, i);
            log.addEntry(ROW_ZONE_NAME, i);
        }
        log.addKey(ROW_REFERENCE_VALUE);
        
        // Add the make preferred option
        if (zoneSet.getId() != 0 && !zoneSet.isSelected()) {
            log.startMarker();
            log.addEntry(ROW_MAKE_PREFERRED, AppUtils.localize("ZonesMakePreferred"));
        }
        
        // Add the reset option
        log.startMarker();
        log.addEntry(ROW_RESET, AppUtils.localize("ResetButtonRunViewLabel"));
    }

    /**
     * Only a set found by id is marked dirty; a new set is not marked here, only when confirmSave
     * runs.
     */
    private void saveZoneSet() {
        if (ActivityZoneSet.getById(zoneSet.getId()) != null) {
            zoneSet.markDirty();
        }
    }
    
    /**
     * Maps the automatic flag to MODE_TAB_AUTO or MODE_TAB_MANUAL.
     */
    private int getModeTabIndex(boolean automatic) {
        return automatic ? 0 : 1;
    }
    
    /**
     * Maps the percent flag to RANGE_TAB_RELATIVE or RANGE_TAB_ABSOLUTE.
     */
    private int getRangeTabIndex(boolean percent) {
        return percent ? 1 : 0;
    }

    /**
     * The screen finishes only when it was shown modally; otherwise it stays open.
     */
    private void closeIfDone() {
        if (isModal()) {
            finish();
        }
    }
}
