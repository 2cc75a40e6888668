/*
 * Sub-code for LEV events; CruxSensor forwards only ERROR_MSG_CODE_CHANGED, with the message code
 * as data.
 */
package com.ralrevio.crux.sensor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxSensorLevEventType {

    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxSensorLevEventTypeEnum {
    }

    public static final int ERROR_MSG_CODE_CHANGED = 0;


}
