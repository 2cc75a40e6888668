package com.lanteza.meter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * Base class for map views. Holds the stored map mode, type and vendor settings, keeps a lifecycle log per view
 * and shows placeholder views when offline or when no locations are available.
 */
class MapView extends RelativeLayout implements MeterBaseActivity.LifecycleListener, ObservingFragment.LifecycleListener {

    /**
     * Shared preferences for every map view, loaded by init() and written back to the settings
     * table by the setters.
     */
    private static TrackingMode2 mapMode = TrackingMode2.TrackRoute;
    private static MapType mapType = MapType.Standard;
    private static MapProvider mapVendor = MapProvider.Apple;
    /**
     * Weak keys, so logging does not keep views alive. It is created in init(), so log and dump
     * need init() to have run.
     */
    private static WeakHashMap<MapView, String> viewLogs;
    private final WeakReference<Context> contextRef;
    private boolean dirty;
    private MapType viewMapType;
    private TrackingMode2 viewMode;
    private StyledTextView2 noInternetView;
    private ChartPaths overlayInfo;
    private boolean keepAlive;
    private boolean active;
    private boolean compassVisible;
    private boolean followEnabled;
    private boolean windowAttached;
    private boolean ready;
    private TimePoint lastLocation;
    private GridOverlay mapChild;
    private StyledTextView2 noLocationsView;
    private WeakReference<MapEventListener> listener;
    private boolean simpleMode;
    private boolean interactive;

    /**
     * The context is held weakly; getOwnerContext returns null once it has been collected.
     */
    MapView(Context context) {
        super(context);
        contextRef = new WeakReference<>(context);
    }

    static void dumpMapViews() {

        AppLog.log("MapView dumpMapViews");

        for (MapView view : viewLogs.keySet()) {
            if (view != null) {

                String info = viewLogs.get(view);
                AppLog.logFormatted("MapView dumpMapViews", "0x%x, %s", System.identityHashCode(view), info);
            }
        }
    }

    /**
     * Validates the {@link TrackingMode2} according to feature access. If {@link TrackingMode2#TrackHeading} but {@link Feature#MapHeading} is unavailable - substitutes
     * {@link TrackingMode2#TrackRoute} {@code TrackingMode2}
     *
     * @param mapMode Map {@code TrackingMode2} to validate.
     * @return The validated {@code TrackingMode2}.
     */
    private static TrackingMode2 validateTrackMode(TrackingMode2 mapMode) {
        if (mapMode == TrackingMode2.TrackHeading) {
            if (!FeatureGate.isAvailable(Feature.MapHeading)) {
                mapMode = TrackingMode2.TrackRoute;
            }
        }
        return mapMode;
    }

    static MapType validateMapType(MapType type) {
        if (type == MapType.Terrain) {
            // Terrain needs the GoogleMaps feature; otherwise Standard is used.
            if (!FeatureGate.isAvailable(Feature.GoogleMaps)) {
               type = MapType.Standard;
            }
        }
        return type;
    }

    private static MapProvider validateVendor(MapProvider vendor) {
       // Always returns Google, whatever vendor is passed.
       return MapProvider.Google;
    }

    /**
     * Hides the no locations view.
     */
    private void hideNoLocationsView() {
        if (noLocationsView != null) {
            noLocationsView.setVisibility(GONE);
        }
    }

    private void showNoInternetView() {
        if (noInternetView == null) {
            Context context = getOwnerContext();
            if (context != null) {
                noInternetView = new StyledTextView2(context);
                noInternetView.setBackgroundColor(Colors.clearColor);
                noInternetView.setGravity(Gravity.CENTER);
                noInternetView.setStyle(AppUtils.sp(16, false));
                noInternetView.setText(AppUtils.localize("InternetAccessOffTitle"));
                LayoutParams params = new LayoutParams(-2, -2);
                params.addRule(13);
                noInternetView.setLayoutParams(params);
                addView(noInternetView);
            }
        }
    }

    /**
     * Factory method to generate platform specific {@link MapView} subclasses.
     *
     * @param appContext Context for the new view.
     * @return The new MapView instance.
     */
    static MapView create(Context appContext) {
        MapView view = null;

        // Chooses the subclass by the offline setting.
        if (Activity2.isSelectedOfflineEnabled()) {
            MapPaneWithCompass paneView =  new MapPaneWithCompass(appContext);
            paneView.initDefaults();
            view = paneView;
        } else {
            MapViewGoogle googleView =  new MapViewGoogle(appContext);
            googleView.initDefaults();
            view = googleView;
        }
        return view;
    }

