/*
 * Int code for trainer events; the only one defined, VALUE_CHANGED = 0, is also the only value the
 * source-only IntDef accepts.
 */
package com.ralrevio.crux.sensor;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxSensorTrainerEventType {

    @Retention(RetentionPolicy.SOURCE)
    // @formatter:off
    @IntDef({
            VALUE_CHANGED
    })
    // @formatter:on
    public @interface CruxSensorTrainerEventTypeEnum {}

	public static final int VALUE_CHANGED = 0;

}
