/*
 * Maps each kind of tracked data field to a unique integer code, a mini flag and a CruxDefn that
 * is built on first use. The CruxDefn names which CruxDataType is read and how it is aggregated.
 * While the class loads, a static block fills a SparseArray from code to constant and throws
 * AssertionError on any repeated code, so fromCode can turn a code back into its constant.
 * getCruxDefn is the way in for definitions: the first request for a constant calls
 * createCruxDefn, whose switch picks a CruxDefn factory and a period or aggregation kind. That
 * result is stored in an EnumMap that later calls reuse. The code and mini values are fixed in
 * each declaration and exposed through getCode and isMini.
 */
package com.ralrevio.crux.track;

import android.util.SparseArray;

import java.util.EnumMap;

import app.logging.Logger;

/**
 * Crux defn types.
 * <p>
 * All codes must be unique.
 */
public enum CruxDefnType {

    // Bike

    TORQUE_BIKE(179, false),
    /**
     * Each entry's first argument is its code and the second its mini flag. Declaration order
     * fixes the ordinal, the VALUES order and the EnumMap order, but fromCode and getCode use only
     * the code. Reordering entries therefore leaves codes unchanged, while changing a code changes
     * what fromCode returns for that number.
     */
    TORQUE_BIKE_AVG(265, false),
    TORQUE_BIKE_LAP_AVG(266, false),
    TORQUE_BIKE_LAST_LAP_AVG(267, false),

    /**
     * POWER_KICKR is defined as a live POWER reading with the SESSION_AVG compare type. It shares
     * one case with POWER_CMP_AVG in createCruxDefn, so both get the same kind of definition.
     */
    POWER_KICKR(177, false),

    /**
     * SPEED is one of the entries declared with mini true. isMini returns this flag unchanged, and
     * createCruxDefn never reads it, so it has no effect on the definition built.
     */
    SPEED(201, true),

    SPEED_CMP_LAP_AVG(155, false), // SPEED - comparative to lap avg

    SPEED_CMP_AVG(158, false), // SPEED - comparative to session avg

    /**
     * Codes are neither contiguous nor ordered: SPEED_LAP_AVG takes 1 right after SPEED at 201.
     * The lap, session and last-lap speed averages are built from DISTANCE with ACCUM_OVER_TIME,
     * not from SPEED samples, while the two maxima read SPEED directly.
     */
    SPEED_LAP_AVG(1, true),
    SPEED_AVG(2, true),
    SPEED_LAST_LAP_AVG(3, true),

    /**
     * Uses the same DISTANCE and ACCUM_OVER_TIME aggregation as the other speed averages but over
     * the HIGHEST_LAP period, and unlike them it is declared with mini false.
     */
    SPEED_BEST_AVG(4, false),
    SPEED_MAX(5, true),
    SPEED_LAP_MAX(6, true),

    // Gap

    GAP(311, false),
    /**
     * GAP itself is taken as the LAST GAP value over the session rather than through instant. Its
     * three averages use AVG over the session, the current lap and the last lap.
     */
    GAP_AVG(312, false),
    GAP_LAP_AVG(313, false),
    GAP_LAST_LAP_AVG(314, false),

    // Distance
    DISTANCE(10, true),
    /**
     * Lap distance accumulates DISTANCE over the current lap with ACCUM, whereas session distance
     * goes through accumOverSession and last-lap distance through overPeriod with LAST_LAP.
     */
    DISTANCE_LAP(11, true),
    /**
     * Code 254 sits far from its neighbours 10 and 11. When adding an entry, check the new code
     * against the whole list, because a repeat only shows up as a failure when the class loads.
     */
    DISTANCE_LAST_LAP(254, true),

    /**
     * Both route distances are instant readings of the data types with the same names, with no
     * aggregation over any period.
     */
    ROUTE_DISTANCE_REMAINING(20, false),
    ROUTE_DISTANCE_NEXT_COURSE_POINT(21, false),

    // GPS
    LAT(291, false),
    LON(292, false),
    /**
     * Heading and horizontal accuracy, like LAT and LON, are instant readings of the matching data
     * types.
     */
    HEADING_GPS(24, false),
    HOR_ACC_GPS(25, false),

    // Time

    TIME(30, true),

    /**
     * Total and paused durations each accumulate their own data type through accumOverSession,
     * whereas active duration is handed the predefined CruxDefn.DURATION_ACTIVE.
     */
    DURATION_TOTAL(31, true),
    DURATION_ACTIVE(32, true),
    DURATION_PAUSED(33, true),
    DURATION_ACTIVE_LAP(34, true),
    DURATION_ACTIVE_LAST(35, true),

    /**
     * Built with activeTime over the LOWEST_LAP period. DURATION_ACTIVE_LAST uses activeTime with
     * LAST_LAP, and DURATION_ACTIVE_LAP uses activeTimeLap with no period argument.
     */
    DURATION_ACTIVE_BEST(36, false),

    SEGMENT_DURATION_ACTIVE(238, false), // Active time when on segment
    /**
     * The segment entries are instant readings of the data types with the same names; none of them
     * is aggregated over a lap or a session.
     */
    SEGMENT_AHEAD_BEHIND_TIME(239, false),
    SEGMENT_DURATION_TARGET(240, false),
    SEGMENT_DISTANCE_REMAINING(241, false), // Distance remaining in active
                                            // segment
    SEGMENT_DURATION_ESTIMATED(242, false), // Active estimated segment time

    // Altitude & Elevation

    ASCENT(40, false),
    DESCENT(41, false),
    /**
     * Ascent and descent each come in three forms: accumOverSession for the session, overLap with
     * ACCUM for the current lap, and overPeriod with ACCUM and LAST_LAP for the last lap.
     */
    ASCENT_LAP(42, false),
    DESCENT_LAP(43, false),
    ASCENT_LAST_LAP(255, false),
    DESCENT_LAST_LAP(256, false),

    GRADE(44, false),
    /**
     * The grade averages use AVG over the session, the lap and the last lap, while GRADE itself is
     * an instant reading.
     */
    GRADE_AVG(257, false),
    GRADE_LAP_AVG(258, false),
    GRADE_LAST_LAP_AVG(259, false),

    ELEVATION(45, false),
    ELEVATION_MAX(46, false),
    /**
     * Minimum elevation uses overPeriod with MIN and CURRENT_SESSION, whereas ELEVATION_MAX uses
     * maxSession. Both span the session but are built by different factories.
     */
    ELEVATION_MIN(237, false),

    /**
     * The instant VERT_SPEED definition is also what createCruxDefn returns, after logging, for a
     * constant that reaches the end of its switch.
     */
    VERT_SPEED(47, false),

    // Temperature

    TEMPERATURE(50, false),
    /**
     * Temperature maximum uses maxSession, minimum uses overSession with MIN, and average uses
     * overSession with AVG.
     */
    TEMPERATURE_MAX(51, false),
    TEMPERATURE_MIN(52, false),
    TEMPERATURE_AVG(53, false),

    // Cadence

    CADENCE(60, true),
    /**
     * The cadence averages come from REVS with ACCUM_OVER_TIME, not from CADENCE samples. The
     * cadence maxima read CADENCE directly through maxSession or overLap with MAX.
     */
    CADENCE_AVG(61, true),
    CADENCE_LAP_AVG(62, true),
    /**
     * Declared with mini false, unlike the other cadence entries, although its definition follows
     * the same REVS pattern over LAST_LAP.
     */
    CADENCE_LAST_LAP_AVG(269, false),
    CADENCE_MAX(63, true),
    CADENCE_LAP_MAX(64, true),

    // Heartrate

