/*
 * Int keys identifying which trainer setting a value belongs to, either the mode itself or a
 * per-mode parameter such as ERG power or SIM grade, plus a toString that maps each key to its
 * constant name. The IntDef keeps annotated parameters to the ten keys 0 to 9.
 */
package com.ralrevio.crux.sensor;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxSensorTrainerDataType {

    @NonNull
    public static String toString(@CruxSensorTrainerDataTypeEnum int dataType) {
        switch (dataType) {
            case MODE:
                return "MODE";
            case ERG_MODE_POWER_WATTS:
                return "ERG_MODE_POWER_WATTS";
            case RES_MODE_RES_PERC:
                return "RES_MODE_RES_PERC";
            case LEVEL_MODE_LEVEL:
                return "LEVEL_MODE_LEVEL";
            case SIM_MODE_WEIGHT_KG:
                return "SIM_MODE_WEIGHT_KG";
            case SIM_MODE_WIND_RESIS_COEF:
                return "SIM_MODE_WIND_RESIS_COEF";
            case SIM_MODE_WIND_SPEED_MPS:
                return "SIM_MODE_WIND_SPEED_MPS";
            case SIM_MODE_GRADE_PERC:
                return "SIM_MODE_GRADE_PERC";
            case SIM_MODE_ROLL_RESIS_COEF:
                return "SIM_MODE_ROLL_RESIS_COEF";
            case SIM_MODE_WHEEL_CIRC_MM:
                return "SIM_MODE_WHEEL_CIRC_MM";
            // Unlisted keys are not logged; the number is kept in the text instead, so 12 becomes
            // "UNKNOWN_12" and stays traceable in logs.
            default:
                return "UNKNOWN_" + dataType;
        }
    }

    @Retention(RetentionPolicy.SOURCE)
    // @formatter:off
    @IntDef({
            MODE,
            ERG_MODE_POWER_WATTS,
            RES_MODE_RES_PERC,
            LEVEL_MODE_LEVEL,
            SIM_MODE_WEIGHT_KG,
            SIM_MODE_WIND_RESIS_COEF,
            SIM_MODE_WIND_SPEED_MPS,
            SIM_MODE_GRADE_PERC,
            SIM_MODE_ROLL_RESIS_COEF,
            SIM_MODE_WHEEL_CIRC_MM
    })
    // @formatter:on
    public @interface CruxSensorTrainerDataTypeEnum {}

	/**
	 * Key 0 selects the mode; keys 1 to 9 are parameters whose name prefix (ERG, RES, LEVEL or
	 * SIM) gives the mode they belong to.
	 */
	public static final int MODE = 0;

	/** Watts */
	public static final int ERG_MODE_POWER_WATTS = 1;

	public static final int RES_MODE_RES_PERC = 2;

	public static final int LEVEL_MODE_LEVEL = 3;

	/** Kilograms */
	public static final int SIM_MODE_WEIGHT_KG = 4;

	public static final int SIM_MODE_WIND_RESIS_COEF = 5;

    /** Metres/second */
	public static final int SIM_MODE_WIND_SPEED_MPS = 6;

	/** Grade % */
	public static final int SIM_MODE_GRADE_PERC = 7;

	public static final int SIM_MODE_ROLL_RESIS_COEF = 8;

	/** Millimeters */
	public static final int SIM_MODE_WHEEL_CIRC_MM = 9;
}
