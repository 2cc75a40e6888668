/*
 * Builds the grouped calendar settings table, whose row set depends on whether calendar sync is
 * supported on the platform. Each time the screen starts, addRows rebuilds the row list. The table
 * source callbacks then read section sizes, row ids and labels from that list, and bindItem turns
 * each row id into a cell. Two rows are on/off switches that write their setting at once. The
 * first-weekday row opens a picker filled from options, which onContentReady builds, and a choice
 * is saved and then that row alone is redrawn.
 */
package com.lanteza.meter;

import android.view.Gravity;

public final class CalendarSettingsActivity extends AbstractListFragment {
    /**
     * First-weekday choices under keys 0 to 2, each labelled by AppUtils.firstWeekdayName. They
     * are built in onContentReady, and the picker in onItemUpdated reads them.
     */
    private SortedItemList options;
    /**
     * Row list: each startMarker call opens a section, and each addEntry pairs a fixed row id (0
     * to 8) with its label. bindItem and onItemUpdated map a section/row pair back to that id
     * through findIdByPair.
     */
    private EventLog rows;

    static final class CalendarSettingsIntent extends MeterBaseActivity.ActivityIntentExtras {
        CalendarSettingsIntent() {
            super(CalendarSettingsActivity.class);
        }
    }

    private void addRows() {
        // A fresh list is made on each call, so restarting the screen never stacks duplicate rows.
        rows = EventLog.create();
        rows.startMarker();
        // Without calendar sync the first section keeps only row 6 (first weekday), and the second
        // section is never opened. That leaves one section of one row.
        if (FeatureGate.isSupportedOnPlatform(Feature.CalendarSync)) {
            rows.addEntry(0, AppUtils.localize("CalendarSettingsSyncOnDone"));
            rows.addEntry(1, AppUtils.localize("TabCalendar"));
            rows.addEntry(2, AppUtils.localize("CalendarSettingsTitleItems"));
            rows.addEntry(3, AppUtils.localize("CalendarSettingsNoteItems"));
            rows.addEntry(4, AppUtils.localize("CalendarSettingsAllDay"));
            rows.addEntry(5, AppUtils.localize("CalendarSettingsAvailability"));
        }
        rows.addEntry(6, AppUtils.localize("CalendarSettingsFirstWeekday"));
        if (FeatureGate.isSupportedOnPlatform(Feature.CalendarSync)) {
            // Rows 7 and 8 go in their own section, after the settings rows.
            rows.startMarker();
            rows.addEntry(7, AppUtils.localize("CalendarSettingsSyncAllNow"));
            rows.addEntry(8, AppUtils.localize("CalendarSettingsRemoveAllNow"));
        }
    }

    @Override
    void markStarted() {
        super.markStarted();
        // The rows are rebuilt before the reload, so section and row counts the table asks for
        // match the new list.
        addRows();
        TableView.reloadData(getListView());
    }

    @Override
    TableCell bindItem(int section, int row, TableCell cell) {
        int rowType = rows.findIdByPair(section, row);
        // Style, selection and accessory type are set only when a new cell is made. Text and
        // per-row details below are applied on every bind.
        if (cell == null) {
            switch (rowType) {
                // calendar, availability and first weekday open a detail choice
                case 1:
                case 5:
                case 6: {
                    cell = new TableCell(getActivityContext());
                    cell.setStyle(TableCell.CellStyle.Value1);
                    cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
                    cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                    break;
                }
                default: {
                    cell = new TableCell(getActivityContext());
                    cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
                    cell.setAccessoryType(TableCell.AccessoryType.None);
                }
            }
        }
        cell.setText(rows.textAt(section, row));
        // Rows 0 and 4 get switches that show the stored setting and save a change as soon as it
        // is toggled. Returning true from the listener accepts the new state.
        switch (rowType) {
            case 0: {
                cell.createAccessory(CalendarSettings.isSyncEnabled(), new ToggleCheckBox.CheckedChangeListener() {
                    @Override
                    boolean onCheckedChange(ToggleCheckBox switchCell, boolean checked) {
                        CalendarSettings.setSyncEnabled(checked);
                        return true;
                    }
                });
                break;
            }
            case 4: {
                cell.createAccessory(CalendarSettings.isAllDayEnabled(), new ToggleCheckBox.CheckedChangeListener() {
                    @Override
                    boolean onCheckedChange(ToggleCheckBox switchCell, boolean checked) {
                        CalendarSettings.setAllDayEnabled(checked);
                        return true;
                    }
                });
                break;
            }
            case 6: {
                // The detail text shows the name of the stored first weekday, so it changes after
                // a choice in the picker.
                cell.setDetailText(AppUtils.firstWeekdayName(CalendarSettings.getStoredFirstWeekday()));
                break;
            }
            case 7: {
                // Rows 7 and 8 only centre their text here and get no accessory.
                cell.setTextGravity(Gravity.CENTER_HORIZONTAL);
                break;
            }
            case 8: {
                cell.setTextGravity(Gravity.CENTER_HORIZONTAL);
                break;
            }
        }
        return cell;
    }

    @Override
    void onItemUpdated(int section, int row, TableCell cell) {
        // Row 6 is the only row that reacts to selection; the rest do nothing here.
        if (rows.findIdByPair(section, row) == 6) {
            ChoiceDialog2 picker = new ChoiceDialog2(getActivityContext());
            picker.setTitle(AppUtils.localize("CalendarSettingsFirstWeekday"));
            picker.addItems(options);
            picker.setListener(
                    new ChoiceDialog2.ChoiceDialogListener() {
                        @Override
                        void onChoiceSelected(int value) {
                            // The new weekday is saved first. The calendar selection is then
                            // reset, and only the tapped row is reloaded so its detail text shows
                            // the new choice.
                            CalendarSettings.setFirstWeekday(value);
                            CalendarActivity.resetSelection();
                            TableView.reloadRow(CalendarSettingsActivity.this.getListView(), section, row);
                        }

                        @Override
                        Integer getSelectedChoice() {
                            // The stored value is what the picker marks as selected when it opens.
                            return CalendarSettings.getStoredFirstWeekday();
                        }
                    });
            picker.show();
        }
    }

    @Override
    int getItemCount() {
        // Every table source callback below takes its answer from rows, so they agree with
        // whatever addRows built last.
        return rows.sizeHint();
    }

    @Override
    int getItemType(int span) {
        return rows.countInMarker(span);
    }

    @Override
    int getSpanCount() {
        return rows.markerCount();
    }

    @Override
    int getPosition(int span, int offset) {
        return rows.findIdByPair(span, offset);
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        getListView().setStyle(TableView.TableStyle.Grouped);
        options = SortedItemList.create();
        // Three choices, keys 0, 1 and 2, added in key order.
        for (int i = 0; i <= 2; i++) {
            options.addText(i, AppUtils.firstWeekdayName(i));
        }
        setTitle(AppUtils.localize("CalendarSettings"));
    }
}
