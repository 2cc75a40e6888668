package com.lanteza.meter;

/**
 * Alerts are queued through MeterBaseActivity and built only when the run action is invoked with
 * an activity.
 */
final class Dialogs {
    static void showWorkoutStoppedDialog() {
        MeterBaseActivity.queueActivityRun(new MeterBaseActivity.ActivityRunAction() {
            @Override
            void run(final MeterBaseActivity activity) {
                final AppAlertDialog uAlert = new AppAlertDialog(activity);
                uAlert.setTitle(AppUtils.localizedString("WorkoutStoppedTitle"));
                String fmt = AppUtils.localizedString("WorkoutStoppedMessageFmt");
                String appName = AppUtils.appName();
                String msgStr = AppUtils.formatString(fmt, appName);
                uAlert.setMessageText(msgStr);
                uAlert.setPositiveLabel(AppUtils.localizedString("OK"));
                uAlert.show();
            }
        });
    }

    static void showInternetAccessOffDialog() {
        MeterBaseActivity.queueActivityRun(new MeterBaseActivity.ActivityRunAction() {
            @Override
            void run(final MeterBaseActivity activity) {
                final AppAlertDialog uAlert = new AppAlertDialog(activity);
                uAlert.setTitle(AppUtils.localizedString("InternetAccessOffTitle"));
                String fmt = AppUtils.localizedString("InternetAccessOffMessageFmt");
                // This dialog formats with appTitle, while the stopped-workout dialog uses
                // appName.
                String appName = AppUtils.appTitle();
                String msgStr = AppUtils.formatString(fmt, appName);
                uAlert.setMessageText(msgStr);
                uAlert.setNegativeLabel(AppUtils.localizedString("OK"));
                // The positive button leads to the Settings tab, and OK is placed on the negative
                // button.
                uAlert.setPositiveLabel(AppUtils.localizedString("TabSettings"));
                uAlert.setListener(new AppAlertDialog.AlertDialogListener() {
                    @Override
                    void onPositive() {
                        MeterApplication.openTab(Section.Settings, activity, true);
                    }
                });
                uAlert.show();
            }
        });
    }

    static void showNoFauxLocationsDialog(final int runId) {
        MeterBaseActivity.queueActivityRun(new MeterBaseActivity.ActivityRunAction() {
            @Override
            void run(final MeterBaseActivity activity) {
                final AppAlertDialog uAlert = new AppAlertDialog(activity);
                uAlert.setTitle(AppUtils.localizedString("NoFauxLocationsTitle"));
                // Passes a format key, not localized text, to the run units' localizedFormat.
                String fmt = "NoFauxLocationsFor%s";
                String msgStr = RunRecord.getUnits(runId).localizedFormat(fmt);
                uAlert.setMessageText(msgStr);
                uAlert.setPositiveLabel(AppUtils.localizedString("OK"));
                uAlert.show();
            }
        });
    }

    static void showGpsErrorsDialog(final double duration) {
        // Queued as a tab run instead of an activity run, unlike the other dialogs.
        MeterBaseActivity.queueTabRun(new MeterBaseActivity.TabRunAction() {
            @Override
            void run(final MeterBaseActivity activity) {
                final AppAlertDialog uAlert = new AppAlertDialog(activity);
                uAlert.setTitle(AppUtils.localizedString("GPSErrorsTitle"));
                String fmt = AppUtils.localizedString("GPSErrorsMessageFmt");
                String durationStr = TimeFormat.formatDuration(duration, false);
                String msgStr = AppUtils.formatString(fmt, durationStr);
                uAlert.setMessageText(msgStr);
                uAlert.setNegativeLabel(AppUtils.localizedString("OK"));
                uAlert.setPositiveLabel(AppUtils.localizedString("LearnMoreButton"));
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
