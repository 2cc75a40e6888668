/*
 * Keeps every registered map view supplied with a freshly built route overlay, and limits how
 * often that overlay is rebuilt. updateRoute adds a view to routeQueue and starts a half-second
 * fast timer; a sticky view also starts a five-second slow timer, which subscribes to model
 * updates. Each pass calls buildMapOverlay, which gathers paths and marker positions from
 * RunModel, RunStore and Route through buildMapState and turns them into a ChartPaths of lines and
 * icons. A deferred request sets updatePending, and the next fast tick flushes it and then drops
 * non-sticky views. init must run first because it creates routeQueue and the shared notification
 * listener, and shutdown releases both.
 */
package com.lanteza.meter;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

final class MapUpdateController
{
    /**
     * Five-second timer, null while stopped; resetTimers and startSlowTimer test for null so that
     * a second timer is never created.
     */
    private static RepeatingTimer slowTimer;
    private static RepeatingTimer fastTimer;
    /**
     * Set when applyIfSpeedLow defers an update. resumeQueue clears it after flushing, and
     * startFastTimer clears it when it creates a new timer.
     */
    private static boolean updatePending;
    /**
     * Time of the last deferred flush, compared against five seconds by applyIfSpeedHigh. It is
     * null whenever the fast timer has been stopped.
     */
    private static TimePoint motionTracker;
    /**
     * One sink handles all four notification keys and is also the handle passed to unsubscribe and
     * unsubscribeAll.
     */
    private static ValueSink notificationListener;

    /**
     * Views waiting for overlays. updateRoute stores each view with its sticky flag, and
     * removeNonSticky later drops the entries that were added with sticky set to false.
     */
    private static ObserverList routeQueue;

    /**
     * Restarts only the timers that are running now. Stop must come before start, because each
     * start method does nothing while its timer field is non-null. Restarting the slow timer also
     * re-runs applyIfSpeedLow and renews the model update subscription.
     */
    private static void resetTimers()
    {
        if (fastTimer != null)
        {
            stopFastTimer();
            startFastTimer();
        }

        if (slowTimer != null)
        {
            stopSlowTimer();
            startSlowTimer();
        }
    }

    /**
     * Takes the view out of routeQueue. Once the queue is empty both timers stop, and
     * stopSlowTimer also drops the ModelUpdateNotification subscription.
     */
    static void enqueueRoute(MapView mv)
    {
        routeQueue.remove(mv);
        if (routeQueue.size() == 0)
        {
            stopSlowTimer();
            stopFastTimer();
        }
    }

    private static void applyRoutes()
    {
        applyAllRoutes();
    }

    /**
     * A pass is skipped when the queue is empty, while RunModel.updating is set, or while a dialog
     * is showing. Nothing is marked pending here, so a skipped pass waits for a later tick or
     * call.
     */
    private static void applyAllRoutes()
    {
        if (routeQueue.size() == 0)
            return;

        if (RunModel.updating)
            return;

        if (AppUtils.activeDialog != null)
            return;

        // The size is read once, so the loop assumes applyRoute does not add or remove queue
        // entries.
        int count = routeQueue.size();
        for (int index = 0; index < count; ++index)
            applyRoute((MapView)routeQueue.get(index));
    }

    private static void applyRoute(MapView mv)
    {
        // The overlay is rebuilt once for each view, so a pass over n views builds n overlays.
        MapOverlayState state = MapUpdateController.buildMapOverlay();
        ChartPaths overlay = state.overlay;
        FloatVector2 mapLocation = state.location;

        // In route mode the view is fitted to the overlay's bounds. Without an overlay it receives
        // null info.
        if (mv.getDisplayMode() == TrackingMode2.TrackRoute)
        {
            if (overlay != null)
            {
                mv.showOverlayForRegion(overlay.viewBounds(true), overlay);
            }
            else
            {
                mv.showOverlayInfo(null);
            }
        }
        else if (mv.getDisplayMode() == TrackingMode2.TrackLocation || mv.getDisplayMode() == TrackingMode2.TrackHeading)
        {
            if (mapLocation != null)
            {
                mv.showOverlay(mapLocation, overlay);
            }
            else
            {
                mv.showOverlayInfo(overlay);
            }
        }
        else
        {
            // In any other mode a ready view only gets the overlay info. A view that is not ready
            // is fitted to the overlay bounds if there is an overlay, and is otherwise left alone.
            if (mv.isReady())
            {
                mv.showOverlayInfo(overlay);
            }
            else if (overlay != null)
            {
                mv.showOverlayForRegion(overlay.viewBounds(true), overlay);
            }
        }
    }

