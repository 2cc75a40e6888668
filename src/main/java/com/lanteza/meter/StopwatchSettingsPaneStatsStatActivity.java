/*
 * Edits one statistic slot of a stats pane: which metric it shows and its text colour.
 * onBeforeCreate finds the target pane and stat from the page, pane and stat indexes in the launch
 * Intent. onContentReady loads the metrics the user can pick, and markStarted builds the two
 * settings rows (ids 0 and 1) and the colour choices. Tapping a row opens a picker dialog. Its
 * callback changes statSelection between ItemRegistry.notifyWillChange and notifyDidChange,
 * re-sets the registry instance and redraws that row. StatLaunchArgs reads and writes the three
 * indexes as Intent extras under prefixed keys.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Activity to edit a single stats item in a stats page
 */
public final class StopwatchSettingsPaneStatsStatActivity
    extends AbstractListFragment
{
  /**
   * Row table for the list: id 0 is the statistic row and id 1 the text colour row. findIdByPair
   * maps a (section, row) pair back to these ids for binding and tap handling. It is assigned only
   * in loadColorOptions, so it stays null until markStarted has run.
   */
  private EventLog settingsList;

  /**
   * Metrics offered in the statistic picker. loadStatOptions builds it and
   * ChoiceListDialog.setItems receives it unchanged.
   */
  private ArrayList<MetricType4> statOptions;
  /**
   * Colour ids for the colour picker. A dialog index n is resolved by getKeyByOrder(n) and then
   * Colour.fromId, and every picker callback uses that same lookup, so checks, icons and selection
   * agree on which colour an index means.
   */
  private SortedItemList colorOptions;

  /**
   * Pane that owns statSelection, looked up in onBeforeCreate; it supplies the stat's index and
   * renders its colour icon for the text colour row.
   */
  private StatisticsPane statsPane;
  /**
   * The stat being edited; both dialog callbacks call setters on this object.
   */
  private StatsItemColor statSelection;

  /**
   * Assigns a new list on each call, so calling it again does not add the optional metrics twice.
   */
  private void loadStatOptions()
  {

    // list of stats options the user can select (e.g., Pace, moving time, etc.)
    statOptions =
        MetricType4.validOf(MetricType4.None,
            MetricType4.RunTime, MetricType4.StoppedTime,
            MetricType4.Distance, MetricType4.Calories, MetricType4.Elevation, MetricType4.Ascent,
            MetricType4.Descent, MetricType4.SpeedPace,
            MetricType4.Speed, MetricType4.Pace,
            MetricType4.TrailingSplitAverageSpeedPace, MetricType4.TrailingSplitAverageSpeed, MetricType4.TrailingSplitAveragePace,
            MetricType4.AverageSpeedPace, MetricType4.AverageSpeed, MetricType4.AveragePace,
            MetricType4.FastestSpeedPace, MetricType4.FastestSpeed, MetricType4.FastestPace,
            MetricType4.RemainingDistance, MetricType4.RemainingTime,
            MetricType4.BadGPSTime,
            MetricType4.Grade,
            MetricType4.FromBestTime, MetricType4.FromBestDistance, MetricType4.FromMedianTime,
            MetricType4.FromMedianDistance, MetricType4.FromWorstTime, MetricType4.FromWorstDistance,
            MetricType4.FromAnyBMWTime, MetricType4.FromAnyBMWDistance,
            MetricType4.FromCompetitorsTime,
            MetricType4.FromCompetitorsDistance,
            MetricType4.OdometerAll, MetricType4.OdometerThisYear, MetricType4.OdometerThisMonth,
            MetricType4.OdometerThisWeek,
            MetricType4.OdometerToday,
            MetricType4.ActivityOdometerAll, MetricType4.ActivityOdometerThisYear,
            MetricType4.ActivityOdometerThisMonth, MetricType4.ActivityOdometerThisWeek,
            MetricType4.ActivityOdometerToday,
            MetricType4.RouteOdometerAll, MetricType4.RouteOdometerThisYear,
            MetricType4.RouteOdometerThisMonth, MetricType4.RouteOdometerThisWeek,
            MetricType4.RouteOdometerToday,
            MetricType4.OdometerLastYear, MetricType4.OdometerLastMonth, MetricType4.OdometerLastWeek, MetricType4.OdometerYesterday,
            MetricType4.ActivityOdometerLastYear, MetricType4.ActivityOdometerLastMonth, MetricType4.ActivityOdometerLastWeek, MetricType4.ActivityOdometerYesterday,
            MetricType4.RouteOdometerLastYear, MetricType4.RouteOdometerLastMonth,
            MetricType4.RouteOdometerLastWeek, MetricType4.RouteOdometerYesterday,

            MetricType4.ClockTime, MetricType4.Direction,
            MetricType4.TotalTime,
            MetricType4.ArrivalTime,

            MetricType4.HeartRate,
            MetricType4.AverageHeartRate,
            MetricType4.MaximumHeartRate,
            MetricType4.CycleCadence,
            MetricType4.AverageCycleCadence,
            MetricType4.MaximumCycleCadence,
            MetricType4.WheelRPM,

            MetricType4.CurrentSplitRunTime, MetricType4.CurrentSplitStoppedTime,
            MetricType4.CurrentSplitDistance,
            MetricType4.CurrentSplitAverageSpeed, MetricType4.CurrentSplitAveragePace, MetricType4.CurrentSplitAverageSpeedPace,
            MetricType4.CurrentSplitFastestSpeed, MetricType4.CurrentSplitFastestPace, MetricType4.CurrentSplitFastestSpeedPace,
            MetricType4.CurrentSplitAscent, MetricType4.CurrentSplitDescent, MetricType4.CurrentSplitCalories,
            MetricType4.CurrentSplitAverageHeartRate, MetricType4.CurrentSplitMaximumHeartRate,
            MetricType4.CurrentSplitAverageCycleCadence,
            MetricType4.CurrentSplitMaximumCycleCadence,

            MetricType4.CurrentIntervalRunTime, MetricType4.CurrentIntervalStoppedTime,
            MetricType4.CurrentIntervalDistance,
            MetricType4.CurrentIntervalAverageSpeed, MetricType4.CurrentIntervalAveragePace, MetricType4.CurrentIntervalAverageSpeedPace,
            MetricType4.CurrentIntervalFastestSpeed, MetricType4.CurrentIntervalFastestPace, MetricType4.CurrentIntervalFastestSpeedPace,
            MetricType4.CurrentIntervalAscent, MetricType4.CurrentIntervalDescent, MetricType4.CurrentIntervalCalories,
            MetricType4.CurrentIntervalAverageHeartRate, MetricType4.CurrentIntervalMaximumHeartRate,
            MetricType4.CurrentIntervalAverageCycleCadence,
            MetricType4.CurrentIntervalMaximumCycleCadence,
            MetricType4.CurrentIntervalName, MetricType4.CurrentIntervalNumber, MetricType4.CurrentIntervalRepetition,
            MetricType4.CurrentSplitRemainingDistance, MetricType4.CurrentSplitRemainingTime,
            MetricType4.CurrentIntervalRemainingDistance, MetricType4.CurrentIntervalRemainingTime,

            MetricType4.PreviousSplitRunTime, MetricType4.PreviousSplitStoppedTime,
            MetricType4.PreviousSplitDistance,
            MetricType4.PreviousSplitAverageSpeed, MetricType4.PreviousSplitAveragePace, MetricType4.PreviousSplitAverageSpeedPace,
            MetricType4.PreviousSplitFastestSpeed, MetricType4.PreviousSplitFastestPace, MetricType4.PreviousSplitFastestSpeedPace,
            MetricType4.PreviousSplitAscent, MetricType4.PreviousSplitDescent, MetricType4.PreviousSplitCalories,
            MetricType4.PreviousSplitAverageHeartRate, MetricType4.PreviousSplitMaximumHeartRate,
            MetricType4.PreviousSplitAverageCycleCadence,
            MetricType4.PreviousSplitMaximumCycleCadence,

            MetricType4.PreviousIntervalRunTime, MetricType4.PreviousIntervalStoppedTime,
            MetricType4.PreviousIntervalDistance,
            MetricType4.PreviousIntervalAverageSpeed, MetricType4.PreviousIntervalAveragePace,  MetricType4.PreviousIntervalAverageSpeedPace,
            MetricType4.PreviousIntervalFastestSpeed, MetricType4.PreviousIntervalFastestPace, MetricType4.PreviousIntervalFastestSpeedPace,
            MetricType4.PreviousIntervalAscent, MetricType4.PreviousIntervalDescent, MetricType4.PreviousIntervalCalories,
            MetricType4.PreviousIntervalAverageHeartRate, MetricType4.PreviousIntervalMaximumHeartRate,
            MetricType4.PreviousIntervalAverageCycleCadence,
            MetricType4.PreviousIntervalMaximumCycleCadence,
            MetricType4.PreviousIntervalName, MetricType4.PreviousIntervalNumber,

            MetricType4.TrailingSplitRunTime, MetricType4.TrailingSplitStoppedTime,
            MetricType4.TrailingSplitDistance,
            MetricType4.TrailingSplitFastestSpeed, MetricType4.TrailingSplitFastestPace, MetricType4.TrailingSplitFastestSpeedPace,
            MetricType4.TrailingSplitAscent, MetricType4.TrailingSplitDescent, MetricType4.TrailingSplitCalories,
            MetricType4.TrailingSplitAverageHeartRate, MetricType4.TrailingSplitMaximumHeartRate,
            MetricType4.TrailingSplitAverageCycleCadence,
            MetricType4.TrailingSplitMaximumCycleCadence,

            MetricType4.Bike,
            MetricType4.Shoes,

            MetricType4.Power,
            MetricType4.AveragePower,
            MetricType4.MaximumPower,
            MetricType4.CurrentSplitAveragePower,
            MetricType4.CurrentSplitMaximumPower,
            MetricType4.PreviousSplitAveragePower,
            MetricType4.PreviousSplitMaximumPower,
            MetricType4.TrailingSplitAveragePower,
            MetricType4.TrailingSplitMaximumPower,
            MetricType4.CurrentIntervalAveragePower,
            MetricType4.CurrentIntervalMaximumPower,
            MetricType4.PreviousIntervalAveragePower,
            MetricType4.PreviousIntervalMaximumPower,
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

            MetricType4.Temperature,
            MetricType4.Humidity,

            MetricType4.Steps,
            MetricType4.StepCadence,
            MetricType4.AverageStepCadence,
            MetricType4.MaximumStepCadence,

            MetricType4.CurrentSplitSteps, MetricType4.CurrentSplitAverageStepCadence, MetricType4.CurrentSplitMaximumStepCadence,
            MetricType4.PreviousSplitSteps, MetricType4.PreviousSplitAverageStepCadence, MetricType4.PreviousSplitMaximumStepCadence,
            MetricType4.TrailingSplitSteps, MetricType4.TrailingSplitAverageStepCadence, MetricType4.TrailingSplitMaximumStepCadence,
            MetricType4.CurrentIntervalSteps, MetricType4.CurrentIntervalAverageStepCadence, MetricType4.CurrentIntervalMaximumStepCadence,
            MetricType4.PreviousIntervalSteps, MetricType4.PreviousIntervalAverageStepCadence, MetricType4.PreviousIntervalMaximumStepCadence,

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
            MetricType4.PreviousIntervalPowerOutput,

            MetricType4.BatteryLevel
        );

    // Five extra metrics are offered only when option 1 or option 2 is supported. They are added
    // before sorting, so sortOptions decides their place like every other entry.
    if (AppUtils.isSupportOption(1) || AppUtils.isSupportOption(2))
    {
      statOptions.add(MetricType4.ClimbSpeed);
      statOptions.add(MetricType4.ClimbSpeedQuantum);
      statOptions.add(MetricType4.BatteryUsage);
      statOptions.add(MetricType4.WheelRevs);
      statOptions.add(MetricType4.CrankRevs);
    }

    // The sorted result replaces the list, so the picker shows the sortOptions order rather than
    // the order written above.
    statOptions = AppUtils.sortOptions(statOptions);
  }

  /**
   * Called from markStarted, so the row table and the colour list are both rebuilt each time the
   * activity is marked started.
   */
  private void loadColorOptions()
  {

    //
    // Build the row list and the color options.
    //
    settingsList = EventLog.create();
    // Row id 0 (the statistic) and row id 1 (the text colour) are the ids that the switches in
    // bindItem and onItemUpdated test.
    settingsList.addEntry(0, AppUtils.localize("SettingsStatistic"));
    settingsList.addEntry(1, AppUtils.localize("SettingsTextColor"));

    colorOptions = SortedItemList.create();
    // Seven colour ids. Their order in the dialog is whatever getKeyByOrder yields, not
    // necessarily the order of these calls.
    colorOptions.addKey(Colour.Red.getId());
    colorOptions.addKey(Colour.Orange.getId());
    colorOptions.addKey(Colour.Yellow.getId());
    colorOptions.addKey(Colour.Green.getId());
    colorOptions.addKey(Colour.Blue.getId());
    colorOptions.addKey(Colour.Purple.getId());
    colorOptions.addKey(Colour.BlackOrWhite.getId());
  }

  @Override
  void markStarted()
  {
    // The super call runs before the rows are built. The reload afterwards makes the list use the
    // freshly built settingsList.
    super.markStarted();
    loadColorOptions();
    TableView.reloadData(getListView());
  }

  @Override
  TableCell bindItem(final int section, final int row, TableCell cell)
  {
    // Resolved once up front because both the creation switch and the content switch below branch
    // on it.
    final int rowId = settingsList.findIdByPair(section, row);
    // A recycled cell keeps the style and accessory type it was created with, so these are set
    // only when a new cell is made. Text, detail and accessory view are refreshed on every bind
    // below.
    if (cell == null)
    {
      switch (rowId)
      {
        case 0:
        {
          cell = new TableCell(getActivityContext());
          // Only the statistic row gets the Value1 style, and it is the row that receives detail
          // text below.
          cell.setStyle(TableCell.CellStyle.Value1);
          cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
          cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
          break;
        }
        default:
        {
          cell = new TableCell(getActivityContext());
          cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
          cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
          break;
        }
      }
    }

    cell.setText(settingsList.textAt(section, row));

    switch (rowId)
    {
      case 0:
      {
        // The detail shows the currently chosen metric, formatted by AppUtils.formatValue.
        cell.setDetailText(AppUtils.formatValue(statSelection.getStatsItemId()));
        break;
      }
      case 1:
      {
        // The pane renders the icon for the stat's position, found through indexOfStat. A new
        // ImageView is attached on every bind.
        final int statIndex = statsPane.indexOfStat(statSelection);
        final Drawable drawable = statsPane.renderGridIcon(statIndex);
        final ImageView imageView = new ImageView(getActivityContext());
        imageView.setImageDrawable(drawable);
        cell.setAccessoryView(imageView);
        break;
      }
    }

    return cell;
  }

  @Override
  void onItemUpdated(final int section, final int row, final TableCell cell)
  {

    // Only row ids 0 and 1 open a dialog; any other id matches no case and the tap does nothing.
    final int rowId = settingsList.findIdByPair(section, row);
    switch (rowId)
    {
      case 1:
      {
        final OptionListDialog luxDialog = new OptionListDialog(getActivityContext());
        luxDialog.setStyle(TableView.TableStyle.Grouped);
        luxDialog.setTitle(AppUtils.localize("SettingsTextColor"));
        // The dialog closes after a single pick, so onItemSelected runs at most once per opening.
        luxDialog.setDismissOnSelect(true);
        luxDialog.setCallbacks(new OptionListDialog.ListDialogItems() {
          @Override
          Integer getItemId(int index)
          {
            // Every entry gets the same id, chosen only by whether the stopwatch uses a black
            // background; the index is not used.
            return StopwatchSettings.isBlackBackground() ? Colors.appWhiteOnBlack : Colors.appBlackOnWhite;
          }

          @Override
          boolean isItemChecked(int index)
          {
            // An entry is checked when its colour equals the stat's current text colour.
            return Colour.fromId(colorOptions.getKeyByOrder(index)) == statSelection.getTextColor();
          }

          @Override
          CharSequence getItemTitle(int index)
          {
            // Every entry's title is the label of the stat's current metric for the active
            // activity's type, whatever the index.
            return AppUtils.getMetricLabel(statSelection.getStatsItemId(), RunModel.getActiveActivity()
                .getType());
          }

          @Override
          int getItemCount()
          {
            return colorOptions.size();
          }

          @Override
          void onItemSelected(int index)
          {
            // The colour changes only between notifyWillChange and notifyDidChange, and the
            // registry instance is re-set with true before the DidChange notice. The statistic
            // picker below follows the same order.
            ItemRegistry.notifyWillChange();

            statSelection.setTextColor(Colour.fromId(colorOptions.getKeyByOrder(index)));
            ItemRegistry.setInstance(ItemRegistry.getInstance(), true);

            ItemRegistry.notifyDidChange();

            // Only this row is redrawn, which rebuilds its colour icon through bindItem.
            TableView.reloadRow(getListView(), section, row);
          }

          @Override
          Integer getItemIcon(int index)
          {
            final Colour color = Colour.fromId(colorOptions.getKeyByOrder(index));
            // The icon resource depends on the colour, the current background choice and
            // SensorSource.Phone.
            return StatsItemColor.colorResIdFor(
                color,
                StopwatchSettings.isBlackBackground(),
                SensorSource.Phone);
          }

          @Override
          TextStyler getItemDetail(int index)
          {
            // The Light weight uses TextStyle.LightStat at size 24. Any other weight, Bold
            // included, uses AppUtils.textStyle(24, true).
            if (AppUtils.stopwatchStatsTextStyle == TextWeight.Light) {
              return new TextStyler(TextStyle.LightStat, 24.0F);
            }
            else if (AppUtils.stopwatchStatsTextStyle == TextWeight.Bold) {
              return AppUtils.textStyle(24.0F, true);
            }
            else {
              return AppUtils.textStyle(24.0F, true);
            }
          }
        });
        luxDialog.show();
        break;
      }
      case 0:
      {
        // The statistic picker lists statOptions, takes its title from the row's label and
        // preselects the stat's current metric id.
        final ChoiceListDialog dialog = new ChoiceListDialog(getActivityContext());
        dialog.setItems(statOptions);
        dialog.setTitle(settingsList.textAt(section, row));
        dialog.setSelected(statSelection.getStatsItemId());
        dialog.setFooterText("Stopwatch");
        dialog.setSelectionCallback(new ChoiceListDialog.SelectionCallback() {
          @Override
          void onSelected(MetricType4 statType)
          {
            ItemRegistry.notifyWillChange();

            // updateColor runs after the new metric id is stored, so it works from the newly
            // chosen stat.
            statSelection.setStatsItemId(statType);
            statSelection.updateColor();
            ItemRegistry.setInstance(ItemRegistry.getInstance(), true);

            ItemRegistry.notifyDidChange();

            // Only the statistic row is reloaded.
            TableView.reloadRow(getListView(), section, row);
          }
        });
        dialog.show();
        break;
      }
    }
  }

  @Override
  int getItemCount()
  {
    // These adapter hooks all delegate to settingsList, so the list's size, sections and row ids
    // match the rows built in loadColorOptions.
    return settingsList.sizeHint();
  }

  @Override
  int getItemType(int position)
  {
    return settingsList.countInMarker(position);
  }

  @Override
  int getSpanCount()
  {
    return settingsList.markerCount();
  }

  @Override
  int getPosition(int section, int row)
  {
    // Returns the row id (0 or 1), the same value bindItem and onItemUpdated switch on.
    return settingsList.findIdByPair(section, row);
  }

  @Override
  void onContentReady()
  {
    super.onContentReady();
    getListView().setStyle(TableView.TableStyle.Grouped);
    // Stat options load here. The rows and colours load in markStarted instead.
    loadStatOptions();
    setTitle(AppUtils.localize("SettingsStatistic"));
  }

  @Override
  void onBeforeCreate()
  {
    super.onBeforeCreate();

    // Each index getter returns -1 when its extra is missing, so the launcher must set all three
    // for the lookups below to find a pane and stat.
    final StatLaunchArgs launchParams = new StatLaunchArgs(getIntent());
    // The pane at paneIndex must be a StatisticsPane, or this cast throws ClassCastException.
    statsPane = (StatisticsPane) ItemRegistry.getInstance()
        .getPages()
        .get(launchParams.getPageIndex())
        .getPanes()
        .get(launchParams.getPaneIndex());
    // Resolved before content setup so that bindItem and both dialogs can read it.
    statSelection = statsPane.getStat(launchParams.getStatIndex());
  }

  /** Activity launch arguments */
  static final class StatLaunchArgs
      extends MeterBaseActivity.ActivityIntentExtras
  {
    // METHODS

    /**
     * Get page index
     * 
     * @return Index to page in list
     */
    int getPageIndex()
    {
      // Returns -1 when the extra was never set.
      return getIntent2().getIntExtra(prefixedKey("pageIndex"), -1);
    }

    /**
     * Get pane index
     * 
     * @return Index to pane within page
     */
    int getPaneIndex()
    {
      return getIntent2().getIntExtra(prefixedKey("paneIndex"), -1);
    }

    /**
     * Get stat index
     *
     * @return Index to item within pane
     */
    int getStatIndex()
    {
      return getIntent2().getIntExtra(prefixedKey("statIndex"), -1);
    }

    /**
     * Set page index
     * 
     * @param page Index to page in list
     */
    void setPageIndex(int page)
    {
      // Writes under the same prefixed key that getPageIndex reads, so a value set here is what
      // the launched activity gets back; the pane and stat setters pair with their getters the
      // same way.
      getIntent2().putExtra(prefixedKey("pageIndex"), page);
    }

    /**
     * Set pane index
     * 
     * @param pane Index to pane within page
     */
    void setPaneIndex(int pane)
    {
      getIntent2().putExtra(prefixedKey("paneIndex"), pane);
    }

    /**
     * Set stat index
     *
     * @param stat Index to item within pane
     */
    void setStatIndex(int stat)
    {
      getIntent2().putExtra(prefixedKey("statIndex"), stat);
    }

    // CONSTRUCTORS

    /**
     * Constructor
     */
    StatLaunchArgs()
    {
      // Targets this activity class, for building a launch Intent that the setters then fill.
      super(StopwatchSettingsPaneStatsStatActivity.class);
    }

    /**
     * Constructor
     * 
     * @param intent Intent to query for call arguments
     */
    StatLaunchArgs(Intent intent)
    {
      // Wraps an Intent the activity received, so onBeforeCreate can read the indexes from it.
      super(intent);
    }
  }
}
