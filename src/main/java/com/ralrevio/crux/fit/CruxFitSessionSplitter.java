/*
 * Runs a native parse_all step over the directory and temporary paths given at construction,
 * either blocking through splitFile or as a task through splitFileAsync. The constructor creates
 * the native object once, every split reuses it, and destroy_cpp_obj releases it. mTask is the
 * only shared state: it is non-null while an asynchronous run is in flight and blocks a second one
 * from starting.
 */
package com.ralrevio.crux.fit;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.android.TimedAsyncTask;
import com.ralrevio.crux.CruxObject;

import app.logging.Logger;

public class CruxFitSessionSplitter extends CruxObject {

    private static final String TAG = "CruxFitSessionSplitter";

    /**
     * Set while an asynchronous split runs and cleared in onComplete before the callback; null
     * means idle.
     */
    @Nullable
    private TimedAsyncTask<Void, Void, Boolean> mTask;

    // -----------------------------------------------------------------------
    // Constructor
    // -----------------------------------------------------------------------

    public CruxFitSessionSplitter(@NonNull String dirPath,
                                  @NonNull String tmpPath) {
        initCppObj(create_cpp_obj(dirPath, tmpPath));
    }

    @Override
    protected String TAG() {
        return TAG;
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    public boolean splitFile() {
        // Runs parse_all synchronously on the caller's thread; the asynchronous task calls this
        // same method.
        return parse_all(mCppObj);
    }

    /**
     * The anonymous task subclass holds an implicit reference to this splitter, which is what the
     * suppressed lint warning concerns.
     */
    @SuppressLint("StaticFieldLeak")
    public void splitFileAsync(@NonNull CruxFitSessionSplitterCallback callback) {
        // A call made while a run is in flight is only logged, and its callback is never invoked.
        if (mTask != null) {
            Logger.i(TAG, "splitFileAsync busy");
            return;
        }

        mTask = new TimedAsyncTask<Void, Void, Boolean>(TAG, "splitFileAsync") {

            @Override
            protected Boolean onBackground(Void[] voids) {
                return splitFile();
            }

            @Override
            protected void onComplete(Boolean success, boolean cancelled) {
                // A null result is reported as failure, so the callback always receives a plain
                // boolean.
                if (success == null) success = false;
                // Cleared before the callback so that the callback can start a new split at once.
                mTask = null;
                callback.onComplete(success);
            }
        }.start();
    }

    public interface CruxFitSessionSplitterCallback {
        void onComplete(boolean success);
    }

    // -----------------------------------------------------------------------
    // Private JNI access Method(s)
    // -----------------------------------------------------------------------

    private native long create_cpp_obj(String dirPath, String tmpPath);
    private native void destroy_cpp_obj(long cppObj);

    private native boolean parse_all(long cppObj);
}
