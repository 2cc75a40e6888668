/*
 * Names the multisport configuration codes and expands each one into its ordered sequence of
 * workout type codes. toString is used both by callers and by the error path in getWorkoutTypes.
 */
package com.ralrevio.crux.track;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

import app.logging.Logger;

public class CruxPmsCfgType {

    private static final String TAG = "CruxPmsCfgType";

    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxPmsCfgTypeEnum {}

    /**
     * Codes 0 to 4 are built-in configurations; CUSTOM has a name in toString but no fixed workout
     * sequence.
     */
    public static final int TRIATHLON = 0x00;
    public static final int DUATHLON  = 0x01;
    public static final int AQUATHLON = 0x02;
    public static final int AQUABIKE  = 0x03;
    public static final int BIKE_RUN  = 0x04;
    public static final int CUSTOM    = 0xff;

    /**
     * @param pmsCfgType -
     * @return - the workout types associated with the config type
     */
    public static List<Integer> getWorkoutTypes(int pmsCfgType) {
        Logger.debug(TAG, "Retrieving associated workout types for pmsCfgType " + pmsCfgType);
        // A new list on each call; entries keep their sequence order and may repeat, as DUATHLON
        // yields 1, 0, 1.
        List<Integer> workoutTypes = new ArrayList<>();
        switch (pmsCfgType) {
            case TRIATHLON:
                workoutTypes.add(26);
                workoutTypes.add(0);
                workoutTypes.add(1);
                break;
            case DUATHLON:
                workoutTypes.add(1);
                workoutTypes.add(0);
                workoutTypes.add(1);
                break;
            case AQUATHLON:
                workoutTypes.add(1);
                workoutTypes.add(26);
                workoutTypes.add(1);
                break;
            case AQUABIKE:
                workoutTypes.add(26);
                workoutTypes.add(0);
                break;
            case BIKE_RUN:
                workoutTypes.add(0);
                workoutTypes.add(1);
                break;

            // CUSTOM and unrecognized codes land here and return an empty list. For an
            // unrecognized code such as 7, toString first logs its own assertion and returns
            // UNKNOWN_7, then a second assertion is logged here.
            default:
                Logger.logAssert("Unexpected pmsCfgType " + CruxPmsCfgType.toString(pmsCfgType));
        }

        return workoutTypes;
    }

    public static String toString(int pmsCfgType) {
        switch (pmsCfgType) {
            case TRIATHLON:
                return "TRIATHLON";
            case DUATHLON:
                return "DUATHLON";
            case AQUATHLON:
                return "AQUATHLON";
            case AQUABIKE:
                return "AQUABIKE";
            case BIKE_RUN:
                return "BIKE_RUN";
            case CUSTOM:
                return "CUSTOM";
            // An unknown code still gets a name that carries its number, after the assertion is
            // logged.
            default:
                Logger.logAssert();
                return "UNKNOWN_" + pmsCfgType;
        }
    }
}
