/*
 * Runs a map screen with three parts: a tab row that picks the tracking mode, the map view in the
 * middle and a strip of three labels at the bottom. One ValueSink receives the NotificationCenter
 * keys and sends each to a handler, which switches the mode, changes the map type, rebuilds the
 * map view, or starts or stops the timers. Most updates go through refreshOrDefer. If the last
 * data update is under 5 seconds old, it updates the map and labels at once. Otherwise it sets
 * pendingRefresh, and the 0.5-second refresh timer does the update on a later tick. Camera
 * position, zoom, tilt, heading and scale are kept in static fields, so they outlast a rebuilt map
 * view and any instance of this activity.
 */
package com.lanteza.meter;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.material.tabs.TabLayout;

public final class MapActivity extends MeterBaseActivity {

    /**
     * Static camera state, shared by every instance. onViewportChanged writes it, and
     * onMapDetached puts it back when the stored mode is Manual.
     */
    private static float mapZoom;
    private static float mapTilt;
    private static float mapHeading;
    /**
     * The last scale reported through onZoomChanged, handed back to the map by getZoom.
     */
    private static float savedScale;
    private static double savedLatitude;
    private static double savedLongitude;
    private MapView mapView;
    private FloatVector2 routeOverlay;
    private ValueSink notificationListener;
    private RepeatingTimer refreshTimer;
    private RepeatingTimer pollTimer;
    /**
     * The time of the last deferred refresh, or of startTimers. onPollTick updates the labels only
     * when this is at least one second old. While it is null, the poll never updates labels.
     */
    private TimePoint idleTimer;
    /**
     * Set by refreshOrDefer when the data is stale. onRefreshTimer performs the update and clears
     * it.
     */
    private boolean pendingRefresh;
    private TabLayout tabs;
    /**
     * Maps tracking-mode values to tab positions and is rebuilt in markStarted. While it is null,
     * syncTabSelection does nothing.
     */
    private SortedItemList tabList;
    private TimePoint tabSwitchTimer;
    private FrameLayout mapContainer;
    private StyledTextView2 distanceLabel;
    private StyledTextView2 activityLabel;
    private StyledTextView2 timeLabel;

    /**
     * rebuildMapView installs this listener on each new map view. It keeps the static camera state
     * in step with the map and changes the mode on attach and detach.
     */
    private final MapView.MapEventListener mapListener = new MapView.MapEventListener() {
        @Override
        void onViewportChanged(double latitude, double longitude, float zoom, float tilt, float heading) {
            savedLatitude = latitude;
            savedLongitude = longitude;
            mapZoom = zoom;
            mapTilt = tilt;
            mapHeading = heading;
        }

        @Override
        float getZoom() {
            return savedScale;
        }

        @Override
        void onMapAttached(MapView view) {
            // On attach, any mode other than Manual becomes Manual, both on the view and in the
            // stored mode, and the selected tab follows.
            TrackingMode2 currentMode = view.getDisplayMode();
            TrackingMode2 manualMode = TrackingMode2.Manual;
            if (currentMode != manualMode) {
                view.setViewMode(manualMode);
                MapView.setMapMode(manualMode);
                MapActivity.this.syncTabSelection();
            }
        }

        @Override
        void onMapDetached(MapView view) {
            // On detach, the view is rebuilt from stored settings. The compass is shown according
            // to the traffic flag, and the map type and mode come from MapView's statics.
            view.setFollowEnabled(true);
            view.setStarted(true);
            view.setCompassVisible(MapView.isTrafficEnabled());
            view.setViewMapType(MapView.getMapType());
            TrackingMode2 savedMode = MapView.getMapMode();
            view.setViewMode(savedMode);
            MapActivity.this.syncTabSelection();
            view.setInteractive(true);
            MapActivity.this.refreshOrDefer();
            // In manual mode the camera goes back to where the user left it
            if (savedMode == TrackingMode2.Manual) {
                // These five values are the ones last written by onViewportChanged.
                view.setViewport(savedLatitude, savedLongitude, mapZoom, mapTilt, mapHeading);
            }
        }

        @Override
        void onZoomChanged(float scale) {
            savedScale = scale;
        }
    };

