/*
 * Shows and edits one pair of shoes picked by the id in the launch intent: name, initial distance,
 * date and a retired switch, all in one grouped section. onContentReady loads the Shoes record and
 * builds the fixed row model. bindItem fills each row from that record, and onItemUpdated opens a
 * dialog whose submit writes the field, saves with shoes.add() and reloads only that row. The
 * retired switch saves as soon as it changes, and markStarted reloads the whole list on each
 * start.
 */
package com.lanteza.meter;

import android.content.Intent;

public final class ShoesActivity extends AbstractListFragment {

    // item ids

    private static final int SHOES_NAME_ID = 0;
    /**
     * The first three ids open an editor; SHOES_RETIRED_ID carries a checkbox instead.
     */
    private static final int SHOES_INITIAL_DISTANCE_ID = 1;
    private static final int SHOES_DATE_ID = 2;
    private static final int SHOES_RETIRED_ID = 3;

    private EventLog settingsRows;

    /**
     * Record loaded once in onContentReady; each edit changes it in place and saves it through
     * add().
     */
    private Shoes shoes;

    @Override
    void onContentReady() {
        super.onContentReady();

        TableView listView = getListView();
        listView.setStyle(TableView.TableStyle.Grouped);

        ShoesIntent intent

                = new ShoesIntent(getIntent());

        // The id reads as -2 when the intent has no shoes extra.
        shoes = Shoes.getById(intent.getShoesId());

        settingsRows = EventLog.create();
        settingsRows.startMarker();
        settingsRows.addEntry(SHOES_NAME_ID, AppUtils.localize("PlanName"));
        settingsRows.addEntry(SHOES_INITIAL_DISTANCE_ID, AppUtils.localize("SettingsInitialDistance"));
        settingsRows.addEntry(SHOES_DATE_ID, AppUtils.localize("PlanDate"));
        settingsRows.addEntry(SHOES_RETIRED_ID, AppUtils.localize("SettingsShoesRetired"));

        setTitle(AppUtils.localize("ShoesSng"));
    }

    @Override
    void markStarted() {
        super.markStarted();

        TableView.reloadData(getListView());
    }

    @Override
    TableCell bindItem(int section, int row, TableCell cell) {

        int id = settingsRows.findIdByPair(section, row);

        if (cell == null) {

            // Editable rows use the Value1 style, so the current value shows as detail text beside
            // the title; the retired row has no highlight and no arrow because its checkbox does
            // the work.
            if (id == SHOES_NAME_ID || id == SHOES_INITIAL_DISTANCE_ID || id == SHOES_DATE_ID) {

                cell = new TableCell(getActivityContext());
                cell.setStyle(TableCell.CellStyle.Value1);
                cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);

            } else {

                cell = new TableCell(getActivityContext());
                cell.setSelectionStyle(TableCell.SelectionStyle.None);
                cell.setAccessoryType(TableCell.AccessoryType.None);
            }
        }

        cell.setText(settingsRows.textAt(section, row));

        switch (id) {

            case SHOES_NAME_ID:

                cell.setDetailText(shoes.getName());
                break;

            case SHOES_INITIAL_DISTANCE_ID:

                // Stored distance converted to the user's distance unit and formatted, followed by
                // the unit label.
                cell.setDetailText(AppUtils.format("%s %s",
                        AppUtils.formatNumber(AppUtils.convertDistance(AppUtils.distanceMeasure, shoes.getInitialDistance())),
                        AppUtils.distanceUnitLabel(AppUtils.distanceMeasure)));
                break;

            case SHOES_DATE_ID:

                String date = shoes.getDateString();
                // A record without a date shows the localized "none" text.
                cell.setDetailText((date == null)? AppUtils.localize("StatsItemNone") : date);
                break;

            case SHOES_RETIRED_ID:

                cell.createAccessory(shoes.isRetired(), new ToggleCheckBox.CheckedChangeListener() {
                    @Override
                    boolean onCheckedChange(ToggleCheckBox cell, boolean isChecked) {

                        // Saves at once; the row is not reloaded because the checkbox already
                        // shows the new state.
                        shoes.setRetired(isChecked);
                        shoes.add();
                        return true;
                    }
                });
                break;
        }