    /**
     * Slow tick, every five seconds: applies all routes if enough time has passed since the last
     * flush.
     */
    static void onSlowTimerTick()
    {
        applyIfSpeedHigh();
    }

    /**
     * Fast tick, every half second: flushes a pending deferred update.
     */
    static void onFastTimerTick()
    {
        resumeQueue();
    }

    static void onModelUpdated()
    {
        checkUpdateState();
    }

    static void onTimeChanged()
    {
        resetTimers();
    }

    /**
     * init calls this and onAppBecameActiveDelayed together on the same notification, fast timer
     * first.
     */
    static void onAppBecameActive()
    {
        MapUpdateController.startFastTimer();
    }

    static void onAppBecameActiveDelayed()
    {
        MapUpdateController.startSlowTimer();
    }

    /**
     * Paired with onAppEnteredBackgroundDelayed on the background notification, so both timers
     * stop, the slow one first.
     */
    static void onAppEnteredBackground()
    {
        MapUpdateController.stopSlowTimer();
    }

    static void onAppEnteredBackgroundDelayed()
    {
        MapUpdateController.stopFastTimer();
    }

    /**
     * Turns a server run's icon records into TileIcons on the overlay and skips invalid
     * coordinates. The competitor, interval, mile and kilometer codes are ranges, and the offset
     * from the base code is the number shown. Only the Current icon passes true as the second
     * addIcon argument, and only while the run's share state is Running.
     */
    static void addRouteMarkers(ServerRun run, ChartPaths overlay)
    {
        for (ServerRun.RunIcon info : run.getIcons())
        {
            double lat = info.getLatitude();
            double lng = info.getLongitude();
            if (!AppUtils.isValidCoordinate(lat, lng))
                continue;

            int iconType = info.getType();
            if (iconType == ServerRun.RunIcon.IconType.Current.getCode())
            {
                FloatVector2 position = FloatVector2.fromDoubles(lng, lat);
                TileIcon icon = ChartPaths.createCurrentIcon(position);
                overlay.addIcon(icon, run.getShareRunState() == RouteStatus.Running);
            }
            else if (iconType == ServerRun.RunIcon.IconType.Start.getCode())
            {
                FloatVector2 position = FloatVector2.fromDoubles(lng, lat);
                TileIcon icon = new TileIcon("icon_start", position, false, false);
                overlay.addIcon(icon, false);
            }
            else if (iconType == ServerRun.RunIcon.IconType.Finish.getCode())
            {
                FloatVector2 position = FloatVector2.fromDoubles(lng, lat);
                TileIcon icon = new TileIcon("icon_finish", position, false, false);
                overlay.addIcon(icon, false);
            }
            else if (iconType == ServerRun.RunIcon.IconType.Best.getCode())
            {
                FloatVector2 position = FloatVector2.fromDoubles(lng, lat);
                TileIcon icon = ChartPaths.createBestIcon(position);
                overlay.addIcon(icon, false);
            }
            else if (iconType == ServerRun.RunIcon.IconType.Median.getCode())
            {
                FloatVector2 position = FloatVector2.fromDoubles(lng, lat);
                TileIcon icon = ChartPaths.createMedianIcon(position);
                overlay.addIcon(icon, false);
            }
            else if (iconType == ServerRun.RunIcon.IconType.Worst.getCode())
            {
                FloatVector2 position = FloatVector2.fromDoubles(lng, lat);
                TileIcon icon = ChartPaths.createWorstIcon(position);
                overlay.addIcon(icon, false);
            }
            else if (iconType >= ServerRun.RunIcon.IconType.Competitor.getCode() && iconType <= ServerRun.RunIcon.IconType.CompetitorMax.getCode())
            {
                // The base Competitor code maps to competitor 0. For example, Competitor plus 4
                // gives competitorId 4.
                int competitorId = iconType - ServerRun.RunIcon.IconType.Competitor.getCode();
                FloatVector2 position = FloatVector2.fromDoubles(lng, lat);
                TileIcon icon = ChartPaths.createCompetitorIcon(competitorId, position);
                overlay.addIcon(icon, false);
            }
            else if (iconType == ServerRun.RunIcon.IconType.Interval.getCode())
            {
                //  skip 0 interval index
            }
            else if (iconType > ServerRun.RunIcon.IconType.Interval.getCode() && iconType <= ServerRun.RunIcon.IconType.IntervalMax.getCode())
            {
                // For example, the Interval code plus 3 becomes an interval icon labelled 3. The
                // base code itself was already caught by the branch above.
                int interval = iconType - ServerRun.RunIcon.IconType.Interval.getCode();
                FloatVector2 position = FloatVector2.fromDoubles(lng, lat);
                TileIcon icon = new TileIcon("icon_interval", position, false, true);
                icon.setIconIndex(interval);

                overlay.addIcon(icon, false);
            }
            else if (iconType == ServerRun.RunIcon.IconType.Mile.getCode())
            {
                //  skip 0 mile index
            }
            else if (iconType > ServerRun.RunIcon.IconType.Mile.getCode() && iconType <= ServerRun.RunIcon.IconType.MileMax.getCode())
            {
                // Mile markers follow the interval rule, so the Mile code plus 2 gives the label
                // 2.
                int lap = iconType - ServerRun.RunIcon.IconType.Mile.getCode();
                FloatVector2 position = FloatVector2.fromDoubles(lng, lat);
                TileIcon icon = new TileIcon("icon_mile", position, false, true);
                icon.setIconIndex(lap);

                overlay.addIcon(icon, false);
            }
            else if (iconType == ServerRun.RunIcon.IconType.Kilometer.getCode() ||
                    iconType <= ServerRun.RunIcon.IconType.Kilometer.getCode() || iconType > ServerRun.RunIcon.IconType.KilometerMax.getCode())
            {
                //  skip 0 kilometer index and types outside the kilometer range
            }
            else
            {
                int lap = iconType - ServerRun.RunIcon.IconType.Kilometer.getCode();
                FloatVector2 position = FloatVector2.fromDoubles(lng, lat);
                TileIcon icon = new TileIcon("icon_kilometer", position, false, true);
                icon.setIconIndex(lap);

                overlay.addIcon(icon, false);
            }
        }
    }

