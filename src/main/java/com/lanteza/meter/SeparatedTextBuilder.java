/*
 * Joins text pieces into one string, writing the separator, if one is set, before each piece once
 * earlier output exists.
 */
package com.lanteza.meter;

import java.util.Locale;

final class SeparatedTextBuilder {

    private final StringBuilder builder = new StringBuilder();
    private String separator;

    static SeparatedTextBuilder create() {
        return new SeparatedTextBuilder();
    }

    static SeparatedTextBuilder createWithSeparator(String separator) {
        SeparatedTextBuilder ret = create();
        ret.separator = separator;
        return ret;
    }

    /**
     * Formats with Locale.US, so decimal points are always dots whatever the device locale.
     */
    void appendFormat(String format, Object... args) {
        if (separator != null && separator.length() > 0 && builder.length() > 0)
            builder.append(separator);
        if (format != null && format.length() > 0) {
            String s = String.format(Locale.US, format, args);
            builder.append(s);
        }
    }

    /**
     * The separator is written whenever earlier output exists, even when this piece is empty; with
     * ", " appending "a", "" and "b" gives "a, , b".
     */
    void append(String s) {
        if (separator != null && separator.length() > 0 && builder.length() > 0)
            builder.append(separator);
        if (s != null && s.length() > 0)
            builder.append(s);
    }

    String build() {
        return builder.toString();
    }
}
