/*
 * Builds a fixed table of per-type defaults, one profile per ActivityType key, and hands them out
 * through forType. The table is a static map filled on the first forType call and reused
 * afterwards, so every later lookup for a key returns the same shared instance. Each profile pairs
 * a code string and an ActivityType3 group with seven on/off flags, ten numeric values and an
 * AnnouncementFrequency. Several keys share a group, such as Walk, Hike and NordicWalk under
 * ActivityType3.Walk. A second set of getters exposes six of the numeric fields under threshold
 * names.
 */
package com.lanteza.meter;

import java.util.HashMap;
import java.util.Map;

/**
 * Default settings for each sport type.
 */

final class ActivityProfile {
    /**
     * Coarser grouping than the map key: for example both the DownhillSki and CrossCountrySki
     * profiles carry ActivityType3.Ski.
     */
    private final ActivityType3 activityType;

    /**
     * Every code passed in forType is "ActivityTypeCodeFor" followed by the ActivityType name.
     */
    private final String code;

    /**
     * Seven on/off flags, filled from the third to ninth constructor arguments in this order;
     * paceEnabled comes from the parameter named pace.
     */
    private final boolean speedEnabled;
    private final boolean distanceEnabled;
    private final boolean cadenceEnabled;
    private final boolean heartRateEnabled;
    private final boolean paceEnabled;
    private final boolean altitudeEnabled;
    private final boolean autoPauseEnabled;

    /**
     * Numeric defaults, filled from the tenth to nineteenth constructor arguments in this order;
     * basePace gets an AppUtils.convertPace result for Run, Walk, Hike, Swim and NordicWalk and an
     * AppUtils.convertSpeed result for every other entry.
     */
    private final double basePace;
    private final double minSpeed;
    /**
     * 120.00 for Run, Walk and Hike and 60 for every other entry.
     */
    private final double maxSpeed;
    private final double speedStep;
    private final double climbGain;
    /**
     * Every entry built in forType sets this to 400.0.
     */
    private final double lapDistance;
    private final double cadenceScale;
    private final double heartRateScale;
    private final double gradeScale;
    /**
     * Nonzero only for Run, CrossCountrySki and HorseRide (1.000) and for Walk, Hike and
     * NordicWalk (0.500); zero everywhere else.
     */
    private final double smoothing;
    /**
     * Distance5 for Car, Boat, Sail, Train, Motorcycle and HorseRide, Distance10 for Plane and
     * Distance1 for the rest.
     */
    private final AnnouncementFrequency distanceUnit;

    /**
     * Null until the first forType call fills it; keyed by the finer ActivityType, while each
     * profile stores the coarser ActivityType3.
     */
    private static Map<ActivityType, ActivityProfile> settingsByType = null;

    ActivityType3 getActivityType() {
        return this.activityType;
    }

    boolean isAltitudeEnabled() {
        return this.altitudeEnabled;
    }

    boolean isAutoPauseEnabled() {
        return this.autoPauseEnabled;
    }

    String getCode() {
        return this.code;
    }

    double getMaxSpeed() {
        return this.maxSpeed;
    }

    double getGradeScale() {
        return this.gradeScale;
    }

    double getBasePace() {
        return this.basePace;
    }

    double getSmoothing() {
        return this.smoothing;
    }

    double getLapDistance() {
        return this.lapDistance;
    }

    double getClimbGain() {
        return this.climbGain;
    }

    double getSpeedStep() {
        return this.speedStep;
    }

    double getMinSpeed() {
        return this.minSpeed;
    }

    boolean isSpeedEnabled() {
        return this.speedEnabled;
    }

    AnnouncementFrequency getDistanceUnit() {
        return this.distanceUnit;
    }

    double getHeartRateScale() {
        return this.heartRateScale;
    }

    double getCadenceScale() {
        return this.cadenceScale;
    }

    boolean isDistanceEnabled() {
        return this.distanceEnabled;
    }

    boolean isHeartRateEnabled() {
        return this.heartRateEnabled;
    }

