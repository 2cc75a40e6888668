/*
 * Hosts a Google Maps view behind the app's MapView base class and mirrors the base class's state
 * onto it: lifecycle calls, camera moves, map type, style, traffic and the my-location layer.
 * Overlay content arrives as an OverlayRenderer, and showOverlayInfo turns its line rows and icons
 * into polylines and markers, reusing map objects whose keys match and removing the rest. The
 * GoogleMap arrives later through getMapAsync, so nearly every method checks googleMap for null
 * first. Camera-idle events are reported to the MapEventListener, and the cameraIdle flag
 * separates settles after the view's own animations from user moves. Readiness is signalled only
 * after both layout and map load have happened, in either order.
 */
package com.lanteza.meter;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.File;
import java.util.ArrayList;

final class MapViewGoogle extends MapView implements ValueSink {

    /**
     * Padding in pixels around a region framed by showOverlayForRegion, converted once from 10 dp
     * when the class loads.
     */
    private static final float mapPadding = AppUtils.dpToPx(10.0f);

    /**
     * Wrapped platform map view; created in onMapReady and set back to null by logDestroy and
     * onReleaseMap.
     */
    private ClickSafeMapView mapView;
    private GoogleMap googleMap;
    private ArrayList<PolylineItem> polylines;
    private ArrayList<MarkerItem> markers;

    /**
     * laidOut and mapLoaded are the two halves of the readiness condition checked by
     * notifyReadyIfNeeded; each is cleared again when the map is torn down.
     */
    private boolean laidOut;
    private boolean mapLoaded;
    /**
     * Lifecycle guards: created, started2 and resumed record which callbacks have already been
     * forwarded to mapView, so each one reaches it only once per transition, and destroyed blocks
     * all forwarding after onDestroy.
     */
    private boolean created;
    private boolean started2;
    private boolean resumed;
    private boolean destroyed;
    /**
     * Set by animateCamera when it runs an update marked as applied; enables heading-driven camera
     * turns and makes the idle handler report the camera's real zoom instead of 15.
     */
    private boolean trackingLocation;
    /**
     * False while the next camera-idle event is expected to come from this view's own animation;
     * the idle handler then sets it back to true without reporting a user move.
     */
    private boolean cameraIdle;
    private boolean suppressUpdates = false;

    /**
     * Camera target at the previous idle event; the next idle event projects it to screen pixels
     * to measure how far the view moved.
     */
    private LatLng lastCenter;
    private float lastZoom = 0f;

    /**
     * While tracking is on, each heading update re-issues the current camera target, zoom and tilt
     * with the heading as bearing, so the map turns in place. The CameraUpdateHolder arguments
     * follow the order target, zoom, tilt, bearing.
     */
    private final RunModel.HeadingListener headingListener = new RunModel.HeadingListener() {
        @Override
        void onHeading(float heading) {
            if (googleMap != null && trackingLocation) {
                CameraPosition cameraPosition = googleMap.getCameraPosition();
                final CameraUpdateHolder updater = new CameraUpdateHolder(
                    cameraPosition.target,
                    cameraPosition.zoom,
                    cameraPosition.tilt,
                    heading
                );
                animateCamera(updater);
            }
        }
    };

    MapViewGoogle(Context context) {
        super(context);
    }

    /**
     * Treats a point as unusable when its latitude or longitude reaches the fixed bound in either
     * sign; ordinary coordinates are far inside it and pass.
     */
    private boolean isInvalidLatLng(LatLng latLng) {
        return latLng.latitude <= -3.4028234663852886E38
            || latLng.latitude >= 3.4028234663852886E38
            || latLng.longitude <= -3.4028234663852886E38
            || latLng.longitude >= 3.4028234663852886E38;
    }