    HEARTRATE(70, true),
    /**
     * The heart rate averages come from HEART_BEATS with ACCUM_OVER_TIME. The maxima come from
     * HEARTRATE through maxSession, overLap with MAX, or overPeriod with MAX and LAST_LAP.
     */
    HEARTRATE_AVG(71, true),
    HEARTRATE_LAP_AVG(72, true),
    HEARTRATE_LAST_LAP_AVG(268, true),
    HEARTRATE_MAX(73, true),
    HEARTRATE_LAP_MAX(74, true),
    HEARTRATE_LAST_LAP_MAX(342, true),

    /**
     * Percentage and zone are each taken as the LAST value of their data type over the session,
     * not as an instant reading.
     */
    HEARTRATE_PERC(76, false),
    HEARTRATE_ZONE(75, false),
    /**
     * It gets exactly the definition HEARTRATE_ZONE gets, but through its own separate case, so
     * editing one case does not change the other.
     */
    HEARTRATE_TIZ_VISUAL(243, false), // HeartrateZone for use by TIZ visual
                                      // functions

    TIZ_HR1(77, false), // Heartrate zone 1
    /**
     * Each heart rate zone accumulates its own TIZ_HR data type over the session, one case per
     * zone. The power zones follow the same pattern with TIZ_PWR1 to TIZ_PWR8.
     */
    TIZ_HR2(78, false), // Heartrate zone 2
    TIZ_HR3(79, false), // Heartrate zone 3
    TIZ_HR4(80, false), // Heartrate zone 4
    TIZ_HR5(81, false), // Heartrate zone 5

    // Energy

    CALORIES(90, true),
    /**
     * Accumulates CALORIES with accumOverWorkout, whereas CALORIES uses accumOverSession on the
     * same data type.
     */
    CALORIES_WORKOUT(377, true), // (multi leg workout)
    CALORIE_RATE(92, false),

    /**
     * Accumulates WORK_BIKE over the session, and unlike the other accumOverSession entries it
     * passes an extra integer argument, 28, to the factory.
     */
    MECHANICAL_WORK_BIKE(91, false),

    // Power

    POWER_CMP_LAP_AVG(156, false), // POWER - comparative to lap avg

    POWER_CMP_AVG(157, false), // POWER - comparative to session avg

    /**
     * Power-to-weight follows the usual four forms: instant, AVG over the session, AVG over the
     * lap, and AVG over LAST_LAP.
     */
    POWER_TO_WEIGHT(101, false),
    POWER_TO_WEIGHT_AVG(262, false),
    POWER_TO_WEIGHT_LAP_AVG(263, false),
    POWER_TO_WEIGHT_LAST_LAP_AVG(264, false),

    /**
     * The lap and last-lap averages accumulate WORK_BIKE with ACCUM_OVER_TIME, while both maxima
     * read POWER_BIKE. The session average is the predefined CruxDefn.POWER_BIKE_AVG.
     */
    POWER_AVG(102, false),
    POWER_LAP_AVG(103, false),
    POWER_LAST_LAP_AVG(260, false),
    POWER_MAX(104, false),
    POWER_LAP_MAX(105, false),

    /**
     * TSS and VI, like IF and the NP entries, take the LAST value of their data type, over the
     * session or the relevant lap.
     */
    POWER_BIKE_TSS(106, false),
    POWER_BIKE_VI(310, false),

    POWER_BIKE_NP(107, false),
    POWER_BIKE_NP_LAP(272, false),
    POWER_BIKE_NP_LAST_LAP(281, false),

    POWER_BIKE_IF(108, false),

    /**
     * Balance has an instant reading and three AVG forms. The 03S to 30S window entries that
     * follow use lastInSession on their own window data types.
     */
    POWER_BIKE_LR_BALANCE(109, false),
    POWER_BIKE_LR_BALANCE_AVG(110, false),
    POWER_BIKE_LR_BALANCE_LAP_AVG(111, false),
    POWER_BIKE_LR_BALANCE_LAST_LAP_AVG(261, false),

    POWER_BIKE_LR_BALANCE_03S(112, false),
    POWER_BIKE_LR_BALANCE_05S(181, false),
    POWER_BIKE_LR_BALANCE_20S(159, false),
    POWER_BIKE_LR_BALANCE_30S(160, false),

    /**
     * All four pedal smoothness entries read the COMBINED pedal smoothness data type.
     */
    POWER_BIKE_PEDAL_SMOOTHNESS(282, false),
    POWER_BIKE_PEDAL_SMOOTHNESS_AVG(283, false),
    POWER_BIKE_PEDAL_SMOOTHNESS_LAP_AVG(284, false),
    POWER_BIKE_PEDAL_SMOOTHNESS_LAST_LAP_AVG(285, false),

    /**
     * All four torque effectiveness entries read the LEFT torque effectiveness data type.
     */
    POWER_BIKE_TORQUE_EFFECTIVENESS(286, false),
    POWER_BIKE_TORQUE_EFFECTIVENESS_AVG(287, false),
    POWER_BIKE_TORQUE_EFFECTIVENESS_LAP_AVG(288, false),
    POWER_BIKE_TORQUE_EFFECTIVENESS_LAST_LAP_AVG(289, false),

    /**
     * The base percent-of-FTP entry uses lastInSession, not instant. Its AVG, LAP and LAST_LAP
     * forms average the same data type over the session, the current lap and the last lap.
     */
    POWER_BIKE_PERCENT_FTP(273, false),
    POWER_BIKE_PERCENT_FTP_AVG(274, false),
    POWER_BIKE_PERCENT_FTP_LAP(275, false),
    POWER_BIKE_PERCENT_FTP_LAST_LAP(276, false),

    /**
     * Each windowed percent-of-FTP entry uses lastInSession on the data type for its window.
     */
    POWER_BIKE_03S_PERCENT_FTP(277, false),
    POWER_BIKE_05S_PERCENT_FTP(278, false),
    POWER_BIKE_20S_PERCENT_FTP(279, false),
    POWER_BIKE_30S_PERCENT_FTP(280, false),

    /**
     * The power zone is the LAST PWR_ZONE value over the session, which is also the definition
     * POWER_TIZ_VISUAL gets from its own case.
     */
    POWER_ZONE(244, false),
    POWER_TIZ_VISUAL(245, false), // Power Zone for use by TIZ visual functions

    TIZ_PWR1(246, false),
    TIZ_PWR2(247, false),
    TIZ_PWR3(248, false),
    TIZ_PWR4(249, false),
    TIZ_PWR5(250, false),
    TIZ_PWR6(251, false),
    TIZ_PWR7(252, false),
    TIZ_PWR8(253, false),

    /**
     * The torque window entries are instant readings, whereas the power window entries that follow
     * use lastInSession.
     */
    TORQUE_BIKE_03S(182, false),
    TORQUE_BIKE_05S(183, false),
    TORQUE_BIKE_20S(184, false),
    TORQUE_BIKE_30S(185, false),

    /**
     * Each power window is the last value of its window data type in the session. POWER_03S has
     * code 180, out of the 161 to 168 run the other windows use.
     */
    POWER_03S(180, false),
    POWER_05S(161, false),
    POWER_20S(162, false),
    POWER_30S(163, false),
    POWER_60S(164, false),

    POWER_05M(165, false),
    POWER_20M(166, false),
    POWER_30M(167, false),
    POWER_60M(168, false),

    /**
     * Each maximum applies maxSession to the matching window data type, so POWER_20S_MAX is the
     * highest POWER_20S value seen in the session.
     */
    POWER_03S_MAX(186, false),
    POWER_05S_MAX(169, false),
    POWER_20S_MAX(170, false),
    POWER_30S_MAX(171, false),
    POWER_60S_MAX(172, false),

    POWER_05M_MAX(173, false),
    POWER_20M_MAX(174, false),
    POWER_30M_MAX(175, false),
    POWER_60M_MAX(176, false),

    // KICKR

    KICKR_ERG(120, false), // KICKR Specific
    KICKR_LVL(121, false), // KICKR Specific
    KICKR_RES(122, false), // KICKR Specific

