/*
 * Keeps the app's zone sets: each set has a metric type, a name, ascending zone start values and a
 * maximum, and maps a measured value to a display index where 0 lies below the first zone and the
 * zone count plus one lies above the maximum. initialize loads the activityZoneSet and
 * activityZone tables into a name-sorted list and an id map that all static methods share. It
 * seeds default sets (ids 10000 to 10009) when none exist or a rebuild is forced, re-derives
 * automatic heart-rate and power sets, and keeps one selected set per type. save assigns an id,
 * writes the row, registers the set and rewrites its zones.
 */
package com.lanteza.meter;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.SparseArray;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

final class ActivityZoneSet
{
    /**
     * Read by initialize and seedDefaults: when set, every default id is deleted and recreated,
     * and seedDefaults clears it afterwards.
     */
    static boolean forceRebuild;

    /**
     * When set, initialize adds a new selected set for each of nine types that has no selected
     * set, then clears the flag.
     */
    static boolean pendingDefaults;

    /**
     * When set, initialize runs convertPaceZones once on every stored pace set after loading, then
     * clears the flag.
     */
    static boolean pendingNormalize;

    /**
     * Cache keyed by zoneSetID for getById. Like zoneSets it is null before initialize and after
     * release, so every static lookup needs initialize first.
     */
    private static SparseArray<ActivityZoneSet> zoneSetsById;

    /**
     * All registered sets, kept sorted by localized name through ActivityZoneSetComparator;
     * buildTable, ensureSelectedUnique and findSelected depend on this order.
     */
    private static ArrayList<ActivityZoneSet> zoneSets;

    /**
     * Automatic sets are recomputed by refreshZoneSet: heart rate from the max heart rate setting
     * and sex, power from the threshold power.
     */
    private boolean automatic;

    /**
     * At most one set per type should carry this flag; ensureSelectedUnique and
     * setSelectedExclusive keep that rule.
     */
    private boolean selected;

    /**
     * True once a row exists in activityZoneSet, so saveRow issues an UPDATE instead of an INSERT.
     */
    private boolean stored;

    /**
     * Upper bound of the last zone; values above it fall into the display index after the last
     * zone.
     */
    private double maxValue;

    /**
     * Zero for a set not yet saved; save picks an id below 10000 for such sets, while the built-in
     * defaults use 10000 to 10009.
     */
    private int id;

    private MetricType2 type;

    private final LocalizedName name;

    /**
     * Zone start values, ascending as findZoneIndex's binary search and indexForValue's range
     * checks require; each zone ends where the next begins, and the last ends at maxValue.
     */
    private ArrayList<ActivityZone> zones;

    static ActivityZoneSet createCycleCadenceSet()
    {
        // The factory methods return an unsaved set with id 0 and an empty name; callers set both
        // before save.
        ActivityZoneSet set = new ActivityZoneSet();
        set.setType(MetricType2.CycleCadence);
        fillCycleCadence(set);
        return set;
    }

    static ActivityZoneSet createCycleSpeedSet()
    {
        ActivityZoneSet set = new ActivityZoneSet();
        set.setType(MetricType2.CycleSpeed);
        fillCycleSpeed(set);
        return set;
    }

    static ActivityZoneSet createHeartRateSet()
    {
        ActivityZoneSet set = new ActivityZoneSet();
        set.setType(MetricType2.HeartRate);
        fillHeartRate(set);
        return set;
    }

    static ActivityZoneSet createPowerSet()
    {
        ActivityZoneSet set = new ActivityZoneSet();
        set.setType(MetricType2.Power);
        fillPower(set);
        return set;
    }

    static ActivityZoneSet createRunPaceSet()
    {
        ActivityZoneSet set = new ActivityZoneSet();
        set.setType(MetricType2.RunPace);
        fillRunPace(set);
        return set;
    }

    static ActivityZoneSet createRunSpeedSet()
    {
        ActivityZoneSet set = new ActivityZoneSet();
        set.setType(MetricType2.RunSpeed);
        fillRunSpeed(set);
        return set;
    }

    static ActivityZoneSet createSpeedSet()
    {
        ActivityZoneSet set = new ActivityZoneSet();
        set.setType(MetricType2.Speed);
        fillSpeed(set);
        return set;
    }

    static ActivityZoneSet createStepCadenceSet()
    {
        ActivityZoneSet set = new ActivityZoneSet();
        set.setType(MetricType2.StepCadence);
        fillStepCadence(set);
        return set;
    }

    static ActivityZoneSet createWalkPaceSet()
    {
        ActivityZoneSet set = new ActivityZoneSet();
        set.setType(MetricType2.WalkPace);
        fillWalkPace(set);
        return set;
    }

    static ActivityZoneSet createWalkSpeedSet()
    {
        ActivityZoneSet set = new ActivityZoneSet();
        set.setType(MetricType2.WalkSpeed);
        fillWalkSpeed(set);
        return set;
    }

    /**
     * Fixed boundaries 0, 40, 60, 80 and 100 with maximum 150, independent of the distance unit.
     */
    static void fillCycleCadence(ActivityZoneSet set)
    {
        set.addZone(0D);
        set.addZone(40D);
        set.addZone(60D);
        set.addZone(80D);
        set.addZone(100D);
        set.setMaxValue(150D);
    }

    static void fillCycleSpeed(ActivityZoneSet set)
    {
        // The figures below are in the display unit; each is divided by the result of convertSpeed
        // for 1.0, so stored values stay in the unit that convertSpeed converts from.
        double factor = 1.0 / AppUtils.convertSpeed(AppUtils.distanceMeasure, 1.0);

        // Kilometer users get seven boundaries from 0 to 60 and a maximum of 80; other units get
        // five boundaries up to 40 and a maximum of 50.
        if (AppUtils.distanceMeasure == DistanceUnit2.Kilometers)
        {
            set.addZone(factor * 0);
            set.addZone(factor * 10);
            set.addZone(factor * 20);
            set.addZone(factor * 30);
            set.addZone(factor * 40);
            set.addZone(factor * 50);
            set.addZone(factor * 60);
            set.setMaxValue(factor * 80);
        }
        else
        {
            set.addZone(factor * 0);
            set.addZone(factor * 10);
            set.addZone(factor * 20);
            set.addZone(factor * 30);
            set.addZone(factor * 40);
            set.setMaxValue(factor * 50);
        }
    }

    static void fillRunSpeed(ActivityZoneSet set)
    {
        // Same scaling as fillCycleSpeed; run speed starts at 5 (or 3 in other units) rather than
        // 0, so slower values land in display index 0.
        double factor = 1.0 / AppUtils.convertSpeed(AppUtils.distanceMeasure, 1.0);

        if (AppUtils.distanceMeasure == DistanceUnit2.Kilometers)
        {
            set.addZone(factor * 5.0);
            set.addZone(factor * 6.5);
            set.addZone(factor * 8.5);
            set.addZone(factor * 11);
            set.addZone(factor * 15);
            set.setMaxValue(factor * 20);
        }
        else
        {
            set.addZone(factor * 3);
            set.addZone(factor * 4);
            set.addZone(factor * 5.5);
            set.addZone(factor * 7);
            set.addZone(factor * 9);
            set.setMaxValue(factor * 12);
        }
    }

    static void fillSpeed(ActivityZoneSet set)
    {
        // Same scaling as fillCycleSpeed, with steps of 20 up to a maximum of 120 in kilometers,
        // or steps of 10 up to 70 otherwise.
        double factor = 1.0 / AppUtils.convertSpeed(AppUtils.distanceMeasure, 1.0);

        if (AppUtils.distanceMeasure == DistanceUnit2.Kilometers)
        {
            set.addZone(factor * 0);
            set.addZone(factor * 20);
            set.addZone(factor * 40);
            set.addZone(factor * 60);
            set.addZone(factor * 80);
            set.addZone(factor * 100);
            set.setMaxValue(factor * 120);
        }
        else
        {
            set.addZone(factor * 0);
            set.addZone(factor * 10);
            set.addZone(factor * 20);
            set.addZone(factor * 30);
            set.addZone(factor * 40);
            set.addZone(factor * 50);
            set.addZone(factor * 60);
            set.setMaxValue(factor * 70);
        }
    }

