/*
 * Keeps an ordered list of distinct observers, compared by reference, each marked sticky or not.
 * removeNonSticky drops every entry that is not sticky, while remove drops a given value whether
 * it is sticky or not.
 */
package com.lanteza.meter;

import java.util.ArrayList;

final class ObserverList {

    private final ArrayList<Entry> entries = new ArrayList<>();


    /**
     * A value already in the list is not added again; a later sticky add can raise its sticky
     * flag, but a non-sticky add never lowers it.
     */
    void add(Object value, boolean sticky) {
        boolean found = false;
        for (Entry item : entries) {
            if (item.value == value) {
                if (sticky && !item.sticky) {
                    item.sticky = true;
                }
                found = true;
                break;
            }
        }
        if (!found) {
            Entry entry = new Entry();
            entry.value = value;
            entry.sticky = sticky;
            entries.add(entry);
        }
    }

    int size() {
        return entries.size();
    }

    Object get(int id) {
        return entries.get(id).value;
    }

    void removeNonSticky() {
        if (entries.size() == 0)
            return;

        int i = 0;
        // The index advances only when an entry is kept, because a removal shifts the next entry
        // into position i. With a, b (sticky), c, the loop removes a, keeps b and then removes c.
        while (i < entries.size()) {
            if (!entries.get(i).sticky) {
                entries.remove(i);
            } else {
                i++;
            }
        }
    }

    void remove(Object value) {
        int i = 0;
        while (i < entries.size()) {
            Entry entry = entries.get(i);
            if (entry.value == value) {
                entries.remove(i);
            } else {
                i++;
            }
        }
    }

    private static final class Entry {

        private Object value;
        private boolean sticky;
    }
}
