/*
 * Base for one runtime permission request. A subclass supplies the permissions plus a rationale
 * title and message. requestPermissions asks the current activity for those not yet granted, and
 * onRequestPermissionsResult receives the system's answer. onAllGranted runs only when every
 * listed permission ends up granted, and both completion paths then call
 * PluginQueue.runNextPlugin. The requested flag records that a request was started and is never
 * cleared.
 */
package com.lanteza.meter;

import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

abstract class PermissionRequester {

    private boolean requested;

    boolean isRequested() {
        return requested;
    }

    /**
     * permissions and results are read in parallel, so results must be at least as long as
     * permissions. An empty array counts as a cancellation.
     */
    void onRequestPermissionsResult(String[] permissions, int[] results) {
        // Seeding the flag with the length check is what makes an empty result count as not
        // granted.
        boolean allGranted = permissions.length > 0;

        for (int i = 0, j = permissions.length; i < j; ++i) {
            String permission = permissions[i];
            int result = results[i];

            if (result == PackageManager.PERMISSION_GRANTED) {
                AppLog.logFormatted("AndroidPermission granted", "%s", permission);
            } else if (result == PackageManager.PERMISSION_DENIED) {
                AppLog.logFormatted("AndroidPermission denied", "%s", permission);
                allGranted = false;
            } else {
                // Any result code other than granted or denied also blocks onAllGranted, without a
                // log line.
                allGranted = false;
            }
        }

        if (allGranted) {
            onAllGranted();
        }

        PluginQueue.runNextPlugin();
    }

    void requestPermissions() {
        // Set before the action is queued, so isRequested reports true even while the activity run
        // is still pending.
        requested = true;

        MeterBaseActivity.queueActivityRun(new MeterBaseActivity.ActivityRunAction() {
            @Override
            void run(final MeterBaseActivity activity) {
                ArrayList<String> permissionsToRequest = new ArrayList<>();

                for (String permission : getPermissions()) {
                    boolean needsPermission = (ContextCompat.checkSelfPermission(activity,
                            permission) != PackageManager.PERMISSION_GRANTED);

                    if (needsPermission) {
                        permissionsToRequest.add(permission);
                    }
                }

                if (permissionsToRequest.size() > 0) {
                    final String[] permissions = permissionsToRequest.toArray(new String[0]);

                    // One permission that needs a rationale is enough to show the explanation
                    // dialog before the system prompt.
                    boolean showMessage = false;
                    for (String permission : permissions) {
                        boolean showPermission = ActivityCompat.shouldShowRequestPermissionRationale(activity,
                                permission);
                        if (showPermission) {
                            showMessage = true;
                            break;
                        }
                    }

                    if (showMessage) {
                        AppAlertDialog dialog = new AppAlertDialog(activity);
                        dialog.setTitle(getTitle());
                        dialog.setMessage(getMessage());
                        dialog.setPositiveLabel(AppUtils.localize("OK"));
                        dialog.setListener(new AppAlertDialog.AlertDialogListener() {
                            @Override
                            void onPositive() {
                                // The request uses the activity handed to this newly queued
                                // action, not the one captured when the dialog was built.
                                MeterBaseActivity.queueActivityRun(new MeterBaseActivity.ActivityRunAction() {
                                    @Override
                                    void run(MeterBaseActivity activity) {
                                        ActivityCompat.requestPermissions(activity, permissions, 0);
                                    }
                                });
                            }
                        });
                        dialog.show();

                    } else {
                        // Request code 0 is used for every request, on this path and after the
                        // dialog.
                        ActivityCompat.requestPermissions(activity, permissions, 0);
                    }
                } else {
                    // Every permission is already held, so no prompt is shown and this path
                    // finishes the request itself.
                    onAllGranted();
                    PluginQueue.runNextPlugin();
                }
            }
        });
    }

    boolean isNotRequested() {
        return !requested;
    }

    abstract ArrayList<String> getPermissions();

    abstract String getTitle();

    abstract String getMessage();

    /**
     * Hook for subclasses; it does nothing by default and runs before PluginQueue.runNextPlugin on
     * both paths.
     */
    void onAllGranted() {
    }
}