    /**
     * Updates the user preferred map mode.
     *
     * @param displayMode Map mode preference. Invalid values are validated before save.
     */
    static void setMapMode(TrackingMode2 displayMode) {
        // The value is validated first, so a mode that is not available is never stored.
        displayMode = validateTrackMode(displayMode);
        MapView.mapMode = displayMode;
        SqlStatement statement = new SqlStatement("UPDATE settings SET mapMode=? WHERE key=1");
        statement.bindInt(displayMode.getValue());
        statement.stepWithLogging(false);
        statement.close();
    }

    static void setTrafficEnabled(boolean enabled) {
        SqlStatement statement = new SqlStatement("UPDATE settings SET mapTrafficEnabled=? WHERE key=1");
        statement.bindBoolean(enabled);
        statement.stepWithLogging(false);
        statement.close();
        NotificationCenter.fire("MapVendorChangedNotification");
    }

    static void setMapType(MapType mapType) {

        MapView.mapType = validateMapType(mapType);
        SqlStatement statement = new SqlStatement("UPDATE settings SET appMapType=? WHERE key=1");
        statement.bindInt(MapView.mapType.getValue());
        statement.stepWithLogging(false);
        statement.close();
        NotificationCenter.fire("MapTypeChangedNotification");
    }

    static void setVendor(MapProvider vendor) {
        MapView.mapVendor = validateVendor(vendor);
        if (MapView.mapVendor == MapProvider.Google) {
            resetVendor();
        }
        SqlStatement statement = new SqlStatement("UPDATE settings SET mapVendor=? WHERE key=1");
        statement.bindInt(MapView.mapVendor.getCode());
        statement.stepWithLogging(false);
        statement.close();
        NotificationCenter.fire("MapVendorChangedNotification");
    }

    private static void resetVendor() {
    }

    /**
     * Sets up the no location view for display.
     */
    private void showNoLocationsView() {
        TimePoint lastLocation = this.lastLocation;
        if (lastLocation == null) {
            return;
        }
        // No message is shown until at least 5 seconds after the view was attached.
        if (-lastLocation.secondsFromNow() < 5) {
            return;
        }
        if (noLocationsView == null) {
            Context context = getOwnerContext();
            if (context != null) {
                noLocationsView = new StyledTextView2(context);
                noLocationsView.setBackgroundColor(Colors.clearColor);
                noLocationsView.setGravity(Gravity.CENTER);
                noLocationsView.setStyle(AppUtils.textStyle(36, false));
                LayoutParams params = new LayoutParams(-2, -2);
                params.addRule(13);
                noLocationsView.setLayoutParams(params);
                addView(noLocationsView);
            }
        }
        // Fails if no context was available to create the view.
        noLocationsView.setText(AppUtils.localize("MapNoLocations"));
        noLocationsView.setVisibility(VISIBLE);
    }

    /**
     * Gets the user preferred {@code TrackingMode2} loaded from the settings table. The value is validated before being returned.
     *
     * @return Map {@code TrackingMode2} or its default.
     */
    static TrackingMode2 getMapMode() {
        return validateTrackMode(mapMode);
    }

    static boolean isTrafficEnabled() {
        SqlStatement statement = new SqlStatement("SELECT mapTrafficEnabled FROM settings WHERE key=1");
        statement.step();
        boolean result = statement.getBoolean();
        statement.close();
        return result;
    }

    /**
     * Gets the user preferred {@link MapType} loaded from the settings table. The value is validated before being returned.
     *
     * @return Map {@code MapType} or its default.
     */
    static MapType getMapType() {
        return validateMapType(mapType);
    }

    static MapProvider getVendor() {
        MapProvider vendor = validateVendor(mapVendor);
        if (vendor == MapProvider.Google) {
            resetVendor();
        }
        return vendor;
    }

    private void log(String info) {
        String currentLog = viewLogs.get(this);

        if (!AppUtils.isBlank(currentLog)) {
            currentLog += ", " + info;
        } else {
            currentLog = info;
        }
        viewLogs.put(this, currentLog);
    }

    /**
     * Initializes static members.
     */
    static void init() {

        AppLog.logMessage("ABMapView init");

        SqlStatement statement = new SqlStatement("SELECT mapMode, appMapType, mapVendor FROM settings WHERE key=1");

        statement.step();
        mapMode = TrackingMode2.fromValue(statement.getInt());
        mapType = MapType.fromValue(statement.getInt());
        // The vendor column is skipped and Google is always used.
        mapVendor = MapProvider.Google;

        statement.skipColumn();
        statement.close();
        resetVendor();
        viewLogs = new WeakHashMap<>();
    }

    static void resetState() {
    }

    /**
     * Returns whether this view has ever been attached to a window.
     *
     * @return {@code true} once attached to a window,
     * {@code false} otherwise.
     */
    boolean isWindowAttached() {
        return windowAttached;
    }

