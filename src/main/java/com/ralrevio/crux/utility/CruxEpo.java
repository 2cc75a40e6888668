/*
 * Asks the native CruxAndroid library whether a file is valid, passing the current time in
 * milliseconds and the file's path; ensureWorkerThread is checked first, so callers must be on a
 * worker thread.
 */
package com.ralrevio.crux.utility;

import app.threading.ThreadChecker;

import java.io.File;

import units.TimeInstant;

public class CruxEpo {

    static {
        System.loadLibrary("CruxAndroid");
    }

    public static boolean isEpoFileValid(File file) {
        ThreadChecker.ensureWorkerThread();
        return is_epo_file_valid(TimeInstant.currentMillis(), file.getPath());
    }

    //
    // Implementation
    //

    private static native boolean is_epo_file_valid(long currentTimeMs, String absFilePath);

}
