/*
 * Integer codes for sensor capability kinds, from TRAINER at 0 to LEV at 7; the source-retention
 * annotation only marks int parameters meant to hold them.
 */
package com.ralrevio.crux.sensor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxSensorCapabilityType {

    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxSensorCapabilityTypeEnum {
    }

    public static final int TRAINER = 0;
    public static final int SPINDOWN = 1;
    public static final int MANUAL_ZERO = 2;
    public static final int FIRMWARE_VERSION = 3;
    public static final int BATTERY = 4;
    public static final int CRANK_LENGTH = 5;
    public static final int RADAR = 6;
    public static final int LEV = 7;
}
