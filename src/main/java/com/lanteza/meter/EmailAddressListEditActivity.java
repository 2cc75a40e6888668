/*
 * Edits a comma-separated email recipient list and an optional name received through EditIntent,
 * and hands them back as an EditResult with setResult. Recipients are held in a list whose last
 * entry is kept as an empty slot for typing a new address. That slot gets no popup menu and is
 * shown as a bold prompt. The result is set again on resume and after every change, so the values
 * on screen when it closes are the ones returned. A name section appears only when a name was
 * supplied.
 */
package com.lanteza.meter;

import android.content.Intent;

import java.util.ArrayList;

public final class EmailAddressListEditActivity extends AbstractListFragment {
    /**
     * Parsed addresses plus the trailing empty slot; table rows index this list directly.
     */
    private ArrayList<String> recipients;
    /**
     * Null means no name section is shown.
     */
    private String name;
    private EventLog tableModel;

    /**
     * Carries the input extras under keys built by prefixedKey.
     */
    static final class EditIntent extends MeterBaseActivity.ActivityIntentExtras {
        EditIntent() {
            super(EmailAddressListEditActivity.class);
        }

        String getAddressList() {
            return this.getIntent2().getStringExtra(this.prefixedKey("addressList"));
        }

        String getName() {
            return this.getIntent2().getStringExtra(this.prefixedKey("name"));
        }

        void setAddressList(final String value) {
            this.getIntent2().putExtra(this.prefixedKey("addressList"), value);
        }

        void setName(final String value) {
            this.getIntent2().putExtra(this.prefixedKey("name"), value);
        }

        EditIntent(Intent intent) {
            super(intent);
        }
    }

    /**
     * Carries the edited list and name back to the caller under prefixed keys.
     */
    static final class EditResult extends MeterBaseActivity.AppIntentHelper {
        EditResult() {
        }

        String getAddressList() {
            return this.getIntent3().getStringExtra(this.prefixedKey("addressList"));
        }

        void setAddressList(final String value) {
            this.getIntent3().putExtra(this.prefixedKey("addressList"), value);
        }

        void setName(final String value) {
            this.getIntent3().putExtra(this.prefixedKey("name"), value);
        }

        EditResult(Intent intent) {
            super(intent);
        }
    }

    /**
     * With a name: a name section (key 0, one row) followed by a recipients section (key 1, one
     * row per entry). Without a name: only the recipients section. The recipients section's row n
     * is recipients[n] in both layouts.
     */
    private void buildTableModel() {
        tableModel = EventLog.create();
        if (name != null) {
            tableModel.startKeyedValueMarker(0, AppUtils.localize("RoutesRouteName"));
            tableModel.addKey(0);
            tableModel.startKeyedValueMarker(1, AppUtils.localize("EmailUpdatesRecipients"));
            for (int i = 0; i < recipients.size(); ++i) {
                tableModel.addKey(1);
            }
        } else {
            tableModel.startKeyedMarker(1);
            for (int i = 0; i < recipients.size(); ++i) {
                tableModel.addKey(1);
            }
        }
    }

    /**
     * Appends an empty slot only when the list is non-empty and its last entry has text, then
     * rebuilds and reloads the whole table. Returns true in that case so callers can skip their
     * own reload.
     */
    private boolean addEmptyRecipientIfNeeded() {
        if (recipients.size() > 0 && AppUtils.isNotEmpty(recipients.get(recipients.size() - 1))) {
            recipients.add("");
            buildTableModel();
            TableView.reloadData(getListView());
            return true;
        }
        return false;
    }

    private void returnResult() {
        final EditResult intent = new EditResult();
        intent.setAddressList(AppUtils.join(recipients, ","));
        intent.setName(name);
        // -1 is Activity.RESULT_OK. The addresses are joined with ",", and name may be null.
        setResult(-1, intent.getIntent3());
    }

    @Override
    void onResumeWork() {
        super.onResumeWork();
        // Makes sure the slot exists, then publishes the current values as the result.
        addEmptyRecipientIfNeeded();
        returnResult();
    }

    @Override
    void markStarted() {
        super.markStarted();
        buildTableModel();
        TableView.reloadData(getListView());
    }

    @Override
    TableCell bindItem(final int section, final int row, TableCell cell) {
        final int type = tableModel.findIdByPair(section, row);
        if (cell == null) {
            // New cells get their selection and accessory styling once; the font is set on every
            // bind because reused cells may carry the other font.
            cell = new TableCell(getActivityContext());
            cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
            cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
            cell.setEditingAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
        }
        switch (type) {
            case 0: {
                cell.applyTextFontDefault();
                cell.setText(name);
                break;
            }
            case 1: {
                final String recipient = recipients.get(row);
                // An empty entry shows the bold enter-recipient prompt instead of blank text.
                if (AppUtils.isNotEmpty(recipient)) {
                    cell.applyTextFontDefault();
                    cell.setText(recipient);
                    break;
                }
                cell.applyBoldTextFont();
                cell.setText(AppUtils.localize("EmailUpdatesEnterRecipient"));
                break;
            }
        }
        return cell;
    }

