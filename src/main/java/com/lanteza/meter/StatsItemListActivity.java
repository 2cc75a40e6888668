/*
 * An Android list screen for editing an ordered list of MetricType4 metrics: the user can reorder,
 * delete, add from a choice list, or reset the list to defaults, and the edited list goes back to
 * the caller as the activity result. onContentReady reads the lists and title from the launch
 * intent through StatsItemArgs. Each edit changes statsItems, rebuilds tableModel with
 * refreshTable and reloads the TableView. Leaving by back or home calls returnResult, which packs
 * statsItems into a StatsItemResult.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;

public final class StatsItemListActivity extends AbstractListFragment {

    // Row kinds stored in the table model
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_RESET = 1;

    /**
     * Metrics offered by the Add dialog, read from the launch intent.
     */
    private ArrayList<MetricType4> chooseStatsItems;
    /**
     * Default list, used only by the reset action.
     */
    private ArrayList<MetricType4> defaultStatsItems;
    /**
     * Working list the screen edits and returns; its order is the display order of the item rows.
     */
    private ArrayList<MetricType4> statsItems;
    /**
     * Rebuilt from scratch by refreshTable after every change to statsItems, so it always mirrors
     * the current list.
     */
    private EventLog tableModel;

    /**
     * Both back and home come here, so either way out returns the edited list with RESULT_OK
     * before the activity finishes.
     */
    private void returnResult() {
        final StatsItemResult iresult = new StatsItemResult();
        iresult.setStatsItems(statsItems);
        setResult(RESULT_OK, iresult.getIntent3());
        finish();
    }

    /**
     * Builds two sections: the first holds one TYPE_ITEM key per metric, and the second holds one
     * TYPE_RESET entry carrying its label. For example, 3 metrics give section 0 with rows 0 to 2
     * and section 1 with the single reset row. Row indexes in section 0 therefore match statsItems
     * indexes.
     */
    private void refreshTable() {
        tableModel = EventLog.create();
        tableModel.startKeyedMarker(TYPE_ITEM);
        int countItems = AppUtils.sizeOf(statsItems);
        for (int i = 0; i < countItems; i++) {
            tableModel.addKey(TYPE_ITEM);
        }
        tableModel.startMarker();
        tableModel.addEntry(TYPE_RESET, AppUtils.localize("ResetButtonRunViewLabel"));
    }

    @Override
    void markStarted() {

        super.markStarted();
        refreshTable();
        final TableView listView = getListView();
        TableView.reloadData(listView);
    }

    @Override
    TableCell bindItem(int section, int row, TableCell cell) {

        // The row kind comes from the model, not from the section number, so it follows whatever
        // refreshTable last built.
        final int position = tableModel.findIdByPair(section, row);
        // Only new cells get their selection style set here; recycled cells keep theirs and just
        // get new text below.
        if (cell == null) {
            switch (position) {
                case TYPE_ITEM:
                    cell = new TableCell(getActivityContext());
                    cell.setSelectionStyle(TableCell.SelectionStyle.None);
                    cell.setAccessoryType(TableCell.AccessoryType.None);
                    break;
                case TYPE_RESET:
                    cell = new TableCell(getActivityContext());
                    cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
                    cell.setAccessoryType(TableCell.AccessoryType.None);
                    break;
                default:
                    cell = new TableCell(getActivityContext());
                    cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
                    cell.setAccessoryType(TableCell.AccessoryType.None);
                    break;
            }
        }

        switch (position) {
            case TYPE_ITEM:
                // The row index is used directly as a statsItems index, which holds because item
                // rows are added in list order.
                cell.setText(AppUtils.getMetricTitle(statsItems.get(row)));
                break;
            case TYPE_RESET:
                final String label = (String) tableModel.valueAtPair(section, row);
                cell.setText(label);
                cell.setTextGravity(Gravity.CENTER_HORIZONTAL);
                break;
            default:
                break;
        }
        return cell;
    }

    @Override
    void onItemUpdated(int section, int row, TableCell cell) {

        // Only the reset row reacts to a tap, and it asks for confirmation before changing
        // anything.
        final int position = tableModel.findIdByPair(section, row);
        switch (position) {
            case TYPE_RESET: {
                final AppAlertDialog alert = new AppAlertDialog(getActivityContext());
                alert.setTitle(AppUtils.localize("AreYouSureTitle"));
                alert.setNegativeLabel(AppUtils.localize("Cancel"));
                alert.setPositiveLabel(AppUtils.localize("OK"));
                alert.setListener(new AppAlertDialog.AlertDialogListener() {
                    @Override
                    void onPositive() {
                        // Passes the defaults and the working list to MetricType4.copyInto, then
                        // rebuilds the model so the table shows the list as it now stands.
                        MetricType4.copyInto(defaultStatsItems, statsItems);
                        refreshTable();
                        final TableView listView = getListView();
                        TableView.reloadData(listView);
                    }
                });
                alert.show();
                break;
            }
            default:
                break;
        }
    }

    @Override
    boolean canMoveItem(int section, int row, TableCell cell) {

        // Returns true only for item rows, and for those it also opens a popup menu as a side
        // effect.
        boolean result = false;
        final int position = tableModel.findIdByPair(section, row);
        switch (position) {
            case TYPE_ITEM:
                result = true;
                final PopupMenuHelper sheet = new PopupMenuHelper(getActivityContext(), cell);
                final int itemCount = statsItems.size();
                // The guards keep moves in range. With 3 items, row 0 offers Move Down and Delete,
                // row 2 offers Move Up and Delete, and row 1 offers all three.
                if (itemCount > 1 && row > 0) {
                    sheet.addItem(0, AppUtils.localize("MoveUp"));
                }
                if (itemCount > 1 && row < itemCount - 1) {
                    sheet.addItem(1, AppUtils.localize("MoveDown"));
                }
                sheet.addItem(2, AppUtils.localize("Delete"));
                // Cancel's id 3 reaches the default branch below: the list is left unchanged,
                // though the table is still reloaded.
                sheet.addOption(3, AppUtils.localize("Cancel"));
                sheet.setListener(new PopupMenuHelper.ItemSelectionListener() {
                    @Override
                    void onItemSelected(PopupMenuHelper dialog, int which) {
                        // The item is read before it is removed, because remove shifts the later
                        // elements.
                        final MetricType4 item = statsItems.get(row);
                        switch (which) {
                            case 0:
                                // Move up: in [A,B,C], row 2 removes C to give [A,B], and
                                // inserting at 1 gives [A,C,B]. The row > 0 guard keeps row - 1 at
                                // zero or above.
                                statsItems.remove(row);
                                statsItems.add(row - 1, item);
                                break;
                            case 2:
                                statsItems.remove(row);
                                break;
                            case 1:
                                // Move down: in [A,B,C], row 0 removes A to give [B,C], and
                                // inserting at 1 gives [B,A,C]. The guard row < itemCount - 1
                                // keeps row + 1 within the shortened list.
                                statsItems.remove(row);
                                statsItems.add(row + 1, item);
                                break;
                            default:
                                break;
                        }
                        refreshTable();
                        final TableView listView = getListView();
                        TableView.reloadData(listView);
                    }
                });
                sheet.show();
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * This and the next three overrides answer the base list's layout queries straight from
     * tableModel, so they reflect the last refreshTable call.
     */
    @Override
    int getItemCount() {
        return tableModel.sizeHint();
    }

    @Override
    int getItemType(int section) {
        return tableModel.countInMarker(section);
    }

    @Override
    int getSpanCount() {
        return tableModel.markerCount();
    }

    @Override
    int getPosition(int section, int row) {
        return tableModel.findIdByPair(section, row);
    }

    /**
     * Doesn't call super; returnResult sets the result and finishes the activity itself.
     */
    @Override
    public void onBackPressed() {
        returnResult();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds a toolbar action that opens a chooser built from chooseStatsItems.
        final MenuItem menuItem = menu.add(AppUtils.localize("Add"));
        menuItem.setIcon(AppUtils.loadIcon("icon_add.png", Colors.whiteColor));
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                final ChoiceListDialog dialog = new ChoiceListDialog(getActivityContext());
                dialog.setTitle(AppUtils.localize("AutoMessageAddItem"));
                dialog.setItems(chooseStatsItems);
                dialog.setFooterText("StatsItemListActivity");
                dialog.setSelectionCallback(new ChoiceListDialog.SelectionCallback() {
                    @Override
                    void onSelected(MetricType4 item) {
                        // The chosen metric is appended to the end of the working list, and the
                        // table is rebuilt to show it.
                        statsItems.add(item);
                        refreshTable();
                        final TableView listView = getListView();
                        TableView.reloadData(listView);
                    }
                });
                dialog.show();
                return true;
            }
        });
        return true;
    }

    @Override
    void onContentReady() {
        // Loads the working, choice and default lists plus the title from the intent that started
        // this screen.
        super.onContentReady();
        final TableView listView = getListView();
        listView.setStyle(TableView.TableStyle.Grouped);
        final StatsItemArgs args = new StatsItemArgs(getIntent());
        statsItems = args.getStatsItems();
        chooseStatsItems = args.getChooseStatsItems();
        defaultStatsItems = args.getDefaultStatsItems();
        final String title = args.getTitle();
        setTitle(title);
    }

    @Override
    void onHomeSelected() {
        returnResult();
    }

    /**
     * Reads and writes the launch extras: the class constructor sets up an intent to start this
     * activity, and the Intent constructor wraps a received one.
     */
    static final class StatsItemArgs extends MeterBaseActivity.ActivityIntentExtras {

        StatsItemArgs() {
            super(StatsItemListActivity.class);
        }

        /**
         * Returns null rather than an empty list when the key is missing. Codes are stored as
         * integers and mapped back through MetricType4.
         */
        private ArrayList<MetricType4> readItems(String key) {
            ArrayList<MetricType4> result = null;
            final Intent data = getIntent2();
            // Every key goes through prefixedKey, so callers use the bare names such as
            // "statsItemArrayList".
            final ArrayList<Integer> items = data.getIntegerArrayListExtra(prefixedKey(key));
            if (items != null) {
                result = MetricType4.fromCodes(items);
            }
            return result;
        }

        /**
         * Metrics are stored as integer codes because the intent holds them as an integer array
         * list, and readItems maps them back.
         */
        private void writeItems(ArrayList<MetricType4> items, String key) {
            final ArrayList<Integer> codes = MetricType4.toCodes(items);
            final Intent data = getIntent2();
            data.putIntegerArrayListExtra(prefixedKey(key), codes);
        }

        StatsItemArgs(Intent intent) {
            super(intent);
        }

        ArrayList<MetricType4> getChooseStatsItems() {
            return readItems("chooseStatsItemArrayList");
        }

        ArrayList<MetricType4> getDefaultStatsItems() {
            return readItems("defaultStatsItemArrayList");
        }

        ArrayList<MetricType4> getStatsItems() {
            return readItems("statsItemArrayList");
        }

        String getTitle() {
            final Intent data = getIntent2();
            // getStringExtra yields null when no title was written.
            final String result = data.getStringExtra(prefixedKey("title"));
            return result;
        }

        void setChooseStatsItems(ArrayList<MetricType4> items) {
            writeItems(items, "chooseStatsItemArrayList");
        }

        void setDefaultStatsItems(ArrayList<MetricType4> items) {
            writeItems(items, "defaultStatsItemArrayList");
        }

        void setStatsItems(ArrayList<MetricType4> items) {
            writeItems(items, "statsItemArrayList");
        }

        void setTitle(String title) {
            final Intent data = getIntent2();
            data.putExtra(prefixedKey("title"), title);
        }

    }

    /**
     * Carries the edited list back to the caller: returnResult uses the no-arg constructor, and a
     * caller would wrap the returned intent with the Intent constructor.
     */
    static final class StatsItemResult extends MeterBaseActivity.AppIntentHelper {

        StatsItemResult() {
        }

        StatsItemResult(Intent intent) {
            super(intent);
        }

        ArrayList<MetricType4> getStatsItems() {
            // Stays null when the result intent has no list extra, matching readItems in
            // StatsItemArgs.
            ArrayList<MetricType4> result = null;
            final Intent data = getIntent3();
            final ArrayList<Integer> items = data.getIntegerArrayListExtra(prefixedKey("statsItemArrayList"));
            if (items != null) {
                result = MetricType4.fromCodes(items);
            }
            return result;
        }

        void setStatsItems(ArrayList<MetricType4> items) {
            // Same code conversion and prefixed key as StatsItemArgs, so both sides encode the
            // list the same way.
            final ArrayList<Integer> codes = MetricType4.toCodes(items);
            final Intent data = getIntent3();
            data.putIntegerArrayListExtra(prefixedKey("statsItemArrayList"), codes);
        }

    }

}
