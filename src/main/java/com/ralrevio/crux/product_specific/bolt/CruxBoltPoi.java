/*
 * Represents a point of interest, either a saved location or a previous search, whose data lives
 * in a native object; each getter reads through the handle instead of caching Java fields. One
 * constructor builds the native object from field values. The other wraps an existing native
 * pointer, such as those produced in CruxBoltPrefs.getCruxBoltPois. getCObj exposes that
 * underlying pointer, which CruxBoltPrefs.registerPoi hands back to native code, and the native
 * object is released through onDestroyCppObj.
 */
package com.ralrevio.crux.product_specific.bolt;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import com.ralrevio.crux.CruxObject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxBoltPoi extends CruxObject {

    private static final String TAG = "CruxBoltPoi";

    @NonNull
    @Override
    protected String TAG() {
        return TAG;
    }

    public CruxBoltPoi(@CruxBoltPoiType.CruxBoltPoiTypeEnum int poiType, long updateTimeMs, @NonNull String name,
                       @NonNull String address, @NonNull String token, double latDeg, double lonDeg, boolean deleted) {

        super();
        // Coordinates are narrowed from double to float before storage, so getLatDeg and getLonDeg
        // can differ from the inputs in the low digits.
        initCppObj(create_cpp_obj(poiType, updateTimeMs, name, address, token, (float) latDeg, (float) lonDeg, deleted));
    }

    @Override
    public String toString() {
        // Goes through getName, so a missing native name prints as empty brackets.
        return "CruxBoltPoi [" + getName() + "]";
    }

    public String getAddress() {
        return get_address(mCppObj);
    }

    public long getCObj() {
        // Returns the pointer reported by native code, not mCppObj; this is the value registerPoi
        // passes on.
        return get_cobj(mCppObj);
    }

    public double getLatDeg() {
        return get_lat_deg(mCppObj);
    }

    public double getLonDeg() {
        return get_lon_deg(mCppObj);
    }

    @NonNull
    public String getName() {
        String name = get_name(mCppObj);
        // A null from native code is mapped to an empty string so that the NonNull contract holds.
        return name == null ? "" : name;
    }

    @CruxBoltPoiType.CruxBoltPoiTypeEnum
    public int getPoiType() {
        return get_poi_type(mCppObj);
    }

    @NonNull
    public String getToken() {
        String token = get_token(mCppObj);
        // Same null-to-empty mapping as getName.
        return token == null ? "" : token;
    }

    public long getUpdateTimeMs() {
        return get_update_abs_time_ms(mCppObj);
    }

    public boolean isDeleted() {
        return is_deleted(mCppObj);
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    //
    // CruxBoltPoiType
    //

    public static class CruxBoltPoiType {

        @IntDef({SAVED_LOCATION, PREVIOUS_SEARCH})
        @Retention(RetentionPolicy.SOURCE)
        public @interface CruxBoltPoiTypeEnum {
        }

        public static final int SAVED_LOCATION = 0;

        public static final int PREVIOUS_SEARCH = 1;

    }

    //
    // Native
    //

    private native long create_cpp_obj(@CruxBoltPoiType.CruxBoltPoiTypeEnum int poiType, long updateTimeMs,
                                       @NonNull String name, @NonNull String address, @NonNull String token, float latDeg,
                                       float lonDeg, boolean deleted);

    private native long create_cpp_obj_from_c_obj(long cobj);

    private native void destroy_cpp_obj(long cppObj);

    private native long get_cobj(long cppObj);

    private native String get_address(long cppObj);

    @CruxBoltPoiType.CruxBoltPoiTypeEnum
    private native int get_poi_type(long cppObj);

    private native String get_name(long cppObj);

    private native String get_token(long cppObj);

    private native double get_lat_deg(long cppObj);

    private native double get_lon_deg(long cppObj);

    private native long get_update_abs_time_ms(long cppObj);

    private native void encode(long cppObj);

    private native boolean is_deleted(long cppObj);

    /**
     * Wraps a pointer taken from a native list; getCruxBoltPois only calls this with values
     * greater than zero.
     */
    public CruxBoltPoi(long cobj) {
        initCppObj(create_cpp_obj_from_c_obj(cobj));
    }
}
