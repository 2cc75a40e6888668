/*
 * Checks whether a file is in the ERG/MRC format and converts such a file into a plan file through
 * static native calls. Because no native object is ever created here, onDestroyCppObj has nothing
 * to release.
 */
package com.ralrevio.crux.plan;

import com.ralrevio.crux.CruxObject;

import java.io.File;

public class CruxPlanConverterErgMrc extends CruxObject {
    
    private static final String TAG = "CruxPlanConverterErgMrc"; 

    private static native boolean is_format(String pathErgMrc);
    
    public static boolean isFormat(File fileErgMrc) {
        return is_format(fileErgMrc.getAbsolutePath());
    }
    
    private static native int convert_to_plan(String pathErgMrc, String pathPlan);
    
    public static CruxPlanErgMrcConversionResult convertToPlan(File fileErgMrc, File filePlan) {
        final int code = convert_to_plan(fileErgMrc.getAbsolutePath(), filePlan.getAbsolutePath());
        // A code outside the enum's list is reported as FILE_ERROR rather than null, so callers
        // always receive a result.
        return CruxPlanErgMrcConversionResult.fromCode(code, CruxPlanErgMrcConversionResult.FILE_ERROR);
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {}

    @Override
    protected String TAG() {
        return TAG;
    }

}
