/*
 * Sends every traced message to Crashlytics and keeps a running summary in static fields: the last
 * message, how many times in a row it came, and the summary that stood before it.
 */
package com.lanteza.meter;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

final class Trace {
    private static String previousMessage = "";
    private static String lastMessage = "";
    private static int repeatCount = 0;

    static void trace(String message) {
        if (isEnabled()) {
            FirebaseCrashlytics fc = FirebaseCrashlytics.getInstance();
            String text = "TraceLog: " + message;
            fc.log(text);
        }

        // For example, trace("a") twice and then trace("b") sets previousMessage to "a[2]" and
        // lastMessage to "b", so describe gives "a[2], b". The summary grows with each change of
        // message.
        if (message.equals(lastMessage)) {
            repeatCount++;
        } else {
            previousMessage = describe();
            lastMessage = message;
            repeatCount = 1;
        }
    }

    static String describe() {
        if (lastMessage.length() > 0) {
            if (repeatCount > 1) {
                if (previousMessage.length() > 0)
                    return AppUtils.format("%s, %s[%d]", previousMessage, lastMessage, repeatCount);
                else
                    return AppUtils.format("%s[%d]", lastMessage, repeatCount);
            } else {
                if (previousMessage.length() > 0)
                    return AppUtils.format("%s, %s", previousMessage, lastMessage);
                else
                    return lastMessage;
            }
        } else
            return previousMessage;
    }

    private static boolean isEnabled() {
        return true;
    }
}