    /**
     * Adds course markers from the run's primary ElevationData and returns early when there is no
     * data or no points. A start icon is always attempted. A finish icon is added only when
     * showCurrent is false, and interval and split icons depend on the AppUtils flags. Each
     * point's startValue is read as latitude and its endValue as longitude.
     */
    static void addCourseMarkers(int runId, ChartPaths overlay, boolean showCurrent)
    {
        ElevationData old = ElevationData.getPrimary(runId);
        if (old == null)
            return;

        int count = old.getPointCount();
        if (count <= 0)
            return;

        if (!showCurrent)
        {
            // count > 0 is already checked, so count - 1 is the last valid index.
            CoordinatePoint lastPoint = old.getPoints()[count - 1];
            double lat = lastPoint.startValue;
            double lng = old.getPoints()[count - 1].endValue;
            if (AppUtils.isValidCoordinate(lat, lng))
            {
                FloatVector2 position = FloatVector2.fromDoubles(lng, lat);
                TileIcon icon = new TileIcon("icon_finish", position, false, false);
                overlay.addIcon(icon, false);
            }
        }

        double lat = old.getPoints()[0].startValue;
        double lng = old.getPoints()[0].endValue;
        if (AppUtils.isValidCoordinate(lat, lng))
        {
            FloatVector2 position = FloatVector2.fromDoubles(lng, lat);
            TileIcon icon = new TileIcon("icon_start", position, false, false);
            overlay.addIcon(icon, false);
        }

        if (AppUtils.intervalsEnabled)
        {
            TrackRecord intervals = TrackRecord.create(runId);
            if (intervals != null)
            {
                for (int index = 0; index < intervals.getCount(); ++index)
                {
                    IntervalInfo interval = intervals.getSampleAt(index);
                    // Pending intervals are skipped, but the label still comes from the loop
                    // index. If index 1 is pending, index 2 is still labelled 3.
                    if (interval.isPending())
                        continue;

                    lat = interval.getLatitude();
                    lng = interval.getLongitude();
                    if (!AppUtils.isValidCoordinate(lat, lng))
                        continue;

                    FloatVector2 position = FloatVector2.fromDoubles(lng, lat);
                    TileIcon icon = new TileIcon("icon_interval", position, false, true);
                    icon.setIconIndex(index + 1);

                    overlay.addIcon(icon, false);
                }
            }
        }

        if (AppUtils.splitsEnabled)
        {
            Activity2 activity = RunStore.getActivity(runId);
            DistanceUnit2 unit = activity.getDistanceUnit();
            boolean isKilometers = unit == DistanceUnit2.Kilometers;

            // mile is the reciprocal of convertSpeed for one unit and acts as a lower bound for
            // the split distance. For example, if convertSpeed returned 2.0, mile would be 0.5,
            // and a split distance of 0.2 would be raised to 0.5.
            double mile = 1.0 / AppUtils.convertSpeed(unit, 1.0);
            double distance = activity.getSplitDistance() > mile ? activity.getSplitDistance() : mile;
            RideSeries laps = RideSeries.create(runId, distance, unit);
            if (laps.getValidCount() > 0)
            {
                int numLaps = laps.getCount();
                for (int index = 0; index < numLaps; ++index)
                {
                    ActivityMetrics lap = laps.getSample(index);
                    int displayIndex = lap.getLapNumber();
                    // Laps numbered zero or below get no icon.
                    if (displayIndex <= 0)
                        continue;

                    lat = lap.getLatitude();
                    lng = lap.getLongitude();
                    if (!AppUtils.isValidCoordinate(lat, lng))
                        continue;

                    FloatVector2 position = FloatVector2.fromDoubles(lng, lat);
                    TileIcon icon = new TileIcon((isKilometers ? "icon_kilometer" : "icon_mile"), position, false, true);
                    icon.setIconIndex(displayIndex);

                    overlay.addIcon(icon, false);
                }
            }
        }
    }

