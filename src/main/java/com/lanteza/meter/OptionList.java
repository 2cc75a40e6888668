package com.lanteza.meter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Choices in insertion order, each an int key with its display text, plus an optional label for
 * the whole list. Order positions count from 0.
 */
final class OptionList {
	private final ArrayList<Integer> keys = new ArrayList<>();
	private final ArrayList<CharSequence> texts = new ArrayList<>();
	private String label;

	static OptionList create() {
		return new OptionList();
	}

	/**
	 * A key added twice keeps its first position and takes the new text.
	 */
	void addText(int key, CharSequence text) {
		int order = getOrderByKey(key);
		if (order >= 0) {
			texts.set(order, text);
		} else {
			keys.add(key);
			texts.add(text);
		}
	}

	void addKey(int key) {
		addText(key, null);
	}

	int size() {
		return keys.size();
	}

	int getKeyByOrder(int order) {
		return keys.get(order);
	}

	CharSequence getTextByOrder(int order) {
		return texts.get(order);
	}

	/**
	 * Null for a key that is not in the list.
	 */
	CharSequence getTextByKey(int key) {
		int order = getOrderByKey(key);
		return (order >= 0) ? texts.get(order) : null;
	}

	/**
	 * -1 for a key that is not in the list.
	 */
	int getOrderByKey(int key) {
		return keys.indexOf(key);
	}

	/**
	 * -1 for an empty list.
	 */
	int getMaxKey() {
		int max = -1;
		for (int key : keys) {
			max = Math.max(max, key);
		}
		return max;
	}

	/**
	 * Orders the entries by their text, case-insensitively; entries without text go last.
	 */
	void sort() {
		ArrayList<Integer> order = new ArrayList<>();
		for (int i = 0; i < keys.size(); i++) {
			order.add(i);
		}
		Collections.sort(order, new Comparator<Integer>() {
			@Override
			public int compare(Integer a, Integer b) {
				CharSequence textA = texts.get(a);
				CharSequence textB = texts.get(b);
				if (textA == null || textB == null) {
					return (textA == null ? 1 : 0) - (textB == null ? 1 : 0);
				}
				return textA.toString().compareToIgnoreCase(textB.toString());
			}
		});
		ArrayList<Integer> sortedKeys = new ArrayList<>();
		ArrayList<CharSequence> sortedTexts = new ArrayList<>();
		for (int i : order) {
			sortedKeys.add(keys.get(i));
			sortedTexts.add(texts.get(i));
		}
		keys.clear();
		keys.addAll(sortedKeys);
		texts.clear();
		texts.addAll(sortedTexts);
	}

	String getLabel() {
		return label;
	}

	void setLabel(String label) {
		this.label = label;
	}
}
