/*
 * Lists the shifting configuration types, names them and decides how many front cogs each type
 * accepts. toString falls back to "UNKNOWN_" plus the number for codes it does not know.
 * supportsFrontCogCount rejects every type it does not list, UNKNOWN included.
 */
package com.ralrevio.crux.product_specific.kickr_bike;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import app.logging.Logger;

public class CruxKickrBikeShiftingCfgType {
    //@formatter:off    
    public static final int SHIMANO             = 0;
    public static final int SHIMANO_DI2_SYNCHRO = 1;
    public static final int SRAM_ETAP           = 2;
    public static final int SRAM_MECHANICAL     = 3;
    public static final int CAMPAGNOLO          = 4;

    public static final int UNKNOWN             = 0xFF;
    
    private static final String TAG = "CruxKickrBikeShiftingCfgType";
    
    /**
     * UNKNOWN (0xFF) has its own name; any other code not listed is logged and named with its
     * number, for example "UNKNOWN_7".
     */
    public static String toString(int shiftingCfgType) {
        switch(shiftingCfgType) {               
            case SHIMANO             : return "SHIMANO";
            case SHIMANO_DI2_SYNCHRO : return "SHIMANO_DI2_SYNCHRO";
            case SRAM_ETAP           : return "SRAM_ETAP";
            case SRAM_MECHANICAL     : return "SRAM_MECHANICAL";
            case CAMPAGNOLO          : return "CAMPAGNOLO";
            case UNKNOWN             : return "UNKNOWN";

            default :
                Logger.unhandledValue(shiftingCfgType);
                return "UNKNOWN_" + shiftingCfgType;
        }
    }
    
    /**
     * Negative counts are rejected for every type. SHIMANO and CAMPAGNOLO accept 0 to 3, so 3
     * passes, and both SRAM types accept 0 to 2, so 3 fails.
     */
    public static boolean supportsFrontCogCount(int shiftingCfgType, int cogCount) {
        switch(shiftingCfgType) {
            case SHIMANO             : return cogCount >= 0 && cogCount <= 3;
            // SHIMANO_DI2_SYNCHRO is the only type that needs an exact count; anything other than
            // 2, including 0, is refused.
            case SHIMANO_DI2_SYNCHRO : return cogCount == 2;
            case SRAM_ETAP           : return cogCount >= 0 && cogCount <= 2;
            case SRAM_MECHANICAL     : return cogCount >= 0 && cogCount <= 2;
            case CAMPAGNOLO          : return cogCount >= 0 && cogCount <= 3;
            
            // UNKNOWN and any unlisted code fall through to here: the call is logged and no front
            // cog count is supported.
            default:
                Logger.i(TAG, "unsupported shifting cfg type " + toString(shiftingCfgType) + "for cogCount: " + cogCount);
                return false;
        }
    }
    
    @IntDef({SHIMANO, SHIMANO_DI2_SYNCHRO, SRAM_ETAP, SRAM_MECHANICAL, CAMPAGNOLO, UNKNOWN })
    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxKickrBikeShiftingCfgTypeEnum {}
    //@formatter:on 
}
