/*
 * Wraps a native radar target and reads its threat level, side, range and relative speed through
 * native getters on mCppObj. Each construction is counted in one CounterLogger shared by all
 * instances. Side and threat level are plain int codes defined in the two nested constant classes.
 * The static resolveThreatLevel folds a queue of targets into a single level.
 */
package com.ralrevio.crux.data_types;

import com.ralrevio.crux.CruxObject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import app.logging.CounterLogger;

import collections.ArrayQueue;

public class CruxBikeRadarTarget extends CruxObject {

    private static final String TAG = "CruxBikeRadarTarget";

    @Override
    protected String TAG() {
        return "CruxBikeRadarTarget";
    }

    /**
     * Shared by all instances and incremented once per constructor call.
     */
    private static CounterLogger sLogCounter = new CounterLogger(TAG, 50);

    /** Max returned range */
    public static final float MAX_RANGE_M = 196.875f;

    /**
     * Unlike the gear configuration wrapper, it does no CRUX_OK check before calling native code.
     */
    public CruxBikeRadarTarget(long aRadarTargetAsCObj) {
        sLogCounter.increment();
        initCppObj(create_cpp_obj(aRadarTargetAsCObj));
    }

    @Override
    protected void onDestroyCppObj(long aCppObj) {
        destroy_cpp_obj(aCppObj);
    }

    @Override
    public String toString() {
        return "CruxBikeRadarTarget [threatLevel=" + getThreatLevel() + 
                " side=" + getSide() + 
                " rangeM=" + getRangeM() + 
                " relSpeedMps=" + getRelSpeedMps() + "]";
    }

    public int getThreatLevel() {
        return get_threat_level(mCppObj);
    }

    /** @return one of {@link CruxBikeRadarTargetThreatSide} */
    public int getSide() {
        return get_side(mCppObj);
    }

    /** In meters */
    public float getRangeM() {
        return get_range_m(mCppObj);
    }

    /** In meters per second */
    public float getRelSpeedMps() {
        return get_rel_speed_mps(mCppObj);
    }
    
    /** in the right side, the left side, or behind */
    public static class CruxBikeRadarTargetThreatSide {
        public static final int BEHIND = 0;
        public static final int RIGHT  = 1;
        public static final int LEFT   = 2;
        
        /**
         * 255 lies outside the real side codes 0 to 2.
         */
        public static final int UNKNOWN   = 0xFF;
        
        @Retention(RetentionPolicy.SOURCE)
        public @interface CruxRadarTargetThreatSideEnum {}
    }

     public static class CruxBikeRadarTargetThreatLevel {
        public static final int NO_THREAT       = 0;
        public static final int VEHICLE_APPROACH = 1;
        public static final int VEHICLE_FAST_APPROACH = 2;
        /**
         * At 255 it is numerically above every real level, which is why resolveThreatLevel cannot
         * simply take the maximum.
         */
        public static final int UNKNOWN         = 0xFF;
        
        @Retention(RetentionPolicy.SOURCE)
        public @interface CruxBikeRadarTargetThreatLevelEnum {}
    }
    
    /**
     * An empty queue gives NO_THREAT. Otherwise the result starts at UNKNOWN and the first level
     * replaces it. After that, only non-UNKNOWN levels replace it, and only when they are larger.
     * For example, levels [UNKNOWN, 1, 2, 0] go 255, 1, 2, 2 and give 2. A queue that is all
     * UNKNOWN gives UNKNOWN, and a null queue throws.
     */
    public static int resolveThreatLevel(ArrayQueue<CruxBikeRadarTarget> targets) {
        if (targets.isEmpty()) {
            return CruxBikeRadarTargetThreatLevel.NO_THREAT;
        } else {
            int result = CruxBikeRadarTargetThreatLevel.UNKNOWN;
            for (CruxBikeRadarTarget target : targets) {
                int level = target.getThreatLevel();
                if (result == CruxBikeRadarTargetThreatLevel.UNKNOWN) {
                    result = level;
                } else if (level != CruxBikeRadarTargetThreatLevel.UNKNOWN) {
                    if (result < level) result = level;
                }
            }
            return result;
        }
    }
    
    // Native methods
    private native long  create_cpp_obj(long aRadarTargetAsCObj);
    private native void  destroy_cpp_obj(long aRadarTargetAsCObj);
    private native int   get_threat_level(long aRadarTargetAsCObj);
    private native int   get_side(long aRadarTargetAsCObj);
    private native float get_range_m(long aRadarTargetAsCObj);
    private native float get_rel_speed_mps(long aRadarTargetAsCObj);
}
