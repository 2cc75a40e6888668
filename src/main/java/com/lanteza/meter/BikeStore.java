/*
 * Keeps bike rows from the bike table in two static caches, a name-sorted list and a map by id,
 * and tracks the selected bike id stored in the meter row with key 1. init must run first: it
 * builds the caches, deletes blank-named bikes and reads the selection, and release drops them
 * again. An instance is edited through setters and written by saveBike, which assigns an id,
 * inserts or updates the row, caches it and re-sorts. Wheel size lookups resolve an activity's
 * bike or the selected one and otherwise fall back to a default. Changes to the selection or wheel
 * size are written to the current run and announced through notifications.
 */
package com.lanteza.meter;

import android.content.Context;
import android.util.SparseArray;

import java.text.Collator;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

final class BikeStore {
    /**
     * Sorted by name after each load and save; only bikes with positive ids enter either cache.
     */
    private static ArrayList<BikeStore> bikes;
    private static SparseArray<BikeStore> bikesById;
    /**
     * Zero means no bike; setSelectedBikeId rejects negative values.
     */
    private static int selectedBikeId;

    /**
     * Set in init to the medium date style and used by getDateText.
     */
    private static DateFormat dateFormat;

    // Stays invalid until saveBike assigns an ID
    private int bikeId = -2;
    private String name = AppUtils.localize("SettingsNewBike");
    private WheelSize wheelSize = new WheelSize(false, 0.0, DistanceUnit.Millimeters);
    private double initialDistance;
    private TimePoint date;
    /**
     * True once the row exists in the table; saveRecord uses it to choose between UPDATE and
     * INSERT.
     */
    private boolean saved;

    /**
     * Maps an id to display text. A positive id gives the cached bike's name, and 0, -1 and -3
     * give the localized StatsItemNone, SAEAppSetting and All strings. Any other value, or a
     * positive id that is not cached, gives an empty string.
     */
    static String getName(int bikeId) {
        String result = "";
        if (isPositiveId(bikeId)) {
            BikeStore store = getBikeById(bikeId);
            if (store != null) {
                result = store.name;
            }
        } else if (bikeId == 0) {
            result = AppUtils.localize("StatsItemNone");
        } else if (bikeId == -1) {
            result = AppUtils.localize("SAEAppSetting");
        } else if (bikeId == -3) {
            result = AppUtils.localize("All");
        }
        return result;
    }

    /**
     * Non-positive ids are never cached, so there is nothing to remove; indexOf finds this exact
     * instance because the class does not override equals.
     */
    private void removeFromCache() {
        if (!isPositiveId(this.bikeId)) {
            return;
        }
        final int id = this.bikeId;
        int index = bikes.indexOf(this);
        if (index >= 0) {
            bikes.remove(index);
        }
        if (bikesById.get(id) != null) {
            bikesById.remove(id);
        }
    }

    /**
     * Replaces both caches with new ones, so earlier instances drop out. Each row's columns are
     * read in select order: id, name, wheel size value, unit code, circumference flag, initial
     * distance, date.
     */
    private static void loadBikes() {
        bikes = new ArrayList<BikeStore>();
        bikesById = new SparseArray<BikeStore>();
        SqlStatement statement = new SqlStatement("SELECT bikeID, name, wheelSize, wheelSizeUnits, wheelSizeShowCircumference, initialDistance, date FROM bike");
        while (statement.step()) {
            BikeStore store = new BikeStore();
            store.bikeId = statement.getInt();
            store.name = statement.getString();
            double wheelSizeValue = statement.getDouble();
            DistanceUnit wheelSizeUnits = DistanceUnit.fromCode(statement.getInt());
            boolean wheelSizeShowCircumference = statement.getBoolean();
            store.wheelSize = new WheelSize(wheelSizeShowCircumference, wheelSizeValue, wheelSizeUnits);
            store.initialDistance = statement.getDouble();
            store.date = statement.getDateDefault();
            store.saved = true;
            store.addToCache();
        }
        statement.close();
        sortBikes();
    }