    /**
     * Returns the default region of map
     *
     * @return Default region of map
     */
    Frame getDefaultRegion() {
        return Frame.empty();
    }

    TrackingMode2 getViewMode() {
        return viewMode;
    }

    boolean isFollowEnabled() {
        return followEnabled;
    }

    void onMapReady() {

    }

    void initDefaults() {
        active = true;
        viewMapType = MapType.Standard;
        viewMode = TrackingMode2.TrackRoute;
        // Simple mode is fixed here from the app state and forces isMapAvailable to return true.
        simpleMode = RunModel.isServerTracker() || RunModel.isRunActive() || AppUtils.forceSimpleMode;
        setBackgroundColor(Colors.defaultGray224);
        keepAlive = true;
    }

    boolean isMapAvailable() {
        boolean result = true;

        if (simpleMode) {
            return result;
        }
        TrackPoint location = RunModel.getLocationSession();
        // Outside simple mode the map is available only with a session location, China bounds
        // checking enabled and a point outside China.
        result = location != null
                && AppUtils.chinaGPSOffset
                && TrackPoint.isOutOfChina(location.getLatitude(), location.getLongitude());
        return result;
    }

    /**
     * Returns the tracking mode used for drawing location changes.
     *
     * @return {@code TrackingMode2}
     */
    TrackingMode2 getDisplayMode() {
        return viewMode;
    }

    void onHidden() {

    }

    /**
     * Records a create lifecycle event in this view's log.
     *
     * @param viewState View states
     */
    void logCreate(Bundle viewState) {
        log("create");
    }

    /**
     * Records a destroy lifecycle event in this view's log.
     */
    void logDestroy() {
        log("destroy");
    }

    /**
     * Records a pause lifecycle event in this view's log.
     */
    void logPause() {
        log("pause");
    }

    /**
     * Records a resume lifecycle event in this view's log.
     */
    void logResume() {
        log("resume");
    }

    /**
     * Records a start lifecycle event in this view's log.
     */
    void logStart() {
        log("start");
    }

    /**
     * Records a stop lifecycle event in this view's log.
     */
    void logStop() {
        log("stop");
    }

    void onSaveState(Bundle savedState) {

    }

    void setViewport(double latitude, double longitude, float zoom, float tilt, float bearing) {

    }

    void onReleaseMap() {

    }

    void setInteractive(boolean value) {
        interactive = value;
    }

    @Override
    public void onResume() {
        logResume();
    }

    @Override
    public void onStart() {
        logStart();
    }

    @Override
    public void onPausing() {
        logStart();
    }

    @Override
    public void onStop() {
        logStop();
    }

    @Override
    public void onStop2() {
        logStop();
    }

