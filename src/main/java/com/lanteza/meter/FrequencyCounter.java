/*
 * Counts how often each element occurs and reports the most frequent one. Counts live in a
 * HashMap, and a list of keys ordered by count is built lazily and cached until a change clears
 * it.
 */
package com.lanteza.meter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

final class FrequencyCounter<T> {
    private final Map<T, Integer> counts = new HashMap<>();
    /**
     * Built on demand and cached; increment and addAll clear it, so later calls see the
     * current ordering.
     */
    private ArrayList<T> sortedKeys;

    private ArrayList<T> getSortedKeys() {
        if (sortedKeys != null) {
            return sortedKeys;
        }

        sortedKeys = new ArrayList<>();
        for (Map.Entry<T, Integer> entry : counts.entrySet()) {
            T key = entry.getKey();
            sortedKeys.add(key);
        }

        // Sorts by count, highest first; for example counts a=2 and b=5 put b first. The sort is
        // stable, so tied keys keep the HashMap's unspecified iteration order and mostCommon may
        // return any of them.
        Collections.sort(sortedKeys, new Comparator<T>() {
            @Override
            public int compare(T lhs, T rhs) {
                Integer left = counts.get(lhs);
                if (left == null) {
                    left = 0;
                }
                Integer right = counts.get(rhs);
                if (right == null) {
                    right = 0;
                }
                return right.compareTo(left);
            }
        });
        return sortedKeys;
    }

    void increment(T element) {
        Integer current = counts.get(element);
        // A first occurrence stores 1, and later ones add 1 to the stored count.
        counts.put(element, (current != null) ? 1 + current : 1);
        sortedKeys = null;
    }

    /**
     * Adds the other counter's counts key by key: {a:1} merged with {a:2, b:1} gives {a:3, b:1}.
     * The cache is cleared first so the merge is reflected in the next ordering.
     */
    void addAll(FrequencyCounter<T> other) {
        sortedKeys = null;
        for (Map.Entry<T, Integer> entry : other.counts.entrySet()) {
            T key = entry.getKey();
            Integer rhs = entry.getValue();
            Integer lhs = counts.get(key);
            counts.put(key, (lhs != null) ? lhs + rhs : rhs);
        }
    }

    /**
     * Returns null when nothing has been counted.
     */
    T mostCommon() {
        T result = null;
        ArrayList<T> sorted = getSortedKeys();
        if (sorted.size() > 0) {
            result = sorted.get(0);
        }
        return result;
    }
}
