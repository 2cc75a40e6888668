/*
 * Defines int constants 0 to 6 for the graph a pedal monitor page shows; CruxDisplayPage stores
 * one per page and sends it in the low three bits of its config word. NONE is used for other page
 * types. isValid accepts only 1 to 6, so decode replaces anything else, and toString gives each
 * constant's name. The annotation has source retention and only marks ints meant to hold these
 * values.
 */
package com.ralrevio.crux.display;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import app.logging.Logger;

public class CruxPedalMonitorGraphType {

    public static final int NONE = 0;

    public static final int FORCE_VECTORS_POWER_LR = 1;
    public static final int FORCE_VECTORS_BALANCE_LR = 2;
    public static final int FORCE_VECTORS_EFFICIENCY_LR = 3;

    public static final int TORQUE_CHART_POWER_LR = 4;
    public static final int TORQUE_CHART_BALANCE_LR = 5;
    public static final int TORQUE_CHART_EFFICIENCY_LR = 6;

    /**
     * Counts all seven constants from NONE through TORQUE_CHART_EFFICIENCY_LR, so it is one more
     * than the number of values isValid accepts.
     */
    public static int size() {
        return 7;
    }

    /**
     * Any other value logs an assert and gives "ERR".
     */
    public static String toString(@CruxPedalMonitorGraphTypeEnum int type) {
        switch (type) {
            case NONE:
                return "NONE";

            case FORCE_VECTORS_POWER_LR:
                return "FORCE_VECTORS_POWER_LR";
            case FORCE_VECTORS_BALANCE_LR:
                return "FORCE_VECTORS_BALANCE_LR";
            case FORCE_VECTORS_EFFICIENCY_LR:
                return "FORCE_VECTORS_EFFICIENCY_LR";

            case TORQUE_CHART_POWER_LR:
                return "TORQUE_CHART_POWER_LR";
            case TORQUE_CHART_BALANCE_LR:
                return "TORQUE_CHART_BALANCE_LR";
            case TORQUE_CHART_EFFICIENCY_LR:
                return "TORQUE_CHART_EFFICIENCY_LR";
        }
        Logger.logAssert(type);
        return "ERR";
    }

    /**
     * NONE is deliberately left out, so a decoded pedal monitor page with graph bits 0 falls back
     * to FORCE_VECTORS_POWER_LR.
     */
    public static boolean isValid(@CruxPedalMonitorGraphTypeEnum int type) {
        switch (type) {
            case FORCE_VECTORS_POWER_LR:
            case FORCE_VECTORS_BALANCE_LR:
            case FORCE_VECTORS_EFFICIENCY_LR:
            case TORQUE_CHART_POWER_LR:
            case TORQUE_CHART_BALANCE_LR:
            case TORQUE_CHART_EFFICIENCY_LR:
                return true;
            default:
                return false;
        }
    }

    ///////////////////////////////////////////////////
    /// Annotations
    ///////////////////////////////////////////////////

    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxPedalMonitorGraphTypeEnum {
    }
}