    /**
     * Converts stored pace sets in place and saves each one. It is called only from initialize
     * when pendingNormalize is set, after loadZones, so the zones are already present.
     */
    private static void normalizePaceZones()
    {
        int count = zoneSets.size();

        for (int i = 0; i < count; i++)
        {
            ActivityZoneSet currentZoneSet = zoneSets.get(i);

            if (currentZoneSet.isPaceZone())
            {
                currentZoneSet.convertPaceZones();
                currentZoneSet.save();
            }
        }
    }

    private static boolean isRunBased(MetricType2 type)
    {
        return (type == MetricType2.RunSpeed || type == MetricType2.RunPace);
    }

    /**
     * Only the four speed types; pace types are handled by isPaceType.
     */
    static boolean isSpeedType(MetricType2 type)
    {
        return (type == MetricType2.Speed || type == MetricType2.CycleSpeed
            || type == MetricType2.RunSpeed || type == MetricType2.WalkSpeed);
    }

    static boolean isPaceType(MetricType2 type)
    {
        return (type == MetricType2.RunPace || type == MetricType2.WalkPace);
    }

    /**
     * Zero marks a set that save has not yet given an id.
     */
    static boolean isValidId(int id)
    {
        return (id > 0);
    }

    private static boolean isWalkType(MetricType2 type)
    {
        return (type == MetricType2.WalkSpeed || type == MetricType2.WalkPace);
    }

    /**
     * Returns true when no set with this id is cached. With forceRebuild, an existing set is first
     * deleted from the database and the caches, so the caller recreates it.
     */
    private static boolean isMissingOrReset(int id)
    {
        ActivityZoneSet set = getById(id);

        if (forceRebuild && (set != null))
        {
            set.deleteFromDb();
            set = null;
        }

        return (set == null);
    }

    /**
     * Fixed boundaries from 0 to 180 in steps of 30, maximum 210.
     */
    static void fillStepCadence(ActivityZoneSet set)
    {
        set.addZone(0D);
        set.addZone(60D);
        set.addZone(90D);
        set.addZone(120D);
        set.addZone(150D);
        set.addZone(180D);
        set.setMaxValue(210D);
    }

    static void fillWalkPace(ActivityZoneSet set)
    {
        // Pace figures are divided by the result of convertPace for 1.0, then convertPaceZones
        // reverses and converts them; the conversion reads the scaled values, so the scaling must
        // come first.
        double factor = 1.0 / AppUtils.convertPace(AppUtils.distanceMeasure, 1.0);

        if (AppUtils.distanceMeasure == DistanceUnit2.Kilometers)
        {
            set.addZone(factor * 510.0);
            set.addZone(factor * 630.0);
            set.addZone(factor * 750.0);
            set.addZone(factor * 900);
            set.addZone(factor * 1110);
            set.setMaxValue(factor * 1320);
        }
        else
        {
            set.addZone(factor * 840);
            set.addZone(factor * 1020);
            set.addZone(factor * 1200);
            set.addZone(factor * 1440);
            set.addZone(factor * 1800);
            set.setMaxValue(factor * 2160);
        }

        set.convertPaceZones();
    }

    static void fillWalkSpeed(ActivityZoneSet set)
    {
        // Same scaling as fillCycleSpeed, starting at 2.5 in kilometers or 1.5 otherwise.
        double factor = 1.0 / AppUtils.convertSpeed(AppUtils.distanceMeasure, 1.0);

        if (AppUtils.distanceMeasure == DistanceUnit2.Kilometers)
        {
            set.addZone(factor * 2.5);
            set.addZone(factor * 3.25);
            set.addZone(factor * 4.0);
            set.addZone(factor * 4.75);
            set.addZone(factor * 5.75);
            set.setMaxValue(factor * 7.0);
        }
        else
        {
            set.addZone(factor * 1.5);
            set.addZone(factor * 2);
            set.addZone(factor * 2.5);
            set.addZone(factor * 3);
            set.addZone(factor * 3.5);
            set.setMaxValue(factor * 4);
        }
    }

    /**
     * The stored flag picks the statement; after an INSERT it is set, so the next save updates the
     * same row. The name is written both as an id and as text from LocalizedName.
     */
    private void saveRow()
    {
        if (this.stored)
        {
            SqlStatement statement = SqlStatement.getCached("UPDATE activityZoneSet SET zoneSetTypeID=?, zoneSetNameID=?,"
                + " zoneSetNameStr=?, zoneMaxValue=?, automatic=?, selected=? WHERE zoneSetID=?");

            statement.bindInt(this.type.getCode());
            statement.bindInt(this.name.getId());
            statement.bindString(this.name.getNameText());
            statement.bindDouble(this.maxValue);
            statement.bindBoolean(this.automatic);
            statement.bindBoolean(this.selected);
            statement.bindInt(this.id);
            statement.step();
            statement.resetAndDeactivate();
        }
        else
        {
            SqlStatement statement = SqlStatement.getCached("INSERT INTO activityZoneSet(zoneSetID, zoneSetTypeID, "
                + "zoneSetNameID, zoneSetNameStr, zoneMaxValue, automatic, selected) VALUES (?, ?, ?, ?, ?, ?, ?)");

            statement.bindInt(this.id);
            statement.bindInt(this.type.getCode());
            statement.bindInt(this.name.getId());
            statement.bindString(this.name.getNameText());
            statement.bindDouble(this.maxValue);
            statement.bindBoolean(this.automatic);
            statement.bindBoolean(this.selected);
            statement.step();
            statement.resetAndDeactivate();
            this.stored = true;
        }
    }

    /**
     * No bounds check: i is a zone value index from 0 to the zone count minus 1, not a display
     * index.
     */
    ActivityZone getZone(int i)
    {
        return this.zones.get(i);
    }

    LocalizedName getName()
    {
        return this.name;
    }

    boolean isPaceZone()
    {
        return isPaceType(this.type);
    }

    /**
     * Speed types are listed when onBike is true and pace types otherwise, with run-oriented types
     * first; the metrics that do not depend on distance follow in a fixed order.
     */
    static ArrayList<MetricType2> getRunTypes(boolean onBike)
    {
        ArrayList<MetricType2> results = new ArrayList<MetricType2>();

        if (onBike)
        {
            results.add(MetricType2.RunSpeed);
            results.add(MetricType2.CycleSpeed);
            results.add(MetricType2.WalkSpeed);
            results.add(MetricType2.Speed);
        }
        else
        {
            results.add(MetricType2.RunPace);
            results.add(MetricType2.WalkPace);
        }

        results.add(MetricType2.HeartRate);
        results.add(MetricType2.StepCadence);
        results.add(MetricType2.CycleCadence);
        results.add(MetricType2.Power);

        return results;
    }

    /**
     * Same shape as getRunTypes, with cycle speed first and cadence and power ahead of step
     * cadence.
     */
    static ArrayList<MetricType2> getCycleTypes(boolean onBike)
    {
        ArrayList<MetricType2> results = new ArrayList<MetricType2>();

        if (onBike)
        {
            results.add(MetricType2.CycleSpeed);
            results.add(MetricType2.RunSpeed);
            results.add(MetricType2.WalkSpeed);
            results.add(MetricType2.Speed);
        }
        else
        {
            results.add(MetricType2.RunPace);
            results.add(MetricType2.WalkPace);
        }

        results.add(MetricType2.HeartRate);
        results.add(MetricType2.CycleCadence);
        results.add(MetricType2.Power);
        results.add(MetricType2.StepCadence);

        return results;
    }

    ActivityZoneSet()
    {
        this.id = 0;
        this.type = MetricType2.None;
        this.name = new LocalizedName();
        this.maxValue = 0D;
        this.automatic = false;
        this.selected = false;
        this.zones = new ArrayList<ActivityZone>();
        this.stored = false;
    }

