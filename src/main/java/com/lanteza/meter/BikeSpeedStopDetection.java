/*
 * Loads a run's stop-detection log from the bikeSpeedStopDetection table into an array of
 * AxisRange entries in time order, and keeps a shared static cache for looking runs up. The
 * constructor first counts the rows, then fills one entry per row. In each entry, step holds the
 * stopped time accumulated before that row, and maxValue is the row's time minus it. initialize
 * must run before getForRun or delete, since both use the cache directly; dispose empties the
 * cache and clear drops it.
 */
package com.lanteza.meter;

final class BikeSpeedStopDetection extends RunBase {

    private static ItemCache cache;
    private AxisRange[] stops;
    private int count;

    private BikeSpeedStopDetection(int runID) {
        super(runID);
        int c = countStops(runID);
        if (c > 0) {
            count = c;
            try {
                stops = new AxisRange[count];

                for (int i = 0; i < count; i++) {
                    stops[i] = new AxisRange();
                }
                SqlStatement sqlStatement = SqlStatement
                        .getCached(
                                "SELECT timeOffset, action FROM "
                                        + "bikeSpeedStopDetection WHERE "
                                        + "runID=? ORDER BY "
                                        + "timeOffset ASC");
                sqlStatement.bindInt(runID);
                int j = 0;
                while (sqlStatement.step()) {
                    AxisRange stop = stops[j];
                    AxisRange prevstop = (j > 0)
                            ? stops[j - 1] : null;
                    stop.minValue = sqlStatement
                            .getFloat();
                    stop.axis = EventType.fromValue(
                            sqlStatement.getInt());
                    if (prevstop != null) {
                        if (prevstop.axis == EventType.Stop || prevstop.axis == EventType.AutoStop) {
                            // Time after a Stop or AutoStop row adds to the total. Example: Stop
                            // at 10, another action at 25, Stop at 40 give steps 0, 15, 15 and
                            // maxValue 10, 10, 25.
                            stop.step = prevstop.step + (stop.minValue - prevstop.minValue);
                        } else {
                            // previous entry was not a stop, so just copy step
                            stop.step = prevstop.step;
                        }
                    } else {
                        stop.step = 0.0F;
                    }
                    stop.maxValue = stop.minValue - stop.step;
                    ++j;
                }
                sqlStatement.resetAndDeactivate();
            } catch (Exception ex) {
                // Any failure, including more rows than were counted overflowing the array, leaves
                // count at 0, so load returns null.
                count = 0;
                stops = null;
            }
        }
    }

    static void initialize() {
        AppLog.logMessage("RunBikeSpeedStopDetection init");
        cache = new SeriesFactory();
    }

    static void dispose() {
        if (cache != null) {
            cache.clear();
        }
    }

    static void clear() {
        cache = null;
    }

    static BikeSpeedStopDetection load(int runID) {
        BikeSpeedStopDetection d = new BikeSpeedStopDetection(runID);
        return (d.getCount() == 0) ? null : d;
    }

    static void delete(int runID) {
        cache.remove(runID);
    }

    private int countStops(int runID) {
        int count = 0;
        // Returns 0 without querying when the store says not to load this run's data, which makes
        // the constructor skip the read entirely.
        if (!RunStore.isDontLoadRunData(runID)) {
            SqlStatement sqlStatement = SqlStatement
                    .getCached(
                            "SELECT COUNT(*) FROM " +
                                    "bikeSpeedStopDetection " +
                                    "WHERE runID=?");
            sqlStatement.bindInt(runID);
            sqlStatement.step();
            count = sqlStatement.getInt();
            sqlStatement.resetAndDeactivate();
        }
        return count;
    }

    static BikeSpeedStopDetection getForRun(int runId) {
        return (BikeSpeedStopDetection) cache.acquire(runId);
    }

    AxisRange[] getStops() {
        return stops;
    }

    int getCount() {
        return count;
    }

}
