/*
 * Checks runtime permissions through Context.checkCallingOrSelfPermission, either for one
 * permission or for a set where a single grant is enough.
 */
package com.ralrevio.common.android;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Runtime permission checks.
 */
public class PermissionUtils {

    public static boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) ==
                PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasAnyPermission(Context context, String... permissions) {
        // Stops at the first granted permission; an empty argument list returns false.
        for (String permission : permissions) {
            if (hasPermission(context, permission)) {
                return true;
            }
        }
        return false;
    }
}
