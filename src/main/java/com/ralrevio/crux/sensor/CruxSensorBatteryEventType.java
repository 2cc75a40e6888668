/*
 * Battery event sub-codes carried in value2; PERCENT_CHANGED becomes a percent packet, and the
 * other two become a status update.
 */
package com.ralrevio.crux.sensor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxSensorBatteryEventType {

    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxSensorBatteryEventTypeEnum {
    }

    public static final int LEVEL_CHANGED = 0;
    public static final int PERCENT_CHANGED = 1;
    public static final int VOLTAGE_CHANGED = 2;
}