    static final class MapActivityIntent extends MeterBaseActivity.ActivityIntentExtras {

        MapActivityIntent() {
            super(MapActivity.class);
        }
    }

    private void refreshOnModelUpdate() {
        refreshOrDefer();
    }

    private void onOfflineChanged() {
        // secondsFromNow of a past time is negative, so negating it gives the age. A last update
        // 12 s old triggers a full reload; one 3 s old does nothing.
        double elapsed = -AppUtils.lastUpdateTime.secondsFromNow();
        if (elapsed > 10.0) {
            reloadAll();
        }
    }

    /**
     * Stops before it starts: timers are cancelled and model updates unsubscribed before the map
     * view is replaced. markStarted then rebuilds the tabs and subscribes again against the new
     * view.
     */
    private void reloadAll() {
        onPauseHook();
        markStopped();
        rebuildMapView();
        markStarted();
        onResumeWork();
        refreshOrDefer();
    }

    private void onRouteSelected(Object notificationObject) {
        Route route = (Route)notificationObject;
        // A route with a non-zero id selects TrackRoute. A null route or id 0 falls back to
        // TrackLocation.
        TrackingMode2 targetMode = (route != null && route.getRouteId() != 0) ? TrackingMode2.TrackRoute : TrackingMode2.TrackLocation;
        // The mode is set only when it differs from the current one, so selecting a route of the
        // same kind leaves the view as it is.
        if (mapView != null && mapView.getDisplayMode() != targetMode) {
            mapView.setViewMode(targetMode);
            MapView.setMapMode(targetMode);
        }
        MapUpdateController.applyIfSpeedLow();
        syncTabSelection();
    }

    // Updates right away while the data is fresh, otherwise leaves it to the refresh timer
    private void refreshOrDefer() {
        // Example: an update 2 s ago gives elapsed 2.0, so the update runs now. An update 7 s ago
        // sets the flag, and the update waits for the next 0.5 s tick.
        double elapsed = -AppUtils.lastUpdateTime.secondsFromNow();
        if (elapsed < 5.0) {
            updateMapState();
        } else {
            pendingRefresh = true;
        }
    }

    private void openSettings() {
        MapSettingsActivity.MapSettingsIntent si = new MapSettingsActivity.MapSettingsIntent();
        si.setTitleExtra(AppUtils.localize("SettingsMapSettings"));
        si.setModal(true);
        si.launch(getActivityContext());
    }

    private void startTimers() {
        // The null check makes repeated calls harmless: a running timer and its idle point are
        // kept.
        if (refreshTimer == null) {
            pendingRefresh = false;
            // Starting the idle point now keeps the poll from updating labels during its first
            // second.
            idleTimer = TimePoint.now();
            refreshTimer = new RepeatingTimer(0.5, new RepeatingTimer.TimerListener() {
                @Override void onFire(RepeatingTimer timer) {
                    onRefreshTimer();
                }
            });
        }
    }

    private void startPoll() {
        if (pollTimer == null) {
            pollTimer = new RepeatingTimer(1.0, new RepeatingTimer.TimerListener() {
                @Override void onFire(RepeatingTimer timer) {
                    onPollTick();
                }
            });
        }
        // This runs on every call, even when the poll timer already exists.
        refreshOrDefer();
    }

