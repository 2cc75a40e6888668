/*
 * Integer codes for which side the front brake is on, plus a name lookup for logging.
 */
package com.ralrevio.crux.product_specific.kickr_bike;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import app.logging.Logger;

public class CruxKickrBikeBrakeLocation {

    public static final int FRONT_ON_LEFT = 0x00;
    public static final int FRONT_ON_RIGHT = 0x01;
    public static final int UNKNOWN = 0xFF;

    public static String toString(int brakeLocation) {
        switch (brakeLocation) {
            case FRONT_ON_LEFT:
                return "FRONT_ON_LEFT";
            case FRONT_ON_RIGHT:
                return "FRONT_ON_RIGHT";
            case UNKNOWN:
                return "UNKNOWN";
            default:
                // Codes other than 0x00, 0x01 and 0xFF are reported to Logger.logUnknown. They
                // still get a readable name, for example 2 gives "UNKNOWN_2".
                Logger.logUnknown(brakeLocation);
                return "UNKNOWN_" + brakeLocation;
        }
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxKickrBikeBrakeLocationEnum {}
}
