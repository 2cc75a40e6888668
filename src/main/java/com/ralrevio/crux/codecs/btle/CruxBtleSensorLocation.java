/*
 * Lists sensor placements as int constants, from OTHER (0x00) up to CHEST (0x0E), plus UNKNOWN
 * (0xFF).
 */
package com.ralrevio.crux.codecs.btle;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxBtleSensorLocation {

    /**
     * Source retention only, so the annotation has no members and no trace at runtime; it marks
     * ints expected to hold one of these constants.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxBtleSensorLocationEnum {
    }

    public static final int OTHER = 0x00;
    public static final int TOP_OF_SHOE = 0x01;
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
    /**
     * Not contiguous with the rest: the gap between 0x0E and 0xFF is unused.
     */
    public static final int UNKNOWN = 0xFF;

}