    /**
     * Appends without sorting; the fill methods call it with ascending values.
     */
    private void addZone(double zoneValue)
    {
        ActivityZone zone = new ActivityZone();
        zone.setZoneValue(zoneValue);
        this.zones.add(zone);
    }

    /**
     * Ids of 0 or below are skipped because no row exists to attach zones to. Inside a nested
     * transaction all zones of the set are deleted and reinserted with zoneIndex 0, 1, 2 and so on
     * in list order, which is the order loadZones reads them back in.
     */
    private void saveZones()
    {
        if (!isValidId(this.id))
        {
            return;
        }

        SqlStatement.beginNestedTransaction();

        deleteZones();

        int zoneIndex = 0;
        SqlStatement statement = SqlStatement.getCached("INSERT INTO activityZone(zoneSetID, zoneIndex, zoneNameID,"
            + " zoneNameStr, zoneMinValue) VALUES (?, ?, ?, ?, ?)");

        for (ActivityZone zone : this.zones)
        {
            statement.bindInt(this.id);
            statement.bindInt(zoneIndex);
            statement.bindInt(zone.getZoneStore().getId());
            statement.bindString(zone.getZoneStore().getNameText());
            statement.bindDouble(zone.getZoneValue());
            statement.step();
            statement.resetAndDeactivate();
            zoneIndex++;
        }

        SqlStatement.endNestedTransaction();
    }

    /**
     * Maps a value to a display index: 0 below the first zone, 1 to n for the zones, n + 1 above
     * maxValue. With zones 100, 120, 140, 160, 180 and maximum 200: 90 gives 0, 210 gives 6, 185
     * and 200 give 5, 140 gives 3 and 130 gives 2.
     */
    int indexForValue(double value)
    {
        int zoneCount = zones.size();

        // An empty set returns 0 for every value, so the binary search never runs on an empty
        // list.
        if (zoneCount <= 0 || value < getZoneValueAt(0))
        {
            return 0;
        }
        else if (value > this.maxValue)
        {
            return zoneCount + 1;
        }
        else if (value >= getZoneValueAt(zoneCount - 1))
        {
            return zoneCount + 1 - 1;
        }
        else
        {
            // For 130 the search ends with lower index 1 (the 120 zone) and returns 2; an exact
            // hit on a start value such as 140 returns its index 2 plus one.
            SearchResult searchResult = findZoneIndex(value);
            zoneCount = searchResult.getFoundIndex();

            if (zoneCount > -1)
            {
                return zoneCount + 1;
            }
            else
            {
                return searchResult.getLowerIndex() + 1;
            }
        }
    }

    /**
     * Removes every stored zone of this set; saveZones calls it before reinserting the list.
     */
    private void deleteZones()
    {
        SqlStatement statement = SqlStatement.getCached("DELETE FROM activityZone WHERE zoneSetID=?");
        statement.bindInt(this.id);
        statement.step();
        statement.resetAndDeactivate();
    }

    boolean supports(ActivityType sportType)
    {
        return supportsSport(this.type, sportType);
    }

    /**
     * Uses the same display indexes as indexForValue: 0 and the zone count plus one are the open
     * ends, and every index between them is a bounded zone.
     */
    RangeType getRangeType(int zoneIndex)
    {
        if (zoneIndex == 0)
        {
            return RangeType.LessThanMin;
        }
        else if (zoneIndex == getZoneCount() + 2 - 1)
        {
            return RangeType.GreaterThanMax;
        }
        else
        {
            return RangeType.Range;
        }
    }

    /**
     * Heart rate fits every sport, and speed fits only the sports listed under it. Run, walk and
     * cycle types fit their own sports, and any type not in the switch gives false.
     */
    private static boolean supportsSport(MetricType2 t, ActivityType sport)
    {
        boolean result = false;

        switch (t)
        {
            case Speed:
                switch (sport)
                {
                    case Swim:
                    case DownhillSki:
                    case Skate:
                    case Row:
                    case Wheelchair:
                    case Car:
                    case Boat:
                    case Sail:
                    case Train:
                    case Plane:
                    case Motorcycle:
                    case CrossCountrySki:
                    case HorseRide:
                    case Other:
                        result = true;
                        break;
                }
                break;

            case RunPace:
            case RunSpeed:
                result = (sport == ActivityType.Run);
                break;

            case WalkPace:
            case WalkSpeed:
                result = ((sport == ActivityType.Walk) || (sport == ActivityType.Hike) || (sport == ActivityType.NordicWalk));
                break;

            case CycleCadence:
            case CycleSpeed:
                result = ((sport == ActivityType.Cycle) || (sport == ActivityType.MountainCycle));
                break;

            case HeartRate:
                result = true;
                break;

            case Power:
                result = ((sport == ActivityType.Cycle) || (sport == ActivityType.MountainCycle));
                break;

            case StepCadence:
                result = ((sport == ActivityType.Run) || (sport == ActivityType.Walk) || (sport == ActivityType.Hike) || (sport == ActivityType.NordicWalk));
                break;
        }

        return result;
    }

    int getId()
    {
        return this.id;
    }

    MetricType2 getType()
    {
        return this.type;
    }

    double getZoneValueOf(ActivityZone zone)
    {
        return zone.getZoneValue();
    }

    /**
     * Takes a value index, not a display index; out of range, including on an empty set, it
     * returns 0.0.
     */
    double getZoneValueAt(int zoneIndex)
    {
        int zoneCount = zones.size();

        if (zoneIndex >= 0 && zoneIndex < zoneCount)
        {
            return zones.get(zoneIndex).getZoneValue();
        }
        else
        {
            return 0.0;
        }
    }

    /**
     * Takes a display index. Index 0 shows the first zone start, index n + 1 shows maxValue, and
     * any index k between them shows the range from zone k - 1 to its upper bound. Pace types pass
     * values through speedToPace first; a type not handled leaves the text null.
     */
    String getZoneText(int zoneIndex, boolean abbreviate)
    {
        int zoneCount = zones.size();
        String zoneText = null;

        if (zoneIndex == 0)
        {
            double value = getZoneValueAt(0);

            switch (this.type)
            {
                case HeartRate:
                    zoneText = AppUtils.formatHeartRate((int) Math.round(value), abbreviate);
                    break;

                case Speed:
                case RunSpeed:
                case WalkSpeed:
                case CycleSpeed:
                    zoneText = AppUtils.formatSpeed(AppUtils.distanceMeasure, value, abbreviate);
                    break;

                case RunPace:
                case WalkPace:
                    zoneText = AppUtils.formatPace(AppUtils.distanceMeasure, AppUtils.speedToPace(value), abbreviate);
                    break;

                case CycleCadence:
                    zoneText = AppUtils.formatCadence((int) Math.round(value), abbreviate);
                    break;

                case StepCadence:
                    zoneText = AppUtils.formatStepCadence((int) Math.round(value), abbreviate);
                    break;

                case Power:
                    zoneText = AppUtils.formatPower((int) Math.round(value), abbreviate);
                    break;
            }
        }
        else if (zoneIndex == (zoneCount + 2 - 1))
        {
            double value = this.maxValue;

            switch (this.type)
            {
                case HeartRate:
                    zoneText = AppUtils.formatHeartRate((int) Math.round(value), abbreviate);
                    break;

                case Speed:
                case RunSpeed:
                case WalkSpeed:
                case CycleSpeed:
                    zoneText = AppUtils.formatSpeed(AppUtils.distanceMeasure, value, abbreviate);
                    break;

                case RunPace:
                case WalkPace:
                    zoneText = AppUtils.formatPace(AppUtils.distanceMeasure, AppUtils.speedToPace(value), abbreviate);
                    break;

                case CycleCadence:
                    zoneText = AppUtils.formatCadence((int) Math.round(value), abbreviate);
                    break;

                case StepCadence:
                    zoneText = AppUtils.formatStepCadence((int) Math.round(value), abbreviate);
                    break;

                case Power:
                    zoneText = AppUtils.formatPower((int) Math.round(value), abbreviate);
                    break;
            }
        }
        else
        {
            // Display index k maps to value index k - 1; with zones 100 to 180 and maximum 200,
            // index 5 shows 180 to 200.
            int zoneValueIndex = zoneIndex - 1;
            double lower = getZoneValueAt(zoneValueIndex);
            double upper = getUpperBoundAt(zoneValueIndex);

            switch (this.type)
            {
                case HeartRate:
                    zoneText = AppUtils.formatHeartRateRange((int) Math.round(lower), (int) Math.round(upper), abbreviate);
                    break;

                case Speed:
                case RunSpeed:
                case WalkSpeed:
                case CycleSpeed:
                    zoneText = AppUtils.formatSpeedRange(AppUtils.distanceMeasure, lower, upper, abbreviate);
                    break;

                case RunPace:
                case WalkPace:
                    zoneText = AppUtils.formatPaceRange(AppUtils.distanceMeasure, AppUtils.speedToPace(lower), AppUtils.speedToPace(upper), abbreviate);
                    break;

                case CycleCadence:
                    zoneText = AppUtils.formatCadenceRange((int) Math.round(lower), (int) Math.round(upper), abbreviate);
                    break;

                case StepCadence:
                    zoneText = AppUtils.formatStepCadenceRange((int) Math.round(lower), (int) Math.round(upper), abbreviate);
                    break;

                case Power:
                    zoneText = AppUtils.formatPowerRange((int) Math.round(lower), (int) Math.round(upper), abbreviate);
                    break;
            }
        }

        return zoneText;
    }

