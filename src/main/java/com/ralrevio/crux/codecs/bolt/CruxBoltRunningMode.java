/*
 * Names the running mode codes NONE, RACE and TRACK as ints 0 to 2; the source-only IntDef
 * annotation lets lint flag any other int.
 */
package com.ralrevio.crux.codecs.bolt;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxBoltRunningMode {

    public static final int NONE = 0;
    public static final int RACE = 1;
    public static final int TRACK = 2;

    @IntDef({NONE, RACE, TRACK})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxBoltRunningModeEnum {
    }
}
