/*
 * Keeps a two-level table of markers and the entries added under them, and also serves a table
 * model through section and row names. Starting a marker raises the marker ordinal and resets the
 * entry position, and each entry is stored twice: under its caller-given key and under a packed
 * (marker ordinal, position) key. Lookups by section and row use the packed key, and lookups by id
 * use the caller key. Markers are indexed both by their own id and by the order in which they were
 * started.
 */
package com.lanteza.meter;

import android.util.SparseArray;

final class EventLog {
    private final SparseArray<Entry> entriesById = new SparseArray<>();
    private final SparseArray<Entry> entriesByKey = new SparseArray<>();
    private final SparseArray<Marker> markersById = new SparseArray<>();
    private final SparseArray<Marker> markersByOrder = new SparseArray<>();
    /**
     * Both counters start at -1 so the first marker gets ordinal 0 and the first entry in each
     * marker gets position 0.
     */
    private int lastMarkerOrdinal = -1;
    private int lastEntryId = -1;

    static EventLog create() {
        return new EventLog();
    }

    private static int packedPairKey(PackedPair coord) {
        // Uses the pair's second component as the first packed index and its first component as
        // the second.
        return pairKey(coord.second(), coord.first());
    }

    private static int pairKey(int index1, int index2) {
        return IntPacking.pack(index1, index2);
    }

    String textAt(int markerIndex, int entryIndex) {
        Object value = valueAtPair(markerIndex, entryIndex);
        return (value instanceof CharSequence)
                ? value.toString()
                : null;
    }

    void addKey(int key) {
        addEntry(key, null);
    }

    void addEntry(int key, Object value) {
        // An entry added before any marker opens a default marker, so lastMarkerOrdinal is never
        // -1 when an entry is stored.
        if (markerCount() == 0) {
            startMarker();
        }
        // The caller's key becomes the entry id, and the position counts up within the current
        // marker: for example, two entries in marker 0 get positions 0 and 1, and after
        // startMarker the next entry is marker 1, position 0.
        Entry entry = new Entry(key, lastMarkerOrdinal, ++lastEntryId, value);
        // Entries that share a key, including every unkeyed entry stored under -1, replace one
        // another in entriesById but each keeps its own slot in entriesByKey.
        entriesById.put(entry.toIdInteger(), entry);
        entriesByKey.put(entry.positionKey(), entry);
    }

    void addUnkeyedEntry(Object value) {
        addEntry(-1, value);
    }

    void startMarker() {
        startKeyedValueMarker(-1, null);
    }

    void startValueMarker(Object contextValue) {
        startKeyedValueMarker(-1, contextValue);
    }

    void startKeyedMarker(int markerId) {
        startKeyedValueMarker(markerId, null);
    }

    void startKeyedValueMarker(int markerId, Object contextValue) {
        ++lastMarkerOrdinal;
        // Resetting the position here makes entry positions restart at 0 in every marker.
        lastEntryId = -1;
        Marker marker = new Marker(markerId, lastMarkerOrdinal, contextValue);
        // Markers started with the default id -1 replace one another in markersById;
        // markersByOrder keeps every marker.
        markersById.put(markerId, marker);
        markersByOrder.put(lastMarkerOrdinal, marker);
    }

    int findIdByPackedPair(PackedPair event) {
        int key = packedPairKey(event);
        Entry entry = entriesByKey.get(key);
        return (entry != null)
                ? entry.getId()
                : -1;
    }

    int findIdByPair(int markerIndex, int entryIndex) {
        int key = pairKey(markerIndex, entryIndex);
        Entry entry = entriesByKey.get(key);
        return (entry != null)
                ? entry.getId()
                : -1;
    }

    /**
     * Looks up by the caller-given key, so an id shared by several entries returns the value of
     * the one added last.
     */
    Object valueById(int idOrKey) {
        Entry entry = entriesById.get(identity(idOrKey));
        return (entry != null)
                ? entry.getValue()
                : null;
    }

    Object valueOfPair(PackedPair relativeIndex) {
        int key = packedPairKey(relativeIndex);
        Entry entry = entriesByKey.get(key);
        return (entry != null)
                ? entry.getValue()
                : null;
    }

    Object markerValue(int markerIndex) {
        Marker marker = markersByOrder.get(markerIndex);
        return (marker != null)
                ? marker.value
                : null;
    }

    Object valueAtPair(int markerIndex, int entryIndex) {
        int key = pairKey(markerIndex, entryIndex);
        Entry entry = entriesByKey.get(key);
        return (entry != null)
                ? entry.getValue()
                : null;
    }

    PackedPair findPosition(int id) {
        return positionById(id);
    }

    CharSequence getTitle(int markerIndex, int entryIndex) {
        return textAt(markerIndex, entryIndex);
    }