    /**
     * Display index 0 gives 0 and n + 1 gives maxValue. Other indexes return
     * getUpperBoundAt(zoneIndex - 1), so with zones 100, 120, 140, 160, 180 index 1 gives 120 and
     * index 5 gives maxValue.
     */
    double getLowerBoundAt(int zoneIndex)
    {
        if (zoneIndex == 0)
        {
            return 0;
        }
        else if (zoneIndex == (zones.size() + 2 - 1))
        {
            return maxValue;
        }
        else
        {
            return getUpperBoundAt(zoneIndex - 1);
        }
    }

    double getMaxValue()
    {
        return this.maxValue;
    }

    /**
     * Takes a value index and returns the next zone's start, or maxValue for the last zone; with
     * zones 100 to 180 and maximum 200, index 1 gives 140 and index 4 gives 200. Out of range it
     * gives 0.0.
     */
    double getUpperBoundAt(int zoneIndex)
    {
        int zoneCount = zones.size();

        if (zoneIndex >= 0 && zoneIndex < zoneCount)
        {
            return (zoneIndex == zoneCount - 1) ? this.maxValue : zones.get(zoneIndex + 1).getZoneValue();
        }
        else
        {
            return 0.0;
        }
    }

    boolean isAutomatic()
    {
        return this.automatic;
    }

    /**
     * Drops both caches; any static lookup before the next initialize would dereference null.
     */
    static void release()
    {
        zoneSets = null;
        zoneSetsById = null;
    }

    private static void sortZoneSets()
    {
        Collections.sort(zoneSets, new ActivityZoneSetComparator());
    }

    /**
     * Sets with id 0 are not cached, so unsaved sets stay out of getAll and getById. The list and
     * the map each take the set once, then the list is re-sorted by name.
     */
    private void registerInMaps()
    {
        if (!isValidId(this.id))
        {
            return;
        }

        if (zoneSets.indexOf(this) == -1)
        {
            zoneSets.add(this);
        }

        if (zoneSetsById.get(this.id) == null)
        {
            zoneSetsById.put(this.id, this);
        }

        sortZoneSets();
    }

    /**
     * Removes the set from both caches by id and list position and re-sorts; sets with id 0 were
     * never registered and are skipped.
     */
    private void unregisterFromMaps()
    {
        if (!isValidId(this.id))
        {
            return;
        }

        int id = this.id;
        int index = zoneSets.indexOf(this);

        if (index != -1)
        {
            zoneSets.remove(index);
        }

        if (zoneSetsById.get(id) != null)
        {
            zoneSetsById.remove(id);
        }

        sortZoneSets();
    }

    /**
     * The id is copied before unregistering so both DELETE statements use it. ensureSelectedUnique
     * then runs so that, if the deleted set was selected, another set of that type becomes
     * selected.
     */
    void deleteFromDb()
    {
        if (!isValidId(this.id))
        {
            return;
        }

        int id = this.id;
        unregisterFromMaps();

        SqlStatement statement = SqlStatement.getCached("DELETE FROM activityZoneSet WHERE zoneSetID=?");
        statement.bindInt(id);
        statement.step();
        statement.resetAndDeactivate();

        statement = SqlStatement.getCached("DELETE FROM activityZone WHERE zoneSetID=?");
        statement.bindInt(id);
        statement.step();
        statement.resetAndDeactivate();
        ensureSelectedUnique();
    }

    /**
     * Starts 0, 100, 200, 300 and 400 with maximum 500. refreshZoneSet rebuilds power zones only
     * for automatic sets, and this fill leaves automatic false.
     */
    static void fillPower(ActivityZoneSet set)
    {
        for (int i = 0; i < 500; i += 100)
        {
            set.addZone(i);
        }

        set.setMaxValue(500);
    }

    /**
     * The maximum of 200 is set before rescaleHeartRate because it is the base of the ratio;
     * automatic is set so refreshZoneSet re-derives the zones when the settings change.
     */
    static void fillHeartRate(ActivityZoneSet set)
    {
        set.setMaxValue(200D);
        set.automatic = true;
        set.addZone(100D);
        set.addZone(120D);
        set.addZone(140D);
        set.addZone(160D);
        set.addZone(180D);

        int maxHeartRate = AppUtils.getMaxHeartRate();

        // A non-positive value from getMaxHeartRate is replaced by 40 before rescaling.
        if (maxHeartRate <= 0)
        {
            maxHeartRate = 40;
        }

        // With 40 and a male or unset sex, estimateHeartRate gives 180, the ratio is 180 / 200 =
        // 0.9, and the zones become 90, 108, 126, 144 and 162 with maximum 180.
        set.rescaleHeartRate(maxHeartRate, AppUtils.sex);
    }

    /**
     * Rebuilds power zones as fixed percentages of FTP; it returns true only when something
     * changed, so the caller knows to save.
     */
    private boolean updatePowerZones(int FTP)
    {
        // Zone limits in percent of the power value; the 0 ends the list
        int values[] = {
            55,
            75,
            90,
            105,
            120,
            150,
            0
        };

        // Values below 100 leave the set untouched and return false.
        if (FTP < 100)
        {
            return false;
        }

        if (this.type != MetricType2.Power)
        {
            return false;
        }

        // Counts the entries before the 0 terminator: 6. The last percentage, 150, becomes the
        // maximum, leaving 5 zones.
        int totalZoneCount = 0;

        for (; values[totalZoneCount] != 0; totalZoneCount++)
        {
        }

        int zoneCount = totalZoneCount - 1;
        // With FTP 200 the maximum is 300 and the zones start at 110, 150, 180, 210 and 240.
        double newMaxValue = (double) FTP * values[zoneCount] / 100.0;
        newMaxValue = Math.round(newMaxValue);

        // Only the zone count and the rounded maximum are compared; zone start values are not
        // checked here.
        if (zones.size() == zoneCount && Math.round(maxValue) == Math.round(newMaxValue))
        {
            return false;
        }

        // Pads with blank zones or trims from the end, so the list has exactly zoneCount entries
        // before the values are written.
        if (zones.size() < zoneCount)
        {
            while (zones.size() != zoneCount)
            {
                zones.add(new ActivityZone());
            }
        }
        else if (zones.size() > zoneCount)
        {
            while (zones.size() != zoneCount)
            {
                zones.remove(zones.size() - 1);
            }
        }

        for (int i = 0; i < zoneCount; i++)
        {
            zones.get(i).setZoneValue(Math.round((double) FTP * values[i] / 100.0));
        }

        maxValue = newMaxValue;

        return true;
    }

