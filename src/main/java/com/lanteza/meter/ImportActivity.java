/*
 * Drives the review screen for an imported run before it is committed: it finds the newest run
 * flagged as an import, shows a summary cell with a map and stats, and lists rows for route,
 * activity and competitor, or for a path name when the run is path-only. Tabs switch the run
 * between workout and path-only by writing that flag to the run store, then rebuilding the row
 * model. The import button checks the run, creates any missing route, activity or competitor from
 * the stored import dictionary, clears the import flag and closes the screen. Nearly all reads and
 * writes go through `activeRunId`, and the list callbacks read `rowModel`, which `refreshRows`
 * rebuilds.
 */
package com.lanteza.meter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.material.tabs.TabLayout;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * List screen for one pending import. Both the run store and the `importData` dictionary supply
 * row content, and row taps open pickers or save the import.
 */
public final class ImportActivity extends AbstractListFragment {
    /**
     * Summary cell with the run's map on the left and a column of label/value stat pairs on the
     * right. Its fields stay null until `setUp` has built the views, so the setters and visibility
     * methods need `setUp` to have run with a non-null context.
     */
    private static final class RunSummaryView extends TableCell {
        private LinearLayout containerLayout;
        private MapView mapView;
        /**
         * Receives the map callback relayed by `mapListener`. It is set at the start of `setUp`,
         * before the context check, so it is kept even when no views get built.
         */
        PathListener listener;
        /**
         * Held weakly so the cell does not keep the owning screen alive. `getController` returns
         * null if this was never set or the screen has been collected.
         */
        WeakReference<MeterBaseActivity> controllerRef;
        private LinearLayout statsColumn;
        private StyledTextView2 startedLabel;
        private StyledTextView2 startedValue;
        private StyledTextView2 distanceLabel;
        private StyledTextView2 distanceValue;
        private StyledTextView2 paceLabel;
        private StyledTextView2 paceValue;
        private StyledTextView2 ascentLabel;
        private StyledTextView2 ascentValue;

        /**
         * Callback that hands the cell and its map to the owner, so the owner can draw paths into
         * the map.
         */
        abstract static class PathListener {
            abstract void onMapReady(RunSummaryView summaryView, MapView mapView);
        }

        /**
         * Relays the map view's `onMapDetached` event to `listener` as `onMapReady`. It reads the
         * field into a local once, so a listener cleared between the null check and the call
         * cannot cause a null dereference.
         */
        private final MapView.MapEventListener mapListener = new MapView.MapEventListener() {
            @Override
            void onMapDetached(MapView mapView) {
                PathListener pathListener = listener;
                if (pathListener != null) {
                    pathListener.onMapReady(RunSummaryView.this, mapView);
                }
            }
        };

        RunSummaryView(Context context) {
            super(context);
        }

        @Override
        void refresh() {
            super.refresh();
        }

        void setStartedText(String text) {
            startedValue.setText(text);
        }

        void setStartedLabel(String text) {
            startedLabel.setText(text);
        }

        void setPaceText(String text) {
            paceValue.setText(text);
        }

        void setPaceLabel(String text) {
            paceLabel.setText(text);
        }

        void setDistanceText(String text) {
            distanceValue.setText(text);
        }

        void setAscentText(String text) {
            ascentValue.setText(text);
        }

        /**
         * Returns null both when no controller was set and when the weak reference has been
         * cleared. Callers must handle both cases.
         */
        MeterBaseActivity getController() {
            WeakReference<MeterBaseActivity> ref = this.controllerRef;
            return ref != null ? ref.get() : null;
        }

        void setController(MeterBaseActivity controller) {
            this.controllerRef = new WeakReference<MeterBaseActivity>(controller);
        }

        /**
         * GONE, not INVISIBLE, is used, so a hidden stat gives up its space and the remaining
         * pairs close up in the column. Each of the four visibility setters treats a label and its
         * value as one unit.
         */
        void setStartedVisible(boolean visible) {
            int visibility = visible ? View.VISIBLE : View.GONE;
            startedLabel.setVisibility(visibility);
            startedValue.setVisibility(visibility);
        }

        void setPaceVisible(boolean visible) {
            int visibility = visible ? View.VISIBLE : View.GONE;
            paceLabel.setVisibility(visibility);
            paceValue.setVisibility(visibility);
        }

        void setDistanceVisible(boolean visible) {
            int visibility = visible ? View.VISIBLE : View.GONE;
            distanceLabel.setVisibility(visibility);
            distanceValue.setVisibility(visibility);
        }

        void setAscentVisible(boolean visible) {
            int visibility = visible ? View.VISIBLE : View.GONE;
            ascentLabel.setVisibility(visibility);
            ascentValue.setVisibility(visibility);
        }

