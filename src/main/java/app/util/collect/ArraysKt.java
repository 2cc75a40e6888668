package app.util.collect;

import java.util.List;

/**
 * Static entry points that forward to ArrayCopying and ArrayOperations without adding logic.
 */
public final class ArraysKt extends ArrayOperations {
    /**
     * The mask and marker are passed through unchanged; how they are read is decided by
     * ArrayCopying.
     */
    public static Object[] copyArray$default(Object[] array, Object[] destination, int offset, int start, int end, int defaultMask, Object marker) {
        return ArrayCopying.copyArray$default(array, destination, offset, start, end, defaultMask, marker);
    }

    public static List asList(Object[] array) {
        return ArrayOperations.asList(array);
    }

    public static char singleChar(char[] array) {
        return ArrayOperations.singleChar(array);
    }

    public static Object singleElement(Object[] array) {
        return ArrayOperations.singleElement(array);
    }
}
