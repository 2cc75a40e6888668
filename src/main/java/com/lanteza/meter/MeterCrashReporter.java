/*
 * Attaches app and account details to crash reports as Firebase Crashlytics custom keys. postInit
 * records bundle, version, build and locale details plus the launch count from the database.
 * registerStableListener subscribes to the stable notification so paid-tier and map details are
 * recorded when it fires, and unregisterStableListener removes that subscription.
 */
package com.lanteza.meter;

final class MeterCrashReporter {

    /**
     * Holds the subscriber created by registerStableListener so unregisterStableListener can
     * remove it; null when none is registered.
     */
    private static ValueSink notificationListener;

    static void onStable() {
        reportPaidInfo();
    }

    static void registerStableListener() {
        AppLog.logMessage("FirebaseCrash init");
        notificationListener = new ValueSink() {
            @Override
            final public void put(final String key, final Object value) {
                // Only the stable notification triggers reporting; other keys are ignored.
                switch (key) {
                    case "ABApplicationDidBecomeStableNotification":
                        onStable();
                        break;
                }
            }
        };
        NotificationCenter.subscribe("ABApplicationDidBecomeStableNotification", notificationListener);
    }

    static void unregisterStableListener() {
        if (notificationListener != null) {
            NotificationCenter.unsubscribeAll(notificationListener);
            notificationListener = null;
        }
    }

    static void postInit() {
        AppLog.logMessage("FirebaseCrash postClassInit");
        reportAppInfo();
    }

    private static void reportAppInfo() {
        setCrashKey("appBundleName", AppUtils.getAppBundleName());
        setCrashKey("appVersion", AppUtils.getAppVersion());
        final String buildNumber = AppUtils.getBuildNumber();
        setCrashKey("appBuildNumber", buildNumber);
        // The build number must be numeric or parseInt throws NumberFormatException; even numbers
        // mark production and odd ones beta, so 1234 gives production.
        final int buildNum = Integer.parseInt(buildNumber);
        setCrashKey("appBuildType", (buildNum % 2 == 0) ? "production" : "beta");
        setCrashKey("lang", LocaleHelper.getSupportedLanguage());
        setCrashKey("locale", LocaleHelper.getLocaleString());

        // Reads the launch count from the meter row whose key is 1 and closes the statement before
        // the value is reported.
        final SqlStatement sql = new SqlStatement("SELECT appLaunchCount FROM meter WHERE key=1");
        sql.step();
        final int appLaunchCount = sql.getInt();
        sql.close();
        setCrashKey("appLaunchCount", Integer.toString(appLaunchCount));
    }

    private static void reportPaidInfo() {
        // Checked in order: elite when usable now, else pro when restricted, else free.
        setCrashKey("paidType", Ticket.canUseNow() ? "elite" :
                Ticket.isRestricted() ? "pro" : "free");
        setCrashKey("maps", MapView.getVendor() == MapProvider.Apple ? "apple" : "google");
    }

    static void setCrashKey(final String key, final String value) {
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    static void logCrashMessage(final String message) {
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log(message);
    }

}
