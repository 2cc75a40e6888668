/*
 * Decides when to ask for an app review and shows the prompt. The remote config value
 * requestReviewID is compared with the one last saved in the meter table's key=1 row, and a larger
 * config value means a new request is due. shouldRequestReview caches that value in a static
 * field, and markReviewRequested writes the cached value back, so it should follow a
 * shouldRequestReview call that found the config key.
 */
package com.lanteza.meter;

import org.json.JSONObject;

final class RateAppPrompt {

    /**
     * Zero until shouldRequestReview reads a config that holds requestReviewID. saveReviewRequest
     * stores whatever value this field holds.
     */
    private static int requestReviewId;

    /**
     * Returns false under a test config, with the store disabled, or when the config lacks the
     * key. For example, config 3 against stored 2 gives true; once 3 is saved, the same config
     * gives false until it reaches 4.
     */
    static boolean shouldRequestReview() {
        if ((AppUtils.testConfig == null) && (!AppUtils.storeDisabled)) {
            JSONObject config = AppConfig.getConfig();
            if ((config != null) && config.has("requestReviewID")) {
                requestReviewId = config.optInt("requestReviewID");
                SqlStatement statement = new SqlStatement("SELECT requestReviewID FROM meter WHERE key=1");
                statement.step();
                int currentId = statement.getInt();
                statement.close();
                if (requestReviewId > currentId) {
                    return true;
                }
            }
        }
        return false;
    }

    static void markReviewRequested() {
        saveReviewRequest();
    }

    /**
     * Shows the dialog through the tab queue, with the app name in its title and positive label.
     * rateShowTime is written as soon as the dialog shows and again on either answer. The answer
     * also sets rateNoTime or rateYesTime and saves the review request.
     */
    static void showRatePrompt() {
        MeterBaseActivity.queueTabRun(new MeterBaseActivity.TabRunAction() {
            @Override
            void run(MeterBaseActivity activity) {
                AppAlertDialog dialog = new AppAlertDialog(activity);
                String version = AppUtils.getAppName();
                String line = AppUtils.format(AppUtils.localize("RateMessageFmt"), version);
                dialog.setTitle(line);
                dialog.setNegativeLabel(AppUtils.localize("RateNotNow"));
                dialog.setPositiveLabel(AppUtils.format(AppUtils.localize("RateButtonFmt"), version));
                dialog.setListener(new AppAlertDialog.AlertDialogListener() {
                    @Override
                    void onNegative() {
                        markReviewRequested();
                        TimePoint now = TimePoint.now();
                        AppSettings.putTimeSetting(now, "rateNoTime");
                        AppSettings.putTimeSetting(now, "rateShowTime");
                    }

                    @Override
                    void onPositive() {
                        // With the store disabled, an information dialog replaces opening the
                        // store page, and the answer is still recorded.
                        if (AppUtils.storeDisabled) {
                            AppAlertDialog dialog = new AppAlertDialog(activity);
                            dialog.setTitle(AppUtils.localize("Open Google Play Store"));
                            dialog.setMessage(AppUtils.localize(AppUtils.getAppName()));
                            dialog.setPositiveLabel(AppUtils.localize("OK"));
                            dialog.show();
                        } else {
                            AppUtils.openStorePage(activity);
                        }
                        markReviewRequested();
                        TimePoint now = TimePoint.now();
                        AppSettings.putTimeSetting(now, "rateYesTime");
                        AppSettings.putTimeSetting(now, "rateShowTime");
                    }
                });
                dialog.show();
                AppSettings.putTimeSetting(TimePoint.now(), "rateShowTime");
            }
        });
    }

    private static void saveReviewRequest() {
        // Updates the single key=1 row with the cached id, the current UTC time, the app version
        // and the build number, then logs an analytics event.
        SqlStatement statement = new SqlStatement("UPDATE meter SET requestReviewID=?, requestReviewTime=?, requestReviewVersion=?, requestReviewBuildNumber=? WHERE key=1");
        statement.bindInt(requestReviewId);
        statement.bindUtcDate(TimePoint.now());
        statement.bindString(AppUtils.getAppVersion());
        statement.bindString(AppUtils.getBuildNumber());
        statement.step();
        statement.close();
        Analytics.logEvent("ab_review_request");
    }
}
