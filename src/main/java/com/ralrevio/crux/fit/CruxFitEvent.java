/*
 * Defines the event codes with an IntDef annotation, so lint can check ints marked
 * CruxFitEventEnum. Apart from INVALID, the 37 constants are declared in ascending order. The
 * numbering has gaps, so not every int between 0 and 47 names an event.
 */
package com.ralrevio.crux.fit;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxFitEvent {

    /**
     * INVALID is 0xFF (255), above every other event code.
     */
    public static final int INVALID = 0xFF;

    /**
     * Values 1 and 2 have no name here, so a native event code of 1 or 2 matches none of these
     * constants.
     */
    public static final int TIMER = 0;
    public static final int WORKOUT = 3;
    public static final int WORKOUT_STEP = 4;
    public static final int POWER_DOWN = 5;
    public static final int POWER_UP = 6;
    public static final int OFF_COURSE = 7;
    public static final int SESSION = 8;
    public static final int LAP = 9;
    public static final int COURSE_POINT = 10;
    public static final int BATTERY = 11;
    public static final int VIRTUAL_PARTNER_PACE = 12;
    public static final int HR_HIGH_ALERT = 13;
    public static final int HR_LOW_ALERT = 14;
    public static final int SPEED_HIGH_ALERT = 15;
    public static final int SPEED_LOW_ALERT = 16;
    public static final int CAD_HIGH_ALERT = 17;
    public static final int CAD_LOW_ALERT = 18;
    public static final int POWER_HIGH_ALERT = 19;
    public static final int POWER_LOW_ALERT = 20;
    public static final int RECOVERY_HR = 21;
    public static final int BATTERY_LOW = 22;
    public static final int TIME_DURATION_ALERT = 23;
    public static final int DISTANCE_DURATION_ALERT = 24;
    public static final int CALORIE_DURATION_ALERT = 25;
    public static final int ACTIVITY = 26;
    public static final int FITNESS_EQUIPMENT = 27;
    public static final int LENGTH = 28;
    /**
     * The numbering jumps from LENGTH (28) to USER_MARKER (32), leaving 29–31 unnamed.
     */
    public static final int USER_MARKER = 32;
    public static final int SPORT_POINT = 33;
    /**
     * 34 and 35 have no constant, and 37 through 41 are skipped before FRONT_GEAR_CHANGE.
     */
    public static final int CALIBRATION = 36;
    public static final int FRONT_GEAR_CHANGE = 42;
    public static final int REAR_GEAR_CHANGE = 43;
    public static final int RIDER_POSITION_CHANGE = 44;
    public static final int ELEV_HIGH_ALERT = 45;
    public static final int ELEV_LOW_ALERT = 46;
    public static final int COMM_TIMEOUT = 47;

    /**
     * Lists all 37 constants, INVALID included. With SOURCE retention this is only a build-time
     * lint check; ints read at run time are never compared against it.
     */
    @IntDef({
            INVALID,
            TIMER,
            WORKOUT,
            WORKOUT_STEP,
            POWER_DOWN,
            POWER_UP,
            OFF_COURSE,
            SESSION,
            LAP,
            COURSE_POINT,
            BATTERY,
            VIRTUAL_PARTNER_PACE,
            HR_HIGH_ALERT,
            HR_LOW_ALERT,
            SPEED_HIGH_ALERT,
            SPEED_LOW_ALERT,
            CAD_HIGH_ALERT,
            CAD_LOW_ALERT,
            POWER_HIGH_ALERT,
            POWER_LOW_ALERT,
            RECOVERY_HR,
            BATTERY_LOW,
            TIME_DURATION_ALERT,
            DISTANCE_DURATION_ALERT,
            CALORIE_DURATION_ALERT,
            ACTIVITY,
            FITNESS_EQUIPMENT,
            LENGTH,
            USER_MARKER,
            SPORT_POINT,
            CALIBRATION,
            FRONT_GEAR_CHANGE,
            REAR_GEAR_CHANGE,
            RIDER_POSITION_CHANGE,
            ELEV_HIGH_ALERT,
            ELEV_LOW_ALERT,
            COMM_TIMEOUT,
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxFitEventEnum {
    }
}
