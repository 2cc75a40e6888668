/*
 * Writes the device's logcat output to logcat.txt in the app's external directory and reads that
 * file back as text; both steps do nothing, or return null, when no external directory is
 * available.
 */
package com.lanteza.meter;

final class Logcat {
    private static String getLogFilePath() {
        String result = null;
        String baseDir = AppUtils.getExternalDir();
        if (baseDir != null) {
            result = baseDir + "/logcat.txt";
        }
        return result;
    }

    static void dumpToFile() {
        String logPath = getLogFilePath();
        if (logPath != null) {
            // The -d flag dumps the current log and exits, -v time adds timestamps, and -f names
            // the output file.
            String cmd = "logcat -d -v time -f " + logPath;
            try {
                // exec starts the logcat process and returns without waiting for it to finish.
                Runtime.getRuntime().exec(cmd);
            }
            catch (Exception ex) {
                AppLog.logFormatted("Logcat.logcat", "exception, %s", ex.toString());
            }
        }
    }

    static String readLog() {
        String result = null;
        String logPath = getLogFilePath();
        if (logPath != null) {
            result = AppUtils.readTextFile(logPath);
        }
        return result;
    }
}
