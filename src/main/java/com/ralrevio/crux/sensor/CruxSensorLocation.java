/*
 * Defines int codes for where a sensor is mounted or worn, limits annotated parameters to them
 * through a source-only IntDef, and turns a code back into its constant's name for logs or
 * display. The listed codes run without gaps from 0x00 to 0x10, and 0xff is kept apart as UNKNOWN.
 */
package com.ralrevio.crux.sensor;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import app.logging.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxSensorLocation {

    /**
     * Source retention means the annotation exists only for compile-time lint checks on int
     * parameters; at run time the codes are plain ints, so nothing stops other values from
     * arriving.
     */
    @Retention(RetentionPolicy.SOURCE)
    // @formatter:off
    @IntDef({
            OTHER, IN_SHOE, HIP, FRONT_WHEEL, LEFT_CRANK, RIGHT_CRANK, LEFT_PEDAL, RIGHT_PEDAL, FRONT_HUB, REAR_DROPOUT,
            CHAINSTAY, REAR_WHEEL, REAR_HUB, CHEST, SPIDER, CHAIN_RING, TOP_OF_SHOE
    })
    // @formatter:on
    public @interface CruxSensorLocationEnum {
    }

    public static final int OTHER = 0x00;
    public static final int IN_SHOE = 0x02;
    public static final int HIP = 0x03;
    public static final int FRONT_WHEEL = 0x04;
    public static final int LEFT_CRANK = 0x05;
    public static final int RIGHT_CRANK = 0x06;
    public static final int LEFT_PEDAL = 0x07;
    public static final int RIGHT_PEDAL = 0x08;
    public static final int FRONT_HUB = 0x09;
    public static final int REAR_DROPOUT = 0x0A;
    public static final int CHAINSTAY = 0x0B;
    public static final int REAR_WHEEL = 0x0C;
    public static final int REAR_HUB = 0x0D;
    public static final int CHEST = 0x0E;
    public static final int SPIDER = 0x0F;
    public static final int CHAIN_RING = 0x10;
    /**
     * TOP_OF_SHOE fills 0x01, the slot between OTHER and IN_SHOE, even though it is declared last.
     */
    public static final int TOP_OF_SHOE = 0x01;

    /**
     * UNKNOWN is not in the IntDef list, so annotated parameters don't advertise it, yet toString
     * still names it.
     */
    public static final int UNKNOWN = 0xff;

    @NonNull
    public static String toString(@CruxSensorLocationEnum int location) {
        switch (location) {
            case OTHER:
                return "OTHER";
            case IN_SHOE:
                return "IN_SHOE";
            case HIP:
                return "HIP";
            case FRONT_WHEEL:
                return "FRONT_WHEEL";
            case LEFT_CRANK:
                return "LEFT_CRANK";
            case RIGHT_CRANK:
                return "RIGHT_CRANK";
            case LEFT_PEDAL:
                return "LEFT_PEDAL";
            case RIGHT_PEDAL:
                return "RIGHT_PEDAL";
            case FRONT_HUB:
                return "FRONT_HUB";
            case REAR_DROPOUT:
                return "REAR_DROPOUT";
            case CHAINSTAY:
                return "CHAINSTAY";
            case REAR_WHEEL:
                return "REAR_WHEEL";
            case REAR_HUB:
                return "REAR_HUB";
            case CHEST:
                return "CHEST";
            case SPIDER:
                return "SPIDER";
            case CHAIN_RING:
                return "CHAIN_RING";
            case TOP_OF_SHOE:
                return "TOP_OF_SHOE";
            case UNKNOWN:
                return "UNKNOWN";
            // Any other int, such as 0x11, is reported through Logger.logAssert and yields "ERR",
            // so callers always get a non-null string.
            default:
                Logger.logAssert(location);
                return "ERR";
        }
    }

}
