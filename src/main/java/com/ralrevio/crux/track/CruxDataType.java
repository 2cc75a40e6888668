/*
 * Enumerates the data fields of a tracked workout, each bound to a numeric code that is written
 * and read as an unsigned 16-bit value, and records how the fields relate and may be aggregated.
 * At class load a code-to-constant table is filled and checked for duplicates, and two pairing
 * tables are built: rate types against their accumulated totals, and generic types against their
 * source-specific variants. decode and fromCode use the code table, while the getters and
 * is-methods answer from the pairing tables or from fixed comparisons. supportsAvgType,
 * supportsInstant and getMaPeriodMs classify constants case by case, and the first two log an
 * assert for any constant they do not handle.
 */
package com.ralrevio.crux.track;

import android.util.SparseArray;

import app.codec.BinaryEncoder;
import app.logging.Logger;

import com.ralrevio.common.codecs.Decoder;

import java.util.EnumMap;
import java.util.Map;

import lombok.SneakyThrows;

/**
 * The wire identity is the code passed to the constructor, not the ordinal: encode writes and
 * decode reads only the code, so reordering constants leaves the format unchanged while changing a
 * code does not.
 */
public enum CruxDataType {

    /**
     * Aggregates only as FIRST or LAST and supports an instant value.
     */
    WORKOUT_TYPE( 101),     // Workout type

    /**
     * The accelerometer axes, like the KICKR, segment-target and route-target fields, support no
     * aggregation type but do support an instant value.
     */
    ACCEL_X( 85),           // in 0.1m/s/s unsigned
    ACCEL_Y( 86),           // in 0.1m/s/s unsigned
    ACCEL_Z( 87),           // in 0.1m/s/s unsigned

    KICKR_ERG( 80),         // Status of KickR ERG mode, 0 is off 1 is On
    KICKR_LVL( 81),         // Status of KickR Level Mode, 0 is off 1 is On
    KICKR_RES( 82),         // KickR resistance (e.g. 0 - 100)
    KICKR_MODE( 83),        // Status of KickR mode

    /**
     * DISPLAY: Ascent
     * UNITS: meter [m]
     */
    ASCENT( 29),
    /**
     * ASCENT_BAROM, ASCENT_GPS and ASCENT_ROUTE are the specifics of ASCENT in the generic lookup;
     * all four aggregate only as ACCUM and have no instant value.
     */
    ASCENT_BAROM( 6),
    ASCENT_GPS( 9),
    ASCENT_ROUTE( 98),      // route 'ASCENT_GPS' updated from loaded routes

    /**
     * DISPLAY: Descent
     * UNITS: meter [m]
     */
    DESCENT( 44),
    DESCENT_BAROM( 45),
    DESCENT_GPS( 46),
    DESCENT_ROUTE( 99),     // route 'DESCENT_GPS' updated from loaded routes

    /**
     * DISPLAY: Cadence
     * UNITS: revolutions per minute [rpm]
     */
    CADENCE( 43),
    /**
     * CADENCE_BIKE and CADENCE_RUN are the specifics of CADENCE in the generic lookup and are rate
     * types in the rate table.
     */
    CADENCE_BIKE( 0),
    CADENCE_RUN( 23),

    /**
     * DISPLAY: Cadence
     * UNITS: step [st]
     */
    REVS( 68),
    /**
     * CRANK_REVS and RUN_STRIDES are specifics of REVS and each is the accumulated partner of the
     * matching cadence, so CADENCE_BIKE.getAccumType() gives CRANK_REVS and
     * CRANK_REVS.getRateType() gives CADENCE_BIKE.
     */
    CRANK_REVS( 35),
    RUN_STRIDES( 26),

    /**
     * CALORIE_RATE pairs with CALORIES in the rate table, but no calorie type is in the generic
     * lookup, so getGenericType returns null for all six calorie types.
     */
    CALORIE_RATE( 4),
    CALORIES( 5),

    /**
     * DISPLAY: Calories
     * UNITS: kilocalorie [kcal]
     */
    CALORIE_RATE_HR( 224),
    CALORIES_HR( 226),

    CALORIE_RATE_PWR( 225),
    CALORIES_PWR( 227),

    /**
     * DISPLAY: Battery [per Datasource]
     * UNITS: battery-percentage [%]
     */
    BATTERY_LOCAL( 48),
    /**
     * All three battery types aggregate only as LAST and have no instant value.
     */
    BATTERY_REMOTE( 74),
    BATTERY_WATCH( 223),

    /**
     * DISPLAY: Distance
     * UNITS: meter [m]
     */
    DISTANCE( 36),
    /**
     * Each specific distance pairs with the speed of the same source, e.g.
     * SPEED_SWIM.getAccumType() returns DISTANCE_SWIM, and DISTANCE_SWIM.getGenericType() returns
     * DISTANCE.
     */
    DISTANCE_BIKE( 1),
    DISTANCE_GPS( 10),
    DISTANCE_RUN( 24),
    DISTANCE_SWIM( 208),

    /**
     * DISPLAY: Time
     * UNITS: second [s]
     */
    DURATION_ACTIVE( 28),
    /**
     * The three durations aggregate only as ACCUM; they are not in the rate table, so isAccum is
     * false for them.
     */
    DURATION_PAUSED( 41),
    DURATION_TOTAL( 32),

    /**
     * DISPLAY: duration of this segment in the active route
     * UNITS: second [s]
     */
    SEGMENT_DURATION_ACTIVE(141),
    /**
     * Apart from SEGMENT_DURATION_ACTIVE, which aggregates as ACCUM, the segment fields support no
     * aggregation; all five support an instant value.
     */
    SEGMENT_AHEAD_BEHIND_TIME(142),
    SEGMENT_DURATION_TARGET(143),
    SEGMENT_DISTANCE_REMAINING(144),
    SEGMENT_DURATION_ESTIMATED(145),

    /**
     * Route target power
     * UNITS: Watts [W]
     */
     ROUTE_TARGET_POWER(154),

    /**
     * Route target speed
     * UNITS: meters/second [m/s]
     */
    ROUTE_TARGET_SPEED(155),

    /**
     * Route distance to next course point
     * UNITS: meters [m]
     */
    ROUTE_DISTANCE_NEXT_COURSE_POINT(156),

    /**
     * Route distance remaining
     * UNITS: meters [m]
     */
    ROUTE_DISTANCE_REMAINING(157),

    /**
     * DISPLAY: Altitude
     * UNITS: meter [m]
     */
    ELEVATION( 37),
    /**
     * isElevation matches ELEVATION, ELEVATION_BAROM and ELEVATION_GPS by identity.
     */
    ELEVATION_BAROM( 7),
    ELEVATION_GPS( 11),
    ELEVATION_ROUTE( 96),   // route 'ELEVATION_GPS' updated from loaded routes

    /**
     * DISPLAY: Pressure
     * UNITS: bar [bar]
     */
    PRESSURE_BAROM( 84),

    /**
     * DISPLAY: Grade
     * UNITS: percentage [%]
     */
    GRADE( 38),
    GRADE_BAROM( 8),
    GRADE_GPS( 12),
    GRADE_ROUTE( 97),       // route 'GRADE_GPS' updated from loaded routes