    /**
     * Only three keys are subscribed here. ModelUpdateNotification is subscribed and unsubscribed
     * by startSlowTimer and stopSlowTimer, so model updates reach the controller only while the
     * slow timer is in use.
     */
    static void init()
    {
        AppLog.logMessage("MapUpdate init");

        routeQueue = new ObserverList();

        notificationListener = new ValueSink()
        {
            @Override
            public void put(String key, Object value)
            {
                switch (key)
                {
                    case "UIApplicationSignificantTimeChangeNotification":
                    {
                        MapUpdateController.onTimeChanged();
                        break;
                    }
                    case "ABApplicationDidBecomeActiveTwoSecondsLaterNotification":
                    {
                        MapUpdateController.onAppBecameActive();
                        MapUpdateController.onAppBecameActiveDelayed();
                        break;
                    }
                    case "ABApplicationDidEnterBackgroundNotification":
                    {
                        MapUpdateController.onAppEnteredBackground();
                        MapUpdateController.onAppEnteredBackgroundDelayed();
                        break;
                    }
                    case "ModelUpdateNotification":
                    {
                        MapUpdateController.onModelUpdated();
                        break;
                    }
                }
            }
        };

        NotificationCenter.subscribe("UIApplicationSignificantTimeChangeNotification", notificationListener);
        NotificationCenter.subscribe("ABApplicationDidBecomeActiveTwoSecondsLaterNotification", notificationListener);
        NotificationCenter.subscribe("ABApplicationDidEnterBackgroundNotification", notificationListener);
    }

