/*
 * Describes a requested data value as a combination of data type, optional compare type, optional
 * averaging type, optional period and optional units, held in final fields, and supplies factory
 * methods and shared constants for common combinations. Instant definitions keyed only by data
 * type are cached in a static map, so repeated instant(type) calls return one shared object. Every
 * other factory builds a new object, which still equals any other definition with the same fields.
 * Definitions can be packed into an int and unpacked again through two native methods from the
 * library loaded at class initialisation. Only data type, averaging type and period survive that
 * packing.
 */
package com.ralrevio.crux.track;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

/**
 * A CruxDefn defines what CruxData is required using CruxDataType, CruxAvgType and CruxPeriod.
 * <p>
 * CruxDefns may represent instantaneous or historical values.
 * 
 */
public final class CruxDefn {
    
    static 
    {
        // The native library must be loaded before encode32 or decode32 run, since both go through
        // its JNI methods. An error here stops class initialisation, so no constant or factory of
        // this class is usable without the library.
        System.loadLibrary("CruxAndroid");
    }

    //
    //  Convenience generator
    //
    
    public static CruxDefn instant(CruxDataType cruxDataType) {
        // Returns the cached definition for this data type, creating and storing it on first
        // request, so instant(t) == instant(t) holds on every call. The cache is keyed only by
        // data type, which is why the overloads with a compare type or units bypass it.
        CruxDefn defn = INSTANTS.get(cruxDataType);
        if (defn == null) {
            defn = new CruxDefn(cruxDataType, null, null, null, null);
            INSTANTS.put(cruxDataType, defn);
        }
        return defn;
    }
    /**
     * Not cached: each call builds a new definition that is equal to, but not the same object as,
     * earlier ones.
     */
    public static CruxDefn instant(CruxDataType cruxDataType, CruxDataCompareType compareType) {
        return currentWithCompare(cruxDataType, compareType);
    }
    
    /**
     * The units value goes into the units field, so the result is not equal to instant(type) and
     * is never taken from the cache.
     */
    public static CruxDefn instant(CruxDataType cruxDataType, int units) { 
        return new CruxDefn(cruxDataType, null, null, null, units);
    }
    
    /**
     * Has the same fields as instant(type) but is always a fresh object outside the cache, so it
     * equals the cached one without being the same reference.
     */
    public static CruxDefn current(CruxDataType cruxDataType) {
        return new CruxDefn(cruxDataType, null, null, null, null);
    }
    
    public static CruxDefn currentWithCompare(CruxDataType cruxDataType, CruxDataCompareType compareType) {
        return new CruxDefn(cruxDataType, compareType, null, null, null);
    }
    
    /**
     * Shorthand for the TOTAL period with no units.
     */
    public static CruxDefn total(CruxDataType cruxDataType, CruxAvgType cruxAvgType) {
        return overPeriod(cruxDataType, cruxAvgType, CruxPeriodDefn.TOTAL);
    }
    
    public static CruxDefn overSession(CruxDataType cruxDataType, CruxAvgType cruxAvgType, int units) {
        return new CruxDefn(cruxDataType, null, cruxAvgType, CruxPeriodDefn.CURRENT_SESSION, units);
    }
    public static CruxDefn overWorkout(CruxDataType cruxDataType, CruxAvgType cruxAvgType, int units) {
        return new CruxDefn(cruxDataType, null, cruxAvgType, CruxPeriodDefn.WORKOUT, units);
    }
    /**
     * No averaging type is set, so isInstant() returns true for this definition even though it
     * carries the current-lap period, and toString leaves the period out.
     */
    public static CruxDefn overLap(CruxDataType cruxDataType, int units) {
        return new CruxDefn(cruxDataType, null, null, CruxPeriodDefn.CURRENT_LAP, units);
    }