    /**
     * Latitude and longitude, generic and specific, aggregate only as FIRST or LAST.
     */
    LAT( 88),               // Latitude in degrees (WGS84). In 10^(-7)
    LAT_GPS( 13),
    LAT_ROUTE( 92),         // route 'LAT_GPS' updated from loaded routes

    LON( 89),               // Longitude in degrees (WGS84). In 10^(-7)
    LON_GPS( 14),
    LON_ROUTE( 93),         // route 'LON_GPS' updated from loaded routes

    /**
     * Horizontal accuracy aggregates as AVG, MIN, MAX or LAST.
     */
    HOR_ACC( 90),           // Horizontal accuracy in meters
    HOR_ACC_GPS( 33),       // Horizontal accuracy in meters
    HOR_ACC_ROUTE( 94),     // route 'HOR_ACC_GPS' updated from loaded routes

    /**
     * Heading aggregates only as LAST and has no instant value.
     */
    HEADING( 91),           // Orientation in degrees (WGS84) east of north. In 10^(-7)
    HEADING_GPS( 47),       // Orientation in degrees (WGS84) east of north. In 10^(-7)
    HEADING_ROUTE( 95),     // route 'HEADING_GPS' updated from loaded routes

    /**
     * Accumulated partner of HEARTRATE in the rate table, so HEARTRATE.isRate() and
     * HEART_BEATS.isAccum() are both true.
     */
    HEART_BEATS( 16),

    /**
     * DISPLAY: Heart Rate
     * UNITS: beat-per-minute [bpm]
     */
    HEARTRATE( 17),
    HEARTRATE_PERC( 59),

    /**
     * The three index types aggregate only as LAST and have no instant value.
     */
    SESSION_INDEX( 204),
    LAP_INDEX( 30),
    LENGTH_INDEX( 205),

    MA_GCT_MS( 18),         // Running ma_gct in milliseconds
    MA_SMOOTHNESS( 19),     // running ma_smoothness score
    MA_SMOOTHNESS_X(169),   // running ma_smoothness score
    MA_SMOOTHNESS_Y(170),   // running ma_smoothness score
    MA_SMOOTHNESS_Z(171),   // running ma_smoothness score
    MA_VERT_OCS_CM( 20),    // Running vert motion/osc in Centimeter

    NIKE_FUEL( 21),
    NIKE_FUEL_RATE( 22),
    /**
     * Aggregates as FIRST or LAST.
     */
    TIME( 42),              // current systemtime in ms ticks since 1970

    /*
        +++ POWER (begin) +++
     */
    /**
     * DISPLAY: Power
     * UNITS: Watt [W]
     */
    POWER( 66),
    /**
     * POWER_BIKE is the only specific of POWER and pairs with WORK_BIKE as rate and accumulated
     * total.
     */
    POWER_BIKE( 2),

    /**
     * getMaPeriodMs returns the window in ms for each moving average here, e.g. 3000 for POWER_03S
     * and 5 * 60000 = 300000 for POWER_05M; these types aggregate only as MIN or MAX.
     */
    POWER_03S(124),         // 3 seconds moving-average of POWER_BIKE
    POWER_05S(125),         // 5 seconds moving-average of POWER_BIKE
    POWER_20S(126),         // 20 seconds moving-average of POWER_BIKE
    POWER_30S(127),         // 30 seconds moving-average of POWER_BIKE
    POWER_60S(128),         // 60 seconds moving-average of POWER_BIKE
    POWER_05M(129),         // 5 minutes moving-average of POWER_BIKE
    POWER_20M(130),         // 20 minutes moving-average of POWER_BIKE
    POWER_30M(131),         // 30 minutes moving-average of POWER_BIKE
    POWER_60M(132),         // 60 minutes moving-average of POWER_BIKE

    /**
     * DISPLAY: Work
     * UNITS: joule [J]
     */
    WORK( 67),
    WORK_BIKE( 40),
    /*
        +++ POWER (end) +++
     */

    /*
        +++ POWER_BALANCE (begin) +++
     */
    POWER_BIKE_PEDAL_SMOOTHNESS_COMBINED(163),
    POWER_BIKE_PEDAL_SMOOTHNESS_LEFT(164),
    POWER_BIKE_PEDAL_SMOOTHNESS_RIGHT(165),
    POWER_BIKE_TORQUE_EFFECTIVENESS_LEFT(166),
    POWER_BIKE_TORQUE_EFFECTIVENESS_RIGHT(167),
    /**
     * The balance moving averages share the 3, 5, 20 and 30 second periods of the power and torque
     * averages in getMaPeriodMs and supportsAvgType.
     */
    POWER_BIKE_LR_BALANCE( 75),      //Left/right power balance (point in percent)
    POWER_BIKE_LR_BALANCE_03S(133),  // 3 seconds moving-average of POWER_BIKE_LR_BALANCE
    POWER_BIKE_LR_BALANCE_05S(134),  // 5 seconds moving-average of POWER_BIKE_LR_BALANCE
    POWER_BIKE_LR_BALANCE_20S(135),  // 20 seconds moving-average of POWER_BIKE_LR_BALANCE
    POWER_BIKE_LR_BALANCE_30S(136),  // 30 seconds moving-average of POWER_BIKE_LR_BALANCE
    POWER_BIKE_LEFT_PERC( 76),
    POWER_BIKE_RIGHT_PERC( 77),
    POWER_BIKE_LEFT( 78),
    POWER_BIKE_RIGHT( 79),

    /*
        +++ POWER_BALANCE (end) +++
     */

    /**
     * DISPLAY: Power
     * UNITS: watt-per-kilogram [W/kg]
     */
    POWER_TO_WEIGHT( 65),

    /**
     * DISPLAY: Power
     * UNITS: watt-seconds [Ws]
     */
    POWER_BIKE_NP( 69),
    /**
     * NP, IF, TSS, VI and RELATIVE_EFFORT aggregate only as LAST and have no instant value.
     */
    POWER_BIKE_IF( 70),

    /**
     * DISPLAY: Training Stress Score
     * UNITS: training-stress [tss]
     */
    POWER_BIKE_TSS( 71),

    POWER_BIKE_VI(192),

    /**
     * Only this percent-of-FTP type counts for isPower; the moving-average percent types get no
     * period from getMaPeriodMs, which returns -1 for them.
     */
    POWER_BIKE_PERCENT_FTP(158),                // all-time average percentage of FTP
    POWER_BIKE_03S_PERCENT_FTP(159),            // 3 seconds moving-average percentage of FTP
    POWER_BIKE_05S_PERCENT_FTP(160),            // 5 seconds moving-average percentage of FTP
    POWER_BIKE_20S_PERCENT_FTP(161),            // 20 seconds moving-average percentage of FTP
    POWER_BIKE_30S_PERCENT_FTP(162),            // 30 seconds moving-average percentage of FTP

