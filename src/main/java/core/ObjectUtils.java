package core;

import java.util.Arrays;

/**
 * Null-safe equality and hashing of field values.
 */
public final class ObjectUtils {

    private ObjectUtils() {}

    public static boolean equal(Object a, Object b) {
        // Two nulls count as equal, while a null compared with an object does not.
        return a == b || (a != null && a.equals(b));
    }

    public static int hash(Object... values) {
        // The order of values matters, and null elements are allowed.
        return Arrays.hashCode(values);
    }
}
