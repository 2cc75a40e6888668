/*
 * Edits the ordered list of metrics that MyFitnessPalLink stores for its done message. The list is
 * parsed from storage into items and shown as one row per metric, below a row with the sample
 * message text; every add, move or delete writes the whole list back with saveItems, then rebuilds
 * menu and reloads the view. refreshMenu sizes the metric section from items, so items must be
 * loaded first, and bindItem indexes items by the row position in that section. availableMetrics,
 * filtered once from a fixed candidate array, feeds the Add dialog, while messageTemplate supplies
 * the sample text, the red cut-off index and the footer's remaining count.
 */
package com.lanteza.meter;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;

// MyFitnessPal Done Message Options
final public class MyFitnessPalDoneItemsActivity extends AbstractListFragment
{
    /**
     * Started modally from the MyFitnessPal settings screen's done items row.
     */
    static final class MyFitnessPalDoneItemsLauncher extends MeterBaseActivity.ActivityIntentExtras
    {
        MyFitnessPalDoneItemsLauncher() {
            super(MyFitnessPalDoneItemsActivity.class);
        }
    }

    /**
     * Message builder for the MyFitnessPal message on the done event; getText feeds the sample
     * row, getIndex sets where metric rows turn red, and getNumber feeds the footer count.
     */
    private AutoMessageBuilder messageTemplate;
    /**
     * Metrics in message order; each index matches the row position in section 1, and this order
     * is what saveItems writes.
     */
    private ArrayList<MetricType4> items;
    /**
     * Choices for the Add dialog; picking a metric already in items appends it again.
     */
    private ArrayList<MetricType4> availableMetrics;
    /**
     * Two-section layout built by refreshMenu from the current items.
     */
    private EventLog menu;

    /**
     * Parses the stored done-items string into MetricType4 values; MetricType4.toCsvList in
     * saveItems produces the string this reads back.
     */
    private void loadItems()
    {
        items = MetricType4.parseList(MyFitnessPalLink.getDoneItems());
    }

    // Entry ids: 0 sample message, 1 metric item
    private void refreshMenu()
    {
        // Rebuilt from scratch, so the row count in section 1 follows items after each add, move
        // or delete.
        menu = EventLog.create();

        // Section 0, keyed 0, holds the single sample-message row (id 0); getFooterView recognises
        // the section by that key.
        menu.startKeyedMarker(0);

        menu.addKey(0);

        // Section 1 carries the localized heading as its marker value, which getItemSubtitle
        // returns.
        menu.startValueMarker(AppUtils.localize("SettingsStatistics"));

        // Adds one id-1 row per item, so row position p in this section is items index p; for
        // example, three items give rows 0 to 2, mapping to items 0 to 2.
        for (int i = 0; i < items.size(); ++i) {
            menu.addKey(1);
        }
    }

    /**
     * Writes the full list every time, so callers change items first and then save.
     */
    private void saveItems()
    {
        MyFitnessPalLink.saveDoneItems(MetricType4.toCsvList(items));
    }

    @Override
    void markStarted()
    {
        // Rebuilds from the current items, which onContentReady has to have loaded by then.
        super.markStarted();

        refreshMenu();
        // Update view
        TableView.reloadData(getListView());
    }

    @Override
    TableCell bindItem(int section, int position, TableCell cell)
    {
        int id = menu.findIdByPair(section, position);

        if (cell == null) {
            cell = new TableCell(getActivityContext());
        }

        // The generic entry text is set first; both known ids then overwrite it.
        cell.setText(menu.textAt(section, position));

        switch (id) {
            case 1: { // metric item
                // The title comes from the metric at this row's position, which relies on section
                // 1 rows matching items one to one.
                cell.setText(AppUtils.getMetricTitle(items.get(position)));

                // Rows at or past the template's index are shown red: with index 3 and five items,
                // rows 3 and 4 are red and rows 0 to 2 use the normal state colour. An index of 0
                // or less turns the red colouring off.
                int limit = messageTemplate.getIndex();

                if (limit > 0 && position >= limit && position < items.size()) {
                    cell.setTextColor(Colors.redColor);
                } else {
                    // Resets the colour for rows that are not past the limit, so a reused cell
                    // that was red earlier returns to normal.
                    cell.applyTextColorForState();
                }

                break;
            }
            case 0: { // sample message
                cell.setText(messageTemplate.getText());
                break;
            }
        }

        return cell;
    }

