/*
 * Writes timestamped lines to a rotating set of four files named applog.01 to applog.04 in the app
 * data directory. log, logWithTag and logFormatted also send each line to Firebase Crashlytics.
 * open() must run first, because every write path checks logStream, and nothing is recorded while
 * it is null. Before a write would push applog.01 past 524288 bytes, rotate() shifts each file one
 * number up, drops the oldest, and starts a new applog.01. copyLogsTo and readRecentLines read the
 * files from 04 down to 01, which is oldest to newest.
 */
package com.lanteza.meter;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Scanner;

final class AppLog {
    private AppLog() {
    }

    /**
     * Created only by open() and cleared by close(); log calls dereference it only while logStream
     * is non-null.
     */
    private static DateFormat dateFormat;
    private static FileOutputStream logStream;
    /**
     * Byte count of the current applog.01, seeded from the file length in open() and compared
     * against the 524288-byte limit in writeLine.
     */
    private static long logSize;

    static void log(final String message) {
        if (logStream != null) {
            if (isReportingEnabled()) {
                FirebaseCrashlytics.getInstance().log("AppLog: " + message);
            }

            writeLine(AppUtils.format("%s %s\n",
                    dateFormat.format(TimePoint.now()), message));
        }
    }

    /**
     * Has an empty body, so any message passed here is neither written to the file nor sent to
     * Crashlytics.
     */
    static void logMessage(final String message) {
    }

    static void logWithTag(final String tag, final String message) {
        if (AppLog.logStream != null) {
            if (isReportingEnabled()) {
                FirebaseCrashlytics.getInstance().log(AppUtils.format("AppLog: %s: %s", tag, message));
            }
            writeLine(AppUtils.format("%s %s, %s\n",
                    dateFormat.format(TimePoint.now()), tag, message));
        }
    }

    /**
     * The message is formatted twice, once for Crashlytics and once for the file line.
     */
    static void logFormatted(final String tag, final String format,
                             final Object... arguments) {
        if (logStream != null) {
            if (isReportingEnabled()) {
                FirebaseCrashlytics.getInstance().log(AppUtils.format("AppLog: %s: %s",
                        tag, AppUtils.format(format, arguments)));
            }
            writeLine(AppUtils.format("%s %s, %s\n",
                    dateFormat.format(TimePoint.now()), tag, AppUtils.format(format, arguments)));
        }
    }

    static void info(final String message) {
        log(message);
    }

    static void debug(final String tag, final String format, final Object... arguments) {
        logFormatted(tag, format, arguments);
    }

    static void error(final String tag, final String message) {
        logWithTag(tag, message);
    }

    private static boolean isReportingEnabled() {

        return true;
    }

    private static void writeLine(final String message) {

        final byte[] bytes = AppUtils.toBytes(message);
        // Rotation happens before the write, so the new line lands in the fresh file. For example,
        // with logSize 524200 and a 100-byte line, 524300 > 524288 triggers rotate().
        if ((logSize + bytes.length) > 524288L) {
            rotate();
        }

        // Write failures are ignored
        try {
            logStream.write(bytes);
            logStream.flush();
        } catch (Exception exe) {
        }
        // The size is counted even if the write failed
        logSize += bytes.length;
    }

    private static String getLogFilePath(final int index) {
        return (AppUtils.format("%s/applog.%02d", AppUtils.dataDirectory(), index));
    }

    /**
     * Runs only from writeLine; it closes the current stream, shifts the file numbers, and reopens
     * applog.01.
     */
    private static void rotate() {
        try {
            logStream.flush();
            logStream.close();
        } catch (Exception exe1) {
        }

        logStream = null;

        // The loop counts down (03 to 04, 02 to 03, 01 to 02) so each file is moved before its old
        // slot is reused. The delete clears the target first, so the old 04 is discarded.
        for (int index = 4; index > 1; index--) {
            final File inputFile = new File(getLogFilePath(index - 1));
            final File outputFile = new File(getLogFilePath(index));

            //noinspection ResultOfMethodCallIgnored
            outputFile.delete();

            //noinspection ResultOfMethodCallIgnored
            inputFile.renameTo(outputFile);
        }

        final File file = new File(getLogFilePath(1));
        try {
            // Append mode, but applog.01 was just renamed away, so this opens an empty file and
            // logSize restarts at 0.
            logStream = new FileOutputStream(file, true);
            logSize = 0;
        } catch (Exception exe2) {
        }
    }

    static void open() {
        final File logFile = new File(getLogFilePath(1));

        try {
            logStream = new FileOutputStream(logFile, true);
            // Starting from the existing length means the size limit carries over from earlier
            // sessions rather than restarting per launch.
            logSize = logFile.length();
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", AppUtils.locale);
        } catch (Exception exe) {
            String message = AppUtils.format("exception, %s", exe.toString());
            Log.i(AppUtils.logTag(), message);
        }
    }

    static void close() {
        if (logStream != null) {
            try {
                logStream.close();
            } catch (Exception exe) {
            }
        }

        logStream = null;
        dateFormat = null;
    }

    /**
     * Stack frames go only to the file, one indented line each, and are not sent to Crashlytics.
     */
    static void logStackTrace(final StackTraceElement[] elements) {
        if ((logStream != null) && (elements != null)) {
            final int count = elements.length;
            for (int index = 0; index < count; index++) {
                final StackTraceElement element = elements[index];
                writeLine(AppUtils.format("    at %s\n", element.toString()));
            }
        }
    }

    /**
     * Concatenates every existing log file into outputStream, oldest first, in 8192-byte chunks,
     * and then closes outputStream itself. Any exception ends the copy at that point.
     */
    static void copyLogsTo(final OutputStream outputStream) {
        try {
            for (int index = 4; index >= 1; index--) {
                final File file = new File(getLogFilePath(index));
                if (file.exists()) {
                    final FileInputStream inputStream = new FileInputStream(file);

                    final byte[] bytes = new byte[8192];
                    for (; ; ) {
                        final int count = inputStream.read(bytes, 0, bytes.length);
                        if (count < 0) {
                            break;
                        }

                        outputStream.write(bytes, 0, count);
                    }
                    inputStream.close();
                }
            }
            outputStream.close();
        } catch (Exception exe) {
        }
    }

    /**
     * Reads all log files oldest to newest through a sliding window. When the list already holds
     * maxLines, the front line is removed before each add, so only the last maxLines lines
     * survive. For example, with maxLines 3 and lines a b c d e, the result is c d e.
     */
    static String readRecentLines(final int maxLines) {

        ArrayList<String> lines = new ArrayList<String>();

        for (int index = 4; index >= 1; index--) {
            File file = new File(AppLog.getLogFilePath(index));
            if (file.exists()) {
                try {
                    Scanner scanner = new Scanner(file, "UTF-8");
                    while (scanner.hasNextLine()) {
                        if (lines.size() >= maxLines) {
                            lines.remove(0);
                        }
                        lines.add(scanner.nextLine());
                    }

                    scanner.close();
                } catch (Exception exe) {
                }
            }
        }
        StringBuilder builder = new StringBuilder();
        for (final String line : lines) {
            builder.append(line);
            builder.append('\n');
        }
        return (builder.toString());
    }
}