    /**
     * The listener is unsubscribed and nulled before the timers stop, and routeQueue is nulled
     * last. Any queue-using call after this needs a new init.
     */
    static void shutdown()
    {
        if (notificationListener != null)
        {
            NotificationCenter.unsubscribeAll(notificationListener);
            notificationListener = null;
        }

        MapUpdateController.stopTimers();
        routeQueue = null;
    }

    /**
     * Builds a snapshot of what the map should draw: which run ids and paths apply, where the
     * current marker goes, and where the best, median, worst and competitor runs are at the
     * current distance.
     */
    static MapDataState buildMapState()
    {
        MapDataState state = new MapDataState();
        RunState runState = RunModel.getRunState();
        // A Stopped run counts as running here, so its distance and finish-marker rules still
        // apply.
        state.isRunning = (runState == RunState.Running || runState == RunState.Stopped);

        state.currentId = RunModel.getRunId();
        // Indoor runs are treated as local. For them no path is loaded below and no competitor
        // markers are built.
        state.isLocal = RunStore.isValidRunId(state.currentId) && RunStore.usesIndoors(state.currentId);

        int routeId = RunModel.getRouteId();
        int reviewId = RunModel.getReviewActivityId();
        Activity2 activity = RunModel.getActiveActivity();
        RunColumnIndexes indexes = Route.getRecords(routeId, activity.isSpeedBased(), false);

        ZoneSeries current = null;
        ZoneSeries target = null;

        // A review activity id of -1 means no review, and the route's official run becomes the
        // target.
        state.targetId = (reviewId == -1) ? Route.resolveOfficialRunId(routeId) : reviewId;

        // When current and target are the same run, it is loaded once: as the target if it is
        // path-only, otherwise as the current path.
        if (state.currentId == state.targetId)
        {
            if (RunStore.isPathOnly(state.currentId))
            {
                if (!state.isLocal)
                    target = MapUpdateController.tryCreate(state.targetId);
            }
            else
            {
                if (!state.isLocal)
                    current = MapUpdateController.tryCreate(state.currentId);
            }
        }
        else if (!state.isLocal)
        {
            current = MapUpdateController.tryCreate(state.currentId);
            target = MapUpdateController.tryCreate(state.targetId);
        }

        if (current != null)
        {
            state.currentPath = current;
            // Paths whose average speed is below 25.0 are flagged as coarse.
            state.isCurrentPathCoarse = (current.getData().getAverageSpeed() < 25.0);
        }

        if (target != null)
        {
            state.targetPath = target;
            state.isTargetPathCoarse = (target.getData().getAverageSpeed() < 25.0);
        }

        // -1 means no known distance. pointAlongPath returns null for negative distances, so
        // competitor positions appear only while running with a known distance.
        double distance = -1.0;

        if (state.isRunning)
        {
            Double currentDistance = RunModel.getDistance();
            if (currentDistance != null)
                distance = currentDistance;
        }

        TrackPoint point = null;
        if (RunModel.isRunActive() || RunModel.isServerTracker())
        {
            // During an active or server-tracked run, the point on the current path works as a
            // test that a path exists. If it does, a valid live location replaces it; otherwise
            // the path point at the distance (0 when invalid) is kept.
            point = MapUpdateController.pointAlongPath(current, AppUtils.isValidValue(distance) ? distance : 0.0);
            if (point != null)
            {
                TrackPoint location = RunModel.getLocationSession();
                if (AppUtils.isValidPoint(location))
                    point = location;
            }
        }
        else
        {
            // With no active run, only a valid live location is used.
            point = RunModel.getLocationSession();
            if (!AppUtils.isValidPoint(point))
                point = null;
        }

        if (point != null)
            state.currentPosition = point;

        if (!state.isLocal && Route.isRealRouteId(routeId))
        {
            Route route = Route.getById(routeId);
            if (route != null && route.isShowMapIcons())
            {
                ArrayList<Integer> list = null;
                // Both features use the record indexes and pass true. The first feature alone uses
                // the indexes and passes false. Competitors alone pass -1 for every index. With
                // neither enabled, list stays null and no markers are built.
                if (route.isBmwEnabled() && route.isCompetitorsEnabled())
                {
                    list = Route.getFilteredRunIds(routeId, activity.isSpeedBased(), indexes.getCadenceIndex(), indexes.getPowerIndex(), indexes.getDistanceIndex(), -1, true);
                }
                else if (route.isBmwEnabled())
                {
                    list = Route.getFilteredRunIds(routeId, activity.isSpeedBased(), indexes.getCadenceIndex(), indexes.getPowerIndex(), indexes.getDistanceIndex(), -1, false);
                }
                else if (route.isCompetitorsEnabled())
                {
                    list = Route.getFilteredRunIds(routeId, activity.isSpeedBased(), -1, -1, -1, -1, true);
                }

                if (list != null)
                {
                    ArrayList<TrackPoint> competitors = new ArrayList<>();
                    ArrayList<Integer> competitorIds = new ArrayList<>();

                    for (int related : list)
                    {
                        ZoneSeries relatedPath = MapUpdateController.tryCreate(related);
                        TrackPoint position = MapUpdateController.pointAlongPath(relatedPath, distance);
                        if (position != null)
                        {
                            if (related == indexes.getCadenceIndex())      //  best
                                state.bestPosition = position;
                            else if (related == indexes.getPowerIndex())   //  median
                                state.medianPosition = position;
                            else if (related == indexes.getDistanceIndex())   //  worst
                                state.worstPosition = position;
                            else
                            {
                                // Positions and ids go into parallel lists, so entry i of
                                // competitorIds labels entry i of competitorPositions.
                                competitors.add(position);
                                competitorIds.add(RunStore.getCompetitorId(related));
                            }
                        }
                    }

                    // The fields stay null when no competitor was found, and buildMapOverlay's
                    // null check then skips them.
                    if (competitors.size() > 0)
                    {
                        state.competitorPositions = competitors;
                        state.competitorIds = competitorIds;
                    }
                }
            }
        }

        return state;
    }

