/*
 * Map view that adds a full-size GraphView overlay once the map is ready and feeds it the current
 * region and chart paths. summary holds the region: showOverlayForRegion replaces it, showOverlay
 * re-centers it on a new position, and showOverlayInfo passes it with the paths to the overlay.
 * All three overlay methods return early while the overlay is absent, which is before onMapReady
 * creates it or after onReleaseMap. Heading updates rotate the map in TrackHeading mode and are
 * unsubscribed when the mode changes or the view leaves the window.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

final class MapPaneWithCompass extends MapView
{
    private GraphView compassView;

    /**
     * Stays null until showOverlayForRegion runs, and getDefaultRegion returns it as is, so it can
     * be null.
     */
    private Frame summary;

    /**
     * Rotates this map view itself, not the overlay, and does nothing once the overlay is gone.
     */
    private final RunModel.HeadingListener headingListener = new RunModel.HeadingListener() {

        @Override
        void onHeading(float value)
        {
            if (null != compassView) {
                setRotation(value);
            }
        }
    };

    MapPaneWithCompass(Context context)
    {
        super(context);
    }

    @Override
    Frame getDefaultRegion()
    {
        return summary;
    }

    @Override
    void onMapReady()
    {
        super.onMapReady();
        // The overlay is created only once. A null owner context leaves it absent, which disables
        // the overlay methods and the heading subscription.
        if (compassView == null) {
            final Context context = getOwnerContext();
            if (context != null) {
                compassView = new GraphView(context);
                final RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                addView(compassView, rp);
            }
        }
    }

    @Override
    void setViewMode(TrackingMode2 value)
    {
        super.setViewMode(value);
        // Heading updates are only subscribed while the overlay exists; leaving heading mode also
        // resets the map rotation to zero.
        if (compassView != null) {
            if (value == TrackingMode2.TrackHeading) {
                RunModel.registerHeadingUpdate(headingListener);
            }
            else {
                RunModel.unregisterHeadingUpdate(headingListener);
                setRotation(0);
            }
        }
    }

    @Override
    void setCompassVisible(boolean value)
    {
        super.setCompassVisible(value);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        final MapView.MapEventListener listener = getListener();
        if (null != listener) {
            listener.onMapDetached(this);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Unsubscribes so RunModel no longer holds the listener after the view leaves the window.
        RunModel.unregisterHeadingUpdate(headingListener);
    }

    @Override
    void onReleaseMap()
    {
        // The overlay is removed before the superclass releases the map. Nulling it turns later
        // overlay calls into no-ops until onMapReady runs again.
        if (compassView != null) {
            removeView(compassView);
            compassView = null;
        }
        super.onReleaseMap();
    }

    @Override
    void showOverlay(FloatVector2 position, ChartPaths chartPaths)
    {
        if (compassView == null) {
            return;
        }
        super.showOverlay(position, chartPaths);

        // Only re-centers an existing region; if there is no region yet, the position is not
        // stored.
        if ((summary != null) && (position != null)) {
            summary = Frame.centerAt(summary, position);
        }
        if (compassView != null) {
            showOverlayInfo(chartPaths);
        }
    }

    @Override
    void showOverlayForRegion(Frame region, ChartPaths chartPaths)
    {
        if (compassView == null) {
            return;
        }
        super.showOverlayForRegion(region, chartPaths);

        summary = region;

        if (compassView != null) {
            showOverlayInfo(chartPaths);
        }
    }

    @Override
    void showOverlayInfo(ChartPaths chartPaths)
    {
        if (compassView == null) {
            return;
        }
        super.showOverlayInfo(chartPaths);
        // Without paths, the overlay keeps its previous data.
        if (null != chartPaths) {
            compassView.setData(summary, chartPaths);
        }
    }
}