    static void fillRunPace(ActivityZoneSet set)
    {
        // Same scaling and conversion as fillWalkPace, with the run figures.
        double factor = 1.0 / AppUtils.convertPace(AppUtils.distanceMeasure, 1.0);

        if (AppUtils.distanceMeasure == DistanceUnit2.Kilometers)
        {
            set.addZone(factor * 180.0);
            set.addZone(factor * 240);
            set.addZone(factor * 330);
            set.addZone(factor * 420);
            set.addZone(factor * 540);
            set.setMaxValue(factor * 720);
        }
        else
        {
            set.addZone(factor * 300);
            set.addZone(factor * 390);
            set.addZone(factor * 510);
            set.addZone(factor * 660);
            set.addZone(factor * 900);
            set.setMaxValue(factor * 1200);
        }

        set.convertPaceZones();
    }

    /**
     * Rows come ordered by set and zone index, and each zone is appended to its set's list, so a
     * set's zones keep their stored order. Every zoneSetID found here must already be in the map,
     * so loadZoneSets has to run first.
     */
    private static void loadZones()
    {
        ArrayList<ActivityZone> zones;
        SqlStatement statement = new SqlStatement("SELECT zoneSetID, zoneIndex, zoneNameID, zoneNameStr, zoneMinValue "
            + "FROM activityZone ORDER BY zoneSetID, zoneIndex");

        while (statement.step())
        {
            ActivityZoneSet set = getById(statement.getInt());
            // The zoneIndex column is not read; the rows come in zone order
            statement.skipColumn();
            ActivityZone zone = new ActivityZone();
            zones = set.zones;
            zones.add(zone);
            // Column order matters: zoneNameID, zoneNameStr and zoneMinValue are read in sequence
            // after the skipped column.
            zone.getZoneStore().set(statement.getInt(), statement.getString());
            zone.setZoneValue(statement.getDouble());
        }

        statement.close();
    }

    /**
     * Each row becomes a set marked stored, so later saves update it; registerInMaps adds it to
     * both caches and re-sorts after every row.
     */
    private static void loadZoneSets()
    {
        SqlStatement statement = new SqlStatement("SELECT zoneSetID, zoneSetTypeID, zoneSetNameID, zoneSetNameStr,"
            + " zoneMaxValue, automatic, selected FROM activityZoneSet");

        while (statement.step())
        {
            ActivityZoneSet set = new ActivityZoneSet();
            set.id = statement.getInt();
            set.type = MetricType2.fromCode(statement.getInt());
            set.name.set(statement.getInt(), statement.getString());
            set.maxValue = statement.getDouble();
            set.automatic = statement.getBoolean();
            set.selected = statement.getBoolean();
            set.stored = true;
            set.registerInMaps();
        }

        statement.close();
    }

    static int countAll()
    {
        return zoneSets.size();
    }

    /**
     * Every code from defaultType to fallbackType, inclusive, becomes a type, and the list is
     * sorted by localized type name with the app collator.
     */
    static ArrayList<MetricType2> getSortedTypes()
    {
        ArrayList<MetricType2> zoneSetTypes = new ArrayList<MetricType2>();
        int minId = MetricType2.defaultType().getCode();
        int maxId = MetricType2.fallbackType().getCode();

        for (int i = minId; i <= maxId; i++)
        {
            zoneSetTypes.add(MetricType2.fromCode(i));
        }

        Collections.sort(zoneSetTypes, new MetricTypeComparator());
        return zoneSetTypes;
    }

    /**
     * Reverses the zone list and converts each value with toUnitValue. The new first zone gets the
     * converted old maximum, and each following zone gets the converted start of the zone above it
     * in the old order. The converted old first start becomes the new maximum: starts a, b, c with
     * maximum m become starts t(m), t(c), t(b) with maximum t(a). Non-pace sets are left as they
     * are.
     */
    private void convertPaceZones()
    {
        if (!isPaceZone())
        {
            return;
        }

        ArrayList<ActivityZone> revisedZones = new ArrayList<ActivityZone>();
        ArrayList<Double> values = new ArrayList<Double>();

        for (ActivityZone zone : this.zones)
        {
            revisedZones.add(0, zone);
            values.add(0, AppUtils.toUnitValue(zone.getZoneValue()));
        }

        values.add(0, AppUtils.toUnitValue(maxValue));

        for (int i = 0; i < revisedZones.size(); i++)
        {
            revisedZones.get(i).setZoneValue(values.get(i));
        }

        maxValue = values.get(values.size() - 1);
        this.zones = revisedZones;
    }

    /**
     * Returns the first selected set of the type in name order, or null; ensureSelectedUnique
     * keeps that to at most one.
     */
    static ActivityZoneSet findSelected(MetricType2 type)
    {
        for (ActivityZoneSet currentZoneSet : zoneSets)
        {
            if (currentZoneSet.type == type && currentZoneSet.selected)
            {
                return currentZoneSet;
            }
        }

        return null;
    }

    /**
     * Recreates any missing default set with its fixed id and metric name, ten ids from 10000 to
     * 10009 with one type each, including both a speed and a pace set for run and walk.
     * forceRebuild is cleared only after all ten checks.
     */
    static void seedDefaults()
    {
        if (isMissingOrReset(10000))
        {
            ActivityZoneSet set = createHeartRateSet();
            // The fixed id is set before save, so save keeps it instead of picking an id below
            // 10000.
            set.id = 10000;
            set.name.set(ActivityMetric.HeartRate.getCode());
            set.save();
        }

        if (isMissingOrReset(10001))
        {
            ActivityZoneSet set = createCycleSpeedSet();
            set.id = 10001;
            set.name.set(ActivityMetric.CycleSpeed.getCode());
            set.save();
        }

        if (isMissingOrReset(10004))
        {
            ActivityZoneSet set = createRunPaceSet();
            set.id = 10004;
            set.name.set(ActivityMetric.RunPace.getCode());
            set.save();
        }

        if (isMissingOrReset(10005))
        {
            ActivityZoneSet set = createWalkPaceSet();
            set.id = 10005;
            set.name.set(ActivityMetric.WalkPace.getCode());
            set.save();
        }

        if (isMissingOrReset(10006))
        {
            ActivityZoneSet set = createCycleCadenceSet();
            set.id = 10006;
            set.name.set(ActivityMetric.CycleCadence.getCode());
            set.save();
        }

        if (isMissingOrReset(10008))
        {
            createDefaultStepCadence();
        }

        if (isMissingOrReset(10007))
        {
            ActivityZoneSet set = createPowerSet();
            set.id = 10007;
            set.name.set(ActivityMetric.Power.getCode());
            set.save();
        }

        if (isMissingOrReset(10009))
        {
            ActivityZoneSet set = createSpeedSet();
            set.id = 10009;
            set.name.set(ActivityMetric.Speed.getCode());
            set.save();
        }

        if (isMissingOrReset(10002))
        {
            ActivityZoneSet set = createRunSpeedSet();
            set.id = 10002;
            set.name.set(ActivityMetric.RunSpeed.getCode());
            set.save();
        }

        if (isMissingOrReset(10003))
        {
            ActivityZoneSet set = createWalkSpeedSet();
            set.id = 10003;
            set.name.set(ActivityMetric.WalkSpeed.getCode());
            set.save();
        }

        forceRebuild = false;
    }

    /**
     * Order matters. Both caches exist before loading, and sets load before zones because
     * loadZones looks sets up by id. Pace normalization runs on the loaded zones before defaults
     * are seeded, so the seeded pace sets are not converted a second time. Then automatic sets are
     * refreshed, one selection per type is enforced, and missing selected defaults are added last.
     */
    static void initialize()
    {
        AppLog.logMessage("ActivityZoneSet init");
        zoneSets = new ArrayList<ActivityZoneSet>();
        zoneSetsById = new SparseArray<ActivityZoneSet>();
        loadZoneSets();
        loadZones();

        if (pendingNormalize)
        {
            normalizePaceZones();
            pendingNormalize = false;
        }

        if (countAll() == 0 || forceRebuild)
        {
            seedDefaults();
        }

        // Runs while the stepsAddZoneSets flag is not set: it creates the step cadence default
        // with id 10008 when absent, then logs the event of that name.
        if (!Analytics.isFlagSet("stepsAddZoneSets"))
        {
            ActivityZoneSet set = getById(10008);

            if (set == null)
            {
                createDefaultStepCadence();
            }

            Analytics.logEvent("stepsAddZoneSets");
        }

        refreshAll();
        ensureSelectedUnique();

        if (pendingDefaults)
        {
            addMissingDefaults();
            pendingDefaults = false;
        }
    }

