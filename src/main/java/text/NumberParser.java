package text;

/**
 * Parses number text: a whole number gives a Long, any other number a Double, and text that is no
 * number gives null.
 */
public final class NumberParser {

    private NumberParser() {}

    public static Number parse(String text) {
        // trim on null text throws NullPointerException.
        String trimmed = text.trim();
        try {
            // Long is tried first, so "42" gives a Long. A whole number beyond the long range, or
            // "1e3", falls through to Double.
            return Long.valueOf(trimmed);
        } catch (NumberFormatException e) {
            // not a whole number
        }
        try {
            // This also accepts "NaN" and "Infinity".
            return Double.valueOf(trimmed);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
