/*
 * Int codes naming what changed in a radar event (a target, the device state or the error state),
 * checked by lint through a source-only IntDef; the values run from 0 to 2.
 */
package com.ralrevio.crux.sensor;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxSensorRadarEventType {

    @Retention(RetentionPolicy.SOURCE)
    // @formatter:off
    @IntDef({
            TARGET_CHANGED, DEVICE_STATE_CHANGED, ERROR_STATE_CHANGED
    })
    // @formatter:on
    public @interface CruxSensorRadarEventTypeEnum {
    }

	public static final int TARGET_CHANGED = 0;
	public static final int DEVICE_STATE_CHANGED = 1;
	public static final int ERROR_STATE_CHANGED = 2;

}