    TORQUE_BIKE(104),
    TORQUE_BIKE_03S(137),            // 3 seconds moving-average of TORQUE_BIKE
    TORQUE_BIKE_05S(138),            // 5 seconds moving-average of TORQUE_BIKE
    TORQUE_BIKE_20S(139),            // 20 seconds moving-average of TORQUE_BIKE
    TORQUE_BIKE_30S(140),            // 30 seconds moving-average of TORQUE_BIKE

    /*
        +++ SPEED (begin) +++
     */

    /**
     * DISPLAY: Speed
     * UNITS: KPH [km/h]
     */
    SPEED( 39),
    /**
     * isSpeed lists SPEED plus the same four specifics as the generic lookup's SPEED group; GAP is
     * in neither.
     */
    SPEED_BIKE( 3),
    SPEED_GPS( 15),
    SPEED_RUN( 25),
    SPEED_SWIM( 221),

    /**
     * DISPLAY: GAP = Grade-Adjusted-Pace
     * UNITS: speed [m/s]
     */
    GAP( 194),
    /*
        +++ SPEED (end) +++
     */

     GEAR_INDEX_FRONT( 108),
     /**
      * Gear index and count aggregate only as LAST and have no instant value.
      */
     GEAR_COUNT_FRONT( 110),
     GEAR_INDEX_REAR( 111),
     GEAR_COUNT_REAR( 112),

    /**
     * DISPLAY: Temperature
     * UNITS: degree [deg]
     */
    TEMPERATURE( 27),

    /*
        +++ MOXY (begin) +++
     */
    HEMOGLOBIN_TOTAL_CONCENTRATION( 105),   // in g*dl
    HEMOGLOBIN_SATURATED_PERCENT( 106),     // in %
    /*
        +++ MOXY (end) +++
     */

    /*
        +++ HEARTRATE_TIZ (begin) +++
     */
    TIZ_HR1( 50),
    TIZ_HR2( 51),
    TIZ_HR3( 52),
    TIZ_HR4( 53),
    TIZ_HR5( 54),
    /*
        +++ HEARTRATE_TIZ (end) +++
     */
    TIZ_HR_BURN( 55),       // time in burn bb_zone
    TIZ_HR_BURST( 56),      // time in burst bb_zone

    /*
        +++ POWER_TIZ (begin) +++
     */
    TIZ_PWR1(146),
    TIZ_PWR2(147),
    TIZ_PWR3(148),
    TIZ_PWR4(149),
    TIZ_PWR5(150),
    TIZ_PWR6(151),
    TIZ_PWR7(152),
    TIZ_PWR8(153),
    /*
        +++ POWER_TIZ (end) +++
     */

    /*
        +++ TIZ_TAL (begin) +++
     */
    TIZ_TAL_1(213),
    TIZ_TAL_2(214),
    TIZ_TAL_3(215),
    TIZ_TAL_4(216),
    TIZ_TAL_5(217),
    TIZ_TAL_6(218),
    TIZ_TAL_7(219),
    TIZ_TAL_8(220),
    /*
        +++ TIZ_TAL (end) +++
     */

    /**
     * DISPLAY: Heart Zone
     * UNITS: heart zone [ZONE_100_HRZONE]
     */
    HEARTRATE_ZONE( 57),

    /**
     * DISPLAY: BB Zone
     * UNITS: bb zone [EnumZoneBb]
     */
     BB_ZONE( 58),

    /**
     * DISPLAY: Power Zones
     * UNITS: power zone [ZONE_100_PWRZONE]
     */
     PWR_ZONE( 72),

    /**
     * DISPLAY: Speed Zones
     * UNITS: speed zone [ZONE_100_SPDZONE]
     */
     SPD_ZONE( 73),

     /**
      * Vertical speeds support no aggregation type at all, yet do report an instant value.
      */
     VERT_SPEED( 62),
     VERT_SPEED_GPS( 63),
     VERT_SPEED_BAROM( 64),
    VERT_SPEED_ROUTE( 100), // route 'VERT_SPEED_GPS' updated from loaded routes

    /*
        +++ PLAN (begin) +++
     */

    PLAN_TARGET_POWER_LO(172),
    /**
     * The plan fields support no aggregation and do support an instant value.
     */
    PLAN_TARGET_POWER_HI(173),
    PLAN_TARGET_CADENCE_LO(174),
    PLAN_TARGET_CADENCE_HI(175),
    PLAN_TARGET_HEARTRATE_LO(176),
    PLAN_TARGET_HEARTRATE_HI(177),

    PLAN_INTERVAL_DURATION_REMAINING(178),
    /**
     * Codes in this group are not consecutive in declaration order, e.g. PLAN_INTERVAL_DURATION is
     * 182 between 178 and 183; only uniqueness is checked.
     */
    PLAN_INTERVAL_DURATION(182),
    PLAN_INTERVAL_DISTANCE_REMAINING(183),
    PLAN_INTERVAL_DISTANCE(184),

    PLAN_WORKOUT_DURATION_REMAINING(179),
    PLAN_WORKOUT_DURATION(185),
    PLAN_WORKOUT_DISTANCE(186),
    PLAN_WORKOUT_DISTANCE_REMAINING(187),

    PLAN_INTERVAL_INDEX(180),
    PLAN_INTERVAL_COUNT(181),

    /*
        +++ PLAN (end) +++
     */

    /*
        +++ SWIM (begin) +++
    */

    SWIM_POOL_LENGTHS(188),                 // count of pool lengths this session
    /**
     * Paired with SWIM_STROKES in the rate table; SWIM_STROKES is the only type accepting
     * ACCUM_PLUS_TIME in supportsAvgType.
     */
    SWIM_STROKE_RATE(189),                  // strokes per minute
    SWIM_STROKES(190),                      // count of strokes this session
    SWIM_POOL_LENGTH_IDLE(191),             // count of pool lengths idle

    /*
        +++ SWIM (end) +++
    */

    /**
     * DISPLAY: Tyre Pressure
     * UNITS: bar [bar]
     */
    TYRE_PRESSURE_FRONT(195),
    TYRE_PRESSURE_REAR(196),
    /**
     * The OK flags aggregate only as LAST but support an instant value, while the pressures
     * themselves take AVG, MIN, MAX or LAST.
     */
    TYRE_PRESSURE_FRONT_OK(197),    // 1 = OK, 0 = NOT_OK
    TYRE_PRESSURE_REAR_OK(198),     // 1 = OK, 0 = NOT_OK

    RELATIVE_EFFORT(199),
    PIONEER_PM_EFFICIENCY(200),

    /**
     * DISPLAY: Blood Glucose
     * UNITS: nmol [nmol/L]
     */
    GLUCOSE(201),

    /*
        +++ LEV (begin) +++
     */
    LEV_TRAVEL_ASSIST_LEVEL(209),
    /**
     * Travel assist level and remaining range support no aggregation, while the two battery
     * percentages aggregate only as ACCUM; all four support an instant value.
     */
    LEV_REMAINING_RANGE_M(210),
    LEV_BATTERY_0_PERC(211),
    LEV_BATTERY_1_PERC(212),
    /*
        +++ LEV (end) +++
     */

