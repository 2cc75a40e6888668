/*
 * Defines the integer route provider codes and translates them to and from string keys and
 * readable labels. getKey and fromKey form a pair, used for directory names in
 * CruxRouteId.fromFile. Named providers map to fixed keys; other codes fall back to their decimal
 * number. requiresNetwork sorts each code into online or offline. The IntDef annotation has SOURCE
 * retention, so it lets lint check callers but has no effect at run time.
 */
package com.ralrevio.crux.route;

import androidx.annotation.IntDef;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import app.logging.Logger;

import util.IntParser;

public class CruxRouteProviderType {
    private static final String TAG = CruxRouteProviderType.class.getSimpleName();

    /**
     * These keys differ from the toString labels. KEY_WAHOO_PARSE is "WAHOO", yet it maps to
     * WAHOO_PARSE (10), not WAHOO (12).
     */
    private static final String KEY_STRAVA = "STRAVA";
    private static final String KEY_KOMOOT = "KOMOOT";

    private static final String KEY_SINGLETRACKS = "SINGLETRACKS";
    private static final String KEY_MTBPROJECT = "MTBPROJECT";

    private static final String KEY_RIDEWITHGPS = "RIDEWITHGPS";
    private static final String KEY_WAHOO_PARSE = "WAHOO";


    private static final String KEY_WAHOO_ASSET = "ASSET";
    private static final String KEY_WAHOO_EXT_FOLDER = "EXT_FOLDER";


    private static final String KEY_BBS_RACE = "BBS-RACE";
    private static final String KEY_BBS_COURSE = "BBS-COURSE";

    /**
     * No provider type.
     */
    public static final int NONE = 0xffff;


    /**
     * Route from Strava.
     */
    public static final int STRAVA = 8;

    /**
     * Route from Komoot.
     */
    public static final int KOMOOT = 18;

    /**
     * Route from RideWithGPS.
     */
    public static final int RIDEWITHGPS = 11;


    /**
     * Route from Singletracks.
     */
    public static final int SINGLETRACKS = 32;

    /**
     * Route from MTB Project.
     */
    public static final int MTBPROJECT = 33;


    /**
     * Route from Wahoo.
     */
    public static final int WAHOO = 12;

    /**
     * Temporary routes from Wahoo.
     */
    public static final int WAHOO_TMP = 13;


    /**
     * Legacy: Route from Wahoo parse.
     */
    @Deprecated
    public static final int WAHOO_PARSE = 10;


    /**
     * Legacy: Route from Wahoo asset.
     */
    @Deprecated
    public static final int WAHOO_ASSET = 1001;


    /**
     * BBS race route.
     */
    public static final int BBSRACE = 1002;


    /**
     * BBS course route.
     */
    public static final int BBSCOURSE = 1003;


    /**
     * Legacy: Route from Wahoo external folder.
     */
    @Deprecated
    public static final int WAHOO_EXT_FOLDER = 1004;


    /**
     * Lists every code as a valid value for parameters annotated with CruxRouteProviderTypeEnum. A
     * new constant must be added here and to each switch below, or it lands in their default
     * branches.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({NONE,
            STRAVA, KOMOOT,
            SINGLETRACKS, MTBPROJECT,
            RIDEWITHGPS, WAHOO, WAHOO_TMP, WAHOO_PARSE,
            WAHOO_ASSET, BBSRACE, BBSCOURSE, WAHOO_EXT_FOLDER
    })
    @Keep
    public @interface CruxRouteProviderTypeEnum {

    }

    /**
     * @return true if routes of this type require the network.
     */
    public static boolean requiresNetwork(@CruxRouteProviderTypeEnum int providerType) {
        // Every declared code has an explicit case. An undeclared value logs an assertion and is
        // treated as offline.
        switch (providerType) {
            case STRAVA:
            case KOMOOT:
            case RIDEWITHGPS:
            case WAHOO:
            case WAHOO_PARSE:
            case SINGLETRACKS:
            case MTBPROJECT:
            case BBSCOURSE:
            case BBSRACE:
                return true;

            case WAHOO_TMP:
            case WAHOO_ASSET:
            case WAHOO_EXT_FOLDER:
            case NONE:
                return false;

            default:
                Logger.logAssert(providerType);
                return false;
        }
    }