        /**
         * Builds the whole cell. Call `setController` first, because the map view is registered
         * for lifecycle events only when `getController` returns a screen at that moment. Without
         * a context it returns after storing the listener and leaves every view field null.
         */
        void setUp(PathListener listener) {
            this.listener = listener;

            Context context = getContext();
            if (context == null) {
                return;
            }

            this.containerLayout = new LinearLayout(context);
            this.containerLayout.setOrientation(LinearLayout.HORIZONTAL);

            // The map gets lifecycle events from the controller when one is present. Otherwise it
            // is still created and shown, but not registered.
            this.mapView = MapView.create(context);
            MeterBaseActivity controller = getController();
            if (controller != null) {
                controller.addLifecycleListener(this.mapView);
            }
            this.mapView.setListener(this.mapListener);

            // Width 0 with weight 2 next to the stats column's weight 1 splits the row's spare
            // width two to one. For example, 300 px of spare width gives 200 px to the map and 100
            // px to the stats. The height -1 is MATCH_PARENT, so the map fills the cell height.
            LinearLayout.LayoutParams mapParams = new LinearLayout.LayoutParams(0, -1, 2.0f);
            int margin = horizontalMargin;
            mapParams.setMargins(margin, margin, 0, margin);
            this.containerLayout.addView(this.mapView, mapParams);

            // Labels use the smaller 12pt style in navy and values use 16pt in black. Every label
            // and value below shares these two styles.
            TextStyler statLabelFont = AppUtils.textStyle(12.0f, false);
            TextStyler statValueFont = AppUtils.textStyle(16.0f, false);
            int statLabelColor = Colors.defaultNavy;
            int statValueColor = Colors.blackColor;

            // 4 dp is placed above each label after the first (distance, pace, ascent) to separate
            // the pairs. The started label sits flush at the top.
            int smallGap = AppUtils.dpToPx(4.0f);

            this.statsColumn = new LinearLayout(context);
            this.statsColumn.setOrientation(LinearLayout.VERTICAL);
            // Height -2 is WRAP_CONTENT, so the column is only as tall as its visible stats. Its
            // margins match the map's `horizontalMargin`.
            LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
            columnParams.setMargins(margin, margin, margin, margin);
            this.containerLayout.addView(this.statsColumn, columnParams);

            this.startedLabel = new StyledTextView2(context);
            this.startedLabel.setText(AppUtils.localize("startedLabel"));
            this.startedLabel.setStyle(statLabelFont);
            this.startedLabel.setTextColor(statLabelColor);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(-1, -2, 1.0f);
            labelParams.setMargins(0, 0, 0, 0);
            this.statsColumn.addView(this.startedLabel, labelParams);

            this.startedValue = new StyledTextView2(context);
            this.startedValue.setStyle(statValueFont);
            this.startedValue.setTextColor(statValueColor);
            LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(-1, -2, 1.0f);
            valueParams.setMargins(0, 0, 0, 0);
            this.statsColumn.addView(this.startedValue, valueParams);

            this.distanceLabel = new StyledTextView2(context);
            this.distanceLabel.setText(AppUtils.localize("distanceLabel"));
            this.distanceLabel.setStyle(statLabelFont);
            this.distanceLabel.setTextColor(statLabelColor);
            LinearLayout.LayoutParams distanceLabelParams = new LinearLayout.LayoutParams(-1, -2, 1.0f);
            distanceLabelParams.setMargins(0, smallGap, 0, 0);
            this.statsColumn.addView(this.distanceLabel, distanceLabelParams);

            this.distanceValue = new StyledTextView2(context);
            this.distanceValue.setStyle(statValueFont);
            this.distanceValue.setTextColor(statValueColor);
            LinearLayout.LayoutParams distanceValueParams = new LinearLayout.LayoutParams(-1, -2, 1.0f);
            distanceValueParams.setMargins(0, 0, 0, 0);
            this.statsColumn.addView(this.distanceValue, distanceValueParams);

            // The pace label gets no text here. `fillSummary` sets it from the run's activity type
            // each time it shows pace.
            this.paceLabel = new StyledTextView2(context);
            this.paceLabel.setStyle(statLabelFont);
            this.paceLabel.setTextColor(statLabelColor);
            LinearLayout.LayoutParams paceLabelParams = new LinearLayout.LayoutParams(-1, -2, 1.0f);
            paceLabelParams.setMargins(0, smallGap, 0, 0);
            this.statsColumn.addView(this.paceLabel, paceLabelParams);

            this.paceValue = new StyledTextView2(context);
            this.paceValue.setStyle(statValueFont);
            this.paceValue.setTextColor(statValueColor);
            LinearLayout.LayoutParams paceValueParams = new LinearLayout.LayoutParams(-1, -2, 1.0f);
            paceValueParams.setMargins(0, 0, 0, 0);
            this.statsColumn.addView(this.paceValue, paceValueParams);

            this.ascentLabel = new StyledTextView2(context);
            this.ascentLabel.setText(AppUtils.localize("ascentLabel"));
            this.ascentLabel.setStyle(statLabelFont);
            this.ascentLabel.setTextColor(statLabelColor);
            LinearLayout.LayoutParams ascentLabelParams = new LinearLayout.LayoutParams(-1, -2, 1.0f);
            ascentLabelParams.setMargins(0, smallGap, 0, 0);
            this.statsColumn.addView(this.ascentLabel, ascentLabelParams);

            this.ascentValue = new StyledTextView2(context);
            this.ascentValue.setStyle(statValueFont);
            this.ascentValue.setTextColor(statValueColor);
            LinearLayout.LayoutParams ascentValueParams = new LinearLayout.LayoutParams(-1, -2, 1.0f);
            ascentValueParams.setMargins(0, 0, 0, 0);
            this.statsColumn.addView(this.ascentValue, ascentValueParams);

            // The style is applied before the content view is attached. The finished horizontal
            // container then becomes the cell's content.
            this.setStyle(CellStyle.Default);
            this.setContentView(this.containerLayout);
        }
    }

    /**
     * Row ids stored as keys in `rowModel`. `bindItem` and `onItemUpdated` switch on them after
     * mapping a list position back to an id.
     */
    private static final int ROW_SUMMARY = 0;
    private static final int ROW_ROUTE = 1;
    private static final int ROW_ACTIVITY = 2;
    private static final int ROW_COMPETITOR = 3;
    private static final int ROW_ROUTE_NAME = 4;
    private static final int ROW_IMPORT_BUTTON = 5;

    /**
     * Keys in `tabTitles`. `createContentView` and `onTabSelected` look them up by tab order, so
     * tab order and segment meaning are linked only through this list.
     */
    private static final int SEGMENT_WORKOUT = 0;
    private static final int SEGMENT_PATH = 1;

    /**
     * Keys read from the import dictionary stored with the run. They describe a route, activity or
     * competitor that does not exist yet and that `saveImport` creates.
     */
    private static final String KEY_CREATE_ACTIVITY_NAME = "kImportDictKeyCreateActivityName";
    private static final String KEY_CREATE_ACTIVITY_TYPE_ID = "kImportDictKeyCreateActivityTypeID";
    private static final String KEY_CREATE_ACTIVITY_SPEED_BASED = "kImportDictKeyCreateActivitySpeedBased";
    private static final String KEY_CREATE_ROUTE_NAME = "kImportDictKeyCreateRouteName";
    private static final String KEY_CREATE_COMPETITOR_NAME = "kImportDictKeyCreateCompetitorName";
    private static final String KEY_CREATE_COMPETITOR_INITIALS = "kImportDictKeyCreateCompetitorInitials";
    private static final String KEY_CREATE_IMPORT_FILE_TYPE = "kImportDictKeyCreateImportFileType";