    /**
     * Converts buildMapState's snapshot into a ChartPaths of path lines and icons, plus the
     * location used for centring the view.
     */
    static MapOverlayState buildMapOverlay()
    {
        MapOverlayState overlay = new MapOverlayState();

        MapDataState state = MapUpdateController.buildMapState();
        ChartPaths paths = new ChartPaths();
        if (state.currentPath != null)
        {
            // The current path row is set as the main path and also added to the list of line
            // items.
            ItemRow currentPathRow = ChartPaths.createCurrentPath(state.currentPath, "MapActivity current path");
            // Enabled when the average speed is below 25.0, the same threshold used for the coarse
            // flags.
            currentPathRow.setEnabled(state.currentPath.getData().getAverageSpeed() < 25.0);
            paths.setPath(currentPathRow);
            paths.addPath(currentPathRow);
        }
        if (state.targetPath != null)
        {
            ItemRow targetPathRow = ChartPaths.createOfficialPath(state.targetPath, "MapActivity official path");
            targetPathRow.setEnabled(state.targetPath.getData().getAverageSpeed() < 25.0);
            paths.addPath(targetPathRow);
        }
        if (AppUtils.isValidPoint(state.currentPosition))
            overlay.location = FloatVector2.fromDoubles(state.currentPosition.getLongitude(), state.currentPosition.getLatitude());
        if (AppUtils.isValidPoint(state.currentPosition))
        {
            FloatVector2 position = FloatVector2.fromDoubles(state.currentPosition.getLongitude(), state.currentPosition.getLatitude());
            TileIcon icon = ChartPaths.createCurrentIcon(position);
            // The current icon's flag is true while running, or when there is no path at all, so
            // that the marker alone represents the run.
            paths.addIcon(icon, ((state.isRunning) || (state.currentPath == null && state.targetPath == null)));
        }

        if (AppUtils.isValidPoint(state.bestPosition))
        {
            FloatVector2 position = FloatVector2.fromDoubles(state.bestPosition.getLongitude(), state.bestPosition.getLatitude());
            TileIcon icon = ChartPaths.createBestIcon(position);
            paths.addIcon(icon, false);
        }

        if (AppUtils.isValidPoint(state.medianPosition))
        {
            FloatVector2 position = FloatVector2.fromDoubles(state.medianPosition.getLongitude(), state.medianPosition.getLatitude());
            TileIcon icon = ChartPaths.createMedianIcon(position);
            paths.addIcon(icon, false);
        }

        if (AppUtils.isValidPoint(state.worstPosition))
        {
            FloatVector2 position = FloatVector2.fromDoubles(state.worstPosition.getLongitude(), state.worstPosition.getLatitude());
            TileIcon icon = ChartPaths.createWorstIcon(position);
            paths.addIcon(icon, false);
        }

        if (state.competitorPositions != null)
        {
            for (int index = 0; index < state.competitorPositions.size(); ++index)
            {
                TrackPoint point = state.competitorPositions.get(index);
                if (!AppUtils.isValidPoint(point))
                    continue;

                FloatVector2 position = FloatVector2.fromDoubles(point.getLongitude(), point.getLatitude());
                TileIcon icon = ChartPaths.createCompetitorIcon(state.competitorIds.get(index), position);
                paths.addIcon(icon, false);
            }
        }

        // Course markers come from the current run if its path loaded, otherwise from the target.
        // isRunning is passed as showCurrent, so no finish icon is drawn during a run.
        if (state.currentPath != null)
            addCourseMarkers(state.currentId, paths, state.isRunning);
        else if (state.targetPath != null)
            addCourseMarkers(state.targetId, paths, state.isRunning);

        // overlay stays null when nothing was drawn, which applyRoute treats as having no overlay.
        if (paths.getLineItems().size() > 0 || paths.getIconItems().size() > 0)
            overlay.overlay = paths;

        return overlay;
    }

