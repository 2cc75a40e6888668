/*
 * Gathers leaderboard entries for one run over a distance range and sorts them. The entries are
 * the run itself, the record runs of its route when the route's record option is on, and the
 * route's competitor runs when that option is on. All gathering happens in the constructor, and
 * markersByIndex keeps each run id to one entry. Callers then read the sorted list, plus the
 * RunColumnIndexes record, which stays a fresh default unless the route's record lookup ran.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

final class MarkerList {
    private final int pathId;
    private final double rangeStart;
    private final double rangeEnd;
    private final boolean forward;
    private final int routeId;
    private final Route route;
    private final Activity2 activity;
    private final ArrayList<LeaderboardEntry> markers;
    private final SparseArray<LeaderboardEntry> markersByIndex;
    /**
     * Replaced only when the route has the record option enabled; otherwise it stays the instance
     * created in the constructor.
     */
    private RunColumnIndexes result;

    MarkerList(int pathId, double rangeStart, double rangeEnd, boolean forward) {
        this.pathId = pathId;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.forward = forward;
        routeId = RunStore.getRouteIdForRun(pathId);
        route = Route.getById(routeId);
        activity = RunStore.getActivity(pathId);
        markers = new ArrayList<>();
        markersByIndex = new SparseArray<>();
        result = new RunColumnIndexes();
        // Runs last because it reads routeId, route, activity and the range fields assigned above.
        collectMarkers();
    }

    private static final class AscendingComparator implements Comparator<LeaderboardEntry> {
        @Override
        public int compare(LeaderboardEntry one, LeaderboardEntry two) {
            // In FastestAverage mode, entries sort by ascending getPace, so the lowest pace comes
            // first. Any other mode falls back to compareByOrder.
            return AppUtils.splitMode == RunModel.SplitMode.FastestAverage
                    ? Double.compare(one.getPace(), two.getPace())
                    : one.compareByOrder(two);
        }
    }

    private static class DescendingComparator implements Comparator<LeaderboardEntry> {
        @Override
        public int compare(LeaderboardEntry one, LeaderboardEntry two) {
            // In FastestAverage mode the higher getSpeed comes first, because the arguments are
            // swapped. Other modes use the same compareByOrder as the ascending comparator.
            return AppUtils.splitMode == RunModel.SplitMode.FastestAverage
                    ? Double.compare(two.getSpeed(), one.getSpeed())
                    : one.compareByOrder(two);
        }
    }

    /**
     * Skips indexes already added and those for which LeaderboardEntry.of returns null, so a run shared
     * by several sources appears once.
     */
    private void addMarker(int index) {
        LeaderboardEntry sample;
        if (markersByIndex.get(index) == null && (sample = LeaderboardEntry.of(index, rangeStart, rangeEnd)) != null) {
            markers.add(sample);
            markersByIndex.put(index, sample);
        }
    }

    private void collectMarkers() {
        // Adding the run itself first means record or competitor lists that contain it again are
        // skipped.
        addMarker(pathId);
        if (Route.isRealRouteId(routeId) && route != null) {
            if (route.isBmwEnabled()) {
                result = Route.getRecords(routeId, activity.isSpeedBased(), forward);
                // Each record index is added only if RunStore accepts it as a run id. One run
                // holding several records still appears once.
                if (RunStore.isValidRunId(result.getCadenceIndex())) {
                    addMarker(result.getCadenceIndex());
                }
                if (RunStore.isValidRunId(result.getPowerIndex())) {
                    addMarker(result.getPowerIndex());
                }
                if (RunStore.isValidRunId(result.getDistanceIndex())) {
                    addMarker(result.getDistanceIndex());
                }
            }
            if (route.isCompetitorsEnabled()) {
                ArrayList<Integer> runIds = Route.getRunIds(routeId);
                if (runIds != null) {
                    Iterator<Integer> it = runIds.iterator();
                    while (it.hasNext()) {
                        addMarker(it.next());
                    }
                }
            }
        }
        // Speed-based activities sort descending by speed and others ascending by pace. Both
        // comparators read the global split mode at sort time.
        if (activity.isSpeedBased()) {
            Collections.sort(markers, new DescendingComparator());
        } else {
            Collections.sort(markers, new AscendingComparator());
        }
    }

    /**
     * Hands out the internal list itself, so changes made by a caller are seen here.
     */
    ArrayList<LeaderboardEntry> getMarkers() {
        return markers;
    }

    RunColumnIndexes getResult() {
        return result;
    }
}
