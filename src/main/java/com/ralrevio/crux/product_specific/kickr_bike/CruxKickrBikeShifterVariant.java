/*
 * Maps shifter-variant codes (LEFT 0, RIGHT 1, DISCONNECTED 0xFF, UNKNOWN 0xFFFF) to names for
 * display and logging.
 */
package com.ralrevio.crux.product_specific.kickr_bike;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import app.logging.Logger;

public class CruxKickrBikeShifterVariant {

    //@formatter:off
    public static final int LEFT         = 0x0;  
    public static final int RIGHT        = 0x1;  
    public static final int UNKNOWN      = 0xFFFF;
    public static final int DISCONNECTED = 0xFF; 
                                                        
    /**
     * Codes outside the four constants are logged and named with their number, so 2 gives
     * "UNKNOWN_2".
     */
    public static String toString(int code)
    {
        switch(code)
        {                                               
                case LEFT        : return "LEFT"; 
                case RIGHT       : return "RIGHT";
                case UNKNOWN     : return "UNKNOWN"; 
                case DISCONNECTED: return "DISCONNECTED"; 
                
                default:
                    Logger.unhandledValue(code);
                    return "UNKNOWN_" + code;
            
        }                                           
    }

    @IntDef({ LEFT, RIGHT, DISCONNECTED, UNKNOWN })
    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxKickrBikeShifterVariantEnum {}
    //@formatter:on

}
