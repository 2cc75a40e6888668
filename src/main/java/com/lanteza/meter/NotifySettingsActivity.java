/*
 * Builds a notification settings table, shows in each row the current value kept by
 * AnnouncementNotifier, and sends taps to detail screens or to a reset confirmation. markStarted
 * fills tableModel. Every later callback maps a (section, row) pair through findIdByPair to the
 * row's fixed id, so the switch statements key on ids rather than on positions. Toggle rows write
 * their new state straight back to AnnouncementNotifier from their listeners, while rows with a
 * disclosure arrow open NotifyDetailActivity.
 */
package com.lanteza.meter;

/**
 * Settings screen for spoken notifications, built as a grouped table whose rows are keyed by fixed
 * ids 0 to 9 in a EventLog.
 */
public final class NotifySettingsActivity extends AbstractListFragment {
    /**
     * Holds the sections and row ids. It is created in addSettingRows and released in onDestroy,
     * so the table callbacks depend on markStarted having run first.
     */
    private EventLog tableModel;

    /**
     * Each startMarker call opens a new section, so the table has either two or three sections.
     * When the Today feature is enabled, its row (id 8) comes first and moves the notifications
     * section from index 0 to index 1. The reset row (id 9) sits alone in the last section.
     * Because of this shift, rows must be looked up by id, never by section number.
     */
    private void addSettingRows() {
        this.tableModel = EventLog.create();
        if (FeatureGate.isEnabled(Feature.Today)) {
            this.tableModel.startMarker();
            this.tableModel.addEntry(8, AppUtils.localize("Today"));
        }
        this.tableModel.startMarker();
        this.tableModel.addEntry(0, AppUtils.localize("Notifications"));
        this.tableModel.addEntry(1, AppUtils.localize("AutoMessageAtTimeInterval"));
        this.tableModel.addEntry(2, AppUtils.localize("AutoMessageAtDistanceInterval"));
        this.tableModel.addEntry(3, AppUtils.localize("AnnouncementsSettingBeginSplit"));
        this.tableModel.addEntry(4, AppUtils.localize("AnnouncementsSettingEndSplit"));
        this.tableModel.addEntry(5, AppUtils.localize("AnnouncementsSettingBeginInterval"));
        this.tableModel.addEntry(6, AppUtils.localize("AnnouncementsSettingEndInterval"));
        this.tableModel.addEntry(7, AppUtils.localize("NotificationsTarget"));
        this.tableModel.startMarker();
        this.tableModel.addEntry(9, AppUtils.localize("ResetButtonRunViewLabel"));
    }

    @Override
    final void markStarted() {
        super.markStarted();
        // The rows are built before the reload so that the table reads the fresh model.
        addSettingRows();
        TableView.reloadData(getListView());
        refreshSettings();
    }

