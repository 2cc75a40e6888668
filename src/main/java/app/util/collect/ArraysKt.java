package app.util.collect;

import java.util.List;

/**
 * Static entry points that forward to Kotlin's ArraysKt without adding logic.
 */
public final class ArraysKt {
    /**
     * Bits 2, 4 and 8 of the mask put the defaults (0, 0, the source length) in place of offset,
     * start and end; the marker is not read.
     */
    public static Object[] copyArray$default(Object[] array, Object[] destination, int offset, int start, int end, int defaultMask, Object marker) {
        return kotlin.collections.ArraysKt.copyInto(array, destination, (defaultMask & 2) != 0 ? 0 : offset, (defaultMask & 4) != 0 ? 0 : start, (defaultMask & 8) != 0 ? array.length : end);
    }

    public static List asList(Object[] array) {
        return kotlin.collections.ArraysKt.asList(array);
    }

    public static char singleChar(char[] array) {
        return kotlin.collections.ArraysKt.single(array);
    }

    public static Object singleElement(Object[] array) {
        return kotlin.collections.ArraysKt.single(array);
    }
}
