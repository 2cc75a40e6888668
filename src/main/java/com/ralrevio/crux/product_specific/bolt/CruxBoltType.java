/*
 * Maps device types. fromProductType converts a sensor product-type code through native code into
 * one of six type constants, and getBtleBaseName asks native code for a BLE base name.
 * isBikeComputer, isWatch and toString classify types with Java switches. The static block loads
 * CruxAndroid before any native method is used. Values outside 0 to 5 fall to default branches,
 * which call Logger.logAssert and return false or an "UNKNOWN_" label.
 */
package com.ralrevio.crux.product_specific.bolt;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import sensor.ant.ProductType;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import app.logging.Logger;

public class CruxBoltType {

    /**
     * Native sentinel meaning no matching type; fromProductType turns it into null.
     */
    private static final int UNKNOWN = 255;

    static {
        System.loadLibrary("CruxAndroid");
    }

    @IntDef({ELEMNT, BOLT, MINI, RIVAL, ROAM, BOLT2})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxBoltTypeEnum {
    }

    public static final int ELEMNT = 0;

    public static final int BOLT = 1;

    public static final int MINI = 2;

    public static final int RIVAL = 3;

    public static final int ROAM = 4;

    public static final int BOLT2 = 5;

    @Nullable
    public static Integer fromProductType(@NonNull ProductType productType) {
        int bolt_type = from_product_type(productType.getCode());
        // For example, a native result of 255 gives null, while 4 gives Integer 4, which is ROAM.
        return bolt_type == UNKNOWN ? null : bolt_type;
    }

    @NonNull
    public static String getBtleBaseName(@CruxBoltTypeEnum int boltType) {
        return get_btle_base_name(boltType);
    }

    /**
     * Among known types only RIVAL is not a bike computer; isWatch is the exact inverse for known
     * values, but both return false for unknown ones.
     */
    public static boolean isBikeComputer(@CruxBoltTypeEnum int boltType) {
        switch (boltType) {
            case ELEMNT:
            case BOLT:
            case MINI:
                return true;
            case RIVAL:
                return false;
            case ROAM:
            case BOLT2:
                return true;
            default:
                Logger.logAssert(boltType);
                return false;
        }
    }

    public static boolean isWatch(@CruxBoltTypeEnum int boltType) {
        switch (boltType) {
            case ELEMNT:
            case BOLT:
            case MINI:
                return false;
            case RIVAL:
                return true;
            case ROAM:
            case BOLT2:
                return false;
            default:
                Logger.logAssert(boltType);
                return false;
        }
    }

    public static String toString(@CruxBoltTypeEnum int boltType) {
        switch (boltType) {
            case ELEMNT:
                return "ELEMNT";
            case BOLT:
                return "BOLT";
            case MINI:
                return "MINI";
            case RIVAL:
                // The display label for RIVAL differs from the constant's name.
                return "RNNR";
            case ROAM:
                return "ROAM";
            case BOLT2:
                return "BOLT2";
            default:
                Logger.logAssert(boltType);
                // The raw number is kept in the label, so 9 prints as UNKNOWN_9.
                return "UNKNOWN_" + boltType;
        }
    }

    private static native int from_product_type(int product_type_code);

    @NonNull
    private static native String get_btle_base_name(@CruxBoltTypeEnum int bolt_type);

}
