/*
 * Converts a FIT file into a plan file through one static native call taking both absolute paths.
 * Unrecognised result codes fall back to FILE_ERROR. The destroy hook is empty because no native
 * object is created.
 */
package com.ralrevio.crux.plan;

import com.ralrevio.crux.CruxObject;

import java.io.File;

public class CruxPlanConverterFit extends CruxObject {

    private static final String TAG = "CruxPlanConverterFit";
    
    private static native int convert_to_plan(String pathFit, String pathPlan);
    
    public static CruxPlanFitConversionResult convertToPlan(File fileFit, File filePlan) {
        final int code = convert_to_plan(fileFit.getAbsolutePath(), filePlan.getAbsolutePath());
        return CruxPlanFitConversionResult.fromCode(code, CruxPlanFitConversionResult.FILE_ERROR);
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {}

    @Override
    protected String TAG() {
        return TAG;
    }

}