    WORKOUT_STATE(202),
    /**
     * DISPLAY: Length Active
     * UNITS: boolean
     */
    LENGTH_IS_ACTIVE(203),
    
    /**
     * Both swim durations aggregate only as ACCUM and have no instant value.
     */
    DURATION_SWIM_ACTIVE(206),              // swim duration while active
    DURATION_SWIM_IDLE(207),                // swim duration while idle

    /**
     * Aggregates only as LAST and supports an instant value.
     */
    SUMMARY_CLOUD_ID(222),                  // cloud id of the recorded summary
    /**
     * Codes need not follow declaration order or be contiguous; the static block only requires
     * each to be unique, and encode and decode require it to fit in an unsigned 16-bit value.
     */
    ;

    /**
     * Cached result of values(), which returns a new array on each call; the static block iterates
     * it, so it must be declared before that block.
     */
    public final static CruxDataType[] VALUES = CruxDataType.values();

    /**
     * Maps wire code to constant; SparseArray.get returns null for a code with no entry. It is
     * empty until the static block runs, so it must be declared before that block.
     */
    private static final SparseArray<CruxDataType> CODE_LOOKUP = new SparseArray<>();

    /**
     * Holds the pairing of each rate type with the type that accumulates it, in both directions,
     * so getAccumType and getRateType each take one map lookup.
     */
    private static class RateAccumLookup {

        final Map<CruxDataType, CruxDataType> rateToAccum = new EnumMap<>(CruxDataType.class);
        final Map<CruxDataType, CruxDataType> accumToRate = new EnumMap<>(CruxDataType.class);

        /**
         * Each pair goes into both maps, so a type must appear at most once on each side for the
         * two maps to stay inverse of each other; EnumMap.put replaces an earlier value for the
         * same key.
         */
        void add(CruxDataType rate, CruxDataType accum) {
            rateToAccum.put(rate, accum);
            accumToRate.put(accum, rate);
        }

        /**
         * Built once, after all constants exist, since the static field holding it is initialized
         * after the enum constants. Example: add(SPEED_GPS, DISTANCE_GPS) makes
         * SPEED_GPS.getAccumType() return DISTANCE_GPS and DISTANCE_GPS.getRateType() return
         * SPEED_GPS.
         */
        RateAccumLookup() {
            add(POWER, WORK);
            add(POWER_BIKE, WORK_BIKE);
            add(CADENCE, REVS);
            add(CADENCE_BIKE, CRANK_REVS);
            add(CADENCE_RUN, RUN_STRIDES);
            add(SPEED, DISTANCE);
            add(SPEED_BIKE, DISTANCE_BIKE);
            add(SPEED_GPS, DISTANCE_GPS);
            add(SPEED_RUN, DISTANCE_RUN);
            add(SPEED_SWIM, DISTANCE_SWIM);
            add(NIKE_FUEL_RATE, NIKE_FUEL);
            add(CALORIE_RATE, CALORIES);
            add(CALORIE_RATE_HR, CALORIES_HR);
            add(CALORIE_RATE_PWR, CALORIES_PWR);
            add(HEARTRATE, HEART_BEATS);
            add(SWIM_STROKE_RATE, SWIM_STROKES);
        }
    }

    /**
     * Shared by isRate, isAccum, getAccumType and getRateType; a type in no pair gets null from
     * the getters and false from the tests.
     */
    private final static RateAccumLookup RATE_ACCUM_LOOKUP = new RateAccumLookup();

    /**
     * Groups a generic type with the source-specific types that feed it; each specific maps back
     * to one generic, and the generic keeps its specifics as an array.
     */
    private static class GenericSpecificLookup {

        final Map<CruxDataType, CruxDataType[]> genericToSpecific = new EnumMap<>(CruxDataType.class);
        final Map<CruxDataType, CruxDataType> specificToGeneric = new EnumMap<>(CruxDataType.class);

        /**
         * The varargs array is stored as given and each element maps back to Generic; a specific
         * listed under two generics would end up mapped to the later one.
         */
        void add(CruxDataType Generic, CruxDataType... specifics) {
            genericToSpecific.put(Generic, specifics);
            for (CruxDataType specific : specifics) {
                specificToGeneric.put(specific, Generic);
            }
        }

        /**
         * Example: add(SPEED, SPEED_BIKE, SPEED_GPS, SPEED_RUN, SPEED_SWIM) makes
         * SPEED.getSpecificTypes() return those four and SPEED_RUN.getGenericType() return SPEED,
         * while SPEED.getGenericType() is null because a generic is never entered as a specific.
         */
        GenericSpecificLookup() {
            add(CADENCE, CADENCE_BIKE, CADENCE_RUN);
            add(REVS, CRANK_REVS, RUN_STRIDES);
            add(POWER, POWER_BIKE);
            add(WORK, WORK_BIKE);
            add(SPEED, SPEED_BIKE, SPEED_GPS, SPEED_RUN, SPEED_SWIM);
            add(DISTANCE, DISTANCE_BIKE, DISTANCE_GPS, DISTANCE_RUN, DISTANCE_SWIM);
            add(ASCENT, ASCENT_BAROM, ASCENT_GPS, ASCENT_ROUTE);
            add(DESCENT, DESCENT_BAROM, DESCENT_GPS, DESCENT_ROUTE);
            add(ELEVATION, ELEVATION_BAROM, ELEVATION_GPS, ELEVATION_ROUTE);
            add(GRADE, GRADE_BAROM, GRADE_GPS, GRADE_ROUTE);
            add(VERT_SPEED, VERT_SPEED_BAROM, VERT_SPEED_GPS, VERT_SPEED_ROUTE);
            add(LAT, LAT_GPS, LAT_ROUTE);
            add(LON, LON_GPS, LON_ROUTE);
            add(HOR_ACC, HOR_ACC_GPS, HOR_ACC_ROUTE);
            add(HEADING, HEADING_GPS, HEADING_ROUTE);
        }
    }

    private final static GenericSpecificLookup GENERIC_SPECIFIC_LOOKUP = new GenericSpecificLookup();

    static {
        // Runs after VALUES and CODE_LOOKUP are initialized, since static initializers run in
        // textual order. A duplicate code throws AssertionError during class initialization, so
        // the enum cannot be used at all until the codes are unique.
        for (CruxDataType dataType : VALUES) {
            if (CODE_LOOKUP.get(dataType.code) != null)
                throw new AssertionError("Non unique code " + dataType.code);

            CODE_LOOKUP.put(dataType.code, dataType);
        }
    }

    /**
     * Wire code, limited by readUnsignedShort and writeUint16 to the range 0 to 65535.
     */
    private final int code;

    CruxDataType(int code) {
        this.code = code;
    }

    /**
     * Reads an unsigned short and maps it through CODE_LOOKUP; an unknown code raises
     * Decoder.EnumDecodingError naming this enum and the code instead of returning null.
     * SneakyThrows lets checked exceptions propagate without a throws clause.
     */
    @SneakyThrows
    public static CruxDataType decode(Decoder decoder) {
        int code = decoder.readUnsignedShort();
        CruxDataType type = fromCode(code);
        if (type != null)
            return type;

        throw new Decoder.EnumDecodingError("CruxDataType", code);
    }