    boolean isCadenceEnabled() {
        return this.cadenceEnabled;
    }

    boolean isPaceEnabled() {
        return this.paceEnabled;
    }

    // Default thresholds under the activityType column names, in the order insertDefaults binds them.

    double getRateTimeThreshold() {
        // Threshold names map onto the plain fields: this one returns speedStep, so Run gives
        // 25.00 and Train gives 200.00.
        return this.speedStep;
    }

    double getLongRateTimeThreshold() {
        // Returns minSpeed, for example 60.00 for Run and 8.00 for Car.
        return this.minSpeed;
    }

    double getStoppedTimeThreshold() {
        // Returns heartRateScale: 25.00 for Run against 12.00 for Walk, one of only two values
        // that tell those entries apart, the other being smoothing.
        return this.heartRateScale;
    }

    double getStoppedDistanceThreshold() {
        // Returns gradeScale, for example 15.00 for Run and 100.00 for Train and Plane.
        return this.gradeScale;
    }

    double getMaxABDistance() {
        // Returns smoothing, so it is 0 for every entry with a zero smoothing slot, such as Cycle
        // and Car.
        return this.smoothing;
    }

    double getMotionThreshold() {
        // Returns basePace, which for Run is AppUtils.convertPace(6.000) and for Car
        // AppUtils.convertSpeed(90.00).
        return this.basePace;
    }

    ActivityProfile(String code, ActivityType3 activityType, boolean speedEnabled, boolean distanceEnabled,
                    boolean cadenceEnabled, boolean heartRateEnabled, boolean pace, boolean altitudeEnabled,
                    boolean autoPauseEnabled, double basePace, double minSpeed, double maxSpeed, double speedStep,
                    double climbGain, double lapDistance, double cadenceScale, double heartRateScale, double gradeScale,
                    double smoothing, AnnouncementFrequency distanceUnit) {
        // Each argument is stored as given with no range checks; all fields are final, so a
        // profile keeps these values for its lifetime.
        this.code = code;
        this.activityType = activityType;
        this.speedEnabled = speedEnabled;
        this.distanceEnabled = distanceEnabled;
        this.cadenceEnabled = cadenceEnabled;
        this.heartRateEnabled = heartRateEnabled;
        this.paceEnabled = pace;
        this.altitudeEnabled = altitudeEnabled;
        this.autoPauseEnabled = autoPauseEnabled;
        this.basePace = basePace;
        this.minSpeed = minSpeed;
        this.maxSpeed = maxSpeed;
        this.speedStep = speedStep;
        this.climbGain = climbGain;
        this.lapDistance = lapDistance;
        this.cadenceScale = cadenceScale;
        this.heartRateScale = heartRateScale;
        this.gradeScale = gradeScale;
        this.smoothing = smoothing;
        this.distanceUnit = distanceUnit;
    }