    /**
     * Sets the map event listener, held by a weak reference.
     *
     * @param mapEventListener Object receiving the map event notifications.
     */
    void setListener(MapEventListener mapEventListener) {
        listener = new WeakReference<>(mapEventListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        onSaveState(outState);
    }

    void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    @Override
    public void onCreate(Bundle savedState) {
        logCreate(savedState);
    }

    void setStarted(boolean started) {
        this.active = started;
    }

    @Override
    public void onPause() {
        logPause();
    }

    void setViewMode(TrackingMode2 viewMode) {
        this.viewMode = viewMode;
    }

    @Override
    public void onSaveInstanceState2(Bundle outState) {
        onSaveState(outState);
    }

    void setViewMapType(MapType viewMapType) {
        this.viewMapType = viewMapType;
    }

    @Override
    public void onDestroy() {
        logDestroy();
    }

    void setFollowEnabled(boolean followEnabled) {
        this.followEnabled = followEnabled;
    }

    @Override
    public void onLowMemory() {
        onHidden();
    }

    void setCompassVisible(boolean compassVisible) {
        this.compassVisible = compassVisible;
    }

    @Override
    public void onDestroy2() {
        logDestroy();
    }

    void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    void markReady() {
        ready = true;
    }

    @Override
    public void onPause2() {
        logPause();
    }

    @Override
    public void onResume2() {
        logResume();
    }

    /**
     * Whether the map child is removed and recreated on each detach and attach.
     *
     * @return {@code true} to enable else {@code false}.
     */
    boolean isKeepAlive() {
        return keepAlive;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The map child is rebuilt on the first attach, and on every attach while keepAlive is
        // set.
        if (keepAlive || !windowAttached) {
            Context context = getOwnerContext();
            if (context != null) {
                mapChild = new GridOverlay(context);
                addView(mapChild);
            }
            onMapReady();
        }
        // Attach time; showNoLocationsView measures its 5-second wait from here.
        lastLocation = TimePoint.now();
        if (!windowAttached) {
            windowAttached = true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        lastLocation = null;
        // Only keepAlive views release the map and drop the child when detached.
        if (keepAlive) {
            onReleaseMap();
            if (mapChild != null) {
                removeView(mapChild);
                mapChild = null;
            }
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Offline mode shows the no-internet label, created once, on the first measure.
        if (Activity2.isSelectedOfflineEnabled()) {
            showNoInternetView();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onLowMemory2() {
        onHidden();
    }

    @Override
    public void onCreate2(Bundle savedState) {
        logCreate(savedState);
    }

    /**
     * Stores the overlay paths, or shows the no locations view when there are none.
     *
     * @param segment Point of the overlay.
     * @param path    Paths of the overlay.
     */
    void showOverlay(FloatVector2 segment, ChartPaths path) {

        boolean noRoute = ((path == null) || path.isEmpty());

        // Only while the no-locations flag is on does an empty path show the message; otherwise it
        // is stored and the message hidden.
        if (AppUtils.noLocationsEnabled) {
            if (noRoute) {
                showNoLocationsView();
                return;
            }
        }
        hideNoLocationsView();
        overlayInfo = path;
    }

    /**
     * Stores the overlay paths, or shows the no locations view when there are none.
     *
     * @param frame Region of path; nothing is stored when it is invalid.
     * @param path  Paths of the overlay.
     */
    void showOverlayForRegion(Frame frame, ChartPaths path) {

        boolean noRoute = ((path == null) || path.isEmpty());

        if (AppUtils.noLocationsEnabled) {
            if (noRoute) {
                showNoLocationsView();
                return;
            }
        }

        // An invalid region leaves the previous overlay and the message unchanged.
        if (frame.isInvalid()) {
            return;
        }
        hideNoLocationsView();
        overlayInfo = path;
    }

    /**
     * Stores the overlay paths, or shows the no locations view when there are none.
     *
     * @param path Paths of the overlay.
     */
    void showOverlayInfo(ChartPaths path) {

        boolean noRoute = ((path == null) || path.isEmpty());

        if (AppUtils.noLocationsEnabled) {

            if (noRoute) {
                showNoLocationsView();
                return;
            }
        }
        hideNoLocationsView();
        overlayInfo = path;
    }

    boolean isReady() {
        return ready;
    }

    /**
     * Gets the context that this view was created from.
     *
     * @return Reference to the context, or <code>null</code> if the context has been GCd
     */
    Context getOwnerContext() {
        return (contextRef != null) ? contextRef.get() : null;
    }

    /**
     * Returns the listener, dropping the reference once it has been collected.
     *
     * @return The listener, or <code>null</code> if none is set or it has been GCd
     */
    MapEventListener getListener() {
        MapEventListener listener = null;
        if (this.listener != null) {
            listener = this.listener.get();

            // Drops the cleared reference so later calls skip the lookup.
            if (listener == null) {
                this.listener = null;
            }
        }
        return listener;
    }

    static class MapEventListener {

        void onViewportChanged(double latitude, double longitude, float zoomLevel, float tilt, float bearing) {

        }

        float getZoom() {

            return 0;
        }

        void onMapAttached(MapView mapView) {
        }

        void onMapReady(MapView mapView) {
        }

        void onMapDetached(MapView mapView) {
        }

        void onZoomChanged(float zoom) {
        }
    }

    private static final class GridOverlay extends BaseView {

        private static final float gridSpacing = AppUtils.dpToPx(20);
        private Paint gridPaint;
        private Path gridPath;
        private float strokeWidth;

        GridOverlay(Context context) {
            super(context);
            initPaint(context);
        }

        private void initPaint(Context context) {
            strokeWidth = AppUtils.dpToPx(1);
            this.gridPaint = new Paint();
            this.gridPaint.setStyle(Paint.Style.STROKE);
            this.gridPaint.setStrokeWidth(strokeWidth);
            this.gridPaint.setColor(Colors.defaultGray192);
            this.gridPaint.setAntiAlias(true);
            this.gridPath = new SafePath();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Frame frame = getContentBounds();
            float left = frame.getLeft();
            float right = frame.getRight();
            float top = frame.getTop();
            float bottom = frame.getBottom();

            gridPath.reset();

            // Lines are spaced gridSpacing apart, the first one spacing plus one stroke width in
            // from the edge; at 20 dp spacing and 1 dp stroke the first row is 21 dp below the
            // top.
            for (float y = top + strokeWidth + gridSpacing; y < bottom; y += gridSpacing) {
                gridPath.moveTo(left, y);
                gridPath.lineTo(right, y);
            }

            for (float x = left + strokeWidth + gridSpacing; x < right; x += gridSpacing) {
                gridPath.moveTo(x, top);
                gridPath.lineTo(x, bottom);
            }

            canvas.drawPath(gridPath, gridPaint);
        }
    }
}
