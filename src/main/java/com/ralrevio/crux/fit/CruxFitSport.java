/*
 * Integer codes for sports, declared as plain int constants and grouped by the CruxFitSportEnum
 * annotation so that lint can check ints wherever that annotation is applied. The codes run
 * without gaps from 0 to 48. ALL sits apart at 254 and INVALID at 255 (0xFF), and nothing is
 * defined between 49 and 253.
 */
package com.ralrevio.crux.fit;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxFitSport {

    /**
     * Codes are consecutive from here to FLOOR_CLIMBING; a new code needs both a constant and an
     * entry in the IntDef list below, or lint will flag its use.
     */
    public static final int GENERIC = 0;
    public static final int RUNNING = 1;
    public static final int CYCLING = 2;
    public static final int TRANSITION = 3;
    public static final int FITNESS_EQUIPMENT = 4;
    public static final int SWIMMING = 5;
    public static final int BASKETBALL = 6;
    public static final int SOCCER = 7;
    public static final int TENNIS = 8;
    public static final int AMERICAN_FOOTBALL = 9;
    public static final int TRAINING = 10;
    public static final int WALKING = 11;
    public static final int CROSS_COUNTRY_SKIING = 12;
    public static final int ALPINE_SKIING = 13;
    public static final int SNOWBOARDING = 14;
    public static final int ROWING = 15;
    public static final int MOUNTAINEERING = 16;
    public static final int HIKING = 17;
    public static final int MULTISPORT = 18;
    public static final int PADDLING = 19;
    public static final int FLYING = 20;
    public static final int E_BIKING = 21;
    public static final int MOTORCYCLING = 22;
    public static final int BOATING = 23;
    public static final int DRIVING = 24;
    public static final int GOLF = 25;
    public static final int HANG_GLIDING = 26;
    public static final int HORSEBACK_RIDING = 27;
    public static final int HUNTING = 28;
    public static final int FISHING = 29;
    public static final int INLINE_SKATING = 30;
    public static final int ROCK_CLIMBING = 31;
    public static final int SAILING = 32;
    public static final int ICE_SKATING = 33;
    public static final int SKY_DIVING = 34;
    public static final int SNOWSHOEING = 35;
    public static final int SNOWMOBILING = 36;
    public static final int STAND_UP_PADDLEBOARDING = 37;
    public static final int SURFING = 38;
    public static final int WAKEBOARDING = 39;
    public static final int WATER_SKIING = 40;
    public static final int KAYAKING = 41;
    public static final int RAFTING = 42;
    public static final int WINDSURFING = 43;
    public static final int KITESURFING = 44;
    public static final int TACTICAL = 45;
    public static final int JUMPMASTER = 46;
    public static final int BOXING = 47;
    public static final int FLOOR_CLIMBING = 48;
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
     * SOURCE retention keeps this annotation out of compiled classes, so it constrains ints only
     * during static checks; at runtime any int, listed or not, passes through unchecked.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({GENERIC, RUNNING, CYCLING, TRANSITION, FITNESS_EQUIPMENT, SWIMMING,
            BASKETBALL, SOCCER, TENNIS, AMERICAN_FOOTBALL, TRAINING, WALKING,
            CROSS_COUNTRY_SKIING, ALPINE_SKIING, SNOWBOARDING, ROWING, MOUNTAINEERING,
            HIKING, MULTISPORT, PADDLING, FLYING, E_BIKING, MOTORCYCLING, BOATING,
            DRIVING, GOLF, HANG_GLIDING, HORSEBACK_RIDING, HUNTING, FISHING,
            INLINE_SKATING, ROCK_CLIMBING, SAILING, ICE_SKATING, SKY_DIVING,
            SNOWSHOEING, SNOWMOBILING, STAND_UP_PADDLEBOARDING, SURFING, WAKEBOARDING,
            WATER_SKIING, KAYAKING, RAFTING, WINDSURFING, KITESURFING, TACTICAL,
            JUMPMASTER, BOXING, FLOOR_CLIMBING, ALL, INVALID
    })
    public @interface CruxFitSportEnum {
    }
}