    public static CruxDefn overPeriod(CruxDataType cruxDataType, CruxAvgType cruxAvgType, CruxPeriodDefn period, int units) {
        return new CruxDefn(cruxDataType, null, cruxAvgType, period, units);
    }
    
    
    public static CruxDefn overSession(CruxDataType cruxDataType, CruxAvgType cruxAvgType) {
        return overPeriod(cruxDataType, cruxAvgType, CruxPeriodDefn.CURRENT_SESSION);
    }
    public static CruxDefn overWorkout(CruxDataType cruxDataType, CruxAvgType cruxAvgType) {
        return overPeriod(cruxDataType, cruxAvgType, CruxPeriodDefn.WORKOUT);
    }
    public static CruxDefn overLap(CruxDataType cruxDataType, CruxAvgType cruxAvgType) {
        return overPeriod(cruxDataType, cruxAvgType, CruxPeriodDefn.CURRENT_LAP);
    }

    public static CruxDefn overPeriod(CruxDataType cruxDataType, CruxAvgType cruxAvgType, CruxPeriodDefn period) {
        return new CruxDefn(cruxDataType, null, cruxAvgType, period, null);
    }

    /**
     * Accumulates over the workout with no units; WORKOUT_DISTANCE is built this way.
     */
    public static CruxDefn accumOverWorkout(CruxDataType cruxDataType) {
        return new CruxDefn(cruxDataType, null, CruxAvgType.ACCUM, CruxPeriodDefn.WORKOUT, null);
    }
    
    public static CruxDefn accumOverSession(CruxDataType cruxDataType) {
        return new CruxDefn(cruxDataType, null, CruxAvgType.ACCUM, CruxPeriodDefn.CURRENT_SESSION, null);
    }
    
    public static CruxDefn accumOverSession(CruxDataType cruxDataType, int units) {
        return new CruxDefn(cruxDataType, null, CruxAvgType.ACCUM, CruxPeriodDefn.CURRENT_SESSION, units);
    }
    
    /**
     * Active time is always the accumulated DURATION_ACTIVE with null units, so each of these
     * shorthands equals activeTime() given the matching period.
     */
    public static CruxDefn activeTimeWorkout() {
        return overWorkout(CruxDataType.DURATION_ACTIVE, CruxAvgType.ACCUM);
    }
    
    public static CruxDefn activeTimeSession() {
        return overSession(CruxDataType.DURATION_ACTIVE, CruxAvgType.ACCUM);
    }
    
    public static CruxDefn activeTimeLap() {
        return overLap(CruxDataType.DURATION_ACTIVE, CruxAvgType.ACCUM);
    }

    public static CruxDefn activeTime(CruxPeriodDefn period) {
        return overPeriod(CruxDataType.DURATION_ACTIVE, CruxAvgType.ACCUM, period);
    }
    
    /**
     * Maximum of the data type over the current session, with no units.
     */
    public static CruxDefn maxSession(CruxDataType cruxDataType) {
        return overPeriod(cruxDataType, CruxAvgType.MAX, CruxPeriodDefn.CURRENT_SESSION);
    }

    public static CruxDefn lastInWorkout(CruxDataType cruxDataType) {
        return overPeriod(cruxDataType, CruxAvgType.LAST, CruxPeriodDefn.WORKOUT);
    }
    
    public static CruxDefn lastInSession(CruxDataType cruxDataType) {
        return overPeriod(cruxDataType, CruxAvgType.LAST, CruxPeriodDefn.CURRENT_SESSION);
    }
    
    /**
     * Here units is not stored in the units field; it becomes the second argument of a new LAP
     * period. So overLap(t, a, 3) yields a period built from LAP and 3 with null units, unlike
     * overLap(t, 3), which stores 3 as units.
     */
    public static CruxDefn overLap(CruxDataType cruxDataType, CruxAvgType cruxAvgType, int units) {
        return overPeriod(cruxDataType, cruxAvgType, new CruxPeriodDefn(CruxPeriodType.LAP, units));
    }

    
    //
    //  Common definitions
    //

    // Cache of instant definitions; must be initialised before the constants that use instant()
    private static final Map<CruxDataType, CruxDefn> INSTANTS = new EnumMap<>(CruxDataType.class);

    public static final CruxDefn WORKOUT_TYPE = CruxDefnType.WORKOUT_TYPE.getCruxDefn();
    
    public static final CruxDefn DURATION_TOTAL = CruxDefnType.DURATION_TOTAL.getCruxDefn();
    