    /**
     * Builds every profile on the first call and returns the one stored for the given type. A
     * ActivityType with no entry in the map, or a null argument, gives null, so callers must handle a
     * null result.
     */
    static ActivityProfile forType(ActivityType activityType) {
        // The map is built only on the first call; later calls go straight to the lookup.
        if (ActivityProfile.settingsByType == null) {
            ActivityProfile.settingsByType = new HashMap<>();
            // Run turns on distance, cadence, pace and auto-pause and leaves speed, heart rate and
            // altitude off; speedStep 25.00, climbGain 120.00, heartRateScale 25.00, smoothing
            // 1.000.
            ActivityProfile.settingsByType.put(ActivityType.Run, new ActivityProfile(
                    "ActivityTypeCodeForRun",
                    ActivityType3.Run,
                    false,
                    true,
                    true,
                    false,
                    true,
                    false,
                    true,
                    AppUtils.convertPace(6.000),
                    60.00,
                    120.00,
                    25.00,
                    120.00,
                    400.0,
                    30.00,
                    25.00,
                    15.00,
                    1.000,
                    AnnouncementFrequency.Distance1
            ));
            // Walk differs from Run only in heartRateScale 12.00 and smoothing 0.500; every other
            // argument is the same.
            ActivityProfile.settingsByType.put(ActivityType.Walk, new ActivityProfile(
                    "ActivityTypeCodeForWalk",
                    ActivityType3.Walk,
                    false,
                    true,
                    true,
                    false,
                    true,
                    false,
                    true,
                    AppUtils.convertPace(6.000),
                    60.00,
                    120.00,
                    25.00,
                    120.00,
                    400.0,
                    30.00,
                    12.00,
                    15.00,
                    0.500,
                    AnnouncementFrequency.Distance1
            ));
            // Hike repeats Walk's values exactly, including the ActivityType3.Walk group, and
            // differs only in its code string.
            ActivityProfile.settingsByType.put(ActivityType.Hike, new ActivityProfile(
                    "ActivityTypeCodeForHike",
                    ActivityType3.Walk,
                    false,
                    true,
                    true,
                    false,
                    true,
                    false,
                    true,
                    AppUtils.convertPace(6.000),
                    60.00,
                    120.00,
                    25.00,
                    120.00,
                    400.0,
                    30.00,
                    12.00,
                    15.00,
                    0.500,
                    AnnouncementFrequency.Distance1
            ));
            // Cycle turns on speed, distance, cadence, heart rate and altitude with pace and
            // auto-pause off; minSpeed 10.000, climbGain 30.000, gradeScale 50.000 and zero
            // smoothing.
            ActivityProfile.settingsByType.put(ActivityType.Cycle, new ActivityProfile(
                    "ActivityTypeCodeForCycle",
                    ActivityType3.Cycle,
                    true,
                    true,
                    true,
                    true,
                    false,
                    true,
                    false,
                    AppUtils.convertSpeed(40.000),
                    10.000,
                    60.000,
                    50.000,
                    30.000,
                    400.0,
                    20.000,
                    25.000,
                    50.000,
                    0,
                    AnnouncementFrequency.Distance1
            ));
            // Swim is the only entry outside the walking and running ones whose basePace uses
            // convertPace, here with 13.333; only distance and cadence are on, and minSpeed is
            // 30.000.
            ActivityProfile.settingsByType.put(ActivityType.Swim, new ActivityProfile(
                    "ActivityTypeCodeForSwim",
                    ActivityType3.Swim,
                    false,
                    true,
                    true,
                    false,
                    false,
                    false,
                    false,
                    AppUtils.convertPace(13.333),
                    30.000,
                    60.000,
                    50.000,
                    120.000,
                    400.0,
                    30.000,
                    12.000,
                    15.000,
                    0.000,
                    AnnouncementFrequency.Distance1
            ));
            // DownhillSki turns on speed, distance and cadence only, with climbGain 60.000,
            // gradeScale 15.000 and zero smoothing.
            ActivityProfile.settingsByType.put(ActivityType.DownhillSki, new ActivityProfile(
                    "ActivityTypeCodeForDownhillSki",
                    ActivityType3.Ski,
                    true,
                    true,
                    true,
                    false,
                    false,
                    false,
                    false,
                    AppUtils.convertSpeed(40.000),
                    30.000,
                    60.000,
                    50.000,
                    60.000,
                    400.0,
                    30.000,
                    25.000,
                    15.000,
                    0.000,
                    AnnouncementFrequency.Distance1
            ));
            // Skate shares DownhillSki's flags and numbers except basePace, built from
            // convertSpeed(24.00).
            ActivityProfile.settingsByType.put(ActivityType.Skate, new ActivityProfile(
                    "ActivityTypeCodeForSkate",
                    ActivityType3.Skate,
                    true,
                    true,
                    true,
                    false,
                    false,
                    false,
                    false,
                    AppUtils.convertSpeed(24.00),
                    30.000,
                    60.000,
                    50.000,
                    60.000,
                    400.0,
                    30.000,
                    25.000,
                    15.000,
                    0.000,
                    AnnouncementFrequency.Distance1
            ));
            // Row keeps the DownhillSki flags, takes basePace from convertSpeed(24.00) and sets
            // minSpeed equal to maxSpeed at 60.00, with climbGain 120.00 and heartRateScale 12.00.
            ActivityProfile.settingsByType.put(ActivityType.Row, new ActivityProfile(
                    "ActivityTypeCodeForRow",
                    ActivityType3.Row,
                    true,
                    true,
                    true,
                    false,
                    false,
                    false,
                    false,
                    AppUtils.convertSpeed(24.00),
                    60.00,
                    60.00,
                    50.00,
                    120.00,
                    400.0,
                    30.00,
                    12.00,
                    15.00,
                    0.00,
                    AnnouncementFrequency.Distance1
            ));
            // Wheelchair matches Row's numbers except heartRateScale 25.00; its flags turn on
            // speed and cadence and leave distance off.
            ActivityProfile.settingsByType.put(ActivityType.Wheelchair, new ActivityProfile(
                    "ActivityTypeCodeForWheelchair",
                    ActivityType3.Wheelchair,
                    true,
                    false,
                    true,
                    false,
                    false,
                    false,
                    false,
                    AppUtils.convertSpeed(24.00),
                    60.00,
                    60.00,
                    50.00,
                    120.00,
                    400.0,
                    30.00,
                    25.00,
                    15.00,
                    0.00,
                    AnnouncementFrequency.Distance1
            ));
            // Car turns on speed alone, announces at Distance5 and uses minSpeed 8.00, speedStep
            // 100.00, climbGain 15.00, heartRateScale 40.00 and gradeScale 75.00.
            ActivityProfile.settingsByType.put(ActivityType.Car, new ActivityProfile(
                    "ActivityTypeCodeForCar",
                    ActivityType3.Car,
                    true,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    AppUtils.convertSpeed(90.00),
                    8.00,
                    60.00,
                    100.00,
                    15.00,
                    400.0,
                    20.00,
                    40.00,
                    75.00,
                    0,
                    AnnouncementFrequency.Distance5
            ));
            // Boat turns on speed alone, with basePace from convertSpeed(48.00), minSpeed 30.00,
            // speedStep 50.00 and gradeScale 50.00.
            ActivityProfile.settingsByType.put(ActivityType.Boat, new ActivityProfile(
                    "ActivityTypeCodeForBoat",
                    ActivityType3.Boat,
                    true,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    AppUtils.convertSpeed(48.00),
                    30.00,
                    60.00,
                    50.00,
                    60.00,
                    400.0,
                    20.00,
                    40.00,
                    50.00,
                    0,
                    AnnouncementFrequency.Distance5
            ));
            // Sail copies Boat in every value except basePace, built from convertSpeed(32.00).
            ActivityProfile.settingsByType.put(ActivityType.Sail, new ActivityProfile(
                    "ActivityTypeCodeForSail",
                    ActivityType3.Sail,
                    true,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    AppUtils.convertSpeed(32.00),
                    30.00,
                    60.00,
                    50.00,
                    60.00,
                    400.0,
                    20.00,
                    40.00,
                    50.00,
                    0,
                    AnnouncementFrequency.Distance5
            ));
            // Train turns on speed alone; its speedStep 200.00 and gradeScale 100.00 are the
            // largest in the table and are shared only with Plane.
            ActivityProfile.settingsByType.put(ActivityType.Train, new ActivityProfile(
                    "ActivityTypeCodeForTrain",
                    ActivityType3.Train,
                    true,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    AppUtils.convertSpeed(240.000),
                    8.00,
                    60.00,
                    200.00,
                    15.00,
                    400.0,
                    20.00,
                    40.00,
                    100.00,
                    0,
                    AnnouncementFrequency.Distance5
            ));
            // Plane copies Train except for basePace, built from convertSpeed(480.00), and for the
            // only Distance10 announcement unit.
            ActivityProfile.settingsByType.put(ActivityType.Plane, new ActivityProfile(
                    "ActivityTypeCodeForPlane",
                    ActivityType3.Plane,
                    true,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    AppUtils.convertSpeed(480.00),
                    8.00,
                    60.00,
                    200.00,
                    15.00,
                    400.0,
                    20.00,
                    40.00,
                    100.00,
                    0,
                    AnnouncementFrequency.Distance10
            ));
            // Motorcycle repeats Car's arguments except for its code and ActivityType3 group.
            ActivityProfile.settingsByType.put(ActivityType.Motorcycle, new ActivityProfile(
                    "ActivityTypeCodeForMotorcycle",
                    ActivityType3.Motorcycle,
                    true,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    AppUtils.convertSpeed(90.00),
                    8.00,
                    60.00,
                    100.00,
                    15.00,
                    400.0,
                    20.00,
                    40.00,
                    75.00,
                    0,
                    AnnouncementFrequency.Distance5
            ));
            // MountainCycle keeps Cycle's flags but raises minSpeed to 20.000 and cadenceScale to
            // 30.000, and lowers heartRateScale to 12.000.
            ActivityProfile.settingsByType.put(ActivityType.MountainCycle, new ActivityProfile(
                    "ActivityTypeCodeForMountainCycle",
                    ActivityType3.Cycle,
                    true,
                    true,
                    true,
                    true,
                    false,
                    true,
                    false,
                    AppUtils.convertSpeed(40.000),
                    20.000,
                    60.000,
                    50.000,
                    30.000,
                    400.0,
                    30.000,
                    12.000,
                    50.000,
                    0.000,
                    AnnouncementFrequency.Distance1
            ));
            // CrossCountrySki matches DownhillSki except for smoothing 1.000.
            ActivityProfile.settingsByType.put(ActivityType.CrossCountrySki, new ActivityProfile(
                    "ActivityTypeCodeForCrossCountrySki",
                    ActivityType3.Ski,
                    true,
                    true,
                    true,
                    false,
                    false,
                    false,
                    false,
                    AppUtils.convertSpeed(40.000),
                    30.000,
                    60.000,
                    50.000,
                    60.000,
                    400.0,
                    30.000,
                    25.000,
                    15.000,
                    1.000,
                    AnnouncementFrequency.Distance1
            ));
            // NordicWalk keeps Walk's flags and basePace but sets maxSpeed to 60.000, equal to
            // minSpeed.
            ActivityProfile.settingsByType.put(ActivityType.NordicWalk, new ActivityProfile(
                    "ActivityTypeCodeForNordicWalk",
                    ActivityType3.Walk,
                    false,
                    true,
                    true,
                    false,
                    true,
                    false,
                    true,
                    AppUtils.convertPace(6.000),
                    60.000,
                    60.000,
                    25.000,
                    120.000,
                    400.0,
                    30.000,
                    12.000,
                    15.000,
                    0.500,
                    AnnouncementFrequency.Distance1
            ));
            // HorseRide turns on speed alone, announces at Distance5 and is one of three entries
            // with smoothing 1.000.
            ActivityProfile.settingsByType.put(ActivityType.HorseRide, new ActivityProfile(
                    "ActivityTypeCodeForHorseRide",
                    ActivityType3.HorseRide,
                    true,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    AppUtils.convertSpeed(40.000),
                    10.000,
                    60.000,
                    50.000,
                    30.000,
                    400.0,
                    20.000,
                    25.000,
                    50.000,
                    1.000,
                    AnnouncementFrequency.Distance5
            ));
            // Other turns on speed and cadence with distance off, and otherwise uses the HorseRide
            // numbers but with zero smoothing and Distance1.
            ActivityProfile.settingsByType.put(ActivityType.Other, new ActivityProfile(
                    "ActivityTypeCodeForOther",
                    ActivityType3.Other,
                    true,
                    false,
                    true,
                    false,
                    false,
                    false,
                    false,
                    AppUtils.convertSpeed(40.000),
                    10.000,
                    60.000,
                    50.000,
                    30.000,
                    400.0,
                    20.000,
                    25.000,
                    50.000,
                    0.000,
                    AnnouncementFrequency.Distance1
            ));
        }
        return ActivityProfile.settingsByType.get(activityType);
    }
}
