/*
 * Int keys for the configuration items of a tracking session: rider data, power and heart-rate
 * zone ceilings, auto-lap, wheel, folder paths, versions and gear settings. A source-only IntDef
 * lets lint restrict annotated parameters to the listed keys; the values themselves are plain ints
 * chosen by hand.
 */
package com.ralrevio.crux.sensor;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxTrackCfgType {

    @Retention(RetentionPolicy.SOURCE)
    // @formatter:off
    @IntDef({
            // The list holds NEXT and every key below except APP_TOKEN and WAHOO_APP_TYPE, so lint
            // accepts those two only where a parameter is not annotated.
            FTP,
            WEIGHT_KG,
            PWR_ZONE_1_CEIL_WATTS,
            PWR_ZONE_2_CEIL_WATTS,
            PWR_ZONE_3_CEIL_WATTS,
            PWR_ZONE_4_CEIL_WATTS,
            PWR_ZONE_5_CEIL_WATTS,
            PWR_ZONE_6_CEIL_WATTS,
            PWR_ZONE_7_CEIL_WATTS,
            PWR_ZONE_COUNT,
            AUTO_LAP_MODE,
            HR_MAX_BPM,
            WHEEL_CIRC_M,
            WHEEL_CIRC_AUTO,
            HR_ZONE_1_CEIL_BPM,
            HR_ZONE_2_CEIL_BPM,
            HR_ZONE_3_CEIL_BPM,
            HR_ZONE_4_CEIL_BPM,
            IS_MALE,
            AGE_YRS,
            HEIGHT_M,
            WAHOO_PRODUCT_TYPE,
            WORKOUT_TYPE,
            POOL_LENGTH_M,
            INCLUDE_ZERO_CADENCE,
            INCLUDE_ZERO_POWER,
            AUTO_PAUSE_ENABLED,
            UTC_OFFSET_SEC,
            AUTO_LAP_DISTANCE_M,
            AUTO_LAP_DURATION_SEC,
            SW_VERSION_CODE,
            SERIAL_NUMBER,
            FIT_FOLDER_PATH,
            SUMMARY_FOLDER_PATH,
            CALIB_RUN,
            CRANK_LENGTH_M,
            METRIC_SPEED_DISTANCE,
            CTF_OFFSET_HZ,
            ODOMETER_M,
            CHARGE_COUNT,
            AUTO_SET_ENABLED,
            PMS_CFG,
            PMS_SESSION_INDEX,
            HW_VERSION_CODE,
            WORKOUT_NAME,
            REAR_BIKE_GEAR_CFG,
            FRONT_BIKE_GEAR_CFG,
            FIRST_DAY_OF_WEEK,
            NEXT
    })
    // @formatter:on
    public @interface CruxTrackCfgTypeEnum {}

    /**
     * Keys are numbered by hand and are not declared in numeric order; every value from 0 to 50 is
     * used except 23, so a new key needs a number that is still free.
     */
    public static final int FTP = 0;

    public static final int WEIGHT_KG = 1;

    /**
     * The seven power ceilings occupy 2 to 8 in zone order, so zone n has key n + 1 (zone 3 is 4);
     * PWR_ZONE_COUNT follows at 9.
     */
    public static final int PWR_ZONE_1_CEIL_WATTS = 2;
    public static final int PWR_ZONE_2_CEIL_WATTS = 3;
    public static final int PWR_ZONE_3_CEIL_WATTS = 4;
    public static final int PWR_ZONE_4_CEIL_WATTS = 5;
    public static final int PWR_ZONE_5_CEIL_WATTS = 6;
    public static final int PWR_ZONE_6_CEIL_WATTS = 7;
    public static final int PWR_ZONE_7_CEIL_WATTS = 8;

    public static final int PWR_ZONE_COUNT = 9;

    public static final int AUTO_LAP_MODE = 10;

    public static final int HR_MAX_BPM = 11;

    public static final int WHEEL_CIRC_M = 12;
    public static final int WHEEL_CIRC_AUTO = 13;

    /**
     * Heart-rate ceilings run from 14 to 17, so zone n has key n + 13; there are four of them
     * against seven power ceilings.
     */
    public static final int HR_ZONE_1_CEIL_BPM = 14;
    public static final int HR_ZONE_2_CEIL_BPM = 15;
    public static final int HR_ZONE_3_CEIL_BPM = 16;
    public static final int HR_ZONE_4_CEIL_BPM = 17;

    public static final int IS_MALE = 18;

    public static final int AGE_YRS = 19;

    public static final int HEIGHT_M = 20;

    public static final int WAHOO_PRODUCT_TYPE = 21;

    public static final int WORKOUT_TYPE = 22;

    public static final int POOL_LENGTH_M = 24;

    /**
     * HW_VERSION_CODE (46) and WORKOUT_NAME (47) are declared among the 24 to 29 block, away from
     * their numeric neighbours.
     */
    public static final int HW_VERSION_CODE = 46;

    public static final int INCLUDE_ZERO_CADENCE = 25;
    public static final int INCLUDE_ZERO_POWER = 26;

    public static final int WORKOUT_NAME = 47;

    public static final int AUTO_PAUSE_ENABLED = 29;

    public static final int APP_TOKEN = 28;
	public static final int WAHOO_APP_TYPE = 27;

    public static final int UTC_OFFSET_SEC = 30;
    public static final int AUTO_LAP_DISTANCE_M = 31;
    public static final int AUTO_LAP_DURATION_SEC = 32;

    public static final int SW_VERSION_CODE = 33;
    public static final int SERIAL_NUMBER = 34;

	public static final int FIT_FOLDER_PATH = 35;
	public static final int SUMMARY_FOLDER_PATH = 36;

	public static final int CALIB_RUN = 37;

    public static final int CRANK_LENGTH_M = 38;

	public static final int METRIC_SPEED_DISTANCE = 39;

	public static final int CTF_OFFSET_HZ = 40;

	public static final int ODOMETER_M = 41;

    public static final int CHARGE_COUNT = 42;

    public static final int AUTO_SET_ENABLED = 43;

	public static final int PMS_CFG = 44;
	public static final int PMS_SESSION_INDEX = 45;

	public static final int REAR_BIKE_GEAR_CFG = 49;
	public static final int FRONT_BIKE_GEAR_CFG = 48;

	public static final int FIRST_DAY_OF_WEEK = 50;

	/**
	 * NEXT, 51, is one above the highest key, FIRST_DAY_OF_WEEK at 50, and is listed in the IntDef
	 * alongside the real keys.
	 */
	public static final int NEXT = 51;
}