    /**
     * Returns null for any int without a constant, including negatives and values above 65535, so
     * callers must check the result; decode is the throwing variant.
     */
    public static CruxDataType fromCode(int i) {
        return CODE_LOOKUP.get(i);
    }

    /**
     * Maps a zero-based index to one of the five heart-rate time-in-zone types, e.g. 2 gives
     * TIZ_HR3. Any other index, such as 5 or -1, logs an assert with the index as text and falls
     * back to TIZ_HR1, so the caller gets a type rather than an exception.
     */
    public static CruxDataType getHrZone(int idx) {
        switch(idx) {
            case 0:
                return TIZ_HR1;
            case 1:
                return TIZ_HR2;
            case 2:
                return TIZ_HR3;
            case 3:
                return TIZ_HR4;
            case 4:
                return TIZ_HR5;
        }
        Logger.logAssert("" + idx);
        return TIZ_HR1;
    }

    /**
     * Same scheme with eight zones: 0 to 7 give TIZ_PWR1 to TIZ_PWR8, e.g. 7 gives TIZ_PWR8, while
     * 8 logs an assert and returns TIZ_PWR1.
     */
    public static CruxDataType getPwrZone(int idx) {
        switch(idx) {
            case 0:
                return TIZ_PWR1;
            case 1:
                return TIZ_PWR2;
            case 2:
                return TIZ_PWR3;
            case 3:
                return TIZ_PWR4;
            case 4:
                return TIZ_PWR5;
            case 5:
                return TIZ_PWR6;
            case 6:
                return TIZ_PWR7;
            case 7:
                return TIZ_PWR8;
        }
        Logger.logAssert("" + idx);
        return TIZ_PWR1;
    }

    /**
     * Eight travel-assist-level zones indexed 0 to 7; an out-of-range index logs an assert and
     * returns TIZ_TAL_1.
     */
    static public CruxDataType getLevTravelAssistLevelZone(int idx) {
        switch (idx) {
            case 0:
                return TIZ_TAL_1;
            case 1:
                return TIZ_TAL_2;
            case 2:
                return TIZ_TAL_3;
            case 3:
                return TIZ_TAL_4;
            case 4:
                return TIZ_TAL_5;
            case 5:
                return TIZ_TAL_6;
            case 6:
                return TIZ_TAL_7;
            case 7:
                return TIZ_TAL_8;
        }
        Logger.logAssert("" + idx);
        return TIZ_TAL_1;
    }

    /**
     * Two zones only: 0 is TIZ_HR_BURN and 1 is TIZ_HR_BURST; any other index logs an assert and
     * returns TIZ_HR_BURN.
     */
    static public CruxDataType getBbZone(int idx) {
        switch (idx) {
            case 0:
                return TIZ_HR_BURN;
            case 1:
                return TIZ_HR_BURST;
        }
        Logger.logAssert("" + idx);
        return TIZ_HR_BURN;
    }

    /**
     * Writes the code as an unsigned 16-bit value, the counterpart of decode's readUnsignedShort,
     * so encoding then decoding HEARTRATE goes through 17 and yields HEARTRATE again.
     */
    public void encode(BinaryEncoder encoder) {
        encoder.writeUint16(code);
    }

    /**
     * Null for any type that is not a rate in the table, including accumulated types themselves;
     * e.g. CADENCE_RUN gives RUN_STRIDES, WORK gives null.
     */
    public CruxDataType getAccumType() {
        return RATE_ACCUM_LOOKUP.rateToAccum.get(this);
    }

    public int getCode() {
        return code;
    }

    /**
     * Null for generic types and for types in no group; e.g. LAT_ROUTE gives LAT, LAT gives null.
     */
    public CruxDataType getGenericType() {
        return GENERIC_SPECIFIC_LOOKUP.specificToGeneric.get(this);
    }

    /**
     *
     * @return The ma period in ms, or -1 if non moving average
     */
    public int getMaPeriodMs() {
        // Each window is its name's suffix in ms: an S suffix times 1000 and an M suffix times
        // 60000, e.g. POWER_20M gives 20 * 60000 = 1200000; the largest, 3600000, fits easily in
        // an int.
        switch (this) {
            case POWER_03S:
            case POWER_BIKE_LR_BALANCE_03S:
            case TORQUE_BIKE_03S:
                return 3000;

            case POWER_05S:
            case POWER_BIKE_LR_BALANCE_05S:
            case TORQUE_BIKE_05S:
                return 5000;

            case POWER_20S:
            case POWER_BIKE_LR_BALANCE_20S:
            case TORQUE_BIKE_20S:
                return 20000;

            case POWER_30S:
            case POWER_BIKE_LR_BALANCE_30S:
            case TORQUE_BIKE_30S:
                return 30000;

            case POWER_60S:
                return 60000;

            case POWER_05M:
                return 5 * 60000;

            case POWER_20M:
                return 20 * 60000;

            case POWER_30M:
                return 30 * 60000;

            case POWER_60M:
                return 60 * 60000;
        }

        // Any type not listed, including the percent-of-FTP averages, falls through to -1.
        return -1;
    }

    /**
     * True only for the accumulated side of a rate pair, e.g. DISTANCE_GPS or SWIM_STROKES; a type
     * can be neither rate nor accum.
     */
    public boolean isAccum() {
        return RATE_ACCUM_LOOKUP.accumToRate.containsKey(this);
    }

    /**
     * isCadence, isElevation, isPower, isRevs, isSpeed and isWork test fixed sets by identity and
     * do not consult the lookup tables, so a specific newly added to the generic lookup is not
     * picked up by them.
     */
    public boolean isCadence() {
        return this == CADENCE ||
                this == CADENCE_BIKE ||
                this == CADENCE_RUN;
    }

    public boolean isElevation() {
        return this == ELEVATION ||
                this == ELEVATION_BAROM ||
                this == ELEVATION_GPS;
    }

    /**
     * True only for types registered as a group head, e.g. HEADING; specifics such as HEADING_GPS
     * return false.
     */
    public boolean isGeneric() {
        return GENERIC_SPECIFIC_LOOKUP.genericToSpecific.containsKey(this);
    }

    /**
     * Includes POWER_BIKE_PERCENT_FTP but none of the moving averages such as POWER_03S.
     */
    public boolean isPower() {
        return this == POWER ||
                this == POWER_BIKE ||
                this == POWER_BIKE_PERCENT_FTP;
    }

    /**
     * True for the rate side of a pair, e.g. HEARTRATE or NIKE_FUEL_RATE.
     */
    public boolean isRate() {
        return RATE_ACCUM_LOOKUP.rateToAccum.containsKey(this);
    }

    public boolean isRevs() {
        return this == REVS ||
                this == CRANK_REVS ||
                this == RUN_STRIDES;
    }

    public boolean isSpeed() {
        return this == SPEED ||
                this == SPEED_BIKE ||
                this == SPEED_GPS ||
                this == SPEED_RUN ||
                this == SPEED_SWIM;
    }

