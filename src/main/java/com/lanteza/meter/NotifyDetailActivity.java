/*
 * Edits which metrics are announced for one kind of automatic notification event, and the setting
 * that belongs to that kind, as a grouped table. onContentReady reads the event kind and title
 * from the launching intent, loads the stored metric list for that kind into entries and builds
 * the option lists. rebuildList then turns entries into an EventLog of sections and row kinds,
 * which the table callbacks query for counts, headers and row kinds. Adding, moving or deleting a
 * metric changes entries, writes it back through saveItems, rebuilds the EventLog and reloads the
 * whole table. The single setting row instead writes straight to AnnouncementNotifier and reloads
 * only itself.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;

/**
 * Table screen for one notification kind. Each table callback maps a section and row to a row kind
 * through listModel before acting, so listModel must be rebuilt whenever entries changes in length
 * or order.
 */
public final class NotifyDetailActivity extends AbstractListFragment {
    /**
     * Event kind read from the intent extras. It picks which stored list entries mirrors, which
     * setting row is shown, and which dialog a tap on that row opens.
     */
    private LapEvent autoMessageType;
    private String title;
    /**
     * Built from the notification share type and the event kind. It supplies the sample text, the
     * limit used to color surplus metric rows red, and the count behind the footer's remaining
     * figure.
     */
    private AutoMessageBuilder alertSettings;
    /**
     * Working copy of the metrics announced for this kind, in list order. Row n of the metric
     * section shows entries.get(n), and each change is saved as a whole list through saveItems.
     */
    private ArrayList<MetricType4> entries;
    /**
     * Key-to-label lists for the three interval settings. The keys are stored setting values, so
     * getTextByKey turns a stored value into the row's detail text, and the same list feeds the
     * picker dialog.
     */
    private SortedItemList timeIntervalOption;
    private SortedItemList distanceIntervalOption;
    private SortedItemList endIntervalOption;
    /**
     * Metrics offered by the Add dialog. It is built once in onContentReady and is not filtered
     * against entries.
     */
    private ArrayList<MetricType4> availableFields;
    /**
     * Section and row layout rebuilt by rebuildList. findIdByPair gives the row kind listed above
     * rebuildList, and the other table callbacks read counts and headers from it.
     */
    private EventLog listModel;

    /**
     * Replaces entries with the stored list for the current kind. Only the two interval kinds and
     * the two end kinds have a stored list; any other kind leaves entries null.
     */
    private void loadItems() {
        switch (autoMessageType) {
            case AtTimeInterval:
                entries = MetricType4.parseList(AnnouncementNotifier.getTimeIntervalItems());
                break;
            case AtDistanceInterval:
                entries = MetricType4.parseList(AnnouncementNotifier.getDistanceIntervalItems());
                break;
            case EndSplit:
                entries = MetricType4.parseList(AnnouncementNotifier.getEndSplitItems());
                break;
            case EndInterval:
                entries = MetricType4.parseList(AnnouncementNotifier.getEndIntervalItems());
                break;
            default:
                entries = null;
                break;
        }
    }

    // Row kinds: 0 = setting row, 1 = sample row, 2 = announced item
    private void rebuildList() {
        // A fresh EventLog is built on each call, so row counts and positions match the current
        // entries after an add, move or delete.
        listModel = EventLog.create();
        // The first section holds the one setting row, kind 0.
        listModel.startMarker();
        listModel.addKey(0);

        // The second section, opened with marker id 0, holds the sample row. getFooterView
        // attaches the character-count footer to sections with that id.
        listModel.startKeyedMarker(0);
        listModel.addKey(1);

        // The third section is headed by the localized statistics title and gets one kind 2 row
        // per entry, so the row index equals the entries index. With three entries, the sections
        // hold 1, 1 and 3 rows.
        listModel.startValueMarker(AppUtils.localize("SettingsStatistics"));
        for (int i = 0; i < entries.size(); i++) {
            listModel.addKey(2);
        }
    }