    /**
     * The route targets, like the three KICKR entries, are instant readings of the data types with
     * the same names.
     */
    ROUTE_TARGET_POWER(270, false),
    ROUTE_TARGET_SPEED(271, false),

    // Battery

    BATTERY_LOCAL(130, false),
    BATTERY_REMOTE(131, false),

    /**
     * All eight gear entries share one case and so get the same definition, an instant
     * GEAR_INDEX_FRONT reading. Within this enum they differ only in their codes and the constants
     * themselves.
     */
    GEAR_SELECTION_NUMBER(210, false),
    GEAR_SELECTION_NUMBER_VISUAL(216, false),
    GEAR_SELECTION_NUMBER_WITH_TOTAL(211, false),

    GEAR_SELECTION_NUMBER_FRONT(212, false),
    GEAR_SELECTION_NUMBER_FRONT_WITH_TOTAL(213, false),

    GEAR_SELECTION_NUMBER_REAR(214, false),
    GEAR_SELECTION_NUMBER_REAR_WITH_TOTAL(215, false),

    GEAR_SELECTION_RATIO_NUMBER_OF_TEETH(217, false),

    // Muscle Oxygen

    MUSCLE_OXYGEN_TOTAL_CONCENTRATION(187, false),
    /**
     * In the muscle oxygen groups, session MIN and MAX use overSession rather than maxSession.
     * Each statistic has a lap counterpart built with overLap, and the live value is read from the
     * HEMOGLOBIN data types.
     */
    MUSCLE_OXYGEN_TOTAL_CONCENTRATION_AVG(188, false),
    MUSCLE_OXYGEN_TOTAL_CONCENTRATION_LAP_AVG(189, false),
    MUSCLE_OXYGEN_TOTAL_CONCENTRATION_MIN(190, false),
    MUSCLE_OXYGEN_TOTAL_CONCENTRATION_LAP_MIN(191, false),
    MUSCLE_OXYGEN_TOTAL_CONCENTRATION_MAX(192, false),
    MUSCLE_OXYGEN_TOTAL_CONCENTRATION_LAP_MAX(193, false),

    MUSCLE_OXYGEN_SATURATED_PERCENT(194, false),
    MUSCLE_OXYGEN_SATURATED_PERCENT_AVG(195, false),
    MUSCLE_OXYGEN_SATURATED_PERCENT_LAP_AVG(196, false),
    MUSCLE_OXYGEN_SATURATED_PERCENT_MIN(197, false),
    MUSCLE_OXYGEN_SATURATED_PERCENT_LAP_MIN(198, false),
    MUSCLE_OXYGEN_SATURATED_PERCENT_MAX(199, false),
    MUSCLE_OXYGEN_SATURATED_PERCENT_LAP_MAX(200, false),

    // Lap

    LAP_NUMBER(154, false),

    // Session info

    START_TIME(141, false),

    // Plan / Workout

    WORKOUT_TYPE(293, false),
    /**
     * The plan targets read the HI data type of each target. The remaining-duration and
     * interval-count entries are instant readings too.
     */
    PLAN_TARGET_POWER(294, false),
    PLAN_TARGET_CADENCE(295, false),
    PLAN_TARGET_HEARTRATE(296, false),
    PLAN_INTERVAL_REMAINING(297, false),
    PLAN_WORKOUT_REMAINING(298, false),
    PLAN_INTERVAL_COUNT(299, false),

    // Swim

    SWIM_STROKE_RATE(300, false),
    /**
     * Stroke and pool-length counts accumulate with ACCUM over the session, over the lap for the
     * set, and over LAST_LAP for the last set.
     */
    SWIM_STROKES(301, false),
    SWIM_STROKES_SET(302, false),
    SWIM_STROKES_LAST_SET(303, false),
    SWIM_POOL_LENGTHS(304, false),
    SWIM_POOL_LENGTHS_SET(305, false),
    SWIM_POOL_LENGTHS_LAST_SET(306, false),

    // Other

    TYRE_PRESSURE(316, false),
    /**
     * Relative effort is the LAST value over the session, while the efficiency entries are an
     * instant reading, a session AVG and a lap AVG.
     */
    RELATIVE_EFFORT(317, false),
    PIONEER_PM_EFFICIENCY(318, false),
    PIONEER_PM_EFFICIENCY_AVG(319, false),
    PIONEER_PM_EFFICIENCY_LAP_AVG(320, false),
    GLUCOSE(321, false),

    /**
     * Every SWOLF entry uses SWIM_STROKES with ACCUM_PLUS_TIME. The five differ only in period:
     * session, lap, LAST_LAP, CURRENT_LENGTH and LAST_LENGTH.
     */
    SWOLF(322, false),
    SWOLF_SET(323, false),
    SWOLF_LAST_SET(324, false),
    SWOLF_LENGTH(325, false),
    SWOLF_LAST_LENGTH(326, false),

    /**
     * Length activity is the LAST value over CURRENT_LENGTH. The length durations and stroke
     * counts accumulate DURATION_ACTIVE or SWIM_STROKES over CURRENT_LENGTH or LAST_LENGTH.
     */
    LENGTH_IS_ACTIVE(327, false),
    DURATION_ACTIVE_LENGTH(328, false),
    DURATION_ACTIVE_LAST_LENGTH(329, false),
    SWIM_STROKES_LENGTH(330, false),
    SWIM_STROKES_LAST_LENGTH(331, false),
    /**
     * Stroke-rate averages accumulate SWIM_STROKES with ACCUM_OVER_TIME over the session, the lap
     * or LAST_LAP, while SWIM_STROKE_RATE itself is instant.
     */
    SWIM_STROKE_RATE_AVG(332, false),
    SWIM_STROKE_RATE_SET_AVG(333, false),
    SWIM_STROKE_RATE_LAST_SET_AVG(334, false),

    /**
     * The set entries reuse lap definitions: DURATION_SET shares a case with DURATION_ACTIVE_LAP,
     * DISTANCE_SET with DISTANCE_LAP, and SET_NUMBER with LAP_NUMBER.
     */
    DURATION_SET(335, false),
    DISTANCE_SET(336, false),
    SET_NUMBER(337, false),

    /**
     * The set heart rate entries share cases with the lap ones: current set with current lap, and
     * last set with LAST_LAP.
     */
    HEARTRATE_SET_AVG(338, false),
    HEARTRATE_LAST_SET_AVG(339, false),
    HEARTRATE_SET_MAX(340, false),
    HEARTRATE_LAST_SET_MAX(341, false),

    TRAVEL_ASSIST_LEVEL(367, false),
    /**
     * Travel assist, range and battery percentage are instant readings of LEV data types;
     * REMAINING_RANGE reads LEV_REMAINING_RANGE_M.
     */
    REMAINING_RANGE(368, false),
    LEV_BATTERY_PERC(369, false),

    DURATION_ACTIVE_WORKOUT(371, false), // Total for multi leg workout
    DURATION_TOTAL_WORKOUT(379, false), // Total for multi leg workout
    /**
     * This entry and the two transition entries are built with the same call as
     * DURATION_ACTIVE_WORKOUT, overWorkout with DURATION_TOTAL and ACCUM. DURATION_TOTAL_WORKOUT
     * uses accumOverWorkout instead.
     */
    DURATION_ACTIVE_LAST_LEG(374, false),
    DURATION_ACTIVE_LATEST_TRANSITION(375, false),
    DURATION_ACTIVE_PREVIOUS_TRANSITION(376, false),
    BATTERY_WATCH(378, false),
    /**
     * New constants go before this semicolon, with a code no other entry uses and a matching case
     * in createCruxDefn.
     */
    ;

