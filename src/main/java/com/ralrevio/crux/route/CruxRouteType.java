/*
 * Defines the integer codes for the kind of route requested. It also tells which codes refer to a
 * path known in advance and gives a readable name for each.
 */
package com.ralrevio.crux.route;

import androidx.annotation.IntDef;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import app.logging.Logger;

public class CruxRouteType {


    /**
     * No route defined/desired.
     */
    public static final int NO_ROUTE = 0;

    /**
     * A planned route defined.
     */
    public static final int ROUTE_ID = 1;

    /**
     * A planned route defined, reversed.
     */
    public static final int ROUTE_ID_REVERSED = 2;

    /**
     * Retrace path to start.
     */
    public static final int RETRACE_TO_START = 4;

    /**
     * Compute (new) route from current location to start.
     */
    public static final int REROUTE_TO_START = 5;

    /**
     * Compute (new) route to a given location.
     */
    public static final int ROUTE_TO_LOCATION = 7;


    /**
     * The codes are 0, 1, 2, 4, 5 and 7. Values 3 and 6 have no constant, so they reach the
     * default branches below.
     */
    @IntDef({
            NO_ROUTE,
            ROUTE_ID,
            ROUTE_ID_REVERSED,
            RETRACE_TO_START,
            REROUTE_TO_START,
            ROUTE_TO_LOCATION,
    })
    @Keep
    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxRouteTypeEnum {
    }

    /**
     * RETRACE_TO_START counts as planned alongside the two route-id types; the two computed routes
     * and NO_ROUTE do not. An unknown value logs an assertion and returns false.
     */
    public static boolean isPlannedRoute(@CruxRouteTypeEnum int routeType) {
        switch (routeType) {
            case NO_ROUTE:
            case REROUTE_TO_START:
            case ROUTE_TO_LOCATION:
                return false;

            case ROUTE_ID:
            case ROUTE_ID_REVERSED:
            case RETRACE_TO_START:
                return true;

            default:
                Logger.logAssert(routeType);
                return false;
        }
    }

    @NonNull
    @CruxRouteTypeEnum
    public static String toString(@CruxRouteTypeEnum int routeType) {
        // The cases come in a different order from the constants, but each of the six codes has
        // exactly one case. Any other value logs an assertion and returns "UNKNOWN_" plus the
        // number.
        switch (routeType) {
            case NO_ROUTE:
                return "NO_ROUTE";

            case ROUTE_ID:
                return "ROUTE_ID";

            case RETRACE_TO_START:
                return "RETRACE_TO_START";

            case REROUTE_TO_START:
                return "REROUTE_TO_START";

            case ROUTE_TO_LOCATION:
                return "ROUTE_TO_LOCATION";

            case ROUTE_ID_REVERSED:
                return "ROUTE_ID_REVERSED";

            default:
                Logger.logAssert(routeType);
                return "UNKNOWN_" + routeType;
        }
    }

}