    private static void stopTimers()
    {
        MapUpdateController.stopSlowTimer();
        MapUpdateController.stopFastTimer();
    }

    /**
     * Returns null for a missing path or a negative distance, which is how the -1 distance from
     * buildMapState suppresses markers.
     */
    private static TrackPoint pointAlongPath(ZoneSeries path, double distance)
    {
        if (path == null || distance < 0.0)
            return null;

        LatLng latLng = path.latLngAtDistance(distance);
        return new TrackPoint(latLng.latitude, latLng.longitude);
    }

    /**
     * Rejects invalid run ids before asking ZoneSeries to load a path, and returns null in that
     * case.
     */
    private static ZoneSeries tryCreate(int runId)
    {
        if (!RunStore.isValidRunId(runId))
            return null;

        return ZoneSeries.tryCreate(runId);
    }

    private static void checkUpdateState()
    {
        applyIfSpeedLow();
    }

    /**
     * A sticky view starts the slow timer, and startSlowTimer runs applyIfSpeedLow itself. A
     * non-sticky view calls it directly. The fast timer is started first so that a deferred update
     * has a tick to flush it.
     */
    static void updateRoute(MapView mv, boolean sticky)
    {
        routeQueue.add(mv, sticky);
        MapUpdateController.startFastTimer();

        if (sticky)
            MapUpdateController.startSlowTimer();
        else
            applyIfSpeedLow();
    }


    static void applyIfSpeedLow()
    {
        //  apply right away when the last activity was less than 5 seconds ago, otherwise defer to the fast timer
        if (-AppUtils.activeSince.secondsFromNow() < 5.0)
            applyRoutes();
        else
            updatePending = true;
    }

    /**
     * Creates the half-second timer only if none exists. It starts with no pending update and a
     * fresh motionTracker, which applyIfSpeedHigh needs to be non-null.
     */
    private static void startFastTimer()
    {
        if (fastTimer == null)
        {
            updatePending = false;
            motionTracker = new TimePoint();

            fastTimer = new RepeatingTimer(0.5, new RepeatingTimer.TimerListener()
            {
                @Override
                void onFire(RepeatingTimer timer)
                {
                    MapUpdateController.onFastTimerTick();
                }
            });
        }
    }

