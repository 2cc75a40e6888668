package app.util.collect;

import java.util.Map;

/**
 * Static forwarders to MapSizing and DurationFormat; no logic of their own.
 */
public final class MapsKt extends ViewPagerView {
    public static int mapCapacity(int expectedSize) {
        return MapSizing.mapCapacity(expectedSize);
    }

    public static Map emptyMap() {
        return DurationFormat.emptyMap();
    }

    public static Map toMap(Iterable pairs) {
        return DurationFormat.toMap(pairs);
    }

    public static Map copyOf(Map map) {
        return DurationFormat.copyOf(map);
    }
}