    /**
     * Opens an action sheet for a tapped metric row and returns true once it is shown; other rows
     * and positions past the end of the list return false with no sheet.
     */
    @Override
    boolean canMoveItem(int section, int position, final TableCell cell)
    {
        if (menu.findIdByPair(section, position) != 1) {
            return false;
        }

        final int fromPosition = position;
        int count = items.size();

        if (fromPosition >= count) {
            return false;
        }

        PopupMenuHelper sheet = new PopupMenuHelper(getActivityContext(), cell);

        // Move up needs an item above and move down needs one below: with 4 items, row 0 offers
        // down, row 3 offers up, and rows 1 and 2 offer both. With a single item, only Delete and
        // Cancel appear.
        if (count > 1 && fromPosition > 0) {
            sheet.addItem(0, AppUtils.localize("MoveUp"));
        }

        if (count > 1 && fromPosition < count - 1) {
            sheet.addItem(1, AppUtils.localize("MoveDown"));
        }

        sheet.addItem(2, AppUtils.localize("Delete"));
        // Cancel is added with addOption; if the listener receives code 3, no branch matches, and
        // the unchanged list is still saved and rebuilt.
        sheet.addOption(3, AppUtils.localize("Cancel"));
        sheet.setListener(
                new PopupMenuHelper.ItemSelectionListener() {
                    @Override
                    void onItemSelected(PopupMenuHelper sheet, int code)
                    {
                        // Move up removes the item and inserts it one index earlier, so [A,B,C]
                        // with fromPosition 2 becomes [A,C,B]; fromPosition is the row that was
                        // tapped when the sheet opened.
                        if (code == 0) {
                            MetricType4 item = items.get(fromPosition);
                            items.remove(fromPosition);
                            items.add(fromPosition - 1, item);
                        } else if (code == 2) {
                            items.remove(fromPosition);
                        } else if (code == 1) {
                            // Move down is the mirror case: [A,B,C] with fromPosition 0 becomes
                            // [B,A,C].
                            MetricType4 item = items.get(fromPosition);
                            items.remove(fromPosition);
                            items.add(fromPosition + 1, item);
                        }

                        // Each branch ends with save, rebuild and reload, so storage, layout and
                        // view stay in step.
                        saveItems();
                        refreshMenu();
                        TableView.reloadData(getListView());
                    }
                }
        );
        sheet.show();
        return true;
    }

    @Override
    int getItemCount()
    {
        return menu.sizeHint();
    }

    @Override
    int getItemType(int section)
    {
        // Row count per section: 1 for the sample section and items.size() for the metric section.
        return menu.countInMarker(section);
    }

    @Override
    int getSpanCount()
    {
        return menu.markerCount();
    }

    @Override
    int getPosition(int section, int position)
    {
        // Maps a row to its entry id, 0 for the sample row and 1 for a metric row, the value
        // bindItem and canMoveItem test.
        return menu.findIdByPair(section, position);
    }

    @Override
    String getItemSubtitle(int section)
    {
        // Returns the marker's value cast to String; for section 1 that is the localized
        // statistics heading.
        return (String) menu.markerValue(section);
    }

    @Override
    View getFooterView(int section)
    {
        // Only the section keyed 0 gets a footer, holding the sample-message caption and a
        // remaining count of 1000 minus getNumber, for example 760 when getNumber returns 240. If
        // obtainFooterView returns null, no footer is shown.
        if (menu.markerIdAt(section) == 0) {
            TableView.FooterView footer = getListView().obtainFooterView();

            if (footer != null) {
                footer.setText(AppUtils.localize("EmailUpdatesSampleMessage"));
                footer.setRemaining(1000 - messageTemplate.getNumber());
                return footer;
            }
        }

        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menuRef)
    {
        // One Add action in the action bar, shown when there is room; its click handler builds the
        // metric picker.
        MenuItem item = menuRef.add(AppUtils.localize("Add"));
        item.setIcon(AppUtils.loadIcon("icon_add.png", Colors.whiteColor));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        item.setOnMenuItemClickListener(
                new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        ChoiceListDialog dialog = new ChoiceListDialog(getActivityContext());
                        dialog.setTitle(AppUtils.localize("AutoMessageAddItem"));
                        // The dialog lists availableMetrics as built in onContentReady; it does
                        // not exclude metrics already in items.
                        dialog.setItems(availableMetrics);
                        dialog.setFooterText("MyFitnessPalDoneItemsActivity");
                        dialog.setSelectionCallback(
                                new ChoiceListDialog.SelectionCallback() {
                                    @Override
                                    void onSelected(MetricType4 choice)
                                    {
                                        // The choice is appended to the end of the message, and
                                        // then the same save, rebuild and reload as the sheet
                                        // edits follow.
                                        items.add(choice);
                                        saveItems();
                                        refreshMenu();
                                        TableView.reloadData(getListView());
                                    }
                                }
                        );
                        dialog.show();
                        return true;
                    }
                }
        );
        return true;
    }

    @Override
    protected void onDestroy()
    {
        // The list state is cleared before the superclass teardown runs.
        messageTemplate = null;
        items = null;
        availableMetrics = null;
        menu = null;

        super.onDestroy();
    }

    @Override
    void onContentReady()
    {
        super.onContentReady();

        getListView().setStyle(TableView.TableStyle.Grouped);

        // Built here, before binding reads it, because bindItem and getFooterView both use this
        // template.
        messageTemplate = AutoMessageBuilder.createAlternate(ShareType.MyFitnessPalMessage, LapEvent.OnDone);
        setTitle(AppUtils.localize("MyFitnessPalDoneMessage"));

        // Loads items before any rebuild, since refreshMenu depends on items being set.
        loadItems();

        // Fixed candidate list for the Add dialog; this order is the input order passed to
        // validOf.
        MetricType4[] metrics = {
            MetricType4.Route,
            MetricType4.RunTime,
            MetricType4.Distance,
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
        };

        // validOf filters the candidates, and toAvailable turns the result into the list that the
        // dialog takes.
        availableMetrics = AppUtils.toAvailable(MetricType4.validOf(metrics));
    }
}
