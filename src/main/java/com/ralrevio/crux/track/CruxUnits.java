/*
 * Defines integer codes for measurement units and an IntDef annotation that lets lint flag int
 * parameters or fields not drawn from this set. The codes are not contiguous and not declared in
 * numeric order; no constant uses 6, 36, 38 or 39. Because the annotation has SOURCE retention it
 * exists only for compile-time checks and adds nothing at run time.
 */
package com.ralrevio.crux.track;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxUnits {

    /**
     * The codes from 33 upward are declared first, before the block starting at 0; a new unit must
     * take a value no other constant uses, since duplicates would make two names
     * indistinguishable.
     */
    public static final int CM = 33;
    public static final int KG = 34;
    public static final int LBS = 35;
    public static final int UNKNOWN = 37;
    public static final int PRESSURE_PSI = 40;
    public static final int STEPS_PER_MIN = 41;
    public static final int MILLISECONDS = 42;
    public static final int MG_PER_DL = 43;
    public static final int MIN_PER_100M = 44;
    public static final int MIN_PER_100Y = 45;
    public static final int YARDS = 46;
    public static final int STROKES_PER_MIN = 47;
    public static final int SWIM_STROKES = 48;
    public static final int METABOLIC_CAL = 0;
    public static final int MECHANICAL_JOULES = 1;
    public static final int METABOLIC_KJOULES = 2;
    public static final int METABOLIC_CAL_PER_HR = 3;
    public static final int MECHANICAL_WATTS = 4;
    public static final int METABOLIC_KJOULES_PER_HR = 5;
    public static final int NONE = 7;
    public static final int ACCEL_M_S_S = 9;
    /**
     * PRESSURE_N_M2 is 8 and ACCEL_M_S_S is 9 although they appear in swapped order, so read the
     * values, not the positions.
     */
    public static final int PRESSURE_N_M2 = 8;
    public static final int PERCENT = 10;
    public static final int KM = 11;
    public static final int MI = 12;
    public static final int KPH = 13;
    public static final int MPH = 14;
    public static final int BPM = 15;
    public static final int RPM = 16;
    public static final int DEGREES = 17;
    public static final int TEMP_DEGC = 18;
    public static final int TEMP_DEGF = 19;
    public static final int METERS = 20;
    public static final int FEET = 21;
    public static final int METERS_PER_MIN = 22;
    public static final int FEET_PER_MIN = 23;
    public static final int STRIDES_PER_MIN = 24;
    public static final int NIKE_FUEL_PTS = 25;
    public static final int NIKE_FUEL_PTS_PER_MIN = 26;
    public static final int NEWTON_METERS = 27;
    public static final int MECHANICAL_KJOULES = 28;
    public static final int GRAMS_PER_DECILITER = 29;
    public static final int METERS_PER_HR = 30;
    public static final int MIN_PER_KM = 31;
    public static final int MIN_PER_MI = 32;

    /**
     * Every constant above must also be listed here, or lint will reject it where a CruxUnitsEnum
     * value is expected.
     */
    @IntDef({METABOLIC_CAL, MECHANICAL_JOULES, METABOLIC_KJOULES, METABOLIC_CAL_PER_HR,
            MECHANICAL_WATTS, METABOLIC_KJOULES_PER_HR, NONE, PRESSURE_N_M2, ACCEL_M_S_S, PERCENT,
            KM, MI, KPH, MPH, BPM, RPM, DEGREES, TEMP_DEGC, TEMP_DEGF, METERS, FEET,
            METERS_PER_MIN, FEET_PER_MIN, STRIDES_PER_MIN, NIKE_FUEL_PTS, NIKE_FUEL_PTS_PER_MIN,
            NEWTON_METERS, MECHANICAL_KJOULES, GRAMS_PER_DECILITER, METERS_PER_HR, MIN_PER_KM,
            MIN_PER_MI, CM, KG, LBS, UNKNOWN, PRESSURE_PSI, STEPS_PER_MIN, MILLISECONDS,
            MG_PER_DL, MIN_PER_100M, MIN_PER_100Y, YARDS, STROKES_PER_MIN, SWIM_STROKES})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxUnitsEnum {}

}
