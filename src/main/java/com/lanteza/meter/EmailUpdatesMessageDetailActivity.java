/*
 * Edits the metric list for one kind of automatic email message, along with that kind's on/off
 * switch or send interval. onContentReady reads the message kind and title from the launching
 * intent, loads the saved metric list from EmailUpdates and builds the option lists for the
 * pickers. markStarted then lays out the rows through an EventLog, and every table callback reads
 * that layout back by id: 0 for the switch or interval row, 1 for the title row, 2 for each metric
 * row. Each add, move or delete edits selectedItems, writes it back as CSV, rebuilds the layout
 * and reloads the whole table.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;

public final class EmailUpdatesMessageDetailActivity extends AbstractListFragment {

    /**
     * Typed wrapper over the Intent that opens this screen: a caller sets the message kind and
     * title on it, and onContentReady reads them back. Each extra is stored under a key run
     * through prefixedKey, so a getter and a setter only meet if both use the same bare name, here
     * "autoMessageType" and "title".
     */
    static final class AutoMessageIntent extends MeterBaseActivity.ActivityIntentExtras {

        /**
         * Starts an empty wrapper aimed at this class, for the side that launches the screen and
         * then fills in the extras through the setters.
         */
        AutoMessageIntent() {
            super(EmailUpdatesMessageDetailActivity.class);
        }

        /**
         * Wraps an Intent that was already received, so the getters can read the extras a caller
         * stored.
         */
        AutoMessageIntent(final Intent intent) {
            super(intent);
        }

        /**
         * An intent without the extra falls back to LapEvent.Unknown. loadItems maps that
         * to the default branch, which leaves selectedItems null.
         */
        LapEvent getAutoMessageType() {
            return LapEvent.fromCode(getIntent2().getIntExtra(prefixedKey("autoMessageType"), LapEvent.Unknown.getCode()));
        }

        /**
         * Returns null when no title extra was stored, and onContentReady passes that straight to
         * setTitle.
         */
        String getTitle() {
            return getIntent2().getStringExtra(prefixedKey("title"));
        }

        /**
         * Stores the kind as its integer code rather than the enum itself, and getAutoMessageType
         * turns it back with LapEvent.fromCode.
         */
        void setAutoMessageType(final LapEvent value) {
            getIntent2().putExtra(prefixedKey("autoMessageType"), value.getCode());
        }

        /**
         * Writes the extra that getTitle reads, under the same prefixed "title" key.
         */
        void setTitle3(final String value) {
            getIntent2().putExtra(prefixedKey("title"), value);
        }
    }

    /**
     * Message kind chosen by the launching intent, set once in onContentReady. It picks which
     * EmailUpdates list loadItems and saveItems use, and which row bindItem and onItemUpdated
     * build for id 0.
     */
    private LapEvent autoMessageType;
    /**
     * Built from the email share type and the message kind. bindItem uses it for the title of the
     * id 1 row and for the index from which metric rows are drawn in red.
     */
    private AutoMessageBuilder autoMessageOptions;

    /**
     * Ordered metrics in the message, one table row each under id 2. The position of a metric in
     * this list is the row index used by bindItem and canMoveItem.
     */
    private ArrayList<MetricType4> selectedItems;
    /**
     * Option list for the time interval picker, built in onContentReady from the AnnouncementMode
     * values there. It maps a stored interval value to its display text and fills the choice
     * dialog.
     */
    private SortedItemList timeIntervalPicker;
    /**
     * Same role as timeIntervalPicker, but for distance intervals, built by
     * AppUtils.distanceIntervalOptions.
     */
    private SortedItemList distanceIntervalPicker;
    /**
     * Every metric the Add chooser offers, in the order listed in onContentReady.
     */
    private ArrayList<MetricType4> availableItems;

    /**
     * Row layout rebuilt by populateList. Every table query, such as counts, section titles and
     * the id of a section and row pair, goes through it.
     */
    private EventLog messageList;

    /**
     * Fills selectedItems from the CSV string saved for the current kind, using one EmailUpdates
     * getter per kind. It must run after autoMessageType is set, and saveItems mirrors each case
     * here with the matching setter.
     */
    private void loadItems() {
        switch (this.autoMessageType) {
            case OnStart:
                this.selectedItems = MetricType4.parseList(EmailUpdates.getSendOnStartItems());
                break;
            case OnStop:
                this.selectedItems = MetricType4.parseList(EmailUpdates.getSendOnStopItems());
                break;
            case OnContinue:
                this.selectedItems = MetricType4.parseList(EmailUpdates.getSendOnContinueItems());
                break;
            case OnDone:
                this.selectedItems = MetricType4.parseList(EmailUpdates.getSendOnDoneItems());
                break;
            case AtTimeInterval:
                this.selectedItems = MetricType4.parseList(EmailUpdates.getSendAtTimeIntervalItems());
                break;
            case AtDistanceInterval:
                this.selectedItems = MetricType4.parseList(EmailUpdates.getSendAtDistanceIntervalItems());
                break;
            case EndSplit:
                this.selectedItems = MetricType4.parseList(EmailUpdates.getSendEndSplitItems());
                break;
            case EndInterval:
                this.selectedItems = MetricType4.parseList(EmailUpdates.getSendEndIntervalItems());
                break;
            // Any kind outside these eight, LapEvent.Unknown included, gets no list at all.
            default:
                this.selectedItems = null;
                break;
        }
    }

    /**
     * Rebuilds the layout from scratch on each call, so it picks up whatever selectedItems holds
     * at that moment. The first group gets id 0, the group headed by the sample message label gets
     * id 1, and the group headed by the statistics label gets one id 2 per metric. Since nothing
     * else goes in that last group, row n there is selectedItems index n.
     */
    private void populateList() {
        this.messageList = EventLog.create();
        this.messageList.startMarker();
        this.messageList.addKey(0);
        this.messageList.startValueMarker(AppUtils.localize("EmailUpdatesSampleMessage"));
        this.messageList.addKey(1);
        this.messageList.startValueMarker(AppUtils.localize("SettingsStatistics"));
        // Only the number of metrics matters here: each adds one id 2 row, and bindItem fetches
        // the metric by row index.
        for (final MetricType4 item : this.selectedItems) {
            this.messageList.addKey(2);
        }
    }

    /**
     * Joins selectedItems into a CSV string and stores it under the setting that matches the kind.
     * Kinds outside these eight have no case, so nothing is written for them. Callers run this
     * before populateList so the stored setting and the table match after each edit.
     */
    private void saveItems() {
        switch (this.autoMessageType) {
            case OnStart:
                EmailUpdates.setSendOnStartItems(MetricType4.toCsvList(this.selectedItems));
                break;
            case OnStop:
                EmailUpdates.setSendOnStopItems(MetricType4.toCsvList(this.selectedItems));
                break;
            case OnContinue:
                EmailUpdates.setSendOnContinueItems(MetricType4.toCsvList(this.selectedItems));
                break;
            case OnDone:
                EmailUpdates.setSendOnDoneItems(MetricType4.toCsvList(this.selectedItems));
                break;
            case AtTimeInterval:
                EmailUpdates.setSendAtTimeIntervalItems(MetricType4.toCsvList(this.selectedItems));
                break;
            case AtDistanceInterval:
                EmailUpdates.setSendAtDistanceIntervalItems(MetricType4.toCsvList(this.selectedItems));
                break;
            case EndSplit:
                EmailUpdates.setSendEndSplitItems(MetricType4.toCsvList(this.selectedItems));
                break;
            case EndInterval:
                EmailUpdates.setSendEndIntervalItems(MetricType4.toCsvList(this.selectedItems));
                break;
        }
    }

    /**
     * Lays out the rows before the first full reload. populateList reads selectedItems, which
     * loadItems fills in onContentReady, so onContentReady must already have run.
     */
    @Override
    void markStarted() {
        super.markStarted();

        populateList();
        TableView.reloadData(getListView());
    }

    /**
     * Builds or refreshes one row. A new cell is made only when none is passed in; after that,
     * every path sets the text, and ids 0, 1 and 2 each add their own content.
     */
    @Override
    TableCell bindItem(final int section, final int row, TableCell cell) {

        // Translates the section and row into the id that populateList gave the row, so the
        // switches below can ignore where the row sits.
        final int nPosition = this.messageList.findIdByPair(section, row);

        if (cell == null) {

            switch (nPosition) {
                case 0:
                    // Only the two interval kinds get the Value1 style, since they show the chosen
                    // interval as detail text instead of a check box.
                    switch (this.autoMessageType) {
                        case AtTimeInterval:
                        case AtDistanceInterval:
                            cell = new TableCell(getActivityContext());
                            cell.setStyle(TableCell.CellStyle.Value1);
                            break;
                        default:
                            cell = new TableCell(getActivityContext());
                            break;
                    }
                    break;
                default:
                    cell = new TableCell(getActivityContext());
                    break;
            }
        }

        // Default text from the layout. The switch below replaces it for ids 0, 1 and 2, so it
        // stays only when none of those cases matches, for example id 0 with a kind that has no
        // case.
        cell.setText(this.messageList.textAt(section, row));

        // For id 0, each on/off kind gets a check box seeded from its current EmailUpdates flag.
        // Its listener writes the new state straight back and returns true, so a toggle is saved
        // at once without rebuilding the list.
        switch (nPosition) {
            case 0: {
                switch (this.autoMessageType) {
                    case OnStart:
                        cell.setText(AppUtils.localize("AutoMessageOnStart"));
                        cell.createAccessory(EmailUpdates.getSendOnStart(), new ToggleCheckBox.CheckedChangeListener() {

                            @Override
                            boolean onCheckedChange(final ToggleCheckBox sender, final boolean isChecked) {
                                EmailUpdates.setSendOnStart(isChecked);
                                return true;
                            }
                        });
                        break;
                    case OnStop:
                        cell.setText(AppUtils.localize("AutoMessageOnStop"));
                        cell.createAccessory(EmailUpdates.getSendOnStop(), new ToggleCheckBox.CheckedChangeListener() {

                            @Override
                            boolean onCheckedChange(final ToggleCheckBox sender, final boolean isChecked) {
                                EmailUpdates.setSendOnStop(isChecked);
                                return true;
                            }
                        });
                        break;
                    case OnContinue:
                        cell.setText(AppUtils.localize("AutoMessageOnContinue"));
                        cell.createAccessory(EmailUpdates.getSendOnContinue(), new ToggleCheckBox.CheckedChangeListener() {

                            @Override
                            boolean onCheckedChange(final ToggleCheckBox sender, final boolean isChecked) {
                                EmailUpdates.setSendOnContinue(isChecked);
                                return true;
                            }
                        });
                        break;
                    case OnDone:
                        cell.setText(AppUtils.localize("AutoMessageOnDone"));
                        cell.createAccessory(EmailUpdates.getSendOnDone(), new ToggleCheckBox.CheckedChangeListener() {

                            @Override
                            boolean onCheckedChange(final ToggleCheckBox sender, final boolean isChecked) {
                                EmailUpdates.setSendOnDone(isChecked);
                                return true;
                            }
                        });
                        break;
                    // The interval kinds show the label of the saved interval, found by its
                    // numeric value in the matching option list. Picking a new one happens in
                    // onItemUpdated.
                    case AtTimeInterval:
                        cell.setText(AppUtils.localize("AutoMessageAtTimeInterval"));
                        cell.setDetailText(this.timeIntervalPicker.getTextByKey(EmailUpdates.getSendAtTimeInterval().getValue()));
                        break;
                    case AtDistanceInterval:
                        cell.setText(AppUtils.localize("AutoMessageAtDistanceInterval"));
                        cell.setDetailText(this.distanceIntervalPicker.getTextByKey(EmailUpdates.getSendAtDistanceInterval().getValue()));
                        break;
                    case EndSplit:
                        cell.setText(AppUtils.localize("AutoMessageEndSplit"));
                        cell.createAccessory(EmailUpdates.getSendEndSplit(), new ToggleCheckBox.CheckedChangeListener() {

                            @Override
                            boolean onCheckedChange(final ToggleCheckBox sender, final boolean isChecked) {
                                EmailUpdates.setSendEndSplit(isChecked);
                                return true;
                            }
                        });
                        break;
                    case EndInterval:
                        cell.setText(AppUtils.localize("LapIntervalTitle"));
                        cell.createAccessory(EmailUpdates.getSendEndInterval(), new ToggleCheckBox.CheckedChangeListener() {

                            @Override
                            boolean onCheckedChange(final ToggleCheckBox sender, final boolean isChecked) {
                                EmailUpdates.setSendEndInterval(isChecked);
                                return true;
                            }
                        });
                        break;
                }
            }
            break;
            // Shows the title that autoMessageOptions holds for this email message kind.
            case 1:
                cell.setText(this.autoMessageOptions.getTitle());
                break;
            case 2: {
                // The row index doubles as the list index, which holds because the id 2 group
                // contains only metric rows, added in list order.
                final MetricType4 messageItem = this.selectedItems.get(row);
                cell.setText(AppUtils.getMetricTitle(messageItem));

                // Index from which metric rows are drawn in red, taken from autoMessageOptions.
                final int nCurrentPosition = this.autoMessageOptions.getIndex();

                // Rows from that index to the end of the list turn red; the rest take the normal
                // color for their state. For example, with an index of 3 and five metrics, rows 3
                // and 4 are red and rows 0 to 2 are not. An index of 0 colors nothing.
                if (nCurrentPosition > 0 && row >= nCurrentPosition && row < this.selectedItems.size()) {
                    cell.setTextColor(Colors.redColor);
                } else {
                    cell.applyTextColorForState();
                }
            }
            break;
        }

        return cell;
    }

    /**
     * Runs when a row is picked. It acts only on the id 0 row of the two interval kinds, since the
     * other kinds change their flag through the check box that bindItem attaches.
     */
    @Override
    void onItemUpdated(final int section, final int row, final TableCell cell) {

        switch (this.messageList.findIdByPair(section, row)) {
            case 0:
                switch (this.autoMessageType) {
                    case AtTimeInterval: {
                        // Opens a choice list built from the time option list. The dialog reads
                        // the current pick through getSelectedChoice.
                        final ChoiceDialog2 picker = new ChoiceDialog2(getActivityContext());
                        picker.setTitle(AppUtils.localize("AutoMessageTimeInterval"));
                        picker.addItems(this.timeIntervalPicker);
                        picker.setListener(new ChoiceDialog2.ChoiceDialogListener() {

                            @Override
                            void onChoiceSelected(final int choice) {
                                // The choice is stored as AnnouncementMode.fromValue(choice). Only
                                // this one row is reloaded, which is enough because no other row
                                // depends on the interval.
                                EmailUpdates.setSendAtTimeInterval(AnnouncementMode.fromValue(choice));
                                TableView.reloadRow(getListView(), section, row);
                            }

                            @Override
                            Integer getSelectedChoice() {
                                return EmailUpdates.getSendAtTimeInterval().getValue();
                            }
                        });
                        picker.show();
                    }
                    break;
                    case AtDistanceInterval: {
                        // Same flow as the time case, but the choice is stored as an
                        // AnnouncementFrequency in the distance interval setting.
                        final ChoiceDialog2 picker = new ChoiceDialog2(getActivityContext());
                        picker.setTitle(AppUtils.localize("AutoMessageDistanceInterval"));
                        picker.addItems(this.distanceIntervalPicker);
                        picker.setListener(new ChoiceDialog2.ChoiceDialogListener() {

                            @Override
                            void onChoiceSelected(final int choice) {
                                EmailUpdates.setSendAtDistanceInterval(AnnouncementFrequency.fromValue(choice));
                                TableView.reloadRow(getListView(), section, row);
                            }

                            @Override
                            Integer getSelectedChoice() {
                                return EmailUpdates.getSendAtDistanceInterval().getValue();
                            }
                        });
                        picker.show();
                    }
                    break;
                }
                break;
            case 1:
                break;
        }
    }

    /**
     * For a metric row, opens a menu to move that metric up, move it down or delete it, and
     * returns true. For any other row, or a row past the end of the list, it returns false and
     * shows nothing.
     */
    @Override
    boolean canMoveItem(final int section, final int row, final TableCell cell) {

        if (this.messageList.findIdByPair(section, row) == 2) {

            final int nCount = this.selectedItems.size();

            // Guards against a row index past the end of selectedItems, since the menu actions
            // below index the list by row.
            if (row < nCount) {

                final PopupMenuHelper menu = new PopupMenuHelper(getActivityContext(), cell);

                // Move Up needs a row above this one and Move Down a row below it. With three
                // metrics, row 0 offers Down and Delete, row 1 offers both moves, and row 2 offers
                // Up and Delete. A single metric offers only Delete.
                if (nCount > 1 && row > 0) {
                    menu.addItem(0, AppUtils.localize("MoveUp"));
                }

                if (nCount > 1 && row < nCount - 1) {
                    menu.addItem(1, AppUtils.localize("MoveDown"));
                }

                menu.addItem(2, AppUtils.localize("Delete"));

                menu.addOption(3, AppUtils.localize("Cancel"));
                // The menu ids 0, 1 and 2 added above are the positions tested here, and Cancel,
                // id 3, matches no branch. Every selection, Cancel included, still saves, rebuilds
                // and reloads, which for Cancel only rewrites the unchanged list.
                menu.setListener(new PopupMenuHelper.ItemSelectionListener() {

                    @Override
                    void onItemSelected(final PopupMenuHelper dialog, final int position) {

                        // A move is a remove followed by an insert one place over. With [A, B, C]
                        // and row 2, removing C leaves [A, B], and adding it at index 1 gives [A,
                        // C, B].
                        if (position == 0) {
                            final MetricType4 item = EmailUpdatesMessageDetailActivity.this.selectedItems.get(row);
                            EmailUpdatesMessageDetailActivity.this.selectedItems.remove(row);
                            EmailUpdatesMessageDetailActivity.this.selectedItems.add(row - 1, item);
                        } else if (position == 2) {
                            EmailUpdatesMessageDetailActivity.this.selectedItems.remove(row);
                        } else if (position == 1) {
                            final MetricType4 item = EmailUpdatesMessageDetailActivity.this.selectedItems.get(row);
                            EmailUpdatesMessageDetailActivity.this.selectedItems.remove(row);
                            EmailUpdatesMessageDetailActivity.this.selectedItems.add(row + 1, item);
                        }

                        // Saving comes first, so the stored CSV already has the new order when
                        // populateList rebuilds the rows and the table reloads.
                        saveItems();
                        populateList();
                        TableView.reloadData(getListView());
                    }
                });
                menu.show();

                return true;
            }
        }

        return false;
    }

    /**
     * Each count and title below comes straight from the current layout, so the table matches
     * whatever populateList last built.
     */
    @Override
    int getItemCount() {
        return this.messageList.sizeHint();
    }

    @Override
    int getItemType(final int section) {
        return this.messageList.countInMarker(section);
    }

    @Override
    int getSpanCount() {
        return this.messageList.markerCount();
    }

    @Override
    int getPosition(final int section, final int row) {
        return this.messageList.findIdByPair(section, row);
    }

    @Override
    String getItemSubtitle(final int section) {
        return (String) this.messageList.markerValue(section);
    }

    /**
     * Adds an Add action to the action bar. Its chooser lists availableItems, and the picked
     * metric goes at the end of the message.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        MenuItem item = menu.add(AppUtils.localize("Add"));
        item.setIcon(AppUtils.loadIcon("icon_add.png", Colors.whiteColor));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(final MenuItem menuItem) {

                final ChoiceListDialog chooser = new ChoiceListDialog(getActivityContext());
                chooser.setTitle(AppUtils.localize("AutoMessageAddItem"));
                chooser.setItems(EmailUpdatesMessageDetailActivity.this.availableItems);
                chooser.setFooterText("EmailUpdatesMessageDetailActivity");
                chooser.setSelectionCallback(new ChoiceListDialog.SelectionCallback() {
                    @Override
                    void onSelected(MetricType4 item) {
                        // The chosen metric is appended as is, so picking one that is already
                        // listed adds a second row for it. Saving, rebuilding and reloading then
                        // follow the same order as in canMoveItem.
                        EmailUpdatesMessageDetailActivity.this.selectedItems.add(item);
                        saveItems();
                        populateList();
                        TableView.reloadData(getListView());
                    }
                });
                chooser.show();

                return true;
            }
        });

        // Returning true lets the menu, with its single Add action, be shown.
        return true;
    }

    /**
     * Drops the references to the lists, pickers and layout before the superclass finishes
     * teardown. The table callbacks all read these fields, so they assume the screen is not yet
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        this.autoMessageOptions = null;
        this.selectedItems = null;
        this.timeIntervalPicker = null;
        this.distanceIntervalPicker = null;
        this.availableItems = null;
        this.messageList = null;

        super.onDestroy();
    }

    @Override
    void onContentReady() {
        // Sets up all the state that the table callbacks and markStarted read.
        super.onContentReady();

        // Initialize members...

        getListView().setStyle(TableView.TableStyle.Grouped);

        // Reads the launch extras through the same wrapper that a caller used to write them.
        final AutoMessageIntent autoMessageIntent = new AutoMessageIntent(getIntent());
        // The kind must be set before the calls below: createAlternate takes it directly, and
        // loadItems switches on it.
        this.autoMessageType = autoMessageIntent.getAutoMessageType();
        this.autoMessageOptions = AutoMessageBuilder.createAlternate(ShareType.Email, this.autoMessageType);

        setTitle(autoMessageIntent.getTitle());
        // Loads the saved list for the kind just read, before markStarted lays out the rows from
        // it.
        loadItems();

        // The candidate metrics pass through MetricType4.validOf before being copied into a list.
        // The order written here is the order the chooser receives.
        this.availableItems = AppUtils.toArrayList(MetricType4.validOf(
                MetricType4.Route, MetricType4.RunTime, MetricType4.Distance,
                MetricType4.RemainingDistance,
                MetricType4.SpeedPace,
                MetricType4.AverageSpeedPace,
                MetricType4.MapLink,
                MetricType4.FromAnyBMWTime,
                MetricType4.FromAnyBMWDistance,
                MetricType4.FromCompetitorsTime,
                MetricType4.FromCompetitorsDistance,

                MetricType4.Calories,
                MetricType4.Elevation,
                MetricType4.StoppedTime,
                MetricType4.Ascent,
                MetricType4.Descent,
                MetricType4.RemainingTime,
                MetricType4.FastestSpeedPace,
                MetricType4.GPXLink,
                MetricType4.TCXLink,
                MetricType4.FITLink,
                MetricType4.TrailingSplitAverageSpeedPace,
                MetricType4.Notes,
                MetricType4.Grade,
                MetricType4.CSVLink,

                MetricType4.Speed,
                MetricType4.Pace,
                MetricType4.AverageSpeed,
                MetricType4.AveragePace,
                MetricType4.FastestSpeed,
                MetricType4.FastestPace,
                MetricType4.TrailingSplitAverageSpeed,
                MetricType4.TrailingSplitAveragePace,
                MetricType4.Direction,

                MetricType4.TotalTime,
                MetricType4.ArrivalTime,
                MetricType4.HeartRate,
                MetricType4.AverageHeartRate,
                MetricType4.MaximumHeartRate,
                MetricType4.CycleCadence,
                MetricType4.AverageCycleCadence,
                MetricType4.MaximumCycleCadence,
                MetricType4.CurrentSplitRunTime,
                MetricType4.CurrentSplitStoppedTime,
                MetricType4.CurrentSplitDistance,
                MetricType4.CurrentSplitAverageSpeed,
                MetricType4.CurrentSplitAveragePace,
                MetricType4.CurrentSplitAverageSpeedPace,
                MetricType4.CurrentSplitFastestSpeed,
                MetricType4.CurrentSplitFastestPace,
                MetricType4.CurrentSplitFastestSpeedPace,
                MetricType4.CurrentSplitAscent,
                MetricType4.CurrentSplitDescent,
                MetricType4.CurrentSplitCalories,
                MetricType4.CurrentSplitAverageHeartRate,
                MetricType4.CurrentSplitMaximumHeartRate,
                MetricType4.CurrentSplitAverageCycleCadence,
                MetricType4.CurrentSplitMaximumCycleCadence,
                MetricType4.CurrentIntervalRunTime,
                MetricType4.CurrentIntervalStoppedTime,
                MetricType4.CurrentIntervalDistance,
                MetricType4.CurrentIntervalAverageSpeed,
                MetricType4.CurrentIntervalAveragePace,
                MetricType4.CurrentIntervalAverageSpeedPace,
                MetricType4.CurrentIntervalFastestSpeed,
                MetricType4.CurrentIntervalFastestPace,
                MetricType4.CurrentIntervalFastestSpeedPace,
                MetricType4.CurrentIntervalAscent,
                MetricType4.CurrentIntervalDescent,
                MetricType4.CurrentIntervalCalories,
                MetricType4.CurrentIntervalAverageHeartRate,
                MetricType4.CurrentIntervalMaximumHeartRate,
                MetricType4.CurrentIntervalAverageCycleCadence,
                MetricType4.CurrentIntervalMaximumCycleCadence,
                MetricType4.CurrentIntervalName,
                MetricType4.CurrentIntervalNumber,
                MetricType4.CurrentIntervalRepetition,
                MetricType4.CurrentSplitRemainingDistance,
                MetricType4.CurrentSplitRemainingTime,
                MetricType4.CurrentIntervalRemainingDistance,
                MetricType4.CurrentIntervalRemainingTime,
                MetricType4.PreviousSplitRunTime,
                MetricType4.PreviousSplitStoppedTime,
                MetricType4.PreviousSplitDistance,
                MetricType4.PreviousSplitAverageSpeed,
                MetricType4.PreviousSplitAveragePace,
                MetricType4.PreviousSplitAverageSpeedPace,
                MetricType4.PreviousSplitFastestSpeed,
                MetricType4.PreviousSplitFastestPace,
                MetricType4.PreviousSplitFastestSpeedPace,
                MetricType4.PreviousSplitAscent,
                MetricType4.PreviousSplitDescent,
                MetricType4.PreviousSplitCalories,
                MetricType4.PreviousSplitAverageHeartRate,
                MetricType4.PreviousSplitMaximumHeartRate,
                MetricType4.PreviousSplitAverageCycleCadence,
                MetricType4.PreviousSplitMaximumCycleCadence,
                MetricType4.PreviousIntervalRunTime,
                MetricType4.PreviousIntervalStoppedTime,
                MetricType4.PreviousIntervalDistance,
                MetricType4.PreviousIntervalAverageSpeed,
                MetricType4.PreviousIntervalAveragePace,
                MetricType4.PreviousIntervalAverageSpeedPace,
                MetricType4.PreviousIntervalFastestSpeed,
                MetricType4.PreviousIntervalFastestPace,
                MetricType4.PreviousIntervalFastestSpeedPace,
                MetricType4.PreviousIntervalAscent,
                MetricType4.PreviousIntervalDescent,
                MetricType4.PreviousIntervalCalories,
                MetricType4.PreviousIntervalAverageHeartRate,
                MetricType4.PreviousIntervalMaximumHeartRate,
                MetricType4.PreviousIntervalAverageCycleCadence,
                MetricType4.PreviousIntervalMaximumCycleCadence,
                MetricType4.PreviousIntervalName,
                MetricType4.PreviousIntervalNumber,
                MetricType4.TrailingSplitRunTime,
                MetricType4.TrailingSplitStoppedTime,
                MetricType4.TrailingSplitDistance,
                MetricType4.TrailingSplitFastestSpeed,
                MetricType4.TrailingSplitFastestPace,
                MetricType4.TrailingSplitFastestSpeedPace,
                MetricType4.TrailingSplitAscent,
                MetricType4.TrailingSplitDescent,
                MetricType4.TrailingSplitCalories,
                MetricType4.TrailingSplitAverageHeartRate,
                MetricType4.TrailingSplitMaximumHeartRate,
                MetricType4.TrailingSplitAverageCycleCadence,
                MetricType4.TrailingSplitMaximumCycleCadence,

                MetricType4.OdometerAll,
                MetricType4.OdometerThisYear,
                MetricType4.OdometerThisMonth,
                MetricType4.OdometerThisWeek,
                MetricType4.OdometerToday,
                MetricType4.ActivityOdometerAll,
                MetricType4.ActivityOdometerThisYear,
                MetricType4.ActivityOdometerThisMonth,
                MetricType4.ActivityOdometerThisWeek,
                MetricType4.ActivityOdometerToday,
                MetricType4.RouteOdometerAll,
                MetricType4.RouteOdometerThisYear,
                MetricType4.RouteOdometerThisMonth,
                MetricType4.RouteOdometerThisWeek,
                MetricType4.RouteOdometerToday,
                MetricType4.OdometerLastYear,
                MetricType4.OdometerLastMonth,
                MetricType4.OdometerLastWeek,
                MetricType4.OdometerYesterday,
                MetricType4.ActivityOdometerLastYear,
                MetricType4.ActivityOdometerLastMonth,
                MetricType4.ActivityOdometerLastWeek,
                MetricType4.ActivityOdometerYesterday,
                MetricType4.RouteOdometerLastYear,
                MetricType4.RouteOdometerLastMonth,
                MetricType4.RouteOdometerLastWeek,
                MetricType4.RouteOdometerYesterday,

                MetricType4.Bike,
                MetricType4.Shoes,
                MetricType4.Power,
                MetricType4.AveragePower,
                MetricType4.MaximumPower,

                MetricType4.CurrentSplitAveragePower,
                MetricType4.CurrentSplitMaximumPower,

                MetricType4.CurrentIntervalAveragePower,
                MetricType4.CurrentIntervalMaximumPower,

                MetricType4.PreviousSplitAveragePower,
                MetricType4.PreviousSplitMaximumPower,

                MetricType4.PreviousIntervalAveragePower,
                MetricType4.PreviousIntervalMaximumPower,

                MetricType4.TrailingSplitAveragePower,
                MetricType4.TrailingSplitMaximumPower,

                MetricType4.AdjustedPower,
                MetricType4.PowerVariability,
                MetricType4.PowerIntensity,
                MetricType4.PowerScore,

                MetricType4.PeakPower20Sec,
                MetricType4.PeakPower1Min,
                MetricType4.PeakPower5Min,
                MetricType4.PeakPower10Min,
                MetricType4.PeakPower20Min,
                MetricType4.PeakPower1Hr,
                MetricType4.AveragePower3Sec,
                MetricType4.AveragePower20Sec,
                MetricType4.AveragePower1Min,
                MetricType4.AveragePower5Min,
                MetricType4.AveragePower10Min,
                MetricType4.AveragePower20Min,
                MetricType4.AveragePower1Hr,

                MetricType4.CurrentSplitAdjustedPower,
                MetricType4.CurrentSplitPowerVariability,
                MetricType4.CurrentSplitPowerIntensity,
                MetricType4.CurrentSplitPowerScore,

                MetricType4.PreviousSplitAdjustedPower,
                MetricType4.PreviousSplitPowerVariability,
                MetricType4.PreviousSplitPowerIntensity,
                MetricType4.PreviousSplitPowerScore,

                MetricType4.TrailingSplitAdjustedPower,
                MetricType4.TrailingSplitPowerVariability,
                MetricType4.TrailingSplitPowerIntensity,
                MetricType4.TrailingSplitPowerScore,

                MetricType4.CurrentIntervalAdjustedPower,
                MetricType4.CurrentIntervalPowerVariability,
                MetricType4.CurrentIntervalPowerIntensity,
                MetricType4.CurrentIntervalPowerScore,

                MetricType4.PreviousIntervalAdjustedPower,
                MetricType4.PreviousIntervalPowerVariability,
                MetricType4.PreviousIntervalPowerIntensity,
                MetricType4.PreviousIntervalPowerScore,

                MetricType4.Steps,
                MetricType4.StepCadence,
                MetricType4.AverageStepCadence,
                MetricType4.MaximumStepCadence,

                MetricType4.CurrentSplitSteps,
                MetricType4.CurrentSplitAverageStepCadence,
                MetricType4.CurrentSplitMaximumStepCadence,

                MetricType4.PreviousSplitSteps,
                MetricType4.PreviousSplitAverageStepCadence,
                MetricType4.PreviousSplitMaximumStepCadence,

                MetricType4.TrailingSplitSteps,
                MetricType4.TrailingSplitAverageStepCadence,
                MetricType4.TrailingSplitMaximumStepCadence,

                MetricType4.CurrentIntervalSteps,
                MetricType4.CurrentIntervalAverageStepCadence,
                MetricType4.CurrentIntervalMaximumStepCadence,

                MetricType4.PreviousIntervalSteps,
                MetricType4.PreviousIntervalAverageStepCadence,
                MetricType4.PreviousIntervalMaximumStepCadence,

                MetricType4.PowerBalance,
                MetricType4.AveragePowerBalance,

                MetricType4.CurrentSplitAveragePowerBalance,
                MetricType4.PreviousSplitAveragePowerBalance,
                MetricType4.TrailingSplitAveragePowerBalance,

                MetricType4.CurrentIntervalAveragePowerBalance,
                MetricType4.PreviousIntervalAveragePowerBalance,

                MetricType4.PowerOutput,
                MetricType4.CurrentSplitPowerOutput,
                MetricType4.PreviousSplitPowerOutput,
                MetricType4.TrailingSplitPowerOutput,
                MetricType4.CurrentIntervalPowerOutput,
                MetricType4.PreviousIntervalPowerOutput
        ));

        // Time interval options in the order the picker shows them. Off comes first, then steps
        // from 5 minutes up to 1 hour. The value of each entry is the key bindItem looks up and
        // the number onItemUpdated gets back when the user picks one.
        final ArrayList<AnnouncementMode> times = new ArrayList<AnnouncementMode>();
        times.add(AnnouncementMode.Off);
        times.add(AnnouncementMode.Minutes5);
        times.add(AnnouncementMode.Minutes6);
        times.add(AnnouncementMode.Minutes7);
        times.add(AnnouncementMode.Minutes8);
        times.add(AnnouncementMode.Minutes9);
        times.add(AnnouncementMode.Minutes10);
        times.add(AnnouncementMode.Minutes15);
        times.add(AnnouncementMode.Minutes20);
        times.add(AnnouncementMode.Minutes30);
        times.add(AnnouncementMode.Minutes45);
        times.add(AnnouncementMode.Hours1);
        // The returned option list maps each value to its text for bindItem and fills the picker
        // in onItemUpdated.
        this.timeIntervalPicker = AppUtils.timeIntervalOptions(times);
        // Built from the distance unit that AppUtils.distanceMeasure holds at this point, so its
        // options follow that setting.
        this.distanceIntervalPicker = AppUtils.distanceIntervalOptions(true, AppUtils.distanceMeasure);
    }
}
