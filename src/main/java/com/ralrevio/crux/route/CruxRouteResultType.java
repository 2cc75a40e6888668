/*
 * Defines the integer outcome codes for routing and route building, with a success test and
 * readable names. The codes run from 0 to 9 with no gaps. The IntDef annotation lets lint flag
 * other values, but only at compile time.
 */
package com.ralrevio.crux.route;

import androidx.annotation.IntDef;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxRouteResultType {

    /**
     * Routing was successful.
     */
    public static final int SUCCESS = 0;

    /**
     * A route could not be found.
     */
    public static final int ROUTE_NOT_FOUND = 1;

    /**
     * The route could not be built.
     */
    public static final int BUILDER_ERROR = 2;

    /**
     * Route file could not be written/read/loaded.
     */
    public static final int FILESYSTEM_ERROR = 3;

    /**
     * No Workout available.
     */
    public static final int NO_WORKOUT = 4;

    /**
     * Bad data.
     */
    public static final int BAD_DATA = 5;

    /**
     * Route Building cancelled.
     */
    public static final int CANCELLED = 6;

    /**
     * Route Building failed.
     */
    public static final int FAILED = 7;


    /**
     * No start location.
     */
    public static final int NO_START_LOCATION = 8;

    /**
     * Destination is too far.
     */
    public static final int DESTINATION_TOO_FAR = 9;


    /**
     * Must list every constant above, or lint rejects it wherever CruxRouteResultTypeEnum is
     * required.
     */
    @IntDef({
            SUCCESS,
            ROUTE_NOT_FOUND,
            BUILDER_ERROR,
            FILESYSTEM_ERROR,
            NO_WORKOUT,
            BAD_DATA,
            CANCELLED,
            FAILED,
            NO_START_LOCATION,
            DESTINATION_TOO_FAR
    })
    @Keep
    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxRouteResultTypeEnum {
    }


    /**
     * Only SUCCESS passes; every other code fails this test, CANCELLED included.
     */
    public static boolean success(@CruxRouteResultTypeEnum int resultType) {
        return resultType == SUCCESS;
    }

    @NonNull
    @CruxRouteResultTypeEnum
    public static String toString(@CruxRouteResultTypeEnum int resultType) {
        // An unknown value gets "UNKNOWN_" plus the number, such as "UNKNOWN_10". Unlike
        // CruxRouteType and CruxRouteProviderType, nothing is logged here.
        switch (resultType) {
            case SUCCESS:
                return "SUCCESS";

            case ROUTE_NOT_FOUND:
                return "ROUTE_NOT_FOUND";

            case BUILDER_ERROR:
                return "BUILDER_ERROR";

            case FILESYSTEM_ERROR:
                return "FILESYSTEM_ERROR";

            case NO_WORKOUT:
                return "NO_WORKOUT";

            case BAD_DATA:
                return "BAD_DATA";

            case CANCELLED:
                return "CANCELLED";

            case FAILED:
                return "FAILED";

            case NO_START_LOCATION:
                return "NO_START_LOCATION";

            case DESTINATION_TOO_FAR:
                return "DESTINATION_TOO_FAR";

            default:
                return "UNKNOWN_" + resultType;
        }
    }

}
