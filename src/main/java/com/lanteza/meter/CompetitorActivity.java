/*
 * Edits one competitor's name, initials, icon and share mode, or creates a new one when the
 * launching intent carries no id. onBeforeCreate reads the id and loads the stored record or sets
 * defaults for a new one. It also builds the row list and the icon and share choices. Row taps
 * open text or choice dialogs that change only the fields in memory. Leaving by back or home
 * checks the name, then inserts or updates the record and returns the id in a result intent. Id 0
 * is special: its empty name shows as the localized CompetitorMe text, it is drawn in bold, and
 * only it is offered icon key 0.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Iterator;

public final class CompetitorActivity extends AbstractListFragment {
    /**
     * Result intent returned to the caller. setCompetitorId keeps its id extra equal to
     * competitorId, so it must exist before the first setCompetitorId call.
     */
    private CompetitorResult result;
    /**
     * Id of the edited competitor: -1 while a new one is not yet saved, and 0 for the CompetitorMe
     * entry.
     */
    private int competitorId;
    private int iconId;
    private String name;
    private String initials;
    private int shareMode;
    private EventLog rows;
    private SortedItemList iconOptions;
    private SortedItemList shareOptions;
    /**
     * True only for a competitor not yet inserted. It picks insert over update in saveCompetitor,
     * and it hides the history row.
     */
    private boolean isNew;

    final static class CompetitorIntent extends MeterBaseActivity.ActivityIntentExtras {
        CompetitorIntent() {
            super(CompetitorActivity.class);
        }

        int getCompetitorId() {
            // Returns -1 when the caller passed no id, which onBeforeCreate treats as creating a
            // new competitor.
            return getIntent2().getIntExtra(prefixedKey("competitorID"), -1);
        }

        void setCompetitorId(int value) {
            getIntent2().putExtra(prefixedKey("competitorID"), value);
        }

        CompetitorIntent(Intent intent) {
            super(intent);
        }
    }

    /**
     * Carries the edited competitor's id back to the caller. After a new competitor is saved this
     * is the id that insert returned.
     */
    final static class CompetitorResult extends MeterBaseActivity.AppIntentHelper {
        CompetitorResult() {
        }

        int getCompetitorId() {
            return getIntent3().getIntExtra(prefixedKey("competitorID"), -1);
        }

        void setCompetitorId(int value) {
            getIntent3().putExtra(prefixedKey("competitorID"), value);
        }

        CompetitorResult(Intent intent) {
            super(intent);
        }
    }

    private void loadCompetitor() {
        // If no record is found, the fields keep their Java defaults: null strings, which are
        // turned into empty strings below, and 0 for icon and share mode.
        Competitor competitor = Competitor.getById(competitorId);
        if (competitor != null) {
            name = competitor.getName();
            initials = competitor.getInitials();
            shareMode = competitor.getShare();
            iconId = competitor.getIconId();
        }
        // An existing id is never treated as new, even if its record is missing, so saving will
        // update rather than insert.
        isNew = false;
        if (initials == null) {
            initials = "";
        }
        if (name == null) {
            name = "";
        }
    }

    private int getCompetitorCount() {
        // A new or unsaved competitor has no runs yet, so the history row's count is 0 without a
        // lookup.
        if (isNew || competitorId == -1) {
            return 0;
        }
        Competitor competitor = Competitor.getById(competitorId);
        if (competitor != null) {
            return competitor.countRuns();
        }
        return 0;
    }

    private void saveCompetitor() {
        if (isNew) {
            // The id returned by insert goes through setCompetitorId, so the result intent carries
            // it as well as the field.
            setCompetitorId(Competitor.insert(iconId, name, initials, shareMode));
        } else {
            Competitor.update(competitorId, iconId, name, initials, shareMode);
        }
    }

    private boolean isNameValid() {
        if (name == null) {
            name = "";
        }
        // An empty name is rejected unless this is competitor 0. Otherwise the name must not match
        // any other competitor's name under AppUtils.compareStrings. For example, naming a new
        // competitor "Anna" when another record is already "Anna" returns false.
        if (competitorId == 0 || name.length() != 0) {
            ArrayList<Competitor> competitors = Competitor.getAll();
            if (competitors.size() > 0) {
                Iterator<Competitor> it = competitors.iterator();
                while (it.hasNext()) {
                    Competitor c = it.next();
                    String otherName = c.getName();
                    // Competitor 0 with an empty name is compared under its displayed CompetitorMe
                    // text, so no other competitor can take that name.
                    if (c.getId() == 0 && otherName != null && otherName.length() == 0) {
                        otherName = AppUtils.localize("CompetitorMe");
                    }
                    // Skipping its own id lets an unchanged name pass. A new competitor has id -1,
                    // so it is checked against every record.
                    if (otherName != null && c.getId() != competitorId && AppUtils.compareStrings(name, otherName) == 0) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    private void finishWithResult() {
        // The result is sent with code -1 (Activity.RESULT_OK), and the screen finishes only when
        // it was opened as modal.
        if (isModal()) {
            setResult(-1, result.getIntent3());
            finish();
        }
    }

    private void saveOrShowError() {
        // Saving happens only after validation, so a duplicate or empty name is never written, and
        // the screen stays open showing an alert.
        if (isNameValid()) {
            saveCompetitor();
            finishWithResult();
            return;
        }
        AppAlertDialog dialog = new AppAlertDialog(getActivityContext());
        dialog.setTitle(AppUtils.localize("CompetitorErrorTitle"));
        dialog.setMessage(AppUtils.localize("CompetitorErrorMessage"));
        dialog.setPositiveLabel(AppUtils.localize("OK"));
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // A non-zero competitor with an empty name leaves without saving. A new competitor with no
        // name is therefore never inserted. Competitor 0 and any non-empty name go through
        // validation and save.
        if (competitorId == 0 || !AppUtils.isEmpty(name)) {
            saveOrShowError();
        } else {
            finishWithResult();
        }
    }

    @Override
    void onHomeSelected() {
        // Same exit rule as the back button, so both ways of leaving save or discard in the same
        // way.
        if (competitorId == 0 || !AppUtils.isEmpty(name)) {
            saveOrShowError();
        } else {
            finishWithResult();
        }
    }

    @Override
    void markStarted() {
        super.markStarted();
        TableView.reloadData(getListView());
    }

    @Override
    TableCell bindItem(int section, int row, TableCell cell) {
        // Row ids come from the list built in onBeforeCreate: 0 history, 1 name, 2 initials, 3
        // icon, 4 share mode.
        int rowType = rows.findIdByPair(section, row);
        if (cell == null) {
            // The history row uses a ContainerCell because its bind step below casts the cell to
            // set the run count.
            if (rowType == 0) {
                cell = new ContainerCell(getActivityContext());
            } else {
                cell = new TableCell(getActivityContext());
                cell.setStyle(TableCell.CellStyle.Value1);
            }
        }
        cell.setText(rows.textAt(section, row));
        switch (rowType) {
            case 0: {
                ((ContainerCell) cell).setTotalCellCount(getCompetitorCount());
                break;
            }
            case 1: {
                // Competitor 0 with an empty name shows the localized CompetitorMe text instead of
                // a blank value.
                if (competitorId != 0 || name.length() != 0) {
                    cell.setDetailText(name);
                } else {
                    cell.setDetailText(AppUtils.localize("CompetitorMe"));
                }
                if (competitorId == 0) {
                    cell.applyBoldTextFont();
                } else {
                    cell.applyTextFontDefault();
                }
                cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                break;
            }
            case 2: {
                cell.setDetailText(initials);
                cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                break;
            }
            case 3: {
                cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                // The icon preview is drawn from the current initials and icon id. When no
                // drawable comes back, no accessory view is set.
                Drawable d = Competitor.createIconDrawable(initials, iconId);
                if (d != null) {
                    ImageView accessory = new ImageView(getActivityContext());
                    accessory.setImageDrawable(d);
                    cell.setAccessoryView(accessory);
                    break;
                }
                break;
            }
            case 4: {
                // Shows the label stored under the current share mode key in shareOptions.
                cell.setDetailText(shareOptions.getTextByKey(shareMode));
                cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                break;
            }
        }
        return cell;
    }

    @Override
    void onItemUpdated(int section, int row, TableCell cell) {
        switch (rows.findIdByPair(section, row)) {
            case 0: {
                // Opens the run history for this competitor modally. The row only exists for saved
                // competitors, so the id is real.
                RunHistoryCompetitorActivity.RunHistoryCompetitorIntentBuilder builder = new RunHistoryCompetitorActivity.RunHistoryCompetitorIntentBuilder();
                builder.setCompetitorID(competitorId);
                builder.setModal(true);
                builder.launch(getActivityContext());
                return;
            }
            case 1: {
                TextInputDialog dialog = new TextInputDialog(getActivityContext(), InputType.Title);
                dialog.setTitle(AppUtils.localize("CompetitorName"));
                dialog.setListener(new TextInputDialog.TextInputListener() {
                    @Override
                    String getText() {
                        return CompetitorActivity.this.name;
                    }

                    @Override
                    void saveText(String value, boolean save) {
                        if (save) {
                            CompetitorActivity.this.name = value;
                            // Initials are filled in automatically only when none are set and the
                            // new name equals the localized default name. Initials the user typed
                            // are never overwritten.
                            if (CompetitorActivity.this.name.length() > 0 && CompetitorActivity.this.initials.length() == 0 && AppUtils.compareStrings(CompetitorActivity.this.name, AppUtils.localize("CompetitorDefaultName")) == 0) {
                                CompetitorActivity.this.initials = Competitor.initialsOf(CompetitorActivity.this.name);
                            }
                            // The whole table is reloaded because a name change can also change
                            // the initials row.
                            TableView.reloadData(CompetitorActivity.this.getListView());
                        }
                    }

                    @Override
                    boolean isValid(String value) {
                        return true;
                    }

                    @Override
                    boolean canSave(String value) {
                        return true;
                    }
                });
                dialog.show();
                return;
            }
            case 2: {
                TextInputDialog dialog2 = new TextInputDialog(getActivityContext(), InputType.Initials);
                dialog2.setTitle(AppUtils.localize("CompetitorInitials"));
                dialog2.setListener(new TextInputDialog.TextInputListener() {
                    @Override
                    String getText() {
                        return CompetitorActivity.this.initials;
                    }

                    @Override
                    void saveText(String value, boolean save) {
                        if (save) {
                            CompetitorActivity.this.initials = value;
                            TableView.reloadRow(CompetitorActivity.this.getListView(), section, row);
                        }
                    }

                    @Override
                    boolean isValid(String value) {
                        return true;
                    }

                    @Override
                    boolean canSave(String value) {
                        return true;
                    }
                });
                dialog2.show();
                return;
            }
            case 3: {
                ChoiceDialog2 picker = new ChoiceDialog2(getActivityContext());
                picker.setTitle(AppUtils.localize("CompetitorIcon"));
                picker.addItems(iconOptions);
                picker.setListener(new ChoiceDialog2.ChoiceDialogListener() {
                    @Override
                    Drawable getIcon(int value) {
                        // Each icon choice is previewed with the current initials, so the picker
                        // shows what the saved icon will look like.
                        return Competitor.createIconDrawable(initials, value);
                    }

                    @Override
                    void onChoiceSelected(int value) {
                        CompetitorActivity.this.iconId = value;
                        TableView.reloadRow(CompetitorActivity.this.getListView(), section, row);
                    }

                    @Override
                    Integer getSelectedChoice() {
                        return CompetitorActivity.this.iconId;
                    }
                });
                picker.show();
                return;
            }
            case 4: {
                ChoiceDialog2 picker2 = new ChoiceDialog2(getActivityContext());
                picker2.setTitle(AppUtils.localize("CompetitorShare"));
                picker2.addItems(shareOptions);
                picker2.setListener(new ChoiceDialog2.ChoiceDialogListener() {
                    @Override
                    void onChoiceSelected(int value) {
                        shareMode = value;
                        TableView.reloadRow(getListView(), section, row);
                    }

                    @Override
                    Integer getSelectedChoice() {
                        return shareMode;
                    }
                });
                picker2.show();
                return;
            }
        }
    }

    @Override
    int getItemCount() {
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
    void onBeforeCreate() {
        // The result helper is made before setCompetitorId, which writes into it.
        super.onBeforeCreate();
        result = new CompetitorResult();
        setCompetitorId(new CompetitorIntent(getIntent()).getCompetitorId());
        if (competitorId != -1) {
            loadCompetitor();
        } else {
            isNew = true;
            // A new competitor starts with the least used icon, share mode 1
            // (CompetitorShareInitials) and empty name and initials.
            iconId = Competitor.pickLeastUsedIconId();
            shareMode = 1;
            name = "";
            initials = "";
        }
        rows = EventLog.create();
        // The history section is left out for a new competitor, so its one section starts with the
        // name row.
        if (!isNew) {
            rows.startMarker();
            rows.addEntry(0, AppUtils.localize("CompetitorHistory"));
        }
        rows.startMarker();
        rows.addEntry(1, AppUtils.localize("CompetitorName"));
        rows.addEntry(2, AppUtils.localize("CompetitorInitials"));
        rows.addEntry(3, AppUtils.localize("CompetitorIcon"));
        rows.addEntry(4, AppUtils.localize("CompetitorShare"));
        iconOptions = SortedItemList.create();
        // Icon keys 1 to 5 are always offered. Key 0 is added only when editing competitor 0, so
        // it gets six choices and every other competitor gets five.
        for (int key = 0; key <= 5; key++) {
            if (key != 0) {
                iconOptions.addText(key, "");
            } else if (competitorId == 0) {
                iconOptions.addText(key, "");
            }
        }
        shareOptions = SortedItemList.create();
        // Share mode keys 0 to 2 must match the values stored by Competitor.insert and update,
        // since shareMode is saved as the chosen key.
        shareOptions.addText(0, AppUtils.localize("CompetitorShareName"));
        shareOptions.addText(1, AppUtils.localize("CompetitorShareInitials"));
        shareOptions.addText(2, AppUtils.localize("CompetitorShareNumber"));
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        getListView().setStyle(TableView.TableStyle.Grouped);
        setTitle(AppUtils.localize("Competitor"));
    }

    private void setCompetitorId(int value) {
        // Field and result intent are set together so the id sent back always matches the one
        // being edited.
        competitorId = value;
        result.setCompetitorId(value);
    }
}
