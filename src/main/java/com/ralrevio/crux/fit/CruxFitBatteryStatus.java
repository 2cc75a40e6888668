/*
 * Defines the battery status codes and their IntDef annotation, and converts the app's
 * BatteryInfo.BatteryLevel into one of these codes.
 */
package com.ralrevio.crux.fit;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import app.logging.Logger;

import app.feature.BatteryInfo;

public class CruxFitBatteryStatus {

    public static final int INVALID = 0xFF;

    public static final int NEW = 1;

    public static final int GOOD = 2;

    public static final int OK = 3;

    public static final int LOW = 4;

    public static final int CRITICAL = 5;

    public static final int CHARGING = 6;

    public static final int UNKNOWN = 7;

    @IntDef({
            INVALID,
            NEW,
            GOOD,
            OK,
            LOW,
            CRITICAL,
            CHARGING,
            UNKNOWN,
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxFitBatteryStatusEnum {
    }

    public static @CruxFitBatteryStatusEnum
    int fromBatteryLevel(BatteryInfo.BatteryLevel batteryLevel) {
        // A null batteryLevel throws NullPointerException at this switch. Only four levels map by
        // name: for example, CRITICAL gives 5 and GOOD gives 2. NEW, OK and CHARGING are never
        // returned from here.
        switch (batteryLevel) {
            case CRITICAL:
                return CRITICAL;

            case LOW:
                return LOW;

            case GOOD:
                return GOOD;

            case UNKNOWN:
                return UNKNOWN;
        }

        // Reached for any BatteryLevel constant not listed above; the value is logged as
        // unexpected and reported as UNKNOWN (7).
        Logger.unexpected(batteryLevel);
        return UNKNOWN;
    }
}
