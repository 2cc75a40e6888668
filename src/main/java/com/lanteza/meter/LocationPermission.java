/*
 * Supplies the location permission request: a localized title, a message naming the app, and the
 * fine and coarse location permissions; on a result it rebuilds the run model's location manager,
 * then hands the result to the base class.
 */
package com.lanteza.meter;

import java.util.ArrayList;

/// Request location permission, for the Android manifest ACCESS_FINE_LOCATION and ACCESS_COARSE_LOCATION
class LocationPermission extends PermissionRequester {
    @Override String getMessage() {
        // The localized text is a format string filled with the app name.
        return AppUtils.format(AppUtils.localize("AndroidPermissionLocationMessageFmt"), AppUtils.getAppName());
    }

    @Override String getTitle() {
        return AppUtils.localize("AndroidPermissionLocationTitle");
    }

    @Override void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
        // Reload the location manager
        RunModel.unloadLocationManager("AndroidPermissionLocation onRequestPermissionsResult");
        // Unload then load runs on every result, granted or denied.
        RunModel.loadLocationManager("AndroidPermissionLocation onRequestPermissionsResult");

        // Pass on to the base class
        super.onRequestPermissionsResult(permissions, grantResults);
    }

    @Override ArrayList<String> getPermissions() {
        // A new list is built on each call, fine before coarse.
        ArrayList<String> result = new ArrayList<>();
        result.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
        result.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        return result;
    }
}
