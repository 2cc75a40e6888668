/*
 * Holds a native preferences store. It can be loaded from or saved to a path, decoded from or
 * encoded to a byte message, and queried for user, app and per-sensor preferences, profile and
 * sensor ids, POIs and routes. Preference getters and register methods return a CruxPrefs wrapping
 * a native pointer, or null when native code returns 0. List and id getters never return null:
 * native nulls become empty results, and non-positive pointers are skipped. encode works in two
 * steps: the native call builds a response, which is then read back as an integer array.
 */
package com.ralrevio.crux.product_specific.bolt;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.route.CruxRoute;
import com.ralrevio.crux.utility.CruxPrefs;

import java.util.ArrayList;
import java.util.List;

import app.logging.Logger;

public class CruxBoltPrefs extends CruxObject {

    private static final String TAG = "CruxBoltPrefs";

    @NonNull
    @Override
    protected String TAG() {
        return TAG;
    }

    @Override
    public String toString() {
        return "CruxBoltPrefs []";
    }

    public CruxBoltPrefs() {
        super();
        initCppObj(create_cpp_obj());
    }

    public boolean decode(@NonNull byte[] msg) {
        // The length is passed explicitly alongside the array, so the whole message is always
        // handed over.
        return decode(mCppObj, msg, msg.length);
    }

    @Nullable
    public byte[] encode() {
        // The native result is discarded; the output is read afterwards through
        // getCruxResponse(1), so these two calls must stay in this order.
        encode(mCppObj);
        CruxResponse cr = getCruxResponse(1);
        if (cr == null) {
            Logger.log(TAG, "encode no cruxResponse 0");
            return null;
        }
        // The bytes come from the array named "encode"; a missing response or a missing array is
        // logged and yields null.
        CruxResponseArray cpa = cr.getArray("encode");
        if (cpa == null) {
            Logger.log(TAG, "encode no array");
            return null;
        }
        int size = cpa.size();
        byte[] msg = new byte[size];
        // Each integer is cut to its low 8 bits by byteValue, so 200 becomes -56; a null entry
        // leaves a zero byte at that index.
        for (int ii = 0; ii < size; ii++) {
            Integer i = cpa.getInteger(ii);
            if (i != null) {
                msg[ii] = i.byteValue();
            }
        }
        return msg;
    }

    @Nullable
    public CruxPrefs getAppPrefs(int appType) {
        long cppPrefs = get_app_prefs(mCppObj, appType);
        // 0 is the native value for no prefs, and it becomes null here.
        return cppPrefs == 0 ? null : new CruxPrefs(cppPrefs);
    }

    @NonNull
    public List<CruxBoltPoi> getCruxBoltPois() {
        List<CruxBoltPoi> result = new ArrayList<>();
        // The returned list is new on each call, and each element wraps a native pointer in a new
        // CruxBoltPoi.
        long[] cObjs = get_crux_bolt_pois(mCppObj);
        if (cObjs == null) {
            Logger.log(TAG, "getCruxBoltPois no cPois");
        } else {
            for (long cObj : cObjs) {
                // Non-positive pointers are logged and skipped, so the list can be shorter than
                // the native array.
                if (cObj <= 0) {
                    Logger.log(TAG, "getCruxBoltPois no cPoi");
                } else {
                    result.add(new CruxBoltPoi(cObj));
                }
            }
        }
        return result;
    }

    @NonNull
    public List<CruxRoute> getCruxRoutes() {
        List<CruxRoute> result = new ArrayList<>();
        long[] cObjs = get_crux_routes(mCppObj);
        if (cObjs == null) {
            Logger.log(TAG, "getCruxRoutes no cRoutes");
        } else {
            for (long cObj : cObjs) {
                // Same skipping rule as for POIs, applied to route pointers.
                if (cObj <= 0) {
                    Logger.log(TAG, "getCruxRoutes no cRoute");
                } else {
                    result.add(new CruxRoute(cObj));
                }
            }
        }
        return result;
    }

    @NonNull
    public int[] getProfileIds() {
        int[] ids = get_profile_ids(mCppObj);
        // A null from native code becomes an empty array, so callers can iterate without a null
        // check.
        return ids == null ? new int[0] : ids;
    }

    @NonNull
    public int[] getSensorIds() {
        int[] ids = get_sensor_ids(mCppObj);
        // Same null-to-empty mapping as getProfileIds.
        return ids == null ? new int[0] : ids;
    }

    @Nullable
    public CruxPrefs getSensorPrefs(int sdid) {
        long cppPrefs = get_sensor_prefs(mCppObj, sdid);
        // Returns null when native code has no prefs for this sdid.
        return cppPrefs == 0 ? null : new CruxPrefs(cppPrefs);
    }

    @Nullable
    public CruxPrefs getUserPrefs() {
        long cppPrefs = get_user_prefs(mCppObj);
        return cppPrefs == 0 ? null : new CruxPrefs(cppPrefs);
    }

    public boolean load(@NonNull String path) {
        return load(mCppObj, path);
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    @Nullable
    public CruxPrefs registerAppPrefs(int appType) {
        long cppPrefs = register_app_prefs(mCppObj, appType);
        // Same rule as the getters: a 0 pointer yields null.
        return cppPrefs == 0 ? null : new CruxPrefs(cppPrefs);
    }

    public void registerPoi(@NonNull CruxBoltPoi cruxBoltPoi) {
        // Passes the POI's underlying native pointer from getCObj rather than its mCppObj.
        long cobj = cruxBoltPoi.getCObj();
        register_poi(mCppObj, cobj);
    }

    public void registerRoute(@NonNull CruxRoute crux_route) {
        long cobj = crux_route.getCObj();
        register_poi(mCppObj, cobj);
    }

    @Nullable
    public CruxPrefs registerSensorPrefs(int sdid) {
        long cppPrefs = register_sensor_prefs(mCppObj, sdid);
        return cppPrefs == 0 ? null : new CruxPrefs(cppPrefs);
    }

    @Nullable
    public CruxPrefs registerUserPrefs() {
        long cppPrefs = register_user_prefs(mCppObj);
        return cppPrefs == 0 ? null : new CruxPrefs(cppPrefs);
    }

    public boolean save(@NonNull String path) {
        return save(mCppObj, path);
    }

    //
    // Native
    //

    private native long create_cpp_obj();

    private native void destroy_cpp_obj(long cppObj);

    private native boolean decode(long cppObj, @NonNull byte[] msg, int msgLen);

    private native boolean encode(long cppObj);

    @Nullable
    private native int[] get_sensor_ids(long cppObj);

    @Nullable
    private native int[] get_profile_ids(long cppObj);

    private native long get_user_prefs(long cppObj);

    private native long get_app_prefs(long cppObj, int appType);

    private native long get_sensor_prefs(long cppObj, int sdid);

    @Nullable
    private native long[] get_crux_bolt_pois(long cppObj);

    @Nullable
    private native long[] get_crux_routes(long cppObj);

    private native long register_sensor_prefs(long cppObj, int sdid);

    private native long register_user_prefs(long cppObj);

    private native long register_app_prefs(long cppObj, int appType);

    private native void register_poi(long cppObj, long cobj);

    private native boolean load(long cppObj, @NonNull String path);

    private native boolean save(long cppObj, @NonNull String path);
}