    @NonNull
    @CruxRouteProviderTypeEnum
    public static String getKey(@CruxRouteProviderTypeEnum int providerType) {
        // WAHOO, WAHOO_TMP and NONE have no named key and fall to the default branch, so
        // getKey(WAHOO) returns "12" and getKey(NONE) returns "65535".
        switch (providerType) {
            case STRAVA:
                return KEY_STRAVA;
            case KOMOOT:
                return KEY_KOMOOT;
            case SINGLETRACKS:
                return KEY_SINGLETRACKS;
            case MTBPROJECT:
                return KEY_MTBPROJECT;
            case RIDEWITHGPS:
                return KEY_RIDEWITHGPS;
            case WAHOO_PARSE:
                return KEY_WAHOO_PARSE;
            case WAHOO_ASSET:
                return KEY_WAHOO_ASSET;
            case WAHOO_EXT_FOLDER:
                return KEY_WAHOO_EXT_FOLDER;
            case BBSRACE:
                return KEY_BBS_RACE;
            case BBSCOURSE:
                return KEY_BBS_COURSE;
            default:
                return "" + providerType;
        }
    }

    @NonNull
    @CruxRouteProviderTypeEnum
    public static String toString(@CruxRouteProviderTypeEnum int providerType) {
        // Unlike getKey, every constant has a label here, including WAHOO and NONE. An unknown
        // value logs an assertion and gives "UNKNOWN_" plus the number, such as "UNKNOWN_7".
        switch (providerType) {
            case STRAVA:
                return "STRAVA";
            case KOMOOT:
                return "KOMOOT";
            case SINGLETRACKS:
                return "SINGLETRACKS";
            case MTBPROJECT:
                return "MTBPROJECT";
            case RIDEWITHGPS:
                return "RIDEWITHGPS";
            case WAHOO:
                return "WAHOO";
            case WAHOO_TMP:
                return "WAHOO_TMP";
            case WAHOO_ASSET:
                return "WAHOO_ASSET";
            case WAHOO_PARSE:
                return "WAHOO_PARSE";
            case WAHOO_EXT_FOLDER:
                return "WAHOO_EXT_FOLDER";
            case BBSRACE:
                return "BBSRACE";
            case BBSCOURSE:
                return "BBSCOURSE";
            case NONE:
                return "NONE";
            default:
                Logger.logAssert(providerType);
                return "UNKNOWN_" + providerType;
        }
    }

    @CruxRouteProviderTypeEnum
    public static int fromKey(@NonNull String providerKey) {
        // A switch on a String compares with equals, so keys are case sensitive: "strava" matches
        // no case and goes to the numeric fallback.
        switch (providerKey) {
            case KEY_STRAVA:
                return STRAVA;
            case KEY_KOMOOT:
                return KOMOOT;
            case KEY_SINGLETRACKS:
                return SINGLETRACKS;
            case KEY_MTBPROJECT:
                return MTBPROJECT;
            case KEY_RIDEWITHGPS:
                return RIDEWITHGPS;
            case KEY_WAHOO_PARSE:
                return WAHOO_PARSE;
            case KEY_WAHOO_ASSET:
                return WAHOO_ASSET;
            case KEY_WAHOO_EXT_FOLDER:
                return WAHOO_EXT_FOLDER;
            case KEY_BBS_RACE:
                return BBSRACE;
            case KEY_BBS_COURSE:
                return BBSCOURSE;
            default:
                // Numeric keys from getKey's default branch parse back to their code, such as "12"
                // to WAHOO. The parsed value is returned without being checked against the known
                // constants.
                Integer providerType = IntParser.parseIntOrNull(providerKey);
                if (providerType == null) {
                    // A non-numeric unknown key logs an error and returns NONE, which
                    // CruxRouteId.fromFile turns into null.
                    Logger.logError(TAG, "fromKey unknown provider key", providerKey);
                    return NONE;
                }
                return providerType;
        }
    }
}
