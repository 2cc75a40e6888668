package com.lanteza.meter;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;

/**
 * Settings screen for one kind of automatic email update. It lets the user turn that update on or
 * off, or pick its interval, and edit the ordered list of metrics the message carries.
 */
public final class EmailUpdatesMessageDetailActivity extends AbstractListFragment {

    /**
     * Typed wrapper over the launching Intent. Both keys go through prefixedKey, so the writer and
     * the reader must use these same setters and getters.
     */
    static final class AutoMessageIntent extends MeterBaseActivity.ActivityIntentExtras {

        AutoMessageIntent() {
            super(EmailUpdatesMessageDetailActivity.class);
        }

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

        String getTitle() {
            return getIntent2().getStringExtra(prefixedKey("title"));
        }

        void setAutoMessageType(final LapEvent value) {
            getIntent2().putExtra(prefixedKey("autoMessageType"), value.getCode());
        }

        /**
         * Stores the text that onContentReady later passes to setTitle for this screen.
         */
        void setTitle3(final String value) {
            getIntent2().putExtra(prefixedKey("title"), value);
        }
    }

    private LapEvent autoMessageType;
    private AutoMessageBuilder autoMessageOptions;

    private ArrayList<MetricType> selectedItems;
    private SortedItemList timeIntervalPicker;
    private SortedItemList distanceIntervalPicker;
    private ArrayList<MetricType> availableItems;

    private EventLog messageList;

    /**
     * Reads the stored CSV for the current message type into selectedItems. Each case must use the
     * same setting that the matching case in saveItems writes, or edits would land under a
     * different message type.
     */
    private void loadItems() {
        switch (this.autoMessageType) {
            case OnStart:
                this.selectedItems = MetricType.parseList(AppSettings.getSendOnStartItems());
                break;
            case OnStop:
                this.selectedItems = MetricType.parseList(AppSettings.getSendOnStopItems());
                break;
            case OnContinue:
                this.selectedItems = MetricType.parseList(AppSettings.getSendOnContinueItems());
                break;
            case OnDone:
                this.selectedItems = MetricType.parseList(AppSettings.getSendOnDoneItems());
                break;
            case AtTimeInterval:
                this.selectedItems = MetricType.parseList(AppSettings.getSendAtTimeIntervalItems());
                break;
            case AtDistanceInterval:
                this.selectedItems = MetricType.parseList(AppSettings.getSendAtDistanceIntervalItems());
                break;
            case EndSplit:
                this.selectedItems = MetricType.parseList(AppSettings.getSendEndSplitItems());
                break;
            case EndInterval:
                this.selectedItems = MetricType.parseList(AppSettings.getSendEndIntervalItems());
                break;
            default:
                this.selectedItems = null;
                break;
        }
    }

    /**
     * Rebuilds the table model from scratch. Marker 0 holds the single on/off or interval row.
     * Marker 1 holds the sample-message row. Marker 2 gets one key per selected metric, so a row
     * in that section is also the index into selectedItems. For example, three selected metrics
     * give rows 0 to 2 in that section, and bindItem reads selectedItems.get(row).
     */
    private void populateList() {
        this.messageList = EventLog.create();
        this.messageList.startMarker();
        this.messageList.addKey(0);
        // The marker values are the localized section headers that getItemSubtitle returns as
        // Strings.
        this.messageList.startValueMarker(AppUtils.localize("EmailUpdatesSampleMessage"));
        this.messageList.addKey(1);
        this.messageList.startValueMarker(AppUtils.localize("SettingsStatistics"));
        for (final MetricType item : this.selectedItems) {
            this.messageList.addKey(2);
        }
    }

