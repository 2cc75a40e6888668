/*
 * Integer constants 0 to 7 naming eight theme colors. They are collected in a source-retention
 * IntDef so lint checks int parameters annotated with CruxBoltThemeColorEnum; nothing enforces the
 * range at run time.
 */
package com.ralrevio.crux.product_specific.bolt;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxBoltThemeColor {

    @IntDef({LIGHT_BLUE, DARK_BLUE, GREEN, YELLOW, ORANGE, RED, PURPLE, WHITE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxBoltThemeColorEnum {
    }

    public static final int LIGHT_BLUE = 0;

    public static final int DARK_BLUE = 1;

    public static final int GREEN = 2;

    public static final int YELLOW = 3;

    public static final int ORANGE = 4;

    public static final int RED = 5;

    public static final int PURPLE = 6;

    public static final int WHITE = 7;

}
