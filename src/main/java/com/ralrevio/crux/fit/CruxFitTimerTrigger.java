/*
 * Three timer trigger codes plus the 0xFF invalid marker, grouped by a source-only IntDef so that
 * lint can check annotated ints.
 */
package com.ralrevio.crux.fit;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxFitTimerTrigger {

    public static final int MANUAL = 0;
    public static final int AUTO = 1;
    public static final int FITNESS_EQUIPMENT = 2;

    public static final int INVALID = 0xFF;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({MANUAL, AUTO, FITNESS_EQUIPMENT, INVALID})
    public @interface CruxFitTimerTriggerEnum {
    }
}
