/*
 * Int codes for the outcome of a manual zero request (success, failure or timeout), with a
 * source-only IntDef so lint can check parameters that carry them.
 */
package com.ralrevio.crux.sensor;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxSensorManualZeroEventType {

    @Retention(RetentionPolicy.SOURCE)
    // @formatter:off
    @IntDef({
            SUCCESS, FAILURE, TIMEOUT
    })
    // @formatter:on
    public @interface CruxSensorManualZeroEventTypeEnum {}

	public static final int SUCCESS = 0;
	public static final int FAILURE = 1;
	public static final int TIMEOUT = 2;

}