    /**
     * Overwrites the stored list for the current kind with the whole entries list. Other kinds
     * write nothing.
     */
    private void saveItems() {
        switch (autoMessageType) {
            case AtTimeInterval:
                AnnouncementNotifier.setTimeIntervalItems(MetricType4.toCsvList(entries));
                break;
            case AtDistanceInterval:
                AnnouncementNotifier.setDistanceIntervalItems(MetricType4.toCsvList(entries));
                break;
            case EndSplit:
                AnnouncementNotifier.setEndSplitItems(MetricType4.toCsvList(entries));
                break;
            case EndInterval:
                AnnouncementNotifier.setEndIntervalItems(MetricType4.toCsvList(entries));
                break;
            default:
                break;
        }
    }

    @Override
    void markStarted() {
        // Rebuilds the layout from the in-memory entries and reloads the table on each start. It
        // does not reread the store, so loadItems in onContentReady must already have filled
        // entries.
        super.markStarted();

        rebuildList();
        TableView.reloadData(getListView());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds an Add action, shown in the action bar when there is room.
        MenuItem item = menu.add(AppUtils.localize("Add"));
        item.setIcon(AppUtils.loadIcon("icon_add.png", Colors.whiteColor));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Picking a metric from availableFields appends it to the end of entries. Nothing
                // stops a metric already in the list from being added again.
                ChoiceListDialog dialog = new ChoiceListDialog(getActivityContext());
                dialog.setTitle(AppUtils.localize("AutoMessageAddItem"));
                dialog.setItems(availableFields);
                dialog.setFooterText("NotifyDetailActivity");
                dialog.setSelectionCallback(new ChoiceListDialog.SelectionCallback() {
                    @Override
                    void onSelected(MetricType4 selectedItem) {
                        entries.add(selectedItem);
                        // Save, rebuild and reload run in this order so that the store, the layout
                        // and the table all reflect the longer list. Without rebuildList the
                        // metric section would stay one row short, and bindItem would never reach
                        // the new entry.
                        saveItems();
                        rebuildList();
                        TableView.reloadData(getListView());
                    }
                });

                dialog.show();
                return true;
            }
        });

        return true;
    }

    @Override
    int getItemCount() {
        // Total size reported by listModel.sizeHint for the whole layout.
        return listModel.sizeHint();
    }

    @Override
    int getItemType(int section) {
        // Returns the row count of the given section from listModel; for example, 1 for the
        // setting section.
        return listModel.countInMarker(section);
    }

    @Override
    int getSpanCount() {
        // Number of sections recorded in listModel.
        return listModel.markerCount();
    }

    @Override
    int getPosition(int section, int row) {
        // Row kind (0, 1 or 2) stored for this section and row.
        return listModel.findIdByPair(section, row);
    }

    @Override
    String getItemSubtitle(int section) {
        // Header text for a section, taken from the value the section's marker was started with;
        // rebuildList gives the metric section the localized statistics title.
        return (String)listModel.markerValue(section);
    }

    @Override
    TableCell bindItem(int section, int row, TableCell existing) {
        // Creates or reuses a cell, then fills it by row kind. The style is set only when a cell
        // is created, so a reused cell keeps the style it was made with.
        int kind = listModel.findIdByPair(section, row);

        TableCell cell;
        if (existing == null) {
            switch (kind) {
                case 0:
                    // The interval setting rows use the Value1 style so the current choice shows
                    // as detail text. The end split row keeps the default style because it carries
                    // a toggle instead.
                    switch (autoMessageType) {
                        case AtTimeInterval:
                        case AtDistanceInterval:
                        case EndInterval:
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
        else {
            cell = existing;
        }

        // Starting text from listModel, which the code below replaces for every row kind except a
        // kind 0 row whose event kind matches none of the four cases.
        cell.setText(listModel.textAt(section, row));
        switch (kind) {
            case 0:
                switch (autoMessageType) {
                    case AtTimeInterval:
                        cell.setText(AppUtils.localize("AutoMessageAtTimeInterval"));
                        // The detail text is the option label whose key equals the stored interval
                        // value.
                        cell.setDetailText(timeIntervalOption.getTextByKey(AnnouncementNotifier.getTimeInterval().getValue()));
                        break;
                    case AtDistanceInterval:
                        cell.setText(AppUtils.localize("AutoMessageAtDistanceInterval"));
                        cell.setDetailText(distanceIntervalOption
                            .getTextByKey(AnnouncementNotifier.getDistanceInterval().getValue()));
                        break;
                    case EndSplit:
                        cell.setText(AppUtils.localize("AnnouncementsSettingEndSplit"));
                        // The toggle starts from the stored flag and writes each change straight
                        // to AnnouncementNotifier. No rebuild is needed because the layout does
                        // not depend on the flag.
                        cell.createAccessory(AnnouncementNotifier.isEndSplit(),
                            new ToggleCheckBox.CheckedChangeListener() {
                            @Override
                            boolean onCheckedChange(ToggleCheckBox box, boolean checked) {
                                AnnouncementNotifier.setEndSplit(checked);
                                return true;
                            }
                        });
                        break;
                    case EndInterval:
                        cell.setText(AppUtils.localize("AnnouncementsSettingEndInterval"));
                        cell.setDetailText(endIntervalOption.getTextByKey(AnnouncementNotifier.getEndIntervalKind().getCode()));
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                // The sample row shows the text built by alertSettings.
                cell.setText(alertSettings.getText());
                break;
            case 2: {
                // row indexes entries directly because the metric section has exactly
                // entries.size() rows.
                MetricType4 item = entries.get(row);
                cell.setText(AppUtils.getMetricTitle(item));

                // Rows at or beyond the limit from alertSettings.getIndex() turn red, and a limit
                // of 0 or less colors none. With a limit of 3 and five entries, rows 3 and 4 are
                // red.
                int maxEntries = alertSettings.getIndex();
                if ( (maxEntries > 0) && (row >= maxEntries) && (row < entries.size()) ) {
                    cell.setTextColor(Colors.redColor);
                }
                else {
                    // Resets the color for rows within the limit, because a reused cell could
                    // otherwise keep the red from an earlier row.
                    cell.applyTextColorForState();
                }
                break;
            }
        }

        return cell;
    }

    @Override
    void onItemUpdated(final int section, final int row, TableCell cell) {
        // Only setting rows react to a tap. For the time, distance and end interval kinds, the tap
        // opens a picker over the matching option list. The end split kind does nothing here
        // because its toggle handles changes.
        int kind = listModel.findIdByPair(section, row);
        if (kind != 0) {
            return;
        }

        switch (autoMessageType) {
            case AtTimeInterval: {
                ChoiceDialog2 dialog = new ChoiceDialog2(getActivityContext());
                dialog.setTitle(AppUtils.localize("AutoMessageTimeInterval"));
                dialog.addItems(timeIntervalOption);
                dialog.setListener(new ChoiceDialog2.ChoiceDialogListener() {
                    @Override
                    void onChoiceSelected(int value) {
                        // The value comes from timeIntervalOption keys, which must be values that
                        // AnnouncementMode.fromValue accepts.
                        AnnouncementNotifier.setTimeInterval(AnnouncementMode.fromValue(value));
                        // Only this row is reloaded, since the choice changes its detail text but
                        // not the layout.
                        TableView.reloadRow(getListView(), section, row);
                    }

                    @Override
                    Integer getSelectedChoice() {
                        // The current stored value, matched against the option keys to preselect
                        // the dialog.
                        return AnnouncementNotifier.getTimeInterval().getValue();
                    }
                });

                dialog.show();
                break;
            }
            case AtDistanceInterval: {
                ChoiceDialog2 dialog = new ChoiceDialog2(getActivityContext());
                dialog.setTitle(AppUtils.localize("AutoMessageDistanceInterval"));
                dialog.addItems(distanceIntervalOption);
                dialog.setListener(new ChoiceDialog2.ChoiceDialogListener() {
                    @Override
                    void onChoiceSelected(int value) {
                        // The value comes from distanceIntervalOption keys, which must be values
                        // that AnnouncementFrequency.fromValue accepts.
                        AnnouncementNotifier.setDistanceInterval(AnnouncementFrequency.fromValue(value));
                        // As with the time interval, only the tapped row is reloaded after the new
                        // frequency is stored.
                        TableView.reloadRow(getListView(), section, row);
                    }

                    @Override
                    Integer getSelectedChoice() {
                        return AnnouncementNotifier.getDistanceInterval().getValue();
                    }
                });

                dialog.show();
                break;
            }
            case EndInterval: {
                ChoiceDialog2 dialog = new ChoiceDialog2(getActivityContext());
                // Uses the title passed in the intent as the dialog title.
                dialog.setTitle(title);
                dialog.addItems(endIntervalOption);
                dialog.setListener(new ChoiceDialog2.ChoiceDialogListener() {
                    @Override
                    void onChoiceSelected(int value) {
                        // Picked values come from endIntervalOption, which holds just the Off,
                        // LapsOnly and Always codes.
                        AnnouncementNotifier.setEndIntervalKind(LapMode.fromCode(value));
                        TableView.reloadRow(getListView(), section, row);
                    }

                    @Override
                    Integer getSelectedChoice() {
                        return AnnouncementNotifier.getEndIntervalKind().getCode();
                    }
                });

                dialog.show();
                break;
            }
            default:
                break;
        }
    }

    // Menu ids: 0 = move up, 1 = move down, 2 = delete, 3 = cancel
    @Override
    boolean canMoveItem(final int section, final int row, TableCell cell) {
        // Only metric rows open the menu. Every other row kind returns false and shows nothing.
        int kind = listModel.findIdByPair(section, row);
        if (kind != 2) {
            return false;
        }

        // Guards the entries.get and remove calls below against a row outside the list.
        int nRows = entries.size();
        if (row >= nRows) {
            return false;
        }

        PopupMenuHelper menu = new PopupMenuHelper(getActivityContext(), cell);
        // Move Up needs a row above and Move Down needs a row below. With three entries, row 0
        // offers Move Down and Delete, row 1 offers both moves and Delete, and row 2 offers Move
        // Up and Delete. A single entry offers only Delete.
        if ( (nRows > 1) && (row > 0) ) {
            menu.addItem(0, AppUtils.localize("MoveUp"));
        }
        if ( (nRows > 1) && (row < (nRows-1)) ) {
            menu.addItem(1, AppUtils.localize("MoveDown"));
        }
        menu.addItem(2, AppUtils.localize("Delete"));
        menu.addOption(3, AppUtils.localize("Cancel"));

        menu.setListener(new PopupMenuHelper.ItemSelectionListener() {
            @Override
            void onItemSelected(PopupMenuHelper source, int type) {
                if (type == 0) {
                    // Move up removes the item and reinserts it one index earlier, swapping it
                    // with its neighbor: [A, B, C] at row 1 becomes [B, A, C].
                    MetricType4 item = entries.get(row);
                    entries.remove(row);
                    entries.add(row-1, item);
                }
                else if (type == 2) {
                    entries.remove(row);
                }
                else if (type == 1) {
                    // After the remove the list is one shorter, so inserting at row+1 puts the
                    // item after its former next neighbor: [A, B, C] at row 0 becomes [B, A, C].
                    MetricType4 item = entries.get(row);
                    entries.remove(row);
                    entries.add(row+1, item);
                }

                // row was captured when the menu was built and indexes entries as they were then.
                // Save, rebuild and reload run for any id delivered here, even one that changed
                // nothing.
                saveItems();
                rebuildList();
                TableView.reloadData(getListView());
            }
        });

        menu.show();
        // Returns true once the menu is shown, whether or not an item is later chosen.
        return true;
    }

    @Override
    View getFooterView(int section) {
        // Only sections with marker id 0 get a footer; every other section gets null.
        int kind = listModel.markerIdAt(section);
        if (kind != 0) {
            return null;
        }

        // obtainFooterView can return null, in which case that null is returned unchanged.
        TableView.FooterView preview = getListView().obtainFooterView();
        if (preview != null) {
            preview.setText(AppUtils.localize("NotificationsSample"));
            // The remaining count is the notification limit of 255 minus the characters used; for
            // example, 55 characters leave 200.
            preview.setRemaining(255 - alertSettings.getNumber());
        }

        return preview;
    }

    @Override
    protected void onDestroy() {
        // Drops this screen's references to its lists, options and layout before the base class
        // teardown. A callback that reads these fields afterwards would find them null.
        alertSettings = null;
        entries = null;
        timeIntervalOption = null;
        distanceIntervalOption = null;
        endIntervalOption = null;
        availableFields = null;
        listModel = null;
        super.onDestroy();
    }

    @Override
    void onContentReady() {
        super.onContentReady();

        // Grouped style makes the three sections render as separate groups.
        getListView().setStyle(TableView.TableStyle.Grouped);

        NotifyDetailExtras extras = new NotifyDetailExtras(getIntent());

        // The event kind is read first because both alertSettings and loadItems depend on it. An
        // intent without it yields LapEvent.Unknown.
        autoMessageType = extras.getAutoMessageType();
        alertSettings = AutoMessageBuilder.createAlternate(ShareType.Notify, autoMessageType);

        // The title is null when the intent carries none, since getStringExtra returns null for a
        // missing key.
        title = extras.getTitle();
        setTitle(title);

        loadItems();

        // Fixed candidate list for the Add dialog, passed through MetricType4.validOf and copied
        // into an ArrayList.
        availableFields = AppUtils.toArrayList(MetricType4.validOf(
            MetricType4.Route,
            MetricType4.RunTime,
            MetricType4.Distance,
            MetricType4.RemainingDistance,
            MetricType4.SpeedPace,
            MetricType4.AverageSpeedPace,
            MetricType4.FromAnyBMWTime,
            MetricType4.FromAnyBMWDistance,
            MetricType4.FromCompetitorsTime,
            MetricType4.FromCompetitorsDistance,
            MetricType4.Calories,
            MetricType4.Elevation,
            MetricType4.StoppedTime,
            MetricType4.Ascent,
            MetricType4.Descent,
            MetricType4.WillSpeakToMe,
            MetricType4.RemainingTime,
            MetricType4.FastestSpeedPace,
            MetricType4.TrailingSplitAverageSpeedPace,
            MetricType4.Notes,
            MetricType4.Grade,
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

        // These lists supply both the picker items and the detail labels for the two interval
        // setting rows.
        timeIntervalOption = AppUtils.createTimeIntervalOptions(true);
        distanceIntervalOption = AppUtils.createDistanceIntervalOptions(true, AppUtils.distanceMeasure);

        // Keys are LapMode codes. This lets getEndIntervalKind().getCode() find its label in
        // bindItem, and lets LapMode.fromCode turn a picked key back into a mode.
        endIntervalOption = SortedItemList.create();
        endIntervalOption.addText(LapMode.Off.getCode(), AnnouncementNotifier.getKindName(LapMode.Off));
        endIntervalOption.addText(LapMode.LapsOnly.getCode(), AnnouncementNotifier.getKindName(LapMode.LapsOnly));
        endIntervalOption.addText(LapMode.Always.getCode(), AnnouncementNotifier.getKindName(LapMode.Always));
    }

    /**
     * Typed access to this screen's intent extras, with keys namespaced through prefixedKey. The
     * no-argument form is bound to this activity class, while the Intent form wraps an existing
     * intent.
     */
    static final class NotifyDetailExtras extends MeterBaseActivity.ActivityIntentExtras {
        NotifyDetailExtras() {
            super(NotifyDetailActivity.class);
        }

        NotifyDetailExtras(Intent intent) {
            super(intent);
        }

        LapEvent getAutoMessageType() {
            // Reads the integer code. A missing extra falls back to the Unknown code, for which
            // loadItems leaves entries null.
            return LapEvent.fromCode(getIntent2().getIntExtra(prefixedKey("autoMessageType"),
                LapEvent.Unknown.getCode()));
        }

        void setAutoMessageType(LapEvent value) {
            // Stores the kind's code under the same prefixed key that getAutoMessageType reads.
            getIntent2().putExtra(prefixedKey("autoMessageType"), value.getCode());
        }

        String getTitle() {
            // Reads the title under its prefixed key; setTitle below writes the same key.
            return getIntent2().getStringExtra(prefixedKey("title"));
        }

        void setTitle(String value) {
            getIntent2().putExtra(prefixedKey("title"), value);
        }
    }
}
