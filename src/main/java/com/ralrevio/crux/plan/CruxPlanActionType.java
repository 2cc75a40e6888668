/*
 * Lists the kinds of plan actions, each with a fixed numeric code shared with the native plan. The
 * codes are not in declaration order (LEVEL is 31, SCHEDULED is 3). A static block builds a
 * code-to-constant lookup and aborts class initialisation with an AssertionError if two constants
 * share a code. The fromCode variants map codes or numeric strings back to constants. The instance
 * switches classify each action: its data type, its lo/hi pair, whether it can be graphed or
 * scaled, and how its value converts. Every switch names all 37 constants, so its default branch
 * is reached only by a constant added later without its own case.
 */
package com.ralrevio.crux.plan;

import android.util.SparseArray;

import com.ralrevio.crux.track.CruxDataType;

import app.logging.TagLogger;

import util.IntParser;

public enum CruxPlanActionType {

    NONE(0), 
    MSG(1), 
    ERG(2), 
    LEVEL(31), 
    SCHEDULED(3),
    
    NAME(5), 
    DESCRIPTION(6),
    
    // Unscalable
    EXIT(7), 
    MSG_DURATION_SEC(8), 
    INTERVAL_NAME(9), 
    INTERVAL_DESCRIPTION(10),
    INTERVAL_INDEX(27), 
    INTERVAL_COUNT(28), 
    REPEAT(11),
    
    PERCENT_FTP_HI(4), 
    PERCENT_FTP_LO(34),

    HR_LO(12), 
    HR_HI(13),

    PWR_LO(14), 
    PWR_HI(15), 
    
    CAD_LO(16),
    CAD_HI(17),
    
    INTENSITY(18), 
    TSCORE(19), 
    
    DURATION_SEC(20), 
    DISTANCE_M(26),
    
    WORKOUT_TYPE(21), 
    
    SPD_LO(22), 
    SPD_HI(23), 
    
    RPE_LO(24), 
    RPE_HI(25), 
    
    TSS(29), 
    IF(30),
    
    FTP_TEST_FACTOR(32),
    FTP_TEST_ACTION(33),
    FTP_TEST_RESULT(35),
    
    PROGRESS_TYPE(36);

    public static final CruxPlanActionType[] VALUES = CruxPlanActionType.values();

    /**
     * Keyed by code. SparseArray.get returns null for an absent key, which is what makes fromCode
     * return null for unknown codes.
     */
    private static SparseArray<CruxPlanActionType> CODE_LOOKUP = new SparseArray<>();
    
    static {
        for (CruxPlanActionType actionType : VALUES) {
            // Checked before put because put would silently overwrite an earlier constant with the
            // same code.
            if (CODE_LOOKUP.indexOfKey(actionType.code) >= 0)
                throw new AssertionError("Non unique code " + actionType.code);
            
            CODE_LOOKUP.put(actionType.code, actionType);
        }
    }
    
    public static CruxPlanActionType fromCode(int code) {
        return CODE_LOOKUP.get(code);
    }

    public static CruxPlanActionType fromCode(int code, CruxPlanActionType deflt) {
        final CruxPlanActionType rv = fromCode(code);
        return rv != null ? rv : deflt;
    }
    
    public static CruxPlanActionType fromCodeStr(String codeStr) {
        // A string that does not parse as an int gives null rather than an exception. For example
        // "20" gives DURATION_SEC, while "x" and "99" both give null.
        final Integer code = IntParser.parseIntOrNull(codeStr);
        return code != null ? fromCode(code) : null;
    }
    
    private final int code;

    private CruxPlanActionType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Only the ten HR, PWR, PERCENT_FTP, CAD and SPD members map to a data type. The others,
     * including the RPE pair, give null.
     */
    public CruxDataType getCruxDataType() {
        switch (this) {
        case HR_LO:
        case HR_HI:
            return CruxDataType.HEARTRATE;
        case PWR_LO:
        case PWR_HI:
            return CruxDataType.POWER;
        case PERCENT_FTP_HI:
        case PERCENT_FTP_LO:
            return CruxDataType.POWER_BIKE_PERCENT_FTP;
        case CAD_LO:
        case CAD_HI:
            return CruxDataType.CADENCE;
        case SPD_LO:
        case SPD_HI:
            return CruxDataType.SPEED;
        case NONE:
        case MSG:
        case ERG:
        case LEVEL:
        case SCHEDULED:
        case NAME:
        case DESCRIPTION:
        case EXIT:
        case MSG_DURATION_SEC:
        case INTERVAL_NAME:
        case INTERVAL_DESCRIPTION:
        case INTERVAL_INDEX:
        case INTERVAL_COUNT:
        case REPEAT:
        case INTENSITY:
        case TSCORE:
        case DURATION_SEC:
        case DISTANCE_M:
        case WORKOUT_TYPE:
        case RPE_LO:
        case RPE_HI:
        case TSS: 
        case IF:
        case FTP_TEST_FACTOR:
        case FTP_TEST_ACTION:
        case FTP_TEST_RESULT:
        case PROGRESS_TYPE:
            return null;
        default:
            // Logs the unhandled constant so that a new constant missing from this switch shows up
            // in logs while still returning null.
            TagLogger.logStatic(this);
            return null;
        }
    }

