/*
 * Hosts a MapView and persists the pane's map type and tracking mode through the encoder and
 * decoder. Refresh requests (once, only-once, continuous, stop) run at once while ready is true.
 * Otherwise the latest request is stored in pendingAction, and each new deferral overwrites the
 * previous one. createView attaches mapCallback, and its onMapDetached sets ready, configures the
 * map and replays the stored request. suspendView clears ready, so requests made after it are
 * deferred again.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import org.json.JSONException;
import org.json.JSONObject;

final class MapPane extends BasePane {
    private MapType mapType;
    private TrackingMode2 trackMode;
    /**
     * This holds one deferred request, and RepeatMode.None means nothing is waiting.
     */
    private RepeatMode pendingAction;
    /**
     * The request methods act only while this is true and defer otherwise.
     */
    private boolean ready;

    private final MapView.MapEventListener mapCallback = new MapView.MapEventListener() {
        @Override
        void onMapDetached(MapView map) {
            // Ready is set before the replay below so that the request methods take their
            // immediate branch instead of deferring again.
            ready = true;
            // Apply the pane settings to the map, then run any request deferred until now
            map.setStarted(false);
            map.setFollowEnabled(true);
            map.setCompassVisible(MapView.isTrafficEnabled());
            map.setViewMapType(getMapType());
            map.setViewMode(MapView.getMapMode());
            map.setInteractive(true);
            map.setDirty(StopwatchSettings.isBlackBackground());

            // For location or heading tracking, the map shows an overlay framed on the latest fix;
            // if RunModel has no fix, this step is skipped.
            if (trackMode == TrackingMode2.TrackLocation || trackMode == TrackingMode2.TrackHeading) {
                TrackPoint fix = RunModel.getLocationFix();
                if (fix != null) {
                    map.showOverlayForRegion(LayoutUtil.frameAt(
                            FloatVector2.fromDoubles(fix.getLongitude(), fix.getLatitude()), false), null);
                }
            }

            if (pendingAction == RepeatMode.Once) {
                requestOnce();
            } else if (pendingAction == RepeatMode.OnlyOnce) {
                requestOnce();
            } else if (pendingAction == RepeatMode.Continuous) {
                requestContinuous();
            }

            // Reset after the replay so that a later callback does not run the same request again.
            pendingAction = RepeatMode.None;
        }
    };

    /**
     * The default map type also passes through validateMapType, by way of setMapType.
     */
    MapPane() {
        super();
        setMapType(MapType.Standard);
        trackMode = TrackingMode2.TrackLocation;
    }

    /**
     * This does nothing once the action is done or when no view exists yet.
     */
    private void refreshViewMode() {
        if (!isActionDone() && hasView()) {
            ((MapView) getView()).setViewMode(getTrackMode());
        }
    }

    @Override
    void suspendView() {
        ready = false;
    }

    TrackingMode2 getTrackMode() {
        return trackMode;
    }

    MapType getMapType() {
        // The getter and setMapType both pass through validateMapType, so callers only ever see a
        // type that MapView accepts.
        return MapView.validateMapType(mapType);
    }

    void setTrackMode(TrackingMode2 mode) {
        trackMode = mode;
    }

    void setMapType(MapType type) {
        mapType = MapView.validateMapType(type);
    }

    @Override
    public void handle(JsonEncoder encoder) {
        super.handle(encoder);
        encoder.encodeInt(PageType.Map.getCode(), "kStopwatchPaneID");
        encoder.encodeInt(getMapType().getValue(), "kMapType");
        encoder.encodeInt(trackMode.getValue(), "kMapMode");
    }

    @Override
    public void restoreState(ObjectDecoder decoder) {
        super.restoreState(decoder);
        // Restoring goes through the setters, so a decoded map type is validated just like one set
        // at runtime.
        setMapType(MapType.fromValue(decoder.getInt("kMapType")));
        setTrackMode(TrackingMode2.fromValue(decoder.getInt("kMapMode")));
    }

    @Override
    View createView(Context context, ObservingFragment fragment, FragmentManager manager) {
        final MapView map = MapView.create(context);
        // The map is registered as a fragment listener, and mapCallback is what later flips ready
        // to true.
        fragment.addListener(map);
        map.setListener(mapCallback);
        return map;
    }

    @Override
    String getTitle() {
        return AppUtils.localize("TabMap");
    }

    @Override
    String getSubtitle() {
        String mapTypeName;
        if (getMapType() == MapType.Satellite) {
            mapTypeName = AppUtils.localize("MapTypeSatellite");
        } else if (getMapType() == MapType.Hybrid) {
            mapTypeName = AppUtils.localize("MapTypeHybrid");
        } else if (getMapType() == MapType.Terrain) {
            mapTypeName = AppUtils.localize("MapTypeTerrain");
        } else {
            mapTypeName = AppUtils.localize("MapTypeStandard");
        }

        String trackModeName;
        TrackingMode2 mode = trackMode;
        if (mode == TrackingMode2.TrackRoute) {
            trackModeName = AppUtils.localize("Route");
        } else if (mode == TrackingMode2.Manual) {
            trackModeName = AppUtils.localize("ActivityZoneSetManual");
        } else if (mode == TrackingMode2.TrackHeading) {
            trackModeName = AppUtils.localize("Heading");
        } else {
            trackModeName = AppUtils.localize("Location");
        }
        // For example, TrackHeading on a satellite map gives the localized heading name, a comma,
        // then the satellite name. Unmatched values fall back to Location and Standard.
        return AppUtils.format("%s, %s", trackModeName, mapTypeName);
    }

    @Override
    void requestContinuous() {
        if (ready) {
            refreshViewMode();
            if (hasView()) {
                // The second argument is true here for continuous updates and false in
                // requestOnce.
                MapUpdateController.updateRoute((MapView) getView(), true);
            }
        } else {
            pendingAction = RepeatMode.Continuous;
        }
    }

    @Override
    void requestOnce() {
        if (ready) {
            refreshViewMode();
            if (hasView()) {
                MapUpdateController.updateRoute((MapView) getView(), false);
            }
        } else {
            pendingAction = RepeatMode.Once;
        }
    }

    /**
     * When ready, requestOnce runs only while the action is not done; once it is done, only
     * refreshViewMode is called, and that call also does nothing.
     */
    @Override
    void requestOnlyOnce() {
        if (ready) {
            refreshViewMode();
            if (!isActionDone()) {
                requestOnce();
            }
        } else {
            pendingAction = RepeatMode.OnlyOnce;
        }
    }

    @Override
    void requestStop() {
        if (ready) {
            if (hasView()) {
                // Stopping passes the view to enqueueRoute rather than calling updateRoute.
                MapUpdateController.enqueueRoute((MapView) getView());
            }
        } else {
            pendingAction = RepeatMode.Stop;
        }
    }

    @Override
    StopwatchSettingsPaneActivity.PaneArgs getAnimation() {
        return new StopwatchSettingsPaneMapActivity.MapPaneArgs();
    }

    @Override
    JSONObject toJson() {
        JSONObject paneObject = new JSONObject();
        // JSONObject.put only throws for a null key or a non-finite number, and neither can occur
        // here, so the result always holds paneID.
        try {
            paneObject.put("paneID", "map");
        } catch (JSONException e) {
        }
        return paneObject;
    }

    @Override
    boolean isAvailable() {
        return true;
    }
}
