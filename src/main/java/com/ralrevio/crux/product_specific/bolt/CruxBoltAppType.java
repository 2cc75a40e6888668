/*
 * Integer constants 0 to 3 naming app types, grouped in a source-retention IntDef so that lint
 * checks annotated int parameters against them.
 */
package com.ralrevio.crux.product_specific.bolt;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxBoltAppType {

    @IntDef({ELEMNT, BOLT, ROAM, BOLT2})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxBoltAppTypeEnum {
    }

    public static final int ELEMNT = 0;

    public static final int BOLT = 1;

    public static final int ROAM = 2;

    public static final int BOLT2 = 3;
}
