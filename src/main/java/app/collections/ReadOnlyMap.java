package app.collections;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * An unchangeable copy of a map, taken when it is built.
 */
public final class ReadOnlyMap<K, V> {

    private final Map<K, V> map;

    public ReadOnlyMap(Map<K, V> map) {
        // Copied, so later changes to the given map do not show; a null map throws.
        this.map = Collections.unmodifiableMap(new HashMap<>(map));
    }

    public V get(K key) {
        return map.get(key);
    }

    public Collection<V> values() {
        return map.values();
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