    /**
     * Accumulated active duration over the current session; equal to activeTimeSession().
     */
    public static final CruxDefn DURATION_ACTIVE = activeTimeSession();
    
    public static final CruxDefn DISTANCE = CruxDefnType.DISTANCE.getCruxDefn();
    
    /**
     * Accumulated distance over the whole workout.
     */
    public static final CruxDefn WORKOUT_DISTANCE = accumOverWorkout(CruxDataType.DISTANCE);

    public static final CruxDefn SPEED_GPS = instant(CruxDataType.SPEED_GPS);
    
    public static final CruxDefn SPEED_RUN = instant(CruxDataType.SPEED_RUN);
    
    public static final CruxDefn SPEED_BIKE = instant(CruxDataType.SPEED_BIKE);
    
    public static final CruxDefn SPEED = instant(CruxDataType.SPEED);
    
    public static final CruxDefn ELEVATION_BAROM = instant(CruxDataType.ELEVATION_BAROM);
    
    public static final CruxDefn ELEVATION_GPS = instant(CruxDataType.ELEVATION_GPS);
    
    public static final CruxDefn ELEVATION_ROUTE = instant(CruxDataType.ELEVATION_ROUTE);
    
    /**
     * Built with current(), so unlike its neighbours this constant is not the object stored in the
     * instant cache. A later instant(CruxDataType.ELEVATION) call creates and caches a separate,
     * equal object.
     */
    public static final CruxDefn ELEVATION = current(CruxDataType.ELEVATION);

    public static final CruxDefn GRADE_BAROM = instant(CruxDataType.GRADE_BAROM);
    
    public static final CruxDefn GRADE_GPS = instant(CruxDataType.GRADE_GPS);
    
    public static final CruxDefn GRADE_ROUTE = instant(CruxDataType.GRADE_ROUTE);

    public static final CruxDefn GRADE = instant(CruxDataType.GRADE);
    
    public static final CruxDefn CADENCE_BIKE = instant(CruxDataType.CADENCE_BIKE);

    public static final CruxDefn CADENCE_RUN = instant(CruxDataType.CADENCE_RUN);

    public static final CruxDefn CADENCE = instant(CruxDataType.CADENCE);
    
    public static final CruxDefn POWER_BIKE = instant(CruxDataType.POWER_BIKE);
    
    public static final CruxDefn POWER = instant(CruxDataType.POWER);
    
    /**
     * Average power is defined as WORK_BIKE under ACCUM_OVER_TIME over the current session, so it
     * never equals a definition whose data type is POWER_BIKE.
     */
    public static final CruxDefn POWER_BIKE_AVG = overSession(CruxDataType.WORK_BIKE, CruxAvgType.ACCUM_OVER_TIME);
    
    public static final CruxDefn LAT_GPS = instant(CruxDataType.LAT_GPS);
    
    public static final CruxDefn LAT_ROUTE = instant(CruxDataType.LAT_ROUTE);

    /**
     * The last SESSION_INDEX value over the workout.
     */
    public static final CruxDefn SESSION_COUNT = overWorkout(CruxDataType.SESSION_INDEX, CruxAvgType.LAST);
    
    //
    //  Erg
    //
    
    public static final CruxDefn PLAN_INTERVAL_COUNT = instant(CruxDataType.PLAN_INTERVAL_COUNT);
    
    public static final CruxDefn PLAN_INTERVAL_INDEX = instant(CruxDataType.PLAN_INTERVAL_INDEX);
    
    public static final CruxDefn PLAN_TARGET_POWER_LO = instant(CruxDataType.PLAN_TARGET_POWER_LO);
    
    public static final CruxDefn PLAN_TARGET_CADENCE_LO = instant(CruxDataType.PLAN_TARGET_CADENCE_LO);
    
    public static final CruxDefn PLAN_TARGET_HEARTRATE_LO = instant(CruxDataType.PLAN_TARGET_HEARTRATE_LO);
    
    public static final CruxDefn PLAN_INTERVAL_DISTANCE_REMAINING = instant(CruxDataType.PLAN_INTERVAL_DISTANCE_REMAINING);
    
