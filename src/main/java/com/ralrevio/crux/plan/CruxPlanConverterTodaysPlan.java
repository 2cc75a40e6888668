/*
 * Converts a summary file and a details file into one output plan file through a native converter
 * object. The constructor stores the three files and then creates the native object. convertSync
 * passes their absolute paths to it and returns the native success flag. onDestroyCppObj frees the
 * converter.
 */
package com.ralrevio.crux.plan;

import com.ralrevio.crux.CruxObject;

import java.io.File;

public class CruxPlanConverterTodaysPlan extends CruxObject {
    
    private static final String TAG = "CruxPlanConverterTodaysPlan"; 
    
    private final File mSummaryFile;
    private final File mDetailsFile;
    private final File mOutFile;
    
    public CruxPlanConverterTodaysPlan(File summaryFile, File detailsFile, File outFile) {
        mSummaryFile = summaryFile;
        mDetailsFile = detailsFile;
        mOutFile = outFile;
        // Runs after the fields are set, so the object is complete before the native handle is
        // registered.
        initCppObj(create_cpp_obj());
    }
    
    private native boolean convert(long cppObj, String summaryPath, String detailsPath, String outPath);
    
    /**
     * Blocks the calling thread until the native conversion returns, and can be called again with
     * the same files.
     */
    public boolean convertSync() {
        return convert(mCppObj, mSummaryFile.getAbsolutePath(), mDetailsFile.getAbsolutePath(), mOutFile.getAbsolutePath());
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
