/*
 * Mutable pair of ints that is created only through the of factory.
 */
package com.lanteza.meter;

final class IntPair {
	static IntPair of(int first, int second) {
		IntPair pair = new IntPair();
		pair.first = first;
		pair.second = second;
		return pair;
	}

	int first;
	int second;

	private IntPair() {

	}
}
