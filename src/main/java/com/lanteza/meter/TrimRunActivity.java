/*
 * Lets the user choose a cut point for a stored run, using a seek bar, a time row and a distance
 * row, and draws the run on a map. onContentReady saves the run's stored end in startDistance,
 * clears it, and reads the limits. It then builds a row model with key 0 (seek bar) in one group
 * and keys 1 and 2 in a keyed group. The seek bar and the time picker call setDistance, and the
 * distance dialog calls setElapsedTime. Each of these looks up the matching other value in a data
 * series, writes the run end and stats, posts RunUpdateRunNotification, and refreshes the table
 * and map. onPauseHook commits or restores based on pendingUpdate. The map path is drawn only
 * after onMapDetached sets routeReady.
 */
package com.lanteza.meter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.google.android.material.tabs.TabLayout;

/**
 * Allows trimming a run. Presents a table with a slider and the time and
 * distance rows, and shows the current trimmed route on a map.
 */
public final class TrimRunActivity extends MeterBaseActivity {

  /**
   * Read from the intent in onContentReady; -1 when the extra is absent.
   */
  private int runId;
  private Activity2 formatter;
  private TabLayout tabLayout;
  private SortedItemList modeList;
  private MapView mapView;
  private AltitudeSeries6 runData;
  private TableView tableView;
  private EventLog rowModel;
  private boolean routeReady;
  /**
   * The run end stored before this screen cleared it; onPauseHook writes it back when nothing
   * changed, and markStarted uses it as the start position when it is valid.
   */
  private double startDistance;
  /**
   * The current cut point: it is the seek bar's progress (rounded), it is shown as a duration in
   * row 1, and it is clamped to maxDistance.
   */
  private double distance;
  /**
   * Upper bound for distance and the seek bar maximum; -1 when RunStore has no summary for the
   * run.
   */
  private double maxDistance;
  /**
   * Paired value derived from distance through a series lookup; row 2 shows it as a distance, and
   * it is clamped to maxTime.
   */
  private double elapsedTime;
  private double maxTime;
  /**
   * Offset from the run summary; it is written back only when the cut reaches the full length.
   */
  private double limitDistance;
  /**
   * Set by setDistance and setElapsedTime; it tells onPauseHook whether to commit the cut or
   * restore startDistance.
   */
  private boolean pendingUpdate;

  /**
   * Attaching forces Manual mode on the view and the global map mode and syncs the tabs. Detaching
   * marks the route ready and draws it; refreshPath does nothing before that.
   */
  private final MapView.MapEventListener mapListener = new MapView.MapEventListener() {
    @Override void onMapAttached(MapView map) {
      TrackingMode2 mode = map.getDisplayMode();
      if (mode != TrackingMode2.Manual) {
        map.setViewMode(TrackingMode2.Manual);
        MapView.setMapMode(TrackingMode2.Manual);
        updateTabSelection();
      }
    }
    @Override void onMapDetached(MapView map) {
      routeReady = true;
      updateTabSelection();
      refreshPath();
    }
  };

  /**
   * Releases the table view and drops references so the listeners cannot reach views after
   * destruction.
   */
  @Override protected void onDestroy() {
    formatter = null;
    tabLayout = null;
    modeList = null;
    mapView = null;
    if (tableView != null) {
      tableView.release();
      tableView = null;
    }
    rowModel = null;
    runData = null;
    super.onDestroy();
  }

  /**
   * Stacks the mode tabs, a map of fixed height, and the table, which takes the remaining height.
   */
  @Override View createContentView() {
    Context context = getActivityContext();
    LinearLayout layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.VERTICAL);

