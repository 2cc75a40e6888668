/*
 * Wraps a native configuration that carries a type, two switches for automatic transitions and
 * transition sessions, a list of profile ids and a separate list of workout types. Each list is
 * read by index up to its own count. Profile ids are added with a type through addProfileId, and
 * getProfileIds collects them, with the option to drop the reserved transition id. The object
 * converts to and from bytes through decode and encode, can be built from a C-level handle, and
 * exposes its own handle through getCObj.
 */
package com.ralrevio.crux.codecs.bolt;

import com.ralrevio.crux.CruxObject;

import java.util.List;

import collections.ArrayQueue;

import app.logging.Logger;

public class CruxBoltPmsCfg extends CruxObject
{
    private static final String TAG = "CruxBoltPmsCfg";

    /**
     * Reserved profile id 0xFFFE, which is 65534; getProfileIds leaves it out unless asked to
     * include it.
     */
    public static final int TRANSITION_PROFILE_ID = 0xFFFE;

    public CruxBoltPmsCfg(int pmsCfgType)
    {
        initCppObj(create_cpp_obj(pmsCfgType));
    }

    public CruxBoltPmsCfg(long cObj)
    {
        initCppObj(create_cpp_obj_from_c_obj(cObj));
    }

    public boolean decode(byte[] bytes)
    {
        return decode(mCppObj, bytes, bytes.length);
    }

    /**
     * Native encode returns nothing, so the bytes are taken afterwards from the array of the first
     * CruxResponse. The method returns null, with a log line, when either the response or its
     * array is missing.
     */
    public byte[] encode()
    {
        encode(mCppObj);
        CruxResponse response = getCruxResponse(0);
        if (response == null)
        {
            Logger.i(TAG, "encode no CruxResponse");
            return null;
        }

        CruxResponseArray cruxResponseArray = response.getArray("");
        if (cruxResponseArray == null)
        {
            Logger.i(TAG, "encode no CruxResponseArray");
            return null;
        }

        return cruxResponseArray.asByteArray();
    }

    public int getPmsCfgType()
    {
        return get_pms_cfg_type(mCppObj);
    }

    public void setAutoTransitionsEnabled(boolean isEnabled)
    {
        set_auto_transitions_enabled(mCppObj, isEnabled);
    }

    public boolean isAutoTransitionsEnabled()
    {
        return is_auto_transitions_enabled(mCppObj);
    }

    public void setTransitionSessionsEnabled(boolean isEnabled)
    {
        set_transition_sessions_enabled(mCppObj, isEnabled);
    }

    public boolean isTransitionSessionsEnabled()
    {
        return is_transition_sessions_enabled(mCppObj);
    }

    public int addProfileId(int type, int profileId)
    {
        return add_profile_id(mCppObj, type, profileId);
    }

    public int getProfileIdsCount()
    {
        return get_profile_ids_count(mCppObj);
    }

    /**
     * Valid indices run from 0 to getProfileIdsCount() minus 1, the same range that getProfileIds
     * walks.
     */
    public int getProfileId(int workoutIdx)
    {
        return get_profile_id(mCppObj, workoutIdx);
    }

    public List<Integer> getProfileIds(boolean includeTransitionProfile)
    {
        ArrayQueue<Integer> profileIds = new ArrayQueue<>();
        // The count is fetched from the native side again on each pass. Ids [3, 0xFFFE, 7] give
        // [3, 7] with includeTransitionProfile false, and all three with it true.
        for (int i = 0; i < getProfileIdsCount(); i++)
        {
            int profileId = getProfileId(i);
            if (profileId != TRANSITION_PROFILE_ID || includeTransitionProfile)
            {
                profileIds.add(profileId);
            }
        }
        return profileIds;
    }

    public int getWorkoutTypesCount()
    {
        return get_workout_types_count(mCppObj);
    }

    public int getWorkoutType(int workoutIdx)
    {
        return get_workout_type(mCppObj, workoutIdx);
    }

    public long getCObj()
    {
        return get_c_obj(mCppObj);
    }

    @Override
    protected String TAG()
    {
        return TAG;
    }

    @Override
    protected void onDestroyCppObj(long cppObj)
    {
        destroy_cpp_obj(cppObj);
    }

    //
    // NATIVE
    //

    private native long create_cpp_obj(int pmsCfgType);

    private native void destroy_cpp_obj(long self);

    private native boolean decode(long self, byte[] bytes, int size);

    private native void encode(long self);

    private native long create_cpp_obj_from_c_obj(long cObj);

    private native int get_pms_cfg_type(long self);

    private native void set_auto_transitions_enabled(long self, boolean isEnabled);

    private native boolean is_auto_transitions_enabled(long self);

    private native void set_transition_sessions_enabled(long self, boolean isEnabled);

    private native boolean is_transition_sessions_enabled(long self);

    private native int add_profile_id(long self, int type, int profileId);

    private native int get_profile_ids_count(long self);

    private native int get_profile_id(long self, int idx);

    private native int get_workout_types_count(long self);

    private native int get_workout_type(long self, int idx);

    private native long get_c_obj(long self);
}