    /**
     * Writes selectedItems back as CSV in list order, so reordering in the menu changes the stored
     * order. Types with no case here, including Unknown, write nothing.
     */
    private void saveItems() {
        switch (this.autoMessageType) {
            case OnStart:
                AppSettings.setSendOnStartItems(MetricType.toCsvList(this.selectedItems));
                break;
            case OnStop:
                AppSettings.setSendOnStopItems(MetricType.toCsvList(this.selectedItems));
                break;
            case OnContinue:
                AppSettings.setSendOnContinueItems(MetricType.toCsvList(this.selectedItems));
                break;
            case OnDone:
                AppSettings.setSendOnDoneItems(MetricType.toCsvList(this.selectedItems));
                break;
            case AtTimeInterval:
                AppSettings.setSendAtTimeIntervalItems(MetricType.toCsvList(this.selectedItems));
                break;
            case AtDistanceInterval:
                AppSettings.setSendAtDistanceIntervalItems(MetricType.toCsvList(this.selectedItems));
                break;
            case EndSplit:
                AppSettings.setSendEndSplitItems(MetricType.toCsvList(this.selectedItems));
                break;
            case EndInterval:
                AppSettings.setSendEndIntervalItems(MetricType.toCsvList(this.selectedItems));
                break;
        }
    }

    /**
     * The model is built before the first reload, because every count and bind callback reads
     * messageList.
     */
    @Override
    void markStarted() {
        super.markStarted();

        populateList();
        TableView.reloadData(getListView());
    }

