package com.lanteza.meter;

/**
 * Graph display options; all of them default to off or none.
 */
final class GraphSettings {
    MetricGraphType axisMode;
    UpdateInterval pointMode, markerMode;
    DistanceScale labelMode;

    GraphSettings() {
        axisMode = MetricGraphType.None;
        labelMode = DistanceScale.Off;
        markerMode = pointMode = UpdateInterval.Off;
    }

    GraphSettings(GraphSettings source) {
        // Runs the defaults first, and then every field is copied over.
        this();
        axisMode = source.axisMode;
        pointMode = source.pointMode;
        markerMode = source.markerMode;
        labelMode = source.labelMode;
    }

}