    public boolean isWork() {
        return this == WORK ||
                this == WORK_BIKE;
    }

    /**
     * Inverse of getAccumType: WORK_BIKE gives POWER_BIKE, and any type not on the accumulated
     * side gives null.
     */
    public CruxDataType getRateType() {
        return RATE_ACCUM_LOOKUP.accumToRate.get(this);
    }

    /**
     * Returns null for any type that is not a generic, so callers check isGeneric or null first;
     * for a generic the array keeps the order passed to add.
     */
    public CruxDataType[] getSpecificTypes() {
        return GENERIC_SPECIFIC_LOOKUP.genericToSpecific.get(this);
    }

    /**
     * Decides which CruxAvgType aggregations apply to this type by grouping constants into
     * fall-through cases that share one return. A null avgType matches no comparison and yields
     * false. A constant missing from every case logs an assert with its name and returns false, so
     * each new constant needs a case here.
     */
    public boolean supportsAvgType(CruxAvgType avgType) {
        switch (this) {
            case POWER_03S:
            case POWER_BIKE_LR_BALANCE_03S:
            case TORQUE_BIKE_03S:
            case POWER_05S:
            case POWER_BIKE_LR_BALANCE_05S:
            case TORQUE_BIKE_05S:
            case POWER_20S:
            case POWER_BIKE_LR_BALANCE_20S:
            case TORQUE_BIKE_20S:
            case POWER_30S:
            case POWER_BIKE_LR_BALANCE_30S:
            case TORQUE_BIKE_30S:
            case POWER_60S:
            case POWER_05M:
            case POWER_20M:
            case POWER_30M:
            case POWER_60M:
                // Moving averages keep only extremes: POWER_20M supports MAX but not AVG or LAST.
                return (avgType == CruxAvgType.MIN ||
                        avgType == CruxAvgType.MAX);

            case ACCEL_X:
            case ACCEL_Y:
            case ACCEL_Z:
            case KICKR_ERG:
            case KICKR_LVL:
            case KICKR_RES:
            case KICKR_MODE:
            case SEGMENT_AHEAD_BEHIND_TIME:
            case SEGMENT_DURATION_TARGET:
            case SEGMENT_DISTANCE_REMAINING:
            case SEGMENT_DURATION_ESTIMATED:
            case ROUTE_TARGET_POWER:
            case ROUTE_TARGET_SPEED:
            case ROUTE_DISTANCE_NEXT_COURSE_POINT:
            case ROUTE_DISTANCE_REMAINING:
                // These types support no aggregation, so the method returns false for every
                // avgType.
                return false;

            case ASCENT:
            case DESCENT:

            case ASCENT_BAROM:
            case DESCENT_BAROM:

            case ASCENT_GPS:
            case DESCENT_GPS:

            case ASCENT_ROUTE:
            case DESCENT_ROUTE:

            case DURATION_ACTIVE:
            case DURATION_PAUSED:
            case DURATION_TOTAL:
            case SEGMENT_DURATION_ACTIVE:

            case DURATION_SWIM_ACTIVE:
            case DURATION_SWIM_IDLE:
                // Running totals such as durations and ascent only accumulate; AVG on
                // DURATION_ACTIVE returns false.
                return avgType == CruxAvgType.ACCUM;

            case DISTANCE:
            case DISTANCE_BIKE:
            case DISTANCE_GPS:
            case DISTANCE_RUN:
            case DISTANCE_SWIM:

            case WORK:
            case WORK_BIKE:

            case CALORIES:
            case CALORIES_HR:
            case CALORIES_PWR:

            case HEART_BEATS:
            case NIKE_FUEL:
            case CRANK_REVS:
            case RUN_STRIDES:
            case REVS:

                // Accumulated quantities also allow ACCUM_OVER_TIME, e.g. WORK with
                // ACCUM_OVER_TIME returns true.
                return (avgType == CruxAvgType.ACCUM ||
                        avgType == CruxAvgType.ACCUM_OVER_TIME);


            case CADENCE:
            case CADENCE_BIKE:
            case CADENCE_RUN:
            case SPEED:
            case SPEED_BIKE:
            case SPEED_GPS:
            case SPEED_RUN:
            case SPEED_SWIM:
            case GAP:

            case POWER:
            case POWER_BIKE:
            case POWER_TO_WEIGHT:
            case POWER_BIKE_LR_BALANCE:
            case POWER_BIKE_LEFT:
            case POWER_BIKE_LEFT_PERC:
            case POWER_BIKE_RIGHT:
            case POWER_BIKE_RIGHT_PERC:

            case POWER_BIKE_PEDAL_SMOOTHNESS_COMBINED:
            case POWER_BIKE_PEDAL_SMOOTHNESS_LEFT:
            case POWER_BIKE_PEDAL_SMOOTHNESS_RIGHT:
            case POWER_BIKE_TORQUE_EFFECTIVENESS_LEFT:
            case POWER_BIKE_TORQUE_EFFECTIVENESS_RIGHT:

            case TORQUE_BIKE:

            case CALORIE_RATE:
            case CALORIE_RATE_HR:
            case CALORIE_RATE_PWR:

            case HEARTRATE:
            case HEARTRATE_PERC:

            case POWER_BIKE_PERCENT_FTP:
            case POWER_BIKE_03S_PERCENT_FTP:
            case POWER_BIKE_05S_PERCENT_FTP:
            case POWER_BIKE_20S_PERCENT_FTP:
            case POWER_BIKE_30S_PERCENT_FTP:

            case NIKE_FUEL_RATE:

            case SWIM_STROKE_RATE:
                // Rates and live sensor values accept AVG, MIN, MAX and LAST but not ACCUM.
                return (avgType == CruxAvgType.AVG ||
                        avgType == CruxAvgType.MIN ||
                        avgType == CruxAvgType.MAX ||
                        avgType == CruxAvgType.LAST);

            case ELEVATION:
            case ELEVATION_BAROM:
            case ELEVATION_GPS:
            case ELEVATION_ROUTE:
            case GRADE:
            case GRADE_BAROM:
            case GRADE_GPS:
            case GRADE_ROUTE:
            case PRESSURE_BAROM:

            case MA_GCT_MS:
            case MA_SMOOTHNESS:
            case MA_SMOOTHNESS_X:
            case MA_SMOOTHNESS_Y:
            case MA_SMOOTHNESS_Z:
            case MA_VERT_OCS_CM:

            case TEMPERATURE:

            case TYRE_PRESSURE_FRONT:
            case TYRE_PRESSURE_REAR:

            case HEMOGLOBIN_SATURATED_PERCENT:
            case HEMOGLOBIN_TOTAL_CONCENTRATION:

            case HOR_ACC:
            case HOR_ACC_GPS:
            case HOR_ACC_ROUTE:

            case PIONEER_PM_EFFICIENCY:
                // Measured levels such as elevation, grade and temperature take the same four
                // aggregations as the rate group.
                return (avgType == CruxAvgType.AVG ||
                        avgType == CruxAvgType.MIN ||
                        avgType == CruxAvgType.MAX ||
                        avgType == CruxAvgType.LAST);

            case LENGTH_IS_ACTIVE:
            case SESSION_INDEX:
            case LAP_INDEX:
            case LENGTH_INDEX:
                // Indices and the length-active flag keep only the latest value.
                return avgType == CruxAvgType.LAST;

            case WORKOUT_STATE:
                return avgType == CruxAvgType.LAST;

            case WORKOUT_TYPE:
                return (avgType == CruxAvgType.FIRST ||
                        avgType == CruxAvgType.LAST);

            case SUMMARY_CLOUD_ID:
                return avgType == CruxAvgType.LAST;

            case LAT:
            case LON:
            case LAT_GPS:
            case LON_GPS:
            case LAT_ROUTE:
            case LON_ROUTE:
                return (avgType == CruxAvgType.FIRST ||
                        avgType == CruxAvgType.LAST);

            case TIME:
                return (avgType == CruxAvgType.FIRST ||
                        avgType == CruxAvgType.LAST);

            case BATTERY_LOCAL:
            case BATTERY_REMOTE:
            case BATTERY_WATCH:
            case GEAR_INDEX_FRONT:
            case GEAR_COUNT_FRONT:
            case GEAR_INDEX_REAR:
            case GEAR_COUNT_REAR:
            case HEADING:
            case HEADING_GPS:
            case HEADING_ROUTE:

            case BB_ZONE:
            case HEARTRATE_ZONE:
            case PWR_ZONE:
            case SPD_ZONE:

            case TYRE_PRESSURE_FRONT_OK:
            case TYRE_PRESSURE_REAR_OK:

            case GLUCOSE:
                // Status-like values such as batteries, gears, heading and zones keep only LAST.
                return avgType == CruxAvgType.LAST;

            case TIZ_HR1:
            case TIZ_HR2:
            case TIZ_HR3:
            case TIZ_HR4:
            case TIZ_HR5:

            case TIZ_PWR1:
            case TIZ_PWR2:
            case TIZ_PWR3:
            case TIZ_PWR4:
            case TIZ_PWR5:
            case TIZ_PWR6:
            case TIZ_PWR7:
            case TIZ_PWR8:

            case TIZ_HR_BURN:
            case TIZ_HR_BURST:

            case TIZ_TAL_1:
            case TIZ_TAL_2:
            case TIZ_TAL_3:
            case TIZ_TAL_4:
            case TIZ_TAL_5:
            case TIZ_TAL_6:
            case TIZ_TAL_7:
            case TIZ_TAL_8:
                // Time-in-zone counters accumulate only.
                return (avgType == CruxAvgType.ACCUM);

            case VERT_SPEED:
            case VERT_SPEED_BAROM:
            case VERT_SPEED_GPS:
            case VERT_SPEED_ROUTE:
                return false;

            case POWER_BIKE_NP:
            case POWER_BIKE_IF:
            case POWER_BIKE_TSS:
            case RELATIVE_EFFORT:
            case POWER_BIKE_VI:
                return (avgType == CruxAvgType.LAST);

            case PLAN_TARGET_POWER_LO:
            case PLAN_TARGET_POWER_HI:
            case PLAN_TARGET_CADENCE_LO:
            case PLAN_TARGET_CADENCE_HI:
            case PLAN_TARGET_HEARTRATE_LO:
            case PLAN_TARGET_HEARTRATE_HI:

            case PLAN_INTERVAL_DURATION_REMAINING:
            case PLAN_INTERVAL_DURATION:
            case PLAN_INTERVAL_DISTANCE_REMAINING:
            case PLAN_INTERVAL_DISTANCE:

            case PLAN_WORKOUT_DURATION_REMAINING:
            case PLAN_WORKOUT_DURATION:
            case PLAN_WORKOUT_DISTANCE:
            case PLAN_WORKOUT_DISTANCE_REMAINING:

            case PLAN_INTERVAL_INDEX:
            case PLAN_INTERVAL_COUNT:
                return false;

            case SWIM_POOL_LENGTHS:
            case SWIM_POOL_LENGTH_IDLE:
                return (avgType == CruxAvgType.ACCUM);

            case SWIM_STROKES:
                // SWIM_STROKES is the one type that also accepts ACCUM_PLUS_TIME.
                return (avgType == CruxAvgType.ACCUM ||
                        avgType == CruxAvgType.ACCUM_OVER_TIME ||
                        avgType == CruxAvgType.ACCUM_PLUS_TIME);

            case LEV_TRAVEL_ASSIST_LEVEL:
            case LEV_REMAINING_RANGE_M:
                return false;

            case LEV_BATTERY_0_PERC:
            case LEV_BATTERY_1_PERC:
                return (avgType == CruxAvgType.ACCUM);

        }

        // Reached only by a constant missing from every case above; logs the constant's name.
        Logger.logAssert(this.name());
        return false;
    }

