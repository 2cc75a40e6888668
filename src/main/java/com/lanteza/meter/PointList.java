/*
 * Collects PointPair points for a PathSimplifier from single points, lists, map coordinates, or
 * sampled quadratic Bézier curves.
 */
package com.lanteza.meter;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

final class PointList extends PathSimplifier {
    PointList() {
        super(new ArrayList<>());
    }

    void addLatLng(LatLng pt) {
        // Longitude goes into first and latitude into second, so the pair reads as x then y.
        PointPair point = PointPair.of(pt.longitude, pt.latitude);
        points.add(point);
    }

    void addPoint(PointPair point) {
        points.add(point);
    }

    void addPoints(ArrayList<PointPair> list) {
        points.addAll(list);
    }

    void addBezierCurve(PointPair p1, PointPair p2, PointPair p3, int segmentCount) {
        for (int i = 0; i < segmentCount; ++i) {
            // t runs from 0 up to (n-1)/n, so p3 itself is never added. For example, 4 segments
            // give t of 0, 0.25, 0.5 and 0.75, and 0 segments add nothing.
            double t = ((double) i) / segmentCount;
            double x = Math.pow(1-t, 2) * p1.first + 2*t*(1-t) * p2.first + Math.pow(t, 2) * p3.first;
            double y = Math.pow(1-t, 2) * p1.second + 2*t*(1-t) * p2.second + Math.pow(t, 2) * p3.second;
            points.add(PointPair.of(x, y));
        }
    }

    void removeLast() {
        // The list must not be empty.
        points.remove(points.size() - 1);
    }

    PointList(ArrayList<PointPair> list) {
        super(list);
    }
}
