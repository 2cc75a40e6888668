/*
 * Asks the native library whether a numbered feature is supported, given a required version and
 * the version actually reported. The static initializer loads the CruxAndroid library during class
 * initialization, before is_supported can run. The feature constants are consecutive ints from 0
 * to 35, listed in a source-retention IntDef so that lint flags other values passed to
 * isSupported.
 */
package com.ralrevio.crux.product_specific.bolt;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxBoltFeature {

    static {
        // Must run before any native method is invoked; placing it in a static block ties it to
        // class initialization.
        System.loadLibrary("CruxAndroid");
    }

    /**
     * Pure delegation: how requiredVersion and actualVersion are compared is decided in native
     * code.
     */
    public static boolean isSupported(@CruxBoltFeatureEnum int feature, int requiredVersion, int actualVersion) {
        return is_supported(feature, requiredVersion, actualVersion);
    }

    /**
     * Every constant below must appear in this list or lint rejects it at annotated call sites.
     * Native code receives the raw int, so each number here has to match what is_supported
     * expects.
     */
    @IntDef({MAP_ROTATE, SWITCH_TO_WIFI, SEGMENTS, REMOTE_UPGRADE, LED_PWR_ZONE,
            NEW_FIELDS_1_5, NEW_FIELDS_GEAR_MOXY, NEW_FIELDS_TORQUE, WIFI, SEND_ROUTE,
            RENAME_REMOTE_SENSOR, NEW_FIELDS_RELATIVE_EFFORT, NEW_FIELDS_TYRE_PRESSURE,
            NEW_FIELDS_VI, PLANNED_WORKOUTS, CFG_SYNC_V2, MAP_TILE_UPGRADE, CFG_PROFILES,
            ROUTES, MAP_PACKS, PIONEER_PM, WHEEL_CIRC_AUTO_CALIBRATION, BTLE_FWU,
            POI, ON_BOARD_ROUTING, MAP_PAGE_ELEVATION, BTLE_ROUTE_SYNC, BTLE_EPO, BTLE_LOGS,
            LEV, BTLE_GPS_POS_ASSIST, BTLE_WORKOUT_DATA_V2, ANGI, FILE_INFO_CRC_32,
            WATCH_SUPPORT_MODE, SMS_V2
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxBoltFeatureEnum {
    }

    public static final int MAP_ROTATE = 0;

    public static final int SWITCH_TO_WIFI = 1;

    public static final int SEGMENTS = 2;

    public static final int REMOTE_UPGRADE = 3;

    public static final int LED_PWR_ZONE = 4;

    public static final int NEW_FIELDS_1_5 = 5;

    public static final int NEW_FIELDS_GEAR_MOXY = 6;

    public static final int NEW_FIELDS_TORQUE = 7;

    public static final int WIFI = 8;

    public static final int SEND_ROUTE = 9;

    public static final int RENAME_REMOTE_SENSOR = 10;

    public static final int NEW_FIELDS_RELATIVE_EFFORT = 11;

    public static final int NEW_FIELDS_TYRE_PRESSURE = 12;

    public static final int NEW_FIELDS_VI = 13;

    public static final int PLANNED_WORKOUTS = 14;

    public static final int CFG_SYNC_V2 = 15;

    public static final int MAP_TILE_UPGRADE = 16;

    public static final int CFG_PROFILES = 17;

    public static final int ROUTES = 18;

    public static final int MAP_PACKS = 19;

    public static final int PIONEER_PM = 20;

    public static final int WHEEL_CIRC_AUTO_CALIBRATION = 21;

    public static final int BTLE_FWU = 22;

    public static final int POI = 23;

    public static final int ON_BOARD_ROUTING = 24;

    public static final int MAP_PAGE_ELEVATION = 25;

    public static final int BTLE_ROUTE_SYNC = 26;

    public static final int BTLE_EPO = 27;

    public static final int BTLE_LOGS = 28;

    public static final int LEV = 29;

    public static final int BTLE_GPS_POS_ASSIST = 30;

    public static final int BTLE_WORKOUT_DATA_V2 = 31;

    public static final int ANGI = 32;

    public static final int FILE_INFO_CRC_32 = 33;

    public static final int WATCH_SUPPORT_MODE = 34;

    public static final int SMS_V2 = 35;

    /**
     * Receives a plain int; the annotation has source retention, so nothing checks the value at
     * run time.
     */
    private static native boolean is_supported(@CruxBoltFeatureEnum int feature, int requiredVersion, int actualVersion);
}
