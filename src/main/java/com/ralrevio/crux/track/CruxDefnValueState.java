/*
 * Plain int codes for a reading's state; only KNOWN lets CruxDefnValue expose its number, and
 * every other code hides it.
 */
package com.ralrevio.crux.track;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxDefnValueState {

    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxDefnValueStateEnum {
    }

    public static final int KNOWN = 1;

    public static final int NO_WORKOUT = 2;

    public static final int NONSENSE = 3;

    public static final int NOT_SOURCED = 4;

    public static final int WAITING = 5;

}
