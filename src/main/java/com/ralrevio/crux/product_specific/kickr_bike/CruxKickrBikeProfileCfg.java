/*
 * Wraps one native KICKR Bike profile configuration, taken from a handle supplied by the profile
 * manager. Simple settings such as name, brake location and shifting type go straight to native
 * calls. The dimensions and front and rear gear configurations are wrapped lazily, once each, and
 * kept under one lock. commit then passes the handles of the wrappers created so far, or 0 for
 * those never requested, so that edits made through them are written back into the profile.
 */
package com.ralrevio.crux.product_specific.kickr_bike;

import androidx.annotation.NonNull;

import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.data_types.CruxBikeGearCfg;

import app.logging.Logger;

/**
 * Interface to changing various settings on a KICKR Bike.
 */
public class CruxKickrBikeProfileCfg extends CruxObject {

    /**
     * Groups the lazily created wrappers so that creation, reads and commit all synchronize on the
     * same object.
     */
    private static final class MustLock {
        CruxKickrBikeDimensions dimensions;
        CruxBikeGearCfg gearCfgFront;
        CruxBikeGearCfg gearCfgRear;
    }

    private final MustLock mustLock = new MustLock();

    /**
     * Package-private, so instances come from the profile manager, which supplies the native
     * profile handle.
     */
    CruxKickrBikeProfileCfg(long c_profile_cfg) {
        initCppObj(create_cpp_obj(c_profile_cfg));
    }

    /**
     * @return boolean indicating the operation was successful
     */
    public boolean setBrakeLocation(int location) {
        // Returns the native side's success flag; the location is not checked in Java.
        return set_brake_location(mCppObj, location);
    }

    public int getBrakeLocation() {
        return get_brake_location(mCppObj);
    }

    public String getId() {
        return get_id(mCppObj);
    }

    /**
     * The flag selects between the long and the short form of the profile name.
     */
    public String getName(boolean longName) {
        return get_name(mCppObj, longName);
    }

    @Override
    public String toString() {
        // Uses the long name, so logging a profile shows that name.
        return "CruxKickrBikeProfileCfg [" + getName(true) + "]";
    }

    public void setName(@NonNull final String name, boolean longName) {
        Logger.debugValues(TAG, "setName", name, "longName=" + longName);
        set_name(mCppObj, name, longName);
    }

    public void setShiftingCfgType(@CruxKickrBikeShiftingCfgType.CruxKickrBikeShiftingCfgTypeEnum int type) {
        set_shifting_cfg_type(mCppObj, type);
    }

    public int getShiftingCfgType() {
        return get_shifting_cfg_type(mCppObj);
    }

    /**
     * Returns the front or rear gear configuration, created on first use.
     */
    public CruxBikeGearCfg getGearCfg(boolean cfgFront) {
        // The handle is read before taking the lock; only creation of the cached wrappers is
        // guarded.
        final long cObj = mCppObj;
        synchronized (mustLock) {
            if (cfgFront) {
                // The wrapper is created on the first request and the same instance is returned
                // afterwards, so later changes go to the object that commit will pass on.
                if (mustLock.gearCfgFront == null) mustLock.gearCfgFront = new CruxBikeGearCfg(get_gear_cfg(cObj, true));
                return mustLock.gearCfgFront;
            } else {
                if (mustLock.gearCfgRear == null) mustLock.gearCfgRear = new CruxBikeGearCfg(get_gear_cfg(cObj, false));
                return mustLock.gearCfgRear;
            }
        }
    }

    /**
     * Returns the dimensions of this profile, created on first use.
     */
    @NonNull
    public CruxKickrBikeDimensions getDimensions() {
        final long cObj = mCppObj;
        synchronized (mustLock) {
            // Created once like the gear configurations, so getDimensions always returns the same
            // wrapper for this profile.
            if (mustLock.dimensions == null) mustLock.dimensions = new CruxKickrBikeDimensions(get_dimensions(cObj));
            return mustLock.dimensions;
        }
    }

    /**
     * Commits the cached dimensions and gear configurations to the profile.
     */
    public void commit() {
        Logger.debug(TAG, "commit");
        final long thisObj = mCppObj;
        synchronized (mustLock) {
            // Wrappers never requested are passed as 0, which leaves that part for the native side
            // to handle.
            long dimensionsCObj = mustLock.dimensions != null ? mustLock.dimensions.getCObj() : 0;
            long gearsCObjFront = mustLock.gearCfgFront != null ? mustLock.gearCfgFront.getCObj() : 0;
            long gearsCObjRear = mustLock.gearCfgRear != null ? mustLock.gearCfgRear.getCObj() : 0;
            commit(thisObj, dimensionsCObj, gearsCObjFront, gearsCObjRear);
        }
    }

    @Override protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(mCppObj);
    }

    @Override @NonNull protected String TAG() {
        return TAG;
    }

    /**
     * Exposes the underlying profile handle so that the manager's commit can pass this profile to
     * native code.
     */
    long getCObj() {
        return get_c_obj(mCppObj);
    }

    /*
     * PRIVATE
     */

    private static final String TAG = "CruxKickrBikeProfileCfg";

    private native void commit(long cppObj, long dimensionsCObj, long gearCfgFrontCObj, long gearCfgRearCObj);

    private native long create_cpp_obj(long c_profile_cfg);

    private native void destroy_cpp_obj(long cppObj);

    private native int get_brake_location(long cppObj);

    private native long get_c_obj(long cppObj);

    private native long get_dimensions(long cppObj);

    private native long get_gear_cfg(long cppObj, boolean front);

    private native String get_id(long cppObj);

    private native String get_name(long cppObj, boolean longName);

    private native int get_shifting_cfg_type(long cppObj);

    private native boolean set_brake_location(long cppObj, int location);

    private native void set_name(long cppObj, @NonNull String name, boolean longName);

    private native void set_shifting_cfg_type(long cppObj, int type);
}
