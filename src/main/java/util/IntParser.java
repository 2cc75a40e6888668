package util;

public class IntParser {

    /**
     * @return the integer in s, or null if s is null or not an integer
     */
    public static Integer parseIntOrNull(String s) {
        if (s == null) {
            return null;
        }
        try {
            // The text is not trimmed, so " 5" gives null while "+5" gives 5.
            return Integer.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
