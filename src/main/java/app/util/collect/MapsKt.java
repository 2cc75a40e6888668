/*
 * Exposes Kotlin's map helpers as plain Java static methods.
 */
package app.util.collect;

import java.util.Map;

/**
 * Static forwarders to Kotlin's MapsKt; no logic of their own.
 */
public final class MapsKt {
    /**
     * Kotlin's mapCapacity turns an expected entry count into an initial hash map capacity.
     */
    public static int mapCapacity(int expectedSize) {
        return kotlin.collections.MapsKt.mapCapacity(expectedSize);
    }

    public static Map emptyMap() {
        return kotlin.collections.MapsKt.emptyMap();
    }

    public static Map toMap(Iterable pairs) {
        return kotlin.collections.MapsKt.toMap(pairs);
    }

    /**
     * Despite its name, this forwards to Kotlin's toMap, which returns a read-only map holding the
     * same entries.
     */
    public static Map copyOf(Map map) {
        return kotlin.collections.MapsKt.toMap(map);
    }
}