    /**
     * Values are bound in the order of the placeholders, so in the UPDATE the id comes last
     * because it belongs to the WHERE clause. After the first INSERT, saved becomes true, so later
     * saves update the same row.
     */
    private void saveRecord() {
        if (this.saved) {
            SqlStatement statement = SqlStatement.getCached("UPDATE bike " +
                    "SET name=?, wheelSize=?, wheelSizeUnits=?, wheelSizeShowCircumference=?, initialDistance=?, date=? " +
                    "WHERE bikeID=?");
            statement.bindString(this.name);
            statement.bindDouble(this.wheelSize.getValue());
            statement.bindInt(this.wheelSize.getUnit().getCode());
            statement.bindBoolean(this.wheelSize.isMetric());
            statement.bindDouble(this.initialDistance);
            statement.bindLocalDate(this.date);
            statement.bindInt(this.bikeId);
            statement.step();
            statement.resetAndDeactivate();
        } else {
            SqlStatement statement = SqlStatement.getCached("INSERT INTO bike " +
                    "(bikeID, name, wheelSize, wheelSizeUnits, wheelSizeShowCircumference, initialDistance, date) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?)");
            statement.bindInt(this.bikeId);
            statement.bindString(this.name);
            statement.bindDouble(this.wheelSize.getValue());
            statement.bindInt(this.wheelSize.getUnit().getCode());
            statement.bindBoolean(this.wheelSize.isMetric());
            statement.bindDouble(this.initialDistance);
            statement.bindLocalDate(this.date);
            statement.step();
            statement.resetAndDeactivate();
            this.saved = true;
        }
    }

    static int getSelectedId() {
        return selectedBikeId;
    }

    /**
     * Negative ids are ignored. Otherwise the id is stored in memory and in the meter row, logged,
     * and written to the current run while it is running or stopped. It is announced with the bike
     * only when it names a cached bike, so 0 announces nothing. The wheel size change is always
     * signalled, because the selected wheel size may now differ.
     */
    static void setSelectedBikeId(int value) {
        if (!isSelectableId(value)) {
            return;
        }
        selectedBikeId = value;
        SqlStatement statement = SqlStatement.getCached("UPDATE meter SET selectedBikeID=? WHERE key=1");
        statement.bindInt(value);
        statement.step();
        statement.resetAndDeactivate();
        AppLog.logFormatted("Bike setSelectedBikeID", "%s(%d)", getName(value), value);
        RunState state = RunModel.getRunState();
        if (state == RunState.Running || state == RunState.Stopped) {
            RunUpdate message = RunUpdate.fromProperty(RunField.BikeID);
            RunStore store = new RunStore();
            store.setBikeId(value);
            store.writeFieldUpdates(RunModel.getRunId(), message);
        }
        BikeStore selectedBike = getBikeById(value);
        if (selectedBike != null) {
            NotificationCenter.post("BikeSetSelectedBikeNotification", selectedBike);
        }
        notifyWheelSizeChanged();
    }

    /**
     * Each new comparator reloads the shared collator from AppUtils before sorting.
     */
    private static void sortBikes() {
        Collections.sort(bikes, new BikeNameComparator());
    }

    /**
     * The id and the old selection are captured before the cache removal. Deleting the selected
     * bike resets the selection to 0, which is stored and announced as in setSelectedBikeId.
     */
    private void delete() {
        final int deletedId = this.bikeId;
        final int previousSelectedId = selectedBikeId;
        removeFromCache();
        SqlStatement statement = SqlStatement.getCached("DELETE FROM bike WHERE bikeID=?");
        statement.bindInt(deletedId);
        statement.step();
        statement.resetAndDeactivate();
        if (deletedId == previousSelectedId) {
            setSelectedBikeId(0);
        }
    }

    /**
     * Skips non-positive ids and avoids duplicate entries, so calling it again for a cached bike
     * changes nothing.
     */
    private void addToCache() {
        if (!isPositiveId(this.bikeId)) {
            return;
        }
        if (bikes.indexOf(this) < 0) {
            bikes.add(this);
        }
        if (bikesById.get(this.bikeId) == null) {
            bikesById.put(this.bikeId, this);
        }
    }

    /**
     * During a running or stopped run, the selected wheel size is written to that run and the
     * run's caches are invalidated; the change notification fires in every state.
     */
    static void notifyWheelSizeChanged() {
        RunState state = RunModel.getRunState();
        if (state == RunState.Running || state == RunState.Stopped) {
            RunUpdate message = RunUpdate.fromProperty(RunField.WheelSize);
            RunStore store = new RunStore();
            store.setWheelSize(getSelectedWheelSize());
            int runId = RunModel.getRunId();
            store.writeFieldUpdates(runId, message);
            RunStore.invalidateRunCaches(runId);
        }
        NotificationCenter.fire("BikeWheelSizeChangedNotification");
    }