    /**
     * Null when no set with this id is cached.
     */
    static ActivityZoneSet getById(int zoneSetId)
    {
        return zoneSetsById.get(zoneSetId);
    }

    void setType(MetricType2 type)
    {
        this.type = type;
    }

    /**
     * Returns the cached list itself, so changes to it change the cache.
     */
    static ArrayList<ActivityZoneSet> getAll()
    {
        return zoneSets;
    }

    private static void createDefaultStepCadence()
    {
        ActivityZoneSet set = createStepCadenceSet();
        set.id = 10008;
        set.name.set(ActivityMetric.StepCadence.getCode());
        set.save();
    }

    /**
     * For each of nine types without a selected set, a new set is built, saved with an id below
     * 10000 and made the only selected set of its type. save comes first because
     * setSelectedExclusive walks only the cached list, and the set enters that list on save.
     */
    private static void addMissingDefaults()
    {
        if (findSelected(MetricType2.CycleSpeed) == null)
        {
            ActivityZoneSet set = createCycleSpeedSet();
            set.name.set(ActivityMetric.CycleSpeed.getCode());
            set.save();
            set.setSelectedExclusive();
        }

        if (findSelected(MetricType2.RunPace) == null)
        {
            ActivityZoneSet set = createRunPaceSet();
            set.name.set(ActivityMetric.RunPace.getCode());
            set.save();
            set.setSelectedExclusive();
        }

        if (findSelected(MetricType2.WalkPace) == null)
        {
            ActivityZoneSet set = createWalkPaceSet();
            set.name.set(ActivityMetric.WalkPace.getCode());
            set.save();
            set.setSelectedExclusive();
        }

        if (findSelected(MetricType2.CycleCadence) == null)
        {
            ActivityZoneSet set = createCycleCadenceSet();
            set.name.set(ActivityMetric.CycleCadence.getCode());
            set.save();
            set.setSelectedExclusive();
        }

        if (findSelected(MetricType2.StepCadence) == null)
        {
            ActivityZoneSet set = createStepCadenceSet();
            set.name.set(ActivityMetric.StepCadence.getCode());
            set.save();
            set.setSelectedExclusive();
        }

        if (findSelected(MetricType2.Power) == null)
        {
            ActivityZoneSet set = createPowerSet();
            set.name.set(ActivityMetric.Power.getCode());
            set.save();
            set.setSelectedExclusive();
        }

        if (findSelected(MetricType2.Speed) == null)
        {
            ActivityZoneSet set = createSpeedSet();
            set.name.set(ActivityMetric.Speed.getCode());
            set.save();
            set.setSelectedExclusive();
        }

        if (findSelected(MetricType2.RunSpeed) == null)
        {
            ActivityZoneSet set = createRunSpeedSet();
            set.name.set(ActivityMetric.RunSpeed.getCode());
            set.save();
            set.setSelectedExclusive();
        }

        if (findSelected(MetricType2.WalkSpeed) == null)
        {
            ActivityZoneSet set = createWalkSpeedSet();
            set.name.set(ActivityMetric.WalkSpeed.getCode());
            set.save();
            set.setSelectedExclusive();
        }
    }

    /**
     * The activity type's run, walk and cycle checks are tried in that order; other types fall
     * back to the app's workout type, with run as the default.
     */
    static ArrayList<MetricType2> getTypesForActivity(Activity2 activity)
    {
        ArrayList<MetricType2> results = null;
        ActivityTypeInfo type = activity.getType();
        boolean onBike = type.isAssignBike();

        if (type.isRun())
        {
            results = getRunTypes(onBike);
        }
        else if (type.isWalk())
        {
            results = getWalkTypes(onBike);
        }
        else if (type.isCycle())
        {
            results = getCycleTypes(onBike);
        }
        else
        {
            switch (AppUtils.getWorkoutType())
            {
                case Walk:
                    results = getWalkTypes(onBike);
                    break;

                case Cycle:
                    results = getCycleTypes(onBike);
                    break;

                default:
                    results = getRunTypes(onBike);
                    break;
            }
        }

        return results;
    }

    /**
     * Same shape as getRunTypes, with walk types first.
     */
    static ArrayList<MetricType2> getWalkTypes(boolean onBike)
    {
        ArrayList<MetricType2> results = new ArrayList<MetricType2>();

        if (onBike)
        {
            results.add(MetricType2.WalkSpeed);
            results.add(MetricType2.RunSpeed);
            results.add(MetricType2.CycleSpeed);
            results.add(MetricType2.Speed);
        }
        else
        {
            results.add(MetricType2.WalkPace);
            results.add(MetricType2.RunPace);
        }

        results.add(MetricType2.HeartRate);
        results.add(MetricType2.StepCadence);
        results.add(MetricType2.CycleCadence);
        results.add(MetricType2.Power);

        return results;
    }

    /**
     * The first pass keeps the first selected set of each type in name order, and clears and saves
     * the rest. The second pass selects and saves the first set of each type that has none, so
     * every type with a set ends with exactly one selected. For example, two selected heart-rate
     * sets named A and B leave only A selected.
     */
    static void ensureSelectedUnique()
    {
        Set<MetricType2> seenTypes = new HashSet<MetricType2>();
        int count = zoneSets.size();

        for (int index = 0; index < count; index++)
        {
            ActivityZoneSet set = zoneSets.get(index);

            if (set.selected)
            {
                if (!seenTypes.contains(set.type))
                {
                    seenTypes.add(set.type);
                }
                else
                {
                    set.selected = false;
                    set.save();
                }
            }
        }

        count = zoneSets.size();

        for (int index = 0; index < count; index++)
        {
            ActivityZoneSet set = zoneSets.get(index);

            if (!seenTypes.contains(set.type))
            {
                set.selected = true;
                set.save();
                seenTypes.add(set.type);
            }
        }
    }

    /**
     * Counts matching sets in the cache, so unsaved sets with id 0 are not included.
     */
    static int countOfType(MetricType2 type)
    {
        int count = 0;

        for (ActivityZoneSet s : zoneSets)
        {
            if (s.type == type)
            {
                count++;
            }
        }

        return count;
    }

    static ActivityZoneSet getHeartRateZoneSet()
    {
        return ActivityZoneSet.findSelected(MetricType2.HeartRate);
    }

    /**
     * Only automatic sets change; refreshZoneSet returns at once for the others.
     */
    static void refreshAll()
    {
        ArrayList<ActivityZoneSet> all = getAll();

        for (int i = 0; i < all.size(); i++)
        {
            refreshZoneSet(all.get(i));
        }
    }

    /**
     * Groups sets by type in localized type-name order. A marker with the type name opens each
     * group that has at least one set, and the entries within a group follow the name-sorted
     * cache.
     */
    static EventLog buildTable()
    {
        final EventLog table = EventLog.create();
        final ArrayList<ActivityZoneSet> all = ActivityZoneSet.getAll();
        final ArrayList<MetricType2> types = ActivityZoneSet.getSortedTypes();

        for (MetricType2 type : types)
        {
            boolean hadAny = false;

            for (ActivityZoneSet zoneSet : all)
            {
                if (zoneSet.type != type)
                {
                    continue;
                }

                if (!hadAny)
                {
                    table.startValueMarker(zoneSet.getTypeNameOrNull());
                    hadAny = true;
                }

                table.addEntry(zoneSet.id, zoneSet);
            }
        }

        return table;
    }

