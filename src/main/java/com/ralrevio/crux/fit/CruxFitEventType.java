/*
 * Defines event type codes 0 through 9 without gaps, plus INVALID as 0xFF. An IntDef annotation
 * lets lint check ints marked CruxFitEventTypeEnum.
 */
package com.ralrevio.crux.fit;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxFitEventType {

    public static final int INVALID = 0xFF;

    public static final int START = 0;
    public static final int STOP = 1;
    /**
     * Constants with DEPRECIATED in the name are still listed in the IntDef below, so lint accepts
     * them like any other code.
     */
    public static final int CONSECUTIVE_DEPRECIATED = 2;
    public static final int MARKER = 3;
    public static final int STOP_ALL = 4;
    public static final int BEGIN_DEPRECIATED = 5;
    public static final int END_DEPRECIATED = 6;
    public static final int END_ALL_DEPRECIATED = 7;
    public static final int STOP_DISABLE = 8;
    public static final int STOP_DISABLE_ALL = 9;

    @IntDef({
            INVALID,
            START,
            STOP,
            CONSECUTIVE_DEPRECIATED,
            MARKER,
            STOP_ALL,
            BEGIN_DEPRECIATED,
            END_DEPRECIATED,
            END_ALL_DEPRECIATED,
            STOP_DISABLE,
            STOP_DISABLE_ALL,
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxFitEventTypeEnum {
    }
}