    tabLayout = new TabLayout(getActivityContext());
    tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
      @Override public void onTabReselected(TabLayout.Tab tab) {}
      @Override public void onTabSelected(TabLayout.Tab tab) {
        onModeTabSelected(tab.getPosition());
      }
      @Override public void onTabUnselected(TabLayout.Tab tab) {}
    });
    LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    layout.addView(tabLayout, tabParams);

    mapView = MapView.create(context);
    mapView.setStarted(false);
    mapView.setFollowEnabled(false);
    mapView.setInteractive(false);
    addLifecycleListener(mapView);
    mapView.setListener(mapListener);
    // Half of the screen height minus the bar height, passed through dpToPx; for example, y = 800
    // and a bar of 80 give dpToPx(360).
    int mapHeight = AppUtils.dpToPx((AppUtils.getScreenSize().y - AppUtils.getBarHeight()) / 2.0f);
    LinearLayout.LayoutParams mapParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, mapHeight);
    layout.addView(mapView, mapParams);

    tableView = new TableView(context);
    tableView.setStyle(TableView.TableStyle.Grouped);
    tableView.setDataSource(new TableView.TableDataSource() {
      // A new cell's type is fixed by its key only when no reuse cell is offered; text and detail
      // are rebound on every call. The seek bar's max and progress are set only at creation, and
      // updateSeekBarProgress handles them afterwards.
      @Override TableCell bindItem(int section, int row, TableCell reuse) {
        int key = rowModel.findIdByPair(section, row);
        TableCell cell;
        if (reuse != null) {
          cell = reuse;
        } else {
          switch (key) {
            case 0: {
              SeekBar bar = new SeekBar(context);
              // Progress is an int, so values are rounded; for example, maxDistance 1234.6 gives a
              // max of 1235.
              bar.setMax((int) Math.round(maxDistance));
              bar.setProgress((int) Math.round(distance));
              bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  // Only drags by the user count; setProgress calls from updateSeekBarProgress
                  // arrive with fromUser false, which keeps them from feeding back into
                  // setDistance.
                  if (fromUser) {
                    // false skips moving the bar, since it already shows this value.
                    setDistance(progress, false);
                  }
                }
                @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override public void onStopTrackingTouch(SeekBar seekBar) {}
              });
              cell = new TableCell(getActivityContext());
              cell.setContentView(bar);
              cell.setSelectionStyle(TableCell.SelectionStyle.None);
              cell.setAccessoryType(TableCell.AccessoryType.None);
              break;
            }
            case 1:
            case 2: {
              cell = new TableCell(getActivityContext());
              cell.setStyle(TableCell.CellStyle.Value1);
              cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
              cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
              break;
            }
            default: {
              cell = new TableCell(getActivityContext());
              cell.setSelectionStyle(TableCell.SelectionStyle.None);
              cell.setAccessoryType(TableCell.AccessoryType.None);
              break;
            }
          }
        }
        cell.setText(rowModel.textAt(section, row));
        switch (key) {
          case 1:
            // Row 1 shows distance formatted as a duration, and row 2 shows elapsedTime formatted
            // as a distance in the run's unit.
            cell.setDetailText(TimeFormat.formatDuration(distance, true));
            break;
          case 2:
            cell.setDetailText(AppUtils.formatDistance(formatter.getDistanceUnit(), elapsedTime, false, true, true));
            break;
          default:
            break;
        }
        return cell;
      }
      // Row 1 opens a duration picker preset to distance; row 2 opens a distance dialog with 3
      // integer and 2 decimal places, preset to elapsedTime in display units.
      @Override void onItemUpdated(int section, int row, TableCell cell) {
        int key = rowModel.findIdByPair(section, row);
        switch (key) {
          case 1: {
            DurationPickerDialog durationPicker = new DurationPickerDialog(getActivityContext());
            durationPicker.setTitle(formatter.getTypeString("%sTime"));
            durationPicker.setListener(new DurationPickerDialog.DurationListener() {
              @Override void onValueSet(DurationPickerDialog picker, boolean didSet) {
                if (didSet) {
                  double value = picker.getDuration();
                  setDistance(value, true);
                }
              }
              @Override void onShowing(DurationPickerDialog picker) {
                picker.setDuration(distance);
              }
            });
            durationPicker.show();
            break;
          }
          case 2: {
            DistanceInputDialog distanceDialog = new DistanceInputDialog(getActivityContext());
            distanceDialog.setTitle(AppUtils.localize("StatsItemDistance"));
            distanceDialog.setLeftPlaces(3);
            distanceDialog.setRightPlaces(2);
            distanceDialog.setListener(new DistanceInputDialog.ValueListener() {
              @Override void onValueSet(DistanceInputDialog picker, boolean didSet) {
                if (didSet) {
                  double displayValue = picker.getValue2();
                  // Converts the entered display value back into stored units; if one stored unit
                  // converts to 0.5 display units, an entry of 3.0 becomes 6.0.
                  double value = displayValue / AppUtils.convertDistance(formatter.getDistanceUnit(), 1.0);
                  setElapsedTime(value);
                }
              }
              @Override void onShowing(DistanceInputDialog picker) {
                double displayValue = AppUtils.convertDistance(formatter.getDistanceUnit(), elapsedTime);
                picker.setValue2(displayValue);
              }
            });
            distanceDialog.show();
            break;
          }
          default:
            break;
        }
      }
      @Override int getItemCount() {
        return rowModel.sizeHint();
      }
      @Override int getItemType(int section) {
        return rowModel.countInMarker(section);
      }
      @Override int getSpanCount() {
        return rowModel.markerCount();
      }
      @Override int getPosition(int section, int row) {
        return rowModel.findIdByPair(section, row);
      }
    });
    LinearLayout.LayoutParams tableParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
    layout.addView(tableView, tableParams);
    return layout;
  }

  @Override void onContentReady() {
    super.onContentReady();
    runId = new RunArgs(getIntent()).getRunId();
    formatter = RunStore.getActivity(runId);
    // Save values for restore
    startDistance = RunStore.getRunTimeEnd(runId);
    // Reset values for trim
    RunStore.updateRunTimeEnd(-1.0, runId);
    // The summary is read after the end has been reset to -1; a missing summary sets both limits
    // to -1.
    RunStore.DistanceSummary distanceInfo = RunStore.getRunTimes(runId);
    if (distanceInfo != null) {
      maxDistance = distanceInfo.getDistance();
      limitDistance = distanceInfo.getOffset();
    } else {
      maxDistance = -1.0;
      limitDistance = -1.0;
    }
    Double runCadence = RunStore.getLastStateTime(runId);
    if (runCadence != null) {
      maxTime = runCadence;
    } else {
      maxTime = -1.0;
    }

    runData = AltitudeSeries6.create(runId);

    // The first group holds key 0; keyed marker 0 holds keys 1 and 2 with their labels, which
    // bindItem fetches through textAt.
    rowModel = EventLog.create();
    rowModel.startMarker();
    rowModel.addKey(0);
    rowModel.startKeyedMarker(0);
    rowModel.addEntry(1, formatter.getTypeString("%sTime"));
    rowModel.addEntry(2, AppUtils.localize("StatsItemDistance"));

    setTitle(formatter.getTypeString("Trim%s"));
  }

  /**
   * Rebinds rows, path and seek bar so they match the current distance after returning to the
   * screen.
   */
  @Override void onResumeWork() {
    super.onResumeWork();
    reloadTable();
    refreshPath();
    updateSeekBarProgress();
  }

  /**
   * The mode tabs come from the sorted mode list, and the tab whose mode equals the map's current
   * mode is added selected. When a start is pending, the initial setDistance also sets
   * pendingUpdate.
   */
  @Override void markStarted() {
    super.markStarted();

    modeList = SortedItemList.create();
    modeList.addItem(TrackingMode2.TrackLocation.getValue(), AppUtils.localize("Location"));
    modeList.addItem(TrackingMode2.TrackRoute.getValue(), AppUtils.localize("Route"));
    modeList.addItem(TrackingMode2.Manual.getValue(), AppUtils.localize("ActivityZoneSetManual"));
    tabLayout.removeAllTabs();
    for (int i = 0; i < modeList.size(); i++) {
      TabLayout.Tab tab = tabLayout.newTab();
      tab.setText((CharSequence) modeList.getItemByOrder(i));
      tabLayout.addTab(tab, TrackingMode2.fromValue(modeList.getKeyByOrder(i)) ==
          mapView.getDisplayMode());
    }

    if (isStartPending()) {
      setDistance(AppUtils.isValidValue(startDistance) ? startDistance : maxDistance, true);
    }
    TableView.reloadData(tableView);
  }

  /**
   * With a change pending, a cut at or past maxDistance counts as no cut: the end is cleared and
   * the full totals are saved. Otherwise the cut end and its stats are stored. With no change, the
   * saved end is restored.
   */
  @Override void onPauseHook() {
    super.onPauseHook();
    if (pendingUpdate) {
      if (distance >= maxDistance) {
        RunStore.updateRunTimeEnd(-1.0, runId);
        RunModel.saveRunStats(maxDistance, limitDistance, maxTime, runId);
      } else {
        RunStore.updateRunTimeEnd(distance, runId);
        double asd = runData.getDistanceAt(distance);
        double el = runData.getElevationAt(asd);
        RunModel.saveRunStats(distance, el, elapsedTime, runId);
      }
      NotificationCenter.post("RunUpdateRunNotification", runId);
    } else {
      RunStore.updateRunTimeEnd(startDistance, runId);
    }
  }

  /**
   * The stored end is cleared before a series is loaded and set again afterwards, so the lookup
   * runs with no end in place.
   */
  private void setDistance(double distanceValue, boolean setToCurrent) {
    distance = distanceValue;
    if (distance > maxDistance) distance = maxDistance;
    RunStore.updateRunTimeEnd(-1.0, runId);
    // The series is picked in order of stride data, then power data, then plain run data; if the
    // chosen source is null, elapsedTime keeps its previous value.
    if (StepRunData.hasStrideData(runId)) {
      ValueSource stepData = ChartSeriesBase.create(runId);
      if (stepData != null) {
        elapsedTime = stepData.distanceOffsetAtCount(distance);
      }
    } else if (RevolutionStats.hasPowerData(runId)) {
      ValueSource measureData = MeasureSeries.forRun(runId);
      if (measureData != null) {
        elapsedTime = measureData.distanceOffsetAtCount(distance);
      }
    } else {
      ValueSource distanceData = RunDataSeries.createLoaded(runId, true);
      if (distanceData != null) {
        elapsedTime = distanceData.distanceOffsetAtCount(distance);
      }
    }
    RunStore.updateRunTimeEnd(distance, runId);
    // Elevation is read at the point runData maps the cut to and saved with the stats.
    double asd = runData.getDistanceAt(distance);
    double el = runData.getElevationAt(asd);
    RunModel.saveRunStats(distance, el, elapsedTime, runId);
    NotificationCenter.post("RunUpdateRunNotification", runId);
    reloadTable();
    refreshPath();
    // The seek bar is left alone when it was the source of the change.
    if (setToCurrent) {
      updateSeekBarProgress();
    }
    pendingUpdate = true;
  }

  /**
   * Does the same work as setDistance in reverse, deriving distance from the clamped elapsedTime,
   * and always moves the seek bar because the change came from the dialog.
   */
  private void setElapsedTime(double timeValue) {
    elapsedTime = timeValue;
    if (elapsedTime > maxTime) elapsedTime = maxTime;
    RunStore.updateRunTimeEnd(-1.0, runId);
    if (StepRunData.hasStrideData(runId)) {
      ValueSource stepData = ChartSeriesBase.create(runId);
      if (stepData != null) {
        distance = stepData.countAtDistance(elapsedTime);
      }
    } else if (RevolutionStats.hasPowerData(runId)) {
      ValueSource measureData = MeasureSeries.forRun(runId);
      if (measureData != null) {
        distance = measureData.countAtDistance(elapsedTime);
      }
    } else {
      ValueSource distanceData = RunDataSeries.createLoaded(runId, true);
      if (distanceData != null) {
        distance = distanceData.countAtDistance(elapsedTime);
      }
    }
    RunStore.updateRunTimeEnd(distance, runId);
    double asd = runData.getDistanceAt(distance);
    double el = runData.getElevationAt(asd);
    RunModel.saveRunStats(distance, el, elapsedTime, runId);
    NotificationCenter.post("RunUpdateRunNotification", runId);
    reloadTable();
    refreshPath();
    updateSeekBarProgress();
    pendingUpdate = true;
  }

  /**
   * Acts only when the mode differs, so a tab selected from code by updateTabSelection does not
   * redraw the path a second time.
   */
  private void onModeTabSelected(int index) {
    TrackingMode2 mode = TrackingMode2.fromValue(modeList.getKeyByOrder(index));
    if (mapView != null && mapView.getDisplayMode() != mode) {
      mapView.setViewMode(mode);
      refreshPath();
    }
  }

  /**
   * The current path is both set and added to the overlay. An official route path is added when
   * the run's route resolves to a valid run. Each path is enabled only when its average speed is
   * below 25.0.
   */
  private void refreshPath() {
    if (routeReady) {
      RunDataSeries chart = ZoneSeries.tryCreate(runId);
      if (chart != null) {
        ItemRow path = ChartPaths.createCurrentPath(chart, "TrimRunActivity current path");
        path.setEnabled(chart.getData().getAverageSpeed() < 25.0);
        ChartPaths combo = new ChartPaths();
        combo.setPath(path);
        combo.addPath(path);
        MapUpdateController.addCourseMarkers(runId, combo, false);
        int routeId = RunStore.getRouteIdForRun(runId);
        if (Route.isRealRouteId(routeId)) {
          int officialId = Route.resolveOfficialRunId(routeId);
          if (RunStore.isValidRunId(officialId)) {
            RunDataSeries officialChart = ZoneSeries.tryCreate(officialId);
            if (officialChart != null) {
              ItemRow officialPath = ChartPaths.createOfficialPath(officialChart, "TrimRunActivity official path");
              officialPath.setEnabled(officialChart.getData().getAverageSpeed() < 25.0);
              combo.addPath(officialPath);
            }
          }
        }
        // TrackRoute fits the view to all paths. Location and heading modes centre on the last
        // chart point, framing a region around it when the product of the default region's centre
        // coordinates exceeds 9E8. An empty chart, or any other mode, only shows the overlay info.
        if (mapView.getDisplayMode() == TrackingMode2.TrackRoute) {
          Frame region = combo.viewBounds(true);
          mapView.showOverlayForRegion(region, combo);
        } else if (mapView.getDisplayMode() == TrackingMode2.TrackLocation || mapView.getDisplayMode() == TrackingMode2.TrackHeading) {
          int size = chart.size2();
          if (size > 0) {
            final int lastIndex = size - 1;
            final FloatVector2 position = FloatVector2.fromDoubles(chart.getLongitude(lastIndex), chart.getLatitude(lastIndex));
            final LayoutUtil.CenterPoint area = new LayoutUtil.CenterPoint();
            LayoutUtil.computeCenter(mapView.getDefaultRegion(), area);
            if (area.getCenterX() * area.getCenterY() > 9E8) {
              Frame region = LayoutUtil.frameAt(position, false);
              mapView.showOverlayForRegion(region, combo);
            } else {
              mapView.showOverlay(position, combo);
            }
          } else {
            mapView.showOverlayInfo(combo);
          }
        } else {
          mapView.showOverlayInfo(combo);
        }
      }
    }
  }

  /**
   * Reloads only the section of keyed marker 0 (the time and distance rows), so the seek bar cell
   * is not rebuilt while it is being dragged.
   */
  private void reloadTable() {
    int section = rowModel.markerOrdinal(0);
    TableView.reloadSection(tableView, section);
  }

  /**
   * Does nothing when the seek bar cell is not currently bound; the row is located by its key
   * through positionById.
   */
  private void updateSeekBarProgress() {
    PackedPair refValue = rowModel.positionById(0);
    if (refValue != null) {
      TableCell cell = TableView.cellAt(tableView, refValue.second(), refValue.first());
      if (cell != null) {
        ProgressBar bar = (SeekBar) cell.getContentView();
        if (bar != null) {
          bar.setProgress((int) Math.round(distance));
        }
      }
    }
  }

  /**
   * Selecting the tab fires onModeTabSelected, which returns early because the map already has
   * that mode.
   */
  private void updateTabSelection() {
    if (mapView != null) {
      int tabIndex = modeList.getOrderByKey(mapView.getDisplayMode().getValue());
      TabLayout.Tab tabRef = tabLayout.getTabAt(tabIndex);
      if (tabRef != null) {
        tabRef.select();
      }
    }
  }

  /**
   * Intent extras for this screen; the run id is stored under a prefixed "runID" key, with -1
   * meaning absent.
   */
  static final class RunArgs extends ActivityIntentExtras {
    RunArgs() {
      super(TrimRunActivity.class);
    }
    RunArgs(Intent source) {
      super(source);
    }

    private int getRunId() {
      return intent().getIntExtra(prefixedKey("runID"), -1);
    }
    void setRunId(int value) {
      intent().putExtra(prefixedKey("runID"), value);
    }
  }
}