    /**
     * Builds a new PackedPair of marker ordinal and position for the entry with that key, or null
     * when none exists.
     */
    PackedPair positionById(int idOrKey) {
        PackedPair result = null;
        Entry entry = entriesById.get(identity(idOrKey));
        if (entry != null) {
            result = new PackedPair(entry.markerOrdinal, entry.entryId);
        }
        return result;
    }

    /**
     * Scans every positioned entry and returns the largest entry id plus 10, or 10 when there are
     * none: ids 3 and 7 give 17, and only unkeyed entries (id -1) give 9.
     */
    int sizeHint() {
        final int count = entriesByKey.size();
        Integer maxId = null;
        for (int index = 0; index < count; ++index) {
            int key = entriesByKey.keyAt(index);
            int id = entriesByKey.get(key).getId();
            if (maxId != null) {
                if (id > maxId) {
                    maxId = id;
                }
            }
            else {
                maxId = id;
            }
        }
        return (maxId != null)
                ? 10 + maxId
                : 10;
    }

    /**
     * Linear scan over all entries, so its cost grows with the total entry count, not just that
     * marker's entries.
     */
    int countInMarker(int markerOrdinal) {
        final int count = entriesByKey.size();
        int result = 0;
        for (int index = 0; index < count; ++index) {
            int key = entriesByKey.keyAt(index);
            Entry entry = entriesByKey.get(key);
            if (entry.markerOrdinal == markerOrdinal) {
                ++result;
            }
        }
        return result;
    }

    int markerCount() {
        return markersByOrder.size();
    }

    int markerOrdinal(int markerId) {
        Marker marker = markersById.get(markerId);
        // A marker's ordinal is the order in which it was started.
        return (marker != null) ? marker.ordinal : -1;
    }

    int markerIdAt(int markerOrdinal) {
        Marker marker = markersByOrder.get(markerOrdinal);
        // Markers started without an explicit id report -1 here.
        return (marker != null) ? marker.id : -1;
    }

    CharSequence textById(int idOrKey) {
        Object value = valueById(idOrKey);
        return (value instanceof CharSequence)
                ? (CharSequence) value
                : null;
    }

    /**
     * Returns its argument unchanged; ids are used as SparseArray keys exactly as given.
     */
    private static int identity(int value) {
        return value;
    }

    // Table-model names used by the table screens for the members above.

    void addSection() {
        startMarker();
    }

    void addHeaderSection(Object header) {
        startValueMarker(header);
    }

    void addItem(int key, Object value) {
        addEntry(key, value);
    }

    void addRow(int key, Object value) {
        addEntry(key, value);
    }

    void addRowType(int key) {
        addKey(key);
    }

    int getSectionCount() {
        return markerCount();
    }

    int getSpanCount() {
        return markerCount();
    }

    int getRowCount(int section) {
        return countInMarker(section);
    }

    int getItemType(int section) {
        return countInMarker(section);
    }

    int getRowTypeCount() {
        return sizeHint();
    }

    int getItemCount() {
        return sizeHint();
    }

    Object getSectionHeader(int section) {
        return markerValue(section);
    }

    int getKind(int section, int row) {
        return findIdByPair(section, row);
    }

    int getRowType(int section, int row) {
        return findIdByPair(section, row);
    }

    int getPosition(int section, int row) {
        return findIdByPair(section, row);
    }

    CharSequence getText(int section, int row) {
        return textAt(section, row);
    }

    Object getValue(int section, int row) {
        return valueAtPair(section, row);
    }

    Object getRowObject(int section, int row) {
        return valueAtPair(section, row);
    }

    PackedPair getCell(int id) {
        return positionById(id);
    }

    PackedPair indexPathOf(int id) {
        return positionById(id);
    }

    private static final class Marker {
        private final int id;
        private int ordinal;
        private final Object value;

        Marker(int id, int ordinal, Object value) {
            this.id = id;
            this.ordinal = ordinal;
            this.value = value;
        }
    }

    static class Item {
        private final int id;
        private final Object value;

        Item(int id, Object value) {
            this.id = id;
            this.value = value;
        }

        int getId() {
            return id;
        }

        Integer toIdInteger() {
            return identity(id);
        }

        Object getValue() {
            return value;
        }
    }

    private static final class Entry extends Item {
        private final int markerOrdinal;
        private final int entryId;

        Entry(int id, int markerOrdinal, int entryId, Object value) {
            super(id, value);
            this.markerOrdinal = markerOrdinal;
            this.entryId = entryId;
        }

        /**
         * The same packing as pairKey(markerIndex, entryIndex), so findIdByPair and valueAtPair
         * find this entry by its marker ordinal and position.
         */
        int positionKey() {
            return pairKey(markerOrdinal, entryId);
        }
    }
}
