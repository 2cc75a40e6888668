package com.lanteza.meter;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import org.json.JSONException;
import org.json.JSONObject;

/// Represents the graph page
final class GraphPane extends BasePane {

    /// The graph shown, speed and pace by time by default
    private MetricGraphType displayMode = MetricGraphType.SpeedPaceByTime;

    /// Returns the graph shown
    MetricGraphType getDisplayMode() {
        return displayMode;
    }

    /// Set the graph shown
    void setDisplayMode(MetricGraphType displayMode) {
        this.displayMode = displayMode;
    }

    /// Encode the pane settings
    @Override public void handle(JsonEncoder encoder) {
        super.handle(encoder);

        // Both keys are written so that restoreState can read the graph kind back with the same
        // key.
        encoder.encodeInt(PageType.Graph.getCode(), "kStopwatchPaneID");

        encoder.encodeInt(displayMode.getCode(), "kGraphViewDisplayID");
    }

    /// Restore the pane settings
    @Override public void restoreState(ObjectDecoder decoder) {
        super.restoreState(decoder);

        // The decoded code is mapped back through MetricGraphType, so the key must match the one written
        // in handle.
        displayMode = MetricGraphType.fromCode(decoder.getInt("kGraphViewDisplayID"));
    }

    /// Create the view associated with the page
    @Override View createView(Context context, ObservingFragment parent, FragmentManager fragmentManager) {

        // Find the stopwatch index
        int stopwatchIndex = ItemRegistry.getInstance().indexOfItem(this);

        // Create the stopwatch page
        StopwatchPage2 page = new StopwatchPage2(context);
        page.setSettings(displayMode);
        page.setStopwatchIndex(stopwatchIndex);

        return page;
    }

    /// Returns the title of this page type
    @Override String getTitle() {
        return AppUtils.localize("Graph");
    }

    /// Returns the subtitle naming the graph shown, or null if none
    @Override String getSubtitle() {
        // None gives no subtitle rather than a title lookup for an empty graph.
        if (displayMode == MetricGraphType.None)
            return null;
        return GraphView2.graphTitle(displayMode);
    }

    /// Returns the arguments for this pane's settings screen
    @Override StopwatchSettingsPaneActivity.PaneArgs getAnimation() {
        return new StopwatchSettingsPaneGraphActivity.GraphArgs();
    }

    /// Get a JSON representation of the pane
    @Override JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            // Only the pane id is written, so the graph kind is not carried in the JSON.
            json.put("paneID", "graph");
        } catch (JSONException ignored) {
        }

        return json;
    }

    @Override
    boolean isAvailable() {
        return true;
    }
}
