/*
 * Builds the lists of CruxDefnType values that belong to each numbered display category, and the
 * order in which the categories themselves are listed. A caller gets category numbers from
 * getOrdered, where flags decide which optional categories appear. It then passes each number,
 * with device and sport flags, to getDefns, which sends it to one private builder per category.
 * Every builder fills a new ArrayList in a fixed order, so for a given set of flags the positions
 * stay the same, and a caller can change a returned list without affecting later calls. No state
 * is kept between calls.
 */
package com.ralrevio.crux.display;

import com.ralrevio.crux.track.CruxDefnType;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

import app.logging.Logger;

public class CruxDisplayCategory {

    /**
     * Categories are plain int constants; getDefns switches on these values and getOrdered returns
     * them, so renumbering one changes what both methods accept and produce.
     */
    public static final int SPEED = 0;
    public static final int DISTANCE = 1;
    public static final int MAP = 2;

    public static final int TIME = 3;
    public static final int CLIMBING = 4;
    public static final int WEATHER = 5;
    public static final int CADENCE = 6;
    public static final int HEART_RATE = 7;
    public static final int CALORIES = 8;
    public static final int POWER = 9;
    public static final int TARGET = 10;
    public static final int KICKR = 11;
    public static final int GEAR_SELECTION = 12;
    public static final int MUSCLE_OXYGEN = 13;
    public static final int BATTERY = 14;
    public static final int WORKOUT = 15;
    public static final int STRAVA = 16;
    public static final int PLANNED_WORKOUTS = 17;
    public static final int TYRE_PRESSURE = 18;

    /**
     * POWER_GENERAL through POWER_PEDALING have no case in getDefns, so passing any of them is
     * logged as unknown and returns an empty list.
     */
    public static final int POWER_GENERAL = 19;
    public static final int POWER_BALANCE = 20;
    public static final int POWER_AVG_OVER_TIME = 21;
    public static final int POWER_MAX_OVER_TIME = 22;
    public static final int POWER_TORQUE = 23;
    public static final int POWER_ZONES = 24;
    public static final int POWER_FTP = 25;
    public static final int POWER_PEDALING = 26;
    public static final int LEV = 28;

    /**
     * MULTISPORT is the highest number, but getOrdered places it last only because it is added
     * last, not because of its value.
     */
    public static final int MULTISPORT = 29;


    /**
     * SOURCE retention means the compiler drops this annotation, so it has no effect at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxDisplayCategoryEnum {}

    /**
     * Each flag is read only by the categories that use it. hasMap is read by distance, map,
     * climbing, cadence, heart rate, power and target; sportType by speed and multisport;
     * hasStrava by Strava; and supportsTorque, supportsVi and supportsPioniPower by power alone.
     * For every other category the flags change nothing, for example TIME always yields the same
     * seven entries.
     */
    public static List<CruxDefnType> getDefns(final int category,
                                              final boolean hasMap,
                                              final boolean supportsTorque,
                                              final boolean supportsVi,
                                              final int sportType,
                                              final boolean hasStrava,
                                              final boolean supportsPioniPower) {
        switch (category) {
            case SPEED:
                return getSpeedDataTypes(sportType);
            case DISTANCE:
                return getDistanceDataTypes(hasMap);
            case MAP:
                return getMapDataTypes(hasMap);
            case TIME:
                return getTimeDataTypes();
            case CLIMBING:
                return getClimbingDataTypes(hasMap);
            case WEATHER:
                return getWeatherDataTypes();
            case CADENCE:
                return getCadenceDataTypes(hasMap);
            case HEART_RATE:
                return getHeartRateDataTypes(hasMap);
            case CALORIES:
                return getCaloriesDataTypes();
            case POWER:
                return getPowerDataTypes(hasMap, supportsTorque, supportsVi, supportsPioniPower);
            case TARGET:
                return getTargetDataTypes(hasMap);
            case KICKR:
                return getKickrDataTypes();
            case GEAR_SELECTION:
                return getGearSelectionDataTypes();
            case MUSCLE_OXYGEN:
                return getMuscleOxygenDataTypes();
            case BATTERY:
                return getBatteryDataTypes();
            case WORKOUT:
                return getWorkoutDataTypes();
            case STRAVA:
                return getStravaDataTypes(hasStrava);
            case PLANNED_WORKOUTS:
                return getPlannedWorkouts();
            case TYRE_PRESSURE:
                return getTypePressure();
            case MULTISPORT:
                return getMutlisportDataTypes(sportType);
            case LEV:
                return getLevDataTypes();
            // Any number without a case, such as 19 or a negative value, is logged through Logger
            // and answered with an empty list instead of an exception, so callers must be ready
            // for a list with no entries.
            default:
                Logger.logUnknownCategory(category);
                return new ArrayList<>();
        }
    }

