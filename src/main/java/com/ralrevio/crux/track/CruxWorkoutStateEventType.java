package com.ralrevio.crux.track;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import app.logging.Logger;

/**
 * Integer codes for workout state transitions, separate from the CruxWorkoutState values. Equal
 * numbers mean different things in the two classes, e.g. IMMINENT is 6 here and 5 there.
 */
public class CruxWorkoutStateEventType {

    /** Workout has started */
    public static final int STARTED             = 0;

    /** Workout has been paused by the user */
    public static final int USER_PAUSED         = 1;

    /** Workout has been paused automatically */
    public static final int AUTO_PAUSED         = 2;

    /** Workout has been resumed by the user */
    public static final int USER_RESUMED        = 3;

    /** Workout has been resumed automatically */
    public static final int AUTO_RESUMED        = 4;

    /** Workout has ended */
    public static final int STOPPED             = 5;

    /** Ride imminent has been detected */
    public static final int IMMINENT            = 6;

    /** The ride imminent state has been cancelled */
    public static final int NOT_IMMINENT        = 7;

    /** A rest period has been detected */
    public static final int RECOVERY_STARTED    = 8;

    /** The rest period has been cancelled */
    public static final int RECOVERY_CANCELLED  = 9;

    /** A rest period is completed */
    public static final int RECOVERY_COMPLETED  = 10;

    @IntDef({STARTED, USER_PAUSED, AUTO_PAUSED, USER_RESUMED, AUTO_RESUMED,
            STOPPED, IMMINENT, NOT_IMMINENT, RECOVERY_STARTED, RECOVERY_CANCELLED,
            RECOVERY_COMPLETED})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxWorkoutStateEventTypeEnum {

    }

    /**
     * Unlisted codes raise a logged assertion and give "UNKNOWN_" plus the number, so a new
     * constant also needs a case here.
     */
    public static String toString(@CruxWorkoutStateEventTypeEnum int state) {
        switch (state) {
            case STARTED:           return "STARTED";
            case USER_PAUSED:       return "USER_PAUSED";
            case AUTO_PAUSED:       return "AUTO_PAUSED";
            case USER_RESUMED:      return "USER_RESUMED";
            case AUTO_RESUMED:      return "AUTO_RESUMED";
            case STOPPED:           return "STOPPED";
            case IMMINENT:          return "IMMINENT";
            case NOT_IMMINENT:      return "NOT_IMMINENT";
            case RECOVERY_STARTED:  return "RECOVERY_STARTED";
            case RECOVERY_CANCELLED:return "RECOVERY_CANCELLED";
            case RECOVERY_COMPLETED:return "RECOVERY_COMPLETED";
        }

        Logger.logAssert(state);
        return "UNKNOWN_" + state;
    }
}