    /**
     * Snapshot of the run's path-only flag taken in `onContentReady`. It stays fixed while the
     * store flag changes with the tabs, and when true it blocks switching to the workout tab.
     */
    private boolean isPathImport;
    /**
     * Set by `saveImport` after a successful save. `markStopped` reads it to open the run details
     * for the imported run.
     */
    private boolean shouldShowRunInfo;
    /**
     * Newest run with import=1, or -1 when none exists. Every store read and write on this screen
     * is keyed by it.
     */
    private int activeRunId;
    /**
     * Kept so a pending lookup can have its listener detached when it is replaced or the screen is
     * destroyed.
     */
    private ReverseGeocoder localityLookup;
    /**
     * Import dictionary for the run. It is an empty object rather than null when the store has
     * none, so `optTextOrNull` and `has` calls can use it without a null check.
     */
    private JSONObject importData;
    private TabLayout tabControl;
    /**
     * Maps tab order to segment keys and titles. It is filled in `onBeforeCreate` with workout
     * first and path second.
     */
    private SortedItemList tabTitles;
    /**
     * Row and section model for the list. It is replaced by `refreshRows` rather than mutated, and
     * all item-count, type and binding callbacks read it.
     */
    private EventLog rowModel;
    /**
     * Read once in `onContentReady`. It decides whether the competitor row looks disabled and
     * whether tapping it opens the picker or the upgrade screen.
     */
    private boolean hasCompetitorsFeature;

    /**
     * Loads the pending run and its import data, fills in a missing competitor name, and starts a
     * locality lookup to name an unnamed path. Runs are sorted by runID descending, so when
     * several imports are pending, the highest id wins and the others are not touched here.
     */
    @Override
    void onContentReady() {
        super.onContentReady();

        // Only the first row is read. If no run has import=1, the id becomes -1 and the
        // run-specific setup below is skipped by the validity check.
        SqlStatement query = new SqlStatement("SELECT runID FROM run WHERE import=1 ORDER BY runID DESC");
        if (query.step()) {
            this.activeRunId = query.getInt();
        } else {
            AppLog.logWithTag("ImportActivity onCreate", "no runID during import");
            this.activeRunId = -1;
        }
        query.close();

        // For an invalid id, `isPathImport` stays false and `importData` stays null, so later code
        // that reads `importData` depends on a valid run having been found here.
        if (RunStore.isValidRunId(this.activeRunId)) {
            this.isPathImport = RunStore.isPathOnly(this.activeRunId);
            JSONObject stored = RunStore.getImportDict(this.activeRunId);
            if (stored != null) {
                this.importData = stored;
            } else {
                this.importData = new JSONObject();
            }

            // The copy into the name key means `bindItem` and `saveImport` see initials as the
            // competitor name. For example, stored initials "AB" with no name make "AB" the name
            // to create.
            String competitorName = AppUtils.optTextOrNull(this.importData, KEY_CREATE_COMPETITOR_NAME);
            String competitorInitials = AppUtils.optTextOrNull(this.importData, KEY_CREATE_COMPETITOR_INITIALS);
            // Runs only when initials but no name were stored in the import data.
            if (AppUtils.isEmpty(competitorName) && AppUtils.isNotEmpty(competitorInitials)) {
                try {
                    this.importData.put(KEY_CREATE_COMPETITOR_NAME, competitorInitials);
                } catch (JSONException ignored) {
                }
            }

            // A lookup is started only when the run has no path name yet and has primary elevation
            // data. A name the user already set is never overwritten by this lookup.
            String pathname = RunStore.getPathname(this.activeRunId);
            if (AppUtils.isEmpty(pathname)) {
                ElevationData primary = ElevationData.getPrimary(this.activeRunId);
                if (primary != null) {
                    // Name the path after the locality of its first point
                    CoordinatePoint point = primary.getPoints()[0];
                    TrackPoint location = new TrackPoint(point.startValue, point.endValue);
                    // Any earlier lookup loses its listener first, so only the newest lookup can
                    // write the path name.
                    if (this.localityLookup != null) {
                        this.localityLookup.setListener(null);
                    }
                    this.localityLookup = new ReverseGeocoder();
                    this.localityLookup.setListener(new ReverseGeocoder.ReverseGeocoderListener() {
                        @Override
                        void onResult(ReverseGeocoder geocoder, String locality) {
                            // An empty or null locality is only logged and leaves the path name
                            // unchanged.
                            if (locality != null && locality.length() > 0) {
                                RunStore.updatePathname(locality, ImportActivity.this.activeRunId);
                                if (rowModel != null) {
                                    // Only the path-name row is reloaded. It is found through the
                                    // current `rowModel`, so if that row is absent (for example in
                                    // workout mode) nothing is reloaded, but the name is still
                                    // stored.
                                    int id = ROW_ROUTE_NAME;
                                    PackedPair pos = rowModel.positionById(id);
                                    if (pos != null) {
                                        TableView.reloadRow(getListView(), pos.second(), pos.first());
                                    }
                                }
                            } else {
                                AppLog.logWithTag("ImportActivity onCreate", "no locality");
                            }
                        }

                        @Override
                        void onError(ReverseGeocoder geocoder, Exception error) {
                            AppLog.logFormatted("ImportActivity onCreate", "exception, %s", error.toString());
                        }
                    });
                    // The callback fires later, so the path name may still be empty when the list
                    // first binds and fills in when the result arrives.
                    this.localityLookup.lookupAddress(location.getLatitude(), location.getLongitude());
                }
            }
        }

        this.hasCompetitorsFeature = FeatureGate.isAvailable(Feature.Competitors);

        this.setTitle(AppUtils.localize("Import"));
    }

    @Override
    void onHomeSelected() {
        super.onHomeSelected();

        cleanupImportState();
    }

    /**
     * Sets up the tab titles before the content view is built, because `createContentView`
     * iterates this list.
     */
    @Override
    void onBeforeCreate() {
        super.onBeforeCreate();

        this.tabTitles = SortedItemList.create();
        this.tabTitles.addItem(SEGMENT_WORKOUT, AppUtils.localize("Workout"));
        this.tabTitles.addItem(SEGMENT_PATH, AppUtils.localize("Path"));
    }

