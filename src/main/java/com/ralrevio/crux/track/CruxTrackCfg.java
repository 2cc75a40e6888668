/*
 * Bridges a native config object and Java subclasses. Native code calls the private ...FromCrux
 * methods to read or write numeric, string and pointer values keyed by group and id, and Java code
 * calls the package and public methods to read, write or clear values held natively. Reads first
 * consult in-memory overrides (numbers and strings only) before asking the subclass's onGetValue
 * methods. Setters called from native code drop a null string or zero pointer before it reaches
 * the subclass. When CRUX_OK is false no native object is created, and every native-backed method
 * does nothing or returns a fallback.
 */
package com.ralrevio.crux.track;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.codecs.bolt.CruxBoltPmsCfg;

import java.util.HashMap;
import java.util.Map;

import app.logging.Logger;

/**
 * Supplies Crux with config values.
 *
 * Specific values are obtained by overriding onGetValueXXX(group, id).
 */
@SuppressWarnings({"SameParameterValue", "JniMissingFunction", "WeakerAccess", "unused", "EmptyMethod"})
public abstract class CruxTrackCfg extends CruxObject {

    private final static String TAG = "CruxTrackCfg";

    // Packs group and id into one map key, e.g. group 3 and id 12 give 300012; pairs stay distinct
    // only while id is in 0..99999 and the product does not overflow int.
    private static int getOverrideKey(int group, int id) {
        return(100000 * group) + id;
    }
    // Override maps shared by both setOverride overloads and the native-called getters; no method
    // here removes an entry, so an override wins over the subclass until it is replaced.
    private final Map<Integer,String> mStrOverrides = new HashMap<>();
    private final Map<Integer,Float>  mNumOverrides = new HashMap<>();

    @Override
    @SuppressWarnings("EmptyMethod")
    protected String TAG() {
        return TAG;
    }

    public CruxTrackCfg() {
        if (CRUX_OK)
            initCppObj(create_cpp_obj());
    }

    @Override
    protected void onDestroyCppObj(long cCruxTrackCfgObj) {
        if (CRUX_OK)
            destroy_cpp_obj(cCruxTrackCfgObj);
    }

    // Getters that will be called from JNI only
    @SuppressWarnings("unused")
    private float onGetValueNumFromCrux(int group, int id) {
        // A set override short-circuits the subclass: after setOverride(1, 5, 2.5f), a request for
        // group 1, id 5 returns 2.5 without calling onGetValueNum.
        int overrideKey = getOverrideKey(group, id);
        Float overrideObj = mNumOverrides.get(overrideKey);
        if (overrideObj != null)
            return overrideObj.floatValue();
        return onGetValueNum(group, id);
    }

    @SuppressWarnings("unused")
    private String onGetValueStrFromCrux(int group, int id) {
        int overrideKey = getOverrideKey(group, id);
        // Storing null via setOverride leaves a null entry, which reads the same as no override,
        // so the subclass value is used.
        String overrideObj = mStrOverrides.get(overrideKey);
        if (overrideObj != null)
            return overrideObj;
        return onGetValueStr(group, id);
    }

    @SuppressWarnings("unused")
    private long onGetValuePtrFromCrux(int group, int id) {
        // Pointer values have no override map, so they always come from the subclass.
        return onGetValuePtr(group, id);
    }

    public abstract float onGetValueNum(int group, int id);
    protected abstract String onGetValueStr(int group, int id);
    protected abstract long onGetValuePtr(int group, int id);

    // Setters that will be called from JNI only
    @SuppressWarnings("unused")
    private void onSetValueNumFromCrux(int group, int id, float value) {
        onSetValueNum(group, id, value);
    }

    @SuppressWarnings("unused")
    private void onSetValueStrFromCrux(int group, int id, String value) {
        // A null string is logged with its id and never reaches onSetValueStr, so subclasses only
        // see non-null values from this path.
        if (value == null) {
            Logger.logMessageWithValue(TAG, "onSetValueStrFromCrux no value", id);
            return;
        }
        onSetValueStr(group, id, value);
    }

    @SuppressWarnings("unused")
    @SuppressLint("SwitchIntDef")
    private boolean onSetValuePtrFromCrux(int group, int id, long cObj) {
        // A zero handle is rejected and reported as false to the native caller without consulting
        // the subclass.
        if (cObj == 0L) {
            Logger.logMessage(TAG, "onSetValuePtrFromCrux clonedCObj is 0");
            return false;
        }

        return onSetValuePtr(group, id, cObj);
    }

    protected abstract void onSetValueNum(int group, int id, float value);
    protected abstract void onSetValueStr(int group, int id, String value);
    protected abstract boolean onSetValuePtr(int group, int id, long cObj);

    /**
     * Clears all cached app profile values so that they are requested again.
     */
    public void clearAllAppProfileValues() {
        if (CRUX_OK)
            clear_cached_app_profile_values(mCppObj);
    }

    /**
     * Clears the cached value for the given group and id so that it is requested again.
     */
    public void clearCachedValue(int group, int id) {
        if (CRUX_OK)
            clear_cached_value(mCppObj,group,id);
    }

    // May return 0 if CRUX_OK is false
    public long getCObj() {
        if (CRUX_OK)
            return get_c_obj(mCppObj);
        return 0;
    }

    float getValueNum(int group, int id) {
        if (CRUX_OK)
            return get_value_num(mCppObj, group, id);
        // With CRUX_OK false the result is Float.MAX_VALUE rather than 0.
        return Float.MAX_VALUE;
    }

    long getValuePtr(int group, int id) {
        if (CRUX_OK)
            return get_value_ptr(mCppObj, group, id);
        return 0;
    }

    String getValueStr(int group, int id) {
        if (CRUX_OK) {
            String str = get_value_str(mCppObj, group, id);
            // Null and empty strings from native code both become null, so callers never receive
            // an empty string.
            if (!TextUtils.isEmpty(str))
                return str;
        }
        return null;
    }

    void setValueNum(int group, int id, float value) {
        if (CRUX_OK)
            set_value_num(mCppObj, group, id, value);
    }

    public void setOverride(int group, int id, float value) {
        int overrideKey = getOverrideKey(group, id);
        mNumOverrides.put(overrideKey, value);
    }

    public void setOverride(int group, int id, String value) {
        int overrideKey = getOverrideKey(group, id);
        mStrOverrides.put(overrideKey, value);
    }

    void setValuePtr_CruxBoltPmsCfg(int group, CruxBoltPmsCfg pmsCfg) {
        // The id is fixed, so only group varies; pmsCfg must be non-null because its handle is
        // read directly.
        if (CRUX_OK) {
            // 44 is the id of the PMS config value
            set_value_ptr(mCppObj, group, 44, pmsCfg.getCObj());
        }
    }

    void setValueStr(int group, int id, String value) {
        if (CRUX_OK)
            set_value_str(mCppObj, group, id, value);
    }

    private native long create_cpp_obj();
    private native void destroy_cpp_obj(long cppObj);

    private native float get_value_num(long cppObj, int group, int id);
    private native long get_value_ptr(long cppObj, int group, int id);
    private native String get_value_str(long cppObj, int group, int id);
    private native void set_value_num(long cppObj, int group, int id, float val);
    private native void set_value_ptr(long cppObj, int group, int id, long objPtr);
    private native void set_value_str(long cppObj, int group, int id, String val);
    private native long get_c_obj(long cppObj);
    private native void clear_cached_value(long cppObj, int group, int id);
    private native void clear_cached_app_profile_values(long cppObj);
}