    /**
     * With hasMap false the result is [DISTANCE, DISTANCE_LAP]. With hasMap true,
     * DISTANCE_LAST_LAP is appended as a third entry.
     */
    private static List<CruxDefnType> getDistanceDataTypes(boolean hasMap) {
        List<CruxDefnType> defns = new ArrayList<>();
        defns.add(CruxDefnType.DISTANCE);
        defns.add(CruxDefnType.DISTANCE_LAP);
        if (hasMap) {
            defns.add(CruxDefnType.DISTANCE_LAST_LAP);
        }
        return defns;
    }

    /**
     * getDefns passes its hasMap flag into this parameter. With the flag false only the two GPS
     * entries are returned; with it true the two route entries come first, giving four.
     */
    private static List<CruxDefnType> getMapDataTypes(boolean longOrRideOrRun) {
        List<CruxDefnType> defns = new ArrayList<>();
        if (longOrRideOrRun) {
            defns.add(CruxDefnType.ROUTE_DISTANCE_REMAINING);
            defns.add(CruxDefnType.ROUTE_DISTANCE_NEXT_COURSE_POINT);
        }

        defns.add(CruxDefnType.HEADING_GPS);
        defns.add(CruxDefnType.HOR_ACC_GPS);

        return defns;
    }

    /**
     * Always returns the same seven entries, with clock and whole-activity durations ahead of the
     * lap-based ones.
     */
    private static List<CruxDefnType> getTimeDataTypes() {
        List<CruxDefnType> defns = new ArrayList<>();
        defns.add(CruxDefnType.TIME);
        defns.add(CruxDefnType.DURATION_TOTAL);
        defns.add(CruxDefnType.DURATION_ACTIVE);
        defns.add(CruxDefnType.DURATION_PAUSED);

        defns.add(CruxDefnType.DURATION_ACTIVE_LAP);
        defns.add(CruxDefnType.DURATION_ACTIVE_LAST);
        defns.add(CruxDefnType.DURATION_ACTIVE_BEST);
        return defns;
    }

    /**
     * The hasMap entries are inserted in two places rather than appended at the end, so positions
     * shift with the flag. With hasMap false there are 8 entries and GRADE is fifth. With hasMap
     * true there are 13, GRADE moves to seventh, and the three grade averages follow it.
     */
    private static List<CruxDefnType> getClimbingDataTypes(boolean hasMap) {
        List<CruxDefnType> defns = new ArrayList<>();
        defns.add(CruxDefnType.ASCENT);
        defns.add(CruxDefnType.DESCENT);
        defns.add(CruxDefnType.ASCENT_LAP);
        defns.add(CruxDefnType.DESCENT_LAP);

        if (hasMap) {
            defns.add(CruxDefnType.ASCENT_LAST_LAP);
            defns.add(CruxDefnType.DESCENT_LAST_LAP);
        }

        defns.add(CruxDefnType.GRADE);

        if (hasMap) {
            defns.add(CruxDefnType.GRADE_AVG);
            defns.add(CruxDefnType.GRADE_LAP_AVG);
            defns.add(CruxDefnType.GRADE_LAST_LAP_AVG);
        }

        defns.add(CruxDefnType.ELEVATION);
        defns.add(CruxDefnType.ELEVATION_MAX);

        defns.add(CruxDefnType.VERT_SPEED);

        return defns;
    }

