/*
 * Keeps items keyed by an int, each with optional data, in two SparseArrays: one by key and one by
 * position. New items take positions in insertion order from a counter. sort() reorders all items
 * with a locale-aware collator over their text and renumbers their positions from 0. Lookups by
 * key or by position return -1 or null when nothing matches.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

// Stores a set of keyed items that can be sorted by their text.
final class SortedItemList {
  /**
   * Pairs an int key with optional data; when sorting, the data is compared as text.
   */
  static class SortedItemEntry {
    private final int key;
    @Nullable
    private final Object data;

    SortedItemEntry(int key, @Nullable Object data) {
      this.key = key;
      this.data = data;
    }

    int getKey() {
      return this.key;
    }

    @NonNull
    Integer getKeyObject() {
      return toKey(this.key);
    }

    @Nullable
    Object getData() {
      return this.data;
    }
  }

  // Associates an item's key with its position in the sorted order.
  private static final class IndexedItem extends SortedItemEntry {
    /**
     * Position in the list; it comes from nextOrder on insert and is rewritten to the item's rank
     * by rebuildIndex.
     */
    private int sortIndex;

    IndexedItem(int key, int sortIndex, @Nullable Object data) {
      super(key, data);
      this.sortIndex = sortIndex;
    }

    int getOrder() {
      return toOrder(this.sortIndex);
    }
  }

  /**
   * Both maps hold the same IndexedItem objects, so any change to sortIndex must be matched by
   * re-putting the item in itemsByOrder.
   */
  private final SparseArray<IndexedItem> itemsByKey;
  private final SparseArray<IndexedItem> itemsByOrder;
  @Nullable
  private String label;
  /**
   * Last position handed out; it starts at -1 so the first added item gets position 0. Sorting
   * does not reset it.
   */
  private int nextOrder;

  private SortedItemList() {
    this.itemsByKey = new SparseArray<>();
    this.itemsByOrder = new SparseArray<>();
    this.nextOrder = -1;
  }

  @NonNull
  static SortedItemList create() {
    return new SortedItemList();
  }

  /**
   * Copies every item out, empties both maps, sorts, and then stores each item's rank as its
   * sortIndex and puts it back. Example: key 5 with "b" at position 0 and key 7 with "a" at
   * position 1 become key 7 at 0 and key 5 at 1.
   */
  private void rebuildIndex() {
    ArrayList<IndexedItem> itemsList = new ArrayList<>();

    // Rebuild the array of items.
    int size = this.itemsByKey.size();
    for (int i = 0; i < size; i++) {
      int key = this.itemsByKey.keyAt(i);
      IndexedItem item = this.itemsByKey.get(key);
      itemsList.add(item);
    }

    // Clearing both maps first ensures no old position survives the renumbering.
    for (IndexedItem item : itemsList) {
      this.itemsByKey.remove(item.getKeyObject());
      this.itemsByOrder.remove(item.getOrder());
    }

    // Sort the items.
    Collections.sort(itemsList, new CollatorComparator());

    // Insert the items in the new order.
    for (int i = 0; i < itemsList.size(); i++) {
      IndexedItem item = itemsList.get(i);
      item.sortIndex = i;
      this.itemsByKey.put(item.getKeyObject(), item);
      this.itemsByOrder.put(item.getOrder(), item);
    }
  }

  void addKey(int key) {
    addItem(key, null);
  }

  /**
   * Takes the next position. Reusing an existing key replaces it in the key map, but its old entry
   * stays in itemsByOrder, so size() counts both.
   */
  void addItem(int key, @Nullable Object data) {
    int order = ++this.nextOrder;
    IndexedItem item = new IndexedItem(key, order, data);
    this.itemsByKey.put(item.getKeyObject(), item);
    this.itemsByOrder.put(item.getOrder(), item);
  }

  void addText(int key, @NonNull CharSequence text) {
    addItem(key, text);
  }

  /**
   * Returns -1 when no item holds that position, for example for a negative index.
   */
  int getKeyByOrder(int index) {
    int order = toOrder(index);
    SortedItemEntry item = this.itemsByOrder.get(order);
    int result;
    if (item != null) {
      result = item.getKey();
    }
    else {
      result = -1;
    }
    return result;
  }

  @Nullable
  Object getItemByKey(int key) {
    SortedItemEntry item = this.itemsByKey.get(toKey(key));
    Object result;
    if (item != null) {
      result = item.getData();
    }
    else {
      result = null;
    }
    return result;
  }

  @Nullable
  Object getItemByOrder(int index) {
    int order = toOrder(index);
    SortedItemEntry item = this.itemsByOrder.get(order);
    Object result;
    if (item != null) {
      result = item.getData();
    }
    else {
      result = null;
    }
    return result;
  }

  /**
   * Checks the key of every positioned item and keeps the largest; returns null when the list is
   * empty.
   */
  @Nullable
  Integer getMaxKey() {
    Integer maxKey = null;

    int size = this.itemsByOrder.size();
    for (int i = 0; i < size; i++) {
      int key = this.itemsByOrder.keyAt(i);
      IndexedItem item = this.itemsByOrder.get(key);
      if (maxKey == null || item.getKey() > maxKey.intValue()) {
        maxKey = item.getKey();
      }
    }

    return maxKey;
  }

  int size() {
    return this.itemsByOrder.size();
  }

  // Fetch the index in the currently sorted set of an item with the specified
  // key.
  int getOrderByKey(int key) {
    // Returns -1 when the key is absent; otherwise returns the position from the latest insert or
    // sort.
    IndexedItem item = this.itemsByKey.get(toKey(key));
    return item != null ? item.sortIndex : -1;
  }

  void setLabel(@NonNull String label) {
    this.label = label;
  }

  void sort() {
    rebuildIndex();
  }

  /**
   * Get the text associated with the item that has the given key.
   *
   * @param key The key of the item.
   * @return The text, or null.
   */

  @Nullable
  CharSequence getTextByKey(int key) {
    CharSequence result;
    Object data = getItemByKey(key);
    if (data instanceof CharSequence) {
      result = (CharSequence) data;
    }
    else {
      result = null;
    }
    return result;
  }

  @Nullable
  CharSequence getTextByOrder(int index) {
    CharSequence result;
    Object data = getItemByOrder(index);
    if (data instanceof CharSequence) {
      result = (CharSequence) data;
    }
    else {
      result = null;
    }
    return result;
  }

  @Nullable
  String getLabel() {
    return this.label;
  }

  private static final class CollatorComparator implements Comparator<SortedItemEntry> {
    private static Collator collator;

    // Locale-aware alphabetic sort.
    CollatorComparator() {
      collator = AppUtils.getCollator();
    }

    /**
     * Null data sorts as the empty string. Any other data must be a CharSequence, or the cast
     * throws ClassCastException during sort().
     */
    @Override
    public int compare(SortedItemEntry left, SortedItemEntry right) {
      CharSequence leftText;
      if (left.data != null) {
        leftText = (CharSequence) left.data;
      }
      else {
        leftText = "";
      }
      CharSequence rightText;
      if (right.data != null) {
        rightText = (CharSequence) right.data;
      }
      else {
        rightText = "";
      }
      return collator.compare(leftText, rightText);
    }
  }

  /**
   * Identity mappings between the indexes and keys callers pass and the SparseArray keys.
   */
  private static int toOrder(int index) {
    return index;
  }

  private static int toKey(int key) {
    return key;
  }
}