    @Override
    View createContentView() {
        super.createContentView();

        LinearLayout root = new LinearLayout(this.getActivityContext());
        root.setOrientation(LinearLayout.VERTICAL);
        // The initial tab is chosen from the stored path-only flag, not from `isPathImport`.
        // Path-only selects the path tab and otherwise the workout tab is selected.
        boolean importedPath = RunStore.isPathOnly(this.activeRunId);

        this.tabControl = new TabLayout(this.getActivityContext());
        // Tabs are added in the list's order and selected as they are added, so exactly one tab,
        // the one whose key matches the stored state, ends up selected.
        for (int index = 0; index < this.tabTitles.size(); index++) {
            TabLayout.Tab tab = this.tabControl.newTab();
            tab.setText((CharSequence) this.tabTitles.getItemByOrder(index));
            this.tabControl.addTab(tab);
            int segmentKey = this.tabTitles.getKeyByOrder(index);
            switch (segmentKey) {
                case SEGMENT_WORKOUT:
                    if (!importedPath) {
                        tab.select();
                    }
                    break;
                case SEGMENT_PATH:
                    if (importedPath) {
                        tab.select();
                    }
                    break;
                default:
                    break;
            }
        }
        // The listener is attached after the initial selection, so selecting the starting tab
        // above does not trigger `onTabSelected`.
        this.tabControl.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            // Called when a tab is selected.
            public void onTabSelected(TabLayout.Tab tab) {
                // Passes the tab's position, which `onTabSelected` maps back to a segment key
                // through `tabTitles`.
                ImportActivity.this.onTabSelected(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        root.addView(this.tabControl);
        getListView().setStyle(com.lanteza.meter.TableView.TableStyle.Grouped);
        root.addView(getListView());
        return root;
    }

    /**
     * Switches the run between workout and path-only when the tapped tab differs from the stored
     * state, then rebuilds the list. A run that was path-only when the screen loaded cannot
     * switch, and tapping workout only shows an explanation.
     */
    private void onTabSelected(int tabIndex) {
        int segmentKey = this.tabTitles.getKeyByOrder(tabIndex);
        boolean pathOnly = RunStore.isPathOnly(this.activeRunId);
        // The early return leaves the stored flag unchanged for path-only imports, so the rows and
        // summary keep their path-only form whichever tab shows as selected.
        if (isPathImport) {
            if (segmentKey == SEGMENT_WORKOUT) {
                showAlert(AppUtils.localize("ImportPathOnlyTitle"),
                        AppUtils.localize("ImportPathOnlyMessage")
                );
            }
            // A path-only import stays on the tab that was tapped
            TabLayout.Tab tab = this.tabControl.getTabAt(tabIndex);
            if (tab != null) {
                tab.select();
            }
            return;
        }
        // Nothing changes when the tap matches the current state, for example tapping workout
        // while the run is not path-only.
        if ((!pathOnly && segmentKey == SEGMENT_WORKOUT) || (pathOnly && segmentKey == SEGMENT_PATH)) {
            return;
        }
        if (segmentKey == SEGMENT_PATH) {
            pathOnly = true;
        } else if (segmentKey == SEGMENT_WORKOUT) {
            pathOnly = false;
        }
        // The new flag is written before the summary refresh and row rebuild below, because both
        // read it from the store.
        RunStore.updatePathOnly(pathOnly, this.activeRunId);

        // The summary cell is refilled in place because its pace, ascent and started label depend
        // on path-only mode. The position comes from the old `rowModel`, which the summary row is
        // part of in both modes.
        PackedPair summaryPos = this.rowModel.positionById(ROW_SUMMARY);
        if (summaryPos != null) {
            TableCell cell = TableView.cellAt(getListView(), summaryPos.second(), summaryPos.first());
            if (cell != null) {
                fillSummary((RunSummaryView) cell);
            }
        }
        // The rows are rebuilt because path-only shows only the path-name row, while workout shows
        // route, activity and competitor. The list then scrolls back to the first section, which
        // holds the summary.
        refreshRows();
        TableView.reloadData(getListView());
        int summaryIdx = this.rowModel.markerOrdinal(0);
        TableView.scrollToRow(getListView(), summaryIdx);
    }

    /**
     * Computes up to four display strings from the run's info and shows each stat pair only when
     * its string exists and the mode allows it. Pace appears only for workouts and ascent only for
     * path-only runs, while started time and distance appear in both.
     */
    private void fillSummary(RunSummaryView summaryView) {
        RunStore.RunInfo runInfo = RunStore.getRunInfo(this.activeRunId);
        TimePoint date = null;
        TimeZone timeZone = null;

        String startedText = null;
        String distanceText = null;
        String paceText = null;
        String ascentText = null;

        if (runInfo != null) {
            date = runInfo.getStartTime();
            timeZone = runInfo.getStartTimeZone();
        }

        // The date and time are both formatted in the run's own start time zone, not the device's.
        // The result is the medium date, a newline, then the medium time, giving two lines in the
        // value view.
        if (date != null && timeZone != null) {
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
            dateFormat.setTimeZone(timeZone);
            String value = dateFormat.format(date);
            DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
            timeFormat.setTimeZone(timeZone);
            startedText = value.concat(AppUtils.format("\n%s", timeFormat.format(date)));
        }

        if (runInfo != null) {
            double distance = runInfo.getDistance();
            // A zero or negative distance, or an unknown activity, leaves `distanceText` null, so
            // the distance pair is hidden. The unit comes from the run's activity.
            if (distance > 0) {
                Activity2 activity = Activity2.getById(runInfo.getActivityId());
                if (activity != null) {
                    distanceText = AppUtils.formatWithUnit(activity.getDistanceUnit(), distance, false, true, false);
                }
            }
        }

        if (runInfo != null) {
            double runTime = runInfo.getRunTime();
            // The run time is formatted as a duration with trimming enabled. A run time of 0
            // leaves the pace pair hidden.
            if (runTime > 0) {
                boolean trimZeros = true;
                paceText = TimeFormat.formatDuration(runTime, trimZeros);
            }
        }

        if (runInfo != null) {
            double ascent = runInfo.getAscent();
            if (ascent > 0) {
                Activity2 activity = Activity2.getById(runInfo.getActivityId());
                if (activity != null) {
                    ascentText = AppUtils.formatWithUnitShort(activity.getDistanceUnit(), ascent, true, false);
                }
            }
        }

        // The flag is read from the store, so after a tab switch this reflects the new mode rather
        // than `isPathImport`.
        boolean pathOnly = RunStore.isPathOnly(this.activeRunId);

        if (startedText != null) {
            summaryView.setStartedVisible(true);
            // Path-only runs label the date with "dateLabel" and workouts with "startedLabel",
            // which overrides the text `setUp` gave the label.
            String startedLabel = AppUtils.localize(pathOnly ? "dateLabel" : "startedLabel");
            summaryView.setStartedLabel(startedLabel);
            summaryView.setStartedText(startedText);
        } else {
            summaryView.setStartedVisible(false);
        }

        if (distanceText != null) {
            summaryView.setDistanceVisible(true);
            summaryView.setDistanceText(distanceText);
        } else {
            summaryView.setDistanceVisible(false);
        }

        // Reaching this branch means `paceText` is set, which only happens when `runInfo` was
        // non-null. The label key is built by the activity type from the "%sTimeLower" pattern.
        if (paceText != null && !pathOnly) {
            summaryView.setPaceVisible(true);
            Activity2 activity = Activity2.getById(runInfo.getActivityId());
            String paceLabel = activity.getType().format("%sTimeLower");
            summaryView.setPaceLabel(paceLabel);
            summaryView.setPaceText(paceText);
        } else {
            summaryView.setPaceVisible(false);
        }

        if (ascentText != null && pathOnly) {
            summaryView.setAscentVisible(true);
            summaryView.setAscentText(ascentText);
        } else {
            summaryView.setAscentVisible(false);
        }
    }

    /**
     * Count comes from the current `rowModel`, so `refreshRows` must have run before the list asks
     * for items.
     */
    @Override
    int getItemCount() {
        return this.rowModel.sizeHint();
    }

    /**
     * Creates a cell for the row when none is given, then fills it according to the row id looked
     * up from the row model. Binding the route and competitor rows can write to the run store, so
     * simply showing the list can fix up unset values.
     */
    @Override
    TableCell bindItem(int type, int pos, TableCell cell) {
        int id = this.rowModel.findIdByPair(type, pos);
        // Cells are created by row id. The four detail rows share the Value1 style, and the import
        // button and unknown ids get a plain cell.
        if (cell == null) {
            switch (id) {
                case ROW_SUMMARY:
                    RunSummaryView summary = new RunSummaryView(this.getActivityContext());
                    cell = summary;
                    // The controller is set before `setUp` so the new map view is registered for
                    // the screen's lifecycle events.
                    summary.setController(this);
                    summary.setUp(new RunSummaryView.PathListener() {
                        @Override
                        void onMapReady(RunSummaryView summaryView, MapView mapView) {
                            ImportActivity.this.showPathChooser(mapView);
                        }
                    });
                    break;

                case ROW_ROUTE_NAME:
                case ROW_ROUTE:
                case ROW_COMPETITOR:
                case ROW_ACTIVITY:
                    cell = new TableCell(this.getActivityContext());
                    cell.setStyle(TableCell.CellStyle.Value1);
                    break;

                case ROW_IMPORT_BUTTON:
                default:
                    cell = new TableCell(this.getActivityContext());
                    break;
            }
        }

        // Filling happens on every bind, for new and reused cells alike, so each case sets all the
        // text it needs.
        switch (id) {
            case ROW_SUMMARY:
                cell.setSelectionStyle(TableCell.SelectionStyle.None);
                fillSummary((RunSummaryView) cell);
                break;

            case ROW_ROUTE:
                cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                cell.setText(AppUtils.localize("Route"));

                // Route id cases: a real route shows its name, 0 shows "NewRoute" in bold, and any
                // other id (such as -2) shows the route to be created from the import data. If no
                // such name exists, the run is reset to 0.
                int routeId = RunStore.getRouteIdForRun(this.activeRunId);
                String createRouteName = AppUtils.optTextOrNull(this.importData, KEY_CREATE_ROUTE_NAME);
                cell.applyDetailFont();

                if (Route.isRealRouteId(routeId)) {
                    String routeName = Route.getRouteName(routeId);
                    cell.setDetailText(routeName);
                } else {
                    if (routeId == 0) {
                        cell.applyBoldDetailFont();
                        cell.setDetailText(AppUtils.localize("NewRoute"));
                    } else {
                        if (AppUtils.isNotEmpty(createRouteName)) {
                            cell.setText(AppUtils.localize("AddRoute"));
                            cell.applyTextFont();
                            cell.setDetailText(createRouteName);

                        } else {
                            // With no route name to create, the run falls back to id 0 in the
                            // store, so `saveImport` later finds no -2 route to create.
                            RunStore.updateRouteId(0, this.activeRunId);
                            cell.applyBoldDetailFont();
                            cell.setDetailText(AppUtils.localize("NewRoute"));
                        }
                    }
                }
                break;

            case ROW_ACTIVITY:
                cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                cell.setText(AppUtils.localize("Activity"));

                // A missing activity with a name to create shows "AddActivity" with that name,
                // which `saveImport` turns into a real activity. With neither, "UnknownValue" is
                // shown.
                Activity2 activity = RunStore.getActivity(this.activeRunId);
                String createName = AppUtils.optTextOrNull(this.importData, KEY_CREATE_ACTIVITY_NAME);
                if (activity != null) {
                    cell.setDetailText(activity.getNameOrDefault());
                } else {
                    if (AppUtils.isNotEmpty(createName)) {
                        cell.setText(AppUtils.localize("AddActivity"));
                        cell.applyTextFont();
                        cell.setDetailText(createName);
                    } else {
                        cell.setDetailText(AppUtils.localize("UnknownValue"));
                    }
                }
                break;

            case ROW_COMPETITOR:
                cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                cell.setText(AppUtils.localize("Competitor"));
                if (!hasCompetitorsFeature) {
                    cell.applyTextColor();
                }
                // Competitor id cases: 0 shows competitor 0, using "CompetitorMe" when its name is
                // empty; -1 picks a competitor now and stores it; any other id shows that
                // competitor's name.
                int competitorId = RunStore.getCompetitorId(this.activeRunId);
                if (competitorId == 0) {
                    Competitor competitor = Competitor.getById(0);
                    if (competitor != null) {
                        cell.setDetailText(competitor.getName());
                        if (AppUtils.isEmpty(competitor.getName())) {
                            cell.setDetailText(AppUtils.localize("CompetitorMe"));
                            cell.applyBoldDetailFont();
                        }
                    }
                } else if (competitorId == -1) {
                    // No competitor chosen yet: take the one used by the last import
                    int importedCompetitorId = BaseImporter.getSelectedCompetitorId();
                    // When self is allowed, a remembered 0 is taken as-is. When it is not, a
                    // remembered 0 falls to the next branch along with -1.
                    if (importedCompetitorId == 0 && AppUtils.selfAllowed) {
                        RunStore.updateCompetitorId(0, this.activeRunId);
                        cell.setDetailText(AppUtils.localize("CompetitorMe"));
                    } else if (importedCompetitorId == -1 || importedCompetitorId == 0) {
                        // With at least two competitors, the one at index 1 of `getAll` is chosen.
                        // Otherwise the run falls back to competitor 0.
                        if (Competitor.getAll().size() >= 2) {
                            Competitor competitor = (Competitor) Competitor.getAll().get(1);
                            RunStore.updateCompetitorId(competitor.getId(), this.activeRunId);
                            cell.setDetailText(competitor.getName());

                        } else {
                            RunStore.updateCompetitorId(0, this.activeRunId);
                            Competitor competitor = Competitor.getById(0);
                            if (competitor != null) {
                                cell.setDetailText(competitor.getName());
                                if (AppUtils.isEmpty(competitor.getName())) {
                                    cell.setDetailText(AppUtils.localize("CompetitorMe"));
                                    cell.applyBoldDetailFont();
                                }
                            }
                        }
                    } else {
                        // A remembered id other than 0 or -1 is stored for this run even if
                        // `getById` finds no such competitor, in which case the detail text stays
                        // unset.
                        RunStore.updateCompetitorId(importedCompetitorId, this.activeRunId);
                        Competitor competitor = Competitor.getById(importedCompetitorId);
                        if (competitor != null) {
                            cell.setDetailText(competitor.getName());
                        }
                    }
                } else {
                    Competitor competitor = Competitor.getById(competitorId);
                    if (competitor != null) {
                        cell.setDetailText(competitor.getName());
                    }
                }
                break;

            case ROW_ROUTE_NAME:
                cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                cell.setText(AppUtils.localize("RoutesRouteName"));
                cell.setDetailText(RunStore.getPathname(this.activeRunId));
                break;

            case ROW_IMPORT_BUTTON:
                cell.setText(AppUtils.localize("Import"));
                cell.setTextGravity(1);
                cell.setTextColor(Colors.whiteColor);
                cell.setBackgroundColor(Colors.appGreenOnWhite);
                break;

            default:
                break;
        }

        return cell;
    }

    /**
     * Returns the number of rows in the given section of the row model.
     */
    @Override
    int getItemType(int sectionIndex) {
        return this.rowModel.countInMarker(sectionIndex);
    }

    /**
     * Section count equals the number of markers `refreshRows` started.
     */
    @Override
    int getSpanCount() {
        return this.rowModel.markerCount();
    }

    @Override
    int getPosition(int type, int pos) {
        return this.rowModel.findIdByPair(type, pos);
    }

    /**
     * Each time the screen starts, it checks that the pending run still exists and rebuilds the
     * rows, so changes made in pickers opened from this screen show up on return.
     */
    @Override
    void markStarted() {
        super.markStarted();

        // Leave the screen when the imported run no longer exists
        int count = 0;
        SqlStatement query = new SqlStatement("SELECT count(*) FROM run WHERE runID=?;");
        query.bindInt(this.activeRunId);
        // A failed step or a count of 0 both mean the run is gone. The screen is finished, but the
        // rows below are still rebuilt in this call.
        final boolean value = query.step();
        if (value != false) {
            count = query.getInt();
        }
        if (value == false || count == 0) {
            AppLog.logWithTag("ImportActivity viewWillAppear", "no runID during import");
            finishIfNoRun();
        }
        query.close();

        this.refreshRows();
        TableView.reloadData(getListView());
    }

    /**
     * Opens the run details as a modal screen holding only the imported run, at index 0 of a
     * one-element id list. This happens only after `saveImport` set the flag.
     */
    @Override
    void markStopped() {
        super.markStopped();

        if (this.shouldShowRunInfo) {
            ArrayList<Integer> runIds = new ArrayList<Integer>();
            runIds.add(this.activeRunId);
            RunInfoActivity.RunIntentBuilder intent = new RunInfoActivity.RunIntentBuilder();
            intent.setRunIndex(0);
            intent.setRunIds(runIds);
            intent.setModal(true);
            intent.launch(getActivityContext());
        }
    }

    /**
     * Handles a tap on a row. Route, activity and competitor open modal pickers keyed by the run,
     * the path-name row opens an inline editor, and the import button saves.
     */
    @Override
    void onItemUpdated(int type, int pos, TableCell cell) {
        int id = this.rowModel.findIdByPair(type, pos);
        switch (id) {
            case ROW_SUMMARY:
                break;

            case ROW_ROUTE:
                SelectRouteActivity.RouteSelectArgs routeArgs = new SelectRouteActivity.RouteSelectArgs();
                // The picker is opened with route 0 preselected and the run id to assign the
                // chosen route to.
                routeArgs.setSelectedRouteID(0);
                routeArgs.setRouteForRunID(this.activeRunId);
                routeArgs.setModal(true);
                routeArgs.launch(getActivityContext());
                break;

            case ROW_ACTIVITY:
                ActivitiesActivity.ActivitiesIntentBuilder activitiesArgs = new ActivitiesActivity.ActivitiesIntentBuilder();
                activitiesArgs.setRunID(this.activeRunId);
                activitiesArgs.setModal(true);
                activitiesArgs.launch(getActivityContext());
                break;

            case ROW_COMPETITOR:
                // Without the competitors feature, tapping opens the upgrade screen for that
                // feature instead, to be dismissed with "back".
                if (this.hasCompetitorsFeature) {
                    CompetitorsActivity.CompetitorsIntent competitorArgs = new CompetitorsActivity.CompetitorsIntent();
                    competitorArgs.setRunId(this.activeRunId);
                    competitorArgs.setModal(true);
                    competitorArgs.launch(getActivityContext());
                } else {
                    UpgradeActivity.UpgradeArgs upgradeArgs = new UpgradeActivity.UpgradeArgs();
                    upgradeArgs.setFeatureId(Feature.Competitors);
                    upgradeArgs.setDismissalKind("back");
                    upgradeArgs.setModal(true);
                    upgradeArgs.launch(getActivityContext());
                }
                break;

            case ROW_IMPORT_BUTTON:
                saveImport();
                break;

            case ROW_ROUTE_NAME:
                TextEditDialog routeNameDialog = new TextEditDialog(
                        this.getActivityContext(), InputType.Title
                );
                routeNameDialog.setTitle(AppUtils.localize("RoutesRouteName"));
                TextEditDialog.EditCallback routeNameCallback = new TextEditDialog.EditCallback() {
                    @Override
                    String getValue() {
                        String pathname = RunStore.getPathname(activeRunId);
                        return pathname;
                    }

                    @Override
                    void save(String value, boolean dialogSuccess) {
                        // A cancelled dialog changes nothing. Any text the user confirms is
                        // stored, including an empty one, since `canSave` accepts all input, and
                        // `saveImport` is where an empty path name is rejected.
                        if (!dialogSuccess) {
                            return;
                        }
                        RunStore.updatePathname(value, ImportActivity.this.activeRunId);
                        TableView.reloadRow(getListView(), type, pos);
                    }

                    @Override
                    boolean canSave(String text) {
                        return true;
                    }
                };
                routeNameDialog.setListener(routeNameCallback);
                routeNameDialog.show();
                break;
        }
    }

    /**
     * Validates the pending run and commits it. Each failing check shows an alert and returns
     * without finishing. Store writes made before the failure are kept: a route created here is
     * stored on the run, so a retry sees a real route id and does not create a second one.
     */
    private void saveImport() {
        boolean ispathonly = RunStore.isPathOnly(this.activeRunId);

        // Path-only runs need a name before anything else is written.
        if (ispathonly) {
            String pathname = RunStore.getPathname(this.activeRunId);
            if (AppUtils.isEmpty(pathname)) {
                showAlert(AppUtils.localize("PathnameRequired"),
                        AppUtils.localize("PathnameRequiredProblem")
                );
                return;
            }
        }

        int routeId = RunStore.getRouteIdForRun(this.activeRunId);
        // Path-only runs are given route id -2. For workouts, -2 means "create the route named in
        // the import data".
        if (ispathonly) {
            if (routeId != -2) {
                RunStore.updateRouteId(-2, this.activeRunId);
            }
        } else {
            // The run waits for a route to be created from the import data
            if (routeId == -2) {
                String createRouteName = AppUtils.optTextOrNull(this.importData, KEY_CREATE_ROUTE_NAME);
                if (!AppUtils.isNotEmpty(createRouteName)) {
                    showAlert(AppUtils.localize("RouteRequired"), AppUtils.localize("RouteRequiredChoose"));
                    return;
                }

                // A failed insert is detected by checking the returned id, and the run's route id
                // is updated only when that id is a real route.
                int r = Route.insertRoute(createRouteName, true, true, true, true, true, 0.0, 0.0, false);
                if (!Route.isRealRouteId(r)) {
                    showAlert(AppUtils.localize("RouteRequired"), AppUtils.localize("RouteRequiredProblem"));
                    return;
                }

                RunStore.updateRouteId(r, this.activeRunId);
            }
        }

        // An activity is created only when the run has none. The type and speed-based flag come
        // from the import data when present, otherwise from the default activity.
        Activity2 activity2 = RunStore.getActivity(this.activeRunId);
        if (activity2 == null) {
            String createName = AppUtils.optTextOrNull(this.importData, KEY_CREATE_ACTIVITY_NAME);

            Integer typeId = null;
            if (this.importData.has(KEY_CREATE_ACTIVITY_TYPE_ID)) {
                typeId = this.importData.optInt(KEY_CREATE_ACTIVITY_TYPE_ID);
            }

            Boolean speedBased = null;
            if (this.importData.has(KEY_CREATE_ACTIVITY_SPEED_BASED)) {
                speedBased = this.importData.optBoolean(KEY_CREATE_ACTIVITY_SPEED_BASED);
            }

            // Missing values are taken from the default activity
            Activity2 defaultActivity = Activity2.findDefault();
            // `findDefault` is used before the name check, so a default activity must exist even
            // when the import supplies both type and speed flag.
            ActivityType sportType = typeId != null ? ActivityType.fromId(typeId.intValue()) : defaultActivity.getActivityType();

            boolean placeholder;
            if (speedBased != null) {
                placeholder = speedBased;
            } else {
                placeholder = defaultActivity.isSpeedBased();
            }

            // A name is required for the new activity. Without one, the save stops here and an
            // existing route change stays stored.
            if (!AppUtils.isNotEmpty(createName)) {
                showAlert(AppUtils.localize("ActivityRequired"), AppUtils.localize("ActivityRequiredChoose"));
                return;
            }

            Activity2 newActivity = new Activity2(sportType);
            newActivity.getName().selectByLabel(createName);
            newActivity.setSpeedBased(placeholder);
            // Run time goes top-left on the new activity. The bottom-left stat is distance for
            // speed-based activities and speed/pace otherwise.
            newActivity.setTopLeftStat(MetricType4.RunTime);

            if (placeholder) {
                MetricType4 distanceMetric = MetricType4.Distance;
                newActivity.setBottomLeftStat(distanceMetric);
            } else {
                MetricType4 paceMetric = MetricType4.SpeedPace;
                newActivity.setBottomLeftStat(paceMetric);
            }

            newActivity.save();

            RunStore.updateActivityId(newActivity.getActivityId(), this.activeRunId);
        }

        // The activity is read again so this also covers one created just above. A Yes or No
        // indoors setting is copied onto the run, while AppSetting leaves the run unchanged.
        Activity2 activity = RunStore.getActivity(activeRunId);
        if (activity.getUseIndoorsSetting() != SettingChoice.AppSetting) {
            RunStore.updateUseIndoors(activity.getUseIndoorsSetting() == SettingChoice.Yes, activeRunId);
        }

        String createCompetitorName = AppUtils.optTextOrNull(this.importData, KEY_CREATE_COMPETITOR_NAME);
        String createCompetitorInitials = AppUtils.optTextOrNull(this.importData, KEY_CREATE_COMPETITOR_INITIALS);

        // Competitors are created only for workout runs still at -1. The cases are: a name to
        // create, initials to create, or otherwise the competitor at index 1 of `getAll` when at
        // least two exist.
        int competitorId = RunStore.getCompetitorId(this.activeRunId);
        if (competitorId == -1 && !ispathonly) {
            if (AppUtils.isNotEmpty(createCompetitorName)) {
                String initials = createCompetitorInitials;
                // Initials are derived from the name only when none were stored and the name
                // differs, ignoring case, from the localized default competitor name. For the
                // default name, empty initials are passed to `insert`.
                if (AppUtils.isEmpty(initials) && !createCompetitorName.equalsIgnoreCase(AppUtils.localize("CompetitorDefaultName"))) {
                    initials = Competitor.initialsOf(createCompetitorName);
                }
                int newCompetitorId = Competitor.insert(
                        Competitor.pickLeastUsedIconId(),
                        createCompetitorName,
                        initials,
                        1
                );
                if (newCompetitorId == -1) {
                    showAlert(AppUtils.localize("CompetitorRequired"),
                            AppUtils.localize("CompetitorRequiredProblem")
                    );
                    return;
                }
                RunStore.updateCompetitorId(newCompetitorId, this.activeRunId);

            } else if (AppUtils.isNotEmpty(createCompetitorInitials)) {
                // With only initials, they serve as both name and initials of the new competitor.
                int newCompetitorId = Competitor.insert(
                        Competitor.pickLeastUsedIconId(),
                        createCompetitorInitials,
                        createCompetitorInitials,
                        1
                );
                if (newCompetitorId == -1) {
                    showAlert(AppUtils.localize("CompetitorRequired"), AppUtils.localize("CompetitorRequiredProblem"));
                    return;
                }
                RunStore.updateCompetitorId(newCompetitorId, this.activeRunId);

            } else {
                if (Competitor.getAll().size() < 2) {
                    showAlert(AppUtils.localize("CompetitorRequired"), AppUtils.localize("CompetitorRequiredChoose"));
                    return;
                }
                RunStore.updateCompetitorId(((Competitor) Competitor.getAll().get(1)).getId(), this.activeRunId);
            }
        }

        // Path-only runs end with competitor -1. For workouts, the final id is remembered for the
        // next import unless it is 0 and self is not allowed, which matches the check `bindItem`
        // makes when reading it back.
        if (ispathonly) {
            RunStore.updateCompetitorId(-1, this.activeRunId);
        } else {
            int id = RunStore.getCompetitorId(this.activeRunId);
            if (id != 0 || AppUtils.selfAllowed) {
                BaseImporter.setSelectedCompetitorId(id);
            }
        }

        // Clearing the import flag is what removes the run from this screen's query. The
        // notification and the analytics event carry the run id and the imported file type, which
        // defaults to the `None` value when absent.
        if (RunStore.isValidRunId(this.activeRunId)) {
            RunStore.updateImport(false, this.activeRunId);
            NotificationCenter.post("RunUpdateRunNotification", this.activeRunId);
            int type = this.importData.optInt(KEY_CREATE_IMPORT_FILE_TYPE, BaseImporter.FileType.None.getValue());
            Bundle params = new Bundle();
            params.putInt("import_type", type);
            Analytics.logEventWithParams("ab_import", params);
        }

        if (ispathonly) {
            RunPath.selectPath(this.activeRunId);
        }

        // `finish` only asks the screen to close, so setting `shouldShowRunInfo` right after it is
        // still in time for `markStopped`, which opens the run details once the screen stops.
        closeScreen();

        this.shouldShowRunInfo = true;

        cleanupImportState();
    }

    /**
     * Draws the imported run's path, and the official path of its route when one exists, into the
     * summary map and fits the map to their bounds. The map is made static: not started, not
     * following, not interactive.
     */
    private void showPathChooser(MapView mapView) {
        RunDataSeries currentSeries = ZoneSeries.tryCreate(this.activeRunId);
        ItemRow currentPath = null;
        RunDataSeries officialSeries = null;
        int officialRunId = -1;

        int routeId = RunStore.getRouteIdForRun(this.activeRunId);
        // An official path is drawn only for a real route whose official run id is valid and has
        // data.
        if (Route.isRealRouteId(routeId)) {
            officialRunId = Route.resolveOfficialRunId(routeId);
            if (RunStore.isValidRunId(officialRunId)) {
                officialSeries = ZoneSeries.tryCreate(officialRunId);
            }
        }

        if (currentSeries != null) {
            currentPath = ChartPaths.createCurrentPath(currentSeries, "ImportActivity current path");
            // Each path is enabled only when its average speed is below 25, so faster runs are
            // drawn but disabled.
            currentPath.setEnabled(currentSeries.getData().getAverageSpeed() < 25);
        }

        ChartPaths paths = new ChartPaths();
        paths.setPath(currentPath);
        if (currentPath != null) {
            paths.addPath(currentPath);
        }
        if (officialSeries != null) {
            ItemRow officialPath = ChartPaths.createOfficialPath(
                    officialSeries, "ImportActivity official path"
            );
            officialPath.setEnabled(officialSeries.getData().getAverageSpeed() < 25);
            paths.addPath(officialPath);
        }

        // Course markers come from the imported run when it has a path, and otherwise from the
        // official run.
        if (currentPath != null) {
            MapUpdateController.addCourseMarkers(this.activeRunId, paths, false);
        } else if (officialSeries != null) {
            MapUpdateController.addCourseMarkers(officialRunId, paths, false);
        }

        mapView.setStarted(false);
        mapView.setFollowEnabled(false);
        mapView.setInteractive(false);

        mapView.showOverlayForRegion(paths.viewBounds(true), paths);
    }

    /**
     * Builds a fresh row model. The summary row comes first, then the path-name row for path-only
     * runs or the route, activity and competitor rows for workouts, and finally the import button.
     * The marker calls between them delimit the sections the list reads through `getSpanCount` and
     * `getItemType`.
     */
    private void refreshRows() {
        EventLog model = EventLog.create();
        this.rowModel = model;
        this.rowModel.startMarker();
        this.rowModel.addKey(ROW_SUMMARY);
        this.rowModel.startKeyedMarker(ROW_SUMMARY);

        if (RunStore.isPathOnly(this.activeRunId)) {
            this.rowModel.addKey(ROW_ROUTE_NAME);
        } else {
            this.rowModel.addKey(ROW_ROUTE);
            this.rowModel.addKey(ROW_ACTIVITY);
            this.rowModel.addKey(ROW_COMPETITOR);
        }

        this.rowModel.startMarker();
        this.rowModel.addKey(ROW_IMPORT_BUTTON);
    }

    private void showAlert(String title, String message) {
        AppAlertDialog dialog = new AppAlertDialog(this.getActivityContext());
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setPositiveLabel(AppUtils.localize("OK"));
        dialog.show();
    }

    /**
     * A new intent rebuilds the screen entirely, so the newest pending import is loaded again.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        recreateActivity();
    }

    /**
     * The locality callback reads `rowModel` and the list view, so it is detached here and the
     * lookup dropped before the screen is torn down.
     */
    @Override
    protected void onDestroy() {
        this.importData = null;
        this.rowModel = null;
        if (this.localityLookup != null) {
            this.localityLookup.setListener(null);
            this.localityLookup = null;
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        cleanupImportState();
    }

    /**
     * Called on home, back and after a save, so the importer's state is reset whichever way the
     * screen is left.
     */
    private void cleanupImportState() {
        BaseImporter.reset();
        BaseImporter.clearPending();
    }

    private void finishIfNoRun() {
        closeScreen();
    }

    private void closeScreen() {
        this.finish();
    }

    /**
     * Launch extras bound to this screen's class.
     */
    static final class ImportIntentBuilder extends MeterBaseActivity.ActivityIntentExtras {
        ImportIntentBuilder() {
            super(ImportActivity.class);
        }
    }
}