    /**
     * Fixed list of four temperature entries; no flag affects it.
     */
    private static List<CruxDefnType> getWeatherDataTypes() {
        List<CruxDefnType> defns = new ArrayList<>();
        defns.add(CruxDefnType.TEMPERATURE);
        defns.add(CruxDefnType.TEMPERATURE_MAX);
        defns.add(CruxDefnType.TEMPERATURE_MIN);
        defns.add(CruxDefnType.TEMPERATURE_AVG);
        return defns;
    }

    /**
     * With hasMap false there are 5 entries; with it true CADENCE_LAST_LAP_AVG is inserted after
     * CADENCE_LAP_AVG, making 6 and pushing the two max entries back by one.
     */
    private static List<CruxDefnType> getCadenceDataTypes(boolean hasMap) {
        List<CruxDefnType> defns = new ArrayList<>();
        defns.add(CruxDefnType.CADENCE);

        defns.add(CruxDefnType.CADENCE_AVG);
        defns.add(CruxDefnType.CADENCE_LAP_AVG);
        if (hasMap) {
            defns.add(CruxDefnType.CADENCE_LAST_LAP_AVG);
        }

        defns.add(CruxDefnType.CADENCE_MAX);
        defns.add(CruxDefnType.CADENCE_LAP_MAX);

        return defns;
    }

    /**
     * Two separate hasMap checks insert entries mid-list. With hasMap false the list holds 12
     * entries: the live, average and max values, the zone, the percent value, and five TIZ_HR
     * entries. With hasMap true, HEARTRATE_LAST_LAP_AVG lands fourth and HEARTRATE_TIZ_VISUAL
     * lands after HEARTRATE_ZONE, giving 14.
     */
    private static List<CruxDefnType> getHeartRateDataTypes(boolean hasMap) {
        List<CruxDefnType> defns = new ArrayList<>();
        defns.add(CruxDefnType.HEARTRATE);
        defns.add(CruxDefnType.HEARTRATE_AVG);
        defns.add(CruxDefnType.HEARTRATE_LAP_AVG);
        if (hasMap) {
            defns.add(CruxDefnType.HEARTRATE_LAST_LAP_AVG);
        }
        defns.add(CruxDefnType.HEARTRATE_MAX);
        defns.add(CruxDefnType.HEARTRATE_LAP_MAX);
        defns.add(CruxDefnType.HEARTRATE_ZONE);
        if (hasMap) {
            defns.add(CruxDefnType.HEARTRATE_TIZ_VISUAL);
        }

        defns.add(CruxDefnType.HEARTRATE_PERC);

        defns.add(CruxDefnType.TIZ_HR1);
        defns.add(CruxDefnType.TIZ_HR2);
        defns.add(CruxDefnType.TIZ_HR3);
        defns.add(CruxDefnType.TIZ_HR4);
        defns.add(CruxDefnType.TIZ_HR5);

        return defns;
    }

    /**
     * Only sportType 0, 1, 4 or 5 yields the six entries; any other value, for example 2 or 3,
     * returns an empty list. getOrdered adds MULTISPORT on isMultisport alone, so the category can
     * be listed and still have nothing to show.
     */
    private static List<CruxDefnType> getMutlisportDataTypes(int sportType) {
        List<CruxDefnType> defns = new ArrayList<>();

        if ((sportType == 0) || (sportType == 1) ||
                (sportType == 4) || (sportType == 5)) {
            defns.add(CruxDefnType.DURATION_ACTIVE_LAST_LEG);
            defns.add(CruxDefnType.DURATION_ACTIVE_LATEST_TRANSITION);
            defns.add(CruxDefnType.DURATION_ACTIVE_PREVIOUS_TRANSITION);
            defns.add(CruxDefnType.DURATION_TOTAL_WORKOUT);
            defns.add(CruxDefnType.CALORIES_WORKOUT);
            defns.add(CruxDefnType.BATTERY_WATCH);
            }
        return defns;
    }

