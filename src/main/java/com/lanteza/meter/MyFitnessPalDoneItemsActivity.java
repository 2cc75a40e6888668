package com.lanteza.meter;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;

// MyFitnessPal Done Message Options
final public class MyFitnessPalDoneItemsActivity extends AbstractListFragment
{
    /**
     * Launcher used by MyFitnessPalActivity to open this screen modally.
     */
    static final class MyFitnessPalDoneItemsLauncher extends MeterBaseActivity.ActivityIntentExtras
    {
        MyFitnessPalDoneItemsLauncher() {
            super(MyFitnessPalDoneItemsActivity.class);
        }
    }

    /**
     * Builds the sample done message. Its getIndex marks where listed metrics start to overflow,
     * and getNumber is the size used for the remaining-character count.
     */
    private AutoMessageBuilder messageTemplate;
    private ArrayList<MetricType> items;
    private ArrayList<MetricType> availableMetrics;
    private EventLog menu;

    private void loadItems()
    {
        // Items are held in memory in display order; every edit saves them back through saveItems
        // so storage keeps the same order.
        items = MetricType.parseList(DeviceHelper.getDoneItems());
    }

    // Entry ids: 0 sample message, 1 metric item
    private void refreshMenu()
    {
        // Section 0 holds a single sample-message row with id 1 absent; section 1 holds one id-1
        // row per metric, in list order.
        menu = EventLog.create();

        menu.startKeyedMarker(0);

        menu.addKey(0);

        // This marker's value is the localized heading that getItemSubtitle returns for the
        // metrics section.
        menu.startValueMarker(AppUtils.localize("SettingsStatistics"));

        // One key per item keeps the row count equal to items.size(), which bindItem and
        // canMoveItem use to index items by position.
        for (int i = 0; i < items.size(); ++i) {
            menu.addKey(1);
        }
    }

    private void saveItems()
    {
        // Every edit saves the whole list in one write, so storage never holds a half-done move.
        DeviceHelper.saveDoneItems(MetricType.toCsvList(items));
    }

    @Override
    void markStarted()
    {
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
            cell = new TableCell(activityContext());
        }

        cell.setText(menu.textAt(section, position));

        switch (id) {
            case 1: { // metric item
                // A row's position in section 1 is its index in items, because refreshMenu adds
                // exactly one row per item.
                cell.setText(AppUtils.getMetricTitle(items.get(position)));

                // A limit of 0 or less means nothing is cut off. Otherwise rows at or past it are
                // red: with limit 3 and five items, positions 3 and 4 turn red.
                int limit = messageTemplate.getIndex();

                if (limit > 0 && position >= limit && position < items.size()) {
                    cell.setTextColor(Colors.redColor);
                } else {
                    // The color is reset on each bind so a reused cell that was red does not stay
                    // red.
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

    @Override
    boolean canMoveItem(int section, int position, final TableCell cell)
    {
        // Only metric rows can be moved or deleted; the sample-message row says no here.
        if (menu.findIdByPair(section, position) != 1) {
            return false;
        }

        // Final so the listener below can use it; it is the row index captured when the sheet
        // opened.
        final int fromPosition = position;
        int count = items.size();

        // Guards against a position that no longer maps to an item because the list changed after
        // the rows were laid out.
        if (fromPosition >= count) {
            return false;
        }

        PopupMenuHelper sheet = new PopupMenuHelper(activityContext(), cell);

        // Move Up is offered only when a row exists above, and Move Down only when one exists
        // below, so the add at fromPosition minus 1 or plus 1 stays in range. With three items,
        // row 0 gets only Down and row 2 only Up.
        if (count > 1 && fromPosition > 0) {
            sheet.addItem(0, AppUtils.localize("MoveUp"));
        }

        if (count > 1 && fromPosition < count - 1) {
            sheet.addItem(1, AppUtils.localize("MoveDown"));
        }

        sheet.addItem(2, AppUtils.localize("Delete"));
        sheet.addOption(3, AppUtils.localize("Cancel"));
        sheet.setListener(
                new PopupMenuHelper.ItemSelectionListener() {
                    @Override
                    void onItemSelected(PopupMenuHelper sheet, int code)
                    {
                        // Each move is a remove then an insert at the next index over. For [A,B,C]
                        // with Up on row 2, C is removed and put back at 1, giving [A,C,B].
                        if (code == 0) {
                            MetricType item = items.get(fromPosition);
                            items.remove(fromPosition);
                            items.add(fromPosition - 1, item);
                        } else if (code == 2) {
                            items.remove(fromPosition);
                        } else if (code == 1) {
                            MetricType item = items.get(fromPosition);
                            items.remove(fromPosition);
                            items.add(fromPosition + 1, item);
                        }

                        // Cancel (code 3) also saves and reloads, which leaves the list as it was.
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
        return menu.findIdByPair(section, position);
    }

    @Override
    String getItemSubtitle(int section)
    {
        return (String) menu.markerValue(section);
    }

    @Override
    View getFooterView(int section)
    {
        if (menu.markerIdAt(section) == 0) {
            // The footer shows for section 0 only, and only if the list view supplies one.
            TableView.FooterView footer = getListView().obtainFooterView();

            if (footer != null) {
                footer.setText(AppUtils.localize("EmailUpdatesSampleMessage"));
                // Remaining characters assume a 1000 limit: a template of size 640 shows 360, and
                // one larger than 1000 shows a negative number.
                footer.setRemaining(1000 - messageTemplate.getNumber());
                return footer;
            }
        }

        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menuRef)
    {
        MenuItem item = menuRef.add(AppUtils.localize("Add"));
        item.setIcon(AppUtils.loadIcon("icon_add.png", Colors.whiteColor));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        item.setOnMenuItemClickListener(
                new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        ChoiceListDialog dialog = new ChoiceListDialog(activityContext());
                        dialog.setTitle(AppUtils.localize("AutoMessageAddItem"));
                        dialog.setItems(availableMetrics);
                        dialog.setFooterText("MyFitnessPalDoneItemsActivity");
                        dialog.setSelectionCallback(
                                new ChoiceListDialog.SelectionCallback() {
                                    @Override
                                    void onItemSelected(MetricType choice)
                                    {
                                        // A chosen metric is added at the end. Nothing here stops
                                        // a metric already in the list from being added again.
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
        // Fields are cleared before super.onDestroy so no callback still pending can reach the old
        // list or template.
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

        // The template must exist before the first bind and footer, since both read it with no
        // null check.
        messageTemplate = AutoMessageBuilder.createAlternate(ShareType.MyFitnessPalMessage, LapEvent.OnDone);
        setTitle(AppUtils.localize("MyFitnessPalDoneMessage"));

        // Items load before refreshMenu runs in markStarted, because refreshMenu reads
        // items.size().
        loadItems();

        // The dialog offers these metrics in this order, after filtering below.
        MetricType[] metrics = {
            MetricType.Route,
            MetricType.RunTime,
            MetricType.Distance,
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
            MetricType.WillSpeakToMe,
            MetricType.RemainingTime,
            MetricType.FastestSpeedPace,
            MetricType.TrailingSplitAverageSpeedPace,
            MetricType.Notes,
            MetricType.Grade,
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
        };

        // validOf filters the list and toAvailable narrows it further, so the dialog may show
        // fewer than the metrics listed.
        availableMetrics = AppUtils.toAvailable(MetricType.validOf(metrics));
    }
}