    private void stopTimers() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        // With idleTimer null, poll ticks update nothing until startTimers or a refresh sets it
        // again.
        idleTimer = null;
    }

    private void stopPoll() {
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
    }

    /**
     * With idleTimer at T, a tick at T+1.2 s updates the labels and a tick at T+0.4 s does
     * nothing.
     */
    private void onPollTick() {
        if (idleTimer != null) {
            double elapsed = -idleTimer.secondsFromNow();
            if (elapsed >= 1.0) {
                tryUpdateLabels();
            }
        }
    }

    /**
     * This fires every 0.5 s but acts only on a deferred refresh. Resetting idleTimer then makes
     * the poll wait another second before its own label update.
     */
    private void onRefreshTimer() {
        if (!pendingRefresh) {
            return;
        }
        updateMapState();
        idleTimer = TimePoint.now();
        pendingRefresh = false;
    }

    /**
     * The timers are recreated after a significant time change. The poll is restarted only if it
     * was running, so a backgrounded screen still has no poll.
     */
    private void onTimeChanged() {
        stopTimers();
        startTimers();
        if (pollTimer != null) {
            stopPoll();
            startPoll();
        }
    }

    /**
     * Updates the labels first, then the speed-dependent route step, then the map type from the
     * stored setting.
     */
    private void updateMapState() {
        tryUpdateLabels();
        MapUpdateController.applyIfSpeedLow();
        if (mapView != null) {
            mapView.setViewMapType(MapView.getMapType());
        }
    }

    /**
     * Label updates are skipped while StopwatchView.updating is set or a dialog is active. A later
     * tick or refresh brings them up to date.
     */
    private void tryUpdateLabels() {
        if (StopwatchView.updating) {
            return;
        }
        if (AppUtils.activeDialog != null) {
            return;
        }
        updateLabels();
    }

    private void syncTabSelection() {
        if (mapView == null || tabList == null) {
            return;
        }
        // The tab position is looked up from the mode's value. This relies on the tabs having been
        // added in tabList's order, as markStarted does.
        int idx = tabList.getOrderByKey(mapView.getDisplayMode().getValue());
        TabLayout.Tab tab = tabs.getTabAt(idx);
        if (tab != null) {
            tab.select();
        }
    }

    private void updateLabels() {
        Double dist = RunModel.getDistance();
        // A null distance is shown as 0.
        double rawDist = dist != null ? dist.doubleValue() : 0.0;
        distanceLabel.setText(TimeFormat.formatDuration(rawDist, false));
        int runId = RunModel.getCurrentRunId();
        String label = "";
        // With run id -1, the middle label shows the selected route's name when that route exists
        // and is empty otherwise. For any other id, it shows the run's path name.
        if (runId == -1) {
            int routeId = RunModel.getSelectedRouteId();
            if (Route.getById(routeId) != null) {
                label = Route.nameForId(routeId);
            }
        } else {
            label = RunStore.getPathname(runId);
        }
        activityLabel.setText(label);
        Activity2 activity = RunModel.getCurrentActivity();
        // When no activity is current, the right label keeps its previous text.
        if (activity != null) {
            String sec = AppUtils.formatDistance(activity.getDistanceUnit(), RunModel.getDistanceTotal(), false, false, false);
            timeLabel.setText(sec);
        }
    }

    private void rebuildMapView() {
        // The old view is removed before a new one is made, so the container never holds two map
        // views.
        if (mapView != null) {
            mapContainer.removeView(mapView);
        }
        mapView = MapView.create(getActivityContext());
        addLifecycleListener(mapView);
        mapView.setListener(mapListener);
        // -1 is MATCH_PARENT, so the map fills the container.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -1);
        mapContainer.addView(mapView, lp);
    }

    private void onChinaOffsetChanged() {
        reloadAll();
    }

    private void onTabSelected(int position) {
        // The position is turned back into a mode through tabList. The mode is applied only when
        // it differs, so selecting a tab from syncTabSelection, which already matches the mode,
        // changes nothing.
        TrackingMode2 targetMode = TrackingMode2.fromValue(tabList.getKeyByOrder(position));
        if (mapView != null && mapView.getDisplayMode() != targetMode) {
            mapView.setViewMode(targetMode);
            MapView.setMapMode(targetMode);
            MapUpdateController.applyIfSpeedLow();
        }
        tabSwitchTimer = null;
    }

    private void onMapTypeChanged() {
        if (mapView != null) {
            mapView.setViewMapType(MapView.getMapType());
        }
    }

    private void onMapVendorChanged() {
        reloadAll();
    }

    @Override
    void onResumeWork() {
        super.onResumeWork();
        // On resume, the view takes the stored mode, which the tab and route handlers keep
        // current, and the selected tab follows it.
        if (mapView != null) {
            mapView.setViewMode(MapView.getMapMode());
            syncTabSelection();
        }
    }

    @Override
    void markStopped() {
        stopTimers();
        stopPoll();
        if (mapView != null) {
            // MapUpdateController.enqueueRoute is given the current view before the model-update
            // subscription is dropped.
            MapUpdateController.enqueueRoute(mapView);
        }
        // Only model updates are dropped here. The keys subscribed in onContentReady stay active
        // until onDestroy, so they are still handled while the screen is stopped.
        NotificationCenter.unsubscribe("ModelUpdateNotification", notificationListener);
        super.markStopped();
    }

    @Override
    void markStarted() {
        super.markStarted();
        updateLabels();
        // The tabs are rebuilt from nothing on each start. The Heading entry exists only when
        // MapHeading is available, so positions must always be mapped through tabList rather than
        // fixed.
        tabList = SortedItemList.create();
        tabList.addText(TrackingMode2.TrackLocation.getValue(), AppUtils.localize("Location"));
        if (FeatureGate.isAvailable(Feature.MapHeading)) {
            tabList.addText(TrackingMode2.TrackHeading.getValue(), AppUtils.localize("Heading"));
        }
        tabList.addText(TrackingMode2.TrackRoute.getValue(), AppUtils.localize("Route"));
        tabList.addText(TrackingMode2.Manual.getValue(), AppUtils.localize("ActivityZoneSetManual"));
        tabs.removeAllTabs();
        for (int i = 0; i < tabList.size(); i++) {
            TabLayout.Tab tab = tabs.newTab();
            tab.setText((CharSequence)tabList.getItemByOrder(i));
            // A tab is added as selected only when its mode equals the stored map mode.
            tabs.addTab(tab, TrackingMode2.fromValue(tabList.getKeyByOrder(i)) == MapView.getMapMode());
        }
        startTimers();
        startPoll();
        if (mapView != null) {
            MapUpdateController.updateRoute(mapView, true);
        }
        // Model updates are subscribed only while the screen is started, matching the unsubscribe
        // in markStopped.
        NotificationCenter.subscribe("ModelUpdateNotification", notificationListener);
    }

    @Override void finishActivity() {
        // Both timers are stopped first so that no tick runs against a finishing screen.
        stopTimers();
        stopPoll();
        super.finishActivity();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item = menu.add(AppUtils.localize("Settings"));
        item.setIcon(AppUtils.loadIcon("icon_settings.png", -1));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                openSettings();
                return true;
            }
        });
        return true;
    }

    @Override protected void onDestroy() {
        if (notificationListener != null) {
            // unsubscribeAll removes every subscription of the sink, including those made in
            // onContentReady, before the reference is cleared.
            NotificationCenter.unsubscribeAll(notificationListener);
            notificationListener = null;
        }
        stopTimers();
        stopPoll();
        mapView = null;
        routeOverlay = null;
        tabs = null;
        tabList = null;
        super.onDestroy();
    }

    @Override
    View createContentView() {
        // Every size change of the root, such as the first layout or a rotation, goes through
        // refreshOrDefer.
        LinearLayout root = new LinearLayout(getActivityContext()) {
            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);
                refreshOrDefer();
            }
        };
        root.setOrientation(LinearLayout.VERTICAL);

        tabs = new TabLayout(getActivityContext());
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override public void onTabUnselected(TabLayout.Tab tab) { }
            @Override public void onTabSelected(TabLayout.Tab tab) {
                MapActivity.this.onTabSelected(tab.getPosition());
            }
            @Override public void onTabReselected(TabLayout.Tab tab) { }
        });
        // -1 is MATCH_PARENT and -2 is WRAP_CONTENT: a full-width tab row at its own height.
        LinearLayout.LayoutParams tabLp = new LinearLayout.LayoutParams(-1, -2);
        root.addView(tabs, tabLp);

        // The container must exist before rebuildMapView, which adds the map into it.
        mapContainer = new SafeFrameLayout(getActivityContext());
        rebuildMapView();
        // A height of 0 with weight 1 gives the map all the vertical space left after the tab row
        // and the info strip.
        LinearLayout.LayoutParams mapLp = new LinearLayout.LayoutParams(-1, 0, 1.0f);
        root.addView(mapContainer, mapLp);

        RelativeLayout info = new RelativeLayout(getActivityContext());
        info.setBackgroundColor(Colors.gray240);
        root.addView(info, new LinearLayout.LayoutParams(-1, -2));

        distanceLabel = new StyledTextView2(getActivityContext());
        // The three labels share one font and colour and sit at the left, centre and right of the
        // strip.
        TextStyler font = TableCell.textFontForStyle(TableCell.CellStyle.Default);
        distanceLabel.setStyle(font);
        distanceLabel.setTextColor(Colors.systemGray4);
        RelativeLayout.LayoutParams distLp = new RelativeLayout.LayoutParams(-2, -2);
        distLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        info.addView(distanceLabel, distLp);

        activityLabel = new StyledTextView2(getActivityContext());
        activityLabel.setStyle(font);
        activityLabel.setTextColor(Colors.systemGray4);
        RelativeLayout.LayoutParams actLp = new RelativeLayout.LayoutParams(-2, -2);
        actLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        info.addView(activityLabel, actLp);

        timeLabel = new StyledTextView2(getActivityContext());
        timeLabel.setStyle(font);
        timeLabel.setTextColor(Colors.systemGray4);
        RelativeLayout.LayoutParams timeLp = new RelativeLayout.LayoutParams(-2, -2);
        timeLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        info.addView(timeLabel, timeLp);

        return root;
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        setTitle(AppUtils.localize("TabMap"));
        // One sink handles every key, and any key without a case is ignored. Entering the
        // background stops the refresh and poll timers; becoming active again starts both.
        notificationListener = new ValueSink() {
            @Override
            public void put(String key, Object value) {
                switch (key) {
                    case "MapTypeChangedNotification":
                        onMapTypeChanged();
                        break;
                    case "MapVendorChangedNotification":
                        onMapVendorChanged();
                        break;
                    case "MapChinaGPSOffsetChangedNotification":
                        onChinaOffsetChanged();
                        break;
                    case "ABApplicationWillTerminateNotification":
                        finishActivity();
                        break;
                    case "RouteSetSelectedRouteNotification":
                        onRouteSelected(value);
                        break;
                    case "UIApplicationSignificantTimeChangeNotification":
                        onTimeChanged();
                        break;
                    case "SettingsOfflineChangedNotification":
                        onOfflineChanged();
                        break;
                    case "ModelUpdateNotification":
                        refreshOnModelUpdate();
                        break;
                    case "ABApplicationDidBecomeActiveTwoSecondsLaterNotification":
                        startTimers();
                        startPoll();
                        break;
                    case "ABApplicationDidEnterBackgroundNotification":
                        stopTimers();
                        stopPoll();
                        break;
                }
            }
        };
        // These seven subscriptions last until onDestroy. Model updates are subscribed separately
        // in markStarted.
        NotificationCenter.subscribe("UIApplicationSignificantTimeChangeNotification", notificationListener);
        NotificationCenter.subscribe("ABApplicationWillTerminateNotification", notificationListener);
        NotificationCenter.subscribe("MapVendorChangedNotification", notificationListener);
        NotificationCenter.subscribe("MapTypeChangedNotification", notificationListener);
        NotificationCenter.subscribe("MapChinaGPSOffsetChangedNotification", notificationListener);
        NotificationCenter.subscribe("SettingsOfflineChangedNotification", notificationListener);
        NotificationCenter.subscribe("RouteSetSelectedRouteNotification", notificationListener);
    }
}