    /**
     * Parallel classification to supportsAvgType, answering per type whether it has an instant
     * value. Accumulated totals, indices, time-in-zone counters, batteries, gears, heading, zones
     * and summary scores return false; live values, moving averages, plan and LEV fields return
     * true. An unlisted constant logs an assert with the constant itself and returns false.
     */
    public boolean supportsInstant() {
        switch (this) {
            case POWER_03S:
            case POWER_BIKE_LR_BALANCE_03S:
            case TORQUE_BIKE_03S:
            case POWER_05S:
            case POWER_BIKE_LR_BALANCE_05S:
            case TORQUE_BIKE_05S:
            case POWER_20S:
            case POWER_BIKE_LR_BALANCE_20S:
            case TORQUE_BIKE_20S:
            case POWER_30S:
            case POWER_BIKE_LR_BALANCE_30S:
            case TORQUE_BIKE_30S:
            case POWER_60S:
            case POWER_05M:
            case POWER_20M:
            case POWER_30M:
            case POWER_60M:

            case ACCEL_X:
            case ACCEL_Y:
            case ACCEL_Z:

            case KICKR_ERG:
            case KICKR_LVL:
            case KICKR_RES:
            case KICKR_MODE:

            case SEGMENT_AHEAD_BEHIND_TIME:
            case SEGMENT_DURATION_TARGET:
            case SEGMENT_DISTANCE_REMAINING:
            case SEGMENT_DURATION_ESTIMATED:

            case ROUTE_TARGET_POWER:
            case ROUTE_TARGET_SPEED:
            case ROUTE_DISTANCE_NEXT_COURSE_POINT:
            case ROUTE_DISTANCE_REMAINING:

            case SEGMENT_DURATION_ACTIVE:
                // Moving averages and the sensor and target fields are instant even though
                // supportsAvgType rejects most or all aggregations for them.
                return true;

            case DURATION_ACTIVE:
            case DURATION_PAUSED:
            case DURATION_TOTAL:
            case DURATION_SWIM_ACTIVE:
            case DURATION_SWIM_IDLE:

            case ASCENT:
            case DESCENT:

            case ASCENT_BAROM:
            case DESCENT_BAROM:

            case ASCENT_GPS:
            case DESCENT_GPS:

            case ASCENT_ROUTE:
            case DESCENT_ROUTE:

            case DISTANCE:
            case DISTANCE_BIKE:
            case DISTANCE_GPS:
            case DISTANCE_RUN:
            case DISTANCE_SWIM:

            case WORK:
            case WORK_BIKE:

            case CALORIES:
            case CALORIES_HR:
            case CALORIES_PWR:

            case HEART_BEATS:
            case NIKE_FUEL:
            case CRANK_REVS:
            case RUN_STRIDES:
            case REVS:

            case SWIM_POOL_LENGTHS:
            case SWIM_POOL_LENGTH_IDLE:
            case SWIM_STROKES:
                // Totals and counts have no instant form, e.g. DISTANCE_GPS returns false while
                // SPEED_GPS returns true.
                return false;

            case CADENCE:
            case CADENCE_BIKE:
            case CADENCE_RUN:
            case SPEED:
            case SPEED_BIKE:
            case SPEED_GPS:
            case SPEED_RUN:
            case SPEED_SWIM:
            case GAP:

            case POWER:
            case POWER_BIKE:
            case POWER_TO_WEIGHT:
            case POWER_BIKE_LR_BALANCE:
            case POWER_BIKE_LEFT:
            case POWER_BIKE_LEFT_PERC:
            case POWER_BIKE_RIGHT:
            case POWER_BIKE_RIGHT_PERC:

            case POWER_BIKE_PEDAL_SMOOTHNESS_COMBINED:
            case POWER_BIKE_PEDAL_SMOOTHNESS_LEFT:
            case POWER_BIKE_PEDAL_SMOOTHNESS_RIGHT:
            case POWER_BIKE_TORQUE_EFFECTIVENESS_LEFT:
            case POWER_BIKE_TORQUE_EFFECTIVENESS_RIGHT:

            case TORQUE_BIKE:

            case CALORIE_RATE:
            case CALORIE_RATE_HR:
            case CALORIE_RATE_PWR:

            case HEARTRATE:
            case HEARTRATE_PERC:

            case POWER_BIKE_PERCENT_FTP:
            case POWER_BIKE_03S_PERCENT_FTP:
            case POWER_BIKE_05S_PERCENT_FTP:
            case POWER_BIKE_20S_PERCENT_FTP:
            case POWER_BIKE_30S_PERCENT_FTP:

            case NIKE_FUEL_RATE:

            case SWIM_STROKE_RATE:

            case ELEVATION:
            case ELEVATION_BAROM:
            case ELEVATION_GPS:
            case ELEVATION_ROUTE:
            case GRADE:
            case GRADE_BAROM:
            case GRADE_GPS:
            case GRADE_ROUTE:
            case PRESSURE_BAROM:

            case MA_GCT_MS:
            case MA_SMOOTHNESS:
            case MA_SMOOTHNESS_X:
            case MA_SMOOTHNESS_Y:
            case MA_SMOOTHNESS_Z:
            case MA_VERT_OCS_CM:

            case TEMPERATURE:

            case TYRE_PRESSURE_FRONT:
            case TYRE_PRESSURE_REAR:

            case HEMOGLOBIN_SATURATED_PERCENT:
            case HEMOGLOBIN_TOTAL_CONCENTRATION:

            case HOR_ACC:
            case HOR_ACC_GPS:
            case HOR_ACC_ROUTE:

            case PIONEER_PM_EFFICIENCY:

            case TYRE_PRESSURE_FRONT_OK:
            case TYRE_PRESSURE_REAR_OK:

            case GLUCOSE:
                return true;

            case LENGTH_IS_ACTIVE:
            case SESSION_INDEX:
            case LAP_INDEX:
            case LENGTH_INDEX:
                // Indices are not instant, though they aggregate as LAST.
                return false;

            case WORKOUT_STATE:
            case WORKOUT_TYPE:
            case SUMMARY_CLOUD_ID:

            case LAT:
            case LON:
            case LAT_GPS:
            case LON_GPS:
            case LAT_ROUTE:
            case LON_ROUTE:

            case TIME:
                // State, type, cloud id, positions and time are instant, matching their FIRST or
                // LAST aggregation.
                return true;

            case BATTERY_LOCAL:
            case BATTERY_REMOTE:
            case BATTERY_WATCH:
            case GEAR_INDEX_FRONT:
            case GEAR_COUNT_FRONT:
            case GEAR_INDEX_REAR:
            case GEAR_COUNT_REAR:
            case HEADING:
            case HEADING_GPS:
            case HEADING_ROUTE:

            case BB_ZONE:
            case HEARTRATE_ZONE:
            case PWR_ZONE:
            case SPD_ZONE:

            case TIZ_HR1:
            case TIZ_HR2:
            case TIZ_HR3:
            case TIZ_HR4:
            case TIZ_HR5:

            case TIZ_PWR1:
            case TIZ_PWR2:
            case TIZ_PWR3:
            case TIZ_PWR4:
            case TIZ_PWR5:
            case TIZ_PWR6:
            case TIZ_PWR7:
            case TIZ_PWR8:

            case TIZ_HR_BURN:
            case TIZ_HR_BURST:

            case TIZ_TAL_1:
            case TIZ_TAL_2:
            case TIZ_TAL_3:
            case TIZ_TAL_4:
            case TIZ_TAL_5:
            case TIZ_TAL_6:
            case TIZ_TAL_7:
            case TIZ_TAL_8:
                // Status-like values and time-in-zone counters have no instant form.
                return false;

            case VERT_SPEED:
            case VERT_SPEED_BAROM:
            case VERT_SPEED_GPS:
            case VERT_SPEED_ROUTE:
                return true;

            case POWER_BIKE_NP:
            case POWER_BIKE_IF:
            case POWER_BIKE_TSS:
            case RELATIVE_EFFORT:
            case POWER_BIKE_VI:
                return false;

            case PLAN_TARGET_POWER_LO:
            case PLAN_TARGET_POWER_HI:
            case PLAN_TARGET_CADENCE_LO:
            case PLAN_TARGET_CADENCE_HI:
            case PLAN_TARGET_HEARTRATE_LO:
            case PLAN_TARGET_HEARTRATE_HI:

            case PLAN_INTERVAL_DURATION_REMAINING:
            case PLAN_INTERVAL_DURATION:
            case PLAN_INTERVAL_DISTANCE_REMAINING:
            case PLAN_INTERVAL_DISTANCE:

            case PLAN_WORKOUT_DURATION_REMAINING:
            case PLAN_WORKOUT_DURATION:
            case PLAN_WORKOUT_DISTANCE:
            case PLAN_WORKOUT_DISTANCE_REMAINING:

            case PLAN_INTERVAL_INDEX:
            case PLAN_INTERVAL_COUNT:

            case LEV_TRAVEL_ASSIST_LEVEL:
            case LEV_REMAINING_RANGE_M:
            case LEV_BATTERY_0_PERC:
            case LEV_BATTERY_1_PERC:
                return true;
        }

        // Logs the constant itself for any type not handled by a case above.
        Logger.logAssert(this);
        return false;
    }
}
