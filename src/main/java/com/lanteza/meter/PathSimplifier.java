/*
 * Holds a path of coordinate pairs and derives new paths from it. simplify drops points that lie
 * within a tolerance of the line between kept neighbours, and smooth replaces corners with Bezier
 * curves. Both return this unchanged for short paths and otherwise build a PointList that is
 * returned as a PathSimplifier. getLatLng reads each pair as longitude first and latitude second.
 */
package com.lanteza.meter;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

class PathSimplifier
{
    final ArrayList<PointPair> points;
    
    PathSimplifier(ArrayList<PointPair> points) {
        this.points = points;
    }
    
    /**
     * Distance from p to the line through v and w, computed as sin(theta)·|vp|. When v equals w it
     * yields the distance from p to v, and when p equals v it yields zero.
     */
    private double perpendicularDistance(PointPair p, PointPair v, PointPair w) {
        PointPair vw = PointPair.of(w.first - v.first, w.second - v.second);
        PointPair vp = PointPair.of(p.first - v.first, p.second - v.second);
        double len_vw = Math.sqrt(vw.first * vw.first + vw.second * vw.second);
        double len_vp = Math.sqrt(vp.first * vp.first + vp.second * vp.second);
        if (len_vw == 0.0) {
            return len_vp;
        }
        if (len_vp == 0.0) {
            return 0.0;
        }
        // Example: v at (0,0), w at (2,0) and p at (1,1) give len_vw 2, len_vp about 1.414 and
        // cosTheta about 0.707, so theta is 45 degrees and the distance is 1.
        double cosTheta = (vw.first * vp.first + vw.second * vp.second) / (len_vw * len_vp);
        double theta = Math.acos(cosTheta);
        return Math.sin(theta) * len_vp;
    }
    
    /**
     * Copies count points starting at startIndex into a new list, so the recursion never changes
     * this path's own list.
     */
    private PathSimplifier subList(int startIndex, int count) {
        ArrayList<PointPair> subPoints = new ArrayList<>();
        int index = startIndex;
        while (count > 0) {
            subPoints.add(points.get(index++));
            count--;
        }
        return new PathSimplifier(subPoints);
    }
    
    int getPointCount() {
        return points.size();
    }
    
    // Ramer-Douglas-Peucker: split at the farthest point and simplify both halves
    PathSimplifier simplify(double tolerance) {
        int pointCount = getPointCount();
        // With two or fewer points there is nothing between the endpoints to drop.
        if (pointCount < 3) {
            return this;
        }
        double maxDistance = 0.0;
        int jLargestDistance = 0;
        int j = 1;
        // Only inner points are measured, so the two endpoints are always kept.
        while (j < pointCount - 1) {
            double distance2 = perpendicularDistance(points.get(j), points.get(0), points.get(pointCount - 1));
            if (distance2 > maxDistance) {
                jLargestDistance = j;
                maxDistance = distance2;
            }
            j++;
        }
        PointList out;
        // The tolerance is in the same units as the coordinates. Both halves share the split
        // point, so it is removed from the first half before the second is appended. Example: with
        // five points and the farthest at index 2, the halves are points 0 to 2 and points 2 to 4,
        // and the joined path holds index 2 once.
        if (maxDistance > tolerance) {
            PathSimplifier a = subList(0, jLargestDistance + 1).simplify(tolerance);
            PathSimplifier b = subList(jLargestDistance, pointCount - jLargestDistance).simplify(tolerance);
            out = new PointList(new ArrayList<>(a.points));
            out.removeLast();
            out.addPoints(b.points);
        } else {
            out = new PointList();
            out.addPoint(points.get(0));
            out.addPoint(points.get(pointCount - 1));
        }
        return out;
    }
    
    PointPair getLastPoint() {
        return points.get(points.size() - 1);
    }
    
    LatLng getLatLng(int i) {
        PointPair pp = points.get(i);
        return new LatLng(pp.second, pp.first);
    }
    
    // curves through the midpoints of consecutive segments, each bent toward the shared point
    PathSimplifier smooth(int partitionSize) {
        int pointCount = getPointCount();
        // Paths of three or fewer points are returned unsmoothed.
        if (pointCount <= 3) {
            return this;
        }
        PointList out = new PointList();
        out.addPoint(points.get(0));
        int i = 0;
        // Each inner point yields one curve, built by addBezierCurve with partitionSize, so n
        // points produce n-2 curves between the first and last points, which are added directly.
        while (i < pointCount - 2) {
            PointPair p0 = points.get(i);
            PointPair p1 = points.get(i + 1);
            PointPair p2 = points.get(i + 2);
            PointPair controlPoint1 = PointPair.of((p0.first + p1.first) / 2.0, (p0.second + p1.second) / 2.0);
            PointPair controlPoint2 = PointPair.of((p1.first + p2.first) / 2.0, (p1.second + p2.second) / 2.0);
            out.addBezierCurve(controlPoint1, p1, controlPoint2, partitionSize);
            i++;
        }
        out.addPoint(getLastPoint());
        return out;
    }
    
}
