/*
 * Defines twelve int indices, 0 through 11 without gaps, named for kinds of developer data. An
 * IntDef annotation lets lint check ints marked CruxFitDevDataIndexEnum.
 */
package com.ralrevio.crux.fit;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxFitDevDataIndex {

    /**
     * Unlike the other code lists here, this one has no INVALID constant. Because CALIBRATION_DATA
     * takes 0, an int field left at Java's default of zero already equals CALIBRATION_DATA.
     */
    public static final int CALIBRATION_DATA = 0;

    public static final int BATTERY_DATA = 1;

    public static final int SMOOTHNESS_DATA = 2;

    public static final int TIME_DATA = 3;

    public static final int ANT_DEVICE_NUM_DATA = 4;

    public static final int CRANK_LENGTH_DATA = 5;

    public static final int GLUCOSE_DATA = 6;

    public static final int SMOOTHNESS_X_AVG = 7;

    public static final int SMOOTHNESS_Y_AVG = 8;

    public static final int SMOOTHNESS_Z_AVG = 9;

    public static final int TRAVEL_ASSIST_LEVEL = 10;

    public static final int TRAVEL_ASSIST_LEVEL_TIZ = 11;

    @IntDef({
            CALIBRATION_DATA,
            BATTERY_DATA,
            SMOOTHNESS_DATA,
            TIME_DATA,
            ANT_DEVICE_NUM_DATA,
            CRANK_LENGTH_DATA,
            GLUCOSE_DATA,
            SMOOTHNESS_X_AVG,
            SMOOTHNESS_Y_AVG,
            SMOOTHNESS_Z_AVG,
            TRAVEL_ASSIST_LEVEL,
            TRAVEL_ASSIST_LEVEL_TIZ,

    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxFitDevDataIndexEnum {
    }
}
