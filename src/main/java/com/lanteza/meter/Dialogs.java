/*
 * Shows four alert dialogs, each built inside an action queued on MeterBaseActivity, so each
 * dialog is created with whatever activity that queue later hands over. Each dialog sets a
 * localized title and message. Two of them add a second button whose listener opens either the
 * Settings tab or the help page at the GPS anchor.
 */
package com.lanteza.meter;

final class Dialogs {
    static void showWorkoutStoppedDialog() {
        MeterBaseActivity.queueActivityRun(new MeterBaseActivity.ActivityRunAction() {
            @Override
            void run(final MeterBaseActivity activity) {
                final AppAlertDialog uAlert = new AppAlertDialog(activity);
                uAlert.setTitle(AppUtils.localize("WorkoutStoppedTitle"));
                String fmt = AppUtils.localize("WorkoutStoppedMessageFmt");
                String appName = AppUtils.getAppName();
                // The app name is substituted into the localized message template.
                String msgStr = AppUtils.format(fmt, appName);
                uAlert.setMessage(msgStr);
                uAlert.setPositiveLabel(AppUtils.localize("OK"));
                uAlert.show();
            }
        });
    }

    static void showInternetAccessOffDialog() {
        MeterBaseActivity.queueActivityRun(new MeterBaseActivity.ActivityRunAction() {
            @Override
            void run(final MeterBaseActivity activity) {
                final AppAlertDialog uAlert = new AppAlertDialog(activity);
                uAlert.setTitle(AppUtils.localize("InternetAccessOffTitle"));
                String fmt = AppUtils.localize("InternetAccessOffMessageFmt");
                String appName = AppUtils.getAppName();
                String msgStr = AppUtils.format(fmt, appName);
                uAlert.setMessage(msgStr);
                // OK is placed on the negative button here, leaving the positive button for the
                // Settings shortcut that the listener below handles.
                uAlert.setNegativeLabel(AppUtils.localize("OK"));
                uAlert.setPositiveLabel(AppUtils.localize("TabSettings"));
                uAlert.setListener(new AppAlertDialog.AlertDialogListener() {
                    @Override
                    void onPositive() {
                        // The listener uses the activity captured from the queued action, which is
                        // why that parameter is final.
                        MeterApplication.openTab(Section.Settings, activity, true);
                    }
                });
                uAlert.show();
            }
        });
    }

    /**
     * runId is final because the queued anonymous action reads it when it runs later.
     */
    static void showNoFauxLocationsDialog(final int runId) {
        MeterBaseActivity.queueActivityRun(new MeterBaseActivity.ActivityRunAction() {
            @Override
            void run(final MeterBaseActivity activity) {
                final AppAlertDialog uAlert = new AppAlertDialog(activity);
                uAlert.setTitle(AppUtils.localize("NoFauxLocationsTitle"));
                // This string is not passed through AppUtils.localize; the run's units object
                // turns it into the message.
                String fmt = "NoFauxLocationsFor%s";
                String msgStr = RunStore.getUnits(runId).localizedFormat(fmt);
                uAlert.setMessage(msgStr);
                uAlert.setPositiveLabel(AppUtils.localize("OK"));
                uAlert.show();
            }
        });
    }

    static void showGpsErrorsDialog(final double duration) {
        // Unlike the other dialogs, this one is queued with queueTabRun rather than
        // queueActivityRun.
        MeterBaseActivity.queueTabRun(new MeterBaseActivity.TabRunAction() {
            @Override
            void run(final MeterBaseActivity activity) {
                final AppAlertDialog uAlert = new AppAlertDialog(activity);
                uAlert.setTitle(AppUtils.localize("GPSErrorsTitle"));
                String fmt = AppUtils.localize("GPSErrorsMessageFmt");
                // The duration is formatted as text first and then substituted into the localized
                // template.
                String durationStr = TimeFormat.formatDuration(duration, false);
                String msgStr = AppUtils.format(fmt, durationStr);
                uAlert.setMessage(msgStr);
                uAlert.setNegativeLabel(AppUtils.localize("OK"));
                uAlert.setPositiveLabel(AppUtils.localize("LearnMoreButton"));
                uAlert.setListener(new AppAlertDialog.AlertDialogListener() {
                    @Override
                    void onPositive() {
                        MeterApplication.showHelp("#gps", activity);
                    }
                });
                uAlert.show();
            }
        });
    }
}
