/*
 * Describes the activity-recognition permission prompt: a localized title, a message formatted
 * with the app name, and the single ACTIVITY_RECOGNITION permission. It counts as still to be
 * asked only on API level 29 and up, and only while isRequested is false.
 */
package com.lanteza.meter;

import android.os.Build;

import java.util.ArrayList;

class ActivityRecognitionPermission extends PermissionRequester
{
    private boolean needsRuntimePermission()
    {
        // Activity recognition became a runtime permission at API level 29, so on older levels
        // there is nothing to request.
        if (Build.VERSION.SDK_INT >= 29)
        {
            return true;
        }
        return false;
    }

    @Override
    String getMessage()
    {
        String result = null;
        String appName = AppUtils.getAppName();
        result = AppUtils.localize("AndroidPermissionActivityMessageFmt");
        result = AppUtils.format(result, appName);
        return result;
    }

    @Override
    String getTitle()
    {
        String result = AppUtils.localize("AndroidPermissionActivityTitle");
        return result;
    }

    @Override
    ArrayList<String> getPermissions()
    {
        ArrayList<String> result = new ArrayList<String>();
        result.add("android.permission.ACTIVITY_RECOGNITION");
        return result;
    }

    @Override
    boolean isNotRequested()
    {
        if (!this.isRequested() && this.needsRuntimePermission())
        {
            return true;
        }
        return false;
    }
}