    /**
     * Holds one values() array, in declaration order, for the static block to walk. Each values()
     * call allocates a new array, whereas this field is created once.
     */
    public static final CruxDefnType[] VALUES = values();
    /**
     * Cache of built definitions keyed by constant, filled lazily by getCruxDefn. Keys are enum
     * constants, so EnumMap indexes them by ordinal.
     */
    private static final EnumMap<CruxDefnType, CruxDefn> DEFNS = new EnumMap<>(CruxDefnType.class);
    /**
     * Maps each code to its constant without boxing the int key. get returns null for a code that
     * no entry declares.
     */
    private static SparseArray<CruxDefnType> CODE_LOOKUP = new SparseArray<>();

    static {
        // Runs once during class initialization, after all constants and VALUES exist, so every
        // code is checked. For example, SPEED registers 201; a later entry also declaring 201
        // would find indexOfKey(201) at 0 or above and throw "Non unique code 201".
        for (CruxDefnType cruxDefnType : VALUES) {
            if (CODE_LOOKUP.indexOfKey(cruxDefnType.code) < 0) {
                CODE_LOOKUP.put(cruxDefnType.code, cruxDefnType);
            } else {
                // An Error thrown from a static initializer leaves the class unusable, so a
                // duplicate code stops all use of this enum instead of letting put replace the
                // earlier mapping.
                throw new AssertionError("Non unique code " + cruxDefnType.code);
            }
        }
    }

    /**
     * Looks the code up in CODE_LOOKUP: fromCode(201) gives SPEED and fromCode(1) gives
     * SPEED_LAP_AVG. A code with no entry gives null, so callers must handle that case.
     */
    public static CruxDefnType fromCode(int code) {
        return CODE_LOOKUP.get(code);
    }

    /**
     * Unique per constant, as the static block enforces; this is the number fromCode resolves.
     */
    private final int code;
    /**
     * Flag set per constant and returned by isMini; nothing in this enum uses it.
     */
    private final boolean mini;

    private CruxDefnType(int code) {
        this.code = code;
        this.mini = false;
    }

    private CruxDefnType(int code, boolean mini) {
        this.code = code;
        this.mini = mini;
    }

