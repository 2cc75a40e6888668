/*
 * Converts a summary and a details file into an output plan file using a native converter object.
 * The three files are fixed at construction, and the native object is created afterwards.
 * convertSync forwards their paths and returns the native success flag. onDestroyCppObj frees the
 * converter.
 */
package com.ralrevio.crux.plan;

import com.ralrevio.crux.CruxObject;

import java.io.File;

public class CruxPlanConverterTrainingPeaks extends CruxObject {

    private static final String TAG = "CruxPlanConverterTrainingPeaks"; 
    
    private final File mSummaryFile;
    private final File mDetailsFile;
    private final File mOutFile;
    
    public CruxPlanConverterTrainingPeaks(File summaryFile, File detailsFile, File outFile) {
        mSummaryFile = summaryFile;
        mDetailsFile = detailsFile;
        mOutFile = outFile;
        initCppObj(create_cpp_obj());
    }

    private native boolean convert(long cppObj, String summaryPath, String detailsPath, String outPath);
    
    public boolean convertSync() {
        // Passes getPath() values as the File objects hold them, without resolving them to
        // absolute paths, and blocks the caller until the native conversion finishes.
        return convert(mCppObj, mSummaryFile.getPath(), mDetailsFile.getPath(), mOutFile.getPath());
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
