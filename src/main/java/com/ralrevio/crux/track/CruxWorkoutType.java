/*
 * Maps integer workout-type codes to yes/no classifications, to FIT sport and sub-sport codes, and
 * to the activity-name strings of several other vocabularies, one method per vocabulary.
 * Classification and FIT conversion are forwarded to native functions, which need the library that
 * the static initializer loads on first active use of the class. The other mappings are plain Java
 * switches over the int constants. The constants are checked only by lint through a
 * source-retention IntDef, so most switch-based mappers keep a default branch that reports a stray
 * int through Logger.assertUnexpected and returns a fallback. isAssociated combines the native
 * classification with DeviceType and ProductType to decide whether a sensor goes with a workout.
 */
package com.ralrevio.crux.track;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import app.connection.DeviceType;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import app.logging.Logger;

import sensor.ant.ProductType;

import units.Speed;

/**
 * A "workout type" is basically the activity.
 */
@SuppressWarnings("WeakerAccess")
public class CruxWorkoutType {

    /**
     * Source retention makes this list a lint check only: the compiled methods still accept any
     * int, which is why the mappers below keep default branches. A new constant has to be added
     * here and to VALUES to be accepted by lint and included in iteration over VALUES.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            BIKING,
            RUNNING,
            FE,
            RUNNING_TRACK,
            RUNNING_TRAIL,
            RUNNING_TREADMILL,
            WALKING,
            WALKING_SPEED,
            WALKING_NORDIC,
            HIKING,
            MOUNTAINEERING,
            BIKING_CYCLECROSS,
            BIKING_INDOOR,
            BIKING_MOUNTAIN,
            BIKING_RECUMBENT,
            BIKING_ROAD,
            BIKING_TRACK,
            BIKING_MOTOCYCLING,
            BIKING_INDOOR_CYCLING_CLASS,
            FE_GENERAL,
            FE_TREADMILL,
            FE_ELLIPTICAL,
            FE_BIKE,
            FE_ROWER,
            FE_CLIMBER,
            FE_STEPPER,
            FE_STEP_MILL,
            FE_TREAD_CLIMBER,
            FE_TOTAL_BODY,
            SWIMMING,
            SWIMMING_LAP,
            SWIMMING_OPEN_WATER,
            SNOWBOARDING,
            SKIING,
            SKIING_DOWNHILL,
            SKIINGCROSS_COUNTRY,
            SKATING,
            SKATING_ICE,
            SKATING_INLINE,
            LONG_BOARDING,
            SAILING,
            WINDSURFING,
            CANOEING,
            KAYAKING,
            ROWING,
            KITEBOARDING,
            STAND_UP_PADDLE_BOARD,
            WORKOUT,
            CARDIO_CLASS,
            STAIR_CLIMBER,
            WHEELCHAIR,
            GOLFING,
            OTHER,
            MULTISPORT,
            TRANSITION,
            E_BIKING,
            TICKR_OFFLINE,
            WALKING_TREADMILL,
            BIKING_INDOOR_TRAINER
    })
    public @interface CruxWorkoutTypeEnum {
    }

    static {
        // Runs on first active use of the class, such as a call to any static method here or a
        // read of VALUES. Reading only the int constants does not trigger it, because compile-time
        // constants are inlined into the caller. If the library cannot be loaded, class
        // initialization fails with UnsatisfiedLinkError and none of the native methods below can
        // be used.
        System.loadLibrary("CruxAndroid");
    }

    /**
     * Converts a FIT sport and sub-sport pair into a workout-type int; fromFitSport is its only
     * Java caller in this class.
     */
    private static native int from_fit_sport(int sport, int sub_sport);
    /**
     * Runs in the direction opposite to from_fit_sport. getFitSportCode and getFitSubSportCode
     * each call one of these two separately, so a caller writing both FIT fields passes the same
     * workout type to both.
     */
    private static native int get_fit_sport(int workout_type); // fit activityType
    private static native int get_fit_sub_sport(int workout_type); // fit activitySubType

    /**
     * The public is* wrappers only forward to these natives. Every bike, run, swim, gym and
     * outdoor decision in this class, including those in isAssociated and getTcxActivityType,
     * therefore comes from the native side.
     */
    private static native boolean is_bike(int workout_type);
    private static native boolean is_run(int workout_type);
    private static native boolean is_swim(int workout_type);
    private static native boolean is_gym(int workout_type);
    private static native boolean is_outdoor(int workout_type);

    public static boolean isBike(@CruxWorkoutTypeEnum int workout_type) {
        return is_bike(workout_type);
    }

    public static boolean isRun(@CruxWorkoutTypeEnum int workout_type) {
        return is_run(workout_type);
    }

    public static boolean isSwim(@CruxWorkoutTypeEnum int workout_type) {
        return is_swim(workout_type);
    }

    public static boolean isGym(@CruxWorkoutTypeEnum int workout_type) {
        return is_gym(workout_type);
    }

    public static boolean isOutdoor(@CruxWorkoutTypeEnum int workout_type) {
        return is_outdoor(workout_type);
    }

