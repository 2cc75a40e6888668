/*
 * Keyed cache whose values also keep an order, with each new or replaced entry moved to the end.
 * The map answers lookups and the list gives the iteration order.
 */
package com.lanteza.meter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class OrderedCache<K, E> {

	private final List<E> order;
	private final Map<K, E> index;

	OrderedCache() {
		order = new ArrayList<E>();
		index = new HashMap<K, E>();
	}

	/**
	 * Example: put(a,x), put(b,y), put(a,z) leaves the order [y, z]. Re-putting y under b moves it
	 * after z.
	 */
	void put(K key, E element) {
		E previous = index.put(key, element);
		if (previous != null && previous != element) {
			order.remove(previous);
		}
		// The element is removed before it is appended, so it appears once in the list even when
		// it is put again.
		order.remove(element);
		
		// add element to the end of the list
		order.add(element);
	}

	/**
	 * Returns the internal list itself, not a copy.
	 */
	List<E> values() { return order; }

	void clear() {
		order.clear();
		index.clear();
	}

	E get(K key) { return index.get(key); }

	void remove(K key) {
		E element = index.get(key);
		
		if (element != null) {
			order.remove(element);
			index.remove(key);
		}
	}

}