    public static final CruxDefn PLAN_WORKOUT_DISTANCE_REMAINING = instant(CruxDataType.PLAN_WORKOUT_DISTANCE_REMAINING);

    //
    //  Trainer
    //

    public static final CruxDefn KICKR_ERG = instant(CruxDataType.KICKR_ERG);
    
    public static final CruxDefn KICKR_LVL = instant(CruxDataType.KICKR_LVL);
    
    public static final CruxDefn KICKR_MODE = instant(CruxDataType.KICKR_MODE);
    
    //
    //  LEV
    //

    public static final CruxDefn TRAVEL_ASSIST_LEVEL = instant(CruxDataType.LEV_TRAVEL_ASSIST_LEVEL);
    
    public static final CruxDefn REMAINING_RANGE = instant(CruxDataType.LEV_REMAINING_RANGE_M);
    
    public static final CruxDefn BATTERY_LEV_PERC = instant(CruxDataType.LEV_BATTERY_0_PERC);
    
    //
    //  Heart rate and calories
    //

    public static final CruxDefn HEARTRATE = instant(CruxDataType.HEARTRATE);
    
    public static final CruxDefn CALORIE_RATE = instant(CruxDataType.CALORIE_RATE);
    
    public static final CruxDefn CALORIE_RATE_PWR = instant(CruxDataType.CALORIE_RATE_PWR);
    
    public static final CruxDefn CALORIE_RATE_HR = instant(CruxDataType.CALORIE_RATE_HR);

    //
    //  Encode/decode a CruxDefn from an int.
    //
    
    public static CruxDefn decode32(int defn32) {
    
        int[] result = decode_defn32(defn32);   // grouping  dt, avg, period, pidx 
        
        // Any result other than exactly four values is rejected with null rather than partly
        // decoded.
        if (result == null || result.length != 4) {
            return null;
        }
        // An unrecognised data type code makes the whole value undecodable, because hashCode and
        // encode32 need a non-null data type.
        CruxDataType dt = CruxDataType.fromCode(result[0]);
        if (dt == null) {
            return null;
        }
        
        // 255 marks an absent averaging type, the same sentinel encode32 writes, and yields an
        // instant definition; any other code goes to CruxAvgType.fromCode.
        CruxAvgType avg = (result[1] == 255) ? null : CruxAvgType.fromCode(result[1]);
        
        CruxPeriodDefn period = null;               
        // 255 likewise marks no period. A period type code that fromCode does not map to a type is
        // dropped, leaving the period null instead of failing the decode.
        if (result[2] != 255) {
            CruxPeriodType cruxPeriodType = CruxPeriodType.fromCode(result[2]);
            if (cruxPeriodType != null) {
                period = new CruxPeriodDefn(cruxPeriodType, result[3]);
            }
        }

        // Compare type and units are not part of the packed form, so they come back null. A
        // definition with either one set therefore does not equal its own decode32(encode32())
        // result.
        return new CruxDefn(dt, null, avg, period, null);
    }
    
    //
    //  CruxDefn
    //
    
    private final CruxDataType mCruxDataType;
    
    /**
     * Among the factories here, only the compare-type ones set this; copy carries it through.
     */
    private final CruxDataCompareType mCompareType;
        
    private final CruxAvgType mCruxAvgType;         // null mean just present value
    
    private final CruxPeriodDefn mPeriod;
    
    /**
     * Optional units. Null means none was given, which equals() treats as different from any
     * explicit value.
     */
    private final Integer mUnits;

    /**
     * Stores the arguments as given, without checks. The data type must be non-null, because
     * hashCode and encode32 dereference it.
     */
    public CruxDefn(CruxDataType cruxDataType, 
                     CruxDataCompareType compareType,
                     CruxAvgType cruxAvgType,
                     CruxPeriodDefn period,
                     Integer units) {
        mCruxDataType = cruxDataType;
        mCompareType = compareType;
        mCruxAvgType = cruxAvgType;
        mPeriod = period;
        mUnits = units;
    }
    
    public CruxDataCompareType getCompareType() {
        return mCompareType;
    }
    
    /**
     * Depends only on the averaging type. A definition with a period but no averaging type, such
     * as overLap(type, units), still counts as instant.
     */
    public boolean isInstant() {
        return mCruxAvgType == null;
    }
    
