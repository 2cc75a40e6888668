/*
 * Pair of ints stored as one packed int through IntPacking. getRow reads the low word and
 * getSection reads the high word. Equality and hashing both use only the packed value.
 */
package com.lanteza.meter;

final class PackedPair {
	private final int packed;

	PackedPair(int first, int second) {
		packed = IntPacking.pack(first, second);
	}

    int first() { return IntPacking.lowWord(packed); }
    int second() { return IntPacking.highWord(packed); }
    int getSection() { return second(); }
    int getRow() { return first(); }

    @Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		Class<?> cls = obj.getClass();
		// An exact class match is required, so an instance of any other class never compares
		// equal.
		if (PackedPair.class != cls) {
			return false;
		}
		PackedPair other = (PackedPair) obj;
		return this.packed == other.packed;
	}

	@Override
	public int hashCode() {
		// The packed value serves as the hash, so pairs that are equal always hash the same.
		return packed;
	}
}