    @Override
    void onItemUpdated(final int section, final int row, final TableCell cell) {
        switch (tableModel.findIdByPair(section, row)) {
            case 0: {
                // Opens a text dialog prefilled with the current name; any value may be saved, and
                // a save reloads just that row and republishes the result.
                final TextEditDialog ted = new TextEditDialog(getActivityContext(), InputType.Title);
                ted.setTitle(tableModel.textAt(section, row));
                ted.setListener(new TextEditDialog.EditCallback() {
                    @Override
                    String getValue() {
                        return EmailAddressListEditActivity.this.name;
                    }

                    @Override
                    void save(final String value, final boolean didSave) {
                        if (didSave) {
                            name = value;
                            TableView.reloadRow(getListView(), section, row);
                            returnResult();
                        }
                    }

                    @Override
                    boolean canSave(final String value) {
                        return true;
                    }
                });
                ted.show();
                break;
            }
            case 1: {
                // Email dialog for one recipient; any value may be saved.
                final TextEditDialog ted = new TextEditDialog(getActivityContext(), InputType.EmailAddress);
                ted.setTitle(tableModel.textAt(section, row));
                ted.setListener(new TextEditDialog.EditCallback() {
                    @Override
                    String getValue() {
                        return recipients.get(row);
                    }

                    @Override
                    void save(final String value, final boolean didSave) {
                        if (didSave && recipients != null) {
                            // Saving into the slot fills it, and a new slot is appended with a
                            // full reload, e.g. [a,""] with row 1 set to b gives [a,b,""].
                            // Otherwise only the edited row is reloaded.
                            recipients.set(row, value);
                            if (!addEmptyRecipientIfNeeded()) {
                                TableView.reloadRow(getListView(), section, row);
                            }
                            returnResult();
                        }
                    }

                    @Override
                    boolean canSave(final String value) {
                        return true;
                    }
                });
                ted.show();
                break;
            }
        }
    }

    @Override
    boolean canMoveItem(final int section, final int row, final TableCell cell) {
        if (tableModel.findIdByPair(section, row) == 1) {
            // valueCount leaves out the trailing slot, so the slot row gets no menu and move down
            // stops before it. E.g. [a,b,c,""] gives valueCount 3, and row 2 gets Move Up and
            // Delete only.
            final int valueCount = recipients.size() - 1;
            if (row < valueCount) {
                final PopupMenuHelper dialog = new PopupMenuHelper(getActivityContext(), cell);
                if (valueCount > 1 && row > 0) {
                    // Popup ids: 3 up, 4 down, 5 delete, 0 cancel.
                    dialog.addItem(3, AppUtils.localize("MoveUp"));
                }
                if (valueCount > 1 && row < valueCount - 1) {
                    dialog.addItem(4, AppUtils.localize("MoveDown"));
                }
                dialog.addItem(5, AppUtils.localize("Delete"));
                dialog.addOption(0, AppUtils.localize("Cancel"));
                dialog.setListener(new PopupMenuHelper.ItemSelectionListener() {
                    @Override
                    void onItemSelected(final PopupMenuHelper dialog, final int which) {
                        String itemToMove = null;
                        if (which == 3) {
                            itemToMove = recipients.get(row);
                            recipients.remove(row);
                            recipients.add(row - 1, itemToMove);
                        } else if (which == 5) {
                            recipients.remove(row);
                        } else if (which == 4) {
                            itemToMove = recipients.get(row);
                            recipients.remove(row);
                            recipients.add(row + 1, itemToMove);
                        }
                        // The table is rebuilt for every choice, Cancel included, unless adding a
                        // slot already did it.
                        if (!addEmptyRecipientIfNeeded()) {
                            buildTableModel();
                            TableView.reloadData(getListView());
                        }
                        returnResult();
                    }
                });
                dialog.show();
                return true;
            }
        }
        return false;
    }

    @Override
    int getItemCount() {
        return this.tableModel.sizeHint();
    }

    @Override
    int getItemType(final int index) {
        return this.tableModel.countInMarker(index);
    }

    @Override
    int getSpanCount() {
        return this.tableModel.markerCount();
    }

    @Override
    int getPosition(final int section, final int row) {
        return this.tableModel.findIdByPair(section, row);
    }

    @Override
    String getItemSubtitle(final int index) {
        return (String) this.tableModel.markerValue(index);
    }

    @Override
    protected void onDestroy() {
        recipients = null;
        name = null;
        tableModel = null;
        super.onDestroy();
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        getListView().setStyle(TableView.TableStyle.Grouped);
        final EditIntent intent = new EditIntent(getIntent());
        name = intent.getName();
        recipients = new ArrayList<>();
        // The address list extra must be non-null. String.split drops trailing empty strings:
        // "a,b," gives [a,b], and "" gives one empty entry.
        final String[] split = intent.getAddressList().split(",");
        for (final String addressItem : split) {
            final String address = AppUtils.normalizeEmail(addressItem);
            recipients.add(address);
        }
        // Appends the slot directly without rebuilding the table model, e.g. [a,b] becomes
        // [a,b,""].
        if (recipients.size() > 0 && AppUtils.isNotEmpty(recipients.get(recipients.size() - 1))) {
            recipients.add("");
        }
        setTitle(AppUtils.localize("EmailUpdatesRecipients"));
    }
}