    /**
     * Warns only when the selected activity type supports pace, the device is supported, and the
     * resolved bike is missing or its stored wheel size is not positive.
     */
    static void showWheelSizeWarning(Context context) {
        Activity2 selectedActivity = Activity2.getSelected();
        if (selectedActivity != null && selectedActivity.typeSupportsPace()) {
            if (DeviceCapabilities.supportsSensors()) {
                // Uses the selected activity's bike, or the selected bike when the activity holds
                // -1. With a selection of 0 no bike is found, so the warning shows.
                BikeStore bike = getBikeById(getSelectedIdOrDefault());
                if (bike == null || bike.wheelSize.getValue() <= 0) {
                    AppAlertDialog dialog = new AppAlertDialog(context);
                    dialog.setTitle(AppUtils.localize("WheelSizeWarnTitle"));
                    dialog.setMessage(AppUtils.localize("WheelSizeWarnMessage"));
                    dialog.setPositiveLabel(AppUtils.localize("OK"));
                    dialog.show();
                }
            }
        }
    }

    double getInitialDistance() {
        return this.initialDistance;
    }

    String getName() {
        return this.name;
    }

    /**
     * Requires init; ids of 0 and below are never in the map and give null.
     */
    static BikeStore getBikeById(int id) {
        return bikesById.get(id);
    }

