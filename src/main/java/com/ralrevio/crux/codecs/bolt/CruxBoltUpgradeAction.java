/*
 * Lists the upgrade actions as int codes 0 to 4 under an IntDef annotation, and turns a code into
 * its name for display or logs.
 */
package com.ralrevio.crux.codecs.bolt;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import app.logging.Logger;

public class CruxBoltUpgradeAction {
    public static final int CHECK = 0;
    public static final int DOWNLOAD = 1;
    public static final int INSTALL = 2;
    public static final int NONE = 3;
    public static final int VERIFY = 4;

    @IntDef({CHECK, DOWNLOAD, INSTALL, NONE, VERIFY})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxBoltUpgradeActionEnum {
    }

    /**
     * An unlisted value such as 7 triggers Logger.logAssert and returns "UNKNOWN_7", so the number
     * stays visible in the text.
     */
    public static String toString(int value) {
        switch (value) {
            case CHECK:
                return "CHECK";
            case DOWNLOAD:
                return "DOWNLOAD";
            case INSTALL:
                return "INSTALL";
            case NONE:
                return "NONE";
            case VERIFY:
                return "VERIFY";
            default:
                Logger.logAssert(value);
                break;
        }

        return "UNKNOWN_" + value;
    }

}
