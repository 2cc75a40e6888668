/*
 * Shows a grouped table dialog that edits a wheel-size object in place: wheel mode, size and units
 * in one section, and the estimated last size plus an optional row to apply it in a second. The
 * caller passes the config with setConfig and a result listener, then calls show, which rebuilds
 * the row model, binds rows through an anonymous data source and opens a picker or a distance
 * input on each tap. Picker and input callbacks write straight into the config and reload the
 * table; Done passes that same object to the listener, and clearState drops every reference.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

final class WheelSizeSettingsDialog extends AppAlertDialog {

    /**
     * Keys 0 and 1 label the two wheel modes; key 1 is shown and chosen exactly when the config's
     * metric flag is true.
     */
    private SortedItemList wheelOptions;
    /**
     * Keyed by DistanceUnit codes, so a config's unit code looks up its label directly.
     */
    private SortedItemList unitOptions;

    /**
     * Estimated from stored bike data at construction; zero or below means there is no estimate,
     * which removes the apply row and shows a section note instead.
     */
    private double lastWheelSize;
    /**
     * Shared with the caller and edited in place by every picker; it must be set before show,
     * since binding dereferences it.
     */
    private WheelSize config;

    /**
     * Row model: ids 0 to 2 in the first section, 3 and optionally 4 in the section keyed 0; every
     * data source call resolves (section, row) to one of these ids.
     */
    private EventLog settings;

    private TableView table;

    /**
     * Called only from the Done button.
     */
    private WheelSizeListener listener4;

    /**
     * Receives the edited config when Done is pressed.
     */
    static abstract class WheelSizeListener {

        abstract void onResult(WheelSize config);
    }

    WheelSizeSettingsDialog(Context context) {
        super(context);

        // Runs only in the constructor, so the last-size estimate is fixed for the dialog's life
        // rather than refreshed on each show.
        initOptions();
    }

    private void initOptions() {
        Context context = getOwnerContext();
        // Without an owner context nothing is initialised; show returns early in that case too.
        if (context == null) {
            return;
        }

        this.lastWheelSize = BikeStore.estimateWheelCalibration();

        // wheels options

        this.wheelOptions = SortedItemList.create();
        this.wheelOptions.addText(0, AppUtils.localize("Diameter"));
        this.wheelOptions.addText(1, AppUtils.localize("Circumference"));

        // units options

        this.unitOptions = SortedItemList.create();
        this.unitOptions.addText(DistanceUnit.Inches.getCode(), AppUtils.localize("LengthMeasureInches"));
        this.unitOptions.addText(DistanceUnit.Millimeters.getCode(), AppUtils.localize("LengthMeasureMillimeters"));
    }

    /**
     * Rebuilt on every show, so whether the apply row exists follows the current lastWheelSize.
     */
    private void buildSettings() {
        this.settings = new EventLog();

        this.settings.startMarker();

        // wheel

        this.settings.addEntry(0, AppUtils.localize("SettingsWheel"));

        // size

        this.settings.addEntry(1, AppUtils.localize("SettingsSize"));

        // units

        this.settings.addEntry(2, AppUtils.localize("SettingsUnits"));

        // last size

        this.settings.startKeyedMarker(0);

        // Entry 3 opens the section keyed 0, which getItemSubtitle checks by that key to add its
        // note.
        this.settings.addEntry(3, AppUtils.localize("SettingsLastSize"));

        // The apply row exists only with a positive estimate; for example 0.0 leaves this section
        // with the single read-only row 3.
        if (this.lastWheelSize > 0.0) {
            this.settings.addEntry(4, AppUtils.localize("SettingsUseLastSize"));
        }
    }

    /**
     * Clears the dirty flag so the object starts unmodified before any edit made here; config must
     * be non-null.
     */
    void setConfig(WheelSize config) {
        this.config = config;
        this.config.setDirty(false);
    }

    void setListener(WheelSizeListener listener) {
        this.listener4 = listener;
    }

    @Override
    public void show() {

        Context context = getOwnerContext();
        // With no owner context the dialog is not shown at all.
        if (context == null) {
            return;
        }

        setTitle(AppUtils.localize("SettingsWheelSize"));

        buildSettings();

        this.table = new TableView(context);
        this.table.setStyle(TableView.TableStyle.Grouped);
        // Every callback maps (section, row) to a settings id through findIdByPair and switches on
        // it, so a new row needs an id in buildSettings and matching cases here.
        this.table.setDataSource(new TableView.TableDataSource() {
            @Override
            boolean canSelectItem(int section, int row) {
                int settingsId = settings.findIdByPair(section, row);
                // Row 3 only displays the estimate, so it cannot be selected, matching its
                // SelectionStyle.None.
                return (settingsId != 3);
            }

            @Override
            TableCell bindItem(int section, int row, TableCell reuseCell) {

                // Styling is applied only when a new cell is created; a reused cell keeps the
                // style it already has.
                TableCell cell = reuseCell;

                int settingsId = settings.findIdByPair(section, row);
                switch (settingsId) {
                    case 3:
                        if (cell == null) {
                            Context context = getOwnerContext();
                            if (context == null) {
                                // A missing owner context yields no cell.
                                return null;
                            }
                            cell = new TableCell(context);
                            cell.setStyle(TableCell.CellStyle.Value1);
                            cell.setSelectionStyle(TableCell.SelectionStyle.None);
                            cell.setAccessoryType(TableCell.AccessoryType.None);
                        }
                        break;
                    case 4:
                        if (cell == null) {
                            Context context = getOwnerContext();
                            if (context == null) {
                                return null;
                            }
                            cell = new TableCell(context);
                            cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
                            cell.setAccessoryType(TableCell.AccessoryType.None);
                        }
                        break;
                    default:
                        if (cell == null) {
                            Context context = getOwnerContext();
                            if (context == null) {
                                return null;
                            }
                            cell = new TableCell(context);
                            cell.setStyle(TableCell.CellStyle.Value1);
                            cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
                            cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                        }
                        break;
                }

                cell.setText(settings.textAt(section, row));

                // wheel
                // size
                // units
                // last size
                // use last size

                switch (settingsId) {

                    // wheel

                    case 0:
                        // The metric flag picks the label: true shows key 1, false shows key 0.
                        cell.setDetailText(wheelOptions.getTextByKey(config.isMetric() ? 1 : 0));
                        break;

                    // size

                    case 1:
                        cell.setDetailText(config.format());
                        break;

                    // units

                    case 2:
                        cell.setDetailText(unitOptions.getTextByKey((config.getUnit().getCode())));
                        break;

                    // last size

                    case 3:
                        // Formats the estimate with the config's own formatting, or shows a
                        // localized none when there is no positive estimate.
                        cell.setDetailText(lastWheelSize > 0.0 ? config.formatSize(lastWheelSize) : AppUtils.localize("StatsItemNone"));
                        break;

                    // use last size

                    case 4:
                        // The apply row has no detail text; its label is centered so it reads as a
                        // button.
                        cell.setTextGravity(Gravity.CENTER_HORIZONTAL);
                        break;
                }

                return cell;
            }

            @Override
            void onItemUpdated(int section, int row, TableCell cell) {

                int settingsId = settings.findIdByPair(section, row);

                // wheel
                // size
                // units
                // last size
                // use last size

                switch (settingsId) {

                    // wheel

                    case 0: {

                        // Uses the context captured when show ran, not a fresh owner-context
                        // lookup as the size case does.
                        ChoiceDialog2 picker = new ChoiceDialog2(context);
                        picker.setTitle(AppUtils.localize("SettingsWheel"));
                        picker.addItems(wheelOptions);
                        picker.setListener(new ChoiceDialog2.ChoiceDialogListener() {
                            @Override
                            void onChoiceSelected(int option) {
                                // Only option 1 sets the flag; any other value clears it. The
                                // whole table reloads because the size text depends on the flag.
                                config.setMetric(option == 1);

                                TableView.reloadData(table);
                            }

                            @Override
                            Integer getSelectedChoice() {
                                return config.isMetric() ? 1 : 0;
                            }
                        });

                        picker.show();
                        break;
                    }

                    // size

                    case 1: {

                        Context context = getOwnerContext();
                        if (context == null) {
                            return;
                        }

                        DistanceInputDialog inputDialog = new DistanceInputDialog(context);
                        inputDialog.setTitle(AppUtils.localize("SettingsSize"));
                        // Digit counts come from the config, so the input precision follows its
                        // current settings.
                        inputDialog.setLeftPlaces(config.getDecimals());
                        inputDialog.setRightPlaces(config.getPrecisionAdjust());
                        inputDialog.setListener(new DistanceInputDialog.ValueListener() {
                            @Override
                            void onShowing(DistanceInputDialog dialog) {
                                // With the flag set the stored value is shown multiplied by π; for
                                // example stored 700 shows about 2199.1 before conversion to the
                                // selected unit.
                                double size = config.isMetric() ? config.getValue() * Math.PI : config.getValue();

                                dialog.setValue2(AppUtils.toDisplayDistance(size, config.getUnit()));
                            }

                            @Override
                            void onValueSet(DistanceInputDialog dialog, boolean isPositive) {
                                if (isPositive) {
                                    // Converts the entry with the selected unit, then undoes the π
                                    // factor so the stored value keeps the same meaning; entering
                                    // 2199.1 with the flag set stores about 700.
                                    double value = AppUtils.convertDistance(dialog.getValue2(), config.getUnit());

                                    config.setValue(config.isMetric() ? value / Math.PI : value);

                                    // Only this row's text changes, so only it is reloaded.
                                    TableView.reloadRow(table, section, row);
                                }
                            }
                        });

                        inputDialog.show();
                        break;
                    }

                    // units

                    case 2: {

                        ChoiceDialog2 picker = new ChoiceDialog2(context);

                        picker.setTitle(AppUtils.localize("SettingsUnits"));
                        picker.addItems(unitOptions);
                        picker.setListener(new ChoiceDialog2.ChoiceDialogListener() {
                            @Override
                            void onChoiceSelected(int option) {
                                // Option values are DistanceUnit codes, since unitOptions was
                                // keyed by them.
                                config.setUnit(DistanceUnit.fromCode(option));

                                // All rows reload because the size text depends on the unit.
                                TableView.reloadData(table);
                            }

                            @Override
                            Integer getSelectedChoice() {
                                return config.getUnit().getCode();
                            }
                        });

                        picker.show();
                        break;
                    }

                    // last size

                    case 3:
                        break;

                    // use last size

                    case 4:

                        // Applies the estimate as the stored value directly, with no π factor or
                        // unit conversion, then reloads every row.
                        config.setValue(lastWheelSize);

                        TableView.reloadData(table);
                        break;
                }
            }

            @Override
            int getItemCount() {
                // Row totals, section count and per-section row counts all come from the settings
                // model.
                return settings.sizeHint();
            }

            @Override
            int getSpanCount() {
                return settings.markerCount();
            }

            @Override
            int getItemType(int section) {
                // Returns the number of rows in the given section.
                return settings.countInMarker(section);
            }

            @Override
            int getPosition(int section, int row) {
                return settings.findIdByPair(section, row);
            }

            @Override
            String getItemSubtitle(int section) {
                int markerId = settings.markerIdAt(section);
                if (markerId == 0) {
                    // The note explains the missing estimate and appears only when lastWheelSize
                    // is zero or less, that is, when the apply row is absent.
                    return (lastWheelSize <= 0.0) ?
                            AppUtils.localize("SettingsLastSizeDescription") :
                            null;
                }
                return null;
            }
        });

        // Loads the rows before the table is placed into the dialog body.
        TableView.reloadData(this.table);

        int sidePadding = AppUtils.sideMargin;
        int bottomPadding = AppUtils.bottomMargin;

        SafeFrameLayout container = new SafeFrameLayout(context);
        ViewGroup.MarginLayoutParams lpSettings = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Side margins on both edges and a bottom margin, none on top.
        lpSettings.setMargins(sidePadding, 0, sidePadding, bottomPadding);
        container.addView(this.table, lpSettings);

        // body
        setView(container);

        // done
        setPositiveLabel(AppUtils.localize("Done"));

        setListener(new AlertDialogListener() {
            @Override
            void onPositive() {
                // Done hands over the same config object the pickers edited; no copy is made here.
                if (listener4 != null) {
                    listener4.onResult(config);
                }
            }
        });

        super.show();
    }

    @Override
    void clearState() {
        // Drops the listener, releases the table and clears every reference before the base class
        // clears its own state.
        this.listener4 = null;

        if (this.table != null) {
            this.table.release();
            this.table = null;
        }

        this.config = null;

        this.settings = null;

        super.clearState();
    }
}
