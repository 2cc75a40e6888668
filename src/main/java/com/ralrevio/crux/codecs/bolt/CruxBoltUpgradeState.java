/*
 * Lists the upgrade states as int codes 0 to 10 and derives three things from each state: the
 * action to offer, whether work is in progress, and a display name. Each of the three switches
 * names all eleven codes. Any other value is passed to Logger.logAssert and then gets a fallback
 * of NONE, false or "ERR".
 */
package com.ralrevio.crux.codecs.bolt;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import app.logging.Logger;

public class CruxBoltUpgradeState {

    public static final int UNKNOWN = 0;
    public static final int CHECKING = 1;
    public static final int UP_TO_DATE = 2;
    public static final int DOWNLOADING = 3;
    public static final int AVAILABLE = 4;
    public static final int READY_TO_INSTALL = 5;
    public static final int PACKAGE_BAD = 6;
    public static final int TRANSFERRING = 7;
    public static final int VERIFYING = 8;
    public static final int INSTALLING = 9;
    public static final int INITIALIZING = 10;

    @IntDef({UNKNOWN, CHECKING, UP_TO_DATE, DOWNLOADING, AVAILABLE, READY_TO_INSTALL, PACKAGE_BAD, TRANSFERRING, VERIFYING, INSTALLING, INITIALIZING})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxBoltUpgradeStateEnum {
    }

    /**
     * UNKNOWN, UP_TO_DATE and PACKAGE_BAD lead to CHECK, AVAILABLE leads to DOWNLOAD, and
     * READY_TO_INSTALL leads to INSTALL; the other six states get NONE. Every state for which
     * isInProgress reports true also maps to NONE. CHECKING, however, maps to NONE while
     * isInProgress reports false, so NONE alone does not mean work is running.
     */
    public static int getUpgradeAction(int state) {
        switch (state) {
            case UNKNOWN: return CruxBoltUpgradeAction.CHECK;
            case CHECKING: return CruxBoltUpgradeAction.NONE;
            case UP_TO_DATE: return CruxBoltUpgradeAction.CHECK;
            case DOWNLOADING: return CruxBoltUpgradeAction.NONE;
            case AVAILABLE: return CruxBoltUpgradeAction.DOWNLOAD;
            case READY_TO_INSTALL: return CruxBoltUpgradeAction.INSTALL;
            case PACKAGE_BAD: return CruxBoltUpgradeAction.CHECK;
            case TRANSFERRING: return CruxBoltUpgradeAction.NONE;
            case VERIFYING: return CruxBoltUpgradeAction.NONE;
            case INSTALLING: return CruxBoltUpgradeAction.NONE;
            case INITIALIZING: return CruxBoltUpgradeAction.NONE;
            default:
                Logger.logAssert(state);
                break;
        }
        return CruxBoltUpgradeAction.NONE;
    }

    public static boolean isInProgress(int state) {
        // DOWNLOADING, TRANSFERRING, VERIFYING, INSTALLING and INITIALIZING count as in progress.
        // So state 3, DOWNLOADING, gives true, while state 1, CHECKING, gives false.
        switch (state) {
            case UNKNOWN:
            case CHECKING:
            case UP_TO_DATE:
            case AVAILABLE:
            case READY_TO_INSTALL:
            case PACKAGE_BAD:
                return false;
            case DOWNLOADING:
            case TRANSFERRING:
            case VERIFYING:
            case INSTALLING:
            case INITIALIZING:
                return true;
            default:
                Logger.logAssert(state);
                break;
        }
        return false;
    }

    /**
     * Unlike CruxBoltUpgradeAction.toString, an unlisted state gives the fixed text "ERR" without
     * its number.
     */
    public static String toString(int state) {

        switch (state) {
            case UNKNOWN: return "UNKNOWN";
            case CHECKING: return "CHECKING";
            case UP_TO_DATE: return "UP_TO_DATE";
            case DOWNLOADING: return "DOWNLOADING";
            case AVAILABLE: return "AVAILABLE";
            case READY_TO_INSTALL: return "READY_TO_INSTALL";
            case PACKAGE_BAD: return "PACKAGE_BAD";
            case TRANSFERRING: return "TRANSFERRING";
            case VERIFYING: return "VERIFYING";
            case INSTALLING: return "INSTALLING";
            case INITIALIZING: return "INITIALIZING";
            default:
                Logger.logAssert(state);
                break;
        }
        return "ERR";
    }
}
