/*
 * Lists path runs, meaning rows of the run table with pathOnly=1 and import=0, through three
 * lazily built caches: newest first, sorted by name, and keyed by run id. Run add, update and
 * delete notifications drop all three caches, and the next getter reloads them. init subscribes
 * those notifications, runs the name migration when needsNameMigration is set, and reads the
 * selected path id; getFormattedDetails relies on the date format that init creates. Selecting a
 * path writes the id back, posts a notification and can clear the selected route.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.text.Collator;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TimeZone;

final class RunPath {
    /**
     * allPaths, sortedPaths and pathsById are filled together by loadCaches and nulled together by
     * clearCachesAndNotify and release, so one being null means all are.
     */
    private static ArrayList<RunPath> allPaths;
    private static ArrayList<RunPath> sortedPaths;
    private static SparseArray<RunPath> pathsById;
    private static int selectedId;
    private static DateFormat dateFormat;
    private static ValueSink listener;
    /**
     * Set before init. init runs the migration and clears the flag, so the migration happens once
     * each time the flag is set.
     */
    static boolean needsNameMigration;

    private int id;
    private TimePoint date;
    private TimeZone timeZone;
    private double distance;
    private double ascent;
    private String name;

    static void refresh() { clearCachesAndNotify(); }

    static void init() {
        AppLog.logMessage("Path init");
        selectedId = -1;
        dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        listener = new ValueSink() {
            @Override public void put(final String go, final Object userData) {
                switch (go) {
                    case "RunAddRunNotification":
                    case "RunUpdateRunNotification":
                    case "RunDeleteRunNotification":
                        refresh();
                        break;
                }
            }
        };
        NotificationCenter.subscribe("RunAddRunNotification", listener);
        NotificationCenter.subscribe("RunUpdateRunNotification", listener);
        NotificationCenter.subscribe("RunDeleteRunNotification", listener);
        // The migration runs before the selected id is read. Its final clearCachesAndNotify fires
        // nothing when no cache has been loaded yet.
        if (needsNameMigration) {
            migratePathNames();
            needsNameMigration = false;
        }
        // Select previous path
        final SqlStatement selectPrevPathStatement = new SqlStatement("SELECT selectedPathID FROM meter WHERE key=1");
        selectPrevPathStatement.step();
        // The meter row with key=1 supplies the id, replacing the -1 set above.
        selectedId = selectPrevPathStatement.getInt();
        selectPrevPathStatement.close();
    }

    static void release() {
        if (listener != null) {
            NotificationCenter.unsubscribeAll(listener);
            listener = null;
        }
        allPaths = null;
        sortedPaths = null;
        pathsById = null;
        dateFormat = null;
    }

    private static void migratePathNames() {
        final SparseArray<ArrayList<Integer>> pathRuns = new SparseArray<>();
        // Runs are read oldest first. That fixes the numbering order of the renamed runs, and for
        // a route with several official runs it leaves the latest one's id in officialRunID.
        final SqlStatement selectRunsStatement = new SqlStatement("SELECT runID, routeID, pathOnly, official FROM run ORDER BY startTime");
        final SqlStatement officialRunStatement = new SqlStatement("UPDATE route SET officialRunID=? WHERE routeID=?");
        while (selectRunsStatement.step()) {
            // The getters read the selected columns in sequence, so these calls must stay in the
            // same order as the SELECT list.
            final int runID = selectRunsStatement.getInt();
            final int routeID = selectRunsStatement.getInt();
            final boolean pathOnly = selectRunsStatement.getBoolean();
            final boolean official = selectRunsStatement.getBoolean();
            // Only path-only runs are grouped by route for renaming, but the official-run update
            // applies to every run read.
            if (pathOnly) {
                ArrayList<Integer> runs = pathRuns.get(routeID);
                if (runs == null) {
                    runs = new ArrayList<>();
                    pathRuns.put(routeID, runs);
                }
                runs.add(runID);
            }
            if (official) {
                // The update statement is bound, run and reset for each official run so it can be
                // reused in the loop; it is closed only after the loop.
                officialRunStatement.bindInt(runID);
                officialRunStatement.bindInt(routeID);
                officialRunStatement.step();
                officialRunStatement.resetAndDeactivate();
            }
        }
        officialRunStatement.close();
        selectRunsStatement.close();
        final SqlStatement updateRunStatement = new SqlStatement("UPDATE run SET pathname=? WHERE runID=?");
        for (int index = 0, count = pathRuns.size(); index < count; index++) {
            final int routeID = pathRuns.keyAt(index);
            final String routeName;
            // Route id 0 gets the localized "NewPath" name. An id that Route.getById cannot find
            // gives a null name.
            if (routeID == 0) {
                routeName = AppUtils.localize("NewPath");
            } else {
                final Route route = Route.getById(routeID);
                routeName = (route == null) ? null : route.getName();
            }
            final ArrayList<Integer> runs = pathRuns.get(routeID);

            // The plain name written first is overwritten by the numbered names in the next loop,
            // so every run ends with the route name and its number in start order.
            if (runs.size() > 1) {
                for (final int runID : runs) {
                    updateRunStatement.bindString(routeName);
                    updateRunStatement.bindInt(runID);
                    updateRunStatement.step();
                    updateRunStatement.resetAndDeactivate();
                }
                for (int runIndex = 0; runIndex < runs.size(); runIndex++) {
                    final int runID = runs.get(runIndex);
                    // Three runs on a route named Park become "Park 1", "Park 2" and "Park 3", in
                    // start order.
                    updateRunStatement.bindString(AppUtils.format("%s %d", routeName, runIndex + 1));
                    updateRunStatement.bindInt(runID);
                    updateRunStatement.step();
                    updateRunStatement.resetAndDeactivate();
                }
            } else {
                // A lone run keeps the plain name without a number. Every group holds at least one
                // run, because a group is created only when a run is added to it.
                final int runID = runs.get(0);
                updateRunStatement.bindString(routeName);
                updateRunStatement.bindInt(runID);
                updateRunStatement.step();
                updateRunStatement.resetAndDeactivate();
            }
        }
        updateRunStatement.close();
        // Remove any existing path associations from original routes
        final SqlStatement updateRoutesStatement = new SqlStatement("UPDATE run SET routeID=? WHERE pathOnly=1 AND import=0");
        updateRoutesStatement.bindInt(-2);
        updateRoutesStatement.step();
        updateRoutesStatement.close();
        clearCachesAndNotify();
    }

    static ArrayList<RunPath> getPaths() {
        if (sortedPaths == null) {
            loadCaches();
        }
        return sortedPaths;
    }

    /**
     * Orders paths by name with the Collator from AppUtils.getCollator, so the order is
     * locale-sensitive rather than by raw character codes.
     */
    private static final class PathNameComparator implements Comparator<RunPath> {
        private static Collator collator;

        PathNameComparator() {
            collator = AppUtils.getCollator();
        }

        @Override
        public int compare(final RunPath lhs, final RunPath rhs) { return collator.compare(lhs.name, rhs.name); }
    }

    static int getCount() {
        if (allPaths == null) {
            loadCaches();
        }
        return allPaths.size();
    }

    static RunPath getById(final int id) {
        if (pathsById == null) {
            loadCaches();
        }
        return pathsById.get(id);
    }

    private static void loadCaches() {
        allPaths = new ArrayList<>();
        sortedPaths = new ArrayList<>();
        pathsById = new SparseArray<>();
        // The same column-order rule applies here. This cached statement is reset and deactivated
        // rather than closed, like the other getCached statements in this file.
        final SqlStatement statement = SqlStatement.getCached("SELECT runID, startTime, startTimeZone, distance, ascent, pathname FROM run WHERE pathOnly=1 AND import=0 ORDER BY startTime DESC");
        while (statement.step()) {
            final RunPath runPath = new RunPath();
            runPath.id = statement.getInt();
            runPath.date = statement.getDateUtc();
            runPath.timeZone = statement.getTimeZone();
            runPath.distance = statement.getDouble();
            runPath.ascent = statement.getDouble();
            runPath.name = statement.getString();
            allPaths.add(runPath);
            sortedPaths.add(runPath);
            pathsById.put(runPath.id, runPath);
        }
        statement.resetAndDeactivate();
        // sortedPaths holds the same objects as allPaths, re-ordered by name, while allPaths keeps
        // the query's newest-first order.
        Collections.sort(sortedPaths, new PathNameComparator());
    }

    static int getSelectedId() { return selectedId; }

    static void setDefault(final int defaultPathId) {
        AppUtils.defaultPathId = defaultPathId;
        // The same -2 that the migration writes into run.routeID is stored as the default route
        // whenever a default path is set. Both ids go to the settings row with key=1.
        AppUtils.defaultRouteId = -2;
        final SqlStatement statement = SqlStatement.getCached("UPDATE settings SET defaultPathID=?, defaultRouteID=? WHERE key=1");
        statement.bindInt(AppUtils.defaultPathId);
        statement.bindInt(AppUtils.defaultRouteId);
        statement.step();
        statement.resetAndDeactivate();
    }

    private static void clearCachesAndNotify() {
        // allPaths is captured before clearing, so PathsUpdatedNotification fires only when a
        // cache had actually been loaded.
        final ArrayList<RunPath> oldCache = allPaths;
        allPaths = null;
        sortedPaths = null;
        pathsById = null;
        if (oldCache != null) {
            NotificationCenter.fire("PathsUpdatedNotification");
        }
    }

    static void selectPath(final int pathId) { saveSelectedPath(pathId, true); }

    static void saveSelectedPath(final int pathId, final boolean autoSelectRoute) {
        selectedId = pathId;
        final SqlStatement statement = SqlStatement.getCached("UPDATE meter SET selectedPathID=? WHERE key=1");
        statement.bindInt(selectedId);
        statement.stepWithLogging(false);
        statement.resetAndDeactivate();
        // The id may match no path, for example -1 or a deleted run. In that case nothing is
        // logged and the notification carries null.
        final RunPath selectedPath = getById(selectedId);
        if (selectedPath != null) {
            AppLog.logFormatted("Path setSelectedPath", "%s(%d)", selectedPath.name, selectedPath.id);
            Analytics.logEvent("ab_path_select");
        }
        NotificationCenter.post("PathSetSelectedPathNotification", selectedPath);
        // Choosing a path sets the selected route to 0, unless the caller passes false or no route
        // is selected.
        if (autoSelectRoute && (Route.getSelectedRouteId() != 0)) {
            Route.setSelectedRouteInternal(0, false, false);
        }
    }

    int getId() { return this.id; }

    String getFormattedDetails() {
        // The shared format's time zone is changed on every call, so each date shows in the zone
        // stored with the run; init must have created the format first.
        dateFormat.setTimeZone(this.timeZone);
        String formatted = dateFormat.format(this.date);
        // Distance and then ascent are appended only when positive, each after ", ".
        if (this.distance > 0) {
            formatted = AppUtils.join(formatted,  ", ", AppUtils.formatDistance(AppUtils.distanceMeasure, this.distance, false, true, true));
        }
        if (this.ascent > 0) {
            formatted = AppUtils.join(formatted, ", ", AppUtils.formatElevation(AppUtils.distanceMeasure, this.ascent, true, true));
        }
        return formatted;
    }

    String getName() { return this.name; }
}
