/*
 * Integer codes for sub-sports, declared as plain int constants and grouped by the
 * CruxFitSubSportEnum annotation for lint checking. The codes run without gaps from 0 to 52. ALL
 * is 254 and INVALID is 255 (0xFF), and nothing is defined between 53 and 253.
 */
package com.ralrevio.crux.fit;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxFitSubSport {

    /**
     * Codes are consecutive from here to MAP; a new code needs both a constant and an entry in the
     * IntDef list below. The same int can appear in both this class and CruxFitSport (both define
     * GENERIC as 0 and ALL as 254), so the annotation, not the value, tells which set a parameter
     * belongs to.
     */
    public static final int GENERIC = 0;
    public static final int TREADMILL = 1;
    public static final int STREET = 2;
    public static final int TRAIL = 3;
    public static final int TRACK = 4;
    public static final int SPIN = 5;
    public static final int INDOOR_CYCLING = 6;
    public static final int ROAD = 7;
    public static final int MOUNTAIN = 8;
    public static final int DOWNHILL = 9;
    public static final int RECUMBENT = 10;
    public static final int CYCLOCROSS = 11;
    public static final int HAND_CYCLING = 12;
    public static final int TRACK_CYCLING = 13;
    public static final int INDOOR_ROWING = 14;
    public static final int ELLIPTICAL = 15;
    public static final int STAIR_CLIMBING = 16;
    public static final int LAP_SWIMMING = 17;
    public static final int OPEN_WATER = 18;
    public static final int FLEXIBILITY_TRAINING = 19;
    public static final int STRENGTH_TRAINING = 20;
    public static final int WARM_UP = 21;
    public static final int MATCH = 22;
    public static final int EXERCISE = 23;
    public static final int CHALLENGE = 24;
    public static final int INDOOR_SKIING = 25;
    public static final int CARDIO_TRAINING = 26;
    public static final int INDOOR_WALKING = 27;
    public static final int E_BIKE_FITNESS = 28;
    public static final int BMX = 29;
    public static final int CASUAL_WALKING = 30;
    public static final int SPEED_WALKING = 31;
    public static final int BIKE_TO_RUN_TRANSITION = 32;
    public static final int RUN_TO_BIKE_TRANSITION = 33;
    public static final int SWIM_TO_BIKE_TRANSITION = 34;
    public static final int ATV = 35;
    public static final int MOTOCROSS = 36;
    public static final int BACKCOUNTRY = 37;
    public static final int RESORT = 38;
    public static final int RC_DRONE = 39;
    public static final int WINGSUIT = 40;
    public static final int WHITEWATER = 41;
    public static final int SKATE_SKIING = 42;
    public static final int YOGA = 43;
    public static final int PILATES = 44;
    public static final int INDOOR_RUNNING = 45;
    public static final int GRAVEL_CYCLING = 46;
    public static final int E_BIKE_MOUNTAIN = 47;
    public static final int COMMUTING = 48;
    public static final int MIXED_SURFACE = 49;
    public static final int NAVIGATE = 50;
    public static final int TRACK_ME = 51;
    public static final int MAP = 52;
    /**
     * ALL sits outside the consecutive range, one below INVALID.
     */
    public static final int ALL = 254;

    /**
     * 0xFF equals CruxFitValid.INVALID_ENUM, the value used as the unset marker for one-byte enum
     * fields.
     */
    public static final int INVALID = 0xFF;

    /**
     * SOURCE retention means the check happens only in static analysis; at runtime any int passes
     * through unchecked.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({GENERIC, TREADMILL, STREET, TRAIL, TRACK, SPIN,
            INDOOR_CYCLING, ROAD, MOUNTAIN, DOWNHILL, RECUMBENT, CYCLOCROSS,
            HAND_CYCLING, TRACK_CYCLING, INDOOR_ROWING, ELLIPTICAL,
            STAIR_CLIMBING, LAP_SWIMMING, OPEN_WATER, FLEXIBILITY_TRAINING,
            STRENGTH_TRAINING, WARM_UP, MATCH, EXERCISE, CHALLENGE, INDOOR_SKIING,
            CARDIO_TRAINING, INDOOR_WALKING, E_BIKE_FITNESS, BMX, CASUAL_WALKING,
            SPEED_WALKING, BIKE_TO_RUN_TRANSITION, RUN_TO_BIKE_TRANSITION,
            SWIM_TO_BIKE_TRANSITION, ATV, MOTOCROSS, BACKCOUNTRY, RESORT, RC_DRONE,
            WINGSUIT, WHITEWATER, SKATE_SKIING, YOGA, PILATES, INDOOR_RUNNING,
            GRAVEL_CYCLING, E_BIKE_MOUNTAIN, COMMUTING, MIXED_SURFACE, NAVIGATE,
            TRACK_ME, MAP, ALL, INVALID
    })
    public @interface CruxFitSubSportEnum {
    }
}
