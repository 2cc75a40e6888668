/*
 * Keeps a crash description in shared preferences until a later launch shows it once. storeReport
 * saves or clears the text. showPendingBugReport reads it, clears it, and queues an alert that
 * shows it on the next available MeterBaseActivity.
 */
package com.lanteza.meter;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

final class BugReport {
    private BugReport() {
    }

    private static String getStoredReport() {

        String bugReport = null;
        final SharedPreferences preferences = AppUtils.getPreferences();
        if (preferences != null) {
            bugReport = preferences.getString("kUserDefaultsBugReportKey", null);
        }
        return (bugReport);
    }

    /**
     * commit() writes synchronously before returning, unlike apply(). Passing null stores null
     * under the key, which is how a shown report is cleared.
     */
    @SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
    static void storeReport(final String bugReport) {
        final SharedPreferences preferences = AppUtils.getPreferences();
        if (preferences != null) {
            // The report is copied into AppLog only when it has text, so clearing with null logs
            // nothing.
            if (AppUtils.isNotEmpty(bugReport)) {
                AppLog.logFormatted("BugReport.reportBug", "%s", bugReport);
            }
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putString("kUserDefaultsBugReportKey", bugReport);
            editor.commit();
        }
    }

    static void showPendingBugReport() {
        final String bugReport = getStoredReport();
        if (AppUtils.isEmpty(bugReport)) {
            return;
        }

        // Clearing the report before the dialog is queued means it is offered once, even if the
        // dialog is never displayed.
        storeReport(null);
        MeterBaseActivity.queueActivityRun(new MeterBaseActivity.ActivityRunAction() {
            @Override
            void run(final MeterBaseActivity activity) {
                // The first %s receives the app name and the second receives the stored report
                // text.
                final String messageFormat =
                        "%s crashed during your previous use of the application.  Would you please " +
                                "write support@sampleware.example and let us know what steps or actions you recently " +
                                "took with the application just prior to the crash? We hope to be able " +
                                "to reproduce the crash ourselves and fix the bug. Please also visit " +
                                "the Register page, register if you haven't already done so, and send " +
                                "us a Support Upload. Thank you very much. We truly appreciate your business.\n\n" +
                                "Sampleware Support\n\n%s";

                String message = AppUtils.getAppName();
                message = AppUtils.format(messageFormat, message, bugReport);
                AppAlertDialog dialog = new AppAlertDialog(activity);
                dialog.setTitle("Report Bug to Sampleware Support");
                dialog.setMessage(message);
                dialog.setPositiveLabel(AppUtils.localize("OK"));
                dialog.show();
            }
        });
    }

}