    /**
     * The timer is created once. The immediate apply attempt and the model update subscription
     * happen on every call, including restarts from resetTimers.
     */
    private static void startSlowTimer()
    {
        if (slowTimer == null)
        {
            slowTimer = new RepeatingTimer(5.0, new RepeatingTimer.TimerListener()
            {
                @Override
                void onFire(RepeatingTimer timer)
                {
                    MapUpdateController.onSlowTimerTick();
                }
            });
        }

        MapUpdateController.applyIfSpeedLow();
        NotificationCenter.subscribe("ModelUpdateNotification", notificationListener);
    }

    /**
     * Clears motionTracker even if no timer was running.
     */
    private static void stopFastTimer()
    {
        if (fastTimer != null)
        {
            fastTimer.cancel();
            fastTimer = null;
        }

        motionTracker = null;
    }

    /**
     * Drops the model update subscription before cancelling, so model changes stop triggering
     * applies as soon as the slow timer stops.
     */
    private static void stopSlowTimer()
    {
        NotificationCenter.unsubscribe("ModelUpdateNotification", notificationListener);

        if (slowTimer != null)
        {
            slowTimer.cancel();
            slowTimer = null;
        }
    }

    /**
     * Applies all routes once at least five seconds have passed since the last deferred flush. For
     * example, a flush 7 seconds ago gives 7 >= 5, so routes are applied.
     */
    private static void applyIfSpeedHigh()
    {
        if (-motionTracker.secondsFromNow() >= 5.0)
            applyAllRoutes();
    }

    /**
     * Order matters: apply first, then stamp the time, clear the flag and drop non-sticky views,
     * so each non-sticky view gets one flushed update. If applyAllRoutes skips because of updating
     * or a dialog, the flag is still cleared and the views are still dropped.
     */
    private static void resumeQueue()
    {
        if (updatePending)
        {
            applyRoutes();
            motionTracker = TimePoint.now();
            updatePending = false;
            routeQueue.removeNonSticky();
        }
    }


    /**
     * Result of buildMapState. Null path or position fields mean nothing of that kind is drawn,
     * and the competitor lists are either both null or parallel and non-empty.
     */
    static final class MapDataState
    {
        private boolean isRunning;
        private boolean isLocal;
        private int currentId;
        private ZoneSeries currentPath;
        private boolean isCurrentPathCoarse;
        private int targetId;
        private ZoneSeries targetPath;
        private boolean isTargetPathCoarse;
        private TrackPoint currentPosition;
        private TrackPoint bestPosition;
        private TrackPoint medianPosition;
        private TrackPoint worstPosition;
        private ArrayList<TrackPoint> competitorPositions;
        private ArrayList<Integer> competitorIds;

        TrackPoint getBestPosition() {
            return bestPosition;
        }

        ArrayList<Integer> getCompetitorIds() {
            return competitorIds;
        }

        ArrayList<TrackPoint> getCompetitorPositions() {
            return competitorPositions;
        }

        TrackPoint getCurrentPosition() {
            return currentPosition;
        }

        ZoneSeries getCurrentPath() {
            return currentPath;
        }

        boolean isCurrentPathCoarse() {
            return isCurrentPathCoarse;
        }

        int getCurrentId() {
            return currentId;
        }

        TrackPoint getMedianPosition() {
            return medianPosition;
        }

        ZoneSeries getTargetPath() {
            return targetPath;
        }

        int getTargetId() {
            return targetId;
        }

        TrackPoint getWorstPosition() {
            return worstPosition;
        }
    }

    /**
     * Result of buildMapOverlay. overlay is null when there are no lines or icons, and location is
     * null without a valid current position.
     */
    static final class MapOverlayState
    {
        private ChartPaths overlay;
        private FloatVector2 location;
    }
}