    public CruxDataType getCruxDataType() {
        return mCruxDataType;
    }
    
    public CruxAvgType getCruxAvgType() {
        return mCruxAvgType;
    }

    public CruxPeriodDefn getPeriod() {
        return mPeriod;
    }
    
    /**
     * Returns the same period object as getPeriod.
     */
    public CruxPeriodDefn getStdPeriodDefn() {
        return mPeriod;
    }
    
    public Integer getUnits() {
        return mUnits;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Combines the same five fields that equals compares, treating null as 0, so equal
        // definitions hash alike; this keeps them usable as map keys.
        int result = (mCruxAvgType == null) ? 0 : mCruxAvgType.hashCode();
        result = prime * result + ((mCompareType == null) ? 0 : mCompareType.hashCode());
        result = prime * result + mCruxDataType.hashCode();
        result = prime * result + ((mPeriod == null) ? 0 : mPeriod.hashCode());
        result = prime * result + ((mUnits == null) ? 0 : mUnits.hashCode());
        return result;
    }

    /**
     * Keeps every field except the data type, for example turning a session maximum of one type
     * into the session maximum of another.
     */
    public CruxDefn copy(CruxDataType cruxDataType) {
        return new CruxDefn(cruxDataType, mCompareType, mCruxAvgType, mPeriod, mUnits);
    }
    
    @Override
    public String toString() {
        // The averaging type and period are printed only together and only when averaging is set,
        // so an instant definition that carries a period shows no period.
        String ret = "CruxDefn [" + mCruxDataType;
        if (mCruxAvgType != null) {
            ret += " " + mCruxAvgType + " " + mPeriod;
        }
        if (mCompareType != null) {
            ret += " " + "compare:" + mCompareType;
        }
        if (mUnits != null) {
            ret += " " + "units:" + mUnits;
        }
        ret += "]";
        return ret;
    }

    @Override
    public boolean equals(Object aThat) {
        if (this == aThat) {
            return true;
        }
        // Requires the exact class, so an object of any other runtime class never compares equal.
        if (aThat == null || !CruxDefn.class.equals(aThat.getClass())) {
            return false;
        }
        CruxDefn that = (CruxDefn)aThat;
        // Averaging, compare and data types are compared by reference. Period and units use
        // Objects.equals, so separately built but equal periods or boxed units still match.
        if (this.mCruxAvgType != that.mCruxAvgType) {
            return false;
        }
        if (this.mCompareType != that.mCompareType) {
            return false;
        }
        if (this.mCruxDataType != that.mCruxDataType) {
            return false;
        }
        if (!Objects.equals(this.mPeriod, that.mPeriod)) {
            return false;
        }
        if (!Objects.equals(this.mUnits, that.mUnits)) {
            return false;
        }
        return true;
    }

    /**
     * @return 
     *          this definition encoded as an int
     */
    public int encode32() {
        
        int defn32 = -1;
        
        int dt = getCruxDataType().getCode();
        
        CruxAvgType avg = getCruxAvgType();
        // 255 stands for no averaging type; decode32 maps this sentinel back to null.
        int avgCode = (avg == null) ? 255 : avg.getCode();
        
        CruxPeriodDefn periodDefn = getPeriod();
        // Without a period, the native encoder receives period code 255 and index 0.
        int pidx = 0;
        int stdPeriodCode = 255;
        if (periodDefn != null) {
            // The period is packed as its standard type code and index code, which decode32
            // rebuilds with new CruxPeriodDefn(type, index).
            stdPeriodCode = periodDefn.getStdPeriodType().getCode();
            pidx = periodDefn.getIndexCode();
        }
        
        // Compare type and units are left out of the packed value.
        defn32 = encode_defn32(dt, avgCode, stdPeriodCode, pidx);
        
        return defn32;
    }

    //
    //  JNI methods
    //
    
    private static native int[] decode_defn32(int defn32);
    
    /**
     * Takes the four codes in the same order in which decode32 reads the array returned by
     * decode_defn32.
     */
    private static native int encode_defn32(int dt, int avgCode, int stdPeriodCode, int pidx);
    
}
