/*
 * Int codes for a tyre-pressure alarm state (OK, HIGH, LOW or UNKNOWN), with a source-only IntDef
 * and a toString that gives each code's name.
 */
package com.ralrevio.crux.sensor;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import app.logging.TagLogger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxTyrePressureAlarmState {

    @Retention(RetentionPolicy.SOURCE)
    // @formatter:off
    @IntDef({
            OK, HIGH, LOW, UNKNOWN
    })
    // @formatter:on
    public @interface CruxTyrePressureAlarmStateEnum {
    }

    @NonNull
    public static String toString(@CruxTyrePressureAlarmStateEnum int alarmState) {
        switch (alarmState) {
            case OK:
                return "OK";
            case HIGH:
                return "HIGH";
            case LOW:
                return "LOW";
            case UNKNOWN:
                return "UNKNOWN";
            // Values outside 0 to 3 are passed to TagLogger.logStatic and come back as "ERR", so
            // the result is never null.
            default:
                TagLogger.logStatic(alarmState);
                return "ERR";
        }
    }

    public static final int OK = 0;
    public static final int HIGH = 1;
    public static final int LOW = 2;
    public static final int UNKNOWN = 3;

}
