/*
 * Names plan progress events by the integer codes 0 to 10, which run in declaration order.
 * fromCode finds a constant by linear scan and returns null for any other code. The overload
 * instead returns the caller's default, so fromCode(11, WORKOUT_STARTED) gives WORKOUT_STARTED.
 */
package com.ralrevio.crux.plan;

public enum CruxPlanEventType {
    
    WORKOUT_STARTED(0),
    WORKOUT_COMPLETE(1), 
    
    STREAM_STARTED(2), 
    STREAM_COMPLETE(3),
    
    INTERVAL_STARTED(4), 
    INTERVAL_COMPLETE(5), 
    INTERVAL_RESTARTED(6),
    
    SUB_INTERVAL_STARTED(7), 
    SUB_INTERVAL_COMPLETE(8), 
    SUB_INTERVAL_RESTARTED(9),
    
    CRUX_PLAN_EVENT_TYPE_AUTO_LAP(10);

    public static final CruxPlanEventType[] VALUES = CruxPlanEventType.values();

    public static CruxPlanEventType fromCode(int code) {
        for (CruxPlanEventType e : VALUES) {
            if (e.code == code) {
                return e;
            }
        }
        return null;
    }

    public static CruxPlanEventType fromCode(int code, CruxPlanEventType deflt) {
        final CruxPlanEventType rv = fromCode(code);
        return rv != null ? rv : deflt;
    }

    private final int code;

    private CruxPlanEventType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
