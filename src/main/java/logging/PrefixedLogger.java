/*
 * Logs under one tag with a fixed bracketed prefix, using String.format in Locale.US when
 * arguments are given. The constructor stores the lowest priority Log.isLoggable enables for the
 * tag; debug checks it, while error always logs.
 */
package logging;

import android.util.Log;

import java.util.Locale;

import app.logging.TagLogger;

public class PrefixedLogger {

    private final TagLogger helper;
    private final String prefix;
    private final String tag;
    private final int level;

    public PrefixedLogger(String tag, String... prefixes) {
        this.prefix = formatPrefix(prefixes);
        this.tag = tag;
        helper = new TagLogger(tag);

        // Determine log level for this logger

        int level = Log.VERBOSE;
        // Tries VERBOSE (2) to ASSERT (7); if none is loggable, level ends at 8 and isLoggable is
        // false for every priority.
        while (level <= Log.ASSERT) {
            if (Log.isLoggable(tag, level)) break;
            level++;
        }
        this.level = level;
    }

    public void debug(String message, Object... args) {
        if (isLoggable(Log.DEBUG)) {
            Log.d(tag, formatMessage(message, args));
        }
    }

    public void error(String message, Object... args) {
        Log.e(tag, formatMessage(message, args));
    }

    protected String formatMessage(String message, Object... args) {
        // Null or empty args leave the message untouched, so a literal % needs no escaping then.
        if (args != null && args.length > 0) message = String.format(Locale.US, message, args);
        return prefix.concat(message);
    }

    private static String formatPrefix(String[] prefixes) {
        int numPrefixes = prefixes.length;
        String sep = ",";
        String postfix = "] ";
        if (numPrefixes == 0) return "";
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        for (int i = 0; i < numPrefixes; i++) {
            String prefix = prefixes[i];
            // A comma goes before every prefix but the first: ("net", "ble") gives "[net,ble] ".
            if (sb.length() > 1) sb.append(sep);
            sb.append(prefix);
        }
        sb.append(postfix);
        return sb.toString();
    }

    public boolean isLoggable(int level) {
        return this.level <= level;
    }
}