    /**
     * Unlike the other predicates, this is a plain Java equality test against MULTISPORT (62), so
     * TRANSITION (63) and every other value return false.
     */
    public static boolean isMultiSport(@CruxWorkoutTypeEnum int workout_type) {
        return workout_type == MULTISPORT;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    public static int fromFitSport(int sport, int sub_sport) {
        // The result is not checked against VALUES or the IntDef here, so a caller can receive
        // whatever int the native conversion returns.
        return from_fit_sport(sport, sub_sport);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    public static boolean isAssociated(@CruxWorkoutTypeEnum int workoutType, @NonNull DeviceType deviceType, @NonNull ProductType productType) {
        // The checks run in order and the first match wins, so a heart-rate device returns true
        // before the workout type is examined at all. Any pairing that gets through every test
        // returns false.
        if (deviceType == DeviceType.HEARTRATE)
            return true; // Always associate HR

        // Everything in this block depends on isBike accepting the type. For a type it rejects,
        // trainers, headwind devices and bike sensors are never associated. For a type it accepts,
        // a BIKE_POWER device returns true whatever isOutdoor says.
        if (isBike(workoutType)) {
            // A trainer product or a headwind device qualifies here only when isOutdoor rejects
            // the type. For example, a trainer paired with a road ride that isOutdoor accepts
            // falls through to the later tests and returns true only if its DeviceType is one of
            // the four bike sensors.
            if ((productType.isTrainer() || deviceType == DeviceType.HEADWIND) && !isOutdoor(workoutType))
                return true; // Associate head wind/trainer with biking that is not outdoor
            // HEADWIND reaches this test only when the previous one failed, which for this class
            // type means isOutdoor reported it as outdoor. This test keeps the headwind associated
            // with the class in that case too.
            if ((deviceType == DeviceType.HEADWIND) && (workoutType == BIKING_INDOOR_CYCLING_CLASS))
                return true; // Always associate head wind with spin class
            // Accepts every remaining device type for BIKING_INDOOR, for example a FOOTPOD, as
            // long as isBike accepted the type.
            if (workoutType == BIKING_INDOOR)
                return true; // Always associate with indoor biking
            if ((deviceType == DeviceType.BIKE_CADENCE) ||
                    (deviceType == DeviceType.BIKE_POWER) ||
                    (deviceType == DeviceType.BIKE_SPEED) ||
                    (deviceType == DeviceType.BIKE_SPEED_CADENCE))
                return true; // Always associate BIKE sensors
        }

        // This footpod test sits outside the bike block, so it is still reached for a type that
        // isBike accepts if none of the bike tests matched.
        if (isRun(workoutType) && deviceType == DeviceType.FOOTPOD)
            return true; // Always associate footpod with running

        return false;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    public static final int BIKING = 0;
    public static final int RUNNING = 1;
    public static final int FE = 2;
    public static final int RUNNING_TRACK = 3;
    public static final int RUNNING_TRAIL = 4;
    public static final int RUNNING_TREADMILL = 5;
    public static final int WALKING = 6;
    public static final int WALKING_SPEED = 7;
    public static final int WALKING_NORDIC = 8;
    public static final int HIKING = 9;
    public static final int MOUNTAINEERING = 10;
    public static final int BIKING_CYCLECROSS = 11;
    public static final int BIKING_INDOOR = 12;
    public static final int BIKING_MOUNTAIN = 13;
    public static final int BIKING_RECUMBENT = 14;
    public static final int BIKING_ROAD = 15;
    public static final int BIKING_TRACK = 16;
    public static final int BIKING_MOTOCYCLING = 17;
    public static final int FE_GENERAL = 18;
    public static final int FE_TREADMILL = 19;
    public static final int FE_ELLIPTICAL = 20;
    public static final int FE_BIKE = 21;
    public static final int FE_ROWER = 22;
    public static final int FE_CLIMBER = 23;
    public static final int SWIMMING = 24;
    public static final int SWIMMING_LAP = 25;
    public static final int SWIMMING_OPEN_WATER = 26;
    public static final int SNOWBOARDING = 27;
    public static final int SKIING = 28;
    public static final int SKIING_DOWNHILL = 29;
    public static final int SKIINGCROSS_COUNTRY = 30;
    public static final int SKATING = 31;
    public static final int SKATING_ICE = 32;
    public static final int SKATING_INLINE = 33;
    public static final int LONG_BOARDING = 34;
    public static final int SAILING = 35;
    public static final int WINDSURFING = 36;
    public static final int CANOEING = 37;
    public static final int KAYAKING = 38;
    public static final int ROWING = 39;
    public static final int KITEBOARDING = 40;
    public static final int STAND_UP_PADDLE_BOARD = 41;
    public static final int WORKOUT = 42;
    public static final int CARDIO_CLASS = 43;
    public static final int STAIR_CLIMBER = 44;
    public static final int WHEELCHAIR = 45;
    public static final int GOLFING = 46;
    public static final int OTHER = 47;
    /**
     * The numbering has gaps: 48 and 50 to 55 are unused, and the groups below fill 49 and 56 to
     * 65. Code must not treat these values as dense array indexes or assume 47 is the maximum.
     */
    public static final int MULTISPORT = 62;
    public static final int TRANSITION = 63;
    public static final int E_BIKING = 64;

    public static final int BIKING_INDOOR_CYCLING_CLASS = 49;
    public static final int FE_STEPPER = 57;
    public static final int FE_STEP_MILL = 58;
    public static final int FE_TREAD_CLIMBER = 59;
    public static final int FE_TOTAL_BODY = 60;

    public static final int WALKING_TREADMILL = 56;
    public static final int BIKING_INDOOR_TRAINER = 61;
    public static final int TICKR_OFFLINE = 65;

    /**
     * Holds all 59 constants once each, in grouped rather than numeric order. For example,
     * WALKING_TREADMILL (56) sits right after WALKING_NORDIC (8), so a position in this array is
     * not the workout-type value. Reading this field triggers class initialization and with it the
     * native library load.
     */
    public static final int[] VALUES = new int[]{
            BIKING,
            RUNNING,
            FE,
            RUNNING_TRACK,
            RUNNING_TRAIL,
            RUNNING_TREADMILL,
            WALKING,
            WALKING_SPEED,
            WALKING_NORDIC,
            WALKING_TREADMILL,
            HIKING,
            MOUNTAINEERING,
            BIKING_CYCLECROSS,
            BIKING_INDOOR,
            BIKING_INDOOR_TRAINER,
            BIKING_MOUNTAIN,
            BIKING_RECUMBENT,
            BIKING_ROAD,
            BIKING_TRACK,
            BIKING_MOTOCYCLING,
            BIKING_INDOOR_CYCLING_CLASS,
            FE_GENERAL,
            FE_TREADMILL,
            FE_ELLIPTICAL,
            FE_BIKE,
            FE_ROWER,
            FE_CLIMBER,
            FE_STEPPER,
            FE_STEP_MILL,
            FE_TREAD_CLIMBER,
            FE_TOTAL_BODY,
            SWIMMING,
            SWIMMING_LAP,
            SWIMMING_OPEN_WATER,
            SNOWBOARDING,
            SKIING,
            SKIING_DOWNHILL,
            SKIINGCROSS_COUNTRY,
            SKATING,
            SKATING_ICE,
            SKATING_INLINE,
            LONG_BOARDING,
            SAILING,
            WINDSURFING,
            CANOEING,
            KAYAKING,
            ROWING,
            KITEBOARDING,
            STAND_UP_PADDLE_BOARD,
            WORKOUT,
            CARDIO_CLASS,
            STAIR_CLIMBER,
            WHEELCHAIR,
            GOLFING,
            OTHER,
            MULTISPORT,
            TRANSITION,
            E_BIKING,
            TICKR_OFFLINE
    };

    @NonNull
    public static String toString(@CruxWorkoutTypeEnum int workoutType) {
        // Returns the constant's own name. For an int with no constant, such as 48, it reports the
        // value through Logger.assertUnexpected and returns "UNKNOWN_48" instead of throwing.
        switch (workoutType) {
            case BIKING:
                return "BIKING";
            case RUNNING:
                return "RUNNING";
            case FE:
                return "FE";
            case RUNNING_TRACK:
                return "RUNNING_TRACK";
            case RUNNING_TRAIL:
                return "RUNNING_TRAIL";
            case RUNNING_TREADMILL:
                return "RUNNING_TREADMILL";
            case WALKING:
                return "WALKING";
            case WALKING_SPEED:
                return "WALKING_SPEED";
            case WALKING_NORDIC:
                return "WALKING_NORDIC";
            case WALKING_TREADMILL:
                return "WALKING_TREADMILL";
            case HIKING:
                return "HIKING";
            case MOUNTAINEERING:
                return "MOUNTAINEERING";
            case BIKING_CYCLECROSS:
                return "BIKING_CYCLECROSS";
            case BIKING_INDOOR:
                return "BIKING_INDOOR";
            case BIKING_INDOOR_TRAINER:
                return "BIKING_INDOOR_TRAINER";
            case BIKING_MOUNTAIN:
                return "BIKING_MOUNTAIN";
            case BIKING_RECUMBENT:
                return "BIKING_RECUMBENT";
            case BIKING_ROAD:
                return "BIKING_ROAD";
            case BIKING_TRACK:
                return "BIKING_TRACK";
            case BIKING_MOTOCYCLING:
                return "BIKING_MOTOCYCLING";
            case BIKING_INDOOR_CYCLING_CLASS:
                return "BIKING_INDOOR_CYCLING_CLASS";
            case FE_GENERAL:
                return "FE_GENERAL";
            case FE_TREADMILL:
                return "FE_TREADMILL";
            case FE_ELLIPTICAL:
                return "FE_ELLIPTICAL";
            case FE_BIKE:
                return "FE_BIKE";
            case FE_ROWER:
                return "FE_ROWER";
            case FE_CLIMBER:
                return "FE_CLIMBER";
            case FE_STEPPER:
                return "FE_STEPPER";
            case FE_STEP_MILL:
                return "FE_STEP_MILL";
            case FE_TREAD_CLIMBER:
                return "FE_TREAD_CLIMBER";
            case FE_TOTAL_BODY:
                return "FE_TOTAL_BODY";
            case SWIMMING:
                return "SWIMMING";
            case SWIMMING_LAP:
                return "SWIMMING_LAP";
            case SWIMMING_OPEN_WATER:
                return "SWIMMING_OPEN_WATER";
            case SNOWBOARDING:
                return "SNOWBOARDING";
            case SKIING:
                return "SKIING";
            case SKIING_DOWNHILL:
                return "SKIING_DOWNHILL";
            case SKIINGCROSS_COUNTRY:
                return "SKIINGCROSS_COUNTRY";
            case SKATING:
                return "SKATING";
            case SKATING_ICE:
                return "SKATING_ICE";
            case SKATING_INLINE:
                return "SKATING_INLINE";
            case LONG_BOARDING:
                return "LONG_BOARDING";
            case SAILING:
                return "SAILING";
            case WINDSURFING:
                return "WINDSURFING";
            case CANOEING:
                return "CANOEING";
            case KAYAKING:
                return "KAYAKING";
            case ROWING:
                return "ROWING";
            case KITEBOARDING:
                return "KITEBOARDING";
            case STAND_UP_PADDLE_BOARD:
                return "STAND_UP_PADDLE_BOARD";
            case WORKOUT:
                return "WORKOUT";
            case CARDIO_CLASS:
                return "CARDIO_CLASS";
            case STAIR_CLIMBER:
                return "STAIR_CLIMBER";
            case WHEELCHAIR:
                return "WHEELCHAIR";
            case GOLFING:
                return "GOLFING";
            case OTHER:
                return "OTHER";
            case MULTISPORT:
                return "MULTISPORT";
            case TRANSITION:
                return "TRANSITION";
            case E_BIKING:
                return "E_BIKING";
            case TICKR_OFFLINE:
                return "TICKR_OFFLINE";
            default:
                Logger.assertUnexpected(workoutType);
                return "UNKNOWN_" + workoutType;
        }
    }

    public static String getMapMyTracksActivityType(@CruxWorkoutTypeEnum int workoutType) {
        // Case labels match by value wherever they appear, so the default placed mid-switch does
        // not hide the cases listed after it. Because the default returns, nothing falls through
        // from it into LONG_BOARDING.
        switch (workoutType) {
            case BIKING:
            case BIKING_ROAD:
            case BIKING_RECUMBENT:
            case BIKING_CYCLECROSS:
            case BIKING_TRACK:
            case FE_BIKE:
                return "Cycling";
            case RUNNING:
            case RUNNING_TRACK:
            case RUNNING_TRAIL:
            case FE_TREADMILL:
            case RUNNING_TREADMILL:
                return "Running";
            // This group includes E_BIKING, indoor trainers, gym machines, MULTISPORT, TRANSITION
            // and TICKR_OFFLINE, and it returns the same "Cycling" as the bike group above and the
            // default below.
            case E_BIKING:
            case FE:
            case WORKOUT:
            case CARDIO_CLASS:
            case STAIR_CLIMBER:
            case FE_GENERAL:
            case FE_ELLIPTICAL:
            case FE_ROWER:
            case FE_CLIMBER:
            case GOLFING:
            case MOUNTAINEERING:
            case OTHER:
            case BIKING_INDOOR_TRAINER:
            case FE_STEPPER:
            case FE_STEP_MILL:
            case FE_TREAD_CLIMBER:
            case FE_TOTAL_BODY:
            case MULTISPORT:
            case TRANSITION:
            case TICKR_OFFLINE:
                return "Cycling";
            case WALKING:
            case WALKING_SPEED:
            case WALKING_NORDIC:
            case WALKING_TREADMILL:
                return "Walking";
            case HIKING:
                return "Hiking";
            case BIKING_MOUNTAIN:
                return "Mountain biking";
            case BIKING_MOTOCYCLING:
                return "Motorcycling";
            // Only BIKING_INDOOR_CYCLING_CLASS and BIKING_INDOOR get the indoor name.
            // BIKING_INDOOR_TRAINER is in the group above.
            case BIKING_INDOOR_CYCLING_CLASS:
            case BIKING_INDOOR:
                return "Indoor cycling";
            case SNOWBOARDING:
                return "Snowboarding";
            case SKIING_DOWNHILL:
            case SKIING:
                return "Skiing";
            case SKIINGCROSS_COUNTRY:
                return "Cross country skiing";
            case SKATING:
            case SKATING_INLINE:
            case SKATING_ICE:
                return "Skating";
            case ROWING:
                return "Rowing";
            case SAILING:
                return "Sailing";
            case WHEELCHAIR:
                return "Wheelchair";
            default:
                Logger.assertUnexpected(workoutType);
                return "Cycling";
            case LONG_BOARDING:
                return "Longboarding";
            case WINDSURFING:
                return "Windsurfing";
            case SWIMMING:
            case SWIMMING_LAP:
            case SWIMMING_OPEN_WATER:
                return "Swimming";
            case CANOEING:
                return "Canoeing";
            case KAYAKING:
                return "Kayaking";
            case STAND_UP_PADDLE_BOARD:
                return "Stand up paddle boarding";
            case KITEBOARDING:
                return "Kiteboarding";
        }
    }

    public static String getReliveActivityType(@CruxWorkoutTypeEnum int workoutType) {
        // The only results are ride, run, hike, other, snowboard and ski. WALKING_TREADMILL maps
        // to "run", while the other walking types map to "hike".
        switch (workoutType) {
            case BIKING:
            case BIKING_CYCLECROSS:
            case BIKING_ROAD:
            case BIKING_RECUMBENT:
            case BIKING_TRACK:
            case BIKING_INDOOR_CYCLING_CLASS:
            case BIKING_INDOOR:
            case BIKING_MOUNTAIN:
            case BIKING_MOTOCYCLING:
            case FE_BIKE:
            case BIKING_INDOOR_TRAINER:
            case E_BIKING:
                return "ride";
            case RUNNING:
            case RUNNING_TRACK:
            case RUNNING_TRAIL:
            case RUNNING_TREADMILL:
            case WALKING_TREADMILL:
                return "run";
            case WALKING:
            case WALKING_SPEED:
            case WALKING_NORDIC:
            case HIKING:
            case MOUNTAINEERING:
                return "hike";
            case WORKOUT:
            case CARDIO_CLASS:
            case STAIR_CLIMBER:
            case FE:
            case FE_GENERAL:
            case FE_TREADMILL:
            case FE_ELLIPTICAL:
            case FE_ROWER:
            case FE_CLIMBER:
            case SWIMMING:
            case SWIMMING_LAP:
            case SWIMMING_OPEN_WATER:
            case SKATING:
            case SKATING_INLINE:
            case LONG_BOARDING:
            case SAILING:
            case WINDSURFING:
            case CANOEING:
            case KAYAKING:
            case ROWING:
            case SKATING_ICE:
            case KITEBOARDING:
            case STAND_UP_PADDLE_BOARD:
            case WHEELCHAIR:
            case GOLFING:
            case OTHER:
            case FE_STEPPER:
            case FE_STEP_MILL:
            case FE_TREAD_CLIMBER:
            case FE_TOTAL_BODY:
            case MULTISPORT:
            case TRANSITION:
            case TICKR_OFFLINE:
                return "other";
            case SNOWBOARDING:
                return "snowboard";
            case SKIING:
            case SKIING_DOWNHILL:
            case SKIINGCROSS_COUNTRY:
                return "ski";
            default:
                // Reports the stray int, then gives the same "other" as the large group above, so
                // a bad value looks like a valid catch-all type to the caller.
                Logger.assertUnexpected(workoutType);
                return "other";
        }
    }

    public static String getRunKeeperActivityType(@CruxWorkoutTypeEnum int workoutType) {
        // BIKING_INDOOR maps to "Cycling", while BIKING_INDOOR_CYCLING_CLASS and FE_BIKE map to
        // "Other". Plain SKIING maps to "Other", while its downhill and cross-country variants get
        // their own names.
        switch (workoutType) {
            case BIKING:
            case BIKING_CYCLECROSS:
            case BIKING_ROAD:
            case BIKING_RECUMBENT:
            case BIKING_TRACK:
            case BIKING_INDOOR:
            case BIKING_MOTOCYCLING:
            case BIKING_INDOOR_TRAINER:
            case E_BIKING:
                return "Cycling";
            case RUNNING:
            case RUNNING_TRACK:
            case RUNNING_TRAIL:
            case RUNNING_TREADMILL:
                return "Running";
            case WALKING:
            case WALKING_SPEED:
            case WALKING_NORDIC:
            case WALKING_TREADMILL:
                return "Walking";
            case WORKOUT:
            case CARDIO_CLASS:
            case STAIR_CLIMBER:
            case FE:
            case FE_GENERAL:
            case FE_TREADMILL:
            case FE_ELLIPTICAL:
            case FE_BIKE:
            case FE_ROWER:
            case FE_CLIMBER:
            case SKIING:
            case LONG_BOARDING:
            case SAILING:
            case WINDSURFING:
            case CANOEING:
            case KAYAKING:
            case STAND_UP_PADDLE_BOARD:
            case KITEBOARDING:
            case OTHER:
            case BIKING_INDOOR_CYCLING_CLASS:
            case GOLFING:
            case FE_STEPPER:
            case FE_STEP_MILL:
            case FE_TREAD_CLIMBER:
            case FE_TOTAL_BODY:
            case MULTISPORT:
            case TRANSITION:
            case TICKR_OFFLINE:
                return "Other";
            case HIKING:
            case MOUNTAINEERING:
                return "Hiking";
            case BIKING_MOUNTAIN:
                return "Mountain Biking";
            case SWIMMING:
            case SWIMMING_LAP:
            case SWIMMING_OPEN_WATER:
                return "Swimming";
            case SNOWBOARDING:
                return "Snowboarding";
            case SKIING_DOWNHILL:
                return "Downhill Skiing";
            case SKIINGCROSS_COUNTRY:
                return "Cross-Country Skiing";
            case SKATING:
            case SKATING_INLINE:
            case SKATING_ICE:
                return "Skating";
            case ROWING:
                return "Rowing";
            case WHEELCHAIR:
                return "Wheelchair";
            default:
                Logger.assertUnexpected(workoutType);
                return "Other";
        }
    }

    public static String getTcxActivityType(@CruxWorkoutTypeEnum int workoutType) {
        // The run test comes first, so a type the native side reports as both run and bike yields
        // "Running". A type neither test accepts, including an out-of-range int, yields "Other"
        // without the logging the switch-based mappers do.
        if (isRun(workoutType))
            return "Running";
        else if (isBike(workoutType))
            return "Biking";
        else
            return "Other";
    }

    public static String getPwxActivityType(@CruxWorkoutTypeEnum int workoutType) {
        // BIKING_MOUNTAIN is the only bike type with its own name; both "Bike" groups return the
        // same string. Hiking, the gym machines (FE_BIKE included) and BIKING_INDOOR_CYCLING_CLASS
        // all map to "Other".
        switch (workoutType) {
            case BIKING:
            case BIKING_CYCLECROSS:
            case BIKING_ROAD:
            case BIKING_RECUMBENT:
            case BIKING_TRACK:
            case BIKING_INDOOR:
            case BIKING_MOTOCYCLING:
                return "Bike";
            case BIKING_INDOOR_TRAINER:
            case E_BIKING:
                return "Bike";
            case BIKING_MOUNTAIN:
                return "Mountain Bike";
            case RUNNING:
            case RUNNING_TRACK:
            case RUNNING_TRAIL:
            case RUNNING_TREADMILL:
                return "Run";
            case WALKING:
            case WALKING_SPEED:
            case WALKING_NORDIC:
            case WALKING_TREADMILL:
                return "Walk";
            case SWIMMING:
            case SWIMMING_LAP:
            case SWIMMING_OPEN_WATER:
                return "Swim";
            case FE:
            case HIKING:
            case MOUNTAINEERING:
            case WORKOUT:
            case CARDIO_CLASS:
            case STAIR_CLIMBER:
            case FE_GENERAL:
            case FE_TREADMILL:
            case FE_ELLIPTICAL:
            case FE_BIKE:
            case FE_ROWER:
            case FE_CLIMBER:
            case SNOWBOARDING:
            case SKIING:
            case SKIING_DOWNHILL:
            case SKIINGCROSS_COUNTRY:
            case SKATING:
            case SKATING_ICE:
            case SKATING_INLINE:
            case LONG_BOARDING:
            case SAILING:
            case WINDSURFING:
            case CANOEING:
            case KAYAKING:
            case ROWING:
            case WHEELCHAIR:
            case GOLFING:
            case KITEBOARDING:
            case STAND_UP_PADDLE_BOARD:
            case OTHER:
            case BIKING_INDOOR_CYCLING_CLASS:
            case FE_STEPPER:
            case FE_STEP_MILL:
            case FE_TREAD_CLIMBER:
            case FE_TOTAL_BODY:
            case MULTISPORT:
            case TRANSITION:
            case TICKR_OFFLINE:
                return "Other";
            default:
                Logger.assertUnexpected(workoutType);
                return "Other";
        }
    }

    public static int getFitSubSportCode(@CruxWorkoutTypeEnum int workoutType) {
        // Forwards straight to the native side with no range check, so an int outside the IntDef
        // is passed on as is.
        return get_fit_sub_sport(workoutType);
    }

    public static int getFitSportCode(@CruxWorkoutTypeEnum int workoutType) {
        return get_fit_sport(workoutType);
    }

    /**
     * Returns an opaque code string chosen by workout type, and by average speed for the outdoor
     * bike, running, walking and indoor bike groups. Each speed chain tests >= from the highest
     * threshold down and returns at the first pass, so the thresholds must stay in descending
     * order or the higher tiers become unreachable.
     */
    public static String getMfpActivityType(Double avgKph, @CruxWorkoutTypeEnum int workoutType) {
        // A null speed becomes -1 so that it takes the same early exit as a negative speed. Zero
        // is not negative, so it continues and lands in the lowest tier of any speed-based type.
        // NaN also continues, because every comparison with NaN is false, and it likewise ends in
        // the lowest tier.
        double kph = (avgKph != null) ? avgKph : -1;

        // The early-exit string is the same one the default branch returns, so a missing or
        // negative speed gives that result for every type, even for HIKING or GOLFING whose codes
        // do not depend on speed.
        if (kph < 0)
            return "134026223316333";

        // Only a non-null, non-negative speed gets this far. The speed is in km/h, so it is
        // converted to m/s before the mph conversion.
        double mph = Speed.mpsToMph(kph / 3.6);

        // Worked example, if Speed.mpsToMph uses the usual factor: 32 km/h is 8.89 m/s, about 19.9
        // mph. For BIKING that fails the 20.0 test and passes 16.0, so the second code in the
        // chain is returned.
        switch (workoutType) {
            case BIKING:
            case E_BIKING:
            case BIKING_RECUMBENT:
            case BIKING_ROAD:
            case BIKING_CYCLECROSS:
            case BIKING_TRACK:
                if (mph >= 20.0)
                    return "134028404354925";
                if (mph >= 16.0)
                    return "134028412743533";
                if (mph >= 14.0)
                    return "133478656929645";
                if (mph >= 12.0)
                    return "134028404355053";
                if (mph >= 10.0)
                    return "133478648541165";
                return "133478648541037";

            // Ten thresholds from 10.9 down to 5.2 mph. For example, 6.5 mph fails 6.7 and passes
            // 6.0, while anything under 5.2 gets the final code.
            case RUNNING:
            case RUNNING_TRACK:
            case RUNNING_TRAIL:
            case RUNNING_TREADMILL:
                if (mph >= 10.9)
                    return "134028366639085";
                if (mph >= 10.0)
                    return "133478610825197";
                if (mph >= 9.0)
                    return "133476509445485";
                if (mph >= 8.6)
                    return "134026256870893";
                if (mph >= 8.0)
                    return "133476501057005";
                if (mph >= 7.5)
                    return "134026256870765";
                if (mph >= 7.0)
                    return "133476501056877";
                if (mph >= 6.7)
                    return "134028375027693";
                if (mph >= 6.0)
                    return "133478619213805";
                if (mph >= 5.2)
                    return "134028375027565";
                return "133478619213677";

            // Steps of 0.5 mph from 5.0 down to 2.5. For example, 3.2 mph fails 3.5 and passes
            // 3.0.
            case WALKING:
            case WALKING_TREADMILL:
            case WALKING_NORDIC:
            case WALKING_SPEED:
                if (mph >= 5.0)
                    return "133476467535213";
                if (mph >= 4.5)
                    return "134026231705069";
                if (mph >= 4.0)
                    return "133476475891181";
                if (mph >= 3.5)
                    return "133476475891053";
                if (mph >= 3.0)
                    return "134026223316461";
                if (mph >= 2.5)
                    return "133476467502573";
                return "133476467502445";

            case HIKING:
                return "133751198600509";

            case BIKING_MOUNTAIN:
                return "133478656929773";

            case BIKING_MOTOCYCLING:
                return "134028379221869";

            // Uses the same thresholds as the outdoor bike group but a separate set of codes, so
            // moving a type between these two groups changes its result at every speed.
            case BIKING_INDOOR_TRAINER:
            case BIKING_INDOOR:
                if (mph >= 20.0)
                    return "133478656962413";
                if (mph >= 16.0)
                    return "134028404387821";
                if (mph >= 14.0)
                    return "133478648573933";
                if (mph >= 12.0)
                    return "134028404387693";
                if (mph >= 10.0)
                    return "133478648573805";
                return "134028412743661";

            case SNOWBOARDING:
                return "133753379622205";
            case SKIING:
                return "134028404387309";
            case SKIING_DOWNHILL:
                return "134028404387181";
            case SKIINGCROSS_COUNTRY:
                return "133478656929133";
            case SKATING:
                return "18854540291373";
            case SKATING_INLINE:
                return "134028366606189";
            case SKATING_ICE:
                return "134026265292141";
            case CANOEING:
            case KAYAKING:
                return "134026252709741";
            case ROWING:
                return "133478619181037";
            case KITEBOARDING:
                return "19402157043053";
            case STAND_UP_PADDLE_BOARD:
                return "134026252709357";
            case SAILING:
                return "134026256903533";
            case WINDSURFING:
                return "133476501089645";
            case SWIMMING_LAP:
                return "134026261097837";
            case SWIMMING:
            case SWIMMING_OPEN_WATER:
                return "134026261097837";
            case CARDIO_CLASS:
                return "134026256871277";
            case WORKOUT:
                return "134026256871277";

            // Unlike the other mappers, this default does not call Logger.assertUnexpected.
            // Out-of-range ints and every unlisted type, such as FE, FE_TREADMILL, FE_ELLIPTICAL,
            // STAIR_CLIMBER, WHEELCHAIR, MOUNTAINEERING, MULTISPORT or TICKR_OFFLINE, get the
            // fallback code with no report.
            case OTHER:
            case LONG_BOARDING:
            case FE_GENERAL:
            case FE_ROWER:
            case FE_BIKE:
            case FE_CLIMBER:
            default:
                return "134026223316333";

            // Still matched even though it comes after default, because case order does not affect
            // which label is selected.
            case GOLFING:
                return "134026231705453";
        }
    }

    public static String getNikeFuelActivityType(@CruxWorkoutTypeEnum int workoutType) {
        // RUNNING_TREADMILL is separated from the other running types, KAYAKING and CANOEING share
        // one name, and WORKOUT is the only type mapped to "WEIGHT_TRAINING".
        switch (workoutType) {
            case BIKING:
            case BIKING_MOUNTAIN:
            case BIKING_ROAD:
            case BIKING_RECUMBENT:
            case BIKING_TRACK:
            case E_BIKING:
                return "CYCLE";

            case BIKING_CYCLECROSS:
                return "CYCLOCROSS";
            case BIKING_INDOOR_TRAINER:
            case BIKING_INDOOR:
                return "STATIONARY_BIKING";

            case RUNNING:
            case RUNNING_TRACK:
            case RUNNING_TRAIL:
                return "RUN";
            case RUNNING_TREADMILL:
                return "JOGGING";
            // Returns the same "OTHER" as the larger group further down; the two groups are listed
            // separately but behave the same.
            case FE_TREADMILL:
            case MULTISPORT:
            case TRANSITION:
            case TICKR_OFFLINE:
            case FE_STEPPER:
            case FE_STEP_MILL:
            case FE_TREAD_CLIMBER:
            case FE_TOTAL_BODY:
                return "OTHER";

            case WALKING:
            case WALKING_TREADMILL:
            case WALKING_SPEED:
            case WALKING_NORDIC:
            case HIKING:
            case MOUNTAINEERING:
                return "WALK";

            case STAIR_CLIMBER:
                return "STAIR_CLIMBER";

            case SNOWBOARDING:
                return "SNOWBOARDING";

            case SKIING:
            case SKIING_DOWNHILL:
            case SKIINGCROSS_COUNTRY:
                return "SKIING";

            case SKATING_ICE:
                return "ICE_SKATING";

            case SKATING_INLINE:
                return "ROLLERBLADING";

            case SKATING:
                return "ROLLERSKATING";

            case LONG_BOARDING:
                return "SKATEBOARDING";

            case SAILING:
                return "SAILING";

            case KAYAKING:
            case CANOEING:
                return "KAYAKING";

            case ROWING:
                return "ROWING";

            case GOLFING:
                return "GOLF";

            case KITEBOARDING:
                return "KITE_FLYING";

            case FE:
            case BIKING_INDOOR_CYCLING_CLASS:
            case CARDIO_CLASS:
            case FE_BIKE:
            case FE_GENERAL:
            case FE_ROWER:
            case FE_CLIMBER:
            case FE_ELLIPTICAL:
            case SWIMMING:
            case SWIMMING_LAP:
            case SWIMMING_OPEN_WATER:
            case WINDSURFING:
            case BIKING_MOTOCYCLING:
            case STAND_UP_PADDLE_BOARD:
            case WHEELCHAIR:
            case OTHER:
                return "OTHER";

            case WORKOUT:
                return "WEIGHT_TRAINING";
            default:
                Logger.assertUnexpected(workoutType);
                return "OTHER";
        }
    }

    public static String getStravaActivityType(boolean indoor, @CruxWorkoutTypeEnum int workoutType) {
        // The indoor flag matters only for BIKING_INDOOR_TRAINER and BIKING_INDOOR; every other
        // type ignores it.
        switch (workoutType) {
            case BIKING_INDOOR_TRAINER:
            case BIKING_INDOOR:
                return indoor ? "virtualride" : "ride";

            case BIKING:
            case BIKING_ROAD:
            case BIKING_RECUMBENT:
            case BIKING_CYCLECROSS:
            case BIKING_MOUNTAIN:
            case BIKING_MOTOCYCLING:
                return "Ride";
            case BIKING_TRACK:
                return "Ride";
            case E_BIKING:
                return "EBikeRide";
            case RUNNING:
                return "Run";
            case RUNNING_TRAIL:
                return "Run";
            case RUNNING_TRACK:
                return "Run";
            case RUNNING_TREADMILL:
                return "Run";
            case WALKING:
            case WALKING_TREADMILL:
            case WALKING_SPEED:
            case WALKING_NORDIC:
                return "Walk";
            case HIKING:
            case MOUNTAINEERING:
                return "Hike";
            case TICKR_OFFLINE:
                return "Workout";
            case STAIR_CLIMBER:
                return "Stair-Stepper";
            case SNOWBOARDING:
                return "Snowboard";
            case SKIING:
            case SKIING_DOWNHILL:
                return "Alpine Ski";
            case SKIINGCROSS_COUNTRY:
                return "Nordic Ski";
            case SKATING:
            case SKATING_ICE:
                return "Ice Skate";
            case SKATING_INLINE:
                return "Inline Skate";
            case LONG_BOARDING:
            case SAILING:
                return "Workout";
            case SWIMMING:
            case SWIMMING_LAP:
            case SWIMMING_OPEN_WATER:
                return "Swim";
            case KAYAKING:
                return "Kayaking";
            case CANOEING:
                return "Canoeing";
            case STAND_UP_PADDLE_BOARD:
                return "Stand Up Paddling";
            case KITEBOARDING:
                return "Kitesurf";
            case ROWING:
                return "Rowing";
            case WINDSURFING:
                return "Windsurf";
            case GOLFING:
                return "Workout";
            case FE:
            case WORKOUT:
            case WHEELCHAIR:
            case BIKING_INDOOR_CYCLING_CLASS:
            case CARDIO_CLASS:
            case FE_GENERAL:
            case FE_ELLIPTICAL:
            case FE_ROWER:
            case FE_CLIMBER:
            case FE_BIKE:
            case FE_TREADMILL:
            case FE_STEPPER:
            case FE_STEP_MILL:
            case FE_TREAD_CLIMBER:
            case FE_TOTAL_BODY:
            case MULTISPORT:
            case TRANSITION:
            case OTHER:
                return "Workout";
            default:
                // There is no return inside default. After logging, control leaves the switch and
                // reaches the final "Workout", the same result the explicit catch-all group
                // returns.
                Logger.assertUnexpected(workoutType);
        }

        return "Workout";
    }

    /**
     * These are the only routeType values recognised below. Any other routeType leaves the result
     * at BIKING.
     */
    private final static int STRAVA_ROUTE_TYPE_RIDE = 1;
    private final static int STRAVA_ROUTE_TYPE_RUN = 2;

    /**
     * Converts a Strava route type and sub type to a Crux workout type.
     */
    public static int workoutTypeFromStravaRouteType(int routeType, int routeSubType) {
        // BIKING is the fallback for an unknown routeType and for any sub type that is not listed.
        // For example, routeType 2 with sub type 7 returns BIKING, not RUNNING.
        int workoutType = BIKING;
        if (routeType == STRAVA_ROUTE_TYPE_RIDE) {
            switch (routeSubType) {
                // Sub types 2 and 4 give BIKING_MOUNTAIN and 3 gives BIKING_CYCLECROSS; any other
                // ride sub type, such as 1, stays BIKING.
                case 2:
                case 4:
                    workoutType = CruxWorkoutType.BIKING_MOUNTAIN;
                    break;
                case 3:
                    workoutType = CruxWorkoutType.BIKING_CYCLECROSS;
                    break;
            };
        } else if (routeType == STRAVA_ROUTE_TYPE_RUN) {
            switch (routeSubType) {
                // Sub types 1, 2, 3 and 5 give RUNNING and 4 gives RUNNING_TRAIL; any other run
                // sub type, such as 0, falls back to BIKING.
                case 1:
                case 2:
                case 3:
                case 5:
                    workoutType = CruxWorkoutType.RUNNING;
                    break;
                case 4:
                    workoutType = CruxWorkoutType.RUNNING_TRAIL;
                    break;
            };
        };
        return workoutType;
    }

    /**
     * @return String the Two-Peak equivalent string or "Other" if Two-Peak type not supported.
     */
    public static String getTwoPeakActivityType(@CruxWorkoutTypeEnum int workoutType) {
        // RUNNING_TREADMILL shares "Running" with RUNNING, MOUNTAINEERING is the only type that
        // yields "Orienteering", and all three skiing types share "XC Skiing".
        switch (workoutType) {
            case RUNNING:
            case RUNNING_TRACK:
                return "Running";
            case BIKING_INDOOR_CYCLING_CLASS:
                return "Spinning";
            case CARDIO_CLASS:
                return "Gym";
            case BIKING:
            case BIKING_CYCLECROSS:
            case BIKING_INDOOR:
            case BIKING_ROAD:
            case BIKING_RECUMBENT:
            case BIKING_TRACK:
            case BIKING_MOTOCYCLING:
                return "Cycling";
            case BIKING_MOUNTAIN:
                return "Mountain Biking";
            case RUNNING_TRAIL:
                return "Trail Running";
            case RUNNING_TREADMILL:
                return "Running";
            case WALKING_NORDIC:
                return "Nordic Walking";
            case MOUNTAINEERING:
                return "Orienteering";
            case SKATING_INLINE:
            case SKATING:
                return "Skating";
            case SKATING_ICE:
                return "Ice Skating";
            case SKIINGCROSS_COUNTRY:
            case SKIING_DOWNHILL:
            case SKIING:
                return "XC Skiing";
            case SWIMMING_OPEN_WATER:
            case SWIMMING_LAP:
            case SWIMMING:
                return "Swimming";
            case STAND_UP_PADDLE_BOARD:
                return "Sup";
            case FE:
            case WALKING:
            case WALKING_SPEED:
            case WALKING_TREADMILL:
            case HIKING:
            case WORKOUT:
            case WINDSURFING:
            case KITEBOARDING:
            case SAILING:
            case GOLFING:
            case WHEELCHAIR:
            case FE_GENERAL:
            case FE_TREADMILL:
            case FE_ELLIPTICAL:
            case FE_ROWER:
            case FE_CLIMBER:
            case FE_BIKE:
            case STAIR_CLIMBER:
            case KAYAKING:
            case CANOEING:
            case ROWING:
            case LONG_BOARDING:
            case SNOWBOARDING:
            case OTHER:
            case FE_STEPPER:
            case FE_STEP_MILL:
            case FE_TREAD_CLIMBER:
            case FE_TOTAL_BODY:
            case TICKR_OFFLINE:
                return "Other";
            case BIKING_INDOOR_TRAINER:
            case E_BIKING:
                return "Cycling";
            // Listed apart from the large group above, but they return the same "Other", as does
            // the logging default below.
            case MULTISPORT:
            case TRANSITION:
                return "Other";
            default:
                Logger.assertUnexpected(workoutType);
                return "Other";
        }
    }


}