    @Override
    TableCell bindItem(final int section, final int row, TableCell cell) {

        final int nPosition = this.messageList.markerOrdinal(section, row);

        if (cell == null) {

            switch (nPosition) {
                case 0:
                    switch (this.autoMessageType) {
                        // Only the two interval types show a detail value on the right, so only
                        // they get the Value1 style. The others carry a switch accessory instead.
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

        // Starts with the model text. The switch below overwrites it for every kind this screen
        // adds.
        cell.setText(this.messageList.textAt(section, row));

        switch (nPosition) {
            case 0: {
                switch (this.autoMessageType) {
                    case OnStart:
                        cell.setText(AppUtils.localize("AutoMessageOnStart"));
                        // Each switch writes straight to its setting. Returning true accepts the
                        // change.
                        cell.createAccessory(AppSettings.getSendOnStart(), new ToggleCheckBox.CheckedChangeListener() {

                            @Override
                            boolean onCheckedChange(final ToggleCheckBox sender, final boolean isChecked) {
                                AppSettings.setSendOnStart(isChecked);
                                return true;
                            }
                        });
                        break;
                    case OnStop:
                        cell.setText(AppUtils.localize("AutoMessageOnStop"));
                        cell.createAccessory(AppSettings.getSendOnStop(), new ToggleCheckBox.CheckedChangeListener() {

                            @Override
                            boolean onCheckedChange(final ToggleCheckBox sender, final boolean isChecked) {
                                AppSettings.setSendOnStop(isChecked);
                                return true;
                            }
                        });
                        break;
                    case OnContinue:
                        cell.setText(AppUtils.localize("AutoMessageOnContinue"));
                        cell.createAccessory(AppSettings.getSendOnContinue(), new ToggleCheckBox.CheckedChangeListener() {

                            @Override
                            boolean onCheckedChange(final ToggleCheckBox sender, final boolean isChecked) {
                                AppSettings.setSendOnContinue(isChecked);
                                return true;
                            }
                        });
                        break;
                    case OnDone:
                        cell.setText(AppUtils.localize("AutoMessageOnDone"));
                        cell.createAccessory(AppSettings.getSendOnDone(), new ToggleCheckBox.CheckedChangeListener() {

                            @Override
                            boolean onCheckedChange(final ToggleCheckBox sender, final boolean isChecked) {
                                AppSettings.setSendOnDone(isChecked);
                                return true;
                            }
                        });
                        break;
                    case AtTimeInterval:
                        cell.setText(AppUtils.localize("AutoMessageAtTimeInterval"));
                        // The picker built in onContentReady turns the stored mode value into its
                        // display title. That picker must exist before this row is bound.
                        cell.setDetailText(this.timeIntervalPicker.getTextByKey(AppSettings.getSendAtTimeInterval().getValue()));
                        break;
                    case AtDistanceInterval:
                        cell.setText(AppUtils.localize("AutoMessageAtDistanceInterval"));
                        cell.setDetailText(this.distanceIntervalPicker.getTextByKey(AppSettings.getSendAtDistanceInterval().getValue()));
                        break;
                    case EndSplit:
                        cell.setText(AppUtils.localize("AutoMessageEndSplit"));
                        cell.createAccessory(AppSettings.getSendEndSplit(), new ToggleCheckBox.CheckedChangeListener() {

                            @Override
                            boolean onCheckedChange(final ToggleCheckBox sender, final boolean isChecked) {
                                AppSettings.setSendEndSplit(isChecked);
                                return true;
                            }
                        });
                        break;
                    case EndInterval:
                        cell.setText(AppUtils.localize("LapIntervalTitle"));
                        cell.createAccessory(AppSettings.getSendEndInterval(), new ToggleCheckBox.CheckedChangeListener() {

                            @Override
                            boolean onCheckedChange(final ToggleCheckBox sender, final boolean isChecked) {
                                AppSettings.setSendEndInterval(isChecked);
                                return true;
                            }
                        });
                        break;
                }
            }
            break;
            case 1:
                cell.setText(this.autoMessageOptions.getTitle());
                break;
            case 2: {
                // row indexes selectedItems directly, which relies on populateList adding exactly
                // one key per item.
                final MetricType messageItem = this.selectedItems.get(row);
                cell.setText(AppUtils.getMetricTitle(messageItem));

                // Rows at or after this index are drawn red. An index of 0 or less marks none. For
                // example, an index of 3 with 5 items turns rows 3 and 4 red and leaves rows 0 to
                // 2 in the normal colour.
                final int nCurrentPosition = this.autoMessageOptions.getIndex();

                if (nCurrentPosition > 0 && row >= nCurrentPosition && row < this.selectedItems.size()) {
                    cell.setTextColor(Colors.redColor);
                } else {
                    // The color is reset explicitly here, because a reused cell could still carry
                    // red from an earlier bind.
                    cell.applyTextColorForState();
                }
            }
            break;
        }

        return cell;
    }

    @Override
    void onItemUpdated(final int section, final int row, final TableCell cell) {

        switch (this.messageList.markerOrdinal(section, row)) {
            case 0:
                switch (this.autoMessageType) {
                    case AtTimeInterval: {
                        final ChoiceDialog2 picker = new ChoiceDialog2(getActivityContext());
                        picker.setTitle(AppUtils.localize("AutoMessageTimeInterval"));
                        picker.addItems(this.timeIntervalPicker);
                        picker.setListener(new ChoiceDialog2.ChoiceDialogListener() {

                            @Override
                            void onChoiceSelected(final int choice) {
                                // The choice is the stored mode value. Only this row is reloaded,
                                // so its detail text picks up the new title.
                                AppSettings.setSendAtTimeInterval(AnnouncementMode.fromValue(choice));
                                TableView.reloadRow(getListView(), section, row);
                            }

                            @Override
                            Integer getSelectedChoice() {
                                return AppSettings.getSendAtTimeInterval().getValue();
                            }
                        });
                        picker.show();
                    }
                    break;
                    case AtDistanceInterval: {
                        final ChoiceDialog2 picker = new ChoiceDialog2(getActivityContext());
                        picker.setTitle(AppUtils.localize("AutoMessageDistanceInterval"));
                        picker.addItems(this.distanceIntervalPicker);
                        picker.setListener(new ChoiceDialog2.ChoiceDialogListener() {

                            @Override
                            void onChoiceSelected(final int choice) {
                                AppSettings.setSendAtDistanceInterval(AnnouncementFrequency.fromValue(choice));
                                TableView.reloadRow(getListView(), section, row);
                            }

                            @Override
                            Integer getSelectedChoice() {
                                return AppSettings.getSendAtDistanceInterval().getValue();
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

    @Override
    boolean canMoveItem(final int section, final int row, final TableCell cell) {

        if (this.messageList.markerOrdinal(section, row) == 2) {

            final int nCount = this.selectedItems.size();

            // The row < nCount check keeps the menu to rows that map to a list entry.
            if (row < nCount) {

                final PopupMenuHelper menu = new PopupMenuHelper(getActivityContext(), cell);

                // Move Up is offered only when an item exists above this one, and Move Down only
                // when one exists below. With a single item, only Delete and Cancel appear.
                if (nCount > 1 && row > 0) {
                    menu.addItem(0, AppUtils.localize("MoveUp"));
                }

                if (nCount > 1 && row < nCount - 1) {
                    menu.addItem(1, AppUtils.localize("MoveDown"));
                }

                menu.addItem(2, AppUtils.localize("Delete"));

                menu.addOption(3, AppUtils.localize("Cancel"));
                menu.setListener(new PopupMenuHelper.ItemSelectionListener() {

                    @Override
                    void onItemSelected(final PopupMenuHelper dialog, final int position) {

                        // row is the index captured when the menu opened. Each branch removes the
                        // item at that index before inserting it again one place away, so the list
                        // size stays the same.
                        if (position == 0) {
                            final MetricType item = EmailUpdatesMessageDetailActivity.this.selectedItems.get(row);
                            EmailUpdatesMessageDetailActivity.this.selectedItems.remove(row);
                            EmailUpdatesMessageDetailActivity.this.selectedItems.add(row - 1, item);
                        } else if (position == 2) {
                            EmailUpdatesMessageDetailActivity.this.selectedItems.remove(row);
                        } else if (position == 1) {
                            final MetricType item = EmailUpdatesMessageDetailActivity.this.selectedItems.get(row);
                            EmailUpdatesMessageDetailActivity.this.selectedItems.remove(row);
                            EmailUpdatesMessageDetailActivity.this.selectedItems.add(row + 1, item);
                        }

                        // This also runs for Cancel (position 3), which saves and reloads an
                        // unchanged list. The model is rebuilt before the reload because the item
                        // count or order may have changed.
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

    @Override
    int getItemCount() {
        // The counts and headers below all come from the model that populateList builds.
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
        return this.messageList.markerOrdinal(section, row);
    }

    @Override
    String getItemSubtitle(final int section) {
        // The cast holds because populateList only stores localized strings as marker values.
        return (String) this.messageList.markerValue(section);
    }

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
                // The chooser offers the full availableItems list. Nothing here stops a metric
                // that is already selected from being added again.
                chooser.setItems(EmailUpdatesMessageDetailActivity.this.availableItems);
                chooser.setFooterText("EmailUpdatesMessageDetailActivity");
                chooser.setSelectionCallback(new ChoiceListDialog.SelectionCallback() {
                    @Override
                    void onSelected(MetricType item) {
                        // New metrics are appended at the end. The list is then saved, and the
                        // model is rebuilt so the new row appears.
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

        return true;
    }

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
        super.onContentReady();

        // Initialize members...

        getListView().setStyle(TableView.TableStyle.Grouped);

        // autoMessageType must be read first. Both createAlternate and loadItems depend on it.
        final AutoMessageIntent autoMessageIntent = new AutoMessageIntent(getIntent());
        this.autoMessageType = autoMessageIntent.getAutoMessageType();
        this.autoMessageOptions = AutoMessageBuilder.createAlternate(ShareType.Email, this.autoMessageType);

        setTitle(autoMessageIntent.getTitle());
        loadItems();

        // The candidate metrics pass through MetricType.validOf before being copied into a list.
        // The order written here is the order the chooser receives.
        this.availableItems = AppUtils.toArrayList(MetricType.validOf(
                MetricType.Route, MetricType.RunTime, MetricType.Distance,
                MetricType.RemainingDistance,
                MetricType.SpeedPace,
                MetricType.AverageSpeedPace,
                MetricType.MapLink,
                MetricType.FromAnyBMWTime,
                MetricType.FromAnyBMWDistance,
                MetricType.FromCompetitorsTime,
                MetricType.FromCompetitorsDistance,

                MetricType.Calories,
                MetricType.Elevation,
                MetricType.StoppedTime,
                MetricType.Ascent,
                MetricType.Descent,
                MetricType.RemainingTime,
                MetricType.FastestSpeedPace,
                MetricType.GPXLink,
                MetricType.TCXLink,
                MetricType.FITLink,
                MetricType.TrailingSplitAverageSpeedPace,
                MetricType.Notes,
                MetricType.Grade,
                MetricType.CSVLink,

                MetricType.Speed,
                MetricType.Pace,
                MetricType.AverageSpeed,
                MetricType.AveragePace,
                MetricType.FastestSpeed,
                MetricType.FastestPace,
                MetricType.TrailingSplitAverageSpeed,
                MetricType.TrailingSplitAveragePace,
                MetricType.Direction,

                MetricType.TotalTime,
                MetricType.ArrivalTime,
                MetricType.HeartRate,
                MetricType.AverageHeartRate,
                MetricType.MaximumHeartRate,
                MetricType.CycleCadence,
                MetricType.AverageCycleCadence,
                MetricType.MaximumCycleCadence,
                MetricType.CurrentSplitRunTime,
                MetricType.CurrentSplitStoppedTime,
                MetricType.CurrentSplitDistance,
                MetricType.CurrentSplitAverageSpeed,
                MetricType.CurrentSplitAveragePace,
                MetricType.CurrentSplitAverageSpeedPace,
                MetricType.CurrentSplitFastestSpeed,
                MetricType.CurrentSplitFastestPace,
                MetricType.CurrentSplitFastestSpeedPace,
                MetricType.CurrentSplitAscent,
                MetricType.CurrentSplitDescent,
                MetricType.CurrentSplitCalories,
                MetricType.CurrentSplitAverageHeartRate,
                MetricType.CurrentSplitMaximumHeartRate,
                MetricType.CurrentSplitAverageCycleCadence,
                MetricType.CurrentSplitMaximumCycleCadence,
                MetricType.CurrentIntervalRunTime,
                MetricType.CurrentIntervalStoppedTime,
                MetricType.CurrentIntervalDistance,
                MetricType.CurrentIntervalAverageSpeed,
                MetricType.CurrentIntervalAveragePace,
                MetricType.CurrentIntervalAverageSpeedPace,
                MetricType.CurrentIntervalFastestSpeed,
                MetricType.CurrentIntervalFastestPace,
                MetricType.CurrentIntervalFastestSpeedPace,
                MetricType.CurrentIntervalAscent,
                MetricType.CurrentIntervalDescent,
                MetricType.CurrentIntervalCalories,
                MetricType.CurrentIntervalAverageHeartRate,
                MetricType.CurrentIntervalMaximumHeartRate,
                MetricType.CurrentIntervalAverageCycleCadence,
                MetricType.CurrentIntervalMaximumCycleCadence,
                MetricType.CurrentIntervalName,
                MetricType.CurrentIntervalNumber,
                MetricType.CurrentIntervalRepetition,
                MetricType.CurrentSplitRemainingDistance,
                MetricType.CurrentSplitRemainingTime,
                MetricType.CurrentIntervalRemainingDistance,
                MetricType.CurrentIntervalRemainingTime,
                MetricType.PreviousSplitRunTime,
                MetricType.PreviousSplitStoppedTime,
                MetricType.PreviousSplitDistance,
                MetricType.PreviousSplitAverageSpeed,
                MetricType.PreviousSplitAveragePace,
                MetricType.PreviousSplitAverageSpeedPace,
                MetricType.PreviousSplitFastestSpeed,
                MetricType.PreviousSplitFastestPace,
                MetricType.PreviousSplitFastestSpeedPace,
                MetricType.PreviousSplitAscent,
                MetricType.PreviousSplitDescent,
                MetricType.PreviousSplitCalories,
                MetricType.PreviousSplitAverageHeartRate,
                MetricType.PreviousSplitMaximumHeartRate,
                MetricType.PreviousSplitAverageCycleCadence,
                MetricType.PreviousSplitMaximumCycleCadence,
                MetricType.PreviousIntervalRunTime,
                MetricType.PreviousIntervalStoppedTime,
                MetricType.PreviousIntervalDistance,
                MetricType.PreviousIntervalAverageSpeed,
                MetricType.PreviousIntervalAveragePace,
                MetricType.PreviousIntervalAverageSpeedPace,
                MetricType.PreviousIntervalFastestSpeed,
                MetricType.PreviousIntervalFastestPace,
                MetricType.PreviousIntervalFastestSpeedPace,
                MetricType.PreviousIntervalAscent,
                MetricType.PreviousIntervalDescent,
                MetricType.PreviousIntervalCalories,
                MetricType.PreviousIntervalAverageHeartRate,
                MetricType.PreviousIntervalMaximumHeartRate,
                MetricType.PreviousIntervalAverageCycleCadence,
                MetricType.PreviousIntervalMaximumCycleCadence,
                MetricType.PreviousIntervalName,
                MetricType.PreviousIntervalNumber,
                MetricType.TrailingSplitRunTime,
                MetricType.TrailingSplitStoppedTime,
                MetricType.TrailingSplitDistance,
                MetricType.TrailingSplitFastestSpeed,
                MetricType.TrailingSplitFastestPace,
                MetricType.TrailingSplitFastestSpeedPace,
                MetricType.TrailingSplitAscent,
                MetricType.TrailingSplitDescent,
                MetricType.TrailingSplitCalories,
                MetricType.TrailingSplitAverageHeartRate,
                MetricType.TrailingSplitMaximumHeartRate,
                MetricType.TrailingSplitAverageCycleCadence,
                MetricType.TrailingSplitMaximumCycleCadence,

                MetricType.OdometerAll,
                MetricType.OdometerThisYear,
                MetricType.OdometerThisMonth,
                MetricType.OdometerThisWeek,
                MetricType.OdometerToday,
                MetricType.ActivityOdometerAll,
                MetricType.ActivityOdometerThisYear,
                MetricType.ActivityOdometerThisMonth,
                MetricType.ActivityOdometerThisWeek,
                MetricType.ActivityOdometerToday,
                MetricType.RouteOdometerAll,
                MetricType.RouteOdometerThisYear,
                MetricType.RouteOdometerThisMonth,
                MetricType.RouteOdometerThisWeek,
                MetricType.RouteOdometerToday,
                MetricType.OdometerLastYear,
                MetricType.OdometerLastMonth,
                MetricType.OdometerLastWeek,
                MetricType.OdometerYesterday,
                MetricType.ActivityOdometerLastYear,
                MetricType.ActivityOdometerLastMonth,
                MetricType.ActivityOdometerLastWeek,
                MetricType.ActivityOdometerYesterday,
                MetricType.RouteOdometerLastYear,
                MetricType.RouteOdometerLastMonth,
                MetricType.RouteOdometerLastWeek,
                MetricType.RouteOdometerYesterday,

                MetricType.Bike,
                MetricType.Shoes,
                MetricType.Power,
                MetricType.AveragePower,
                MetricType.MaximumPower,

                MetricType.CurrentSplitAveragePower,
                MetricType.CurrentSplitMaximumPower,

                MetricType.CurrentIntervalAveragePower,
                MetricType.CurrentIntervalMaximumPower,

                MetricType.PreviousSplitAveragePower,
                MetricType.PreviousSplitMaximumPower,

                MetricType.PreviousIntervalAveragePower,
                MetricType.PreviousIntervalMaximumPower,

                MetricType.TrailingSplitAveragePower,
                MetricType.TrailingSplitMaximumPower,

                MetricType.AdjustedPower,
                MetricType.PowerVariability,
                MetricType.PowerIntensity,
                MetricType.PowerScore,

                MetricType.PeakPower20Sec,
                MetricType.PeakPower1Min,
                MetricType.PeakPower5Min,
                MetricType.PeakPower10Min,
                MetricType.PeakPower20Min,
                MetricType.PeakPower1Hr,
                MetricType.AveragePower3Sec,
                MetricType.AveragePower20Sec,
                MetricType.AveragePower1Min,
                MetricType.AveragePower5Min,
                MetricType.AveragePower10Min,
                MetricType.AveragePower20Min,
                MetricType.AveragePower1Hr,

                MetricType.CurrentSplitAdjustedPower,
                MetricType.CurrentSplitPowerVariability,
                MetricType.CurrentSplitPowerIntensity,
                MetricType.CurrentSplitPowerScore,

                MetricType.PreviousSplitAdjustedPower,
                MetricType.PreviousSplitPowerVariability,
                MetricType.PreviousSplitPowerIntensity,
                MetricType.PreviousSplitPowerScore,

                MetricType.TrailingSplitAdjustedPower,
                MetricType.TrailingSplitPowerVariability,
                MetricType.TrailingSplitPowerIntensity,
                MetricType.TrailingSplitPowerScore,

                MetricType.CurrentIntervalAdjustedPower,
                MetricType.CurrentIntervalPowerVariability,
                MetricType.CurrentIntervalPowerIntensity,
                MetricType.CurrentIntervalPowerScore,

                MetricType.PreviousIntervalAdjustedPower,
                MetricType.PreviousIntervalPowerVariability,
                MetricType.PreviousIntervalPowerIntensity,
                MetricType.PreviousIntervalPowerScore,

                MetricType.Steps,
                MetricType.StepCadence,
                MetricType.AverageStepCadence,
                MetricType.MaximumStepCadence,

                MetricType.CurrentSplitSteps,
                MetricType.CurrentSplitAverageStepCadence,
                MetricType.CurrentSplitMaximumStepCadence,

                MetricType.PreviousSplitSteps,
                MetricType.PreviousSplitAverageStepCadence,
                MetricType.PreviousSplitMaximumStepCadence,

                MetricType.TrailingSplitSteps,
                MetricType.TrailingSplitAverageStepCadence,
                MetricType.TrailingSplitMaximumStepCadence,

                MetricType.CurrentIntervalSteps,
                MetricType.CurrentIntervalAverageStepCadence,
                MetricType.CurrentIntervalMaximumStepCadence,

                MetricType.PreviousIntervalSteps,
                MetricType.PreviousIntervalAverageStepCadence,
                MetricType.PreviousIntervalMaximumStepCadence,

                MetricType.PowerBalance,
                MetricType.AveragePowerBalance,

                MetricType.CurrentSplitAveragePowerBalance,
                MetricType.PreviousSplitAveragePowerBalance,
                MetricType.TrailingSplitAveragePowerBalance,

                MetricType.CurrentIntervalAveragePowerBalance,
                MetricType.PreviousIntervalAveragePowerBalance,

                MetricType.PowerOutput,
                MetricType.CurrentSplitPowerOutput,
                MetricType.PreviousSplitPowerOutput,
                MetricType.TrailingSplitPowerOutput,
                MetricType.CurrentIntervalPowerOutput,
                MetricType.PreviousIntervalPowerOutput
        ));

        // These time modes, in this order, are the choices in the time-interval picker. A stored
        // mode missing from this list has no matching entry in timeIntervalPicker.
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
        this.timeIntervalPicker = AppUtils.timeIntervalOptions(times);
        // bindItem and onItemUpdated both read these pickers, so they must be built before any row
        // for an interval type is bound or tapped.
        this.distanceIntervalPicker = AppUtils.distanceIntervalOptions(true, AppUtils.distanceMeasure);
    }
}
