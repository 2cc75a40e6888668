/*
 * Pairs an index with a timestamp. The no-argument constructor sets both to -1.
 */
package com.lanteza.meter;

class TimedIndex {
	TimedIndex() {
		timestamp = -1;
		index = -1;
	}

	TimedIndex(int index, long timestamp) {
		this.index = index;
		this.timestamp = timestamp;
	}

	int index;
	long timestamp;
}
