package util;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map that cannot be changed after it is made: a copy of the entries it was given.
 */
public class ValueMap<K, V> extends AbstractMap<K, V> {

    private final Map<K, V> map;

    public ValueMap(Map<? extends K, ? extends V> map) {
        this.map = Collections.unmodifiableMap(new HashMap<K, V>(map));
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return map.entrySet();
    }
}
