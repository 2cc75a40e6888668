/*
 * Shows one workout record as a grouped table and lets the user view, edit, export, share or
 * delete it, or enter a new workout by hand. onContentReady reads the launch arguments through
 * RunIntentBuilder: a non-negative run index selects an existing run from a list of run IDs,
 * otherwise a blank run is prefilled from the chosen route. Two EventLog row models drive the
 * table: infoRowModel always holds the detail rows from buildDetailRows, while rowModel holds
 * either those same rows (edit mode) or the action menu from buildViewMenu (view mode). Row
 * actions go through onItemUpdated, which dispatches on the row kind to pickers and dialogs; an
 * accepted edit updates a field, records its bit through markFieldChanged, and for an existing run
 * rewrites the stored row with saveRun, whereas a new run skips saveRun and is stored by
 * persistRun when Save is tapped.
 */
package com.lanteza.meter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * The fields below are shared by every handler in the class: the edit handlers in onItemUpdated
 * write them, saveRun, persistRun and saveRunMetrics copy them to the store, loadRunData fills
 * them from the store, and bindRowCell and formatRowValue read them back for display. A new
 * editable value therefore has to be added in each of those places, together with a row kind in
 * buildDetailRows and, if it is hand-entered, its own edit bit.
 */
public final class RunInfoActivity extends AbstractListFragment {
    /**
     * Height of the map row, 300 dp converted to pixels once when the class loads.
     * MapCell.ensureMap uses it as the fixed height of the map view, so the map row does not grow
     * with its content.
     */
    private static final int MAP_CELL_HEIGHT = AppUtils.dpToPx(300.0F);
    /**
     * Height of one graph slot, 150 dp in pixels. GraphsCell.ensurePanel multiplies it by the
     * number of entries in graphMetrics, so a run with three graphs gets a panel three times this
     * height.
     */
    private static final int GRAPH_CELL_HEIGHT = AppUtils.dpToPx(150.0F);

    /**
     * IDs of the runs the user can page through with Previous and Next; runIndex points into this
     * list. It stays null for a new run, which is why onCreateOptionsMenu treats a null list as
     * zero runs and shows no paging items.
     */
    private ArrayList<Integer> runIds;
    /**
     * Graph kinds that have data for the current run, rebuilt by refreshRunView. hasGraphs, the
     * GraphsCell slot count and the graph row height all come from this list, so it must be filled
     * before buildViewMenu runs.
     */
    private ArrayList<MetricGraphType> graphMetrics;
    /**
     * Detail rows built by buildDetailRows. In view mode the table draws rowModel instead, but the
     * summary row (kind 0) still lists the first section of this model through formatRowValue.
     */
    private EventLog infoRowModel;
    /**
     * The model the table actually draws. Every data-source override, bindItem, onItemUpdated and
     * the cell lookups by kind (getCell(12), getCell(13)) read row kinds from this model, so it
     * has to be rebuilt whenever isEditing or the run changes.
     */
    private EventLog rowModel;

    /**
     * Progress dialog shown while an export file is generated. The format menus in onItemUpdated
     * create it and start the export from its onReady callback; the export method then releases it
     * and sets the field back to null.
     */
    private AppAlertDialog2 progressDialog;
    /**
     * Date-and-time formatter created in setupNotifications with DateFormat style constants 2
     * (MEDIUM date) and 3 (SHORT time). Its time zone is set to the run's zone before use, since
     * the same instance formats every date row.
     */
    private DateFormat dateFormat;

    /**
     * One listener shared by the three map-setting notifications and, after the workout explorer
     * row is used, by UploadSucceededNotification. onDestroy unsubscribes it from everything
     * before dropping it.
     */
    private ValueSink mapVendorListener;

    /**
     * Weather for the run. It may be an empty WeatherData: hasWeather treats an empty object as no
     * weather, while the weather row (kind 11) and the upgrade check in onItemUpdated only test
     * for null.
     */
    private WeatherData weather;
    private String routeName;
    private String notes;
    private String pathname;
    /**
     * Start of the run. It is shown and picked in timeZone, and saveRun stores it with
     * bindUtcDate.
     */
    private TimePoint startDate;
    private TimeZone timeZone;

    /**
     * Core totals that saveRun writes with its single UPDATE; the integer metrics further down go
     * through saveRunMetrics instead.
     */
    private double distance;
    private double ascent;
    private double descent;
    private double calories;
    private double movingTime;
    private double stoppedTime;
    private double fastestSpeed;
    /**
     * fastestSpeed and fastestPace are kept as a pair: editing either one derives the other with
     * AppUtils.speedToPace, and loadRunData sets both to -1.0 when the store has no fastest
     * values.
     */
    private double fastestPace;
    /**
     * powerOutput is edited in thousands on row 45 but held and stored as the whole value;
     * loadPowerOutput fills it from cached stats when it is still zero.
     */
    private double powerOutput;
    private double powerIntensity;

    /**
     * routeId is -2 when the intent gives no route (the RunIntentBuilder default) and is also a
     * placeholder for an existing run until loadRunData reads the stored route.
     */
    private int routeId;
    private int activityId;
    private int competitorId;
    /**
     * runId is -1 while a new run is entered; persistRun creates the stored run under the ID
     * returned by RunStore.addRun without changing this field.
     */
    private int runId;
    private int runIndex;
    /**
     * Edit bits of a new run, kept in memory because no stored run exists yet. An existing run
     * keeps its bits in the store, and getRunFlags, markFieldChanged and clearChangedField choose
     * between the two.
     */
    private int changedFlags;
    private int steps;
    private int maxStepCadence;
    private int avgHeartRate;
    private int maxHeartRate;
    private int avgWheelRpm;
    private int maxWheelRpm;
    private int avgCycleCadence;
    private int maxCycleCadence;
    private int avgPower;
    private int maxPower;
    private int adjustedPower;
    private int avgPowerBalance;
    private int powerScore;
    private int peakPower20Sec;
    private int peakPower1Min;
    private int peakPower5Min;
    private int peakPower10Min;
    private int peakPower20Min;
    private int peakPower1Hr;
    /**
     * bikeId and shoesId use 0 for none; the picker results treat -2 as nothing chosen and leave
     * these fields unchanged.
     */
    private int bikeId;
    private int shoesId;

    /**
     * Feature availability read once in setupNotifications, which only onContentReady calls. Row
     * styling, menus and tap handlers all check these copies rather than FeatureGate directly.
     */
    private boolean competitorsEnabled;
    private boolean bikesEnabled;
    private boolean shoesEnabled;
    private boolean stopDetectionEnabled;
    private boolean workoutExplorerEnabled;
    private boolean exportEnabled;
    private boolean shareEnabled;
    private boolean calendarSyncEnabled;
    private boolean weatherEnabled;
    private boolean rflktEnabled;
    private boolean stravaEnabled;
    private boolean healthEnabled;
    private boolean trimRunEnabled;

    /**
     * Set by setRunId from RunStore.isPathOnly. Such runs get a fixed six-row detail list, no
     * weather section and different Duplicate wording.
     */
    private boolean isReadOnlyRun;
    /**
     * True while the user enters a new run. It decides whether edits are saved at once (existing
     * run) or held until Save, and it also changes Back, Home and the options menu.
     */
    private boolean isNewRun;
    /**
     * Chooses which model rowModel holds, and makes buildDetailRows include metric rows whose
     * value is still zero so they can be filled in.
     */
    private boolean isEditing;
    private boolean caloriesUseElevation;
    private boolean useIndoors;
    /**
     * Set after the trim screen is launched; the next refreshRunView reloads the run from the
     * store and clears it.
     */
    private boolean needsReload;

    /**
     * Reports the larger sizeHint of the two models, so the figure covers infoRowModel as well as
     * the rows on screen, which can be the shorter view menu.
     */
    @Override
    int getItemCount() {
        return Math.max(rowModel.sizeHint(), infoRowModel.sizeHint());
    }

    /**
     * Row count of one section: countInMarker returns the rows the model holds for that
     * startMarker group of rowModel.
     */
    @Override
    int getItemType(int section) {
        return rowModel.countInMarker(section);
    }

    /**
     * Section count of the table, one for each startMarker call in rowModel.
     */
    @Override
    int getSpanCount() {
        return rowModel.markerCount();
    }

    /**
     * Maps a table position to its row kind; all per-row behaviour in this class is chosen by that
     * kind.
     */
    @Override
    int getPosition(int section, int row) {
        return rowModel.getKind(section, row);
    }

    /**
     * Rows that only show computed or locked values refuse selection; isDetailRow lists them.
     */
    @Override
    boolean canSelectItem(int section, int row) {
        return !isDetailRow(rowModel.getKind(section, row));
    }

    /**
     * Creates or refreshes a row. A new cell gets its style and its fixed parts (title, accessory,
     * content view) from configureRowCell only once; bindRowCell then fills in the current values
     * on every call. For example kind 27 (distance) is one of the value kinds 20 to 65 and gets
     * the Value2 style, kinds 4 and 5 and 8 get Subtitle, and kind 6 gets Value1.
     */
    @Override
    TableCell bindItem(int section, int row, TableCell cell) {
        int kind = rowModel.getKind(section, row);
        if (cell == null) {
            cell = new TableCell(getActivityContext());
            if (formatRowKind(kind)) {
                cell.setStyle(TableCell.CellStyle.Value2);
            } else if (kind == 4 || kind == 5) {
                cell.setStyle(TableCell.CellStyle.Subtitle);
            } else if (kind == 6) {
                cell.setStyle(TableCell.CellStyle.Value1);
            } else if (kind == 8) {
                cell.setStyle(TableCell.CellStyle.Subtitle);
            }
            configureRowCell(cell, section, row);
        }
        bindRowCell(cell, section, row);
        return cell;
    }

    /**
     * Reads the launch arguments and sets up either an existing run or a blank one.
     * setupNotifications has to run first because it sets the feature flags (weatherEnabled is
     * read further down) and creates dateFormat, which the date rows use.
     */
    @Override
    void onContentReady() {
        super.onContentReady();
        getListView().setStyle(TableView.TableStyle.Grouped);
        setupNotifications();
        RunIntentBuilder builder = new RunIntentBuilder(getIntent());
        runIndex = builder.getRunIndex();
        isEditing = builder.isEditing();
        // A non-negative run index means an existing run. setRunId loads every field from the
        // store, so the -2 route placeholder is replaced straight away. The row models are not
        // built on this path; refreshRunView builds them when markStarted runs.
        if (runIndex >= 0) {
            isNewRun = false;
            routeId = -2;
            runIds = builder.getRunIds();
            setRunId(runIds.get(runIndex));
            return;
        }
        // New run path: nothing exists in the store yet, so all edits stay in fields and edit bits
        // until persistRun.
        isNewRun = true;
        runId = -1;
        isReadOnlyRun = false;
        int requestedRouteId = builder.getRouteId();
        // Uses the route from the intent when Route.isValidRouteId accepts it, otherwise the
        // globally selected route; RunIntentBuilder returns -2 when no route was passed. The route
        // name stays null when neither route is valid.
        int resolvedRouteId = Route.isValidRouteId(requestedRouteId) ? requestedRouteId : Route.getSelectedRouteId();
        routeId = resolvedRouteId;
        routeName = Route.isValidRouteId(resolvedRouteId) ? Route.getRouteName(routeId) : null;
        int activityValue = builder.getActivityId();
        // An activity ID of 0 means none was passed. The route's default activity is used instead,
        // but if that activity is used as a plan activity it is replaced by
        // Activity2.findDefault(); when no default exists the route's activity is kept.
        if (activityValue == 0) {
            activityValue = Route.getDefaultActivityId(routeId);
            Activity2 activityInfo = Activity2.getById(activityValue);
            if (activityInfo != null && activityInfo.isUsedAsPlanActivity()) {
                Activity2 fallback = Activity2.findDefault();
                if (fallback != null) {
                    activityValue = fallback.getActivityId();
                }
            }
        }
        activityId = activityValue;
        competitorId = 0;
        TimePoint requestedDate = builder.getDate();
        // A missing date means now and a missing time zone means the device default, so the
        // start-time row always has a value to show.
        startDate = requestedDate != null ? requestedDate : TimePoint.now();
        TimeZone requestedZone = builder.getTimeZone();
        timeZone = requestedZone != null ? requestedZone : TimeZone.getDefault();
        bikeId = 0;
        shoesId = 0;
        useIndoors = false;
        notes = "";
        pathname = "";
        // A weather object is needed whenever the weather row or the temperature row can edit it;
        // shouldShowTemperature is true only when weatherEnabled is false and rflktEnabled is
        // true.
        if (weatherEnabled || shouldShowTemperature()) {
            weather = new WeatherData();
        }
        // changedFlags has to be zero before loadRouteTotals, which reads it through getRunFlags
        // to decide which totals it may overwrite; with no bits set it prefills distance, ascent
        // and descent.
        changedFlags = 0;
        loadRouteTotals(requestedRouteId);
        // A new run opens straight in edit mode without animation; setEditMode builds both row
        // models, reloads the table and refreshes the menu.
        setEditMode(true, false);
        AppUtils.setKeepScreenOn(this, false);
        AppUtils.setNavigationVisible(this, false);
        AppUtils.setStatusBarVisible(this, false);
    }

    /**
     * Handles results from the screens launched by onItemUpdated. Each request code equals the row
     * kind that launched it: 22 route, 24 activity, 55 competitor, 56 bike, 57 shoes. Any result
     * other than RESULT_OK changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 22: {
                int selectedRouteId = new SelectRouteActivity.SelectedRouteArgs(data).getSelectedRouteID();
                // A route is taken only if it is selectable and differs from the current one. For
                // a new run the totals are refilled from the new route's official run, respecting
                // hand-entered fields; for an existing run only the route column is written, then
                // the calendar event is synced and listeners are told.
                if (Route.isRouteSelectable(selectedRouteId) && selectedRouteId != routeId) {
                    routeId = selectedRouteId;
                    if (isNewRun) {
                        loadRouteTotals(selectedRouteId);
                    } else {
                        RunStore.updateRouteId(selectedRouteId, runId);
                        syncRunToCloud();
                        NotificationCenter.post("RunUpdateRunNotification", runId);
                    }
                    // The cached route name is refreshed on both paths so the route row and the
                    // summary show the new name the next time they bind.
                    routeName = Route.getRouteName(routeId);
                }
                break;
            }
            case 24: {
                // For an existing run saveRun writes the new activityID together with every other
                // core column.
                activityId = new ActivitiesActivity.ActivityAssignmentExtras(data).getAssignActivityID();
                if (!isNewRun) {
                    saveRun();
                }
                NotificationCenter.post("RunUpdateRunNotification", runId);
                // Re-reads the activity as the store reports it. If it differs from the one just
                // chosen, the stored one wins, calories are re-estimated for that activity, and
                // the calendar event and listeners are updated again.
                if (RunStore.isValidRunId(runId) && !isNewRun) {
                    Activity2 activityInfo = RunStore.getActivity(runId);
                    if (activityId != activityInfo.getActivityId()) {
                        activityId = activityInfo.getActivityId();
                        updateCalories();
                        syncRunToCloud();
                        NotificationCenter.post("RunUpdateRunNotification", runId);
                    }
                }
                break;
            }
            case 55: {
                int selectedCompetitorId = new CompetitorsActivity.CompetitorSelectionResult(data).getSelectedCompetitorId();
                // -1 means no competitor was picked. For a new run the ID is kept in the field and
                // written by persistRun.
                if (selectedCompetitorId != -1 && selectedCompetitorId != competitorId) {
                    competitorId = selectedCompetitorId;
                    if (!isNewRun) {
                        RunStore.updateCompetitorId(selectedCompetitorId, runId);
                        NotificationCenter.post("RunUpdateRunNotification", runId);
                    }
                }
                break;
            }
            case 56: {
                int selectedBikeId = new BikesListActivity.BikeSelectionExtras(data).getSelectedBikeId();
                // -2 means no bike was chosen. For an existing run only the BikeID field is
                // written: RunUpdate.fromProperty names that single field, and writeFieldUpdates
                // copies it from the temporary RunStore that carries the value.
                if (selectedBikeId != -2 && selectedBikeId != bikeId) {
                    bikeId = selectedBikeId;
                    if (!isNewRun) {
                        RunUpdate update = RunUpdate.fromProperty(RunField.BikeID);
                        RunStore run = new RunStore();
                        run.setBikeId(bikeId);
                        run.writeFieldUpdates(runId, update);
                        NotificationCenter.post("RunUpdateRunNotification", runId);
                    }
                }
                break;
            }
            case 57: {
                int selectedShoesId = new ShoesListActivity.ShoesListWriter(data).getSelectedShoesId();
                // Same rule as the bike result, writing only the ShoesID field.
                if (selectedShoesId != -2 && selectedShoesId != shoesId) {
                    shoesId = selectedShoesId;
                    if (!isNewRun) {
                        RunUpdate update = RunUpdate.fromProperty(RunField.ShoesID);
                        RunStore run = new RunStore();
                        run.setShoesId(shoesId);
                        run.writeFieldUpdates(runId, update);
                        NotificationCenter.post("RunUpdateRunNotification", runId);
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * While a new run is entered, Back is ignored, so the only ways out are Cancel and Save in the
     * options menu; onHomeSelected follows the same rule.
     */
    @Override
    public void onBackPressed() {
        if (!isNewRun) {
            super.onBackPressed();
        }
    }