    @Override
    final TableCell bindItem(int section, int row, TableCell cell) {
        int pos = this.tableModel.findIdByPair(section, row);
        if (cell == null) {
            // Ids 1, 2, 4, 6 and 8 get a Value1 cell with a disclosure arrow, and the rest get a
            // plain cell. This setup runs only when a cell is created here, so a cell that is
            // passed in keeps the style it was made with.
            if (pos == 1 || pos == 2 || pos == 4 || pos == 6 || pos == 8) {
                cell = new TableCell(getActivityContext());
                cell.setStyle(TableCell.CellStyle.Value1);
                cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
            } else {
                cell = new TableCell(getActivityContext());
                cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableCell.AccessoryType.None);
            }
        }
        // The label is the text stored by addEntry, for example the localized "Notifications" for
        // id 0.
        cell.setText(this.tableModel.textAt(section, row));
        switch (pos) {
            case 0:
                // After saving, the master switch also calls refreshSettings, while the other
                // switches only save their new state.
                cell.createAccessory(AnnouncementNotifier.isEnabled(), new ToggleCheckBox.CheckedChangeListener() {
                    @Override
                    final boolean onCheckedChange(ToggleCheckBox cell, boolean isChecked) {
                        AnnouncementNotifier.setEnabled(isChecked);
                        NotifySettingsActivity.this.refreshSettings();
                        return true;
                    }
                });
                break;
            case 1:
                cell.setDetailText(AppUtils.formatDuration(AnnouncementNotifier.getTimeInterval()));
                break;
            case 2:
                cell.setDetailText(AppUtils.formatDistance(AnnouncementNotifier.getDistanceInterval(), AppUtils.distanceMeasure));
                break;
            case 3:
                cell.createAccessory(AnnouncementNotifier.isBeginSplit(), new ToggleCheckBox.CheckedChangeListener() {
                    @Override
                    final boolean onCheckedChange(ToggleCheckBox cell, boolean isChecked) {
                        AnnouncementNotifier.setBeginSplit(isChecked);
                        return true;
                    }
                });
                break;
            case 4:
                // End-split announcements are shown here only as a localized On or Off word; the
                // row's tap handler opens the detail screen where the value is set.
                cell.setDetailText(AppUtils.localize(AnnouncementNotifier.isEndSplit() ? "On" : "Off"));
                break;
            case 5:
                cell.createAccessory(AnnouncementNotifier.isBeginInterval(), new ToggleCheckBox.CheckedChangeListener() {
                    @Override
                    final boolean onCheckedChange(ToggleCheckBox cell, boolean isChecked) {
                        AnnouncementNotifier.setBeginInterval(isChecked);
                        return true;
                    }
                });
                break;
            case 6:
                // Shows the name of the stored end-interval kind.
                cell.setDetailText(AnnouncementNotifier.getKindName(AnnouncementNotifier.getEndIntervalKind()));
                break;
            case 7:
                cell.createAccessory(AnnouncementNotifier.isTargetEnabled(), new ToggleCheckBox.CheckedChangeListener() {
                    @Override
                    final boolean onCheckedChange(ToggleCheckBox cell, boolean isChecked) {
                        AnnouncementNotifier.setTarget(isChecked);
                        return true;
                    }
                });
                break;
            case 9:
                // The reset row has no accessory and no detail text; only its text alignment is
                // changed.
                cell.setTextGravity(1);
                break;
        }
        return cell;
    }

    @Override
    final void onItemUpdated(int section, int row, TableCell cell) {
        int pos = this.tableModel.findIdByPair(section, row);
        // Every case inside this branch returns, so only id 9 reaches the dialog below.
        if (pos != 9) {
            switch (pos) {
                case 1:
                    NotifyDetailActivity.NotifyDetailExtras extras = new NotifyDetailActivity.NotifyDetailExtras();
                    extras.setAutoMessageType(LapEvent.AtTimeInterval);
                    // The title is the row's own localized label, read back through valueAtPair.
                    extras.setTitle((String) this.tableModel.valueAtPair(section, row));
                    extras.setModal(true);
                    extras.launch(getActivityContext());
                    return;
                case 2:
                    NotifyDetailActivity.NotifyDetailExtras extras2 = new NotifyDetailActivity.NotifyDetailExtras();
                    extras2.setAutoMessageType(LapEvent.AtDistanceInterval);
                    extras2.setTitle((String) this.tableModel.valueAtPair(section, row));
                    extras2.setModal(true);
                    extras2.launch(getActivityContext());
                    return;
                case 4:
                    NotifyDetailActivity.NotifyDetailExtras extras3 = new NotifyDetailActivity.NotifyDetailExtras();
                    extras3.setAutoMessageType(LapEvent.EndSplit);
                    extras3.setTitle((String) this.tableModel.valueAtPair(section, row));
                    extras3.setModal(true);
                    extras3.launch(getActivityContext());
                    return;
                case 6:
                    NotifyDetailActivity.NotifyDetailExtras extras4 = new NotifyDetailActivity.NotifyDetailExtras();
                    extras4.setAutoMessageType(LapEvent.EndInterval);
                    extras4.setTitle((String) this.tableModel.valueAtPair(section, row));
                    extras4.setModal(true);
                    extras4.launch(getActivityContext());
                    return;
                default:
                    return;
            }
        }
        AppAlertDialog dialog = new AppAlertDialog(getActivityContext());
        dialog.setTitle(AppUtils.localize("AreYouSureTitle"));
        dialog.setNegativeLabel(AppUtils.localize("No"));
        dialog.setPositiveLabel(AppUtils.localize("Yes"));
        dialog.setListener(new AppAlertDialog.AlertDialogListener() {
            @Override
            final void onPositive() {
                // Resetting changes the stored values, so the table is reloaded to show the
                // defaults.
                AnnouncementNotifier.resetDefaults();
                TableView.reloadData(NotifySettingsActivity.this.getListView());
            }
        });
        dialog.show();
    }

    @Override
    final int getItemCount() {
        return this.tableModel.sizeHint();
    }

    @Override
    final int getItemType(int section) {
        // Returns the number of rows in the given section, for example 1 for the reset section.
        return this.tableModel.countInMarker(section);
    }

    @Override
    final int getSpanCount() {
        // Returns the number of sections: 3 when the Today feature is enabled, otherwise 2.
        return this.tableModel.markerCount();
    }

    @Override
    final int getPosition(int section, int row) {
        // Maps a (section, row) pair to its fixed row id, the same lookup that bindItem and
        // onItemUpdated use.
        return this.tableModel.findIdByPair(section, row);
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();
        // markStarted builds a new model each time it runs, so the old one is released here
        // together with the screen.
        this.tableModel = null;
    }

    @Override
    final void onContentReady() {
        super.onContentReady();
        getListView().setStyle(TableView.TableStyle.Grouped);
        setTitle(AppUtils.localize("Notifications"));
    }

    private void refreshSettings() {
    }

    /**
     * Intent extras that target this screen.
     */
    static final class NotifySettingsLauncher extends MeterBaseActivity.ActivityIntentExtras {
        NotifySettingsLauncher() {
            super(NotifySettingsActivity.class);
        }
    }
}
