/*
 * Int codes for spindown events, from the start of spin-up through failure, timeout, reaching the
 * target, completion or abort, with a source-only IntDef for lint checks.
 */
package com.ralrevio.crux.sensor;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxSensorSpindownEventType {

    @Retention(RetentionPolicy.SOURCE)
    // @formatter:off
    @IntDef({
            STARTED_SPINUP, FAILED, TIMEOUT, TARGET_ACHIEVED, COMPLETE, ABORTED
    })
    // @formatter:on
    public @interface CruxSensorSpindownEventTypeEnum {}

	/**
	 * Values run without gaps from 0 to 5 in the order the events are listed.
	 */
	public static final int STARTED_SPINUP = 0;
	public static final int FAILED = 1;
	public static final int TIMEOUT = 2;
	public static final int TARGET_ACHIEVED = 3;
	public static final int COMPLETE = 4;
	public static final int ABORTED = 5;

}