    /**
     * Builds one of three menus: Cancel and Save for a new run, Done while an existing run is
     * edited, and otherwise Previous, Edit and Next for paging through runIds.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (isNewRun) {
            // Cancel closes the screen without calling persistRun, so a run entered by hand is
            // discarded.
            MenuItem cancelItem = menu.add(AppUtils.localize("Cancel"));
            cancelItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            cancelItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    RunInfoActivity.this.closeActivity();
                    return true;
                }
            });

            // Save creates the stored run from the fields and edit bits, then closes the screen.
            MenuItem saveItem = menu.add(AppUtils.localize("Save"));
            saveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            saveItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    RunInfoActivity.this.persistRun();
                    RunInfoActivity.this.finish();
                    return true;
                }
            });
            return true;
        }

        if (isEditing) {
            // Done only leaves edit mode; each edit of an existing run was already saved when it
            // was accepted.
            MenuItem doneItem = menu.add(AppUtils.localize("Done"));
            doneItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            doneItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    RunInfoActivity.this.setEditMode(false, true);
                    return true;
                }
            });
            return true;
        }

        // With three run IDs, runIndex 0 shows Previous but not Next, runIndex 2 shows Next but
        // not Previous, and runIndex 1 shows both. Previous calls showNextRun, which raises the
        // index, and Next calls showPreviousRun, which lowers it, matching these guards.
        int runCount = runIds != null ? runIds.size() : 0;
        if (runCount > 1 && runIndex != runCount - 1) {
            MenuItem prevItem = menu.add(AppUtils.localize("Previous"));
            prevItem.setIcon(AppUtils.loadIcon("run_prev.png", Colors.whiteColor));
            prevItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            prevItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    RunInfoActivity.this.showNextRun();
                    return true;
                }
            });
        }

        // Edit switches the existing run to edit mode with animation.
        MenuItem editItem = menu.add(AppUtils.localize("Edit"));
        editItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        editItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                RunInfoActivity.this.setEditMode(true, true);
                return true;
            }
        });

        if (runCount > 1 && runIndex != 0) {
            MenuItem nextItem = menu.add(AppUtils.localize("Next"));
            nextItem.setIcon(AppUtils.loadIcon("run_next.png", Colors.whiteColor));
            nextItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            nextItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    RunInfoActivity.this.showPreviousRun();
                    return true;
                }
            });
        }
        return true;
    }

    /**
     * Unsubscribes the shared listener from every notification before dropping it, cancels any
     * open progress dialog, and clears the row models and cached run values before the superclass
     * tears the screen down.
     */
    @Override
    protected void onDestroy() {
        if (mapVendorListener != null) {
            NotificationCenter.unsubscribeAll(mapVendorListener);
            mapVendorListener = null;
        }
        runIds = null;
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }
        rowModel = null;
        infoRowModel = null;
        graphMetrics = null;
        routeName = null;
        startDate = null;
        timeZone = null;
        notes = null;
        pathname = null;
        weather = null;
        dateFormat = null;
        super.onDestroy();
    }

    /**
     * Rebuilds the title, graph list and both row models, then refreshes the menu; for an existing
     * run this is where the row models are first built.
     */
    @Override
    void markStarted() {
        super.markStarted();
        refreshRunView();
        refreshOptionsMenu();
    }

    /**
     * Same rule as onBackPressed: Home is ignored while a new run is entered.
     */
    @Override
    void onHomeSelected() {
        if (!isNewRun) {
            super.onHomeSelected();
        }
    }

    /**
     * Handles an action on a row, chosen by its row kind. Kinds below 20 come from the view menu
     * (plus 14 from the delete section), kinds 20 and above are detail rows; each editable kind
     * opens a picker whose accepted value updates a field, marks its edit bit and, for an existing
     * run, calls saveRun.
     */
    @Override
    void onItemUpdated(int section, int row, TableCell cell) {
        int rowKind = rowModel.getKind(section, row);
        switch (rowKind) {
            case 0:
            case 12:
            case 13: {
                // The summary, map and graphs rows open review mode in another tab. Review is
                // refused while RunModel reports a state other than Ready or Review; then only an
                // alert with an OK button is shown.
                RunState runState = RunModel.getRunState();
                boolean reviewBusy = runState != RunState.Ready && runState != RunState.Review;
                ActivityTypeInfo runStrings = RunStore.getUnits(runId);
                String title;
                String message;
                if (rowKind == 0) {
                    title = runStrings.localizeFormat("ReviewRunFor%sTitle");
                    message = reviewBusy ? runStrings.localizeFormat("CantReviewRunFor%sMessage") : runStrings.localizeFormat("ReviewRunFor%sMessage");
                } else if (rowKind == 12) {
                    title = AppUtils.localize("ReviewMapTitle");
                    message = reviewBusy ? AppUtils.localize("CantReviewMapMessage") : runStrings.localizeFormat("ReviewMapFor%sMessage");
                } else {
                    title = AppUtils.localize("ReviewGraphsTitle");
                    message = reviewBusy ? AppUtils.localize("CantReviewGraphsMessage") : runStrings.localizeFormat("ReviewGraphsFor%sMessage");
                }
                if (reviewBusy) {
                    AppAlertDialog alert = new AppAlertDialog(getActivityContext());
                    alert.setTitle(title);
                    alert.setMessage(message);
                    alert.setPositiveLabel(AppUtils.localize("OK"));
                    alert.show();
                } else {
                    AppAlertDialog alert = new AppAlertDialog(getActivityContext());
                    alert.setTitle(title);
                    alert.setMessage(message);
                    alert.setNegativeLabel(AppUtils.localize("Cancel"));
                    alert.setPositiveLabel(AppUtils.localize("OK"));
                    alert.setListener(new AppAlertDialog.AlertDialogListener() {
                        @Override
                        void onPositive() {
                            // On confirmation the run is loaded for review before the tab opens:
                            // kind 0 goes to the stopwatch tab, 12 to the map tab and 13 to the
                            // graphs tab.
                            Section destinationSection = rowKind == 0
                                    ? Section.Stopwatch
                                    : (rowKind == 12 ? Section.Map : Section.Graphs);
                            RunModel.modelReview(runId);
                            MeterApplication.openTab(destinationSection, RunInfoActivity.this, true);
                        }
                    });
                    alert.show();
                }
                return;
            }
            case 1: {
                // Share, Email and Open In all require the export feature and do nothing while
                // AppUtils reports a share in progress.
                if (!exportEnabled) {
                    showUpgradePrompt(Feature.Export, getActivityContext());
                    return;
                }
                if (AppUtils.isSharingBusy()) {
                    return;
                }
                PopupMenuHelper menu = new PopupMenuHelper(getActivityContext(), cell);
                // Builds the format menu; each item's code is an ExportFormat code that fromCode
                // decodes in the listener. The FIT items appear only when stravaEnabled is set,
                // and the location exports only for tier 1 or tier 2 with at least one stored
                // location blob for this run.
                Activity2 activityInfo = Activity2.getById(activityId);
                String mapLinkLabel = AppUtils.describeMetric(MetricType4.MapLink, activityInfo.getType());
                menu.addItem(ExportFormat.RunURL.getCode(), mapLinkLabel);
                menu.addItem(ExportFormat.GPXFile.getCode(), AppUtils.localize("GPXFileAttachment"));
                menu.addItem(ExportFormat.GPXURL.getCode(), AppUtils.localize("GPXFileURL"));
                menu.addItem(ExportFormat.KMLFile.getCode(), AppUtils.localize("KMLFileAttachment"));
                menu.addItem(ExportFormat.KMLURL.getCode(), AppUtils.localize("KMLFileURL"));
                menu.addItem(ExportFormat.CSVFile.getCode(), AppUtils.localize("CSVFileAttachment"));
                menu.addItem(ExportFormat.CSVURL.getCode(), AppUtils.localize("CSVFileURL"));
                menu.addItem(ExportFormat.TCXFile.getCode(), AppUtils.localize("TCXFileAttachment"));
                menu.addItem(ExportFormat.TCXURL.getCode(), AppUtils.localize("TCXFileURL"));
                if (stravaEnabled) {
                    menu.addItem(ExportFormat.FITFile.getCode(), AppUtils.localize("FITFileAttachment"));
                    menu.addItem(ExportFormat.FITURL.getCode(), AppUtils.localize("FITFileURL"));
                }
                if ((AppUtils.isTierEnabled(1) || AppUtils.isTierEnabled(2)) && LocationBlobs.countForRun(runId) > 0) {
                    menu.addItem(ExportFormat.LocationsCSVFile.getCode(), AppUtils.localize("CSVLocationsAttachment"));
                    menu.addItem(ExportFormat.LocationsCSVURL.getCode(), AppUtils.localize("CSVLocationsURL"));
                    menu.addItem(ExportFormat.LocationsGPXFile.getCode(), AppUtils.localize("GPXLocationsAttachment"));
                    menu.addItem(ExportFormat.LocationsGPXURL.getCode(), AppUtils.localize("GPXLocationsURL"));
                }
                menu.addOption(ExportFormat.None.getCode(), AppUtils.localize("Cancel"));
                menu.setListener(new PopupMenuHelper.ItemSelectionListener() {
                    @Override
                    void onItemSelected(PopupMenuHelper popup, int menuItemCode) {
                        // Cancel maps to ExportFormat.None and does nothing. Any other choice
                        // stores a new progress dialog in progressDialog and shows it; its onReady
                        // callback runs the export, which releases the dialog and clears the field
                        // when done.
                        ExportFormat exportFormat = ExportFormat.fromCode(menuItemCode);
                        if (exportFormat == ExportFormat.None) {
                            return;
                        }
                        ActivityTypeInfo selectedStrings = Activity2.getById(activityId).getType();
                        progressDialog = new AppAlertDialog2(getActivityContext());
                        progressDialog.setTitle(selectedStrings.localizeFormat("Generating%sData"));
                        progressDialog.setCallback(new AppAlertDialog2.ProgressCallback() {
                            @Override
                            void onReady() {
                                shareRunData(exportFormat);
                            }
                        });
                        progressDialog.show();
                    }
                });
                menu.show();
                return;
            }
            // Email offers the same formats as Share, but the chosen format goes to emailRunData.
            case 2: {
                if (!exportEnabled) {
                    showUpgradePrompt(Feature.Export, getActivityContext());
                    return;
                }
                if (AppUtils.isSharingBusy()) {
                    return;
                }
                PopupMenuHelper optionsMenu = new PopupMenuHelper(getActivityContext(), cell);
                Activity2 activityInfo = Activity2.getById(activityId);
                String mapLinkLabel = AppUtils.describeMetric(MetricType4.MapLink, activityInfo.getType());
                optionsMenu.addItem(ExportFormat.RunURL.getCode(), mapLinkLabel);
                optionsMenu.addItem(ExportFormat.GPXFile.getCode(), AppUtils.localize("GPXFileAttachment"));
                optionsMenu.addItem(ExportFormat.GPXURL.getCode(), AppUtils.localize("GPXFileURL"));
                optionsMenu.addItem(ExportFormat.KMLFile.getCode(), AppUtils.localize("KMLFileAttachment"));
                optionsMenu.addItem(ExportFormat.KMLURL.getCode(), AppUtils.localize("KMLFileURL"));
                optionsMenu.addItem(ExportFormat.CSVFile.getCode(), AppUtils.localize("CSVFileAttachment"));
                optionsMenu.addItem(ExportFormat.CSVURL.getCode(), AppUtils.localize("CSVFileURL"));
                optionsMenu.addItem(ExportFormat.TCXFile.getCode(), AppUtils.localize("TCXFileAttachment"));
                optionsMenu.addItem(ExportFormat.TCXURL.getCode(), AppUtils.localize("TCXFileURL"));
                if (stravaEnabled) {
                    optionsMenu.addItem(ExportFormat.FITFile.getCode(), AppUtils.localize("FITFileAttachment"));
                    optionsMenu.addItem(ExportFormat.FITURL.getCode(), AppUtils.localize("FITFileURL"));
                }
                if ((AppUtils.isTierEnabled(1) || AppUtils.isTierEnabled(2)) && LocationBlobs.countForRun(runId) > 0) {
                    optionsMenu.addItem(ExportFormat.LocationsCSVFile.getCode(), AppUtils.localize("CSVLocationsAttachment"));
                    optionsMenu.addItem(ExportFormat.LocationsCSVURL.getCode(), AppUtils.localize("CSVLocationsURL"));
                    optionsMenu.addItem(ExportFormat.LocationsGPXFile.getCode(), AppUtils.localize("GPXLocationsAttachment"));
                    optionsMenu.addItem(ExportFormat.LocationsGPXURL.getCode(), AppUtils.localize("GPXLocationsURL"));
                }
                optionsMenu.addOption(ExportFormat.None.getCode(), AppUtils.localize("Cancel"));
                optionsMenu.setListener(new PopupMenuHelper.ItemSelectionListener() {
                    @Override
                    void onItemSelected(PopupMenuHelper popup, int menuItemCode) {
                        ExportFormat exportFormat = ExportFormat.fromCode(menuItemCode);
                        if (exportFormat == ExportFormat.None) {
                            return;
                        }
                        ActivityTypeInfo selectedStrings = Activity2.getById(activityId).getType();
                        progressDialog = new AppAlertDialog2(getActivityContext());
                        progressDialog.setTitle(selectedStrings.localizeFormat("Generating%sData"));
                        progressDialog.setCallback(new AppAlertDialog2.ProgressCallback() {
                            @Override
                            void onReady() {
                                emailRunData(exportFormat);
                            }
                        });
                        progressDialog.show();
                    }
                });
                optionsMenu.show();
                return;
            }
            // Open In offers only file formats, since openRunData hands a local file to another
            // app.
            case 3: {
                if (!exportEnabled) {
                    showUpgradePrompt(Feature.Export, getActivityContext());
                    return;
                }
                if (AppUtils.isSharingBusy()) {
                    return;
                }
                PopupMenuHelper menu = new PopupMenuHelper(getActivityContext(), cell);
                menu.addItem(ExportFormat.GPXFile.getCode(), AppUtils.localize("GPXFile"));
                menu.addItem(ExportFormat.KMLFile.getCode(), AppUtils.localize("KMLFile"));
                menu.addItem(ExportFormat.CSVFile.getCode(), AppUtils.localize("CSVFile"));
                menu.addItem(ExportFormat.TCXFile.getCode(), AppUtils.localize("TCXFile"));
                if (stravaEnabled) {
                    menu.addItem(ExportFormat.FITFile.getCode(), AppUtils.localize("FITFile"));
                }
                if ((AppUtils.isTierEnabled(1) || AppUtils.isTierEnabled(2)) && LocationBlobs.countForRun(runId) > 0) {
                    menu.addItem(ExportFormat.LocationsCSVFile.getCode(), AppUtils.localize("CSVLocationsFile"));
                    menu.addItem(ExportFormat.LocationsGPXFile.getCode(), AppUtils.localize("GPXLocationsFile"));
                }
                menu.addOption(ExportFormat.None.getCode(), AppUtils.localize("Cancel"));
                menu.setListener(new PopupMenuHelper.ItemSelectionListener() {
                    @Override
                    void onItemSelected(PopupMenuHelper popup, int menuItemCode) {
                        ExportFormat exportFormat = ExportFormat.fromCode(menuItemCode);
                        if (exportFormat == ExportFormat.None) {
                            return;
                        }
                        ActivityTypeInfo selectedStrings = Activity2.getById(activityId).getType();
                        progressDialog = new AppAlertDialog2(getActivityContext());
                        progressDialog.setTitle(selectedStrings.localizeFormat("Generating%sData"));
                        progressDialog.setCallback(new AppAlertDialog2.ProgressCallback() {
                            @Override
                            void onReady() {
                                openRunData(exportFormat);
                            }
                        });
                        progressDialog.show();
                    }
                });
                menu.show();
                return;
            }
            // Posting needs shareEnabled and is skipped while another share is busy.
            case 4: {
                if (!shareEnabled) {
                    showUpgradePrompt(Feature.Competitors, getActivityContext());
                    return;
                }
                if (!AppUtils.isSharingBusy()) {
                    shareRunToApp();
                }
                return;
            }
            // Opens the analysis screen for this run as a modal screen.
            case 5: {
                RunAnalysisActivity.RunAnalysisIntentBuilder builder = new RunAnalysisActivity.RunAnalysisIntentBuilder();
                builder.setRunID(runId);
                builder.setModal(true);
                builder.launch(getActivityContext());
                return;
            }
            // After the trim screen is launched, needsReload makes the next refreshRunView reload
            // the run from the store before the rows are rebuilt.
            case 6: {
                if (!trimRunEnabled) {
                    showUpgradePrompt(Feature.TrimRun, getActivityContext());
                    return;
                }
                TrimRunActivity.RunArgs trimArgs = new TrimRunActivity.RunArgs();
                trimArgs.setRunId(runId);
                trimArgs.setModal(true);
                trimArgs.launch(getActivityContext());
                needsReload = true;
                return;
            }
            // Duplicate uses different wording for read-only runs; OK passes the run to
            // BaseImporter.duplicateRun.
            case 7: {
                if (!shareEnabled) {
                    showUpgradePrompt(Feature.Competitors, getActivityContext());
                    return;
                }
                AppAlertDialog alert = new AppAlertDialog(getActivityContext());
                alert.setTitle(AppUtils.localize(isReadOnlyRun ? "DuplicateAlertTitle" : "DuplicateCompeteAlertTitle"));
                alert.setMessage(AppUtils.localize(isReadOnlyRun ? "DuplicateAlertMessage" : "DuplicateCompeteAlertMessage"));
                alert.setNegativeLabel(AppUtils.localize("Cancel"));
                alert.setPositiveLabel(AppUtils.localize("OK"));
                alert.setListener(new AppAlertDialog.AlertDialogListener() {
                    @Override
                    void onPositive() {
                        BaseImporter.duplicateRun(runId, getActivityContext());
                    }
                });
                alert.show();
                return;
            }
            // Exports the run as KML, queues the bytes for upload and resumes uploads, then
            // subscribes the shared listener to UploadSucceededNotification; onUploadSucceeded
            // opens the run's page once a .kml upload finishes. Nothing happens when the exporter
            // produced no file.
            case 8: {
                if (!workoutExplorerEnabled) {
                    showUpgradePrompt(Feature.WorkoutExplorer, getActivityContext());
                    return;
                }
                if (AppUtils.isSharingBusy()) {
                    return;
                }
                KmlExporter exporter = new KmlExporter(runId, LapEvent.OnDone, true, AppUtils.remoteMode, false);
                if (exporter.getFile() != null) {
                    UploadFile.sendDataFile(exporter.getFileName(), exporter.getBytes());
                    UploadFile.uploadPending();
                    UploadFile.resumeAll();
                    NotificationCenter.subscribe("UploadSucceededNotification", mapVendorListener);
                }
                return;
            }
            // The upgrade prompt shows only when the weather feature is off and no weather object
            // exists, so a run with weather stays editable. onWeatherChanged stores the edit
            // (written at once for an existing run, by persistRun for a new one) and onWeatherDone
            // redraws this row.
            case 11: {
                if (!weatherEnabled && weather == null) {
                    showUpgradePrompt(Feature.Weather, getActivityContext());
                    return;
                }
                WeatherSettingsDialog weatherDialog = new WeatherSettingsDialog(getActivityContext());
                weatherDialog.setWeather(weather);
                weatherDialog.setListener2(new WeatherSettingsDialog.Listener() {
                    @Override
                    void onWeatherChanged(WeatherData updatedWeather) {
                        weather = updatedWeather;
                        if (!isNewRun) {
                            notifyRunUpdated(runId);
                        }
                    }

                    @Override
                    void onWeatherDone(WeatherData updatedWeather) {
                        TableView.reloadRow(getListView(), section, row);
                    }
                });
                weatherDialog.show();
                return;
            }
            // Deleting always goes through a confirmation dialog first.
            case 14: {
                confirmDeleteRun();
                return;
            }
            // The picker shows and returns the start time in the run's time zone. Accepting sets
            // edit bit 1, saves an existing run and redraws the row.
            case 20:
            case 21: {
                DateTimePickerDialog picker = new DateTimePickerDialog(getActivityContext());
                picker.setTitle(AppUtils.localize(isReadOnlyRun ? "StatsItemDate" : "EditRunStartTime"));
                picker.setTimeZone(timeZone);
                picker.setCallback(new DateTimePickerDialog.DateTimeCallback() {
                    @Override
                    void onBeforeShow(DateTimePickerDialog dialog) {
                        dialog.setDateTime(startDate);
                    }

                    @Override
                    void onClosed(DateTimePickerDialog dialog, boolean accepted) {
                        if (accepted) {
                            startDate = dialog.getDateTime();
                            markFieldChanged(1);
                            if (!isNewRun) {
                                saveRun();
                            }
                            TableView.reloadRow(getListView(), section, row);
                        }
                    }
                });
                picker.show();
                return;
            }
            // For an existing run the picker starts from the route stored for the run and is given
            // the run ID; a new run passes its in-memory route. The result arrives in
            // onActivityResult under request code 22.
            case 22: {
                SelectRouteActivity.RouteSelectArgs routeArgs = new SelectRouteActivity.RouteSelectArgs();
                if (isNewRun) {
                    routeArgs.setSelectedRouteID(routeId);
                } else {
                    routeArgs.setSelectedRouteID(RunStore.getRouteIdForRun(runId));
                    routeArgs.setRouteForRunID(runId);
                }
                routeArgs.setModal(true);
                routeArgs.launchForResult(this, 22);
                return;
            }
            // The activity picker opens with the current activity selected; the result arrives
            // under request code 24.
            case 24: {
                ActivitiesActivity.ActivitiesIntentBuilder activitiesBuilder = new ActivitiesActivity.ActivitiesIntentBuilder();
                activitiesBuilder.setDelegate(true);
                activitiesBuilder.setRetrieveActivityID(activityId);
                activitiesBuilder.setModal(true);
                activitiesBuilder.launchForResult(this, 24);
                return;
            }
            // Accepting a moving time re-estimates calories, which depend on it, sets edit bit 2
            // and saves an existing run.
            case 25: {
                DurationPickerDialog picker = new DurationPickerDialog(getActivityContext());
                picker.setTitle(Activity2.getById(activityId).getType().localizeFormat("%sTime"));
                picker.setListener(new DurationPickerDialog.DurationListener() {
                    @Override
                    void onShowing(DurationPickerDialog dialog) {
                        dialog.setDuration(movingTime);
                    }

                    @Override
                    void onValueSet(DurationPickerDialog dialog, boolean accepted) {
                        if (accepted) {
                            movingTime = dialog.getDuration();
                            updateCalories();
                            markFieldChanged(2);
                            if (!isNewRun) {
                                saveRun();
                            }
                            TableView.reloadRow(getListView(), section, row);
                        }
                    }
                });
                picker.show();
                return;
            }
            // Stopped time sets edit bit 4; unlike moving time it does not trigger a calorie
            // estimate.
            case 26: {
                DurationPickerDialog picker = new DurationPickerDialog(getActivityContext());
                picker.setTitle(AppUtils.localize("EditRunStoppedTime"));
                picker.setListener(new DurationPickerDialog.DurationListener() {
                    @Override
                    void onShowing(DurationPickerDialog dialog) {
                        dialog.setDuration(stoppedTime);
                    }

                    @Override
                    void onValueSet(DurationPickerDialog dialog, boolean accepted) {
                        if (accepted) {
                            stoppedTime = dialog.getDuration();
                            markFieldChanged(4);
                            if (!isNewRun) {
                                saveRun();
                            }
                            TableView.reloadRow(getListView(), section, row);
                        }
                    }
                });
                picker.show();
                return;
            }
            // Distance is shown and entered in the activity's distance unit. The stored value is
            // converted for display with convertDistance, and the entry is converted back by
            // dividing by the factor for one unit: with a factor of 0.5, an entry of 5.00 stores
            // 10.0. Calories and stride length are then recomputed and edit bit 8 is set.
            case 27: {
                DistanceInputDialog picker = new DistanceInputDialog(getActivityContext());
                picker.setTitle(AppUtils.localize("EditRunDistance"));
                picker.setLeftPlaces(3);
                picker.setRightPlaces(2);
                picker.setListener(new DistanceInputDialog.ValueListener() {
                    @Override
                    void onShowing(DistanceInputDialog dialog) {
                        dialog.setValue2(AppUtils.convertDistance(Activity2.getById(activityId).getDistanceUnit(), distance));
                    }

                    @Override
                    void onValueSet(DistanceInputDialog dialog, boolean accepted) {
                        if (accepted) {
                            DistanceUnit2 distanceUnit = Activity2.getById(activityId).getDistanceUnit();
                            distance = dialog.getValue2() / AppUtils.convertDistance(distanceUnit, 1.0);
                            updateCalories();
                            updateStepLength();
                            markFieldChanged(8);
                            if (!isNewRun) {
                                saveRun();
                            }
                            TableView.reloadRow(getListView(), section, row);
                        }
                    }
                });
                picker.show();
                return;
            }
            // Speed-based activities edit the fastest speed, others the fastest pace. Either way
            // the entry is scaled back by the reciprocal of the one-unit factor, an entry of zero
            // stores 0.0, the other value is derived with speedToPace, and edit bit 64 is set.
            case 29: {
                if (Activity2.getById(activityId).isSpeedBased()) {
                    DistanceInputDialog picker = new DistanceInputDialog(getActivityContext());
                    picker.setTitle(AppUtils.localize("EditRunFastestSpeed"));
                    picker.setLeftPlaces(3);
                    picker.setRightPlaces(2);
                    picker.setListener(new DistanceInputDialog.ValueListener() {
                        @Override
                        void onShowing(DistanceInputDialog dialog) {
                            dialog.setValue2(AppUtils.convertSpeed(Activity2.getById(activityId).getDistanceUnit(), fastestSpeed));
                        }

                        @Override
                        void onValueSet(DistanceInputDialog dialog, boolean accepted) {
                            if (accepted) {
                                DistanceUnit2 distanceUnit = Activity2.getById(activityId).getDistanceUnit();
                                double enteredSpeed = dialog.getValue2();
                                fastestSpeed = enteredSpeed != 0.0 ? 1.0 / AppUtils.convertSpeed(distanceUnit, 1.0) * enteredSpeed : 0.0;
                                fastestPace = AppUtils.speedToPace(fastestSpeed);
                                markFieldChanged(64);
                                if (!isNewRun) {
                                    saveRun();
                                }
                                TableView.reloadRow(getListView(), section, row);
                            }
                        }
                    });
                    picker.show();
                    return;
                }

                // Pace branch: the duration picker shows the pace in the activity's unit and
                // stores fastestPace, then derives fastestSpeed.
                DurationPickerDialog picker = new DurationPickerDialog(getActivityContext());
                picker.setTitle(AppUtils.localize("EditRunFastestPace"));
                picker.setListener(new DurationPickerDialog.DurationListener() {
                    @Override
                    void onShowing(DurationPickerDialog dialog) {
                        dialog.setDuration(AppUtils.convertPace(Activity2.getById(activityId).getDistanceUnit(), fastestPace));
                    }

                    @Override
                    void onValueSet(DurationPickerDialog dialog, boolean accepted) {
                        if (accepted) {
                            DistanceUnit2 distanceUnit = Activity2.getById(activityId).getDistanceUnit();
                            double enteredPace = dialog.getDuration();
                            fastestPace = enteredPace != 0.0 ? 1.0 / AppUtils.convertPace(distanceUnit, 1.0) * enteredPace : 0.0;
                            fastestSpeed = AppUtils.speedToPace(fastestPace);
                            markFieldChanged(64);
                            if (!isNewRun) {
                                saveRun();
                            }
                            TableView.reloadRow(getListView(), section, row);
                        }
                    }
                });
                picker.show();
                return;
            }
            // Ascent is a whole number of up to five places in the activity's elevation unit;
            // accepting recomputes calories, whose estimate uses ascent, and sets edit bit 16.
            case 30: {
                DistanceInputDialog picker = new DistanceInputDialog(getActivityContext());
                picker.setTitle(AppUtils.localize("EditRunAscent"));
                picker.setLeftPlaces(5);
                picker.setRightPlaces(0);
                picker.setListener(new DistanceInputDialog.ValueListener() {
                    @Override
                    void onShowing(DistanceInputDialog dialog) {
                        dialog.setValue2(AppUtils.convertElevation(Activity2.getById(activityId).getDistanceUnit(), ascent));
                    }

                    @Override
                    void onValueSet(DistanceInputDialog dialog, boolean accepted) {
                        if (accepted) {
                            DistanceUnit2 distanceUnit = Activity2.getById(activityId).getDistanceUnit();
                            ascent = dialog.getValue2() / AppUtils.convertElevation(distanceUnit, 1.0);
                            updateCalories();
                            markFieldChanged(16);
                            if (!isNewRun) {
                                saveRun();
                            }
                            TableView.reloadRow(getListView(), section, row);
                        }
                    }
                });
                picker.show();
                return;
            }
            // Descent follows the ascent pattern with edit bit 256; loadRouteTotals checks the
            // same bit before replacing it.
            case 31: {
                DistanceInputDialog picker = new DistanceInputDialog(getActivityContext());
                picker.setTitle(AppUtils.localize("EditRunDescent"));
                picker.setLeftPlaces(5);
                picker.setRightPlaces(0);
                picker.setListener(new DistanceInputDialog.ValueListener() {
                    @Override
                    void onShowing(DistanceInputDialog dialog) {
                        dialog.setValue2(AppUtils.convertElevation(Activity2.getById(activityId).getDistanceUnit(), descent));
                    }

                    @Override
                    void onValueSet(DistanceInputDialog dialog, boolean accepted) {
                        if (accepted) {
                            DistanceUnit2 distanceUnit = Activity2.getById(activityId).getDistanceUnit();
                            descent = dialog.getValue2() / AppUtils.convertElevation(distanceUnit, 1.0);
                            updateCalories();
                            markFieldChanged(256);
                            if (!isNewRun) {
                                saveRun();
                            }
                            TableView.reloadRow(getListView(), section, row);
                        }
                    }
                });
                picker.show();
                return;
            }
            // The energy row edits kilocalories when useCalories is set, otherwise kilojoules
            // using 4.1868 kJ per kcal; the field always holds kilocalories. For example 500 kcal
            // shows as Math.round(2093.4) = 2093, and entering 2093 stores 2093 / 4.1868, about
            // 499.9.
            case 32: {
                DistanceInputDialog picker = new DistanceInputDialog(getActivityContext());
                picker.setTitle(AppUtils.localize(AppUtils.useCalories ? "EditRunCalories" : "EditRunEnergyBurn"));
                picker.setLeftPlaces(5);
                picker.setRightPlaces(0);
                picker.setListener(new DistanceInputDialog.ValueListener() {
                    @Override
                    void onShowing(DistanceInputDialog dialog) {
                        dialog.setValue2(Math.round(AppUtils.useCalories ? calories : calories * 4.1868));
                    }

                    @Override
                    void onValueSet(DistanceInputDialog dialog, boolean accepted) {
                        if (accepted) {
                            double newCalories = dialog.getValue2();
                            if (!AppUtils.useCalories) {
                                newCalories /= 4.1868;
                            }
                            // An entry of zero asks whether to compute the value instead. No
                            // stores zero and clears edit bit 32, so the value no longer counts as
                            // hand-entered; Yes computes the value and writes it directly.
                            if (newCalories == 0.0) {
                                AppAlertDialog confirm = new AppAlertDialog(getActivityContext());
                                confirm.setTitle(AppUtils.localize(AppUtils.useCalories ? "SettingsCalcCaloriesAIAlertTitle"
                                        : "SettingsCalcEnergyBurnAIAlertTitle"));
                                confirm.setMessage(AppUtils.localize(AppUtils.useCalories ? "SettingsCalcCaloriesMessage"
                                        : "SettingsCalcEnergyBurnMessage"));
                                confirm.setPositiveLabel(AppUtils.localize("Yes"));
                                confirm.setNegativeLabel(AppUtils.localize("No"));
                                confirm.setListener(new AppAlertDialog.AlertDialogListener() {
                                    @Override
                                    void onNegative() {
                                        calories = 0.0;
                                        clearChangedField(32);
                                        TableView.reloadData(getListView());
                                    }

                                    @Override
                                    void onPositive() {
                                        // Prefers the value RunStore calculates from recorded
                                        // data; only when that is null and both moving time and
                                        // distance are positive does it estimate from average
                                        // speed, vertical speed from ascent, body weight and
                                        // activity type. updatedCalories briefly holds the
                                        // vertical speed before it becomes movingTime times the
                                        // burn rate, for example 1800 × 0.2 = 360.
                                        Double storedCalories = RunStore.calculateCalories(runId, !AppUtils.caloriesUseElevation);
                                        double updatedCalories = 0.0;
                                        if (storedCalories == null) {
                                            if (movingTime > 0.0 && distance > 0.0) {
                                                double speed = AppUtils.computeSpeed(distance, movingTime);
                                                if (ascent > 0.0) {
                                                    updatedCalories = AppUtils.computeSpeed(ascent, movingTime);
                                                }
                                                double burnRate = EnergyTables.energyForDistance(speed, AppUtils.weight,
                                                        Activity2.getById(activityId).getActivityType(), updatedCalories);
                                                updatedCalories = movingTime * burnRate;
                                            }
                                        } else {
                                            updatedCalories = storedCalories;
                                        }
                                        calories = updatedCalories;
                                        // Writes only the calories and elevation-setting fields,
                                        // then reloads the whole table rather than just this row.
                                        RunUpdate update = RunUpdate.fromProperties(RunField.Calories, RunField.CaloriesUseElevation, RunField.BitsEnd);
                                        RunStore run = new RunStore();
                                        run.setCalories(updatedCalories);
                                        run.setCaloriesUseElevation(AppUtils.caloriesUseElevation);
                                        run.writeFieldUpdates(runId, update);
                                        clearChangedField(32);
                                        TableView.reloadData(getListView());
                                    }
                                });
                                confirm.show();
                            } else {
                                // A non-zero entry sets edit bit 32, which makes updateCalories
                                // leave the value alone on later edits.
                                calories = newCalories;
                                markFieldChanged(32);
                                if (!isNewRun) {
                                    saveRun();
                                }
                                TableView.reloadRow(getListView(), section, row);
                            }
                        }
                    }
                });
                picker.show();
                return;
            }
            // Steps set edit bit 32768 and recompute the stride length, which is distance divided
            // by steps.
            case 33: {
                DistanceInputDialog picker = new DistanceInputDialog(getActivityContext());
                picker.setTitle(AppUtils.localize("EditRunSteps"));
                picker.setLeftPlaces(5);
                picker.setRightPlaces(0);
                picker.setListener(new DistanceInputDialog.ValueListener() {
                    @Override
                    void onShowing(DistanceInputDialog dialog) {
                        dialog.setIntValue(steps);
                    }

                    @Override
                    void onValueSet(DistanceInputDialog dialog, boolean accepted) {
                        if (accepted) {
                            steps = dialog.getIntValue();
                            updateStepLength();
                            markFieldChanged(32768);
                            if (!isNewRun) {
                                saveRun();
                            }
                            TableView.reloadRow(getListView(), section, row);
                        }
                    }
                });
                picker.show();
                return;
            }
            // Maximum step cadence is a plain value with edit bit 131072; nothing is derived from
            // it.
            case 34: {
                DistanceInputDialog picker = new DistanceInputDialog(getActivityContext());
                picker.setTitle(AppUtils.localize("EditRunMaxStepCadence"));
                picker.setLeftPlaces(3);
                picker.setRightPlaces(0);
                picker.setListener(new DistanceInputDialog.ValueListener() {
                    @Override
                    void onShowing(DistanceInputDialog dialog) {
                        dialog.setIntValue(maxStepCadence);
                    }

                    @Override
                    void onValueSet(DistanceInputDialog dialog, boolean accepted) {
                        if (accepted) {
                            maxStepCadence = dialog.getIntValue();
                            markFieldChanged(131072);
                            if (!isNewRun) {
                                saveRun();
                            }
                            TableView.reloadRow(getListView(), section, row);
                        }
                    }
                });
                picker.show();
                return;
            }
            // Rows 37 to 54 share one pattern: the dialog is seeded from the field, an accepted
            // integer replaces it, a distinct edit bit is set (1024 here for maximum heart rate),
            // an existing run is saved and the row redrawn. None of them triggers a recalculation.
            case 37: {
                DistanceInputDialog picker = new DistanceInputDialog(getActivityContext());
                picker.setTitle(AppUtils.localize("EditRunMaxHeartRate"));
                picker.setLeftPlaces(3);
                picker.setRightPlaces(0);
                picker.setListener(new DistanceInputDialog.ValueListener() {
                    @Override
                    void onShowing(DistanceInputDialog dialog) {
                        dialog.setIntValue(maxHeartRate);
                    }

                    @Override
                    void onValueSet(DistanceInputDialog dialog, boolean accepted) {
                        if (accepted) {
                            maxHeartRate = dialog.getIntValue();
                            markFieldChanged(1024);
                            if (!isNewRun) {
                                saveRun();
                            }
                            TableView.reloadRow(getListView(), section, row);
                        }
                    }
                });
                picker.show();
                return;
            }
            // Average heart rate uses edit bit 512.
            case 38: {
                DistanceInputDialog picker = new DistanceInputDialog(getActivityContext());
                picker.setTitle(AppUtils.localize("EditRunAvgHeartRate"));
                picker.setLeftPlaces(3);
                picker.setRightPlaces(0);
                picker.setListener(new DistanceInputDialog.ValueListener() {
                    @Override
                    void onShowing(DistanceInputDialog dialog) {
                        dialog.setIntValue(avgHeartRate);
                    }

                    @Override
                    void onValueSet(DistanceInputDialog dialog, boolean accepted) {
                        if (accepted) {
                            avgHeartRate = dialog.getIntValue();
                            markFieldChanged(512);
                            if (!isNewRun) {
                                saveRun();
                            }
                            TableView.reloadRow(getListView(), section, row);
                        }
                    }
                });
                picker.show();
                return;
            }
            // Maximum cycle cadence uses edit bit 16384; saveRunMetrics stores it as the
            // MaxCrankRPM field.
            case 39: {
                DistanceInputDialog picker = new DistanceInputDialog(getActivityContext());
                picker.setTitle(AppUtils.localize("EditRunMaxCycleCadence"));
                picker.setLeftPlaces(3);
                picker.setRightPlaces(0);
                picker.setListener(new DistanceInputDialog.ValueListener() {
                    @Override
                    void onShowing(DistanceInputDialog dialog) {
                        dialog.setIntValue(maxCycleCadence);
                    }

                    @Override
                    void onValueSet(DistanceInputDialog dialog, boolean accepted) {
                        if (accepted) {
                            maxCycleCadence = dialog.getIntValue();
                            markFieldChanged(16384);
                            if (!isNewRun) {
                                saveRun();
                            }
                            TableView.reloadRow(getListView(), section, row);
                        }
                    }
                });
                picker.show();
                return;
            }
            // Average cycle cadence uses edit bit 8192 and is stored as AvgCrankRPM.
            case 40: {
                DistanceInputDialog picker = new DistanceInputDialog(getActivityContext());
                picker.setTitle(AppUtils.localize("EditRunAvgCycleCadence"));
                picker.setLeftPlaces(3);
                picker.setRightPlaces(0);
                picker.setListener(new DistanceInputDialog.ValueListener() {
                    @Override
                    void onShowing(DistanceInputDialog dialog) {
                        dialog.setIntValue(avgCycleCadence);
                    }

                    @Override
                    void onValueSet(DistanceInputDialog dialog, boolean accepted) {
                        if (accepted) {
                            avgCycleCadence = dialog.getIntValue();
                            markFieldChanged(8192);
                            if (!isNewRun) {
                                saveRun();
                            }
                            TableView.reloadRow(getListView(), section, row);
                        }
                    }
                });
                picker.show();
                return;
            }
            // Maximum power allows four places and uses edit bit 524288.
            case 41: {
                DistanceInputDialog picker = new DistanceInputDialog(getActivityContext());
                picker.setTitle(AppUtils.localize("EditRunMaxPower"));
                picker.setLeftPlaces(4);
                picker.setRightPlaces(0);
                picker.setListener(new DistanceInputDialog.ValueListener() {
                    @Override
                    void onShowing(DistanceInputDialog dialog) {
                        dialog.setIntValue(maxPower);
                    }

                    @Override
                    void onValueSet(DistanceInputDialog dialog, boolean accepted) {
                        if (accepted) {
                            maxPower = dialog.getIntValue();
                            markFieldChanged(524288);
                            if (!isNewRun) {
                                saveRun();
                            }
                            TableView.reloadRow(getListView(), section, row);
                        }
                    }
                });
                picker.show();
                return;
            }
            // Average power uses edit bit 262144; the variability row 46 divides adjusted power by
            // this value.
            case 42: {
                DistanceInputDialog picker = new DistanceInputDialog(getActivityContext());
                picker.setTitle(AppUtils.localize("EditRunAvgPower"));
                picker.setLeftPlaces(4);
                picker.setRightPlaces(0);
                picker.setListener(new DistanceInputDialog.ValueListener() {
                    @Override
                    void onShowing(DistanceInputDialog dialog) {
                        dialog.setIntValue(avgPower);
                    }

                    @Override
                    void onValueSet(DistanceInputDialog dialog, boolean accepted) {
                        if (accepted) {
                            avgPower = dialog.getIntValue();
                            markFieldChanged(262144);
                            if (!isNewRun) {
                                saveRun();
                            }
                            TableView.reloadRow(getListView(), section, row);
                        }
                    }
                });
                picker.show();
                return;
            }
            // Adjusted power uses edit bit 1048576 and also feeds the variability row 46.
            case 43: {
                DistanceInputDialog picker = new DistanceInputDialog(getActivityContext());
                picker.setTitle(AppUtils.localize("EditRunAdjustedPower"));
                picker.setLeftPlaces(4);
                picker.setRightPlaces(0);
                picker.setListener(new DistanceInputDialog.ValueListener() {
                    @Override
                    void onShowing(DistanceInputDialog dialog) {
                        dialog.setIntValue(adjustedPower);
                    }

                    @Override
                    void onValueSet(DistanceInputDialog dialog, boolean accepted) {
                        if (accepted) {
                            adjustedPower = dialog.getIntValue();
                            markFieldChanged(1048576);
                            if (!isNewRun) {
                                saveRun();
                            }
                            TableView.reloadRow(getListView(), section, row);
                        }
                    }
                });
                picker.show();
                return;
            }
            // Power balance allows two places and uses edit bit 536870912.
            case 44: {
                DistanceInputDialog picker = new DistanceInputDialog(getActivityContext());
                picker.setTitle(AppUtils.localize("EditRunAvgPowerBalance"));
                picker.setLeftPlaces(2);
                picker.setRightPlaces(0);
                picker.setListener(new DistanceInputDialog.ValueListener() {
                    @Override
                    void onShowing(DistanceInputDialog dialog) {
                        dialog.setIntValue(avgPowerBalance);
                    }

                    @Override
                    void onValueSet(DistanceInputDialog dialog, boolean accepted) {
                        if (accepted) {
                            avgPowerBalance = dialog.getIntValue();
                            markFieldChanged(536870912);
                            if (!isNewRun) {
                                saveRun();
                            }
                            TableView.reloadRow(getListView(), section, row);
                        }
                    }
                });
                picker.show();
                return;
            }
            // Power output is edited in thousands: a stored 123456 shows as Math.round(123.456) =
            // 123, and entering 123 stores 123000. Four places allow at most 9999, which stores
            // 9999000 and fits the int product. Edit bit 1073741824.
            case 45: {
                DistanceInputDialog picker = new DistanceInputDialog(getActivityContext());
                picker.setTitle(AppUtils.localize("EditRunPowerOutput"));
                picker.setLeftPlaces(4);
                picker.setRightPlaces(0);
                picker.setListener(new DistanceInputDialog.ValueListener() {
                    @Override
                    void onShowing(DistanceInputDialog dialog) {
                        dialog.setIntValue((int) Math.round(powerOutput / 1000.0));
                    }

                    @Override
                    void onValueSet(DistanceInputDialog dialog, boolean accepted) {
                        if (accepted) {
                            powerOutput = dialog.getIntValue() * 1000;
                            markFieldChanged(1073741824);
                            if (!isNewRun) {
                                saveRun();
                            }
                            TableView.reloadRow(getListView(), section, row);
                        }
                    }
                });
                picker.show();
                return;
            }
            // Power intensity is the only power value edited as a fraction (one left place, three
            // right places) and stored as entered; edit bit 2097152.
            case 47: {
                DistanceInputDialog picker = new DistanceInputDialog(getActivityContext());
                picker.setTitle(AppUtils.localize("EditRunPowerIntensity"));
                picker.setLeftPlaces(1);
                picker.setRightPlaces(3);
                picker.setListener(new DistanceInputDialog.ValueListener() {
                    @Override
                    void onShowing(DistanceInputDialog dialog) {
                        dialog.setValue2(powerIntensity);
                    }

                    @Override
                    void onValueSet(DistanceInputDialog dialog, boolean accepted) {
                        if (accepted) {
                            powerIntensity = dialog.getValue2();
                            markFieldChanged(2097152);
                            if (!isNewRun) {
                                saveRun();
                            }
                            TableView.reloadRow(getListView(), section, row);
                        }
                    }
                });
                picker.show();
                return;
            }
            // Power score uses edit bit 4194304.
            case 48: {
                DistanceInputDialog picker = new DistanceInputDialog(getActivityContext());
                picker.setTitle(AppUtils.localize("EditRunPowerScore"));
                picker.setLeftPlaces(4);
                picker.setRightPlaces(0);
                picker.setListener(new DistanceInputDialog.ValueListener() {
                    @Override
                    void onShowing(DistanceInputDialog dialog) {
                        dialog.setIntValue(powerScore);
                    }

                    @Override
                    void onValueSet(DistanceInputDialog dialog, boolean accepted) {
                        if (accepted) {
                            powerScore = dialog.getIntValue();
                            markFieldChanged(4194304);
                            if (!isNewRun) {
                                saveRun();
                            }
                            TableView.reloadRow(getListView(), section, row);
                        }
                    }
                });
                picker.show();
                return;
            }
            // The six peak-power rows use bits 8388608 (20 s), 16777216 (1 min), 33554432 (5 min),
            // 268435456 (10 min), 67108864 (20 min) and 134217728 (1 h); the bits are not in
            // window order, so match them by field rather than position.
            case 49: {
                DistanceInputDialog picker = new DistanceInputDialog(getActivityContext());
                picker.setTitle(AppUtils.localize("EditRunPeakPower20Sec"));
                picker.setLeftPlaces(4);
                picker.setRightPlaces(0);
                picker.setListener(new DistanceInputDialog.ValueListener() {
                    @Override
                    void onShowing(DistanceInputDialog dialog) {
                        dialog.setIntValue(peakPower20Sec);
                    }

                    @Override
                    void onValueSet(DistanceInputDialog dialog, boolean accepted) {
                        if (accepted) {
                            peakPower20Sec = dialog.getIntValue();
                            markFieldChanged(8388608);
                            if (!isNewRun) {
                                saveRun();
                            }
                            TableView.reloadRow(getListView(), section, row);
                        }
                    }
                });
                picker.show();
                return;
            }
            case 50: {
                DistanceInputDialog picker = new DistanceInputDialog(getActivityContext());
                picker.setTitle(AppUtils.localize("EditRunPeakPower1Min"));
                picker.setLeftPlaces(4);
                picker.setRightPlaces(0);
                picker.setListener(new DistanceInputDialog.ValueListener() {
                    @Override
                    void onShowing(DistanceInputDialog dialog) {
                        dialog.setIntValue(peakPower1Min);
                    }

                    @Override
                    void onValueSet(DistanceInputDialog dialog, boolean accepted) {
                        if (accepted) {
                            peakPower1Min = dialog.getIntValue();
                            markFieldChanged(16777216);
                            if (!isNewRun) {
                                saveRun();
                            }
                            TableView.reloadRow(getListView(), section, row);
                        }
                    }
                });
                picker.show();
                return;
            }
            case 51: {
                DistanceInputDialog picker = new DistanceInputDialog(getActivityContext());
                picker.setTitle(AppUtils.localize("EditRunPeakPower5Min"));
                picker.setLeftPlaces(4);
                picker.setRightPlaces(0);
                picker.setListener(new DistanceInputDialog.ValueListener() {
                    @Override
                    void onShowing(DistanceInputDialog dialog) {
                        dialog.setIntValue(peakPower5Min);
                    }

                    @Override
                    void onValueSet(DistanceInputDialog dialog, boolean accepted) {
                        if (accepted) {
                            peakPower5Min = dialog.getIntValue();
                            markFieldChanged(33554432);
                            if (!isNewRun) {
                                saveRun();
                            }
                            TableView.reloadRow(getListView(), section, row);
                        }
                    }
                });
                picker.show();
                return;
            }
            case 52: {
                DistanceInputDialog picker = new DistanceInputDialog(getActivityContext());
                picker.setTitle(AppUtils.localize("EditRunPeakPower10Min"));
                picker.setLeftPlaces(4);
                picker.setRightPlaces(0);
                picker.setListener(new DistanceInputDialog.ValueListener() {
                    @Override
                    void onShowing(DistanceInputDialog dialog) {
                        dialog.setIntValue(peakPower10Min);
                    }

                    @Override
                    void onValueSet(DistanceInputDialog dialog, boolean accepted) {
                        if (accepted) {
                            peakPower10Min = dialog.getIntValue();
                            markFieldChanged(268435456);
                            if (!isNewRun) {
                                saveRun();
                            }
                            TableView.reloadRow(getListView(), section, row);
                        }
                    }
                });
                picker.show();
                return;
            }
            case 53: {
                DistanceInputDialog picker = new DistanceInputDialog(getActivityContext());
                picker.setTitle(AppUtils.localize("EditRunPeakPower20Min"));
                picker.setLeftPlaces(4);
                picker.setRightPlaces(0);
                picker.setListener(new DistanceInputDialog.ValueListener() {
                    @Override
                    void onShowing(DistanceInputDialog dialog) {
                        dialog.setIntValue(peakPower20Min);
                    }

                    @Override
                    void onValueSet(DistanceInputDialog dialog, boolean accepted) {
                        if (accepted) {
                            peakPower20Min = dialog.getIntValue();
                            markFieldChanged(67108864);
                            if (!isNewRun) {
                                saveRun();
                            }
                            TableView.reloadRow(getListView(), section, row);
                        }
                    }
                });
                picker.show();
                return;
            }
            case 54: {
                DistanceInputDialog picker = new DistanceInputDialog(getActivityContext());
                picker.setTitle(AppUtils.localize("EditRunPeakPower1Hr"));
                picker.setLeftPlaces(4);
                picker.setRightPlaces(0);
                picker.setListener(new DistanceInputDialog.ValueListener() {
                    @Override
                    void onShowing(DistanceInputDialog dialog) {
                        dialog.setIntValue(peakPower1Hr);
                    }

                    @Override
                    void onValueSet(DistanceInputDialog dialog, boolean accepted) {
                        if (accepted) {
                            peakPower1Hr = dialog.getIntValue();
                            markFieldChanged(134217728);
                            if (!isNewRun) {
                                saveRun();
                            }
                            TableView.reloadRow(getListView(), section, row);
                        }
                    }
                });
                picker.show();
                return;
            }
            // The competitor picker needs the competitors feature; its result arrives under
            // request code 55.
            case 55: {
                if (!competitorsEnabled) {
                    showUpgradePrompt(Feature.Competitors, getActivityContext());
                    return;
                }
                CompetitorsActivity.CompetitorsIntent competitorsIntent = new CompetitorsActivity.CompetitorsIntent();
                competitorsIntent.setRunId(runId);
                competitorsIntent.setModal(true);
                competitorsIntent.launchForResult(this, 55);
                return;
            }
            // The bike picker opens with the current bike selected; its result arrives under
            // request code 56.
            case 56: {
                if (!bikesEnabled) {
                    showUpgradePrompt(Feature.Bikes, getActivityContext());
                    return;
                }
                BikesListActivity.BikesListIntent bikesIntent = new BikesListActivity.BikesListIntent();
                bikesIntent.setSelectedBikeId(bikeId);
                bikesIntent.setModal(true);
                bikesIntent.launchForResult(this, 56);
                return;
            }
            // The shoes picker opens with the current shoes selected; its result arrives under
            // request code 57.
            case 57: {
                if (!shoesEnabled) {
                    showUpgradePrompt(Feature.Shoes, getActivityContext());
                    return;
                }
                ShoesListActivity.ShoesListReader shoesIntent = new ShoesListActivity.ShoesListReader();
                shoesIntent.setSelectedShoesId(shoesId);
                shoesIntent.setModal(true);
                shoesIntent.launchForResult(this, 57);
                return;
            }
            // Temperature is typed as a signed integer in the unit useCelsius selects, and the
            // other unit is derived and truncated by an int cast. getValue returns null, leaving
            // the field empty, when there is no temperature that isValidTemperature accepts.
            case 58: {
                TextEditDialog temperatureDialog = new TextEditDialog(getActivityContext(), InputType.SignedInteger);
                temperatureDialog.setTitle(AppUtils.localize("WeatherTemperature"));
                temperatureDialog.setListener(new TextEditDialog.EditCallback() {
                    @Override
                    String getValue() {
                        if (weather != null && AppUtils.isValidTemperature(weather.getCelsius())) {
                            return AppUtils.format("%d",
                                    AppUtils.useCelsius ? weather.getCelsius() : weather.getFahrenheit());
                        }
                        return null;
                    }

                    @Override
                    void save(String value, boolean accepted) {
                        if (!accepted) {
                            return;
                        }
                        // Empty input writes -200 to both units and isValidTemperature decides
                        // whether that is shown; unparseable text leaves the previous values. An
                        // existing run then has its weather written at once.
                        if (weather == null) {
                            weather = new WeatherData();
                        }
                        if (value.length() > 0) {
                            if (AppUtils.useCelsius) {
                                Integer celsius = AppUtils.parseInteger(value);
                                if (celsius != null) {
                                    weather.setCelsius(celsius);
                                    weather.setFahrenheit((int) AppUtils.celsiusToFahrenheit(celsius.intValue()));
                                }
                            } else {
                                Integer fahrenheit = AppUtils.parseInteger(value);
                                if (fahrenheit != null) {
                                    weather.setFahrenheit(fahrenheit);
                                    weather.setCelsius((int) AppUtils.fahrenheitToCelsius(fahrenheit.intValue()));
                                }
                            }
                        } else {
                            weather.setFahrenheit(-200);
                            weather.setCelsius(-200);
                        }
                        if (!isNewRun) {
                            notifyRunUpdated(runId);
                        }
                        TableView.reloadRow(getListView(), section, row);
                    }

                    @Override
                    boolean canSave(String text) {
                        return true;
                    }
                });
                temperatureDialog.show();
                return;
            }
            // Stop detection needs the feature; the picker preselects the stored setting of the
            // run.
            case 59: {
                if (!stopDetectionEnabled) {
                    showUpgradePrompt(Feature.StopDetection, getActivityContext());
                    return;
                }
                ChoiceDialog2 picker = new ChoiceDialog2(getActivityContext());
                picker.setTitle(AppUtils.localize("SettingsStopDetection"));
                picker.addItem(1, AppUtils.localize("On"));
                picker.addItem(0, AppUtils.localize("Off"));
                picker.setListener(new ChoiceDialog2.ChoiceDialogListener() {
                    @Override
                    void onChoiceSelected(int choice) {
                        boolean stopDetection = choice == 1;
                        // Turning stop detection on needs recorded stop data.
                        boolean validStopChange = !isNewRun
                                && (!stopDetection || StopDetection.get(runId) != null);
                        if (validStopChange) {
                            RunStore.updateStopDetection(stopDetection, runId);
                            // After the setting changes, moving and stopped time are re-read
                            // (getDistance and getOffset of the summary) and written straight to
                            // the run table; clearChangedField(6) clears bits 2 and 4 so both
                            // count as computed again. saveRun then rewrites the row; its isNewRun
                            // check always passes here because validStopChange requires an
                            // existing run.
                            RunStore.DistanceSummary runTimes = RunStore.getRunTimes(runId);
                            if (runTimes != null) {
                                movingTime = runTimes.getDistance();
                                stoppedTime = runTimes.getOffset();
                                SqlStatement stmt = new SqlStatement("UPDATE run SET runTime=?, stoppedTime=? WHERE runID=?");
                                stmt.bindDouble(movingTime);
                                stmt.bindDouble(stoppedTime);
                                stmt.bindInt(runId);
                                stmt.stepStatement();
                                stmt.close();
                                clearChangedField(6);
                            }
                            if (!isNewRun) {
                                saveRun();
                            }
                        } else {
                            // Shown for a new run, or when turning detection on for a run without
                            // stop data.
                            AppAlertDialog noDataAlert = new AppAlertDialog(getActivityContext());
                            noDataAlert.setTitle(AppUtils.localize("NoStopDetectionDataTitle"));
                            noDataAlert.setMessage(AppUtils.localize("NoStopDetectionDataMessage"));
                            noDataAlert.setPositiveLabel(AppUtils.localize("OK"));
                            noDataAlert.show();
                        }
                        TableView.reloadRow(getListView(), section, row);
                    }

                    @Override
                    Integer getSelectedChoice() {
                        return RunStore.isStopDetection(runId) ? 1 : 0;
                    }
                });
                picker.show();
                return;
            }
            // Indoors has no edit bit; saveRun writes it through saveRunMetrics, and for a new run
            // persistRun writes it the same way.
            case 60: {
                ChoiceDialog2 picker = new ChoiceDialog2(getActivityContext());
                picker.setTitle(AppUtils.localize("SettingsUseIndoors"));
                picker.addItem(1, AppUtils.localize("Yes"));
                picker.addItem(0, AppUtils.localize("No"));
                picker.setListener(new ChoiceDialog2.ChoiceDialogListener() {
                    @Override
                    void onChoiceSelected(int choice) {
                        useIndoors = choice == 1;
                        if (!isNewRun) {
                            saveRun();
                        }
                        TableView.reloadRow(getListView(), section, row);
                    }

                    @Override
                    Integer getSelectedChoice() {
                        return useIndoors ? 1 : 0;
                    }
                });
                picker.show();
                return;
            }
            // The steps setting can be changed only for an existing run, and turning it on needs
            // StepRunData.hasStepsAbove to be true; the row is redrawn only when the change was
            // stored.
            case 61: {
                ChoiceDialog2 picker = new ChoiceDialog2(getActivityContext());
                picker.setTitle(AppUtils.localize("SettingsUseSteps"));
                picker.addItem(1, AppUtils.localize("On"));
                picker.addItem(0, AppUtils.localize("Off"));
                picker.setListener(new ChoiceDialog2.ChoiceDialogListener() {
                    @Override
                    void onChoiceSelected(int choice) {
                        boolean useSteps = choice == 1;
                        boolean canToggleSteps = !isNewRun
                                && (!useSteps || StepRunData.hasStepsAbove(runId));
                        if (canToggleSteps) {
                            RunStore.updateUseSteps(useSteps, runId);
                            TableView.reloadRow(getListView(), section, row);
                        } else {
                            AppAlertDialog noDataAlert = new AppAlertDialog(getActivityContext());
                            noDataAlert.setTitle(AppUtils.localize("NoStepDataTitle"));
                            noDataAlert.setMessage(AppUtils.localize("NoStepDataMessage"));
                            noDataAlert.setPositiveLabel(AppUtils.localize("OK"));
                            noDataAlert.show();
                        }
                    }

                    @Override
                    Integer getSelectedChoice() {
                        return RunStore.usesSteps(runId) ? 1 : 0;
                    }
                });
                picker.show();
                return;
            }
            // Notes accept any text; accepting sets edit bit 128 and saves an existing run.
            case 63: {
                TextInputDialog notesDialog = new TextInputDialog(getActivityContext(), InputType.LongMessage);
                notesDialog.setTitle(AppUtils.localize("EditRunNotes"));
                notesDialog.setListener(new TextInputDialog.TextInputListener() {
                    @Override
                    String getText() {
                        return notes;
                    }

                    @Override
                    void saveText(String value, boolean accepted) {
                        if (accepted) {
                            notes = value;
                            markFieldChanged(128);
                            if (!isNewRun) {
                                saveRun();
                            }
                            TableView.reloadRow(getListView(), section, row);
                        }
                    }

                    @Override
                    boolean isValid(String text) {
                        return true;
                    }
                });
                notesDialog.show();
                return;
            }
            // The name has no edit bit; an existing run stores it through saveRun.
            case 64: {
                TextEditDialog pathnameDialog = new TextEditDialog(getActivityContext(), InputType.Title);
                pathnameDialog.setTitle(AppUtils.localize("RoutesRouteName"));
                pathnameDialog.setListener(new TextEditDialog.EditCallback() {
                    @Override
                    String getValue() {
                        return pathname;
                    }

                    @Override
                    void save(String value, boolean accepted) {
                        if (accepted) {
                            pathname = value;
                            if (!isNewRun) {
                                saveRun();
                            }
                            TableView.reloadRow(getListView(), section, row);
                        }
                    }

                    @Override
                    boolean canSave(String text) {
                        return true;
                    }
                });
                pathnameDialog.show();
                return;
            }
            default: {
            }
        }
    }

    /**
     * Reads each feature's availability once into the flags and creates dateFormat, then
     * subscribes the shared listener to the three map notifications. The upload notification is
     * subscribed only when the workout explorer row is used.
     */
    private void setupNotifications() {
        dateFormat = DateFormat.getDateTimeInstance(2, 3);
        competitorsEnabled = FeatureGate.isAvailable(Feature.Competitors);
        bikesEnabled = FeatureGate.isAvailable(Feature.Bikes);
        shoesEnabled = FeatureGate.isAvailable(Feature.Shoes);
        stopDetectionEnabled = FeatureGate.isAvailable(Feature.StopDetection);
        workoutExplorerEnabled = FeatureGate.isAvailable(Feature.WorkoutExplorer);
        exportEnabled = FeatureGate.isAvailable(Feature.Export);
        shareEnabled = FeatureGate.isAvailable(Feature.Share);
        calendarSyncEnabled = FeatureGate.isAvailable(Feature.CalendarSync);
        weatherEnabled = FeatureGate.isAvailable(Feature.Weather);
        rflktEnabled = FeatureGate.isAvailable(Feature.Rflkt);
        stravaEnabled = FeatureGate.isAvailable(Feature.Strava);
        healthEnabled = FeatureGate.isAvailable(Feature.Health);
        trimRunEnabled = FeatureGate.isAvailable(Feature.TrimRun);
        // Dispatches by notification name: the three map notifications all end in refreshMapCell,
        // and the upload result goes to onUploadSucceeded with the posted value.
        mapVendorListener = new ValueSink() {
            @Override
            public void put(String name, Object value) {
                switch (name) {
                    case "MapTypeChangedNotification":
                        onMapTypeChanged();
                        break;
                    case "MapVendorChangedNotification":
                        reloadMapCell();
                        break;
                    case "MapChinaGPSOffsetChangedNotification":
                        onMapChinaGPSOffsetChanged();
                        break;
                    case "UploadSucceededNotification":
                        onUploadSucceeded(value);
                        break;
                    default:
                        break;
                }
            }
        };
        NotificationCenter.subscribe("MapVendorChangedNotification", mapVendorListener);
        NotificationCenter.subscribe("MapTypeChangedNotification", mapVendorListener);
        NotificationCenter.subscribe("MapChinaGPSOffsetChangedNotification", mapVendorListener);
    }

    /**
     * Sets the parts of a cell that do not change for its kind; bindItem calls it only for a new
     * cell. Kind 14 (delete) skips the switch and falls to the centered white-on-red styling at
     * the end, titled from the model's value; kind 10 reaches that styling too when health or
     * calendar sync is enabled, and every other kind returns inside the switch.
     */
    private void configureRowCell(TableCell cell, int section, int row) {
        int rowKind = rowModel.getKind(section, row);
        cell.applyTextColorForState();
        if (rowKind != 14) {
            switch (rowKind) {
                case 0: {
                    cell.setContentView(new LabelledRowsLayout(getActivityContext()));
                    return;
                }
                case 1: {
                    cell.setText(rowModel.getText(section, row));
                    cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
                    ImageView shareIcon = new ImageView(getActivityContext());
                    shareIcon.setImageDrawable(AppUtils.loadIcon("icon_share.png"));
                    shareIcon.setColorFilter(Colors.blackColor);
                    cell.setAccessoryView(shareIcon);
                    // A row for an unavailable feature stays visible but gets applyTextColor, the
                    // treatment shared by all gated rows; tapping it shows the upgrade prompt.
                    if (!exportEnabled) {
                        cell.applyTextColor();
                    }
                    return;
                }
                case 2:
                case 3: {
                    cell.setText(rowModel.getText(section, row));
                    cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
                    cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                    if (!exportEnabled) {
                        cell.applyTextColor();
                    }
                    return;
                }
                case 4: {
                    // The detail line lists the Post row's destinations joined with ", ". For Walk
                    // workouts the optional label, added when the link class's isAllowed() is
                    // true, comes before the last service label; for other workout types it comes
                    // after it.
                    String assignNames = AppUtils.join(
                            FriendsManager.isUIEnabled() ? AppUtils.join("", ", ", AppUtils.localize("Friends")) : "",
                            ", ", AppUtils.localize("TabEmailUpdates"));
                    String detailText;
                    if (AppUtils.getWorkoutType() == ActivityType2.Walk) {
                        detailText = AppUtils.join(MyFitnessPalLink.isAllowed()
                                ? AppUtils.join(assignNames, ", ", AppUtils.localize("TabMyFitnessPal")) : assignNames,
                                ", ", AppUtils.localize("TabStrava"));
                    } else {
                        detailText = AppUtils.join(assignNames, ", ", AppUtils.localize("TabStrava"));
                        if (MyFitnessPalLink.isAllowed()) {
                            detailText = AppUtils.join(detailText, ", ", AppUtils.localize("TabMyFitnessPal"));
                        }
                    }
                    cell.setText(rowModel.getText(section, row));
                    cell.setDetailText(detailText);
                    cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
                    cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                    if (!shareEnabled) {
                        cell.applyTextColor();
                    }
                    return;
                }
                case 5: {
                    cell.setText(rowModel.getText(section, row));
                    cell.setDetailText(AppUtils.localize("SplitsIntervalsZonesTitle"));
                    cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
                    cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                    return;
                }
                case 6: {
                    cell.setText(rowModel.getText(section, row));
                    cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
                    cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                    if (!trimRunEnabled) {
                        cell.applyTextColor();
                    }
                    return;
                }
                case 7: {
                    cell.setText(rowModel.getText(section, row));
                    cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
                    cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                    if (!competitorsEnabled) {
                        cell.applyTextColor();
                    }
                    return;
                }
                case 8: {
                    cell.setText(rowModel.getText(section, row));
                    cell.setDetailText(AppUtils.localize("WorkoutExplorerSubtitle"));
                    cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
                    cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                    if (!workoutExplorerEnabled) {
                        cell.applyTextColor();
                    }
                    return;
                }
                case 9: {
                    cell.setText(rowModel.getText(section, row));
                    cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
                    cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                    if (!calendarSyncEnabled) {
                        cell.applyTextColor();
                    }
                    return;
                }
                case 10: {
                    cell.setText(rowModel.getText(section, row));
                    cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
                    cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                    if (!healthEnabled && !calendarSyncEnabled) {
                        return;
                    }
                    break;
                }
                default:
                    return;
            }
        }
        cell.setText((String) rowModel.getValue(section, row));
        cell.setTextGravity(1);
        cell.setTextColor(Colors.whiteColor);
        cell.setBackgroundColor(Colors.appRedOnWhite);
    }

    /**
     * Fills in the values of a cell on every bind. Value rows (kinds 20 to 65) get their color
     * reset and their title from the model each time, because a cell may show a different value
     * after any edit.
     */
    private void bindRowCell(TableCell cell, int section, int row) {
        int rowKind = rowModel.getKind(section, row);
        if (formatRowKind(rowKind)) {
            cell.applyTextColorForState();
            cell.setText(rowModel.getText(section, row));
        }
        // The summary row lists every row of the first section of infoRowModel, labelled from
        // getValue with the value text from formatRowValue. The route value is bold for a route ID
        // that is not a real route, and the competitor value is bold for competitor 0, matching
        // the detail rows 22 and 55.
        if (rowKind == 0) {
            LabelledRowsLayout layout = (LabelledRowsLayout) cell.getContentView();
            layout.clearRows();
            int rowCount = infoRowModel.countInMarker(0);
            for (int index = 0; index < rowCount; index++) {
                String label = (String) infoRowModel.getValue(0, index);
                int rowId = infoRowModel.getKind(0, index);
                LabelledRowsLayout.Row layoutRow = layout.addRow(label, formatRowValue(rowId));
                if (layoutRow != null) {
                    if (rowId != 22) {
                        if (rowId == 55 && competitorId == 0) {
                            layoutRow.getValueView().setStyle(TableCell.detailBoldFontFor(TableCell.CellStyle.Value2));
                        }
                    } else if (!Route.isRealRouteId(routeId)) {
                        layoutRow.getValueView().setStyle(TableCell.detailBoldFontFor(TableCell.CellStyle.Value2));
                    }
                }
            }
            return;
        }

        switch (rowKind) {
            case 6: {
                // The trim row's detail is RunStore.getRunTimeEnd formatted as a duration, or
                // empty when that value is zero or less.
                double elevationGain = RunStore.getRunTimeEnd(runId);
                cell.setDetailText(elevationGain > 0.0 ? TimeFormat.formatDuration(elevationGain, true) : "");
                break;
            }
            // Weather that is not empty is drawn by a WeatherView; otherwise any content view is
            // removed and a plain title is shown, whose color depends on whether a weather object
            // exists at all.
            case 11:
                cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                if (hasWeather()) {
                    cell.setText(null);
                    setupWeatherCell(cell);
                    break;
                }
                cell.setContentView(null);
                cell.setStyle(TableCell.CellStyle.Default);
                cell.setText(AppUtils.localize("Weather"));
                if (weather != null) {
                    cell.applyTextColorForState();
                    break;
                }
                cell.applyTextColor();
                break;
            case 12:
                setupMapCell(cell);
                break;
            case 13:
                setupGraphCell(cell);
                break;
            case 20:
            case 21:
                // dateFormat is shared between rows, so the run's zone is applied before each
                // format.
                if (timeZone != null) {
                    dateFormat.setTimeZone(timeZone);
                }
                if (startDate != null) {
                    cell.setDetailText(dateFormat.format(startDate));
                }
                break;
            case 22:
                cell.setDetailText(routeName);
                if (!Route.isRealRouteId(routeId)) {
                    cell.applyBoldDetailFont();
                }
                break;
            case 23: {
                PlanStore plan = getPlan();
                if (plan != null) {
                    cell.setDetailText(plan.getName().getLabel());
                }
                break;
            }
            case 24:
                cell.setDetailText(Activity2.getById(activityId).getNameOrDefault());
                break;
            case 25:
                cell.setDetailText(TimeFormat.formatDuration(movingTime, false));
                break;
            case 26:
                cell.setDetailText(TimeFormat.formatDuration(stoppedTime, false));
                break;
            case 27:
                cell.setDetailText(AppUtils.formatDistance(Activity2.getById(activityId).getDistanceUnit(), distance, false, true, false));
                break;
            // Average speed or pace comes from total distance and moving time; the activity type
            // decides which one.
            case 28: {
                Activity2 activityInfo = Activity2.getById(activityId);
                if (activityInfo.isSpeedBased()) {
                    cell.setDetailText(AppUtils.formatSpeed(activityInfo.getDistanceUnit(), AppUtils.computeSpeed(distance, movingTime), false));
                    break;
                }
                cell.setDetailText(AppUtils.formatPace(activityInfo.getDistanceUnit(), AppUtils.computePace(distance, movingTime), true));
                break;
            }
            case 29: {
                Activity2 activityInfo = Activity2.getById(activityId);
                if (activityInfo.isSpeedBased()) {
                    cell.setDetailText(AppUtils.formatSpeed(activityInfo.getDistanceUnit(), fastestSpeed, true));
                    break;
                }
                cell.setDetailText(AppUtils.formatPace(activityInfo.getDistanceUnit(), fastestPace, true));
                break;
            }
            case 30:
                cell.setDetailText(AppUtils.formatElevation(Activity2.getById(activityId).getDistanceUnit(), ascent, true, false));
                break;
            case 31:
                cell.setDetailText(AppUtils.formatElevation(Activity2.getById(activityId).getDistanceUnit(), descent, true, false));
                break;
            case 32:
                cell.setDetailText(AppUtils.formatCalories(calories, !AppUtils.useCalories));
                break;
            case 33:
                cell.setDetailText(AppUtils.formatSteps(steps, false));
                break;
            case 34:
                cell.setDetailText(AppUtils.formatCadence(maxStepCadence, true));
                break;
            // Cadence in steps per minute: 3000 steps over a moving time of 1500 gives round(3000
            // / 1500 × 60) = 120. buildDetailRows adds this row only when moving time and steps
            // are positive, so the divisor is never zero.
            case 35:
                cell.setDetailText(AppUtils.formatCadence((int) Math.round(steps / movingTime * 60.0), true));
                break;
            // Stride length is distance divided by steps, or 0.0 unless both are positive; 5000
            // over 6250 steps gives 0.8 in distance units before formatting.
            case 36: {
                double stepLength = 0.0;
                if (distance > 0.0 && steps > 0) {
                    stepLength = distance / steps;
                }
                cell.setDetailText(AppUtils.formatStepLength(Activity2.getById(activityId).getDistanceUnit(), stepLength, true));
                break;
            }
            case 37:
                cell.setDetailText(AppUtils.formatHeartRate(maxHeartRate, true));
                break;
            case 38:
                cell.setDetailText(AppUtils.formatHeartRate(avgHeartRate, true));
                break;
            case 39:
                cell.setDetailText(AppUtils.formatCadence(maxCycleCadence, true));
                break;
            case 40:
                cell.setDetailText(AppUtils.formatCadence(avgCycleCadence, true));
                break;
            case 41:
                cell.setDetailText(AppUtils.formatPower(maxPower, true));
                break;
            case 42:
                cell.setDetailText(AppUtils.formatPower(avgPower, true));
                break;
            case 43:
                cell.setDetailText(AppUtils.formatPower(adjustedPower, true));
                break;
            case 44:
                cell.setDetailText(AppUtils.formatPowerBalance(avgPowerBalance, true));
                break;
            case 45:
                cell.setDetailText(AppUtils.formatPower(powerOutput, true));
                break;
            // Variability is adjusted power over average power, computed by computeRatio;
            // getPowerVariability uses the same call.
            case 46:
                cell.setDetailText(AppUtils.formatPowerVariability(AppUtils.computeRatio(adjustedPower, avgPower)));
                break;
            case 47:
                cell.setDetailText(AppUtils.formatPowerIntensity(powerIntensity));
                break;
            case 48:
                cell.setDetailText(AppUtils.formatPowerScore(powerScore));
                break;
            // Each peak-power row appends its window: (0:20) for 20 seconds through (1:00:00) for
            // one hour.
            case 49:
                cell.setDetailText(AppUtils.formatPower(peakPower20Sec, true).concat(" (0:20)"));
                break;
            case 50:
                cell.setDetailText(AppUtils.formatPower(peakPower1Min, true).concat(" (1:00)"));
                break;
            case 51:
                cell.setDetailText(AppUtils.formatPower(peakPower5Min, true).concat(" (5:00)"));
                break;
            case 52:
                cell.setDetailText(AppUtils.formatPower(peakPower10Min, true).concat(" (10:00)"));
                break;
            case 53:
                cell.setDetailText(AppUtils.formatPower(peakPower20Min, true).concat(" (20:00)"));
                break;
            case 54:
                cell.setDetailText(AppUtils.formatPower(peakPower1Hr, true).concat(" (1:00:00)"));
                break;
            // Competitor 0 with no stored name shows the localized CompetitorMe text, and its
            // detail is always bold.
            case 55: {
                Competitor competitor = Competitor.getById(competitorId);
                if (competitor != null) {
                    String name = competitor.getName();
                    if (competitorId == 0 && AppUtils.isEmpty(name)) {
                        cell.setDetailText(AppUtils.localize("CompetitorMe"));
                    } else {
                        cell.setDetailText(name);
                    }
                }
                if (competitorId == 0) {
                    cell.applyBoldDetailFont();
                }
                break;
            }
            case 56:
                cell.setDetailText(BikeStore.getName(bikeId));
                break;
            case 57:
                cell.setDetailText(Shoes.getNameById(shoesId));
                break;
            // Shows the temperature with the Celsius or Fahrenheit degree sign chosen by
            // useCelsius, and clears the detail when there is no valid temperature.
            case 58: {
                if (weather != null && AppUtils.isValidTemperature(weather.getCelsius())) {
                    if (AppUtils.useCelsius) {
                        cell.setDetailText(AppUtils.format("%d %s", weather.getCelsius(), "\u2103"));
                        break;
                    }
                    cell.setDetailText(AppUtils.format("%d %s", weather.getFahrenheit(), "\u2109"));
                    break;
                }
                cell.setDetailText(null);
                break;
            }
            // Rows 59, 61 and 62 read their setting live from RunStore, not from a field, so they
            // reflect writes made by the pickers directly.
            case 59:
                cell.setDetailText(AppUtils.localize(!RunStore.isStopDetection(runId) ? "Off" : "On"));
                break;
            case 60:
                cell.setDetailText(AppUtils.localize(useIndoors ? "Yes" : "No"));
                break;
            case 61:
                cell.setDetailText(AppUtils.localize(!RunStore.usesSteps(runId) ? "Off" : "On"));
                break;
            case 62:
                cell.setDetailText(AppUtils.localize(!RunStore.usesStepDistance(runId) ? "Off" : "On"));
                break;
            case 63:
                cell.setDetailText(notes);
                break;
            case 64:
                cell.setDetailText(pathname);
                break;
            default:
                break;
        }
    }

    /**
     * True for the value rows, kinds 20 to 65 inclusive; bindItem gives them the Value2 style and
     * bindRowCell sets their title from the model.
     */
    private boolean formatRowKind(int rowKind) {
        switch (rowKind) {
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
                return true;
            default:
                return false;
        }
    }

    /**
     * Plain-text form of the detail values for the summary layout. It reads the same fields as
     * bindRowCell, but durations and average speed pass true to their formatters, and kind 65 has
     * a value only here.
     */
    private String formatRowValue(int rowKind) {
        switch (rowKind) {
            case 20:
            case 21:
                if (startDate != null) {
                    dateFormat.setTimeZone(timeZone);
                    return dateFormat.format(startDate);
                }
                return null;
            case 22:
                return routeName;
            case 23: {
                PlanStore plan = getPlan();
                if (plan != null) {
                    return plan.getName().getLabel();
                }
                return null;
            }
            case 24:
                return Activity2.getById(activityId).getNameOrDefault();
            case 25:
                return TimeFormat.formatDuration(movingTime, true);
            case 26:
                return TimeFormat.formatDuration(stoppedTime, true);
            case 27:
                return AppUtils.formatDistance(Activity2.getById(activityId).getDistanceUnit(), distance, false, true, false);
            case 28: {
                Activity2 activityInfo = Activity2.getById(activityId);
                if (activityInfo.isSpeedBased()) {
                    return AppUtils.formatSpeed(activityInfo.getDistanceUnit(), AppUtils.computeSpeed(distance, movingTime), true);
                }
                return AppUtils.formatPace(activityInfo.getDistanceUnit(), AppUtils.computePace(distance, movingTime), true);
            }
            case 29: {
                Activity2 activityInfo = Activity2.getById(activityId);
                if (activityInfo.isSpeedBased()) {
                    return AppUtils.formatSpeed(activityInfo.getDistanceUnit(), fastestSpeed, true);
                }
                return AppUtils.formatPace(activityInfo.getDistanceUnit(), fastestPace, true);
            }
            case 30:
                return AppUtils.formatElevation(Activity2.getById(activityId).getDistanceUnit(), ascent, true, false);
            case 31:
                return AppUtils.formatElevation(Activity2.getById(activityId).getDistanceUnit(), descent, true, false);
            case 32:
                return AppUtils.formatCalories(calories, !AppUtils.useCalories);
            case 33:
                return AppUtils.formatSteps(steps, false);
            case 34:
                return AppUtils.formatCadence(maxStepCadence, true);
            case 35:
                return AppUtils.formatCadence((int) Math.round(steps / movingTime * 60.0), true);
            case 36: {
                double stepLengthValue = 0.0;
                if (distance > 0.0 && steps > 0) {
                    stepLengthValue = distance / steps;
                }
                return AppUtils.formatStepLength(Activity2.getById(activityId).getDistanceUnit(), stepLengthValue, true);
            }
            case 37:
                return AppUtils.formatHeartRate(maxHeartRate, true);
            case 38:
                return AppUtils.formatHeartRate(avgHeartRate, true);
            case 39:
                return AppUtils.formatCadence(maxCycleCadence, true);
            case 40:
                return AppUtils.formatCadence(avgCycleCadence, true);
            case 41:
                return AppUtils.formatPower(maxPower, true);
            case 42:
                return AppUtils.formatPower(avgPower, true);
            case 43:
                return AppUtils.formatPower(adjustedPower, true);
            case 44:
                return AppUtils.formatPowerBalance(avgPowerBalance, true);
            case 45:
                return AppUtils.formatPower(powerOutput, true);
            case 46:
                return AppUtils.formatPowerVariability(AppUtils.computeRatio(adjustedPower, avgPower));
            case 47:
                return AppUtils.formatPowerIntensity(powerIntensity);
            case 48:
                return AppUtils.formatPowerScore(powerScore);
            case 49:
                return AppUtils.formatPower(peakPower20Sec, true).concat(" (0:20)");
            case 50:
                return AppUtils.formatPower(peakPower1Min, true).concat(" (1:00)");
            case 51:
                return AppUtils.formatPower(peakPower5Min, true).concat(" (5:00)");
            case 52:
                return AppUtils.formatPower(peakPower10Min, true).concat(" (10:00)");
            case 53:
                return AppUtils.formatPower(peakPower20Min, true).concat(" (20:00)");
            case 54:
                return AppUtils.formatPower(peakPower1Hr, true).concat(" (1:00:00)");
            case 55: {
                Competitor competitor = Competitor.getById(competitorId);
                if (competitor != null) {
                    String competitorName = competitor.getName();
                    if (competitorId == 0 && AppUtils.isEmpty(competitorName)) {
                        competitorName = AppUtils.localize("CompetitorMe");
                    }
                    return competitorName;
                }
                return null;
            }
            case 56:
                return BikeStore.getName(bikeId);
            case 57:
                return Shoes.getNameById(shoesId);
            case 58:
                if (weather != null && AppUtils.isValidTemperature(weather.getCelsius())) {
                    if (AppUtils.useCelsius) {
                        return AppUtils.format("%d %s", weather.getCelsius(), "\u2103");
                    }
                    return AppUtils.format("%d %s", weather.getFahrenheit(), "\u2109");
                }
                return null;
            case 59:
                return AppUtils.localize(!RunStore.isStopDetection(runId) ? "Off" : "On");
            case 60:
                return AppUtils.localize(useIndoors ? "Yes" : "No");
            case 61:
                return AppUtils.localize(!RunStore.usesSteps(runId) ? "Off" : "On");
            case 62:
                return AppUtils.localize(!RunStore.usesStepDistance(runId) ? "Off" : "On");
            case 63:
                return notes;
            case 64:
                return pathname;
            // Kind 65 combines the last sample index, the speed correction for it and the latest
            // value from getLatestFtp as "%d (%s), %d". buildDetailRows adds the row only when the
            // sample index is positive.
            case 65: {
                int sourceRecordId = getSourceRecordId();
                String distanceText = AppUtils.formatDistance(Activity2.getById(activityId).getDistanceUnit(),
                        getSpeedCorrection(sourceRecordId), false, true, false);
                int ftp = getLatestFtp();
                return AppUtils.format("%d (%s), %d", sourceRecordId, distanceText, ftp);
            }
            default:
                return null;
        }
    }

    /**
     * A map row appears only for an outdoor run whose zone series exists, has at least one point
     * and has non-empty bounds.
     */
    private boolean hasMap() {
        if (!useIndoors) {
            ZoneSeries series = ZoneSeries.tryCreate(runId);
            if (series != null && series.getData().getPointCount() > 0 && !series.bounds().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * graphMetrics is created by refreshRunView, so this check is valid only after the first
     * refresh.
     */
    private boolean hasGraphs() {
        return graphMetrics.size() > 0;
    }

    /**
     * Treats an empty weather object as no weather, unlike the null checks elsewhere.
     */
    private boolean hasWeather() {
        return weather != null && !weather.isEmpty();
    }

    /**
     * Makes the cell's content a MapCell, replacing any other view left in the cell. If the map
     * view already exists the tracks are drawn now; otherwise ensureMap creates it and drawing
     * waits until the map reports ready.
     */
    private void setupMapCell(TableCell cell) {
        View contentView = cell.getContentView();
        MapCell mapCell;
        if (contentView == null) {
            mapCell = new MapCell(getActivityContext());
            cell.setContentView(mapCell);
        } else if (contentView instanceof MapCell) {
            mapCell = (MapCell) contentView;
        } else {
            mapCell = new MapCell(getActivityContext());
            cell.setContentView(mapCell);
        }
        if (mapCell.getMapView() != null) {
            bindMapPaths(cell);
        } else {
            mapCell.ensureMap();
        }
    }

    /**
     * Redraws the tracks on the visible map row; it returns quietly when the run has no map, the
     * model has no row 12, or that row has no cell on screen.
     */
    private void updateMapCell() {
        if (!hasMap()) {
            return;
        }
        // PackedPair holds the row in first and the section in second.
        PackedPair target = rowModel.getCell(12);
        if (target == null) {
            return;
        }
        TableCell cell = TableView.cellAt(getListView(), target.second(), target.first());
        if (cell == null) {
            return;
        }
        bindMapPaths(cell);
    }

    /**
     * Draws the run's track and, for a real route, the track of the route's official run. Each
     * path is enabled only when its series' total distance is below 25.0. Course markers come from
     * the current run when it has a track, otherwise from the official run, and the map is fitted
     * to the bounds of all paths.
     */
    private void bindMapPaths(TableCell cell) {
        View contentView = cell.getContentView();
        if (contentView == null) {
            return;
        }
        if (!(contentView instanceof MapCell)) {
            AppLog.logFormatted("RunInfoActivity.updateMap", "map cell is %s", contentView.getClass().getSimpleName());
            return;
        }
        MapView mapView = ((MapCell) contentView).getMapView();
        if (mapView == null) {
            return;
        }
        RunDataSeries currentTrack = ZoneSeries.tryCreate(runId);
        int officialTrackRunId = -1;
        RunDataSeries officialTrack = null;
        if (Route.isRealRouteId(routeId)) {
            officialTrackRunId = Route.resolveOfficialRunId(routeId);
            if (RunStore.isValidRunId(officialTrackRunId)) {
                officialTrack = ZoneSeries.tryCreate(officialTrackRunId);
            }
        }
        ItemRow currentPath = null;
        if (currentTrack != null) {
            currentPath = ChartPaths.createCurrentPath(currentTrack, "RunInfoActivity current path");
            currentPath.setEnabled(currentTrack.getData().getTotalDistance() < 25.0);
        }
        ChartPaths paths = new ChartPaths();
        // The current path is both set as the main path and added to the path list.
        paths.setPath(currentPath);
        if (currentPath != null) {
            paths.addPath(currentPath);
        }
        if (officialTrack != null) {
            ItemRow officialPath = ChartPaths.createOfficialPath(officialTrack, "RunInfoActivity official path");
            officialPath.setEnabled(officialTrack.getData().getTotalDistance() < 25.0);
            paths.addPath(officialPath);
        }
        if (currentPath != null) {
            MapUpdateController.addCourseMarkers(runId, paths, false);
        } else if (officialTrack != null) {
            MapUpdateController.addCourseMarkers(officialTrackRunId, paths, false);
        }
        mapView.showOverlayForRegion(paths.viewBounds(true), paths);
    }

    /**
     * Same pattern as setupMapCell: reuse or replace the content with a GraphsCell, fill the
     * graphs if the panel exists, otherwise create the panel and let its attach callback create
     * the graph views.
     */
    private void setupGraphCell(TableCell cell) {
        View contentView = cell.getContentView();
        GraphsCell graphsCell;
        if (contentView == null) {
            graphsCell = new GraphsCell(getActivityContext());
            cell.setContentView(graphsCell);
        } else if (contentView instanceof GraphsCell) {
            graphsCell = (GraphsCell) contentView;
        } else {
            graphsCell = new GraphsCell(getActivityContext());
            cell.setContentView(graphsCell);
        }
        if (graphsCell.getPanel() != null) {
            updateGraphs(cell);
        } else {
            graphsCell.ensurePanel();
        }
    }

    /**
     * Refreshes the visible graphs row, if any; used by the graph layout callback and by
     * refreshRunView.
     */
    private void refreshGraphsCell() {
        if (!hasGraphs()) {
            return;
        }
        PackedPair target = rowModel.getCell(13);
        if (target == null) {
            return;
        }
        TableCell cell = TableView.cellAt(getListView(), target.second(), target.first());
        if (cell == null) {
            return;
        }
        updateGraphs(cell);
    }

    /**
     * Rebuilds the data of each filled slot for this run, keeping the graph type of the view
     * already in that slot; empty slots are skipped.
     */
    private void updateGraphs(TableCell cell) {
        View contentView = cell.getContentView();
        if (contentView == null) {
            return;
        }
        if (!(contentView instanceof GraphsCell)) {
            AppLog.logFormatted("RunInfoActivity.updateGraphs", "graphs cell is %s",
                    contentView.getClass().getSimpleName());
            return;
        }
        PanelStack panel = ((GraphsCell) contentView).getPanel();
        if (panel == null) {
            return;
        }
        int slotCount = panel.getSlotCount();
        for (int index = 0; index < slotCount; index++) {
            GraphView2 graphView = panel.getRow(index);
            if (graphView != null) {
                panel.insertItem(GraphUpdater.buildGraphs(graphView.getGraphType(), runId, -1.0, -1.0, -1.0, false), index);
            }
        }
    }

    /**
     * Builds the view-mode table: the summary (0), a sharing section (1 to 4), an actions section,
     * weather (11) unless the run is read-only, then map (12) and graphs (13) when data exists. An
     * editable run with a map but no graph data therefore gets five sections.
     */
    private EventLog buildViewMenu() {
        EventLog model = EventLog.create();
        model.startMarker();
        model.addKey(0);

        model.startMarker();
        model.addEntry(1, AppUtils.localize("Share"));
        model.addEntry(2, AppUtils.localize("Email"));
        model.addEntry(3, AppUtils.localize("OpenIn"));
        model.addEntry(4, AppUtils.localize("Post"));

        model.startMarker();
        // Read-only runs get Trim when canTrimRun allows it and Duplicate when export is
        // available; editable runs get Analyze, Trim and the compete form of Duplicate. The
        // workout explorer row (8) is added in every case.
        if (isReadOnlyRun) {
            if (canTrimRun()) {
                model.addEntry(6, getRunActivity().getTypeString("Trim%s"));
            }
            if (FeatureGate.isAvailable(Feature.Export)) {
                model.addEntry(7, AppUtils.localize("Duplicate"));
            }
        } else {
            model.addEntry(5, AppUtils.localize("Analyze"));
            if (canTrimRun()) {
                model.addEntry(6, getRunActivity().getTypeString("Trim%s"));
            }
            if (FeatureGate.isSupportedOnPlatform(Feature.Export)) {
                model.addEntry(7, AppUtils.localize("DuplicateCompete"));
            }
        }
        model.addEntry(8, AppUtils.localize("WorkoutExplorer"));

        if (!isReadOnlyRun) {
            model.startMarker();
            model.addKey(11);
        }
        if (hasMap()) {
            model.startMarker();
            model.addKey(12);
        }
        if (hasGraphs()) {
            model.startMarker();
            model.addKey(13);
        }
        return model;
    }

    /**
     * Builds the detail list. Read-only runs get six fixed rows. For other runs the rows depend on
     * the activity type and recorded data, and most metric rows appear while editing or when their
     * value is non-zero, so viewing hides empty metrics while editing lets the user fill them.
     */
    private EventLog buildDetailRows() {
        EventLog model = EventLog.create();
        model.startMarker();
        if (isReadOnlyRun) {
            model.addEntry(64, AppUtils.localize("nameLabel"));
            model.addEntry(21, AppUtils.localize("dateLabel"));
            model.addEntry(27, AppUtils.localize("distanceLabel"));
            model.addEntry(30, AppUtils.localize("ascentLabel"));
            model.addEntry(31, AppUtils.localize("descentLabel"));
            model.addEntry(63, AppUtils.localize("notesLabel"));
            return model;
        }

        Activity2 activityInfo = Activity2.getById(activityId);
        // Without a known activity the list is a single empty section.
        if (activityInfo == null) {
            return model;
        }

        model.addEntry(20, AppUtils.localize("startedLabel"));
        model.addEntry(22, AppUtils.localize("routeLabel"));
        if (getPlan() != null) {
            model.addEntry(23, AppUtils.localize("planLabel"));
        }
        model.addEntry(24, AppUtils.localize("activityLabel"));
        model.addEntry(25, activityInfo.getTypeString("%sTimeLower"));
        model.addEntry(26, AppUtils.localize("stoppedTimeLabel"));
        model.addEntry(27, AppUtils.localize("distanceLabel"));
        // Rows 28 and 29 keep their kinds for both activity types; only the labels switch between
        // speed and pace, and the binders check isSpeedBased again.
        if (activityInfo.isSpeedBased()) {
            model.addEntry(28, AppUtils.localize("averageSpeedLabel"));
            model.addEntry(29, AppUtils.localize("fastestSpeedLabel"));
        } else {
            model.addEntry(28, AppUtils.localize("averagePaceLabel"));
            model.addEntry(29, AppUtils.localize("fastestPaceLabel"));
        }
        model.addEntry(30, AppUtils.localize("ascentLabel"));
        model.addEntry(31, AppUtils.localize("descentLabel"));

        // The energy row appears when the activity type or the run's heart-rate, step or
        // revolution data supports calories, and the run is being edited or has at least 1.0.
        if ((activityInfo.typeHasWarmUp()
                || HeartRateDataSet.hasCalories(runId)
                || StepRunData.hasCaloriesData(runId)
                || RevolutionStats.hasCalorieData(runId))
                && (isEditing || calories >= 1.0)) {
            model.addEntry(32, AppUtils.localize(AppUtils.useCalories ? "caloriesLabel" : "energyBurnLabel"));
        }

        if (activityInfo.typeHasStride()) {
            if (isEditing || steps > 0) {
                model.addEntry(33, AppUtils.localize("stepsLabel"));
            }
            if (isEditing || maxStepCadence > 0) {
                model.addEntry(34, AppUtils.localize("maxStepCadenceLabel"));
            }
            // Rows 35 and 36 are computed and added only when their divisor is positive;
            // isDetailRow makes them non-selectable.
            if (movingTime > 0.0 && steps > 0) {
                model.addEntry(35, AppUtils.localize("avgStepCadenceLabel"));
            }
            if (distance > 0.0 && steps > 0) {
                model.addEntry(36, AppUtils.localize("stepLengthLabel"));
            }
        }

        if (activityInfo.typeHasHeartRate() || HeartRateDataSet.hasHeartRate(runId)) {
            if (isEditing || maxHeartRate > 0) {
                model.addEntry(37, AppUtils.localize("maxHeartRateLabel"));
            }
            if (isEditing || avgHeartRate > 0) {
                model.addEntry(38, AppUtils.localize("avgHeartRateLabel"));
            }
        }

        if (activityInfo.typeHasMetricUnits()) {
            if (isEditing || maxCycleCadence > 0) {
                model.addEntry(39, AppUtils.localize("maxCycleCadenceLabel"));
            }
            if (isEditing || avgCycleCadence > 0) {
                model.addEntry(40, AppUtils.localize("avgCycleCadenceLabel"));
            }
        }

        if (activityInfo.typeHasPower()) {
            if (isEditing || maxPower > 0) {
                model.addEntry(41, AppUtils.localize("maxPowerLabel"));
            }
            if (isEditing || avgPower > 0) {
                model.addEntry(42, AppUtils.localize("avgPowerLabel"));
            }
            if (isEditing || adjustedPower > 0) {
                model.addEntry(43, AppUtils.localize("adjustedPowerLabel"));
            }
            if (isEditing || avgPowerBalance > 0) {
                model.addEntry(44, AppUtils.localize("avgPowerBalanceLabel"));
            }
            if (isEditing || powerOutput > 0.0) {
                model.addEntry(45, AppUtils.localize("powerOutputLabel"));
            }
            if (isEditing || getPowerVariability() > 0.0) {
                model.addEntry(46, AppUtils.localize("powerVariabilityLabel"));
            }
            if (isEditing || powerIntensity > 0.0) {
                model.addEntry(47, AppUtils.localize("powerIntensityLabel"));
            }
            if (isEditing || powerScore > 0) {
                model.addEntry(48, AppUtils.localize("powerScoreLabel"));
            }
            if (isEditing || peakPower20Sec > 0) {
                model.addEntry(49, AppUtils.localize("peakPowerLabel"));
            }
            // The peak windows after 20 seconds are added with addKey, so unlike row 49 no label
            // string is stored for them.
            if (isEditing || peakPower1Min > 0) {
                model.addKey(50);
            }
            if (isEditing || peakPower5Min > 0) {
                model.addKey(51);
            }
            if (isEditing || peakPower10Min > 0) {
                model.addKey(52);
            }
            if (isEditing || peakPower20Min > 0) {
                model.addKey(53);
            }
            if (isEditing || peakPower1Hr > 0) {
                model.addKey(54);
            }
        }

        // Row 65 appears for tier 1 or tier 2 when getSourceRecordId finds a positive sample
        // index.
        if ((AppUtils.isTierEnabled(1) || AppUtils.isTierEnabled(2)) && getSourceRecordId() > 0) {
            model.addEntry(65, AppUtils.localize("peakPowerLabel").toLowerCase());
        }

        if (isEditing || competitorId != 0) {
            model.addEntry(55, AppUtils.localize("competitorLabel"));
        }
        // Cycle workouts list the bike before the shoes, other types the reverse. Each row appears
        // when set, or while editing when at least one bike or pair of shoes exists.
        if (AppUtils.getWorkoutType() == ActivityType2.Cycle) {
            if (bikeId != 0 || (isEditing && BikeStore.getBikeCount() > 0)) {
                model.addEntry(56, AppUtils.localize("bikeLabel"));
            }
            if (shoesId != 0 || (isEditing && Shoes.getCount() > 0)) {
                model.addEntry(57, AppUtils.localize("shoesLabel"));
            }
        } else {
            if (shoesId != 0 || (isEditing && Shoes.getCount() > 0)) {
                model.addEntry(57, AppUtils.localize("shoesLabel"));
            }
            if (bikeId != 0 || (isEditing && BikeStore.getBikeCount() > 0)) {
                model.addEntry(56, AppUtils.localize("bikeLabel"));
            }
        }

        // The temperature row is used only when shouldShowTemperature holds, and outside edit mode
        // only when a valid temperature is stored.
        if (shouldShowTemperature()) {
            if (isEditing || (weather != null && AppUtils.isValidTemperature(weather.getCelsius()))) {
                model.addEntry(58, AppUtils.localize("temperatureLabel"));
            }
        }

        // The setting toggles appear only in edit mode; the two step toggles only for activity
        // types with stride.
        if (isEditing) {
            model.addEntry(59, AppUtils.localize("stopDetectionLabel"));
            model.addEntry(60, AppUtils.localize("useIndoorsLabel"));
            if (activityInfo.typeHasStride()) {
                model.addEntry(61, AppUtils.localize("useStepsLabel"));
                model.addEntry(62, AppUtils.localize("useStepDistanceLabel"));
            }
        }

        model.addEntry(63, AppUtils.localize("notesLabel"));

        // Delete sits in its own last section and only for a run that already exists in the store.
        if (!isNewRun) {
            model.startMarker();
            model.addEntry(14, AppUtils.localize("DeleteRunButton"));
        }
        return model;
    }

    // Rows that only display derived values and cannot be selected.
    private boolean isDetailRow(int rowKind) {
        // The plan and activity rows (23, 24) are locked only while the activity belongs to a
        // plan; the other listed kinds are always locked.
        switch (rowKind) {
            case 23:
            case 24:
                return getPlan() != null;
            case 28:
            case 35:
            case 36:
            case 46:
            case 61:
            case 62:
            case 65:
                return true;
            default:
                return false;
        }
    }

    /**
     * Prefills distance, ascent and descent from the official run of a real route, skipping each
     * one whose edit bit is set (8 distance, 16 ascent, 256 descent). With flags 8, a typed
     * distance is kept while ascent and descent are replaced.
     */
    private void loadRouteTotals(int requestedRouteId) {
        if (!Route.isRealRouteId(requestedRouteId)) {
            return;
        }
        int officialRunId = Route.resolveOfficialRunId(requestedRouteId);
        if (!RunStore.isValidRunId(officialRunId)) {
            return;
        }
        int runFlags = getRunFlags();
        if ((runFlags & 8) == 0) {
            Double officialDistance = Route.getOfficialDistanceOrDefault(requestedRouteId);
            // A route without an official distance leaves the current distance in place.
            if (officialDistance != null) {
                distance = officialDistance;
            }
        }
        if ((runFlags & 16) == 0) {
            RunStore officialRun = RunStore.loadRun(officialRunId, OptionSet.of(RunField.Ascent));
            if (officialRun != null) {
                ascent = officialRun.getAscent();
            }
        }
        if ((runFlags & 256) == 0) {
            descent = RunStore.getDescent(officialRunId, true);
        }
    }

    private void refreshOptionsMenu() {
        invalidateOptionsMenu();
    }

    // Edit mode shows the editable detail rows; otherwise the action rows are shown.
    private void setEditMode(boolean editing, boolean animate) {
        // isEditing must be set before buildDetailRows, which adds the empty metric rows only
        // while editing. In edit mode both model fields refer to the same model.
        isEditing = editing;
        EventLog detailRows = buildDetailRows();
        infoRowModel = detailRows;
        if (editing) {
            rowModel = detailRows;
        } else {
            rowModel = buildViewMenu();
        }
        TableView.reloadData(getListView());
        invalidateOptionsMenu();
    }

    /**
     * Only finishes the screen; a new run that was never saved is dropped.
     */
    private void closeActivity() {
        finish();
    }

    /**
     * Moves one step down runIds, stopping at index 0; setRunId reloads the fields and menu, then
     * refreshRunView rebuilds the rows.
     */
    private void showPreviousRun() {
        if (runIndex <= 0) {
            return;
        }
        runIndex--;
        setRunId(runIds.get(runIndex));
        refreshRunView();
    }

    /**
     * Moves one step up runIds, stopping at the last index, with the same reload as
     * showPreviousRun.
     */
    private void showNextRun() {
        if (runIndex >= runIds.size() - 1) {
            return;
        }
        runIndex++;
        setRunId(runIds.get(runIndex));
        refreshRunView();
    }

    /**
     * Sets the title, rebuilds the graph list and both row models, and redraws the table. A new
     * run is titled with the AddRunFmt pattern and its activity name; an existing run shows
     * WorkoutInfo, with debug titles adding the run ID and an L when it has location records, for
     * example "(42L)".
     */
    private void refreshRunView() {
        if (isNewRun) {
            Activity2 activityInfo = Activity2.getById(activityId);
            if (activityInfo != null) {
                setTitle(AppUtils.format(AppUtils.localize("AddRunFmt"), activityInfo.getNameOrDefault()));
            }
        } else {
            String title = null;
            if (AppUtils.showDebugTitles) {
                RunStore runRecord = RunStore.loadRun(runId, OptionSet.of(RunField.HasLocationRecords));
                if (runRecord != null) {
                    title = AppUtils.format("%s (%d%s)", AppUtils.localize("WorkoutInfo"), runId,
                            runRecord.hasLocationRecords() ? "L" : "");
                }
            }
            setTitle(title == null ? AppUtils.localize("WorkoutInfo") : title);
        }
        // One entry per configured graph whose resolved kind has data for this run; this has to
        // happen before buildViewMenu, which calls hasGraphs.
        graphMetrics = new ArrayList<>();
        Activity2 activityInfo = Activity2.getById(activityId);
        if (activityInfo != null) {
            for (GraphSettings setting : GraphsManager.getGraphs()) {
                MetricGraphType graphType = GraphView2.resolveGraphKind(setting.axisMode, activityInfo.isSpeedBased());
                if (GraphUpdater.hasData(graphType, runId)) {
                    graphMetrics.add(graphType);
                }
            }
        }
        // A pending reload after trimming re-reads every field before the rows are rebuilt from
        // them.
        if (needsReload) {
            needsReload = false;
            setRunId(runId);
        }
        EventLog detailRows = buildDetailRows();
        infoRowModel = detailRows;
        rowModel = !isEditing ? buildViewMenu() : detailRows;
        // The map and graph cells are updated against the new rowModel before the table reload.
        updateMapCell();
        refreshGraphsCell();
        TableView.reloadData(getListView());
    }

    /**
     * Throws away the map view in the map row and creates a new one, so a changed vendor, map type
     * or offset takes effect; the new map draws its tracks once it is ready.
     */
    private void refreshMapCell() {
        if (!hasMap()) {
            return;
        }
        PackedPair target = rowModel.getCell(12);
        if (target == null) {
            return;
        }
        TableCell cell = TableView.cellAt(getListView(), target.second(), target.first());
        if (cell == null) {
            return;
        }
        MapCell mapCell = (MapCell) cell.getContentView();
        if (mapCell == null) {
            mapCell = new MapCell(getActivityContext());
            cell.setContentView(mapCell);
        }
        if (mapCell.getMapView() != null) {
            mapCell.clearMap();
        }
        mapCell.ensureMap();
    }

    /**
     * All three map notifications end in refreshMapCell; these wrappers only give each
     * notification its own entry point.
     */
    private void reloadMapCell() {
        refreshMapCell();
    }

    private void onMapTypeChanged() {
        refreshMapCell();
    }

    private void onMapChinaGPSOffsetChanged() {
        refreshMapCell();
    }

    /**
     * Generates one file in the chosen format and opens it in another app with a matching MIME
     * type. Each branch calls its exporter's keep, finish or compress setter before taking the
     * file, and the location GPX exporter is released whether or not it produced a file. The
     * progress dialog is released afterwards, and a missing file leads to a no-data alert.
     */
    private void openRunData(ExportFormat exportFormat) {
        File fileToOpen = null;
        String mimeType = null;

        if (exportFormat == ExportFormat.GPXFile) {
            AppLog.logWithTag("RunInfoActivity openRunData", "gpxFile");
            RunGpxWriter exporter = new RunGpxWriter(runId, true, false, true);
            if (exporter.getFile() != null) {
                exporter.setKeepFile(true);
                fileToOpen = exporter.getFile();
                mimeType = "application/gpx+xml";
            }
        } else if (exportFormat == ExportFormat.KMLFile) {
            AppLog.logWithTag("RunInfoActivity openRunData", "kmlFile");
            KmlExporter exporter = new KmlExporter(runId, LapEvent.OnDone, true, false, true);
            if (exporter.getFile() != null) {
                exporter.setKeepFile(true);
                fileToOpen = exporter.getFile();
                mimeType = "application/vnd.google-earth.kml+xml";
            }
        } else if (exportFormat == ExportFormat.CSVFile) {
            AppLog.logWithTag("RunInfoActivity openRunData", "csvFile");
            CsvExporter2 exporter = new CsvExporter2(runId, false, true);
            if (exporter.getFile() != null) {
                exporter.setFinished(true);
                fileToOpen = exporter.getFile();
                mimeType = "text/csv";
            }
        } else if (exportFormat == ExportFormat.TCXFile) {
            AppLog.logWithTag("RunInfoActivity openRunData", "tcxFile");
            // TCX and FIT writers must also report success from generate(); a file alone is not
            // enough.
            TcxExporter writer = new TcxExporter(runId);
            writer.setUseExternalStorage(true);
            writer.setVendorExtensions(true);
            if (writer.generate() && writer.getFile() != null) {
                writer.setKeepFileOnReset(true);
                fileToOpen = writer.getFile();
                mimeType = "application/tcx+xml";
            }
        } else if (exportFormat == ExportFormat.FITFile) {
            AppLog.logWithTag("RunInfoActivity openRunData", "fitFile");
            FitExporter writer = new FitExporter(runId);
            writer.setUseExternalStorage(true);
            if (writer.generate() && writer.getFile() != null) {
                writer.setKeepFile(true);
                fileToOpen = writer.getFile();
                mimeType = "application/octet-stream+fit";
            }
        } else if (exportFormat == ExportFormat.LocationsCSVFile) {
            AppLog.logWithTag("RunInfoActivity openRunData", "locationsCSVFile");
            LocationCsvExporter exporter = new LocationCsvExporter(runId, false, true);
            if (exporter.getFile() != null) {
                exporter.setCompressed(true);
                fileToOpen = exporter.getFile();
                mimeType = "text/csv";
            }
        } else if (exportFormat == ExportFormat.LocationsGPXFile) {
            AppLog.logWithTag("RunInfoActivity openRunData", "locationsGPXFile");
            GpxTrackWriter exporter = new GpxTrackWriter(runId, false, true);
            if (exporter.getOutputFile() != null) {
                exporter.setFinished(true);
                fileToOpen = exporter.getOutputFile();
                mimeType = "application/gpx+xml";
            }
            exporter.release();
        }

        if (progressDialog != null) {
            progressDialog.safeRelease();
            progressDialog = null;
        }
        if (fileToOpen != null) {
            AppUtils.openFile(getActivityContext(), fileToOpen, mimeType);
        } else {
            ActivityTypeInfo runStrings = RunStore.getUnits(runId);
            AppAlertDialog noDataDialog = new AppAlertDialog(getActivityContext());
            noDataDialog.setTitle(AppUtils.localize("NoDataTitle"));
            noDataDialog.setMessage(runStrings.localizeFormat("No%sDataMessage"));
            noDataDialog.setPositiveLabel(AppUtils.localize("OK"));
            noDataDialog.show();
        }
    }

    /**
     * File formats share the exported file with its MIME type, the run title and the file name as
     * body. URL formats upload the bytes (sendDataFile, uploadPending, resumeAll) and share plain
     * text whose title and body are the run title and whose URL points at the uploaded file.
     * content stays null when the exporter produced nothing, which shows the no-data alert.
     */
    private void shareRunData(ExportFormat exportFormat) {
        AppUtils.ShareContent content = null;

        if (exportFormat == ExportFormat.RunURL) {
            AppLog.logWithTag("RunInfoActivity shareRunData", "runURL");
            KmlExporter exporter = new KmlExporter(runId, LapEvent.OnDone, true, AppUtils.remoteMode, false);
            if (exporter.getFile() != null) {
                UploadFile.sendDataFile(exporter.getFileName(), exporter.getBytes());
                UploadFile.uploadPending();
                UploadFile.resumeAll();
                content = new AppUtils.ShareContent();
                content.url = RunStore.buildRunUrl(runId, "kml");
                content.mimeType = "text/plain";
                content.body = content.title = RunStore.buildRunTitle(runId, ViewType.Run);
            }
        } else if (exportFormat == ExportFormat.GPXFile) {
            AppLog.logWithTag("RunInfoActivity shareRunData", "gpxFile");
            RunGpxWriter exporter = new RunGpxWriter(runId, true, false, true);
            if (exporter.getFile() != null) {
                content = new AppUtils.ShareContent();
                content.file = exporter.getFile();
                content.mimeType = "application/gpx+xml";
                content.title = RunStore.buildRunTitle(runId, ViewType.Run);
                content.body = exporter.getFileName();
            }
        } else if (exportFormat == ExportFormat.GPXURL) {
            AppLog.logWithTag("RunInfoActivity shareRunData", "gpxFileURL");
            RunGpxWriter exporter = new RunGpxWriter(runId, true, AppUtils.remoteMode, false);
            if (exporter.getFile() != null) {
                UploadFile.sendDataFile(exporter.getFileName(), exporter.getBytes());
                UploadFile.uploadPending();
                UploadFile.resumeAll();
                content = new AppUtils.ShareContent();
                content.url = RunStore.buildRunFileUrl(runId, "https", "gpx", ViewType.Run);
                content.mimeType = "text/plain";
                content.body = content.title = RunStore.buildRunTitle(runId, ViewType.Run);
            }
        } else if (exportFormat == ExportFormat.KMLFile) {
            AppLog.logWithTag("RunInfoActivity shareRunData", "kmlFile");
            KmlExporter exporter = new KmlExporter(runId, LapEvent.OnDone, true, false, true);
            if (exporter.getFile() != null) {
                content = new AppUtils.ShareContent();
                content.file = exporter.getFile();
                content.mimeType = "application/vnd.google-earth.kml+xml";
                content.title = RunStore.buildRunTitle(runId, ViewType.Run);
                content.body = exporter.getFileName();
            }
        } else if (exportFormat == ExportFormat.KMLURL) {
            AppLog.logWithTag("RunInfoActivity shareRunData", "kmlFileURL");
            KmlExporter exporter = new KmlExporter(runId, LapEvent.OnDone, true, AppUtils.remoteMode, false);
            if (exporter.getFile() != null) {
                UploadFile.sendDataFile(exporter.getFileName(), exporter.getBytes());
                UploadFile.uploadPending();
                UploadFile.resumeAll();
                content = new AppUtils.ShareContent();
                content.url = RunStore.buildRunFileUrl(runId, "https", "kml", ViewType.Run);
                content.mimeType = "text/plain";
                content.body = content.title = RunStore.buildRunTitle(runId, ViewType.Run);
            }
        } else if (exportFormat == ExportFormat.CSVFile) {
            AppLog.logWithTag("RunInfoActivity shareRunData", "csvFile");
            CsvExporter2 exporter = new CsvExporter2(runId, false, true);
            if (exporter.getFile() != null) {
                content = new AppUtils.ShareContent();
                content.file = exporter.getFile();
                content.mimeType = "text/csv";
                content.title = RunStore.buildRunTitle(runId, ViewType.Run);
                content.body = exporter.getFileName();
            }
        } else if (exportFormat == ExportFormat.CSVURL) {
            AppLog.logWithTag("RunInfoActivity shareRunData", "csvFileURL");
            CsvExporter2 exporter = new CsvExporter2(runId, AppUtils.remoteMode, false);
            if (exporter.getFile() != null) {
                UploadFile.sendDataFile(exporter.getFileName(), exporter.getBytes());
                UploadFile.uploadPending();
                UploadFile.resumeAll();
                content = new AppUtils.ShareContent();
                content.url = RunStore.buildRunFileUrl(runId, "https", "csv", ViewType.Run);
                content.mimeType = "text/plain";
                content.body = content.title = RunStore.buildRunTitle(runId, ViewType.Run);
            }
        } else if (exportFormat == ExportFormat.TCXFile) {
            AppLog.logWithTag("RunInfoActivity shareRunData", "tcxFile");
            TcxExporter writer = new TcxExporter(runId);
            writer.setUseExternalStorage(true);
            writer.setVendorExtensions(true);
            if (writer.generate() && writer.getFile() != null) {
                content = new AppUtils.ShareContent();
                content.file = writer.getFile();
                content.mimeType = "application/tcx+xml";
                content.title = RunStore.buildRunTitle(runId, ViewType.Run);
                content.body = writer.getFileName();
            }
        } else if (exportFormat == ExportFormat.TCXURL) {
            // The TCX URL export writes to internal storage, is gzipped when remoteMode is set,
            // and uploads the bytes from getFileBytes.
            AppLog.logWithTag("RunInfoActivity shareRunData", "tcxFileURL");
            TcxExporter writer = new TcxExporter(runId);
            writer.setUseExternalStorage(false);
            writer.setVendorExtensions(true);
            writer.setGzipOutput(AppUtils.remoteMode);
            if (writer.generate() && writer.getFile() != null) {
                UploadFile.sendDataFile(writer.getFileName(), writer.getFileBytes());
                UploadFile.uploadPending();
                UploadFile.resumeAll();
                content = new AppUtils.ShareContent();
                content.url = RunStore.buildRunFileUrl(runId, "https", "tcx", ViewType.Run);
                content.mimeType = "text/plain";
                content.body = content.title = RunStore.buildRunTitle(runId, ViewType.Run);
            }
        } else if (exportFormat == ExportFormat.FITFile) {
            AppLog.logWithTag("RunInfoActivity shareRunData", "fitFile");
            FitExporter writer = new FitExporter(runId);
            writer.setUseExternalStorage(true);
            writer.setCompressOutput(AppUtils.remoteMode);
            if (writer.generate() && writer.getFile() != null) {
                content = new AppUtils.ShareContent();
                content.file = writer.getFile();
                content.mimeType = "application/octet-stream+fit";
                content.title = RunStore.buildRunTitle(runId, ViewType.Run);
                content.body = writer.getFileName();
            }
        } else if (exportFormat == ExportFormat.FITURL) {
            AppLog.logWithTag("RunInfoActivity shareRunData", "fitFileURL");
            FitExporter writer = new FitExporter(runId);
            writer.setUseExternalStorage(false);
            writer.setCompressOutput(AppUtils.remoteMode);
            if (writer.generate() && writer.getFile() != null) {
                UploadFile.sendDataFile(writer.getFileName(), writer.getFileBytes());
                UploadFile.uploadPending();
                UploadFile.resumeAll();
                content = new AppUtils.ShareContent();
                content.url = RunStore.buildRunFileUrl(runId, "https", "fit", ViewType.Run);
                content.mimeType = "text/plain";
                content.body = content.title = RunStore.buildRunTitle(runId, ViewType.Run);
            }
        } else if (exportFormat == ExportFormat.LocationsCSVFile) {
            AppLog.logWithTag("RunInfoActivity shareRunData", "locationsCSVFile");
            LocationCsvExporter exporter = new LocationCsvExporter(runId, false, true);
            if (exporter.getFile() != null) {
                content = new AppUtils.ShareContent();
                content.file = exporter.getFile();
                content.mimeType = "text/csv";
                content.title = RunStore.buildRunTitle(runId, ViewType.Locations);
                content.body = exporter.getName();
            }
        } else if (exportFormat == ExportFormat.LocationsCSVURL) {
            AppLog.logWithTag("RunInfoActivity shareRunData", "locationsCSVURL");
            LocationCsvExporter exporter = new LocationCsvExporter(runId, AppUtils.remoteMode, false);
            if (exporter.getFile() != null) {
                UploadFile.sendDataFile(exporter.getName(), exporter.getBytes());
                UploadFile.uploadPending();
                UploadFile.resumeAll();
                content = new AppUtils.ShareContent();
                content.url = RunStore.buildRunFileUrl(runId, "https", "csv", ViewType.Locations);
                content.mimeType = "text/plain";
                content.body = content.title = RunStore.buildRunTitle(runId, ViewType.Locations);
            }
        } else if (exportFormat == ExportFormat.LocationsGPXFile) {
            AppLog.logWithTag("RunInfoActivity shareRunData", "locationsGPXFile");
            GpxTrackWriter exporter = new GpxTrackWriter(runId, false, true);
            if (exporter.getOutputFile() != null) {
                content = new AppUtils.ShareContent();
                content.file = exporter.getOutputFile();
                content.mimeType = "application/gpx+xml";
                content.title = RunStore.buildRunTitle(runId, ViewType.Locations);
                content.body = exporter.getFileName();
            }
            exporter.release();
        } else if (exportFormat == ExportFormat.LocationsGPXURL) {
            AppLog.logWithTag("RunInfoActivity shareRunData", "locationsGPXURL");
            GpxTrackWriter exporter = new GpxTrackWriter(runId, AppUtils.remoteMode, false);
            if (exporter.getOutputFile() != null) {
                UploadFile.sendDataFile(exporter.getFileName(), exporter.getBytes());
                UploadFile.uploadPending();
                UploadFile.resumeAll();
                content = new AppUtils.ShareContent();
                content.url = RunStore.buildRunFileUrl(runId, "https", "gpx", ViewType.Locations);
                content.mimeType = "application/gpx+xml";
                content.body = content.title = RunStore.buildRunTitle(runId, ViewType.Locations);
            }
            exporter.release();
        }

        // Releases the progress dialog created by the format menu before showing the result.
        progressDialog.safeRelease();
        progressDialog = null;
        if (content != null) {
            AppUtils.share(getActivityContext(), content);
        } else {
            ActivityTypeInfo runStrings = RunStore.getUnits(runId);
            AppAlertDialog noDataDialog = new AppAlertDialog(getActivityContext());
            noDataDialog.setTitle(AppUtils.localize("NoDataTitle"));
            noDataDialog.setMessage(runStrings.localizeFormat("No%sDataMessage"));
            noDataDialog.setPositiveLabel(AppUtils.localize("OK"));
            noDataDialog.show();
        }
    }

    /**
     * Same exports as shareRunData, but the result becomes an email: file formats attach the file,
     * URL formats upload first and let the body from buildEmailBody carry the link. noData stays
     * true when nothing was produced; with showEmailAsAlert set, the subject and body are shown in
     * an alert instead of opening a mail composer.
     */
    private void emailRunData(ExportFormat exportFormat) {
        String subject = null;
        String body = null;
        File attachment = null;
        boolean noData = true;

        if (exportFormat == ExportFormat.RunURL) {
            AppLog.logWithTag("RunInfoActivity emailRunData", "runURL");
            KmlExporter exporter = new KmlExporter(runId, LapEvent.OnDone, true, AppUtils.remoteMode, false);
            if (exporter.getFile() != null) {
                UploadFile.sendDataFile(exporter.getFileName(), exporter.getBytes());
                UploadFile.uploadPending();
                UploadFile.resumeAll();
                subject = RunStore.buildRunTitle(runId, ViewType.Run);
                body = RunStore.buildEmailBody(runId, exportFormat);
                noData = false;
            }
        } else if (exportFormat == ExportFormat.GPXFile) {
            AppLog.logWithTag("RunInfoActivity emailRunData", "gpxFile");
            RunGpxWriter exporter = new RunGpxWriter(runId, true, false, true);
            if (exporter.getFile() != null) {
                attachment = exporter.getFile();
                subject = RunStore.buildRunTitle(runId, ViewType.Run);
                body = RunStore.buildEmailBody(runId, exportFormat);
                noData = false;
            }
        } else if (exportFormat == ExportFormat.GPXURL) {
            AppLog.logWithTag("RunInfoActivity emailRunData", "gpxFileURL");
            RunGpxWriter exporter = new RunGpxWriter(runId, true, AppUtils.remoteMode, false);
            if (exporter.getFile() != null) {
                UploadFile.sendDataFile(exporter.getFileName(), exporter.getBytes());
                UploadFile.uploadPending();
                UploadFile.resumeAll();
                subject = RunStore.buildRunTitle(runId, ViewType.Run);
                body = RunStore.buildEmailBody(runId, exportFormat);
                noData = false;
            }
        } else if (exportFormat == ExportFormat.KMLFile) {
            AppLog.logWithTag("RunInfoActivity emailRunData", "kmlFile");
            KmlExporter exporter = new KmlExporter(runId, LapEvent.OnDone, true, false, true);
            if (exporter.getFile() != null) {
                attachment = exporter.getFile();
                subject = RunStore.buildRunTitle(runId, ViewType.Run);
                body = RunStore.buildEmailBody(runId, exportFormat);
                noData = false;
            }
        } else if (exportFormat == ExportFormat.KMLURL) {
            AppLog.logWithTag("RunInfoActivity emailRunData", "kmlFileURL");
            KmlExporter exporter = new KmlExporter(runId, LapEvent.OnDone, true, AppUtils.remoteMode, false);
            if (exporter.getFile() != null) {
                UploadFile.sendDataFile(exporter.getFileName(), exporter.getBytes());
                UploadFile.uploadPending();
                UploadFile.resumeAll();
                subject = RunStore.buildRunTitle(runId, ViewType.Run);
                body = RunStore.buildEmailBody(runId, exportFormat);
                noData = false;
            }
        } else if (exportFormat == ExportFormat.CSVFile) {
            AppLog.logWithTag("RunInfoActivity emailRunData", "csvFile");
            CsvExporter2 exporter = new CsvExporter2(runId, false, true);
            if (exporter.getFile() != null) {
                attachment = exporter.getFile();
                subject = RunStore.buildRunTitle(runId, ViewType.Run);
                body = RunStore.buildEmailBody(runId, exportFormat);
                noData = false;
            }
        } else if (exportFormat == ExportFormat.CSVURL) {
            AppLog.logWithTag("RunInfoActivity emailRunData", "csvFileURL");
            CsvExporter2 exporter = new CsvExporter2(runId, AppUtils.remoteMode, false);
            if (exporter.getFile() != null) {
                UploadFile.sendDataFile(exporter.getFileName(), exporter.getBytes());
                UploadFile.uploadPending();
                UploadFile.resumeAll();
                subject = RunStore.buildRunTitle(runId, ViewType.Run);
                body = RunStore.buildEmailBody(runId, exportFormat);
                noData = false;
            }
        } else if (exportFormat == ExportFormat.TCXFile) {
            AppLog.logWithTag("RunInfoActivity emailRunData", "tcxFile");
            TcxExporter writer = new TcxExporter(runId);
            writer.setUseExternalStorage(true);
            writer.setVendorExtensions(true);
            if (writer.generate() && writer.getFile() != null) {
                attachment = writer.getFile();
                subject = RunStore.buildRunTitle(runId, ViewType.Run);
                body = RunStore.buildEmailBody(runId, exportFormat);
                noData = false;
            }
        } else if (exportFormat == ExportFormat.TCXURL) {
            AppLog.logWithTag("RunInfoActivity emailRunData", "tcxFileURL");
            TcxExporter writer = new TcxExporter(runId);
            writer.setUseExternalStorage(false);
            writer.setVendorExtensions(true);
            writer.setGzipOutput(AppUtils.remoteMode);
            if (writer.generate() && writer.getFile() != null) {
                UploadFile.sendDataFile(writer.getFileName(), writer.getFileBytes());
                UploadFile.uploadPending();
                UploadFile.resumeAll();
                subject = RunStore.buildRunTitle(runId, ViewType.Run);
                body = RunStore.buildEmailBody(runId, exportFormat);
                noData = false;
            }
        } else if (exportFormat == ExportFormat.FITFile) {
            AppLog.logWithTag("RunInfoActivity emailRunData", "fitFile");
            FitExporter writer = new FitExporter(runId);
            writer.setUseExternalStorage(true);
            writer.setCompressOutput(AppUtils.remoteMode);
            if (writer.generate() && writer.getFile() != null) {
                attachment = writer.getFile();
                subject = RunStore.buildRunTitle(runId, ViewType.Run);
                body = RunStore.buildEmailBody(runId, exportFormat);
                noData = false;
            }
        } else if (exportFormat == ExportFormat.FITURL) {
            AppLog.logWithTag("RunInfoActivity emailRunData", "fitFileURL");
            FitExporter writer = new FitExporter(runId);
            writer.setUseExternalStorage(false);
            writer.setCompressOutput(AppUtils.remoteMode);
            if (writer.generate() && writer.getFile() != null) {
                UploadFile.sendDataFile(writer.getFileName(), writer.getFileBytes());
                UploadFile.uploadPending();
                UploadFile.resumeAll();
                subject = RunStore.buildRunTitle(runId, ViewType.Run);
                body = RunStore.buildEmailBody(runId, exportFormat);
                noData = false;
            }
        } else if (exportFormat == ExportFormat.LocationsCSVFile) {
            AppLog.logWithTag("RunInfoActivity emailRunData", "locationsCSVFile");
            LocationCsvExporter exporter = new LocationCsvExporter(runId, false, true);
            if (exporter.getFile() != null) {
                attachment = exporter.getFile();
                subject = RunStore.buildRunTitle(runId, ViewType.Locations);
                body = RunStore.buildEmailBody(runId, exportFormat);
                noData = false;
            }
        } else if (exportFormat == ExportFormat.LocationsCSVURL) {
            AppLog.logWithTag("RunInfoActivity emailRunData", "locationsCSVURL");
            LocationCsvExporter exporter = new LocationCsvExporter(runId, AppUtils.remoteMode, false);
            if (exporter.getFile() != null) {
                UploadFile.sendDataFile(exporter.getName(), exporter.getBytes());
                UploadFile.uploadPending();
                UploadFile.resumeAll();
                subject = RunStore.buildRunTitle(runId, ViewType.Locations);
                body = RunStore.buildEmailBody(runId, exportFormat);
                noData = false;
            }
        } else if (exportFormat == ExportFormat.LocationsGPXFile) {
            AppLog.logWithTag("RunInfoActivity emailRunData", "locationsGPXFile");
            GpxTrackWriter exporter = new GpxTrackWriter(runId, false, true);
            if (exporter.getOutputFile() != null) {
                attachment = exporter.getOutputFile();
                subject = RunStore.buildRunTitle(runId, ViewType.Locations);
                body = RunStore.buildEmailBody(runId, exportFormat);
                noData = false;
            }
            exporter.release();
        } else if (exportFormat == ExportFormat.LocationsGPXURL) {
            AppLog.logWithTag("RunInfoActivity emailRunData", "locationsGPXURL");
            GpxTrackWriter exporter = new GpxTrackWriter(runId, AppUtils.remoteMode, false);
            if (exporter.getOutputFile() != null) {
                UploadFile.sendDataFile(exporter.getFileName(), exporter.getBytes());
                UploadFile.uploadPending();
                UploadFile.resumeAll();
                subject = RunStore.buildRunTitle(runId, ViewType.Locations);
                body = RunStore.buildEmailBody(runId, exportFormat);
                noData = false;
            }
            exporter.release();
        }

        progressDialog.safeRelease();
        progressDialog = null;
        if (noData) {
            ActivityTypeInfo runStrings = RunStore.getUnits(runId);
            AppAlertDialog noDataDialog = new AppAlertDialog(getActivityContext());
            noDataDialog.setTitle(AppUtils.localize("NoDataTitle"));
            noDataDialog.setMessage(runStrings.localizeFormat("No%sDataMessage"));
            noDataDialog.setPositiveLabel(AppUtils.localize("OK"));
            noDataDialog.show();
        } else if (AppUtils.showEmailAsAlert) {
            AppAlertDialog emailDialog = new AppAlertDialog(getActivityContext());
            emailDialog.setTitle(subject);
            emailDialog.setMessage(body);
            emailDialog.setPositiveLabel(AppUtils.localize("OK"));
            emailDialog.show();
        } else {
            AppUtils.sendEmail(this, null, subject, body, attachment);
        }
    }

    /**
     * Releases any progress dialog, then opens the post screen that ShareActivity names for this
     * run; when that target is disabled an alert reports that nothing can be shared.
     */
    private void shareRunToApp() {
        if (progressDialog != null) {
            progressDialog.safeRelease();
            progressDialog = null;
        }
        ShareActivity.PostTarget postTarget = ShareActivity.getViewTarget(runId);
        if (postTarget.isEnabled()) {
            MeterBaseActivity.ActivityIntentExtras extras = postTarget.getTarget();
            if (extras != null) {
                extras.launch(getActivityContext());
            }
        } else {
            AppAlertDialog noShareDialog = new AppAlertDialog(getActivityContext());
            noShareDialog.setTitle(AppUtils.localize("NoShareTitle"));
            noShareDialog.setMessage(AppUtils.localize("NoShareMessage"));
            noShareDialog.setPositiveLabel(AppUtils.localize("OK"));
            noShareDialog.show();
        }
    }

    /**
     * Opens the upgrade screen for one feature as a modal screen with the "back" dismissal kind;
     * it is static because it uses only its arguments.
     */
    private static void showUpgradePrompt(Feature feature, Context context) {
        UpgradeActivity.UpgradeArgs upgradeArgs = new UpgradeActivity.UpgradeArgs();
        upgradeArgs.setFeatureId(feature);
        upgradeArgs.setDismissalKind("back");
        upgradeArgs.setModal(true);
        upgradeArgs.launch(context);
    }

    /**
     * Trimming is offered only for an existing, editable, outdoor run whose RunStateData reports a
     * positive getCount2.
     */
    private boolean canTrimRun() {
        if (useIndoors || isReadOnlyRun || isNewRun) {
            return false;
        }
        RunStateData runStateData = RunStateData.get(runId);
        return runStateData != null && runStateData.getCount2() > 0;
    }

    /**
     * Rewrites every core column of an existing run in one UPDATE, so each accepted edit writes
     * all fields, not only the edited one. Binds follow the placeholder order, with runID last. It
     * then stores fastest speed and pace and the competitor, invalidates the run caches so later
     * reads see the new row, syncs the calendar event, writes the metric fields and posts the
     * update notification.
     */
    private void saveRun() {
        SqlStatement stmt = new SqlStatement("UPDATE run SET activityID=?, startTime=?, runTime=?, stoppedTime=?, distance=?, ascent=?, descent=?, calories=?, notes=?, pathname=? WHERE runID=?");
        stmt.bindInt(activityId);
        stmt.bindUtcDate(startDate);
        stmt.bindDouble(movingTime);
        stmt.bindDouble(stoppedTime);
        stmt.bindDouble(distance);
        stmt.bindDouble(ascent);
        stmt.bindDouble(descent);
        stmt.bindDouble(calories);
        stmt.bindString(notes);
        stmt.bindString(pathname);
        stmt.bindInt(runId);
        stmt.stepStatement();
        stmt.close();
        RunStore.updateSpeedAndPace(fastestSpeed, fastestPace, runId);
        RunStore.updateCompetitorId(competitorId, runId);
        RunStore.invalidateRunCaches(runId);
        syncRunToCloud();
        saveRunMetrics(runId);
        NotificationCenter.post("RunUpdateRunNotification", runId);
    }

    /**
     * Re-estimates energy after a change to moving time, distance, ascent, descent or activity,
     * unless edit bit 32 marks it as hand-entered. For an existing run RunStore's calculation is
     * tried first, using the run's stored elevation setting (true when the record cannot be
     * loaded); the estimate from speed, vertical speed, weight and activity type is used when that
     * returns null.
     */
    private void updateCalories() {
        if ((getRunFlags() & 32) != 0) {
            return;
        }
        double newCalories = 0.0;
        boolean needsEstimate = true;
        if (!isNewRun) {
            RunStore runRecord = RunStore.loadRun(runId, OptionSet.of(RunField.CaloriesUseElevation));
            boolean useElevation = runRecord != null ? runRecord.isCaloriesUseElevation() : true;
            Double cachedCalories = RunStore.calculateCalories(runId, !useElevation);
            if (cachedCalories != null) {
                newCalories = cachedCalories;
                needsEstimate = false;
            }
        }
        if (needsEstimate && movingTime > 0.0 && distance > 0.0) {
            double speed = AppUtils.computeSpeed(distance, movingTime);
            double verticalSpeed = ascent > 0.0 ? AppUtils.computeSpeed(ascent, movingTime) : 0.0;
            newCalories = EnergyTables.energyForDistance(speed, AppUtils.weight,
                    Activity2.getById(activityId).getActivityType(), verticalSpeed) * movingTime;
        }
        // A new value is kept only when it differs by at least one displayed unit: 1.0 kcal, or
        // 0.2388 kcal (close to 1/4.1868) when energy is shown in kJ. Going from 250.0 to 250.6
        // changes nothing in kcal mode but is stored in kJ mode.
        if (Math.abs(newCalories - calories) >= (AppUtils.useCalories ? 1.0 : 0.2388)) {
            calories = newCalories;
            if (!isNewRun) {
                saveRun();
            }
        }
    }

    /**
     * Returns AppUtils.speedCorrection for the given value and the run's wheel size, or -1.0 when
     * the run ID is not valid or has no positive wheel size; only the kind 65 text uses it, with
     * getSourceRecordId as argument.
     */
    private double getSpeedCorrection(int projectedSpeed) {
        if (RunStore.isValidRunId(runId)) {
            RunStore runRecord = RunStore.loadRun(runId, OptionSet.of(RunField.WheelSize));
            if (runRecord != null && runRecord.getWheelSize() > 0.0) {
                return AppUtils.speedCorrection(projectedSpeed, runRecord.getWheelSize());
            }
        }
        return -1.0;
    }

    /**
     * Index of the last sample in the run's cached RevolutionStats, or -1 when the run, the stats
     * or the sample are missing; row 65 appears only when it is positive.
     */
    private int getSourceRecordId() {
        if (RunStore.isValidRunId(runId)) {
            RevolutionStats stats = RevolutionStats.fromCache(runId);
            if (stats != null) {
                SampleRecord sample = stats.getLastSample();
                if (sample != null) {
                    return sample.index;
                }
            }
        }
        return -1;
    }

    /**
     * Scans the cached samples from last to first and returns the count of the first one that
     * passes the isPositive checks; -1 when none passes, there are no samples, or the run ID is
     * not valid.
     */
    private int getLatestFtp() {
        if (RunStore.isValidRunId(runId)) {
            RevolutionStats stats = RevolutionStats.fromCache(runId);
            if (stats != null && stats.getSampleCount() > 0) {
                for (int index = stats.getSampleCount() - 1; index >= 0; index--) {
                    SampleRecord sample = stats.getSamples()[index];
                    if (AppUtils.isPositive(sample.count) && !AppUtils.isPositive(-1)) {
                        return sample.count;
                    }
                }
                return -1;
            }
        }
        return -1;
    }

    /**
     * Same ratio as row 46; buildDetailRows shows that row outside edit mode only when it is
     * positive.
     */
    private double getPowerVariability() {
        return AppUtils.computeRatio(adjustedPower, avgPower);
    }

    /**
     * Asks ElevationLookup for the elevation at the first point of the run's primary elevation
     * data, using startValue as latitude and endValue as longitude, and compares it with the first
     * recorded altitude that isValidAltitude accepts. At most one lookup is started per call, and
     * nothing happens without the feature, elevation points or altitude data.
     */
    private void requestElevationLookup() {
        if (!FeatureGate.isAvailable(Feature.ElevationLookup)) {
            return;
        }
        ElevationData elevationData = ElevationData.getPrimary(runId);
        if (elevationData == null || elevationData.getPointCount() <= 0) {
            return;
        }
        CoordinatePoint elevationPoint = elevationData.getPoints()[0];
        double lat = elevationPoint.startValue;
        double lng = elevationPoint.endValue;
        RunAltitude runAltitude = RunAltitude.findByRunId(runId);
        if (runAltitude == null) {
            return;
        }
        int altitudeCount = runAltitude.getPointCount();
        for (int index = 0; index < altitudeCount; index++) {
            double altitude = runAltitude.getPoints()[index].altitude;
            if (AppUtils.isValidAltitude(altitude)) {
                ElevationLookup lookup = new ElevationLookup();
                lookup.setListener(new ElevationLookup.Listener() {
                    @Override
                    void onError(ElevationLookup lookup, Exception error) {
                        AppLog.logFormatted("RunInfoActivity elevationLookupFailed", "%s", error.toString());
                    }

                    @Override
                    void onElevation(ElevationLookup lookup, double elev) {
                        // On success the adjustment is looked-up elevation minus recorded
                        // altitude, so 120.0 recorded against 135.5 gives 15.5, and the run is
                        // marked YesWithAdjustment. loadRunData starts a lookup only while the
                        // choice is Yes, so a stored adjustment stops later loads from repeating
                        // it; failures are only logged.
                        double adjustment = elev - altitude;
                        AppLog.logFormatted("RunInfoActivity elevationLookupSucceeded",
                                "altitude=%f, elevation=%f, adjustment=%f", altitude, elev, adjustment);
                        SqlStatement stmt = SqlStatement.getCached("UPDATE run SET altitudeAdjust=?, altitudeAdjustment=? WHERE runID=?");
                        stmt.bindInt(AutoAdjustChoice.YesWithAdjustment.getValue());
                        stmt.bindDouble(adjustment);
                        stmt.bindInt(runId);
                        stmt.stepStatement();
                        stmt.resetAndDeactivate();
                        RunStore.invalidateRunCaches(runId);
                    }
                });
                lookup.lookup(lat, lng);
                return;
            }
        }
    }

    /**
     * For an existing run that has power data but no power output yet, takes the speed field of
     * the last cached sample as power output and writes only that field. setRunId calls this after
     * loadRunData, so the zero check sees the stored value.
     */
    private void loadPowerOutput() {
        if (isNewRun || powerOutput > 0.0 || !RevolutionStats.hasPower(runId)) {
            return;
        }
        RevolutionStats revolutionStats = RevolutionStats.fromCache(runId);
        if (revolutionStats == null) {
            return;
        }
        SampleRecord lastSample = revolutionStats.getLastSample();
        if (lastSample == null) {
            return;
        }
        powerOutput = lastSample.speed;
        RunUpdate update = RunUpdate.fromProperty(RunField.PowerOutput);
        RunStore run = new RunStore();
        run.setPowerOutput(powerOutput);
        run.writeFieldUpdates(runId, update);
    }

    /**
     * After confirmation deletes the run with the "runInfo" tag and closes the screen; Cancel
     * leaves everything unchanged.
     */
    private void confirmDeleteRun() {
        String message = RunStore.getUnits(runId).localizeFormat("Delete%sWarning");
        AppAlertDialog confirm = new AppAlertDialog(getActivityContext());
        confirm.setTitle(AppUtils.localize("AreYouSureTitle"));
        confirm.setMessage(message);
        confirm.setNegativeLabel(AppUtils.localize("Cancel"));
        confirm.setPositiveLabel(AppUtils.localize("OK"));
        confirm.setListener(new AppAlertDialog.AlertDialogListener() {
            @Override
            void onPositive() {
                RunStore.deleteRun(runId, "runInfo");
                finish();
            }
        });
        confirm.show();
    }

    /**
     * Stores the stride length (distance divided by steps) when both are positive, writing only
     * the StepLength field, then invalidates the run caches; called after distance or steps
     * change.
     */
    private void updateStepLength() {
        if (distance <= 0.0 || steps <= 0) {
            return;
        }
        RunUpdate update = RunUpdate.fromProperty(RunField.StepLength);
        RunStore run = new RunStore();
        run.setStrideLength(distance / steps);
        run.writeFieldUpdates(runId, update);
        RunStore.invalidateRunCaches(runId);
    }

    /**
     * Updates the run's calendar event only when the run has a non-empty event ID and the calendar
     * feature is enabled; otherwise nothing is done.
     */
    private void syncRunToCloud() {
        String eventId = RunStore.getCalendarEventId(runId);
        if (eventId != null && eventId.length() > 0 && CalendarSettings.isFeatureEnabled(true)) {
            RunStore.syncCalendarEvent(runId, false, true);
        }
    }

    // Bits of the fields the user entered by hand; those are not recomputed.
    private int getRunFlags() {
        // updateCalories tests bit 32 of this value, and loadRouteTotals tests bits 8, 16 and 256.
        return isNewRun ? changedFlags : RunStore.getRunEditFlags(runId);
    }

    /**
     * Sets one edit bit; with changedFlags at 2, marking 8 gives 10. An existing run records the
     * bit in the store instead.
     */
    private void markFieldChanged(int field) {
        if (isNewRun) {
            changedFlags = field | changedFlags;
        } else {
            RunStore.setRunEditFlags(field, runId);
        }
    }

    /**
     * Clears edit bits: with changedFlags at 10, clearing 2 gives ~2 & 10 = 8, and clearing 6
     * removes bits 2 and 4 together.
     */
    private void clearChangedField(int field) {
        if (isNewRun) {
            changedFlags = ~field & changedFlags;
        } else {
            RunStore.clearRunEditFlags(field, runId);
        }
    }

    /**
     * Creates the stored run from the fields, passing changedFlags so hand-entered values stay
     * marked. The values addRun does not take are written afterwards: fastest speed and pace,
     * competitor, notes through a separate UPDATE, the metric fields, and weather through
     * notifyRunUpdated. The calendar is synced only when sync and the calendar feature are
     * enabled, then listeners are told and the new ID is returned.
     */
    private int persistRun() {
        int newRunId = RunStore.addRun(
                routeId,
                activityId,
                startDate,
                movingTime,
                stoppedTime,
                distance,
                ascent,
                descent,
                calories,
                changedFlags,
                true,
                true,
                true,
                true,
                bikeId,
                shoesId,
                true);
        RunStore.updateSpeedAndPace(fastestSpeed, fastestPace, newRunId);
        RunStore.updateCompetitorId(competitorId, newRunId);

        SqlStatement notesStatement = new SqlStatement("UPDATE run SET notes=? WHERE runID=?");
        notesStatement.bindString(notes);
        notesStatement.bindInt(newRunId);
        notesStatement.stepStatement();
        notesStatement.close();

        saveRunMetrics(newRunId);
        notifyRunUpdated(newRunId);
        if (CalendarSettings.isSyncEnabled() && CalendarSettings.isFeatureEnabled(true)) {
            RunStore.syncCalendarEvent(newRunId, false, true);
        }
        NotificationCenter.post("RunUpdateRunNotification", newRunId);
        return newRunId;
    }

    /**
     * Writes every metric, equipment and indoors field to the given run in one field update; the
     * RunStore instance only carries the values. Both saveRun and persistRun use it, so the two
     * paths store the same set of fields.
     */
    private void saveRunMetrics(int targetRunId) {
        RunUpdate fields = RunUpdate.fromProperties(RunField.Steps, RunField.MaxStepsPM, RunField.AvgHeartRate,
                RunField.MaxHeartRate, RunField.AvgWheelRPM, RunField.MaxWheelRPM, RunField.AvgCrankRPM,
                RunField.MaxCrankRPM, RunField.AvgPower, RunField.MaxPower, RunField.AdjustedPower,
                RunField.AvgPowerBalance, RunField.PowerOutput, RunField.PowerIntensity, RunField.PowerScore,
                RunField.PeakPower20Sec, RunField.PeakPower1Min, RunField.PeakPower5Min, RunField.PeakPower10Min,
                RunField.PeakPower20Min, RunField.PeakPower1Hr, RunField.BikeID, RunField.ShoesID,
                RunField.UseIndoors, RunField.BitsEnd);
        RunStore update = new RunStore();
        update.setSteps(steps);
        update.setMaxStepsPerMinute(maxStepCadence);
        update.setAvgHeartRate(avgHeartRate);
        update.setMaxHeartRate(maxHeartRate);
        update.setAvgWheelRpm(avgWheelRpm);
        update.setMaxWheelRpm(maxWheelRpm);
        update.setAvgCrankRpm(avgCycleCadence);
        update.setMaxCrankRpm(maxCycleCadence);
        update.setAvgPower(avgPower);
        update.setMaxPower(maxPower);
        update.setAdjustedPower(adjustedPower);
        update.setAvgPowerBalance(avgPowerBalance);
        update.setPowerOutput(powerOutput);
        update.setPowerIntensity(powerIntensity);
        update.setPowerScore(powerScore);
        update.setPeakPower20Sec(peakPower20Sec);
        update.setPeakPower1Min(peakPower1Min);
        update.setPeakPower5Min(peakPower5Min);
        update.setPeakPower10Min(peakPower10Min);
        update.setPeakPower20Min(peakPower20Min);
        update.setPeakPower1Hr(peakPower1Hr);
        update.setBikeId(bikeId);
        update.setShoesId(shoesId);
        update.setUseIndoors(useIndoors);
        update.writeFieldUpdates(targetRunId, fields);
    }

    /**
     * Writes the weather and its Celsius value as average temperature when the weather is not
     * empty, otherwise clears the stored weather with null, then posts the update notification for
     * that run.
     */
    private void notifyRunUpdated(int targetRunId) {
        if (weather != null && !weather.isEmpty()) {
            RunStore.updateWeather(weather, targetRunId);
            RunStore.updateAvgTemperature(weather.getCelsius(), targetRunId);
        } else {
            RunStore.updateWeather(null, targetRunId);
        }
        NotificationCenter.post("RunUpdateRunNotification", targetRunId);
    }

    /**
     * Falls back to the default activity when the run's activity ID is unknown, so the Trim label
     * always has an activity type.
     */
    private Activity2 getRunActivity() {
        Activity2 activityInfo = Activity2.getById(activityId);
        return activityInfo == null ? Activity2.findDefault() : activityInfo;
    }

    /**
     * Returns the plan that contains the run's activity, or null; the plan row and the locking of
     * rows 23 and 24 depend on it.
     */
    private PlanStore getPlan() {
        PlanStore.PlanMatch planMatch = PlanStore.findPlanOfActivity(activityId);
        return planMatch != null ? planMatch.getPlan() : null;
    }

    /**
     * Handles upload results only after the workout explorer row subscribed to them. Results whose
     * "Output" ends in .kml or .kml.gz open the run's page in a viewer, showing an error when no
     * app can handle it, and then the subscription is removed; other uploads leave it in place.
     */
    private void onUploadSucceeded(Object value) {
        JSONObject uploadResult = (JSONObject) value;
        if (uploadResult == null) {
            return;
        }
        String uploadPath = uploadResult.optString("Output", "");
        if (!uploadPath.endsWith(".kml") && !uploadPath.endsWith(".kml.gz")) {
            return;
        }
        String visualizationUrl = RunStore.buildRunUrl(runId, "kml");
        Intent intent = AppUtils.createViewIntent(visualizationUrl);
        try {
            AppUtils.launchActivity(this, intent, visualizationUrl);
        } catch (ActivityNotFoundException error) {
            AppUtils.showError(getActivityContext(), error);
        }
        NotificationCenter.unsubscribe("UploadSucceededNotification", mapVendorListener);
    }

    /**
     * Order matters: isReadOnlyRun and the fields must be loaded before loadPowerOutput, which
     * checks the stored power output, and the menu refresh then reflects the new run.
     */
    private void setRunId(int targetRunId) {
        runId = targetRunId;
        isReadOnlyRun = RunStore.isPathOnly(targetRunId);
        loadRunData();
        loadPowerOutput();
        refreshOptionsMenu();
    }

    /**
     * Reads the core columns through a cached statement. The getters consume columns in the order
     * of the SELECT list, so the list and the assignments must change together; resetAndDeactivate
     * hands the statement back for reuse.
     */
    private void loadRunData() {
        SqlStatement stmt = SqlStatement.getCached("SELECT routeID, activityID, competitorID, startTime, startTimeZone, runTime, stoppedTime, distance, ascent, descent, calories, caloriesUseElevation, notes, pathname FROM run WHERE runID = ?");
        stmt.bindInt(runId);
        stmt.stepStatement();
        routeId = stmt.getInt();
        activityId = stmt.getInt();
        competitorId = stmt.getInt();
        startDate = stmt.getDateUtc();
        timeZone = stmt.getTimeZone();
        movingTime = stmt.getDouble();
        stoppedTime = stmt.getDouble();
        distance = stmt.getDouble();
        ascent = stmt.getDouble();
        descent = stmt.getDouble();
        calories = stmt.getDouble();
        caloriesUseElevation = stmt.getBoolean();
        notes = stmt.getString();
        pathname = stmt.getString();
        stmt.resetAndDeactivate();
        routeName = Route.getRouteName(routeId);
        // Both fastest values become -1.0 when the store reports none.
        RunStore.SpeedPace speedPace = RunStore.getFastestSpeedAndPace(runId, true);
        if (speedPace != null) {
            fastestSpeed = speedPace.getSpeed();
            fastestPace = speedPace.getPace();
        } else {
            fastestSpeed = -1.0;
            fastestPace = -1.0;
        }
        // The descent read from the row is replaced by RunStore.getDescent, the same source
        // loadRouteTotals uses for route prefills.
        descent = RunStore.getDescent(runId, true);
        OptionSet runFields = OptionSet.ofAll(RunField.Steps, RunField.MaxStepsPM, RunField.AvgHeartRate, RunField.MaxHeartRate,
                RunField.AvgWheelRPM, RunField.MaxWheelRPM, RunField.AvgCrankRPM, RunField.MaxCrankRPM,
                RunField.AvgPower, RunField.MaxPower, RunField.AdjustedPower, RunField.AvgPowerBalance,
                RunField.PowerOutput, RunField.PowerIntensity, RunField.PowerScore,
                RunField.PeakPower20Sec, RunField.PeakPower1Min, RunField.PeakPower5Min,
                RunField.PeakPower10Min, RunField.PeakPower20Min, RunField.PeakPower1Hr,
                RunField.BikeID, RunField.ShoesID, RunField.UseIndoors,
                RunField.AltitudeAdjust, RunField.BitsEnd);
        RunStore runRecord = RunStore.loadRun(runId, runFields);
        if (runRecord != null) {
            steps = runRecord.getSteps();
            maxStepCadence = runRecord.getMaxStepsPerMinute();
            avgHeartRate = runRecord.getAvgHeartRate();
            maxHeartRate = runRecord.getMaxHeartRate();
            avgWheelRpm = runRecord.getAvgWheelRpm();
            maxWheelRpm = runRecord.getMaxWheelRpm();
            avgCycleCadence = runRecord.getAvgCrankRpm();
            maxCycleCadence = runRecord.getMaxCrankRpm();
            avgPower = runRecord.getAvgPower();
            maxPower = runRecord.getMaxPower();
            adjustedPower = runRecord.getAdjustedPower();
            avgPowerBalance = runRecord.getAvgPowerBalance();
            powerOutput = runRecord.getPowerOutput();
            // A non-finite power intensity becomes 0.0, so the display and the "> 0.0" row test
            // treat it as no value.
            powerIntensity = AppUtils.isFiniteValue(runRecord.getPowerIntensity()) ? runRecord.getPowerIntensity() : 0.0;
            powerScore = runRecord.getPowerScore();
            peakPower20Sec = runRecord.getPeakPower20Sec();
            peakPower1Min = runRecord.getPeakPower1Min();
            peakPower5Min = runRecord.getPeakPower5Min();
            peakPower10Min = runRecord.getPeakPower10Min();
            peakPower20Min = runRecord.getPeakPower20Min();
            peakPower1Hr = runRecord.getPeakPower1Hr();
            bikeId = runRecord.getBikeId();
            shoesId = runRecord.getShoesId();
            useIndoors = runRecord.isUseIndoors();
            // A pending automatic altitude adjustment starts an elevation lookup whenever the run
            // is loaded.
            if (runRecord.getAltitudeAdjust() == AutoAdjustChoice.Yes) {
                requestElevationLookup();
            }
        }
        // Weather comes from the store; with the weather feature on and none stored, an empty
        // object is created so the weather row can still edit it.
        weather = RunStore.getWeather(runId);
        if (weather == null && weatherEnabled) {
            weather = new WeatherData();
        }
    }

    /**
     * Does nothing for empty weather; otherwise reuses or replaces the cell's content with a
     * WeatherView and hands it the weather.
     */
    private void setupWeatherCell(TableCell cell) {
        if (!hasWeather()) {
            return;
        }
        View contentView = cell.getContentView();
        WeatherView weatherView;
        if (contentView == null) {
            weatherView = new WeatherView(getActivityContext());
            cell.setContentView(weatherView);
        } else if (contentView instanceof WeatherView) {
            weatherView = (WeatherView) contentView;
        } else {
            weatherView = new WeatherView(getActivityContext());
            cell.setContentView(weatherView);
        }
        weatherView.setWeather(weather);
    }

    /**
     * True only when the weather feature is off and rflktEnabled is on; then the plain temperature
     * row (kind 58) is offered for entering a temperature.
     */
    private boolean shouldShowTemperature() {
        return !weatherEnabled && rflktEnabled;
    }

    /**
     * Frame whose only child is a PanelStack, created by ensurePanel. When the panel attaches, one
     * graph view is created per entry of graphMetrics; when a graph lays out, refreshGraphsCell
     * fills every slot with data for the current run.
     */
    private class GraphsCell extends SafeFrameLayout {
        private final PanelStack.PanelListener panelListener = new PanelStack.PanelListener() {
            private final GraphView2.StopwatchListener graphListener = new GraphView2.StopwatchListener() {
                @Override
                void onGraphLayout(GraphView2 graphView) {
                    refreshGraphsCell();
                }
            };

            @Override
            void onAttached(PanelStack panel) {
                Activity2 activityInfo = Activity2.getById(activityId);
                int graphCount = graphMetrics.size();
                for (int index = 0; index < graphCount; index++) {
                    GraphView2 graphView = GraphView2.createGraphView(
                            GraphView2.resolveGraphKind(graphMetrics.get(index), activityInfo.isSpeedBased()),
                            getActivityContext());
                    graphView.setStopwatchListener(graphListener);
                    panel.setRow(graphView, index);
                    panel.setTitleForAll(AppUtils.format("RunInfoActivity %d", runId));
                }
            }
        };

        GraphsCell(Context context) {
            super(context);
        }

        PanelStack getPanel() {
            return getChildCount() > 0 ? (PanelStack) getChildAt(0) : null;
        }

        /**
         * The slot count and height come from graphMetrics when the panel is created; since the
         * panel is created only when the frame is empty, later changes to the list do not resize
         * it.
         */
        void ensurePanel() {
            if (getChildCount() == 0) {
                PanelStack panel = new PanelStack(getActivityContext());
                panel.setSlotCount(graphMetrics.size());
                panel.setListener(panelListener);
                int height = GRAPH_CELL_HEIGHT * graphMetrics.size();
                addView(panel, new FrameLayout.LayoutParams(-1, height));
            }
        }
    }

    /**
     * Frame whose only child is a MapView, created by ensureMap. onMapReady finds the map row
     * through rowModel and passes it to onItemUpdated, the same path an action on row kind 12
     * takes; onMapDetached stops the map, turns off following and interaction, and redraws the
     * tracks through updateMapCell.
     */
    private class MapCell extends SafeFrameLayout {
        private final MapView.MapEventListener listener = new MapView.MapEventListener() {
            @Override
            void onMapReady(MapView mapView) {
                PackedPair target = rowModel.getCell(12);
                if (target != null) {
                    int mapSection = target.second();
                    int mapRow = target.first();
                    TableCell cell = TableView.cellAt(getListView(), mapSection, mapRow);
                    if (cell != null) {
                        onItemUpdated(mapSection, mapRow, cell);
                    }
                }
            }

            @Override
            void onMapDetached(MapView mapView) {
                mapView.setStarted(false);
                mapView.setFollowEnabled(false);
                mapView.setInteractive(false);
                updateMapCell();
            }
        };

        MapCell(Context context) {
            super(context);
        }

        /**
         * Creates the map only once per frame: no keep-alive, tied to this frame's lifecycle, full
         * width (-1 is MATCH_PARENT) and MAP_CELL_HEIGHT tall.
         */
        void ensureMap() {
            if (getChildCount() == 0) {
                MapView mapView = MapView.create(getActivityContext());
                mapView.setKeepAlive(false);
                addLifecycleListener(mapView);
                mapView.setListener(listener);
                addView(mapView, new FrameLayout.LayoutParams(-1, MAP_CELL_HEIGHT));
            }
        }

        MapView getMapView() {
            return getChildCount() > 0 ? (MapView) getChildAt(0) : null;
        }

        /**
         * Removing the map lets the next ensureMap create a fresh one; refreshMapCell relies on
         * this.
         */
        void clearMap() {
            removeAllViews();
        }
    }

    /**
     * Reads and writes the launch arguments as Intent extras under prefixedKey names. The getter
     * defaults mark a missing value: activityID 0, date 0.0 (returned as null), routeID -2 and
     * runIndex -1. The time zone uses the bare key "timeZone" in both its getter and setter, so
     * the two still match.
     */
    static final class RunIntentBuilder extends MeterBaseActivity.ActivityIntentExtras {
        RunIntentBuilder() {
            super(RunInfoActivity.class);
        }

        int getActivityId() {
            return getIntent2().getIntExtra(prefixedKey("activityID"), 0);
        }

        /**
         * The date travels as epoch seconds; 0.0 is read as no date, so a start exactly at the
         * epoch is treated as absent.
         */
        TimePoint getDate() {
            double epochSeconds = getIntent2().getDoubleExtra(prefixedKey("date"), 0.0);
            return epochSeconds != 0.0 ? TimePoint.fromSeconds(epochSeconds) : null;
        }

        int getRouteId() {
            return getIntent2().getIntExtra(prefixedKey("routeID"), -2);
        }

        ArrayList<Integer> getRunIds() {
            return getIntent2().getIntegerArrayListExtra(prefixedKey("runIDArray"));
        }

        int getRunIndex() {
            return getIntent2().getIntExtra(prefixedKey("runIndex"), -1);
        }

        /**
         * A missing or empty zone ID gives null; an unknown ID is resolved by
         * TimeZone.getTimeZone, which falls back to GMT.
         */
        TimeZone getTimeZone() {
            String timeZoneId = getIntent2().getStringExtra("timeZone");
            return timeZoneId != null && timeZoneId.length() > 0 ? TimeZone.getTimeZone(timeZoneId) : null;
        }

        void setActivityId(int activityId) {
            getIntent2().putExtra(prefixedKey("activityID"), activityId);
        }

        void setDate(TimePoint date) {
            double epochSeconds = date.epochSeconds();
            getIntent2().putExtra(prefixedKey("date"), epochSeconds);
        }

        void setRunIds(ArrayList<Integer> runIds) {
            getIntent2().putIntegerArrayListExtra(prefixedKey("runIDArray"), runIds);
        }

        void setRunIndex(int runIndex) {
            getIntent2().putExtra(prefixedKey("runIndex"), runIndex);
        }

        void setTimeZone(TimeZone timeZone) {
            String timeZoneId = timeZone != null ? timeZone.getID() : null;
            getIntent2().putExtra("timeZone", timeZoneId);
        }

        /**
         * Wraps an incoming intent for reading; onContentReady builds one from the screen's own
         * intent.
         */
        RunIntentBuilder(Intent intent) {
            super(intent);
        }
    }
}
