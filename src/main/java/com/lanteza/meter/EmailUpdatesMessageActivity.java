/*
 * Lists the automatic-message settings as grouped rows keyed by fixed ids 0 to 10 and lets the
 * user change them. populateTable rebuilds the EventLog model on each start, and every table
 * callback maps a section and row back to an id through it, so bindItem and onItemUpdated choose
 * behaviour by id rather than by position. Ids 0 to 7 show an on/off or formatted value, 8 and 9
 * carry checkboxes that write straight to EmailUpdates, and 10 asks for confirmation before
 * restoring defaults and redrawing. onDestroy drops the model.
 */
package com.lanteza.meter;

public final class EmailUpdatesMessageActivity extends AbstractListFragment {
    /**
     * Holds each row's id and title in marker-separated groups; null until markStarted builds it
     * and again after onDestroy.
     */
    private EventLog tableModel;

    private void populateTable() {
        tableModel = EventLog.create();
        // Each startMarker opens a new group, giving four as written: ids 0 to 7, then 8, then 9,
        // then 10. Moving a row means keeping its id so the switches below still match.
        tableModel.startMarker();
        tableModel.addEntry(0, AppUtils.localize("AutoMessageOnStart"));
        tableModel.addEntry(1, AppUtils.localize("AutoMessageOnStop"));
        tableModel.addEntry(2, AppUtils.localize("AutoMessageOnContinue"));
        tableModel.addEntry(3, AppUtils.localize("AutoMessageOnDone"));
        tableModel.addEntry(4, AppUtils.localize("AutoMessageAtTimeInterval"));
        tableModel.addEntry(5, AppUtils.localize("AutoMessageAtDistanceInterval"));
        tableModel.addEntry(6, AppUtils.localize("AutoMessageEndSplit"));
        tableModel.addEntry(7, AppUtils.localize("LapIntervalTitle"));
        tableModel.startMarker();
        tableModel.addEntry(8, AppUtils.localize("AutoMessagePromptOnDone"));
        tableModel.startMarker();
        tableModel.addEntry(9, AppUtils.localize("AutoMessageIncludeSystem"));
        tableModel.startMarker();
        tableModel.addEntry(10, AppUtils.localize("EmailUpdatesResetAutoSendSettings"));
    }

    @Override
    void markStarted() {
        super.markStarted();
        // Rebuilt on every start, so titles are localized again and the old model is replaced
        // before the reload.
        populateTable();
        TableView.reloadData(getListView());
    }

    @Override
    int getPosition(int section, int itemIndex) {
        // Using the id as the position gives each id its own cell kind, so a reused cell was built
        // for the same id.
        return tableModel.findIdByPair(section, itemIndex);
    }

    @Override
    int getItemType(int section) {
        // Rows in the given group, e.g. 8 for the first group as populated.
        return tableModel.countInMarker(section);
    }

    @Override
    int getSpanCount() {
        // Number of groups, four as populated.
        return tableModel.markerCount();
    }

    @Override
    int getItemCount() {
        return tableModel.sizeHint();
    }

    @Override
    TableCell bindItem(int section, int itemIndex, TableCell cell) {
        // The id, not the section and row, decides both how a new cell is built and what it shows,
        // so reordering entries in populateTable needs no change here.
        int id = tableModel.findIdByPair(section, itemIndex);
        if (cell == null) {
            switch (id) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    // Value rows show their setting as detail text and offer a detail button.
                    cell = new TableCell(getActivityContext());
                    cell.setStyle(TableCell.CellStyle.Value1);
                    cell.setAccessoryType(TableCell.AccessoryType.DetailDisclosureButton);
                    break;
                case 8:
                case 9:
                    cell = new TableCell(getActivityContext());
                    // Toggle rows are not highlighted on tap; their checkbox takes the input.
                    cell.setSelectionStyle(TableCell.SelectionStyle.None);
                    break;
                default:
                    cell = new TableCell(getActivityContext());
                    break;
            }
        }

