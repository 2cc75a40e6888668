/*
 * Maps each CruxDefnType to one broad sensor category through a single switch, and lifts that
 * mapping to sets and to a membership test. fromDefn holds the whole mapping, and both
 * fromDefnArray and contains call it, so changing a case changes all three results. Types
 * deliberately left without a category and types missing from the switch both come back as NONE,
 * so NONE means "no dedicated category" rather than "unrecognized".
 */
package com.ralrevio.crux.track;

import java.util.EnumSet;
import java.util.Set;

import app.logging.Logger;

/**
 * Definition category.
 */
public enum CruxDefnCategory {

    /**
     * The eight data categories, plus NONE for types that belong to none of them; NONE is also the
     * fallback result of fromDefn, so callers see it in both cases.
     */
    HEART, CADENCE, POWER, GEAR_SELECTION, MUSCLE_OXYGEN, PLANNED_WORKOUT, TYRE_PRESSURE, LEV,
    NONE;

    /**
     * Returns the category for one definition type. A null argument throws NullPointerException,
     * because a switch on an enum reads its value. Cases are grouped by fall-through, so a new
     * constant must go into exactly one group; a constant left out falls past the switch to the
     * assertion below.
     */
    public static CruxDefnCategory fromDefn(CruxDefnType defnType) {
        switch (defnType) {

            case HEARTRATE_LAP_AVG:
            case HEARTRATE_LAP_MAX:
            case HEARTRATE_LAST_LAP_AVG:
            case HEARTRATE_LAST_LAP_MAX:
            case HEARTRATE_MAX:
            case HEARTRATE_AVG:
            case HEARTRATE_PERC:
            case HEARTRATE:
            case HEARTRATE_ZONE:
            case HEARTRATE_TIZ_VISUAL:
            case HEARTRATE_SET_AVG:
            case HEARTRATE_SET_MAX:
            case HEARTRATE_LAST_SET_AVG:
            case HEARTRATE_LAST_SET_MAX:
            // CALORIES and CALORIE_RATE are grouped with heart rate, so HEART.contains(CALORIES)
            // is true and a set of calorie fields yields {HEART}.
            case CALORIES:
            case CALORIE_RATE:
                return HEART;

            case CADENCE:
            case CADENCE_AVG:
            case CADENCE_LAP_AVG:
            case CADENCE_LAST_LAP_AVG:
            case CADENCE_LAP_MAX:
            case CADENCE_MAX:
                return CADENCE;

            // Every gear display shares one category (numeric, with totals, visual and tooth
            // ratio), so contains cannot tell front from rear.
            case GEAR_SELECTION_NUMBER:
            case GEAR_SELECTION_NUMBER_REAR:
            case GEAR_SELECTION_NUMBER_FRONT:
            case GEAR_SELECTION_NUMBER_WITH_TOTAL:
            case GEAR_SELECTION_NUMBER_REAR_WITH_TOTAL:
            case GEAR_SELECTION_NUMBER_FRONT_WITH_TOTAL:
            case GEAR_SELECTION_NUMBER_VISUAL:
            case GEAR_SELECTION_RATIO_NUMBER_OF_TEETH:
                return GEAR_SELECTION;

            // The POWER group also takes torque, mechanical work, power-to-weight, percent of FTP
            // and pedal metrics, so POWER.contains(TORQUE_BIKE_AVG) is true.
            case POWER_AVG:
            case POWER_LAP_AVG:
            case POWER_LAST_LAP_AVG:
            case POWER_CMP_AVG:
            case POWER_CMP_LAP_AVG:
            case POWER_LAP_MAX:
            case POWER_MAX:
            case POWER_05S_MAX:
            case POWER_05S:
            case POWER_03S_MAX:
            case POWER_03S:
            case POWER_20S:
            case POWER_20S_MAX:
            case POWER_30S:
            case POWER_30S_MAX:
            case POWER_60S:
            case POWER_60S_MAX:
            case POWER_05M:
            case POWER_05M_MAX:
            case POWER_20M:
            case POWER_20M_MAX:
            case POWER_30M:
            case POWER_30M_MAX:
            case POWER_60M:
            case POWER_60M_MAX:
            case POWER_BIKE_NP:
            case POWER_BIKE_NP_LAP:
            case POWER_BIKE_NP_LAST_LAP:
            case POWER_BIKE_IF:
            case POWER_BIKE_TSS:
            case POWER_BIKE_VI:
            case POWER_BIKE_LR_BALANCE:
            case POWER_BIKE_LR_BALANCE_AVG:
            case POWER_BIKE_LR_BALANCE_LAP_AVG:
            case POWER_BIKE_LR_BALANCE_LAST_LAP_AVG:
            case POWER_BIKE_LR_BALANCE_03S:
            case POWER_BIKE_LR_BALANCE_05S:
            case POWER_BIKE_LR_BALANCE_20S:
            case POWER_BIKE_LR_BALANCE_30S:
            case POWER_BIKE_PEDAL_SMOOTHNESS:
            case POWER_BIKE_TORQUE_EFFECTIVENESS:
            case POWER_BIKE_PEDAL_SMOOTHNESS_AVG:
            case POWER_BIKE_TORQUE_EFFECTIVENESS_AVG:
            case POWER_BIKE_PEDAL_SMOOTHNESS_LAP_AVG:
            case POWER_BIKE_TORQUE_EFFECTIVENESS_LAP_AVG:
            case POWER_BIKE_PEDAL_SMOOTHNESS_LAST_LAP_AVG:
            case POWER_BIKE_TORQUE_EFFECTIVENESS_LAST_LAP_AVG:
            case TORQUE_BIKE:
            case TORQUE_BIKE_AVG:
            case TORQUE_BIKE_LAP_AVG:
            case TORQUE_BIKE_LAST_LAP_AVG:
            case TORQUE_BIKE_03S:
            case TORQUE_BIKE_05S:
            case TORQUE_BIKE_20S:
            case TORQUE_BIKE_30S:
            case MECHANICAL_WORK_BIKE:
            // POWER_KICKR counts as power, but KICKR_ERG, KICKR_LVL and KICKR_RES further down
            // return NONE.
            case POWER_KICKR:
            case POWER_TO_WEIGHT:
            case POWER_TO_WEIGHT_AVG:
            case POWER_TO_WEIGHT_LAP_AVG:
            case POWER_TO_WEIGHT_LAST_LAP_AVG:
            // Only the visual power time-in-zone type is POWER; the numbered TIZ_PWR1 to TIZ_PWR8
            // types are listed under NONE.
            case POWER_TIZ_VISUAL:
            case POWER_ZONE:
            case POWER_BIKE_PERCENT_FTP:
            case POWER_BIKE_PERCENT_FTP_AVG:
            case POWER_BIKE_PERCENT_FTP_LAP:
            case POWER_BIKE_PERCENT_FTP_LAST_LAP:
            case POWER_BIKE_03S_PERCENT_FTP:
            case POWER_BIKE_05S_PERCENT_FTP:
            case POWER_BIKE_20S_PERCENT_FTP:
            case POWER_BIKE_30S_PERCENT_FTP:
            case PIONEER_PM_EFFICIENCY:
            case PIONEER_PM_EFFICIENCY_AVG:
            case PIONEER_PM_EFFICIENCY_LAP_AVG:
                return POWER;

            // MUSCLE OXYGEN
            case MUSCLE_OXYGEN_TOTAL_CONCENTRATION:
            case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_MIN:
            case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_AVG:
            case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_MAX:
            case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_LAP_MIN:
            case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_LAP_AVG:
            case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_LAP_MAX:
            case MUSCLE_OXYGEN_SATURATED_PERCENT:
            case MUSCLE_OXYGEN_SATURATED_PERCENT_MIN:
            case MUSCLE_OXYGEN_SATURATED_PERCENT_AVG:
            case MUSCLE_OXYGEN_SATURATED_PERCENT_MAX:
            case MUSCLE_OXYGEN_SATURATED_PERCENT_LAP_MIN:
            case MUSCLE_OXYGEN_SATURATED_PERCENT_LAP_AVG:
            case MUSCLE_OXYGEN_SATURATED_PERCENT_LAP_MAX:
                return MUSCLE_OXYGEN;

            // PLANNED WORKOUT
            case PLAN_TARGET_CADENCE:
            // Plan targets go to PLANNED_WORKOUT, not to the measure they target, so
            // HEART.contains(PLAN_TARGET_HEARTRATE) is false.
            case PLAN_TARGET_HEARTRATE:
            case PLAN_TARGET_POWER:
            case PLAN_WORKOUT_REMAINING:
            case PLAN_INTERVAL_COUNT:
            case PLAN_INTERVAL_REMAINING:
                return PLANNED_WORKOUT;

            // TYRE PRESSURE
            case TYRE_PRESSURE:
                // TYRE_PRESSURE is the only member of its category.
                return TYRE_PRESSURE;

            // LEV
            case LEV_BATTERY_PERC:
            // Battery percentage, assist level and range are grouped under LEV; BATTERY_LOCAL and
            // BATTERY_REMOTE, listed below, return NONE instead.
            case TRAVEL_ASSIST_LEVEL:
            case REMAINING_RANGE:
                return LEV;

            // Types listed here return NONE without triggering the assertion, unlike a type left
            // out of the switch entirely.
            case ASCENT:
            case ASCENT_LAP:
            case ASCENT_LAST_LAP:
            case BATTERY_LOCAL:
            case BATTERY_REMOTE:
            case DESCENT:
            case DESCENT_LAP:
            case DESCENT_LAST_LAP:
            case DISTANCE:
            case DISTANCE_LAP:
            case DISTANCE_LAST_LAP:
            case DURATION_ACTIVE:
            case DURATION_ACTIVE_LAP:
            case DURATION_ACTIVE_BEST:
            case DURATION_ACTIVE_LAST:
            case DURATION_PAUSED:
            case DURATION_TOTAL:
            case ELEVATION:
            case ELEVATION_MIN:
            case ELEVATION_MAX:
            case ROUTE_DISTANCE_NEXT_COURSE_POINT:
            case ROUTE_DISTANCE_REMAINING:
            // Route targets stay in NONE even when they name power or speed, so
            // POWER.contains(ROUTE_TARGET_POWER) is false.
            case ROUTE_TARGET_POWER:
            case ROUTE_TARGET_SPEED:
            case GAP:
            case GAP_AVG:
            case GAP_LAP_AVG:
            case GAP_LAST_LAP_AVG:
            case GRADE:
            case GRADE_AVG:
            case GRADE_LAP_AVG:
            case GRADE_LAST_LAP_AVG:
            case HEADING_GPS:
            case HOR_ACC_GPS:
            case KICKR_ERG:
            case KICKR_LVL:
            case KICKR_RES:
            case LAP_NUMBER:
            case LAT:
            case LON:
            case TEMPERATURE:
            case TEMPERATURE_AVG:
            case TEMPERATURE_MAX:
            case TEMPERATURE_MIN:
            case SEGMENT_DURATION_ACTIVE:
            case SEGMENT_AHEAD_BEHIND_TIME:
            case SEGMENT_DURATION_TARGET:
            case SEGMENT_DISTANCE_REMAINING:
            case SEGMENT_DURATION_ESTIMATED:
            case SPEED:
            case SPEED_AVG:
            case SPEED_BEST_AVG:
            case SPEED_CMP_AVG:
            case SPEED_CMP_LAP_AVG:
            case SPEED_LAP_AVG:
            case SPEED_LAP_MAX:
            case SPEED_LAST_LAP_AVG:
            case SPEED_MAX:
            case START_TIME:
            case TIME:
            // Numbered time-in-zone types for both power and heart rate are NONE; only
            // POWER_TIZ_VISUAL and HEARTRATE_TIZ_VISUAL get a category.
            case TIZ_PWR1:
            case TIZ_PWR2:
            case TIZ_PWR3:
            case TIZ_PWR4:
            case TIZ_PWR5:
            case TIZ_PWR6:
            case TIZ_PWR7:
            case TIZ_PWR8:
            case TIZ_HR1:
            case TIZ_HR2:
            case TIZ_HR3:
            case TIZ_HR4:
            case TIZ_HR5:
            case VERT_SPEED:
            case RELATIVE_EFFORT:
            case WORKOUT_TYPE:
            case GLUCOSE:
            case SWOLF:
            case SWOLF_SET:
            case SWOLF_LAST_SET:
            case SWOLF_LENGTH:
            case SWOLF_LAST_LENGTH:
            case LENGTH_IS_ACTIVE:
            case DURATION_ACTIVE_LENGTH:
            case DURATION_ACTIVE_LAST_LENGTH:
            case SWIM_STROKES_LENGTH:
            case SWIM_STROKES_LAST_LENGTH:
            case SWIM_STROKE_RATE_AVG:
            case SWIM_STROKE_RATE_SET_AVG:
            case SWIM_STROKE_RATE_LAST_SET_AVG:
            case DISTANCE_SET:
            case DURATION_SET:
            case SET_NUMBER:
            case SWIM_STROKE_RATE:
            case SWIM_STROKES:
            case SWIM_STROKES_SET:
            case SWIM_STROKES_LAST_SET:
            case SWIM_POOL_LENGTHS:
            case SWIM_POOL_LENGTHS_SET:
            case SWIM_POOL_LENGTHS_LAST_SET:
                return NONE;
        }
        // Reached only for a constant named in no case; it is logged through the assertion helper
        // and treated as uncategorized instead of throwing.
        Logger.logAssert(defnType);
        return NONE;
    }

    /**
     * @return a possibly empty set
     */
    public static Set<CruxDefnCategory> fromDefnArray(Set<CruxDefnType> defnArray) {
        // An EnumSet holds at most one entry per category, so ten heart-rate types collapse to
        // {HEART}. An empty input returns an empty set, and NONE is included whenever any input
        // type has no category.
        Set<CruxDefnCategory> ret = EnumSet.noneOf(CruxDefnCategory.class);
        for (CruxDefnType defnType : defnArray) {
            ret.add(fromDefn(defnType));
        }
        return ret;
    }

    /**
     * True when the type's category is this constant; NONE.contains returns true both for types
     * listed as uncategorized and for unlisted ones.
     */
    public boolean contains(CruxDefnType defnType) {
        return fromDefn(defnType) == this;
    }

}