    /**
     * Whichever member of a pair is called, the result is always ordered low then high, so
     * PERCENT_FTP_HI gives {PERCENT_FTP_LO, PERCENT_FTP_HI}. A new array is built on each call,
     * and non-range actions give null.
     */
    public CruxPlanActionType[] getLoHi() {
        switch (this) {
        case HR_LO:
        case HR_HI:
            return new CruxPlanActionType[] { HR_LO, HR_HI };
        case PWR_LO:
        case PWR_HI:
            return new CruxPlanActionType[] { PWR_LO, PWR_HI };
        case PERCENT_FTP_HI:
        case PERCENT_FTP_LO:
            return new CruxPlanActionType[] { PERCENT_FTP_LO, PERCENT_FTP_HI };
        case CAD_LO:
        case CAD_HI:
            return new CruxPlanActionType[] { CAD_LO, CAD_HI };
        case SPD_LO:
        case SPD_HI:
            return new CruxPlanActionType[] { SPD_LO, SPD_HI };
        case RPE_LO:
        case RPE_HI:
            return new CruxPlanActionType[] { RPE_LO, RPE_HI };
        case NONE:
        case MSG:
        case ERG:
        case LEVEL:
        case SCHEDULED:
        case NAME:
        case DESCRIPTION:
        case EXIT:
        case MSG_DURATION_SEC:
        case INTERVAL_NAME:
        case INTERVAL_DESCRIPTION:
        case INTERVAL_INDEX:
        case INTERVAL_COUNT:
        case REPEAT:
        case INTENSITY:
        case TSCORE:
        case DURATION_SEC:
        case DISTANCE_M:
        case WORKOUT_TYPE:
        case TSS: 
        case IF:
        case FTP_TEST_FACTOR:
        case FTP_TEST_ACTION:
        case FTP_TEST_RESULT:
        case PROGRESS_TYPE:
            return null;
        default:
            TagLogger.logStatic(this);
            return null;
        }
    }
    
    /**
     * ERG and LEVEL count as graphable even though getLoHi and getCruxDataType give null for them,
     * so callers must not assume a graphable action has a range or data type.
     */
    public boolean isGraphable() {
        switch (this) {
        case HR_LO:
        case HR_HI:
        case PWR_LO:
        case PWR_HI:
        case PERCENT_FTP_HI:
        case PERCENT_FTP_LO:
        case CAD_LO:
        case CAD_HI:
        case SPD_LO:
        case SPD_HI:
        case ERG:
        case LEVEL: 
        case RPE_LO:
        case RPE_HI:
            return true;
        case NONE:
        case MSG:
        case SCHEDULED:
        case NAME:
        case DESCRIPTION:
        case EXIT:
        case MSG_DURATION_SEC:
        case INTERVAL_NAME:
        case INTERVAL_DESCRIPTION:
        case INTERVAL_INDEX:
        case INTERVAL_COUNT:
        case REPEAT:
        case INTENSITY:
        case TSCORE:
        case DURATION_SEC:
        case DISTANCE_M:
        case WORKOUT_TYPE:
        case TSS: 
        case IF:
        case FTP_TEST_FACTOR:
        case FTP_TEST_ACTION:
        case FTP_TEST_RESULT:
        case PROGRESS_TYPE:
            return false;
        default:
            TagLogger.logStatic(this);
            return false;
        }
    }

    public boolean isNone() {
        return this == NONE;
    }

    /**
     * Scalable is the graphable set plus TSS and IF. Unlike the other switches, the default here
     * returns false without logging.
     */
    public boolean isScalable() {
        switch (this) {
        case ERG:
        case LEVEL: 
        case PERCENT_FTP_HI:
        case PERCENT_FTP_LO:
        case HR_LO:
        case HR_HI:
        case PWR_LO:
        case PWR_HI:
        case CAD_LO:
        case CAD_HI:
        case SPD_LO:
        case SPD_HI:
        case RPE_LO:
        case RPE_HI:
        case TSS: 
        case IF:
            return true;
        case SCHEDULED:
        case DURATION_SEC:
        case DISTANCE_M:
        case INTENSITY:
        case TSCORE:
        case WORKOUT_TYPE:
        case FTP_TEST_FACTOR:
        case INTERVAL_INDEX:
        case INTERVAL_COUNT:
        case NONE:
        case MSG:
        case NAME:
        case DESCRIPTION:
        case EXIT:
        case MSG_DURATION_SEC:
        case INTERVAL_NAME:
        case INTERVAL_DESCRIPTION:
        case REPEAT:
        case FTP_TEST_ACTION:
        case FTP_TEST_RESULT:
        case PROGRESS_TYPE:
            return false;
        default:
            return false;
        }
    }

    public double toSiUnits(double v) {
        switch (this) {
        case HR_LO:
        case HR_HI:
        case CAD_LO:
        case CAD_HI:
            // Heart rate and cadence are divided by 60, so 120 becomes 2.0. Every other action
            // returns its value unchanged.
            return v /= 60;
        case PWR_LO:
        case PWR_HI:
        case PERCENT_FTP_HI:
        case PERCENT_FTP_LO:
        case SPD_LO:
        case SPD_HI:
        case NONE:
        case MSG:
        case ERG:
        case LEVEL:
        case SCHEDULED:
        case NAME:
        case DESCRIPTION:
        case EXIT:
        case MSG_DURATION_SEC:
        case INTERVAL_NAME:
        case INTERVAL_DESCRIPTION:
        case INTERVAL_INDEX:
        case INTERVAL_COUNT:
        case REPEAT:
        case INTENSITY:
        case TSCORE:
        case DURATION_SEC:
        case DISTANCE_M:
        case WORKOUT_TYPE:
        case RPE_LO:
        case RPE_HI:
        case TSS: 
        case IF:
        case FTP_TEST_FACTOR:
        case FTP_TEST_ACTION:
        case FTP_TEST_RESULT:
        case PROGRESS_TYPE:
            return v;
        default:
            TagLogger.logStatic(this);
            return v;
        }
    }

}
