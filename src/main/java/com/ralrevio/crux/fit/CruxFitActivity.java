/*
 * Defines the int codes for an activity type: INVALID (0xFF), MANUAL (0) and AUTO_MULTI_SPORT (1).
 * An IntDef annotation lets lint restrict annotated ints to these three.
 */
package com.ralrevio.crux.fit;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxFitActivity {

    public static final int INVALID = 0xFF;

    public static final int MANUAL = 0;

    public static final int AUTO_MULTI_SPORT = 1;

    @IntDef({
            INVALID,
            MANUAL,
            AUTO_MULTI_SPORT
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxFitActivityEnum {
    }
}
