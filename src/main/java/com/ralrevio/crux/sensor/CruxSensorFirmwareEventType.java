/*
 * Sub-code for firmware sensor events; VERSION_CHANGED is the only value defined.
 */
package com.ralrevio.crux.sensor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxSensorFirmwareEventType {

    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxSensorFirmwareEventTypeEnum {
    }

    public static final int VERSION_CHANGED = 0;
}
