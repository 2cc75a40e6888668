/*
 * Keeps the graph list and two graph flags as static state shared across the app. init fills them
 * from the JSON graphsSettings setting when it exists, and otherwise from the settings table.
 * createDefaults builds a fresh list, and save writes the current state back as JSON and fires a
 * change notification.
 */
package com.lanteza.meter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GraphsManager {
    /**
     * Null until init or createDefaults runs, and null again after reset; in that state getGraphs
     * returns null and addGraph or save would fail.
     */
    private static List<GraphSettings> graphs = null;
    static boolean smoothElevation = false;
    static boolean limitEnabled = false;

    private static void addGraph(MetricGraphType gk) {
        GraphSettings gs = new GraphSettings();
        gs.axisMode = gk;
        graphs.add(gs);
    }

    static void init() {
        AppLog.logMessage("GraphsManager init");
        load();
    }

    static void reset() {
        graphs = null;
    }

    static List<GraphSettings> getGraphs() {
        return graphs;
    }

    private static void load() {
        if (AppSettings.hasSetting("graphsSettings")) {
            JSONObject jo = AppSettings.getJsonObjectSetting("graphsSettings");
            try {
                // The list is replaced before parsing, so a JSONException partway through leaves a
                // partly filled list and leaves the two flags unchanged.
                graphs = new ArrayList<>();
                JSONArray graphSpecArray = jo.getJSONArray("graphSpecArray");
                for (int pos = 0, count = graphSpecArray.length(); pos < count; ++pos) {
                    JSONObject specObject = graphSpecArray.getJSONObject(pos);
                    GraphSettings gs = new GraphSettings();
                    // optInt yields 0 for a missing key, so absent fields reach fromCode and
                    // fromValue as 0.
                    gs.axisMode = MetricGraphType.fromCode(specObject.optInt("graphID"));
                    gs.pointMode = AnnouncementMode.fromValue(specObject.optInt("timeCap"));
                    gs.markerMode = AnnouncementMode.fromValue(specObject.optInt("runTimeCap"));
                    gs.labelMode = AnnouncementFrequency.fromValue(specObject.optInt("distanceCap"));
                    graphs.add(gs);
                }
                smoothElevation = jo.optBoolean("smoothElevationGraph");
                limitEnabled = jo.optBoolean("graphsLimitEnabled");
            } catch (JSONException e) {
                // ignore
            }
        } else {
            // Without the JSON setting, the settings row with key 1 is read. Its columns are
            // consumed in SELECT order: first getString, then two getBoolean calls.
            SqlStatement gq = new SqlStatement("SELECT graphViewDisplayIDs, smoothElevationGraph, graphsLimitEnabled FROM settings WHERE key=1");
            gq.step();
            graphs = new ArrayList<>();
            // Only the graph type is set on this path; the other modes keep whatever GraphSettings
            // starts with, and nothing is saved here.
            for (MetricGraphType gk : MetricGraphType.parseCodes(gq.getString())) {
                GraphSettings gs = new GraphSettings();
                gs.axisMode = gk;
                graphs.add(gs);
            }
            smoothElevation = gq.getBoolean();
            limitEnabled = gq.getBoolean();
            gq.close();
        }
    }

    static void createDefaults() {
        graphs = new ArrayList<>();
        addGraph(MetricGraphType.SpeedPaceByDistance);
        addGraph(MetricGraphType.AltitudeByDistance);
        addGraph(MetricGraphType.CaloriesRateByDistance);
        // The fourth graph is heart rate when sensors are available, and speed or pace by time
        // otherwise.
        if (FeatureGate.isAvailable(Feature.Sensors))
            addGraph(MetricGraphType.HeartRateByDistance);
        else
            addGraph(MetricGraphType.SpeedPaceByTime);
        save();
    }

    static void save() {
        try {
            JSONObject jo = new JSONObject();
            JSONArray ja = new JSONArray();
            for (GraphSettings graph : graphs) {
                JSONObject specObject = new JSONObject();
                // The keys written here must match the keys read in load.
                specObject.put("graphID", graph.axisMode.getCode());
                specObject.put("timeCap", graph.pointMode.getValue());
                specObject.put("runTimeCap", graph.markerMode.getValue());
                specObject.put("distanceCap", graph.labelMode.getValue());
                ja.put(specObject);
            }
            jo.put("graphSpecArray", ja);
            jo.put("smoothElevationGraph", smoothElevation);
            jo.put("graphsLimitEnabled", limitEnabled);
            AppSettings.putJsonObjectSetting(jo, "graphsSettings");
            NotificationCenter.fire("SettingsGraphsChangedNotification");
        } catch (JSONException e) {
            // ignore
        }
    }
}
