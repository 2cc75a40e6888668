/*
 * Mutable holder for a graph's axis, point, marker and label modes, which start as None or Off.
 */
package com.lanteza.meter;

final class GraphSettings {
    MetricGraphType axisMode;
    AnnouncementMode pointMode, markerMode;
    AnnouncementFrequency labelMode;

    GraphSettings() {
        axisMode = MetricGraphType.None;
        labelMode = AnnouncementFrequency.Off;
        markerMode = pointMode = AnnouncementMode.Off;
    }

    /**
     * Copies all four modes from source.
     */
    GraphSettings(GraphSettings source) {
        this();
        axisMode = source.axisMode;
        pointMode = source.pointMode;
        markerMode = source.markerMode;
        labelMode = source.labelMode;
    }

}
