/*
 * Defines integer codes for workout states, a source-only IntDef annotation for lint checks on
 * them, and a helper that turns a code into its constant's name.
 */
package com.ralrevio.crux.track;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import app.logging.Logger;

public class CruxWorkoutState {

    /** No workout */
    public static final int NONE            = 0;

    /** Workout ready */
    public static final int READY           = 1;

    /** Workout active */
    public static final int ACTIVE          = 2;

    /** Workout paused by user */
    public static final int PAUSED_USER     = 3;

    /** Workout paused automatically */
    public static final int PAUSED_AUTO     = 4;

    /** Ride imminent */
    public static final int IMMINENT        = 5;

    /** Recovery period in progress */
    public static final int RECOVERING      = 6;

    @IntDef({NONE, READY, ACTIVE, PAUSED_USER, PAUSED_AUTO, IMMINENT, RECOVERING})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxWorkoutStateEnum {

    }

    /**
     * Any value outside 0..6 triggers Logger.logAssert with that value and still returns a
     * readable string, e.g. 9 gives "UNKNOWN_9"; a new state needs a case here as well as an entry
     * in the IntDef.
     */
    public static String toString(@CruxWorkoutStateEnum int state) {
        switch (state) {
            case NONE:          return "NONE";
            case READY:         return "READY";
            case ACTIVE:        return "ACTIVE";
            case PAUSED_USER:   return "PAUSED_USER";
            case PAUSED_AUTO:   return "PAUSED_AUTO";
            case IMMINENT:      return "IMMINENT";
            case RECOVERING:    return "RECOVERING";
        }

        Logger.logAssert(state);
        return "UNKNOWN_" + state;
    }

}