    /**
     * Fixed list of three entries; getOrdered includes this category only when hasLev is true.
     */
    private static List<CruxDefnType> getLevDataTypes() {
        List<CruxDefnType> defns = new ArrayList<>();
        defns.add(CruxDefnType.TRAVEL_ASSIST_LEVEL);
        defns.add(CruxDefnType.REMAINING_RANGE);
        defns.add(CruxDefnType.LEV_BATTERY_PERC);

        return defns;
    }

    /**
     * Fixed list of three entries, added to getOrdered without any condition.
     */
    private static List<CruxDefnType> getKickrDataTypes() {
        List<CruxDefnType> defns = new ArrayList<>();
        defns.add(CruxDefnType.KICKR_ERG);
        defns.add(CruxDefnType.KICKR_LVL);
        defns.add(CruxDefnType.KICKR_RES);
        return defns;
    }

    /**
     * The visual entry comes before the numeric one; both are always present.
     */
    private static List<CruxDefnType> getGearSelectionDataTypes() {
        List<CruxDefnType> defns = new ArrayList<>();
        defns.add(CruxDefnType.GEAR_SELECTION_NUMBER_VISUAL);
        defns.add(CruxDefnType.GEAR_SELECTION_NUMBER);
        return defns;
    }

    /**
     * Always 14 entries in two blocks of seven. Each block gives the current value, then
     * whole-activity min, avg and max, then lap min, avg and max, first for saturated percent and
     * then for total concentration.
     */
    private static List<CruxDefnType> getMuscleOxygenDataTypes() {
        List<CruxDefnType> defns = new ArrayList<>();
        defns.add(CruxDefnType.MUSCLE_OXYGEN_SATURATED_PERCENT);
        defns.add(CruxDefnType.MUSCLE_OXYGEN_SATURATED_PERCENT_MIN);
        defns.add(CruxDefnType.MUSCLE_OXYGEN_SATURATED_PERCENT_AVG);
        defns.add(CruxDefnType.MUSCLE_OXYGEN_SATURATED_PERCENT_MAX);
        defns.add(CruxDefnType.MUSCLE_OXYGEN_SATURATED_PERCENT_LAP_MIN);
        defns.add(CruxDefnType.MUSCLE_OXYGEN_SATURATED_PERCENT_LAP_AVG);
        defns.add(CruxDefnType.MUSCLE_OXYGEN_SATURATED_PERCENT_LAP_MAX);

        defns.add(CruxDefnType.MUSCLE_OXYGEN_TOTAL_CONCENTRATION);
        defns.add(CruxDefnType.MUSCLE_OXYGEN_TOTAL_CONCENTRATION_MIN);
        defns.add(CruxDefnType.MUSCLE_OXYGEN_TOTAL_CONCENTRATION_AVG);
        defns.add(CruxDefnType.MUSCLE_OXYGEN_TOTAL_CONCENTRATION_MAX);
        defns.add(CruxDefnType.MUSCLE_OXYGEN_TOTAL_CONCENTRATION_LAP_MIN);
        defns.add(CruxDefnType.MUSCLE_OXYGEN_TOTAL_CONCENTRATION_LAP_AVG);
        defns.add(CruxDefnType.MUSCLE_OXYGEN_TOTAL_CONCENTRATION_LAP_MAX);
        return defns;
    }