    /**
     * A linear scan in sorted order that returns the first exact, case-sensitive match; a null
     * name on either side counts as empty.
     */
    static BikeStore findByName(String name) {
        if (name == null) {
            name = "";
        }
        BikeStore result = null;
        for (BikeStore b : bikes) {
            String testName = b.name;
            if (testName == null) {
                testName = "";
            }
            if (testName.equals(name)) {
                result = b;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the cache list itself, so any change the caller makes alters the cache.
     */
    static ArrayList<BikeStore> getBikes() {
        return bikes;
    }

    static int getBikeCount() {
        return bikes.size();
    }

    /**
     * A bike without a positive id reports success without touching the table. Otherwise the row
     * is deleted only if no run or activity refers to it, and false means it was kept.
     */
    boolean deleteIfUnused() {
        if (isPositiveId(this.bikeId)) {
            if (!canDelete()) {
                return false;
            }
            delete();
        }
        return true;
    }

    /**
     * Only a negative id gets a new one: the highest stored id plus 1, or 1 for an empty table, so
     * stored ids 1, 2 and 5 lead to 6. The count is checked first because the ordered query
     * returns no row for an empty table. The re-sort covers a changed name.
     */
    void saveBike() {
        if (!isValidId(this.bikeId)) {
            SqlStatement countStatement = SqlStatement.getCached("SELECT COUNT(*) FROM bike");
            countStatement.step();
            int bikeCount = countStatement.getInt();
            countStatement.resetAndDeactivate();
            if (bikeCount > 0) {
                SqlStatement lastBikeStatement = SqlStatement.getCached("SELECT bikeID FROM bike ORDER BY bikeID DESC LIMIT 1");
                lastBikeStatement.step();
                this.bikeId = lastBikeStatement.getInt() + 1;
                lastBikeStatement.resetAndDeactivate();
            } else {
                this.bikeId = 1;
            }
        }
        saveRecord();
        addToCache();
        sortBikes();
    }

    void setWheelSize(WheelSize value) {
        this.wheelSize = value;
    }

    void setDate(TimePoint value) {
        this.date = value;
    }

    void setInitialDistance(double value) {
        this.initialDistance = value;
    }

    void setName(String value) {
        this.name = value;
    }

    int getId() {
        return this.bikeId;
    }

    WheelSize getWheelSizeValue() {
        return this.wheelSize;
    }

    static double getSelectedWheelSize() {
        return getWheelSize(Activity2.getSelected());
    }

    /**
     * Starts from the default wheel size and replaces it only when the activity resolves to a
     * cached bike with a positive wheel size; an activity bike id of -1 means use the selected
     * bike. For example, -1 with selected bike 3 of size 2100 gives 2100, while a selection of 0
     * or a size of 0 keeps the default.
     */
    static double getWheelSize(Activity2 activity) {
        double result = AppUtils.DEFAULT_WHEEL_SIZE;
        if (activity != null) {
            int bikeId;
            if (activity.getBikeId() == -1) {
                bikeId = getSelectedId();
            } else {
                bikeId = activity.getBikeId();
            }
            if (isPositiveId(bikeId)) {
                BikeStore bike = getBikeById(bikeId);
                if (bike != null) {
                    if (bike.wheelSize.getValue() > 0) {
                        result = bike.wheelSize.getValue();
                    }
                }
            }
        }

        return result;
    }

    /**
     * A non-positive id can always be deleted. Otherwise any run or activity row with this bike id
     * blocks deletion, and activities are counted only when no run matches.
     */
    boolean canDelete() {
        if (!isPositiveId(this.bikeId)) {
            return true;
        }
        SqlStatement runStatement = SqlStatement.getCached("SELECT COUNT(*) FROM run WHERE bikeID=?");
        runStatement.bindInt(this.bikeId);
        runStatement.step();
        int runCount = runStatement.getInt();
        runStatement.resetAndDeactivate();
        if (runCount > 0) {
            return false;
        }
        SqlStatement activityStatement = SqlStatement.getCached("SELECT COUNT(*) FROM activity WHERE bikeID=?");
        activityStatement.bindInt(this.bikeId);
        activityStatement.step();
        int activityCount = activityStatement.getInt();
        activityStatement.resetAndDeactivate();

        return activityCount <= 0;
    }

    int countRuns() {
        SqlStatement statement = SqlStatement.getCached("SELECT COUNT(*) FROM run WHERE bikeID=?");
        statement.bindInt(this.bikeId);
        statement.step();
        int result = statement.getInt();
        statement.resetAndDeactivate();
        return result;
    }

    TimePoint getDate() {
        return date;
    }

    String getDateText() {
        if (date != null) {
            return dateFormat.format(date);
        }
        return null;
    }

    /**
     * Adds the initial distance to the summed distance of the bike's runs: runs of 10 and 15 with
     * an initial distance of 100 give 125.
     */
    double getTotalDistance() {
        SqlStatement statement = SqlStatement.getCached("SELECT SUM(distance) FROM run WHERE bikeID=?");
        statement.bindInt(this.bikeId);
        statement.step();
        double total = statement.getDouble();
        statement.resetAndDeactivate();
        return total + this.initialDistance;
    }

    /**
     * Zero passes, so saveBike keeps an id of 0 instead of assigning a new one; only negatives
     * such as the initial -2 count as unassigned.
     */
    static boolean isValidId(int value) {

        // Selected bike ID of zero refers to default option of None
        // It is also possible for a record to have bikeID of zero
        return value >= 0;
    }

    static boolean isSelectableId(int value) {

        // Selected bike ID of zero refers to default option of None
        // It is also possible for a record to have bikeID of zero
        return value >= 0;
    }

    static boolean isPositiveId(int value) {
        return value > 0;
    }

    /**
     * Looks at up to 40 of the highest run ids that have sensor rows with sequence 200 and
     * positive wheel revolutions. It computes a calibration from the first qualifying run's wheel
     * revolution count and primary elevation track distance. It returns 0.0 when no run qualifies
     * or any of those values is missing or zero.
     */
    static double estimateWheelCalibration() {
        double result = 0.0d;
        SqlStatement candidateStatement = SqlStatement.getCached("SELECT runID " +
                "FROM sensorData " +
                "WHERE sequenceID=? AND accumWheelRevs > 0 " +
                "ORDER BY runID DESC LIMIT ?;");
        candidateStatement.bindInt(200);

        // Scan up to last 40 runs for outdoor runs with GPS distance greater than 1 km
        final int maxCandidateCount = 40;
        candidateStatement.bindInt(maxCandidateCount);
        ArrayList<Integer> runIds = new ArrayList<Integer>();
        while (candidateStatement.step()) {
            runIds.add(candidateStatement.getInt());
        }
        candidateStatement.resetAndDeactivate();
        int candidateRunId = -1;
        for (int runId : runIds) {
            final double minDistanceMeters = 1000.0d;
            double distance = 0.0d;
            SqlStatement statement = SqlStatement.getCached("SELECT SUM(distanceDelta) FROM coordinate WHERE runID=?;");
            statement.bindInt(runId);
            statement.step();
            distance = statement.getDouble();
            statement.resetAndDeactivate();
            if (distance > minDistanceMeters && !RunStore.usesIndoors(runId)) {
                candidateRunId = runId;
                break;
            }
        }
        if (RunStore.isValidRunId(candidateRunId)) {
            ElevationData track = ElevationData.getPrimary(candidateRunId);
            if (track != null) {
                if (track.getTotalDistance() > 0.0d) {
                    RevolutionStats stats = RevolutionStats.fromCache(candidateRunId);
                    if (stats != null) {
                        if (stats.getWheelRevCount() > 0) {
                            result = AppUtils.computeCalibration(stats.getWheelRevCount(), track.getTotalDistance());
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Order matters: the date format and caches must exist before anything reads them. The caches
     * are reloaded after migration because the deleted blank-named bikes were loaded and a
     * replacement bike may have been added. When the stored selection names no cached bike,
     * including 0, it is reset to 0 through setSelectedBikeId, which also writes it back and sends
     * notifications.
     */
    static void init() {
        AppLog.logMessage("Bike init");
        dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        loadBikes();
        if (migrateOrphanBikes()) {
            loadBikes();
        }
        SqlStatement statement = new SqlStatement("SELECT selectedBikeID FROM meter WHERE key=1");
        statement.step();
        selectedBikeId = statement.getInt();
        statement.close();
        if (getBikeById(getSelectedId()) == null) {
            setSelectedBikeId(0);
        }
    }

    static void release() {
        bikes = null;
        bikesById = null;
        dateFormat = null;
    }

    /**
     * Every blank-named bike is deleted. Its runs move to a bike named by the localized
     * LostAndFound string, which is found by name or, the first time a run needs it, created with
     * default wheel settings. That bike is reused for later orphans, and each moved run is
     * announced. Returns true whenever a blank-named bike existed, even if it had no runs.
     */
    private static boolean migrateOrphanBikes() {

        // Bike records with a blank name are removed and their runs
        // re-assigned to a replacement bike record.
        boolean changed = false;
        ArrayList<Integer> orphanIds = new ArrayList<Integer>();
        SqlStatement selectStatement = new SqlStatement("SELECT bikeID FROM bike WHERE name=''");
        while (selectStatement.step()) {
            orphanIds.add(selectStatement.getInt());
        }
        selectStatement.close();
        if (orphanIds.size() > 0) {
            ArrayList<Integer> runIds = new ArrayList<Integer>();
            SqlStatement selectRunsStatement = new SqlStatement("SELECT runID FROM run WHERE bikeID=?");
            SqlStatement updateRunStatement = new SqlStatement("UPDATE run SET bikeID=? WHERE runID=?");
            SqlStatement deleteStatement = new SqlStatement("DELETE FROM bike WHERE bikeID=?");
            int replacementId = 0;
            for (int orphanId : orphanIds) {
                runIds.clear();
                selectRunsStatement.bindInt(orphanId);
                while (selectRunsStatement.step()) {
                    runIds.add(selectRunsStatement.getInt());
                }
                selectRunsStatement.resetAndDeactivate();
                for (int runId : runIds) {
                    if (replacementId == 0) {
                        String name = AppUtils.localize("LostAndFound");
                        BikeStore store = BikeStore.findByName(name);
                        if (store == null) {
                            store = new BikeStore();
                            store.setName(name);
                            store.getWheelSizeValue().setMetric(AppUtils.DEFAULT_METRIC);
                            store.getWheelSizeValue().setValue(AppUtils.DEFAULT_WHEEL_SIZE);
                            store.getWheelSizeValue().setUnit(AppUtils.DEFAULT_WHEEL_UNITS);
                            store.saveBike();
                        }
                        replacementId = store.bikeId;
                    }
                    updateRunStatement.bindInt(replacementId);
                    updateRunStatement.bindInt(runId);
                    updateRunStatement.step();
                    updateRunStatement.resetAndDeactivate();
                    NotificationCenter.post("RunUpdateRunNotification", runId);
                }
                deleteStatement.bindInt(orphanId);
                deleteStatement.step();
                deleteStatement.resetAndDeactivate();
            }
            selectRunsStatement.close();
            updateRunStatement.close();
            deleteStatement.close();
            changed = true;
        }
        return changed;
    }

    /**
     * Returns the selected activity's bike id, unless there is no selected activity or it holds
     * -1; in those cases it returns the selected bike id.
     */
    static int getSelectedIdOrDefault() {
        Activity2 activity = Activity2.getSelected();
        int bikeId;
        if (activity == null || activity.getBikeId() == -1) {
            bikeId = selectedBikeId;
        } else {
            bikeId = activity.getBikeId();
        }
        return bikeId;
    }

    /**
     * Orders bikes by name with the AppUtils collator, treating null names as empty.
     */
    private static final class BikeNameComparator implements Comparator<BikeStore> {
        private static Collator collator;

        BikeNameComparator() {
            collator = AppUtils.getCollator();
        }

        @Override
        public int compare(BikeStore left, BikeStore right) {
            String leftName = left.name;
            if (leftName == null) {
                leftName = "";
            }
            String rightName = right.name;
            if (rightName == null) {
                rightName = "";
            }
            return collator.compare(leftName, rightName);
        }
    }
}