        // The title comes from the model for every id, including the reset row.
        cell.setText(tableModel.textAt(section, itemIndex));
        switch (id) {
            case 0:
                cell.setDetailText(EmailUpdates.getSendOnStart() ? AppUtils.localize("On") : AppUtils.localize("Off"));
                break;
            case 1:
                cell.setDetailText(EmailUpdates.getSendOnStop() ? AppUtils.localize("On") : AppUtils.localize("Off"));
                break;
            case 2:
                cell.setDetailText(EmailUpdates.getSendOnContinue() ? AppUtils.localize("On") : AppUtils.localize("Off"));
                break;
            case 3:
                cell.setDetailText(EmailUpdates.getSendOnDone() ? AppUtils.localize("On") : AppUtils.localize("Off"));
                break;
            case 4:
                // Time and distance intervals go through the app formatters, the distance in the
                // app's current distance measure.
                cell.setDetailText(AppUtils.formatTimeInterval(EmailUpdates.getSendAtTimeInterval()));
                break;
            case 5:
                cell.setDetailText(AppUtils.formatDistance(EmailUpdates.getSendAtDistanceInterval(), AppUtils.distanceMeasure));
                break;
            case 6:
                cell.setDetailText(EmailUpdates.getSendEndSplit() ? AppUtils.localize("On") : AppUtils.localize("Off"));
                break;
            case 7:
                cell.setDetailText(EmailUpdates.getSendEndInterval() ? AppUtils.localize("On") : AppUtils.localize("Off"));
                break;
            case 8:
                // The checkbox writes its new state to EmailUpdates at once and accepts the change
                // by returning true, so no reload is needed to show it.
                cell.createAccessory(EmailUpdates.getPromptOnDone(), new ToggleCheckBox.CheckedChangeListener() {
                    @Override
                    boolean onCheckedChange(ToggleCheckBox cell, boolean value) {
                        EmailUpdates.setPromptOnDone(value);
                        return true;
                    }
                });
                break;
            case 9:
                cell.createAccessory(EmailUpdates.getIncludeSystem(), new ToggleCheckBox.CheckedChangeListener() {
                    @Override
                    boolean onCheckedChange(ToggleCheckBox cell, boolean value) {
                        EmailUpdates.setIncludeSystem(value);
                        return true;
                    }
                });
                break;
            case 10:
                // The reset row has no detail text or accessory; only its text alignment is set.
                cell.setTextGravity(1);
                break;
            default:
                break;
        }
        return cell;
    }

    /**
     * Ids 0 to 7 each open the detail editor with a matching LapEvent message type and
     * reuse the row's title. Ids 8 and 9 are left out because their switches handle input.
     */
    @Override
    void onItemUpdated(int section, int itemIndex, TableCell cell) {
        int id = tableModel.findIdByPair(section, itemIndex);
        switch (id) {
            case 0: {
                EmailUpdatesMessageDetailActivity.AutoMessageIntent intent = new EmailUpdatesMessageDetailActivity.AutoMessageIntent();
                intent.setAutoMessageType(LapEvent.OnStart);
                intent.setTitle3((String) tableModel.valueAtPair(section, itemIndex));
                intent.setModal(true);
                intent.launch(getActivityContext());
                break;
            }
            case 1: {
                EmailUpdatesMessageDetailActivity.AutoMessageIntent intent = new EmailUpdatesMessageDetailActivity.AutoMessageIntent();
                intent.setAutoMessageType(LapEvent.OnStop);
                intent.setTitle3((String) tableModel.valueAtPair(section, itemIndex));
                intent.setModal(true);
                intent.launch(getActivityContext());
                break;
            }
            case 2: {
                EmailUpdatesMessageDetailActivity.AutoMessageIntent intent = new EmailUpdatesMessageDetailActivity.AutoMessageIntent();
                intent.setAutoMessageType(LapEvent.OnContinue);
                intent.setTitle3((String) tableModel.valueAtPair(section, itemIndex));
                intent.setModal(true);
                intent.launch(getActivityContext());
                break;
            }
            case 3: {
                EmailUpdatesMessageDetailActivity.AutoMessageIntent intent = new EmailUpdatesMessageDetailActivity.AutoMessageIntent();
                intent.setAutoMessageType(LapEvent.OnDone);
                intent.setTitle3((String) tableModel.valueAtPair(section, itemIndex));
                intent.setModal(true);
                intent.launch(getActivityContext());
                break;
            }
            case 4: {
                EmailUpdatesMessageDetailActivity.AutoMessageIntent intent = new EmailUpdatesMessageDetailActivity.AutoMessageIntent();
                intent.setAutoMessageType(LapEvent.AtTimeInterval);
                intent.setTitle3((String) tableModel.valueAtPair(section, itemIndex));
                intent.setModal(true);
                intent.launch(getActivityContext());
                break;
            }
            case 5: {
                EmailUpdatesMessageDetailActivity.AutoMessageIntent intent = new EmailUpdatesMessageDetailActivity.AutoMessageIntent();
                intent.setAutoMessageType(LapEvent.AtDistanceInterval);
                intent.setTitle3((String) tableModel.valueAtPair(section, itemIndex));
                intent.setModal(true);
                intent.launch(getActivityContext());
                break;
            }
            case 6: {
                EmailUpdatesMessageDetailActivity.AutoMessageIntent intent = new EmailUpdatesMessageDetailActivity.AutoMessageIntent();
                intent.setAutoMessageType(LapEvent.EndSplit);
                intent.setTitle3((String) tableModel.valueAtPair(section, itemIndex));
                intent.setModal(true);
                intent.launch(getActivityContext());
                break;
            }
            case 7: {
                EmailUpdatesMessageDetailActivity.AutoMessageIntent intent = new EmailUpdatesMessageDetailActivity.AutoMessageIntent();
                intent.setAutoMessageType(LapEvent.EndInterval);
                intent.setTitle3((String) tableModel.valueAtPair(section, itemIndex));
                intent.setModal(true);
                intent.launch(getActivityContext());
                break;
            }
            case 10: {
                // Reset asks first; only OK restores defaults, and Cancel has no handler, so
                // nothing changes.
                AppAlertDialog dialog = new AppAlertDialog(getActivityContext());
                dialog.setTitle(AppUtils.localize("AreYouSureTitle"));
                dialog.setMessage(AppUtils.localize("EmailUpdatesResetAutoSendSettingsMessage"));
                dialog.setNegativeLabel(AppUtils.localize("Cancel"));
                dialog.setPositiveLabel(AppUtils.localize("OK"));
                AppAlertDialog.AlertDialogListener dialogListener = new AppAlertDialog.AlertDialogListener() {
                    @Override
                    void onPositive() {
                        EmailUpdates.resetDefaults();
                        // Reload so detail texts and checkboxes show the restored defaults.
                        TableView.reloadData(getListView());
                    }
                };
                dialog.setListener(dialogListener);
                dialog.show();
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the model that populateTable built.
        tableModel = null;
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        // The grouped style shows the marker groups as separate blocks.
        getListView().setStyle(TableView.TableStyle.Grouped);
        setTitle(AppUtils.localize("EmailUpdatesSend"));
    }

    /**
     * Launch descriptor bound to this class so other screens can open it.
     */
    static final class EmailUpdatesMessageActivityLauncher extends MeterBaseActivity.ActivityIntentExtras {
        EmailUpdatesMessageActivityLauncher() {
            super(EmailUpdatesMessageActivity.class);
        }
    }
}
