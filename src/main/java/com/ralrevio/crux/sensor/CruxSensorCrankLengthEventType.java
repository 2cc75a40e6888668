package com.ralrevio.crux.sensor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * types for crank length event (event type for crux sensor crank length event)
 */
public class CruxSensorCrankLengthEventType {
    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxSensorCrankLengthEventTypeEnum {
    }
    /**
     * Result values carried with a crank length event.
     */
    public static final int SUCCESS = 0;
    public static final int FAILURE = 1;
}
