/*
 * Wraps a native store of KICKR Bike profile configurations, each addressed by a string id. New
 * profiles get a random UUID, and every lookup wraps the returned native handle in a new
 * CruxKickrBikeProfileCfg, turning a 0 handle into null. commit first flushes a profile's cached
 * dimensions and gear settings and then stores the profile in the manager. The store is read from
 * and written to a file either blocking or on a background task, and saving first makes sure the
 * parent directory exists.
 */
package com.ralrevio.crux.product_specific.kickr_bike;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.android.TimedAsyncTask;
import com.ralrevio.crux.CruxObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.logging.Logger;
import app.logging.StringFormats;

import r7.ReadOnlyArray;

/**
 * Interface to changing various settings on a KICKR Bike.
 */
public class CruxKickrBikeProfileManager extends CruxObject {

    /**
     * The native manager is created at once and its handle is kept by the base class as mCppObj.
     */
    public CruxKickrBikeProfileManager() {
        initCppObj(create_cpp_obj());
    }

    @Override protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(mCppObj);
    }

    @Override @NonNull protected String TAG() {
        return TAG;
    }

    public CruxKickrBikeProfileCfg registerNewProfileCfg() {
        Logger.debug(TAG, "registerNewProfileCfg");
        // A fresh random UUID is passed as the new profile's id.
        String uuid = UUID.randomUUID().toString();
        long c_obj = register_new_profile_cfg(mCppObj, uuid);
        if (c_obj == 0) Logger.i(TAG, "registerNewProfileCfg FAILED");
        // A 0 handle means registration failed; it is logged and null is returned.
        return c_obj == 0 ? null : new CruxKickrBikeProfileCfg(c_obj);
    }

    public boolean removeProfileCfg(String profileCfgId) {
        Logger.debug(TAG, "removeProfileCfg " + profileCfgId);
        // Returns the native side's flag for whether the profile was removed.
        return remove_profile_cfg(mCppObj, profileCfgId);
    }

    public CruxKickrBikeProfileCfg getProfileCfg(String profileCfgId) {
        long c_obj = get_profile_cfg(mCppObj, profileCfgId);
        if (c_obj == 0) Logger.i(TAG, "getProfileCfg FAILED");
        // Each call builds a new wrapper, so two lookups of the same id give separate objects with
        // separate dimension and gear caches.
        return c_obj == 0 ? null : new CruxKickrBikeProfileCfg(c_obj);
    }

    @Nullable public CruxKickrBikeProfileCfg getSelectedProfileCfg() {
        String selectedId = getSelectedProfileCfgId();
        // With no selection the id is null and so is the result; a selected id that no longer
        // resolves also gives null.
        return selectedId == null ? null : getProfileCfg(selectedId);
    }

    @Nullable public String getSelectedProfileCfgId() {
        return get_selected_profile_cfg_id(mCppObj);
    }

    public boolean setSelectedProfileCfgId(String profileCfgId) {
        return set_selected_profile_cfg_id(mCppObj, profileCfgId);
    }

    public ReadOnlyArray<CruxKickrBikeProfileCfg> getProfiles() {
        List<CruxKickrBikeProfileCfg> list = new ArrayList<>();

        // Each native handle becomes a new wrapper, in the order the native side returns them.
        for (long c_obj : get_profiles(mCppObj)) {
            list.add(new CruxKickrBikeProfileCfg(c_obj));
        }

        return new ReadOnlyArray<>(list);
    }

    /**
     * Loads the profiles from the given file on a background thread.
     */
    @SuppressLint("StaticFieldLeak") public void loadAsync(final File cfgFile) {
        // The background task calls loadSync and discards its result, which is only logged, so
        // callers cannot learn whether the load succeeded.
        new TimedAsyncTask<Void, Void, Void>(TAG, "loadAsync") {
            @Override protected Void onBackground(Void[] params) {
                loadSync(cfgFile);
                return null;
            }
        }.start(new Void[0]);
    }

    /**
     * Blocking version of loadAsync.
     */
    boolean loadSync(final File cfgFile) {
        // Blocks until the native side has read the file; the path is passed as a string.
        boolean ok = load(mCppObj, cfgFile.getPath());
        Logger.logResult(TAG, ok, "loadSync", StringFormats.okOrFailed(ok));
        return ok;
    }

    public void commit(CruxKickrBikeProfileCfg cfg) {
        Logger.debugObject(TAG, "commit", cfg);
        // The profile's own commit runs first so its cached dimensions and gear settings are in
        // the profile before the manager stores it.
        cfg.commit();
        long cfgCObj = cfg.getCObj();
        commit(mCppObj, cfgCObj);
    }

    /**
     * Saves the profiles to the given file on a background thread.
     */
    @SuppressLint("StaticFieldLeak") public void saveAsync(final File cfgFile) {
        // Like loadAsync, the success flag from saveSync is only logged.
        new TimedAsyncTask<Void, Void, Void>(TAG, "saveAsync") {
            @Override protected Void onBackground(Void[] params) {
                saveSync(cfgFile);
                return null;
            }
        }.start(new Void[0]);
    }

    /**
     * Blocking version of saveAsync.
     */
    boolean saveSync(final File cfgFile) {
        File parentFile = cfgFile.getParentFile();
        // A path with no parent, such as a bare file name, is rejected before anything is written.
        if (parentFile == null) {
            Logger.logFailure(TAG, "saveSync no parentFile", cfgFile);
            return false;
        } else if (!parentFile.isDirectory() && !parentFile.mkdirs()) {
            Logger.logFailure(TAG, "saveSync mkdirs FAILED", parentFile);
            return false;
        }

        // Written by the native side only after the directory check has passed.
        boolean ok = save(mCppObj, cfgFile.getPath());
        Logger.logResult(TAG, ok, "saveSync", StringFormats.okOrFailed(ok));
        return ok;
    }

    private static final String TAG = "CruxKickrBikeProfileManager";

    private native boolean commit(long cppObj, long cfgCObj);

    private native long create_cpp_obj();

    private native void destroy_cpp_obj(long cppObj);

    private native long get_profile_cfg(long cppObj, String profileCfgId);

    private native @Nullable String get_selected_profile_cfg_id(long cppObj);

    private native boolean set_selected_profile_cfg_id(long cppObj, String profileCfgId);

    private native long register_new_profile_cfg(long cppObj, String uuid);

    private native boolean remove_profile_cfg(long cppObj, String profileCfgId);

    private native long[] get_profiles(long cppObj);

    private native boolean load(long cppObj, String shared_file_path);

    private native boolean save(long cppObj, String shared_file_path);
}
