package com.ralrevio.crux.sensor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxSensorEventType {

    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxSensorEventTypeEnum {
    }

    /**
     * Codes are sent as value1 of a sensor event and must match the native side. A code not
     * handled in CruxSensor is silently dropped.
     */
    public static final int CONNECTION_STATE_CHANGED = 0;

    /**
     * Notify availability state change
     */
    public static final int AVAILABILITY_CHANGED = 1;

    /**
     * Spindown calibration event
     */
    public static final int SPINDOWN = 2;

    /**
     * Notify a manual zero calibration stage.
     */
    public static final int MANUAL_ZERO = 3;

    public static final int NEW_CAPABILITY = 4;

    /**
     * Firmware version change
     */
    public static final int FIRMWARE = 5;

    /**
     * Battery event
     */
    public static final int BATTERY = 6;

    /**
     * Crank length event
     */
    public static final int CRANK_LENGTH = 7;

    /**
     * Radar event
     */
    public static final int RADAR = 8;

    /**
     * LEV events are forwarded only for error message code changes, with the code as data.
     */
    public static final int LEV = 9;

    public static final int TRAINER = 10;

}