    /**
     * Fixed pair, local before remote.
     */
    private static List<CruxDefnType> getBatteryDataTypes() {
        List<CruxDefnType> defns = new ArrayList<>();
        defns.add(CruxDefnType.BATTERY_LOCAL);
        defns.add(CruxDefnType.BATTERY_REMOTE);
        return defns;
    }

    /**
     * Fixed pair, lap number then start time.
     */
    private static List<CruxDefnType> getWorkoutDataTypes() {
        List<CruxDefnType> defns = new ArrayList<>();
        defns.add(CruxDefnType.LAP_NUMBER);
        defns.add(CruxDefnType.START_TIME);
        
        return defns;
    }

    /**
     * hasStrava only adds RELATIVE_EFFORT at the front. The five segment entries are always
     * present, so the list has 5 entries without it and 6 with it.
     */
    private static List<CruxDefnType> getStravaDataTypes(boolean hasStrava) {
        List<CruxDefnType> defns = new ArrayList<>();

        if (hasStrava) {
            defns.add(CruxDefnType.RELATIVE_EFFORT);
        }

        defns.add(CruxDefnType.SEGMENT_DURATION_ACTIVE);
        defns.add(CruxDefnType.SEGMENT_AHEAD_BEHIND_TIME);
        defns.add(CruxDefnType.SEGMENT_DISTANCE_REMAINING);

        defns.add(CruxDefnType.SEGMENT_DURATION_ESTIMATED);
        defns.add(CruxDefnType.SEGMENT_DURATION_TARGET);
        return defns;
    }

    /**
     * With hasMap false the list is empty. getOrdered decides whether to list TARGET from its own
     * hasTarget flag, so a listed TARGET category can still have no entries.
     */
    private static List<CruxDefnType> getTargetDataTypes(boolean hasMap) {
        final List<CruxDefnType> defns = new ArrayList<>();
        if (hasMap) {
            defns.add(CruxDefnType.ROUTE_TARGET_POWER);
            defns.add(CruxDefnType.ROUTE_TARGET_SPEED);
        }
        return defns;
    }

    /**
     * Fixed six entries: three plan targets followed by three remaining or count values.
     */
    private static List<CruxDefnType> getPlannedWorkouts() {
        List<CruxDefnType> defns = new ArrayList<>();
        defns.add(CruxDefnType.PLAN_TARGET_POWER);
        defns.add(CruxDefnType.PLAN_TARGET_CADENCE);
        defns.add(CruxDefnType.PLAN_TARGET_HEARTRATE);

        defns.add(CruxDefnType.PLAN_INTERVAL_REMAINING);
        defns.add(CruxDefnType.PLAN_WORKOUT_REMAINING);
        defns.add(CruxDefnType.PLAN_INTERVAL_COUNT);

        return defns;
    }

    /**
     * sportType 3 puts the four GAP entries in front, and any other sportType puts live SPEED in
     * front. The shared average and max entries are always appended after the switch.
     */
    private static List<CruxDefnType> getSpeedDataTypes(final int sportType) {
        // A fresh list is needed because the switch below adds one or four leading entries before
        // the common tail is appended.
        List<CruxDefnType> defns = new ArrayList<>();

        // An unmatched sportType takes the default case, which shares the SPEED entry with case 2.
        // Adding a case needs a break, or it will also run the case below it.
        switch (sportType) {
            case 3:
                defns.add(CruxDefnType.GAP);
                defns.add(CruxDefnType.GAP_AVG);
                defns.add(CruxDefnType.GAP_LAP_AVG);
                defns.add(CruxDefnType.GAP_LAST_LAP_AVG);
                break;
            case 2:
            default:
                defns.add(CruxDefnType.SPEED);
                break;
        }

        // These eight follow for every sportType, so the list is 12 entries long for sportType 3
        // and 9 for any other value.
        defns.add(CruxDefnType.SPEED_CMP_AVG);
        defns.add(CruxDefnType.SPEED_CMP_LAP_AVG);

        defns.add(CruxDefnType.SPEED_AVG);
        defns.add(CruxDefnType.SPEED_LAP_AVG);
        defns.add(CruxDefnType.SPEED_LAST_LAP_AVG);
        defns.add(CruxDefnType.SPEED_BEST_AVG);

        defns.add(CruxDefnType.SPEED_MAX);
        defns.add(CruxDefnType.SPEED_LAP_MAX);


        return defns;
    }