    /**
     * Builds this constant's definition by switching on itself, and is reached only through
     * getCruxDefn, which caches the result. A constant without a case still compiles, because a
     * switch over an enum need not cover every constant, and it falls through to the logged
     * fallback at the end.
     */
    private CruxDefn createCruxDefn() {
        switch (this) {

        // #####################
        // # Utility Functions #
        // #####################

        case GEAR_SELECTION_NUMBER:
        case GEAR_SELECTION_NUMBER_WITH_TOTAL:
        case GEAR_SELECTION_NUMBER_FRONT:
        case GEAR_SELECTION_NUMBER_FRONT_WITH_TOTAL:
        case GEAR_SELECTION_NUMBER_REAR:
        case GEAR_SELECTION_NUMBER_REAR_WITH_TOTAL:
        case GEAR_SELECTION_NUMBER_VISUAL:
        case GEAR_SELECTION_RATIO_NUMBER_OF_TEETH:
            return CruxDefn.instant(CruxDataType.GEAR_INDEX_FRONT);

        // ##########
        // # Torque #
        // ##########

        case TORQUE_BIKE:
            return CruxDefn.instant(CruxDataType.TORQUE_BIKE);

        case TORQUE_BIKE_AVG:
            // The torque entries show the pattern used throughout: instant for the live value,
            // overSession for the whole session, overLap for the current lap, and overPeriod with
            // LAST_LAP for the previous lap.
            return CruxDefn.overSession(CruxDataType.TORQUE_BIKE, CruxAvgType.AVG);

        case TORQUE_BIKE_LAP_AVG:
            return CruxDefn.overLap(CruxDataType.TORQUE_BIKE, CruxAvgType.AVG);

        case TORQUE_BIKE_LAST_LAP_AVG:
            return CruxDefn.overPeriod(CruxDataType.TORQUE_BIKE, CruxAvgType.AVG, CruxPeriodDefn.LAST_LAP);

        // ###########
        // # Battery #
        // ###########

        case BATTERY_LOCAL:
            return CruxDefn.instant(CruxDataType.BATTERY_LOCAL);

        case BATTERY_REMOTE:
            return CruxDefn.instant(CruxDataType.BATTERY_REMOTE);

        // ############
        // # Cadence #
        // ############

        case CADENCE:
            return CruxDefn.instant(CruxDataType.CADENCE);

        case CADENCE_LAP_AVG:
            return CruxDefn.overLap(CruxDataType.REVS, CruxAvgType.ACCUM_OVER_TIME);

        case CADENCE_LAST_LAP_AVG:
            return CruxDefn.overPeriod(CruxDataType.REVS, CruxAvgType.ACCUM_OVER_TIME, CruxPeriodDefn.LAST_LAP);

        case CADENCE_LAP_MAX:
            return CruxDefn.overLap(CruxDataType.CADENCE, CruxAvgType.MAX);

        case CADENCE_AVG:
            return CruxDefn.overSession(CruxDataType.REVS, CruxAvgType.ACCUM_OVER_TIME);

        case CADENCE_MAX:
            return CruxDefn.maxSession(CruxDataType.CADENCE);

        // ############
        // # Calories #
        // ############

        case CALORIES:
            return CruxDefn.accumOverSession(CruxDataType.CALORIES);

        case CALORIES_WORKOUT:
            return CruxDefn.accumOverWorkout(CruxDataType.CALORIES);

        case CALORIE_RATE:
            return CruxDefn.instant(CruxDataType.CALORIE_RATE);

        case MECHANICAL_WORK_BIKE:
            return CruxDefn.accumOverSession(CruxDataType.WORK_BIKE, 28);

        // ########################
        // # Altitude & Elevation #
        // ########################

        case ASCENT_LAP:
            return CruxDefn.overLap(CruxDataType.ASCENT, CruxAvgType.ACCUM);

        case DESCENT_LAP:
            return CruxDefn.overLap(CruxDataType.DESCENT, CruxAvgType.ACCUM);

        case ASCENT_LAST_LAP:
            return CruxDefn.overPeriod(CruxDataType.ASCENT, CruxAvgType.ACCUM, CruxPeriodDefn.LAST_LAP);

        case DESCENT_LAST_LAP:
            return CruxDefn.overPeriod(CruxDataType.DESCENT, CruxAvgType.ACCUM, CruxPeriodDefn.LAST_LAP);

        case ASCENT:
            return CruxDefn.accumOverSession(CruxDataType.ASCENT);

        case DESCENT:
            return CruxDefn.accumOverSession(CruxDataType.DESCENT);

        // ############
        // # Distance #
        // ############

        case DISTANCE_LAST_LAP:
            return CruxDefn.overPeriod(CruxDataType.DISTANCE, CruxAvgType.ACCUM, CruxPeriodDefn.LAST_LAP);

        case DISTANCE_SET:
        case DISTANCE_LAP:
            return CruxDefn.overLap(CruxDataType.DISTANCE, CruxAvgType.ACCUM);

        case DISTANCE:
            return CruxDefn.accumOverSession(CruxDataType.DISTANCE);

        case ELEVATION:
            return CruxDefn.instant(CruxDataType.ELEVATION);

        case ELEVATION_MAX:
            return CruxDefn.maxSession(CruxDataType.ELEVATION);

        case ELEVATION_MIN:
            return CruxDefn.overPeriod(CruxDataType.ELEVATION, CruxAvgType.MIN, CruxPeriodDefn.CURRENT_SESSION);

        case GRADE:
            return CruxDefn.instant(CruxDataType.GRADE);

        case GRADE_AVG:
            return CruxDefn.overSession(CruxDataType.GRADE, CruxAvgType.AVG);

        case GRADE_LAP_AVG:
            return CruxDefn.overLap(CruxDataType.GRADE, CruxAvgType.AVG);

        case GRADE_LAST_LAP_AVG:
            return CruxDefn.overPeriod(CruxDataType.GRADE, CruxAvgType.AVG, CruxPeriodDefn.LAST_LAP);

        // ###############
        // # Heart Rate #
        // ###############

        case HEARTRATE:
            return CruxDefn.instant(CruxDataType.HEARTRATE);

        case HEARTRATE_AVG:
            return CruxDefn.overSession(CruxDataType.HEART_BEATS, CruxAvgType.ACCUM_OVER_TIME);

        case HEARTRATE_SET_AVG:
        case HEARTRATE_LAP_AVG:
            return CruxDefn.overLap(CruxDataType.HEART_BEATS, CruxAvgType.ACCUM_OVER_TIME);

        case HEARTRATE_LAST_SET_AVG:
        case HEARTRATE_LAST_LAP_AVG:
            return CruxDefn.overPeriod(CruxDataType.HEART_BEATS, CruxAvgType.ACCUM_OVER_TIME, CruxPeriodDefn.LAST_LAP);

        case HEARTRATE_MAX:
            return CruxDefn.maxSession(CruxDataType.HEARTRATE);

        case HEARTRATE_SET_MAX:
        case HEARTRATE_LAP_MAX:
            return CruxDefn.overLap(CruxDataType.HEARTRATE, CruxAvgType.MAX);

        case HEARTRATE_LAST_SET_MAX:
        case HEARTRATE_LAST_LAP_MAX:
            return CruxDefn.overPeriod(CruxDataType.HEARTRATE, CruxAvgType.MAX, CruxPeriodDefn.LAST_LAP);

        case HEARTRATE_PERC:
            return CruxDefn.overSession(CruxDataType.HEARTRATE_PERC, CruxAvgType.LAST);

        case TIZ_HR1:
            return CruxDefn.accumOverSession(CruxDataType.TIZ_HR1);

        case TIZ_HR2:
            return CruxDefn.accumOverSession(CruxDataType.TIZ_HR2);

        case TIZ_HR3:
            return CruxDefn.accumOverSession(CruxDataType.TIZ_HR3);

        case TIZ_HR4:
            return CruxDefn.accumOverSession(CruxDataType.TIZ_HR4);

        case TIZ_HR5:
            return CruxDefn.accumOverSession(CruxDataType.TIZ_HR5);

        // ##########
        // # Power #
        // ##########

        case TIZ_PWR1:
            return CruxDefn.accumOverSession(CruxDataType.TIZ_PWR1);

        case TIZ_PWR2:
            return CruxDefn.accumOverSession(CruxDataType.TIZ_PWR2);

        case TIZ_PWR3:
            return CruxDefn.accumOverSession(CruxDataType.TIZ_PWR3);

        case TIZ_PWR4:
            return CruxDefn.accumOverSession(CruxDataType.TIZ_PWR4);

        case TIZ_PWR5:
            return CruxDefn.accumOverSession(CruxDataType.TIZ_PWR5);

        case TIZ_PWR6:
            return CruxDefn.accumOverSession(CruxDataType.TIZ_PWR6);

        case TIZ_PWR7:
            return CruxDefn.accumOverSession(CruxDataType.TIZ_PWR7);

        case TIZ_PWR8:
            return CruxDefn.accumOverSession(CruxDataType.TIZ_PWR8);

        case HEARTRATE_ZONE:
            return CruxDefn.overSession(CruxDataType.HEARTRATE_ZONE, CruxAvgType.LAST);

        case POWER_ZONE:
            return CruxDefn.overSession(CruxDataType.PWR_ZONE, CruxAvgType.LAST);

        case HEARTRATE_TIZ_VISUAL:
            return CruxDefn.overSession(CruxDataType.HEARTRATE_ZONE, CruxAvgType.LAST);

        case POWER_TIZ_VISUAL:
            return CruxDefn.overSession(CruxDataType.PWR_ZONE, CruxAvgType.LAST);

        case POWER_BIKE_IF:
            return CruxDefn.overSession(CruxDataType.POWER_BIKE_IF, CruxAvgType.LAST);

        // #########
        // # KICKR #
        // #########

        case KICKR_LVL:
            return CruxDefn.instant(CruxDataType.KICKR_LVL);

        case KICKR_RES:
            return CruxDefn.instant(CruxDataType.KICKR_RES);

        case KICKR_ERG:
            return CruxDefn.instant(CruxDataType.KICKR_ERG);

        case ROUTE_TARGET_POWER:
            return CruxDefn.instant(CruxDataType.ROUTE_TARGET_POWER);

        case ROUTE_TARGET_SPEED:
            return CruxDefn.instant(CruxDataType.ROUTE_TARGET_SPEED);

        // ###################
        // # Muscle Oxygen #
        // ###################

        case MUSCLE_OXYGEN_TOTAL_CONCENTRATION:
            return CruxDefn.instant(CruxDataType.HEMOGLOBIN_TOTAL_CONCENTRATION);

        case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_AVG:
            return CruxDefn.overSession(CruxDataType.HEMOGLOBIN_TOTAL_CONCENTRATION, CruxAvgType.AVG);

        case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_LAP_AVG:
            return CruxDefn.overLap(CruxDataType.HEMOGLOBIN_TOTAL_CONCENTRATION, CruxAvgType.AVG);

        case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_MIN:
            return CruxDefn.overSession(CruxDataType.HEMOGLOBIN_TOTAL_CONCENTRATION, CruxAvgType.MIN);

        case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_LAP_MIN:
            return CruxDefn.overLap(CruxDataType.HEMOGLOBIN_TOTAL_CONCENTRATION, CruxAvgType.MIN);

        case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_MAX:
            return CruxDefn.overSession(CruxDataType.HEMOGLOBIN_TOTAL_CONCENTRATION, CruxAvgType.MAX);

        case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_LAP_MAX:
            return CruxDefn.overLap(CruxDataType.HEMOGLOBIN_TOTAL_CONCENTRATION, CruxAvgType.MAX);

        case MUSCLE_OXYGEN_SATURATED_PERCENT:
            return CruxDefn.instant(CruxDataType.HEMOGLOBIN_SATURATED_PERCENT);

        case MUSCLE_OXYGEN_SATURATED_PERCENT_AVG:
            return CruxDefn.overSession(CruxDataType.HEMOGLOBIN_SATURATED_PERCENT, CruxAvgType.AVG);

        case MUSCLE_OXYGEN_SATURATED_PERCENT_LAP_AVG:
            return CruxDefn.overLap(CruxDataType.HEMOGLOBIN_SATURATED_PERCENT, CruxAvgType.AVG);

        case MUSCLE_OXYGEN_SATURATED_PERCENT_MIN:
            return CruxDefn.overSession(CruxDataType.HEMOGLOBIN_SATURATED_PERCENT, CruxAvgType.MIN);

        case MUSCLE_OXYGEN_SATURATED_PERCENT_LAP_MIN:
            return CruxDefn.overLap(CruxDataType.HEMOGLOBIN_SATURATED_PERCENT, CruxAvgType.MIN);

        case MUSCLE_OXYGEN_SATURATED_PERCENT_MAX:
            return CruxDefn.overSession(CruxDataType.HEMOGLOBIN_SATURATED_PERCENT, CruxAvgType.MAX);

        case MUSCLE_OXYGEN_SATURATED_PERCENT_LAP_MAX:
            return CruxDefn.overLap(CruxDataType.HEMOGLOBIN_SATURATED_PERCENT, CruxAvgType.MAX);

        // ##########
        // # Lap #
        // ##########

        case SET_NUMBER:
        case LAP_NUMBER:
            return CruxDefn.overSession(CruxDataType.LAP_INDEX, CruxAvgType.LAST);

        // #########
        // # Route #
        // #########

        case ROUTE_DISTANCE_NEXT_COURSE_POINT:
            return CruxDefn.instant(CruxDataType.ROUTE_DISTANCE_NEXT_COURSE_POINT);

        case ROUTE_DISTANCE_REMAINING:
            return CruxDefn.instant(CruxDataType.ROUTE_DISTANCE_REMAINING);

        // #########
        // # GPS #
        // #########

        case LAT:
            return CruxDefn.instant(CruxDataType.LAT);

        case LON:
            return CruxDefn.instant(CruxDataType.LON);

        case HOR_ACC_GPS:
            return CruxDefn.instant(CruxDataType.HOR_ACC_GPS);

        case HEADING_GPS:
            return CruxDefn.instant(CruxDataType.HEADING_GPS);

        // ##########
        // # Power #
        // ##########

        case POWER_CMP_LAP_AVG:
            // Compare entries read the live value through instant and add a CruxDataCompareType,
            // LAP_AVG here and SESSION_AVG in the next case. SPEED_CMP_LAP_AVG and SPEED_CMP_AVG
            // follow the same scheme.
            return CruxDefn.instant(CruxDataType.POWER, CruxDataCompareType.LAP_AVG);

        case POWER_CMP_AVG:
        case POWER_KICKR:
            return CruxDefn.instant(CruxDataType.POWER, CruxDataCompareType.SESSION_AVG);

        case POWER_LAP_AVG:
            return CruxDefn.overLap(CruxDataType.WORK_BIKE, CruxAvgType.ACCUM_OVER_TIME);

        case POWER_LAST_LAP_AVG:
            return CruxDefn.overPeriod(CruxDataType.WORK_BIKE, CruxAvgType.ACCUM_OVER_TIME, CruxPeriodDefn.LAST_LAP);

        case POWER_LAP_MAX:
            return CruxDefn.overLap(CruxDataType.POWER_BIKE, CruxAvgType.MAX);

        case POWER_BIKE_LR_BALANCE:
            return CruxDefn.instant(CruxDataType.POWER_BIKE_LR_BALANCE);

        case POWER_BIKE_LR_BALANCE_AVG:
            return CruxDefn.overSession(CruxDataType.POWER_BIKE_LR_BALANCE, CruxAvgType.AVG);

        case POWER_BIKE_LR_BALANCE_LAP_AVG:
            return CruxDefn.overLap(CruxDataType.POWER_BIKE_LR_BALANCE, CruxAvgType.AVG);

        case POWER_BIKE_LR_BALANCE_LAST_LAP_AVG:
            return CruxDefn.overPeriod(CruxDataType.POWER_BIKE_LR_BALANCE, CruxAvgType.AVG, CruxPeriodDefn.LAST_LAP);

        case POWER_BIKE_LR_BALANCE_03S:
            return CruxDefn.lastInSession(CruxDataType.POWER_BIKE_LR_BALANCE_03S);

        case POWER_BIKE_LR_BALANCE_05S:
            return CruxDefn.lastInSession(CruxDataType.POWER_BIKE_LR_BALANCE_05S);

        case POWER_BIKE_LR_BALANCE_20S:
            return CruxDefn.lastInSession(CruxDataType.POWER_BIKE_LR_BALANCE_20S);

        case POWER_BIKE_LR_BALANCE_30S:
            return CruxDefn.lastInSession(CruxDataType.POWER_BIKE_LR_BALANCE_30S);

        case POWER_BIKE_PEDAL_SMOOTHNESS:
            return CruxDefn.instant(CruxDataType.POWER_BIKE_PEDAL_SMOOTHNESS_COMBINED);

        case POWER_BIKE_PEDAL_SMOOTHNESS_AVG:
            return CruxDefn.overSession(CruxDataType.POWER_BIKE_PEDAL_SMOOTHNESS_COMBINED, CruxAvgType.AVG);

        case POWER_BIKE_PEDAL_SMOOTHNESS_LAP_AVG:
            return CruxDefn.overLap(CruxDataType.POWER_BIKE_PEDAL_SMOOTHNESS_COMBINED, CruxAvgType.AVG);

        case POWER_BIKE_PEDAL_SMOOTHNESS_LAST_LAP_AVG:
            return CruxDefn.overPeriod(CruxDataType.POWER_BIKE_PEDAL_SMOOTHNESS_COMBINED, CruxAvgType.AVG, CruxPeriodDefn.LAST_LAP);

        case POWER_BIKE_TORQUE_EFFECTIVENESS:
            return CruxDefn.instant(CruxDataType.POWER_BIKE_TORQUE_EFFECTIVENESS_LEFT);

        case POWER_BIKE_TORQUE_EFFECTIVENESS_AVG:
            return CruxDefn.overSession(CruxDataType.POWER_BIKE_TORQUE_EFFECTIVENESS_LEFT, CruxAvgType.AVG);

        case POWER_BIKE_TORQUE_EFFECTIVENESS_LAP_AVG:
            return CruxDefn.overLap(CruxDataType.POWER_BIKE_TORQUE_EFFECTIVENESS_LEFT, CruxAvgType.AVG);

        case POWER_BIKE_TORQUE_EFFECTIVENESS_LAST_LAP_AVG:
            return CruxDefn.overPeriod(CruxDataType.POWER_BIKE_TORQUE_EFFECTIVENESS_LEFT, CruxAvgType.AVG, CruxPeriodDefn.LAST_LAP);

        case TORQUE_BIKE_03S:
            return CruxDefn.instant(CruxDataType.TORQUE_BIKE_03S);

        case TORQUE_BIKE_05S:
            return CruxDefn.instant(CruxDataType.TORQUE_BIKE_05S);

        case TORQUE_BIKE_20S:
            return CruxDefn.instant(CruxDataType.TORQUE_BIKE_20S);

        case TORQUE_BIKE_30S:
            return CruxDefn.instant(CruxDataType.TORQUE_BIKE_30S);

        case POWER_03S:
            return CruxDefn.lastInSession(CruxDataType.POWER_03S);

        case POWER_05S:
            return CruxDefn.lastInSession(CruxDataType.POWER_05S);

        case POWER_20S:
            return CruxDefn.lastInSession(CruxDataType.POWER_20S);

        case POWER_30S:
            return CruxDefn.lastInSession(CruxDataType.POWER_30S);

        case POWER_60S:
            return CruxDefn.lastInSession(CruxDataType.POWER_60S);

        case POWER_05M:
            return CruxDefn.lastInSession(CruxDataType.POWER_05M);

        case POWER_20M:
            return CruxDefn.lastInSession(CruxDataType.POWER_20M);

        case POWER_30M:
            return CruxDefn.lastInSession(CruxDataType.POWER_30M);

        case POWER_60M:
            return CruxDefn.lastInSession(CruxDataType.POWER_60M);

        case POWER_03S_MAX:
            return CruxDefn.maxSession(CruxDataType.POWER_03S);

        case POWER_05S_MAX:
            return CruxDefn.maxSession(CruxDataType.POWER_05S);

        case POWER_20S_MAX:
            return CruxDefn.maxSession(CruxDataType.POWER_20S);

        case POWER_30S_MAX:
            return CruxDefn.maxSession(CruxDataType.POWER_30S);

        case POWER_60S_MAX:
            return CruxDefn.maxSession(CruxDataType.POWER_60S);

        case POWER_05M_MAX:
            return CruxDefn.maxSession(CruxDataType.POWER_05M);

        case POWER_20M_MAX:
            return CruxDefn.maxSession(CruxDataType.POWER_20M);

        case POWER_30M_MAX:
            return CruxDefn.maxSession(CruxDataType.POWER_30M);

        case POWER_60M_MAX:
            return CruxDefn.maxSession(CruxDataType.POWER_60M);

        case POWER_BIKE_PERCENT_FTP:
            return CruxDefn.lastInSession(CruxDataType.POWER_BIKE_PERCENT_FTP);

        case POWER_BIKE_PERCENT_FTP_AVG:
            return CruxDefn.overSession(CruxDataType.POWER_BIKE_PERCENT_FTP, CruxAvgType.AVG);

        case POWER_BIKE_PERCENT_FTP_LAP:
            return CruxDefn.overLap(CruxDataType.POWER_BIKE_PERCENT_FTP, CruxAvgType.AVG);

        case POWER_BIKE_PERCENT_FTP_LAST_LAP:
            return CruxDefn.overPeriod(CruxDataType.POWER_BIKE_PERCENT_FTP, CruxAvgType.AVG, CruxPeriodDefn.LAST_LAP);

        case POWER_BIKE_03S_PERCENT_FTP:
            return CruxDefn.lastInSession(CruxDataType.POWER_BIKE_03S_PERCENT_FTP);

        case POWER_BIKE_05S_PERCENT_FTP:
            return CruxDefn.lastInSession(CruxDataType.POWER_BIKE_05S_PERCENT_FTP);

        case POWER_BIKE_20S_PERCENT_FTP:
            return CruxDefn.lastInSession(CruxDataType.POWER_BIKE_20S_PERCENT_FTP);

        case POWER_BIKE_30S_PERCENT_FTP:
            return CruxDefn.lastInSession(CruxDataType.POWER_BIKE_30S_PERCENT_FTP);

        case POWER_BIKE_NP:
            return CruxDefn.overSession(CruxDataType.POWER_BIKE_NP, CruxAvgType.LAST);

        case POWER_BIKE_NP_LAP:
            return CruxDefn.overLap(CruxDataType.POWER_BIKE_NP, CruxAvgType.LAST);

        case POWER_BIKE_NP_LAST_LAP:
            return CruxDefn.overPeriod(CruxDataType.POWER_BIKE_NP, CruxAvgType.LAST, CruxPeriodDefn.LAST_LAP);

        case POWER_TO_WEIGHT:
            return CruxDefn.instant(CruxDataType.POWER_TO_WEIGHT);

        case POWER_TO_WEIGHT_AVG:
            return CruxDefn.overSession(CruxDataType.POWER_TO_WEIGHT, CruxAvgType.AVG);

        case POWER_TO_WEIGHT_LAP_AVG:
            return CruxDefn.overLap(CruxDataType.POWER_TO_WEIGHT, CruxAvgType.AVG);

        case POWER_TO_WEIGHT_LAST_LAP_AVG:
            return CruxDefn.overPeriod(CruxDataType.POWER_TO_WEIGHT, CruxAvgType.AVG, CruxPeriodDefn.LAST_LAP);

        case POWER_AVG:
            // Returns a definition held in a CruxDefn field rather than calling a factory, so
            // DEFNS stores that same object for POWER_AVG.
            return CruxDefn.POWER_BIKE_AVG;

        case POWER_MAX:
            return CruxDefn.maxSession(CruxDataType.POWER_BIKE);

        // ###########
        // # Speed #
        // ###########

        case SPEED:
            return CruxDefn.instant(CruxDataType.SPEED);

        case SPEED_CMP_LAP_AVG:
            return CruxDefn.instant(CruxDataType.SPEED, CruxDataCompareType.LAP_AVG);

        case SPEED_CMP_AVG:
            return CruxDefn.instant(CruxDataType.SPEED, CruxDataCompareType.SESSION_AVG);

        case SPEED_LAP_AVG:
            return CruxDefn.overLap(CruxDataType.DISTANCE, CruxAvgType.ACCUM_OVER_TIME);

        case SPEED_BEST_AVG:
            return CruxDefn.overPeriod(CruxDataType.DISTANCE, CruxAvgType.ACCUM_OVER_TIME, CruxPeriodDefn.HIGHEST_LAP);

        case SPEED_LAST_LAP_AVG:
            return CruxDefn.overPeriod(CruxDataType.DISTANCE, CruxAvgType.ACCUM_OVER_TIME, CruxPeriodDefn.LAST_LAP);

        case SPEED_LAP_MAX:
            return CruxDefn.overLap(CruxDataType.SPEED, CruxAvgType.MAX);

        case SPEED_AVG:
            return CruxDefn.overSession(CruxDataType.DISTANCE, CruxAvgType.ACCUM_OVER_TIME);

        case SPEED_MAX:
            return CruxDefn.maxSession(CruxDataType.SPEED);

        case START_TIME:
            return CruxDefn.overSession(CruxDataType.TIME, CruxAvgType.FIRST);

        // ################
        // # Temperature #
        // ################

        case TEMPERATURE:
            return CruxDefn.instant(CruxDataType.TEMPERATURE);

        case TEMPERATURE_AVG:
            return CruxDefn.overSession(CruxDataType.TEMPERATURE, CruxAvgType.AVG);

        case TEMPERATURE_MAX:
            return CruxDefn.maxSession(CruxDataType.TEMPERATURE);

        case TEMPERATURE_MIN:
            return CruxDefn.overSession(CruxDataType.TEMPERATURE, CruxAvgType.MIN);

        // ########
        // # Time #
        // ########

        case TIME:
            return CruxDefn.instant(CruxDataType.TIME);

        case DURATION_ACTIVE_BEST:
            return CruxDefn.activeTime(CruxPeriodDefn.LOWEST_LAP);

        case DURATION_SET:
        case DURATION_ACTIVE_LAP:
            return CruxDefn.activeTimeLap();

        case DURATION_ACTIVE_LAST:
            return CruxDefn.activeTime(CruxPeriodDefn.LAST_LAP);

        case DURATION_ACTIVE:
            // Like POWER_AVG, this returns a CruxDefn field, so the value cached for this constant
            // is that object.
            return CruxDefn.DURATION_ACTIVE;

        case SEGMENT_DURATION_ACTIVE:
            return CruxDefn.instant(CruxDataType.SEGMENT_DURATION_ACTIVE);

        case SEGMENT_AHEAD_BEHIND_TIME:
            return CruxDefn.instant(CruxDataType.SEGMENT_AHEAD_BEHIND_TIME);

        case SEGMENT_DURATION_TARGET:
            return CruxDefn.instant(CruxDataType.SEGMENT_DURATION_TARGET);

        case SEGMENT_DISTANCE_REMAINING:
            return CruxDefn.instant(CruxDataType.SEGMENT_DISTANCE_REMAINING);

        case SEGMENT_DURATION_ESTIMATED:
            return CruxDefn.instant(CruxDataType.SEGMENT_DURATION_ESTIMATED);

        case DURATION_PAUSED:
            return CruxDefn.accumOverSession(CruxDataType.DURATION_PAUSED);

        case DURATION_TOTAL:
            return CruxDefn.accumOverSession(CruxDataType.DURATION_TOTAL);

        // ###################
        // # Misc Bike Data #
        // ###################

        case POWER_BIKE_TSS:
            return CruxDefn.overSession(CruxDataType.POWER_BIKE_TSS, CruxAvgType.LAST);

        case POWER_BIKE_VI:
            return CruxDefn.overSession(CruxDataType.POWER_BIKE_VI, CruxAvgType.LAST);

        case VERT_SPEED:
            return CruxDefn.instant(CruxDataType.VERT_SPEED);

        case WORKOUT_TYPE:
            return CruxDefn.overSession(CruxDataType.WORKOUT_TYPE, CruxAvgType.LAST);

        case PLAN_TARGET_POWER:
            return CruxDefn.instant(CruxDataType.PLAN_TARGET_POWER_HI);

        case PLAN_TARGET_CADENCE:
            return CruxDefn.instant(CruxDataType.PLAN_TARGET_CADENCE_HI);

        case PLAN_TARGET_HEARTRATE:
            return CruxDefn.instant(CruxDataType.PLAN_TARGET_HEARTRATE_HI);

        case PLAN_INTERVAL_REMAINING:
            return CruxDefn.instant(CruxDataType.PLAN_INTERVAL_DURATION_REMAINING);

        case PLAN_WORKOUT_REMAINING:
            return CruxDefn.instant(CruxDataType.PLAN_WORKOUT_DURATION_REMAINING);

        case PLAN_INTERVAL_COUNT:
            return CruxDefn.instant(CruxDataType.PLAN_INTERVAL_COUNT);

        case GAP:
            return CruxDefn.overSession(CruxDataType.GAP, CruxAvgType.LAST);

        case GAP_AVG:
            return CruxDefn.overSession(CruxDataType.GAP, CruxAvgType.AVG);

        case GAP_LAP_AVG:
            return CruxDefn.overLap(CruxDataType.GAP, CruxAvgType.AVG);

        case GAP_LAST_LAP_AVG:
            return CruxDefn.overPeriod(CruxDataType.GAP, CruxAvgType.AVG, CruxPeriodDefn.LAST_LAP);

        case TYRE_PRESSURE:
            return CruxDefn.instant(CruxDataType.TYRE_PRESSURE_FRONT, 40);

        case RELATIVE_EFFORT:
            return CruxDefn.overSession(CruxDataType.RELATIVE_EFFORT, CruxAvgType.LAST);

        case PIONEER_PM_EFFICIENCY:
            return CruxDefn.instant(CruxDataType.PIONEER_PM_EFFICIENCY);

        case PIONEER_PM_EFFICIENCY_AVG:
            return CruxDefn.overSession(CruxDataType.PIONEER_PM_EFFICIENCY, CruxAvgType.AVG);

        case PIONEER_PM_EFFICIENCY_LAP_AVG:
            return CruxDefn.overLap(CruxDataType.PIONEER_PM_EFFICIENCY, CruxAvgType.AVG);

        case GLUCOSE:
            return CruxDefn.instant(CruxDataType.GLUCOSE);

        case SWOLF:
            return CruxDefn.overSession(CruxDataType.SWIM_STROKES, CruxAvgType.ACCUM_PLUS_TIME);

        case SWOLF_SET:
            return CruxDefn.overLap(CruxDataType.SWIM_STROKES, CruxAvgType.ACCUM_PLUS_TIME);

        case SWOLF_LAST_SET:
            return CruxDefn.overPeriod(CruxDataType.SWIM_STROKES, CruxAvgType.ACCUM_PLUS_TIME, CruxPeriodDefn.LAST_LAP);

        case SWOLF_LENGTH:
            return CruxDefn.overPeriod(CruxDataType.SWIM_STROKES, CruxAvgType.ACCUM_PLUS_TIME, CruxPeriodDefn.CURRENT_LENGTH);

        case SWOLF_LAST_LENGTH:
            return CruxDefn.overPeriod(CruxDataType.SWIM_STROKES, CruxAvgType.ACCUM_PLUS_TIME, CruxPeriodDefn.LAST_LENGTH);

        case LENGTH_IS_ACTIVE:
            return CruxDefn.overPeriod(CruxDataType.LENGTH_IS_ACTIVE, CruxAvgType.LAST, CruxPeriodDefn.CURRENT_LENGTH);

        case DURATION_ACTIVE_LENGTH:
            return CruxDefn.overPeriod(CruxDataType.DURATION_ACTIVE, CruxAvgType.ACCUM, CruxPeriodDefn.CURRENT_LENGTH);

        case DURATION_ACTIVE_LAST_LENGTH:
            return CruxDefn.overPeriod(CruxDataType.DURATION_ACTIVE, CruxAvgType.ACCUM, CruxPeriodDefn.LAST_LENGTH);

        case SWIM_STROKES_LENGTH:
            return CruxDefn.overPeriod(CruxDataType.SWIM_STROKES, CruxAvgType.ACCUM, CruxPeriodDefn.CURRENT_LENGTH);

        case SWIM_STROKES_LAST_LENGTH:
            return CruxDefn.overPeriod(CruxDataType.SWIM_STROKES, CruxAvgType.ACCUM, CruxPeriodDefn.LAST_LENGTH);

        case SWIM_STROKE_RATE_AVG:
            return CruxDefn.overSession(CruxDataType.SWIM_STROKES, CruxAvgType.ACCUM_OVER_TIME);

        case SWIM_STROKE_RATE_SET_AVG:
            return CruxDefn.overLap(CruxDataType.SWIM_STROKES, CruxAvgType.ACCUM_OVER_TIME);

        case SWIM_STROKE_RATE_LAST_SET_AVG:
            return CruxDefn.overPeriod(CruxDataType.SWIM_STROKES, CruxAvgType.ACCUM_OVER_TIME, CruxPeriodDefn.LAST_LAP);

        case SWIM_STROKE_RATE:
            return CruxDefn.instant(CruxDataType.SWIM_STROKE_RATE);

        case SWIM_STROKES:
            return CruxDefn.overSession(CruxDataType.SWIM_STROKES, CruxAvgType.ACCUM);

        case SWIM_STROKES_SET:
            return CruxDefn.overLap(CruxDataType.SWIM_STROKES, CruxAvgType.ACCUM);

        case SWIM_STROKES_LAST_SET:
            return CruxDefn.overPeriod(CruxDataType.SWIM_STROKES, CruxAvgType.ACCUM, CruxPeriodDefn.LAST_LAP);

        case SWIM_POOL_LENGTHS:
            return CruxDefn.overSession(CruxDataType.SWIM_POOL_LENGTHS, CruxAvgType.ACCUM);

        case SWIM_POOL_LENGTHS_SET:
            return CruxDefn.overLap(CruxDataType.SWIM_POOL_LENGTHS, CruxAvgType.ACCUM);

        case SWIM_POOL_LENGTHS_LAST_SET:
            return CruxDefn.overPeriod(CruxDataType.SWIM_POOL_LENGTHS, CruxAvgType.ACCUM, CruxPeriodDefn.LAST_LAP);

        case TRAVEL_ASSIST_LEVEL:
            return CruxDefn.instant(CruxDataType.LEV_TRAVEL_ASSIST_LEVEL);

        case REMAINING_RANGE:
            return CruxDefn.instant(CruxDataType.LEV_REMAINING_RANGE_M);

        case LEV_BATTERY_PERC:
            return CruxDefn.instant(CruxDataType.LEV_BATTERY_0_PERC);

        case DURATION_TOTAL_WORKOUT:
            return CruxDefn.accumOverWorkout(CruxDataType.DURATION_TOTAL);

        case DURATION_ACTIVE_WORKOUT:
            return CruxDefn.overWorkout(CruxDataType.DURATION_TOTAL, CruxAvgType.ACCUM);

        case DURATION_ACTIVE_LAST_LEG:
            return CruxDefn.overWorkout(CruxDataType.DURATION_TOTAL, CruxAvgType.ACCUM);

        case DURATION_ACTIVE_LATEST_TRANSITION:
            return CruxDefn.overWorkout(CruxDataType.DURATION_TOTAL, CruxAvgType.ACCUM);

        case DURATION_ACTIVE_PREVIOUS_TRANSITION:
            return CruxDefn.overWorkout(CruxDataType.DURATION_TOTAL, CruxAvgType.ACCUM);

        case BATTERY_WATCH:
            return CruxDefn.instant(CruxDataType.BATTERY_WATCH);
        }

        // Unhandled type: report it and fall back to a harmless definition
        Logger.logAssert(this);

        return CruxDefn.instant(CruxDataType.VERT_SPEED);
    }

    // /////////////////////////////
    // Properties
    // /////////////////////////////

    public int getCode() {
        // Returns the code from the declaration. Because the static block stores every constant
        // under its unique code, fromCode(c.getCode()) returns c for each constant c.
        return code;
    }

    /**
     * The first call for a constant runs createCruxDefn and stores the result in DEFNS. Later
     * calls find that entry and return the same object without running the switch again.
     */
    public CruxDefn getCruxDefn() {
        CruxDefn cruxDefn = DEFNS.get(this);
        if (cruxDefn == null) {
            cruxDefn = this.createCruxDefn();
            DEFNS.put(this, cruxDefn);
        }
        return cruxDefn;
    }

    /**
     * Returns the second constructor argument from the declaration, for example true for SPEED and
     * false for SPEED_BEST_AVG.
     */
    public boolean isMini() {
        return mini;
    }
}