    /**
     * Returns null for types outside the ten listed, such as MetricType2.None.
     */
    static String getTypeName(MetricType2 type)
    {
        String str = null;

        switch (type)
        {
            case HeartRate:
                str = AppUtils.localize("ActivityZoneSetNameHeartRate");
                break;

            case Speed:
                str = AppUtils.localize("ActivityZoneSetNameSpeed");
                break;

            case RunSpeed:
                str = AppUtils.localize("ActivityZoneSetNameRunSpeed");
                break;

            case WalkSpeed:
                str = AppUtils.localize("ActivityZoneSetNameWalkSpeed");
                break;

            case CycleSpeed:
                str = AppUtils.localize("ActivityZoneSetNameCycleSpeed");
                break;

            case RunPace:
                str = AppUtils.localize("ActivityZoneSetNameRunPace");
                break;

            case WalkPace:
                str = AppUtils.localize("ActivityZoneSetNameWalkPace");
                break;

            case CycleCadence:
                str = AppUtils.localize("ActivityZoneSetNameCycleCadence");
                break;

            case StepCadence:
                str = AppUtils.localize("ActivityZoneSetNameStepCadence");
                break;

            case Power:
                str = AppUtils.localize("ActivityZoneSetNamePower");
                break;
        }

        return str;
    }

    /**
     * Unlike getTypeName, this also covers the generic Pace metric; other metrics give null.
     */
    static String getMetricName(ActivityMetric v)
    {
        String str = null;

        switch (v)
        {
            case HeartRate:
                str = AppUtils.localize("ActivityZoneSetNameHeartRate");
                break;

            case Speed:
                str = AppUtils.localize("ActivityZoneSetNameSpeed");
                break;

            case Pace:
                str = AppUtils.localize("ActivityZoneSetNamePace");
                break;

            case CycleCadence:
                str = AppUtils.localize("ActivityZoneSetNameCycleCadence");
                break;

            case StepCadence:
                str = AppUtils.localize("ActivityZoneSetNameStepCadence");
                break;

            case Power:
                str = AppUtils.localize("ActivityZoneSetNamePower");
                break;

            case CycleSpeed:
                str = AppUtils.localize("ActivityZoneSetNameCycleSpeed");
                break;

            case RunSpeed:
                str = AppUtils.localize("ActivityZoneSetNameRunSpeed");
                break;

            case WalkSpeed:
                str = AppUtils.localize("ActivityZoneSetNameWalkSpeed");
                break;

            case RunPace:
                str = AppUtils.localize("ActivityZoneSetNameRunPace");
                break;

            case WalkPace:
                str = AppUtils.localize("ActivityZoneSetNameWalkPace");
                break;
        }

        return str;
    }

    /**
     * Manual sets are never touched. Heart-rate sets are rescaled only when the settings value is
     * positive and its estimate differs from the rounded maximum. Power sets are rebuilt from the
     * threshold power and saved only when updatePowerZones reports a change.
     */
    static void refreshZoneSet(ActivityZoneSet set)
    {
        if (!set.automatic)
        {
            return;
        }

        MetricType2 type = set.type;

        if (type == MetricType2.HeartRate)
        {
            int maxHeartRate = AppUtils.getMaxHeartRate();

            if (maxHeartRate > 0)
            {
                int estimatedHeartRate = estimateHeartRate(maxHeartRate, AppUtils.sex);
                int currentHeartRate = (int) Math.round(set.maxValue);

                if (currentHeartRate != estimatedHeartRate)
                {
                    set.rescaleHeartRate(maxHeartRate, AppUtils.sex);
                    set.save();
                }
            }
        }
        else if (type == MetricType2.Power)
        {
            boolean changed = set.updatePowerZones(AppUtils.thresholdPower);

            if (changed)
            {
                set.save();
            }
        }
    }

    boolean isRunZone()
    {
        return isRunBased(this.type);
    }

    /**
     * Binary search over ascending zone starts. An exact match returns its index; otherwise the
     * loop ends with maxIndex one below minIndex, maxIndex being the last start below the value
     * and minIndex the first start above it. Searching 130 in 100, 120, 140, 160, 180 ends with 1
     * and 2.
     */
    private SearchResult findZoneIndex(double value)
    {
        int maxIndex = zones.size() - 1;
        int minIndex = 0;
        int searchIndex;

        while (minIndex <= maxIndex)
        {
            searchIndex = (minIndex + maxIndex) / 2;

            double zoneValue = getZoneValueAt(searchIndex);

            if (zoneValue > value)
            {
                maxIndex = searchIndex - 1;
            }
            else if (zoneValue < value)
            {
                minIndex = searchIndex + 1;
            }
            else
            {
                return new SearchResult(searchIndex);
            }
        }

        return new SearchResult(maxIndex, minIndex);
    }

    /**
     * Male or unset uses 206.9 - 0.67 × x and other values use 206.0 - 0.88 × x, rounded; for 40
     * that gives 180 and 171.
     */
    private static int estimateHeartRate(int age, Gender gender)
    {
        double max = gender.isMaleOrUnset() ? 206.9 : 206.0;
        double ratio = gender.isMaleOrUnset() ? 0.67 : 0.88;
        return (int) Math.round(max - (age * ratio));
    }

    boolean isWalkZone()
    {
        return isWalkType(this.type);
    }

    int getZoneCount()
    {
        return zones.size();
    }

    boolean isSpeedZone()
    {
        return isSpeedType(this.type);
    }

    /**
     * Display index 0 gives the first zone start, n + 1 gives 0.0, and every other index gives the
     * start of value index zoneIndex - 1.
     */
    double getLowerValueAt(int zoneIndex)
    {
        if (zoneIndex == 0)
        {
            return getZoneValueAt(0);
        }
        else if (zoneIndex == (zones.size() + 2 - 1))
        {
            return 0.0;
        }
        else
        {
            return getZoneValueAt(zoneIndex - 1);
        }
    }

    /**
     * Null unless isSensorType accepts the type; buildTable passes this as the group marker.
     */
    String getTypeNameOrNull()
    {
        return (MetricType2.isSensorType(this.type)) ? getTypeName(this.type) : null;
    }

    /**
     * The current maximum is the base: zones are scaled by the new maximum over the old one, but
     * only when both exceed 10. Otherwise the ratio stays 1 and only the maximum changes. Sets of
     * other types are ignored.
     */
    void rescaleHeartRate(int age, Gender gender)
    {
        if (this.type == MetricType2.HeartRate)
        {
            int currentAge = (int) this.maxValue;
            int updatedAge = estimateHeartRate(age, gender);
            double ratio = 1;

            if (currentAge > 10 && updatedAge > 10)
            {
                ratio = 1.0 * updatedAge / (1.0 * currentAge);
            }

            for (ActivityZone zone : this.zones)
            {
                zone.setZoneValue(zone.getZoneValue() * ratio);
            }

            this.maxValue = updatedAge;
        }
    }

    /**
     * After the id is settled the row is written, the set enters both caches, and the zones are
     * rewritten; saveZones needs the valid id assigned here.
     */
    void save()
    {
        // New sets take the next free id below the ids of the default sets
        if (!isValidId(this.id))
        {
            SqlStatement statement = SqlStatement.getCached("SELECT COUNT(*) FROM activityZoneSet WHERE zoneSetID < ?");
            statement.bindInt(10000);
            statement.step();
            int count = statement.getInt();
            statement.resetAndDeactivate();

            // With stored ids 1, 3 and 10000, the count is 2, the highest id below 10000 is 3 and
            // the new set gets 4; with no such rows it gets 1.
            if (count > 0)
            {
                statement = SqlStatement.getCached("SELECT zoneSetID FROM activityZoneSet WHERE zoneSetID < ? ORDER BY zoneSetID DESC LIMIT 1");
                statement.bindInt(10000);
                statement.step();
                this.id = statement.getInt() + 1;
                statement.resetAndDeactivate();
            }
            else
            {
                this.id = 1;
            }
        }

        saveRow();
        registerInMaps();
        sortZoneSets();
        saveZones();
    }

    /**
     * Writes the edited set at once, so the stored row and zones follow every change.
     */
    void markDirty()
    {
        save();
    }

    /**
     * After a profile change (sex, birthday, threshold power) the automatic sets are derived
     * again from it.
     */
    static void flushChanges()
    {
        refreshAll();
    }