    /**
     * Returns a single-entry list holding TYRE_PRESSURE.
     */
    private static List<CruxDefnType> getTypePressure() {
        List<CruxDefnType> defns = new ArrayList<>();
        defns.add(CruxDefnType.TYRE_PRESSURE);
        return defns;
    }

    /**
     * Fixed pair: CALORIES then CALORIE_RATE.
     */
    private static List<CruxDefnType> getCaloriesDataTypes() {
        List<CruxDefnType> defns = new ArrayList<>();

        defns.add(CruxDefnType.CALORIES);
        defns.add(CruxDefnType.CALORIE_RATE);

        return defns;
    }

    /**
     * The four flags each add entries at fixed points in one long list. With every flag false
     * there are 36 entries, ending with MECHANICAL_WORK_BIKE. hasMap alone adds 36 more, spread
     * across eight places, for 72. supportsTorque adds 5, supportsVi 1 and supportsPioniPower 3,
     * so with every flag true the list holds 81.
     */
    private static List<CruxDefnType> getPowerDataTypes(boolean hasMap,
                                                        boolean supportsTorque,
                                                        boolean supportsVi,
                                                        boolean supportsPioniPower) {
        List<CruxDefnType> defns = new ArrayList<>();

        // The two CMP entries and the nine rolling windows, each followed later by its MAX
        // counterpart, are always present and make up the first 20 entries in every case.
        defns.add(CruxDefnType.POWER_CMP_AVG);
        defns.add(CruxDefnType.POWER_CMP_LAP_AVG);
        defns.add(CruxDefnType.POWER_03S);
        defns.add(CruxDefnType.POWER_05S);
        defns.add(CruxDefnType.POWER_20S);
        defns.add(CruxDefnType.POWER_30S);
        defns.add(CruxDefnType.POWER_60S);
        defns.add(CruxDefnType.POWER_05M);
        defns.add(CruxDefnType.POWER_20M);
        defns.add(CruxDefnType.POWER_30M);
        defns.add(CruxDefnType.POWER_60M);
        defns.add(CruxDefnType.POWER_03S_MAX);
        defns.add(CruxDefnType.POWER_05S_MAX);
        defns.add(CruxDefnType.POWER_20S_MAX);
        defns.add(CruxDefnType.POWER_30S_MAX);
        defns.add(CruxDefnType.POWER_60S_MAX);
        defns.add(CruxDefnType.POWER_05M_MAX);
        defns.add(CruxDefnType.POWER_20M_MAX);
        defns.add(CruxDefnType.POWER_30M_MAX);
        defns.add(CruxDefnType.POWER_60M_MAX);

        defns.add(CruxDefnType.POWER_TO_WEIGHT);

        // From here, hasMap entries sit next to their base entries instead of being grouped at the
        // end, so index positions after this point depend on the flag.
        if (hasMap) {
            defns.add(CruxDefnType.POWER_TO_WEIGHT_AVG);
            defns.add(CruxDefnType.POWER_TO_WEIGHT_LAP_AVG);
            defns.add(CruxDefnType.POWER_TO_WEIGHT_LAST_LAP_AVG);
        }

        defns.add(CruxDefnType.POWER_AVG);
        defns.add(CruxDefnType.POWER_LAP_AVG);
        if (hasMap) {
            defns.add(CruxDefnType.POWER_LAST_LAP_AVG);
        }
        defns.add(CruxDefnType.POWER_MAX);
        defns.add(CruxDefnType.POWER_LAP_MAX);

        // Eight percent-of-FTP entries, the whole, average and lap values plus four rolling
        // windows, are all gated by hasMap alone.
        if (hasMap) {
            defns.add(CruxDefnType.POWER_BIKE_PERCENT_FTP);
            defns.add(CruxDefnType.POWER_BIKE_PERCENT_FTP_AVG);
            defns.add(CruxDefnType.POWER_BIKE_PERCENT_FTP_LAP);
            defns.add(CruxDefnType.POWER_BIKE_PERCENT_FTP_LAST_LAP);

            defns.add(CruxDefnType.POWER_BIKE_03S_PERCENT_FTP);
            defns.add(CruxDefnType.POWER_BIKE_05S_PERCENT_FTP);
            defns.add(CruxDefnType.POWER_BIKE_20S_PERCENT_FTP);
            defns.add(CruxDefnType.POWER_BIKE_30S_PERCENT_FTP);
        }

        defns.add(CruxDefnType.POWER_BIKE_TSS);
        defns.add(CruxDefnType.POWER_BIKE_NP);
        if (hasMap) {
            defns.add(CruxDefnType.POWER_BIKE_NP_LAP);
            defns.add(CruxDefnType.POWER_BIKE_NP_LAST_LAP );
        }
        // Power Bike
        defns.add(CruxDefnType.POWER_BIKE_IF);
        // POWER_BIKE_VI depends only on supportsVi and sits right after POWER_BIKE_IF when
        // present.
        if (supportsVi) {
            defns.add(CruxDefnType.POWER_BIKE_VI);
        }

        // Ten zone entries, the zone, its visual and eight TIZ_PWR buckets, appear together only
        // when hasMap is true.
        if (hasMap) {
            defns.add(CruxDefnType.POWER_ZONE);
            defns.add(CruxDefnType.POWER_TIZ_VISUAL);
            defns.add(CruxDefnType.TIZ_PWR1);
            defns.add(CruxDefnType.TIZ_PWR2);
            defns.add(CruxDefnType.TIZ_PWR3);
            defns.add(CruxDefnType.TIZ_PWR4);
            defns.add(CruxDefnType.TIZ_PWR5);
            defns.add(CruxDefnType.TIZ_PWR6);
            defns.add(CruxDefnType.TIZ_PWR7);
            defns.add(CruxDefnType.TIZ_PWR8);
        }


        defns.add(CruxDefnType.POWER_BIKE_LR_BALANCE);
        defns.add(CruxDefnType.POWER_BIKE_LR_BALANCE_AVG);
        defns.add(CruxDefnType.POWER_BIKE_LR_BALANCE_LAP_AVG);
        if (hasMap) {
            defns.add(CruxDefnType.POWER_BIKE_LR_BALANCE_LAST_LAP_AVG);
        }

        defns.add(CruxDefnType.POWER_BIKE_LR_BALANCE_03S);
        defns.add(CruxDefnType.POWER_BIKE_LR_BALANCE_05S);
        defns.add(CruxDefnType.POWER_BIKE_LR_BALANCE_20S);
        defns.add(CruxDefnType.POWER_BIKE_LR_BALANCE_30S);

        if (hasMap) {
            defns.add(CruxDefnType.POWER_BIKE_PEDAL_SMOOTHNESS);
            defns.add(CruxDefnType.POWER_BIKE_PEDAL_SMOOTHNESS_AVG);
            defns.add(CruxDefnType.POWER_BIKE_PEDAL_SMOOTHNESS_LAP_AVG);
            defns.add(CruxDefnType.POWER_BIKE_PEDAL_SMOOTHNESS_LAST_LAP_AVG);

            defns.add(CruxDefnType.POWER_BIKE_TORQUE_EFFECTIVENESS);
            defns.add(CruxDefnType.POWER_BIKE_TORQUE_EFFECTIVENESS_AVG);
            defns.add(CruxDefnType.POWER_BIKE_TORQUE_EFFECTIVENESS_LAP_AVG);
            defns.add(CruxDefnType.POWER_BIKE_TORQUE_EFFECTIVENESS_LAST_LAP_AVG);
        }

        defns.add(CruxDefnType.MECHANICAL_WORK_BIKE);

        // Torque entries are split around the hasMap averages. With supportsTorque false and
        // hasMap true, the three TORQUE_BIKE averages appear without the live or rolling torque
        // entries. With supportsTorque true and hasMap false, the five torque entries appear
        // without the averages.
        if (supportsTorque) {
            defns.add(CruxDefnType.TORQUE_BIKE);
        }
        if (hasMap) {
            defns.add(CruxDefnType.TORQUE_BIKE_AVG);
            defns.add(CruxDefnType.TORQUE_BIKE_LAP_AVG);
            defns.add(CruxDefnType.TORQUE_BIKE_LAST_LAP_AVG);
        }
        if (supportsTorque) {
            defns.add(CruxDefnType.TORQUE_BIKE_03S);
            defns.add(CruxDefnType.TORQUE_BIKE_05S);
            defns.add(CruxDefnType.TORQUE_BIKE_20S);
            defns.add(CruxDefnType.TORQUE_BIKE_30S);
        }

        // The three PIONEER_PM entries are always last when supportsPioniPower is true.
        if (supportsPioniPower) {
            defns.add(CruxDefnType.PIONEER_PM_EFFICIENCY);
            defns.add(CruxDefnType.PIONEER_PM_EFFICIENCY_AVG);
            defns.add(CruxDefnType.PIONEER_PM_EFFICIENCY_LAP_AVG);
        }
        return defns;
    }

