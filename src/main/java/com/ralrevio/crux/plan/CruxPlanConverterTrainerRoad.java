/*
 * Converts a summary and a details file into an output plan through a native converter, also
 * handing it a temporary file path. The constructor stores the four files before creating the
 * native object. convertSync forwards the paths and returns the native success flag.
 * onDestroyCppObj frees the converter.
 */
package com.ralrevio.crux.plan;

import com.ralrevio.crux.CruxObject;

import java.io.File;

public class CruxPlanConverterTrainerRoad extends CruxObject {

    private static final String TAG = "CruxPlanConverterTrainerRoad";

    private final File mSummaryFile;
    private final File mDetailsFile;
    private final File mTmpFile;
    private final File mOutFile;

    public CruxPlanConverterTrainerRoad(File summaryFile, File detailsFile, File tmpFile, File outFile) {
        mSummaryFile = summaryFile;
        mDetailsFile = detailsFile;
        mTmpFile = tmpFile;
        mOutFile = outFile;
        initCppObj(create_cpp_obj());
    }

    private native boolean convert(long cppObj, String summaryPath, String detailsPath, String tmpPath, String outPath);

    public boolean convertSync() {
        // Uses each File's path as constructed, so a relative File reaches the native side as a
        // relative path. This blocks until the native call returns.
        return convert(mCppObj, mSummaryFile.getPath(), mDetailsFile.getPath(), mTmpFile.getPath(), mOutFile.getPath());
    }

    private native long create_cpp_obj();

    private native void destroy_cpp_obj(long cppObj);

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    @Override
    protected String TAG() {
        return TAG;
    }

}