    /**
     * Drops edits that were not saved by reloading every set and its zones from the database.
     */
    static void discardChanges()
    {
        // Unlike initialize, this reload runs no normalization, seeding, refresh or selection
        // repair.
        zoneSets = new ArrayList<ActivityZoneSet>();
        zoneSetsById = new SparseArray<ActivityZoneSet>();
        loadZoneSets();
        loadZones();
    }

    /**
     * Speed and pace sets hold their values in the app's distance unit, which is not metric here.
     */
    boolean isImperial()
    {
        return (isSpeedZone() || isPaceZone()) && !AppUtils.isMetric(AppUtils.distanceMeasure);
    }

    void setAutomatic(boolean auto)
    {
        this.automatic = auto;
    }

    void setMaxValue(double maxValue)
    {
        this.maxValue = maxValue;
    }

    /**
     * Appends without sorting, so the caller must keep the starts ascending for indexForValue.
     */
    void appendZone(ActivityZone zone)
    {
        zones.add(zone);
    }

    /**
     * Looks the zone up with indexOf; a zone not in this set gives 0.0.
     */
    double getUpperBound(ActivityZone zone)
    {
        int zoneIndex = zones.indexOf(zone);
        return (zoneIndex != -1) ? getUpperBoundAt(zoneIndex) : 0.0;
    }

    /**
     * Builds a rounded 24 dp square filled with the palette color for this swatch; the palette
     * variant depends on whether the stopwatch uses a black background.
     */
    Drawable createSwatchDrawable(SwatchColor swatchColor)
    {
        boolean fullColors = StopwatchSettings.isBlackBackground();
        int color = Palette.getColorResource(swatchColor, fullColors, SensorSource.Phone);
        int radius = AppUtils.dpToPx(3.0F);

        // Eight radii, because RoundRectShape takes an x and a y radius for each of the four
        // corners.
        float[] radii = {
            radius, radius, radius, radius, radius, radius, radius, radius
        };

        RoundRectShape shape = new RoundRectShape(radii, null, null);
        ShapeDrawable theDrawable = new ShapeDrawable(shape);
        theDrawable.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        theDrawable.getPaint().setColor(color);

        // Bounds and intrinsic size are both set, so the drawable reports 24 dp whether a view
        // reads its bounds or its intrinsic size.
        int density = AppUtils.dpToPx(24.0F);
        theDrawable.setBounds(0, 0, density, density);
        theDrawable.setIntrinsicWidth(density);
        theDrawable.setIntrinsicHeight(density);
        return theDrawable;
    }

    /**
     * Walks the cached list, so this set must already be registered by save. Only sets whose flag
     * changes are saved.
     */
    void setSelectedExclusive()
    {
        int count = zoneSets.size();

        for (int i = 0; i < count; i++)
        {
            ActivityZoneSet set = zoneSets.get(i);

            if (set.type == this.type)
            {
                if (set == this)
                {
                    if (!set.selected)
                    {
                        set.selected = true;
                        set.save();
                    }
                }
                else
                {
                    if (set.selected)
                    {
                        set.selected = false;
                        set.save();
                    }
                }
            }
        }
    }

    boolean isSelected()
    {
        return this.selected;
    }

    /**
     * Display indexes start at 1.
     */
    int getDisplayIndex(int index)
    {
        return index + 1;
    }

    /**
     * Colors are taken in reverse: with 5 zones, i = 0 uses colors[4] and i = 4 uses colors[0].
     * When the reversed index reaches the palette length, the zone is gray.
     */
    SwatchColor getSwatch(int i)
    {
        int zoneCount = zones.size();
        int inversion = zoneCount - i - 1;
        SwatchColor[] colors = Palette.getColors();
        SwatchColor color = null;

        if (inversion < colors.length)
        {
            color = colors[inversion];
        }
        else
        {
            color = SwatchColor.Gray;
        }

        return color;
    }

    /**
     * Display index k from 1 to n maps to the zone at value index k - 1; the two open ends return
     * null.
     */
    String getZoneNameAt(int zoneIndex)
    {
        int zoneCount = zones.size() + 2;

        if (zoneIndex > 0 && zoneIndex < (zoneCount - 1))
        {
            ActivityZone zone = zones.get(zoneIndex - 1);
            return zone.getZoneStore().getName();
        }
        else
        {
            return null;
        }
    }

    /**
     * Takes a value index; the remaining zones keep their order.
     */
    void removeZone(int zoneIndex)
    {
        this.zones.remove(zoneIndex);
    }

    /**
     * getDisplayIndex adds one before formatting, so 0 shows as zone 1.
     */
    String formatZoneName(int displayIndex)
    {
        return AppUtils.format(AppUtils.localize("ActivityZoneNameWithNumberFmt"), getDisplayIndex(displayIndex));
    }

    /**
     * Abbreviated range from the first zone start to maxValue; null when there are no zones or the
     * type has no formatter here.
     */
    String getSummaryText()
    {
        String summary = null;

        if (zones.size() > 0)
        {
            double lower = getZoneValueAt(0);
            double upper = maxValue;

            switch (this.type)
            {
                case HeartRate:
                    summary = AppUtils.formatHeartRateRange((int) Math.round(lower), (int) Math.round(upper), true);
                    break;

                case Speed:
                case RunSpeed:
                case WalkSpeed:
                case CycleSpeed:
                    summary = AppUtils.formatSpeedRange(AppUtils.distanceMeasure, lower, upper, true);
                    break;

                case RunPace:
                case WalkPace:
                    summary = AppUtils.formatPaceRange(AppUtils.distanceMeasure, AppUtils.speedToPace(lower), AppUtils.speedToPace(upper), true);
                    break;

                case CycleCadence:
                    summary = AppUtils.formatCadenceRange((int) Math.round(lower), (int) Math.round(upper), true);
                    break;

                case StepCadence:
                    summary = AppUtils.formatStepCadenceRange((int) Math.round(lower), (int) Math.round(upper), true);
                    break;

                case Power:
                    summary = AppUtils.formatPowerRange((int) Math.round(lower), (int) Math.round(upper), true);
                    break;
            }
        }

        return summary;
    }

    /**
     * Result of findZoneIndex: either an exact index, or the pair of indexes around a value that
     * matched no start, with foundIndex then -1.
     */
    private static final class SearchResult
    {
        private final int foundIndex;
        private final int lowerIndex;
        private final int upperIndex;

        SearchResult(int foundIndex)
        {
            this.foundIndex = foundIndex;
            this.lowerIndex = -1;
            this.upperIndex = -1;
        }

        SearchResult(int lowerIndex, int upperIndex)
        {
            this.foundIndex = -1;
            this.lowerIndex = lowerIndex;
            this.upperIndex = upperIndex;
        }

        int getFoundIndex()
        {
            return this.foundIndex;
        }

        int getLowerIndex()
        {
            return this.lowerIndex;
        }
    }

    /**
     * The collator is static and replaced by each new comparator, so all instances share the most
     * recent one.
     */
    private static class MetricTypeComparator implements Comparator<MetricType2>
    {
        private static Collator collator;

        MetricTypeComparator()
        {
            ActivityZoneSet.MetricTypeComparator.collator = AppUtils.getCollator();
        }

        public int compare(MetricType2 a, MetricType2 b)
        {
            return collator.compare(ActivityZoneSet.getTypeName(a), ActivityZoneSet.getTypeName(b));
        }
    }

    /**
     * Sorts by localized set name; null names compare as empty strings.
     */
    private static final class ActivityZoneSetComparator implements Comparator<ActivityZoneSet>
    {
        private static Collator collator;

        ActivityZoneSetComparator()
        {
            ActivityZoneSet.ActivityZoneSetComparator.collator = AppUtils.getCollator();
        }

        public int compare(ActivityZoneSet a, ActivityZoneSet b)
        {
            String aString = a.name.getName();

            if (aString == null)
            {
                aString = "";
            }

            String bString = b.name.getName();

            if (bString == null)
            {
                bString = "";
            }

            return collator.compare(aString, bString);
        }
    }
}