    /**
     * The list is built in display order rather than numeric order; STRAVA (16), for instance,
     * sits between HEART_RATE and CALORIES. With every flag false it holds 14 categories. Each
     * true flag adds its own, and hasGearSelection adds two, so with every flag true there are 21.
     * Numbers 19 to 26 are never returned here.
     */
    public static List<Integer> getOrdered(boolean hasTarget,
                                           boolean hasGearSelection,
                                           boolean hasStrava,
                                           boolean hasTyrePressure,
                                           boolean hasLev,
                                           boolean isMultisport) {
        final List<Integer> rtnval = new ArrayList<>();

        rtnval.add(SPEED);
        rtnval.add(DISTANCE);
        rtnval.add(MAP);
        rtnval.add(TIME);

        rtnval.add(CLIMBING);

        rtnval.add(WEATHER);

        rtnval.add(CADENCE);
        rtnval.add(HEART_RATE);

        // Placed right after HEART_RATE when hasStrava is true, ahead of CALORIES and POWER.
        if (hasStrava) {
            rtnval.add(STRAVA);
        }

        rtnval.add(CALORIES);
        rtnval.add(POWER);

        if (hasTarget) {
            rtnval.add(TARGET);
        }

        rtnval.add(KICKR);

        if (hasGearSelection) {
            rtnval.add(GEAR_SELECTION);
        }
        // MUSCLE_OXYGEN is added under the same hasGearSelection flag as GEAR_SELECTION, so the
        // two always appear or are omitted together.
        if (hasGearSelection) {
            rtnval.add(MUSCLE_OXYGEN);
        }

        if (hasTyrePressure) {
            rtnval.add(TYRE_PRESSURE);
        }

        // BATTERY, WORKOUT and PLANNED_WORKOUTS are always present, after every earlier optional
        // category.
        rtnval.add(BATTERY);
        rtnval.add(WORKOUT);

        rtnval.add(PLANNED_WORKOUTS);
        // LEV and then MULTISPORT are appended last when their flags are set, so when both are
        // false PLANNED_WORKOUTS ends the list.
        if (hasLev) {
            rtnval.add(LEV);
        }
        if (isMultisport) {
            rtnval.add(MULTISPORT);
        }

        return rtnval;
    }

}