    /**
     * Deletes three fixed files from the app's files directory. Missing files and any exception
     * are ignored, so calling it without a context, or twice, does nothing.
     */
    static void clearCachedData() {
        try {
            Context context = MeterApplication.getContext();
            if (context != null) {
                File filesDir = context.getFilesDir();
                new File(filesDir, "ZoomTables.data").delete();
                new File(filesDir, "SavedClientParameters.data.cs").delete();
                new File(filesDir, "DATA_ServerControlledParametersManager.data.v1." + context.getPackageName()).delete();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Forwards a camera state to the listener. The idle handler passes zoom in the accuracy slot
     * and tilt in the altitude slot.
     */
    private void notifyCameraChanged(
        double latitude,
        double longitude,
        float accuracy,
        float altitude,
        float bearing
    ) {
        MapEventListener listener = getListener();
        if (listener != null) {
            listener.onViewportChanged(latitude, longitude, accuracy, altitude, bearing);
        }
    }

    /**
     * Runs from both onLayout and the map-ready callback and fires only when both flags are set,
     * so whichever of the two comes second triggers onMapDetached.
     */
    private void notifyReadyIfNeeded() {
        if (laidOut && mapLoaded) {
            MapEventListener listener = getListener();
            if (listener != null) {
                listener.onMapDetached(this);
            }
        }
    }

    /**
     * Picks a zoom in three steps: the listener's zoom, then the last applied zoom, then 17,
     * falling through whenever the value is 2 or lower. Example: listener returns 0 and lastZoom
     * is 2, so 17 is used.
     */
    private float getTrackingZoom() {
        float zoom = 0f;
        MapEventListener listener = getListener();
        if (listener != null) {
            zoom = listener.getZoom();
        }
        if (zoom <= 2.0f) {
            zoom = lastZoom;
        }
        if (zoom <= 2.0f) {
            zoom = 17.0f;
        }
        return zoom;
    }

    /**
     * Re-applies the my-location layer only when AppUtils.locationManager is null;
     * setMyLocationEnabled throws SecurityException without location permission, and that case is
     * only logged.
     */
    private void onAppActive() {
        if (AppUtils.locationManager == null && googleMap != null) {
            try {
                boolean enabled = isFollowEnabled();
                googleMap.setMyLocationEnabled(enabled);
            } catch (SecurityException e) {
                AppLog.logFormatted("MapViewGoogle.appDidBecomeActive", "exception, %s", e.toString());
            }
        }
    }

    /**
     * Always turns the my-location layer off when the app goes inactive; onAppActive and
     * onLocationServicesUnpaused turn it back on according to the follow setting.
     */
    private void onAppResignActive() {
        if (googleMap != null) {
            try {
                googleMap.setMyLocationEnabled(false);
            } catch (SecurityException e) {
                AppLog.logFormatted("MapViewGoogle.appWillResignActive", "exception, %s", e.toString());
            }
        }
    }

    private void onLocationServicesUnpaused() {
        if (googleMap != null) {
            try {
                boolean enabled = isFollowEnabled();
                googleMap.setMyLocationEnabled(enabled);
            } catch (SecurityException e) {
                AppLog.logFormatted("MapViewGoogle.locationServicesUnpaused", "exception, %s", e.toString());
            }
        }
    }

    /**
     * Converts each icon of the overlay into a MarkerItem, returning null rather than an empty
     * list when nothing is built. Icon x is used as longitude and y as latitude.
     */
    private ArrayList<MarkerItem> buildMarkers(final OverlayRenderer overlay) {
        ArrayList<MarkerItem> markers = null;
        for (TileIcon tileIcon : overlay.getIconItems()) {
            // The "icon_current" marker is left out while following is on and isMapAvailable() is
            // false, the same state in which setFollowEnabled may show the built-in my-location
            // layer.
            final boolean isCurrentWhileFollowing = isFollowEnabled() && tileIcon.getName().equals("icon_current") && !isMapAvailable();
            if (isCurrentWhileFollowing) {
                continue;
            }

            final MarkerItem markerItem = new MarkerItem();
            LatLng position = new LatLng(
                tileIcon.getPosition().y,
                tileIcon.getPosition().x
            );
            if (AppUtils.chinaGPSOffset && TrackPoint.isOutOfChina(position.latitude, position.longitude)) {
                position = TrackPoint.wgs84ToGcj02(position.latitude, position.longitude);
            }
            markerItem.position = position;

            final String iconFileName = tileIcon.getIconFileName();
            // A named icon file is looked up through MapIconCache; otherwise the icon's own image
            // is used.
            markerItem.icon = iconFileName != null
                ? MapIconCache.getDescriptor(iconFileName)
                : tileIcon.getIconImage();
            markerItem.anchorU = 0.5f;
            // Selected icons are anchored at their centre, others at the bottom middle so the
            // image's lower edge sits on the point.
            markerItem.anchorV = tileIcon.isSelected() ? 0.5f : 1.0f;
            markerItem.data = tileIcon;

            if (markers == null) {
                markers = new ArrayList<MarkerItem>();
            }
            markers.add(markerItem);
        }
        return markers;
    }

    /**
     * Splits one line row into polylines. An index with data flagged by hasDataAtIndex closes the
     * run built so far (kept only with two or more points) and starts a fresh one; that same index
     * can then open the new run if it is valid. Returns null when no segment qualifies.
     */
    private ArrayList<PolylineItem> buildPolylines(final ItemRow overlayRow) {
        final ValueSource runDataPoints = overlayRow.getSource();
        final int length = runDataPoints.size2();
        // Counts only segments passed to createPolylineItem, so indexes stay consecutive within a
        // row and feed each PolylineItem's key.
        int polylineIndex = 0;
        PointList pointList = null;
        ArrayList<PolylineItem> segments = null;
        LatLng prevPoint = null;

        for (int i = 0; i < length; ++i) {
            if (runDataPoints.hasDataAtIndex(i)) {
                if (pointList != null && pointList.getPointCount() > 1) {
                    final PolylineItem polylineItem = createPolylineItem(
                        pointList,
                        overlayRow,
                        polylineIndex++
                    );
                    if (polylineItem != null) {
                        if (segments == null) {
                            segments = new ArrayList<PolylineItem>();
                        }
                        segments.add(polylineItem);
                    }
                }
                pointList = null;
                prevPoint = null;
            }

            if (runDataPoints.isValidAtIndex(i)) {
                LatLng currentPoint = runDataPoints.latLngAtIndex(i);
                if (AppUtils.chinaGPSOffset && TrackPoint.isOutOfChina(currentPoint.latitude, currentPoint.longitude)) {
                    currentPoint = TrackPoint.wgs84ToGcj02(currentPoint.latitude, currentPoint.longitude);
                }
                // A point is appended only if it is inside the bounds and, when a previous point
                // exists, differs from it in both latitude and longitude. Example: after (10, 20),
                // a point at (10, 21) is skipped and prevPoint stays (10, 20).
                if (!isInvalidLatLng(currentPoint)
                    && (prevPoint == null
                    || (currentPoint.latitude != prevPoint.latitude && currentPoint.longitude != prevPoint.longitude))) {
                    if (pointList == null) {
                        pointList = new PointList();
                    }
                    pointList.addLatLng(currentPoint);
                    prevPoint = currentPoint;
                }
            }
        }

        // The last open run has no closing index, so it is flushed here with the same two-point
        // minimum.
        if (pointList != null && pointList.getPointCount() > 1) {
            final PolylineItem polylineItem = createPolylineItem(
                pointList,
                overlayRow,
                polylineIndex
            );
            if (polylineItem != null) {
                if (segments == null) {
                    segments = new ArrayList<PolylineItem>();
                }
                segments.add(polylineItem);
            }
        }
        return segments;
    }

    /**
     * Walks the line rows from last to first, so segments of later rows come first in the combined
     * list. Returns null when no row yields a segment.
     */
    private ArrayList<PolylineItem> buildAllPolylines(final OverlayRenderer overlayRenderer) {
        ArrayList<PolylineItem> polylineItems = null;
        final ArrayList<ItemRow> lineItems = overlayRenderer.getLineItems();
        for (int i = lineItems.size() - 1; i >= 0; --i) {
            final ArrayList<PolylineItem> segments = buildPolylines(lineItems.get(i));
            if (segments != null) {
                if (polylineItems == null) {
                    polylineItems = new ArrayList<PolylineItem>();
                }
                polylineItems.addAll(segments);
            }
        }
        return polylineItems;
    }

    /**
     * Turns a point list into a PolylineItem, or null when it has no points. A single point is
     * doubled so a drawable two-point line exists. When the row is enabled and trackingMode is
     * Auto, the path is simplified with tolerance 0.00005, keeping the result only if it has more
     * than two points, and then smoothed with parameter 3.
     */
    private PolylineItem createPolylineItem(
        final PathSimplifier pathBuilder,
        final ItemRow overlayRow,
        final int polylineIndex
    ) {
        ArrayList<LatLng> points = null;
        PathSimplifier effectivePathBuilder = pathBuilder;
        final boolean active = overlayRow.isEnabled() && AppUtils.trackingMode == AutoMode.Auto;

        if (effectivePathBuilder.getPointCount() > 0) {
            if (effectivePathBuilder.getPointCount() == 1) {
                final PointList singlePointList = new PointList();
                singlePointList.addPoint(effectivePathBuilder.getLastPoint());
                singlePointList.addPoint(effectivePathBuilder.getLastPoint());
                effectivePathBuilder = singlePointList;
            }

            if (active) {
                final PathSimplifier simplifiedPath = effectivePathBuilder.simplify(0.00005);
                if (simplifiedPath.getPointCount() > 2) {
                    effectivePathBuilder = simplifiedPath;
                }
                effectivePathBuilder = effectivePathBuilder.smooth(3);
            }

            if (effectivePathBuilder.getPointCount() > 0) {
                points = new ArrayList<LatLng>();
                // Simplifying or smoothing can leave a single point, so it is doubled again here
                // before the coordinates are copied out.
                if (effectivePathBuilder.getPointCount() == 1) {
                    final PointList singlePointList = new PointList();
                    singlePointList.addPoint(effectivePathBuilder.getLastPoint());
                    singlePointList.addPoint(effectivePathBuilder.getLastPoint());
                    effectivePathBuilder = singlePointList;
                }
                final int pointCount = effectivePathBuilder.getPointCount();
                for (int i = 0; i < pointCount; i++) {
                    points.add(effectivePathBuilder.getLatLng(i));
                }
            }
        }

        if (points != null) {
            final PolylineItem polylineItem = new PolylineItem();
            // Only rows named "path_current" and "path_official" get a colour and a 4 dp width;
            // any other row keeps the field defaults of colour 0 and width 0.
            if (overlayRow.getName().equals("path_current")) {
                polylineItem.color = Colors.cyanTranslucent75;
                polylineItem.width = 4.0f;
            } else if (overlayRow.getName().equals("path_official")) {
                polylineItem.color = Colors.magentaDark70;
                polylineItem.width = 4.0f;
            }
            polylineItem.points = points;
            polylineItem.data = overlayRow;
            polylineItem.index = polylineIndex;
            // Stored because it is part of getKey, so a line that switches between active and
            // inactive is rebuilt instead of updated in place.
            polylineItem.active = active;
            return polylineItem;
        }

        return null;
    }

    /**
     * Runs a 1 ms camera animation. On finish cameraIdle becomes false and on cancel true, which
     * controls how the next idle event is read. Any exception from the call, including one when
     * googleMap is null, is discarded.
     */
    private void animateCamera(final CameraUpdateHolder cameraUpdate) {
        try {
            googleMap.animateCamera(cameraUpdate.getCameraUpdate(), 1, new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    cameraIdle = false;
                }

                @Override
                public void onCancel() {
                    cameraIdle = true;
                }
            });
            // An update marked as applied switches on location tracking. Updates that are not
            // marked leave the flag as it was.
            markReady();
            if (cameraUpdate.isApplied()) {
                trackingLocation = true;
            }
        } catch (Exception ignored) {}
    }

    /**
     * Remembers the zoom so getTrackingZoom can fall back to it when the listener reports 2 or
     * less.
     */
    private void applyZoom(float zoom) {
        MapEventListener listener = getListener();
        if (listener != null) {
            listener.onZoomChanged(zoom);
        }
        this.lastZoom = zoom;
    }

    /**
     * Copies the global traffic setting into setCompassVisible, which in this class drives the
     * map's traffic layer.
     */
    private void onTrafficChanged() {
        setCompassVisible(MapView.isTrafficEnabled());
    }

    @Override
    Frame getDefaultRegion() {
        Frame region = null;
        if (googleMap != null) {
            Projection mapProjection = googleMap.getProjection();
            region = AppUtils.boundsToFrame(mapProjection.getVisibleRegion().latLngBounds);
        }
        return region != null ? region : Frame.empty();
    }

    @Override
    void initDefaults() {
        super.initDefaults();
        NotificationCenter.subscribe("MapTrafficEnabledChangedNotification", this);
        NotificationCenter.subscribe("ABApplicationWillResignActiveNotification", this);
        NotificationCenter.subscribe("ABApplicationDidBecomeActiveNotification", this);
        NotificationCenter.subscribe("ModelLocationServicesUnpausedNotification", this);
    }

    @Override
    void onMapReady() {
        super.onMapReady();

        if (mapView == null) {
            GoogleMapOptions column = new GoogleMapOptions();
            if (getOwnerContext() != null) {
                mapView = new ClickSafeMapView(getOwnerContext(), column);

                logCreate(null);
                logStart();
                logResume();

                mapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap gMap) {
                        if (MeterApplication.supportMode) {
                            return;
                        }

                        googleMap = gMap;
                        // The built-in location button is hidden. Map taps and marker taps both
                        // call the listener's onMapReady, and returning true from the marker
                        // handler stops the default marker behaviour.
                        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                            @Override
                            public void onMapClick(LatLng latLng) {
                                MapEventListener listener = getListener();
                                if (listener != null) {
                                    listener.onMapReady(MapViewGoogle.this);
                                }
                            }
                        });
                        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                            @Override
                            public boolean onMarkerClick(Marker marker) {
                                MapEventListener listener = getListener();
                                if (listener != null) {
                                    listener.onMapReady(MapViewGoogle.this);
                                }
                                return true;
                            }
                        });
                        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                            @Override
                            public void onCameraIdle() {
                                if (googleMap == null) {
                                    return;
                                }

                                // Each settle first reports the new target, zoom, tilt and
                                // bearing, then works out whether the user moved the map.
                                CameraPosition cameraPosition = googleMap.getCameraPosition();
                                Projection mapProjection = googleMap.getProjection();
                                LatLng latLng = cameraPosition.target;
                                notifyCameraChanged(
                                    latLng.latitude,
                                    latLng.longitude,
                                    cameraPosition.zoom,
                                    cameraPosition.tilt,
                                    cameraPosition.bearing
                                );
                                Point destination = mapProjection.toScreenLocation(latLng);

                                Point origin = null;
                                if (lastCenter != null) {
                                    origin = mapProjection.toScreenLocation(lastCenter);
                                }

                                // The idle event that follows a finished animation is not reported as a user move
                                boolean mapMoved = true;
                                // The first idle after one of this view's own animations only
                                // re-arms the flag; later idles count as moves. In the two
                                // tracking modes a move is reported only when the centre shifted
                                // by more than 10% of the view's width or height. Example: a 1080
                                // px wide view with a 120 px horizontal shift gives 0.111, which
                                // counts.
                                if (!cameraIdle) {
                                    cameraIdle = true;
                                } else {
                                    if (getViewMode() == TrackingMode2.TrackLocation
                                        || getViewMode() == TrackingMode2.TrackHeading) {
                                        if (origin != null) {
                                            int xOffset = destination.x - origin.x;
                                            if (xOffset < 0) {
                                                xOffset = -xOffset;
                                            }

                                            int yOffset = destination.y - origin.y;
                                            if (yOffset < 0.0d) {
                                                yOffset = -yOffset;
                                            }

                                            float xPercent = (float) xOffset / mapView.getWidth();
                                            float yPercent = (float) yOffset / mapView.getHeight();

                                            mapMoved = xPercent > 0.1d || yPercent > 0.1d;
                                        }
                                    }

                                    if (mapMoved) {
                                        MapEventListener listener = getListener();
                                        if (listener != null) {
                                            listener.onMapAttached(MapViewGoogle.this);
                                        }
                                    }
                                }

                                // While tracking, the zoom sent to the listener is the camera's
                                // zoom if tracking was enabled by an applied update, otherwise 15.
                                if (getViewMode() == TrackingMode2.TrackLocation
                                    || getViewMode() == TrackingMode2.TrackHeading) {
                                    float zoom = trackingLocation ? cameraPosition.zoom : 15.0f;
                                    applyZoom(zoom);
                                }

                                lastCenter = latLng;
                            }
                        });

                        // Marks the map as loaded only once; readiness then depends on layout
                        // having already happened.
                        if (!mapLoaded) {
                            mapLoaded = true;
                            notifyReadyIfNeeded();
                        }
                    }
                });

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
                );
                // The map view fills this layout.
                addView(mapView, params);
            }
        }
    }

    @Override
    void logCreate(Bundle savedInstanceState) {
        if (mapView != null && !destroyed && !created) {
            super.logCreate(savedInstanceState);
            try {
                mapView.onCreate(savedInstanceState);
                created = true;
                started2 = false;
                resumed = false;
            } catch (Exception e) {
                AppLog.logFormatted("MapViewGoogle onCreate", "exception, %s", e.toString());
            }
        }
    }

    @Override
    void logDestroy() {
        if (mapView != null && !destroyed) {
            super.logDestroy();
            mapView.onDestroy();
            resumed = false;
            started2 = false;
            created = false;
            destroyed = true;
            mapView = null;
            laidOut = false;

            if (googleMap != null) {
                googleMap.clear();
                googleMap.setOnCameraIdleListener(null);
                googleMap = null;
                mapLoaded = false;
            }
        }
    }

    @Override
    void onHidden() {
        if (mapView != null && !destroyed) {
            super.onHidden();
            mapView.onLowMemory();
        }
    }

    @Override
    void logPause() {
        if (mapView != null && !destroyed && resumed) {
            super.logPause();
            mapView.onPause();
            resumed = false;
        }
    }

    @Override
    void logResume() {
        if (mapView != null && !destroyed && !resumed) {
            super.logResume();
            mapView.onResume();
            resumed = true;
        }
    }

    @Override
    void onSaveState(Bundle outState) {
        if (mapView != null && !destroyed) {
            super.onSaveState(outState);
            try {
                mapView.onSaveInstanceState(outState);
            } catch (Exception e) {
                AppLog.logFormatted("MapViewGoogle onSaveInstanceState", "exception, %s", e.toString());
            }
        }
    }

    @Override
    void logStart() {
        if (mapView != null && !destroyed && !started2) {
            super.logStart();
            mapView.onStart();
            started2 = true;
            resumed = false;
        }
    }

    @Override
    void logStop() {
        if (mapView != null && !destroyed && started2) {
            super.logStop();
            mapView.onStop();
            resumed = false;
            started2 = false;
        }
    }

    @Override
    void setViewport(double latitude, double longitude, float accuracy, float altitude, float bearing) {
        if (googleMap != null) {
            if (!AppUtils.isValidCoordinate(latitude, longitude)) {
                TrackPoint locationSession = RunModel.getLocationSession();
                if (locationSession != null) {
                    latitude = locationSession.getLatitude();
                    longitude = locationSession.getLongitude();
                    accuracy = 17.0f;
                    altitude = 0.0f;
                    bearing = 0.0f;
                }
            }

            if (AppUtils.isValidCoordinate(latitude, longitude)) {
                CameraUpdateHolder cameraUpdate = new CameraUpdateHolder(
                    new LatLng(latitude, longitude),
                    accuracy,
                    altitude,
                    bearing
                );
                cameraUpdate.markApplied();
                animateCamera(cameraUpdate);
            }
        }
    }

    @Override
    void setDirty(boolean dirty) {
        super.setDirty(dirty);
        if (googleMap != null) {
            if (dirty) {
                final MapStyleOptions styleOptions = MapStyleOptions.loadRawResourceStyle(
                    getOwnerContext(),
                    com.lanteza.meter.cycle.R.raw.night
                );
                googleMap.setMapStyle(styleOptions);
            } else {
                googleMap.setMapStyle(null);
            }
        }
    }

    @Override
    void setStarted(boolean started) {
        super.setStarted(started);
        if (googleMap != null) {
            googleMap.getUiSettings().setTiltGesturesEnabled(started);
        }
    }

    @Override
    void setViewMode(TrackingMode2 viewMode) {
        super.setViewMode(viewMode);
        if (mapView != null) {
            if (viewMode == TrackingMode2.TrackHeading) {
                RunModel.registerHeadingUpdate(headingListener);
            } else {
                RunModel.unregisterHeadingUpdate(headingListener);
            }

            if (getViewMode() == TrackingMode2.TrackRoute
                || getViewMode() == TrackingMode2.TrackLocation) {
                if (googleMap != null) {
                    CameraPosition cameraPosition = googleMap.getCameraPosition();
                    final CameraUpdateHolder cameraUpdate;
                    if (getViewMode() == TrackingMode2.TrackLocation) {
                        cameraUpdate = new CameraUpdateHolder(
                            cameraPosition.target,
                            getTrackingZoom()
                        );
                        cameraUpdate.markApplied();
                    } else {
                        cameraUpdate = new CameraUpdateHolder(
                            cameraPosition.target,
                            cameraPosition.zoom
                        );
                    }
                    animateCamera(cameraUpdate);
                }
            }
        }
    }

    @Override
    void setViewMapType(MapType viewMapType) {
        // Maps to the GoogleMap MAP_TYPE constants: 2 satellite, 3 terrain, 4 hybrid, 1 normal for
        // any other value. The base class is updated even before the map exists.
        int googleMapType;
        switch (viewMapType) {
            case Satellite:
                googleMapType = 2;
                break;
            case Terrain:
                googleMapType = 3;
                break;
            case Hybrid:
                googleMapType = 4;
                break;
            default:
                googleMapType = 1;
                break;
        }

        super.setViewMapType(viewMapType);
        if (googleMap != null) {
            googleMap.setMapType(googleMapType);
        }
    }

    @Override
    void setFollowEnabled(boolean followEnabled) {
        // Following is forced off whenever isMapAvailable() is true. The my-location layer
        // additionally stays off while hideUserLocation is set.
        if (followEnabled && isMapAvailable()) {
            followEnabled = false;
        }
        super.setFollowEnabled(followEnabled);
        if (googleMap != null) {
            try {
                googleMap.setMyLocationEnabled(!AppUtils.hideUserLocation && followEnabled);
            } catch (SecurityException e) {
                AppLog.logFormatted("MapViewGoogle.setShowUserLocation", "exception, %s", e.toString());
            }
        }
    }

    @Override
    void setCompassVisible(boolean compassVisible) {
        super.setCompassVisible(compassVisible);
        if (googleMap != null) {
            googleMap.setTrafficEnabled(compassVisible);
        }
    }

    @Override
    public void put(String notificationName, Object notificationObject) {
        switch (notificationName) {
            case "MapTrafficEnabledChangedNotification":
                onTrafficChanged();
                break;
            case "ABApplicationWillResignActiveNotification":
                onAppResignActive();
                break;
            case "ABApplicationDidBecomeActiveNotification":
                onAppActive();
                break;
            case "ModelLocationServicesUnpausedNotification":
                onLocationServicesUnpaused();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        final boolean doReload = isWindowAttached();
        super.onAttachedToWindow();

        if (isKeepAlive() || !doReload) {
            polylines = new ArrayList<PolylineItem>();
            markers = new ArrayList<MarkerItem>();
            suppressUpdates = false;
            cameraIdle = false;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (isKeepAlive()) {
            RunModel.unregisterHeadingUpdate(headingListener);
            polylines = null;
            markers = null;
            lastCenter = null;
        }

        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The first layout completes half of the readiness condition; later layouts do not signal
        // again until teardown clears laidOut.
        if (!laidOut) {
            laidOut = true;
            notifyReadyIfNeeded();
        }
    }

    @Override
    void onReleaseMap() {
        if (mapView != null) {
            removeView(mapView);
            try {
                logPause();
            } catch (Exception ignored) {}
            try {
                logDestroy();
            } catch (Exception ignored) {}
            mapView = null;
            laidOut = false;
        }
        if (googleMap != null) {
            googleMap.clear();
            googleMap.setOnCameraIdleListener(null);
            googleMap = null;
            mapLoaded = false;
        }
        super.onReleaseMap();
    }

    @Override
    void showOverlay(final FloatVector2 position, final ChartPaths chartPaths) {
        if (googleMap == null) {
            return;
        }

        super.showOverlay(position, chartPaths);

        if (!suppressUpdates) {
            FloatVector2 current = position;
            if (AppUtils.chinaGPSOffset && TrackPoint.isOutOfChina(current.y, current.x)) {
                LatLng gcj02 = TrackPoint.wgs84ToGcj02(current.y, current.x);
                current = FloatVector2.fromDoubles(gcj02.longitude, gcj02.latitude);
            }

            CameraUpdateHolder cameraUpdate;
            LatLng latLng = new LatLng(
                current.y,
                current.x
            );
            if (getViewMode() == TrackingMode2.TrackLocation
                || getViewMode() == TrackingMode2.TrackHeading) {
                cameraUpdate = new CameraUpdateHolder(latLng, getTrackingZoom());
                cameraUpdate.markApplied();
            } else {
                cameraUpdate = new CameraUpdateHolder(latLng);
            }

            animateCamera(cameraUpdate);

            showOverlayInfo(chartPaths);
        }
    }

    @Override
    void showOverlayForRegion(final Frame frame, final ChartPaths chartPaths) {
        if (googleMap == null) {
            return;
        }

        super.showOverlayForRegion(frame, chartPaths);

        if (!suppressUpdates) {
            Frame currentFrame = frame;
            if (AppUtils.chinaGPSOffset && TrackPoint.isOutOfChina(currentFrame.origin.y, currentFrame.origin.x)) {
                LatLng gcj02 = TrackPoint.wgs84ToGcj02(currentFrame.origin.y, currentFrame.origin.x);
                currentFrame = Frame.fromDoubles(gcj02.longitude, gcj02.latitude, currentFrame.size.width, currentFrame.size.height);
            }

            int mapWidth = mapView.getWidth();
            int mapHeight = mapView.getHeight();
            if (mapWidth > 0 && mapHeight > 0) {
                final CameraUpdateHolder cameraUpdate = AppUtils.frameToCameraUpdate(
                    currentFrame,
                    SizeF.of(mapWidth, mapHeight),
                    mapPadding
                );
                if (cameraUpdate != null) {
                    animateCamera(cameraUpdate);
                }
            }

            showOverlayInfo(chartPaths);
        }
    }

    @Override
    void showOverlayInfo(final ChartPaths overlayLayout) {
        if (googleMap == null) {
            return;
        }

        super.showOverlayInfo(overlayLayout);

        if (overlayLayout != null && !suppressUpdates) {
            if (polylines != null) {
                final ArrayList<PolylineItem> toRemove = new ArrayList<PolylineItem>();
                if (AppUtils.isNotEmpty(polylines)) {
                    toRemove.addAll(polylines);
                }

                final ArrayList<PolylineItem> toAdd = buildAllPolylines(overlayLayout);

                if (toAdd != null) {
                    // The index advances only when nothing was matched, because removing the
                    // matched item shifts the next one into position i.
                    for (int i = 0; i < toAdd.size(); ) {
                        PolylineItem lineToAdd = toAdd.get(i);

                        PolylineItem lineToRemove = null;
                        for (PolylineItem itemToRemove : toRemove) {
                            if (itemToRemove.getKey().equals(lineToAdd.getKey())) {
                                lineToRemove = itemToRemove;
                                break;
                            }
                        }
                        if (lineToRemove != null) {
                            lineToRemove.polyline.setPoints(lineToAdd.points);
                            lineToRemove.polyline.setColor(lineToAdd.color);
                            lineToRemove.polyline.setWidth(AppUtils.dpToPx(lineToAdd.width));
                            toRemove.remove(lineToRemove);
                            toAdd.remove(lineToAdd);
                        } else {
                            ++i;
                        }
                    }
                }

                if (toAdd != null) {
                    for (PolylineItem addItem : toAdd) {
                        try {
                            PolylineOptions options = new PolylineOptions();
                            options.addAll(addItem.points);
                            options.color(addItem.color);
                            options.width(AppUtils.dpToPx(addItem.width));
                            // An item is tracked only after addPolyline succeeds, so a failed add
                            // leaves no entry without a polyline.
                            addItem.polyline = googleMap.addPolyline(options);
                            polylines.add(addItem);
                        } catch (Exception e) {
                            AppLog.logFormatted("MapViewGoogle.updateMapViewItems", "addPolyline, exception, %s", e.toString());
                        }
                    }
                }

                for (PolylineItem removeItem : toRemove) {
                    removeItem.polyline.remove();
                    removeItem.polyline = null;
                    polylines.remove(removeItem);
                }
            }

            if (markers != null) {
                ArrayList<MarkerItem> toRemove = new ArrayList<MarkerItem>();
                if (AppUtils.isNotEmpty(markers)) {
                    toRemove.addAll(markers);
                }

                final ArrayList<MarkerItem> toAdd = buildMarkers(overlayLayout);

                if (toAdd != null) {
                    for (int i = 0; i < toAdd.size(); ) {
                        final MarkerItem addItem = toAdd.get(i);
                        MarkerItem updateItem = null;
                        for (MarkerItem itemToRemove : toRemove) {
                            if (itemToRemove.getKey().equals(addItem.getKey())) {
                                updateItem = itemToRemove;
                                break;
                            }
                        }
                        if (updateItem != null) {
                            // Matched markers get only the new position; icon and anchor changes
                            // keep the existing marker's values because the coordinate key is
                            // unchanged.
                            updateItem.marker.setPosition(addItem.position);
                            toRemove.remove(updateItem);
                            toAdd.remove(addItem);
                        } else {
                            ++i;
                        }
                    }
                }

                if (toAdd != null) {
                    for (MarkerItem addItem : toAdd) {
                        try {
                            MarkerOptions options = new MarkerOptions();
                            options.position(addItem.position);
                            options.icon(addItem.icon);
                            options.anchor(addItem.anchorU, addItem.anchorV);
                            addItem.marker = googleMap.addMarker(options);
                            markers.add(addItem);
                        } catch (Exception e) {
                            AppLog.logFormatted("MapViewGoogle.updateMapViewItems", "addMarker, exception, %s", e.toString());
                        }
                    }
                }

                for (MarkerItem removeItem : toRemove) {
                    removeItem.marker.remove();
                    removeItem.marker = null;
                    markers.remove(removeItem);
                }
            }
        }
    }

    /**
     * One drawn line segment: its points, style, source row, segment index within the row, the
     * active flag, and the map Polyline once added.
     */
    private static final class PolylineItem {
        private ArrayList<LatLng> points;
        private Polyline polyline;
        private ItemRow data;
        private int color;
        private int index;
        private float width;
        private boolean active;

        /**
         * Key of row key, segment index and A or B for active. A null row or row key counts as
         * empty, giving for example "Index0A".
         */
        String getKey() {
            String key = "";
            if (data != null) {
                key = data.buildKey();
            }
            if (key == null) {
                key = "";
            }
            return AppUtils.format("%sIndex%d%s", key, index, active ? "A" : "B");
        }
    }

    /**
     * One drawn marker, keyed by its icon's coordinate key, with the map Marker set after it is
     * added.
     */
    private static final class MarkerItem {
        private LatLng position;
        private Marker marker;
        private BitmapDescriptor icon;
        private TileIcon data;
        private float anchorU;
        private float anchorV;

        String getKey() {
            return data.getCoordinateKey();
        }
    }

    /**
     * Platform map view that logs and absorbs a NullPointerException from performClick, reporting
     * the click as handled.
     */
    private static final class ClickSafeMapView extends com.google.android.gms.maps.MapView {
        ClickSafeMapView(Context context, GoogleMapOptions column) {
            super(context, column);
        }

        @Override
        public boolean performClick() {
            try {
                return super.performClick();
            } catch (NullPointerException e) {
                AppLog.logFormatted("GMSMapView.performClick", "exception, %s", e.toString());
            }
            return true;
        }
    }
}
