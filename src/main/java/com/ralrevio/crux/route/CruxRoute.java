/*
 * Wraps a native route object behind a Java API. Each constructor asks native code for a handle
 * and hands it to initCppObj. After that, every getter and setter passes mCppObj to a matching
 * private native method that reads or writes one route field. The two constructors differ only in
 * where the route comes from: one wraps an existing C-level route handle, the other creates a
 * fresh route from a provider type and id. Teardown arrives through onDestroyCppObj, which
 * forwards the handle to destroy_cpp_obj.
 */
package com.ralrevio.crux.route;

import androidx.annotation.NonNull;

import com.ralrevio.crux.CruxObject;

/**
 * Java wrapper of the c++ CruxRoute class.
 */

public class CruxRoute extends CruxObject {

    /**
     * Returned by TAG(); holds the simple class name, "CruxRoute".
     */
    private static final String TAG = CruxRoute.class.getSimpleName();

    @Override
    protected String TAG() {
        return TAG;
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    /**
     * The incoming C-level handle is not stored directly: it goes through
     * create_cpp_obj_from_c_obj first. getCObj later reads a C handle back from the resulting
     * handle.
     */
    public CruxRoute(long cObjCruxRoute) {
        initCppObj(create_cpp_obj_from_c_obj(cObjCruxRoute));
    }

    /**
     * Only the provider type and id are given at creation; every other route field is written
     * afterwards through the setters.
     */
    public CruxRoute(int providerType, @NonNull String providerId) {
        initCppObj(create_cpp_obj(providerType, providerId));
    }

    public long getCObj() {
        return get_cobj(mCppObj);
    }

    /**
     * Allocates a new CruxRouteId on each call from two separate native reads, so results from two
     * calls compare equal but are not the same object. For type 8 and id "abc" the id prints as
     * "8:abc".
     */
    @NonNull
    public CruxRouteId getCruxRouteId() {
        return new CruxRouteId(getProviderType(), getProviderId());
    }

    public int getProviderType() {
        return get_provider_type(mCppObj);
    }

    @NonNull
    public String getProviderId() {
        // Native code may return null here; the empty-string fallback keeps the @NonNull contract,
        // so an absent id and an empty id look the same to callers.
        final String providerId = get_provider_id(mCppObj);
        return providerId == null ? "" : providerId;
    }

    @NonNull
    public String getName() {
        final String name = get_name(mCppObj);
        return name == null ? "" : name;
    }

    @NonNull
    public String getPolyline() {
        // Same null-to-empty rule as getProviderId, so an empty result does not tell an unset
        // polyline from an empty one.
        final String polyline = get_polyline(mCppObj);
        return polyline == null ? "" : polyline;
    }

    public double getStartLatDeg() {
        return get_start_lat_deg(mCppObj);
    }

    public double getStartLonDeg() {
        return get_start_lon_deg(mCppObj);
    }

    public boolean hasElevations() {
        return has_elevations(mCppObj);
    }

    public int getWorkoutType() {
        return get_workout_type(mCppObj);
    }

    public boolean isStarred() {
        return is_starred(mCppObj);
    }

    /**
     * Returned straight from native code; no conversion or range check happens on the Java side
     * for distance or ascent.
     */
    public double getDistanceM() {
        return get_distance_m(mCppObj);
    }

    public double getAscentM() {
        return get_ascent_m(mCppObj);
    }

    public boolean isDeleted() {
        return is_deleted(mCppObj);
    }

    /**
     * Passed through as a long with no conversion; the update time and the provider update time
     * are separate native fields with their own getters and setters.
     */
    public long getUpdateTimeMs() {
        return get_update_time_ms(mCppObj);
    }

    public long getProviderUpdateTimeMs() {
        return get_provider_update_time_ms(mCppObj);
    }

    public void setName(@NonNull String name) {
        set_name(mCppObj, name);
    }

    /**
     * Latitude and longitude are written in one native call, so this class never updates the start
     * point one coordinate at a time.
     */
    public void setStartLocation(double startLatDeg, double startLonDeg) {
        set_start_location(mCppObj, startLatDeg, startLonDeg);
    }

    public void setPolyline(@NonNull String polyline) {
        set_polyline(mCppObj, polyline);
    }

    public void setHasElevations(boolean hasElevations) {
        set_has_elevations(mCppObj, hasElevations);
    }

    public void setWorkoutType(int workoutType) {
        set_workout_type(mCppObj, workoutType);
    }

    public void setDistanceM(double distanceM) {
        set_distance_m(mCppObj, distanceM);
    }

    public void setAscentM(double ascentM) {
        set_ascent_m(mCppObj, ascentM);
    }

    public void setDeleted(boolean deleted) {
        set_deleted(mCppObj, deleted);
    }

    public void setUpdateTimeMs(long updateTimeMs) {
        set_update_time_ms(mCppObj, updateTimeMs);
    }

    public void setProviderUpdateTimeMs(long providerUpdateTimeMs) {
        set_provider_update_time_ms(mCppObj, providerUpdateTimeMs);
    }

    public void setStarred(int starred) {
        set_starred(mCppObj, starred);
    }

    /**
     * Returns a fixed label and reads no route field.
     */
    @Override
    public String toString() {
        return "CruxRoute []";
    }

    // Route
    private native long create_cpp_obj(int providerType, @NonNull String providerId);

    /**
     * Turns a C-level route handle into a handle that the other natives accept; the first
     * constructor passes its result to initCppObj.
     */
    private native long create_cpp_obj_from_c_obj(long cObjCruxRoute);

    private native void destroy_cpp_obj(long cppObj);

    /**
     * The remaining natives each take the handle as their first argument and map one-to-one onto
     * the public accessors above.
     */
    private native long get_cobj(long cppObj);

    private native int get_provider_type(long cppObj);

    private native String get_provider_id(long cppObj);

    private native String get_name(long cppObj);

    private native String get_polyline(long cppObj);

    private native double get_start_lat_deg(long cppObj);

    private native double get_start_lon_deg(long cppObj);

    private native boolean has_elevations(long cppObj);

    private native int get_workout_type(long cppObj);

    private native boolean is_starred(long cppObj);

    private native double get_distance_m(long cppObj);

    private native double get_ascent_m(long cppObj);

    private native boolean is_deleted(long cppObj);

    private native long get_update_time_ms(long cppObj);

    private native long get_provider_update_time_ms(long cppObj);

    private native void set_name(long cppObj, @NonNull String name);

    private native void set_start_location(long cppObj, double startLatDeg, double startLonDeg);

    private native void set_polyline(long cppObj, @NonNull String polyline);

    private native void set_has_elevations(long cppObj, boolean hasElevations);

    private native void set_workout_type(long cppObj, int workoutType);

    private native void set_distance_m(long cppObj, double distanceM);

    private native void set_ascent_m(long cppObj, double ascentM);

    private native void set_deleted(long cppObj, boolean deleted);

    private native void set_update_time_ms(long cppObj, long updateTimeMs);

    private native void set_provider_update_time_ms(long cppObj, long providerUpdateTimeMs);

    private native void set_starred(long cppObj, int starred);

}