        return cell;
    }

    /**
     * Opens the editor for the tapped row. Each callback ignores a cancel, writes the value to
     * shoes, saves it with add() and reloads only the tapped row, which is why section and row are
     * final.
     */
    @Override
    void onItemUpdated(final int section, final int row, TableCell cell) {

        int id = settingsRows.findIdByPair(section, row);

        switch (id) {

            case SHOES_NAME_ID:

                TextEditDialog name = new TextEditDialog(getActivityContext(), InputType.Title);
                name.setTitle(AppUtils.localize("PlanName"));
                name.setListener(new TextEditDialog.EditCallback() {

                    @Override
                    boolean canSave(String result) {
                        return true; // allow 0 char
                    }

                    @Override
                    String getValue() {

                        return shoes.getName();
                    }

                    @Override
                    void save(String value, boolean isSubmit) {

                        if (!isSubmit) {

                            return;
                        }

                        shoes.setName(value);
                        shoes.add();
                        TableView.reloadRow(getListView(), section, row);
                    }
                });
                name.show();
                break;

            case SHOES_INITIAL_DISTANCE_ID:

                DistanceInputDialog initialDistance = new DistanceInputDialog(getActivityContext());
                initialDistance.setTitle(AppUtils.localize("SettingsInitialDistance"));
                initialDistance.setLeftPlaces(5);
                initialDistance.setRightPlaces(0);
                initialDistance.setListener(new DistanceInputDialog.ValueListener() {

                    @Override
                    void onShowing(DistanceInputDialog dialog) {
                        // The dialog works in display units, so the stored value is converted
                        // before it is shown.
                        dialog.setValue2(AppUtils.convertDistance(AppUtils.distanceMeasure, shoes.getInitialDistance()));
                    }

                    @Override
                    void onValueSet(DistanceInputDialog dialog, boolean isSubmit) {

                        if (!isSubmit) {

                            return;
                        }

                        // Dividing by the converted value of 1.0 undoes the display conversion
                        // when that conversion is a plain scale factor: with a factor of 0.5, an
                        // entry of 10 is stored as 20.
                        shoes.setInitialDistance(dialog.getValue2() / AppUtils.convertDistance(AppUtils.distanceMeasure, 1.0));
                        shoes.add();
                        TableView.reloadRow(getListView(), section, row);
                    }
                });
                initialDistance.show();
                break;

            case SHOES_DATE_ID:

                DateTimePickerDialog date = new DateTimePickerDialog(getActivityContext());
                date.setTitle(AppUtils.localize("PlanDate"));
                date.setDateOnly(true);
                date.setCallback(new DateTimePickerDialog.DateTimeCallback() {
                    @Override
                    void onBeforeShow(DateTimePickerDialog dialog) {

                        TimePoint dateTime = shoes.getDate();
                        // A record without a date opens the picker at the current time.
                        dialog.setDateTime(dateTime != null? dateTime : TimePoint.now());
                    }

                    @Override
                    void onClosed(DateTimePickerDialog dialog, boolean isSubmit) {

                        // A cancel keeps the old value only when a date exists; with no date
                        // stored, closing either way saves the picker's date, which onBeforeShow
                        // set to now.
                        if (shoes.getDate() != null && !isSubmit) {

                            return;
                        }

                        shoes.setDate(dialog.getDateTime());
                        shoes.add();
                        TableView.reloadRow(getListView(), section, row);
                    }
                });
                date.show();
                break;
        }
    }

    /**
     * Adapter hooks that read the EventLog built in onContentReady: total size, rows per section,
     * section count and the row id at a position.
     */
    @Override
    int getItemCount() {

        return settingsRows.sizeHint();
    }

    @Override
    int getItemType(int section) {

        return settingsRows.countInMarker(section);
    }

    @Override
    int getSpanCount() {

        return settingsRows.markerCount();
    }

    @Override
    int getPosition(int section, int row) {

        return settingsRows.findIdByPair(section, row);
    }

    /**
     * Carries the shoes id under a prefixed key; getShoesId returns -2 when the extra is missing.
     */
    static final class ShoesIntent extends MeterBaseActivity.ActivityIntentExtras {

        ShoesIntent() {

            super(ShoesActivity.class);
        }

        ShoesIntent(Intent intent) {

            super(intent);
        }

        int getShoesId() {

            return getIntent2().getIntExtra(prefixedKey("shoesID"), -2);
        }

        void setShoesId(int shoesId) {

            getIntent2().putExtra(prefixedKey("shoesID"), shoesId);
        }
    }
}
