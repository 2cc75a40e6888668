package r7;

import util.IntParser;

public class NumberUtils {

    /**
     * @return the integer in s, or deflt if s is null or not an integer
     */
    public static int parseIntOrDefault(String s, int deflt) {
        final Integer value = IntParser.parseIntOrNull(s);
        // The null check keeps the unboxing from throwing when s is not a number.
        return value != null ? value : deflt;
    }
}
