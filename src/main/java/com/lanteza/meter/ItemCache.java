/*
 * Keeps up to eight RunBase entries in most-recently-used order, with the front of the list used
 * most recently. acquire returns a cached entry or builds one with createEntry, which subclasses
 * override along with isExpired. Each entry's getCount is used as its cost. maxCost records the
 * largest cost seen after an insert.
 */
package com.lanteza.meter;

import java.util.ArrayList;

class ItemCache {
	private final ArrayList<RunBase> entries = new ArrayList<>();
	private int totalCost = 0;
	private int maxCost = 0;

	private void removeEntry(RunBase loadedRun) {
		this.totalCost -= loadedRun.getCount();
		this.entries.remove(loadedRun);
	}

	/**
	 * A matching entry is reused when its start time is not positive, lies in the future, or
	 * isExpired returns true. Otherwise it is removed and falls through to createEntry. A reused
	 * entry moves to the front of the list.
	 */
	RunBase acquire(int id) {
		RunBase result = null;
		findItem: {
			for (RunBase entry : this.entries) {
				if (entry.getRunId() == id) {
					double startTime = entry.getStartTime();
					// The negated comparisons also send a NaN start time down the reuse path.
					if (!(startTime > 0.0) || !(TimePoint.nowSeconds() >= startTime) || isExpired(entry)) {
						result = entry;
						break findItem;
					}
					// The entry's time has passed, so it is dropped and created again
					removeEntry(entry);
					break findItem;
				}
			}
		}

		if (result != null) {
			this.entries.remove(result);
			this.entries.add(0, result);
		} else {
			result = createEntry(id);
			if (result != null) {
				int sizeBefore = this.entries.size();
				// At most eight entries are kept; the least recently used one goes first
				if (sizeBefore >= 8) {
					RunBase lastEntry = this.entries.get(sizeBefore - 1);
					sizeBefore -= lastEntry.getCount();
					this.entries.remove(lastEntry);
				}
				this.entries.add(0, result);
				// The new entry's count is added to the figure left after any eviction, and the
				// larger value is kept in maxCost.
				int cost = sizeBefore + result.getCount();
				if (cost > this.maxCost) {
					this.maxCost = cost;
				}
			}
		}

		return result;
	}

	void clear() {
		this.entries.clear();
	}

	void remove(int id) {
		// Only the first entry with the id is removed; the loop stops right after, so the list is
		// not changed while it is still being iterated.
		for (RunBase entry : this.entries) {
			if (entry.getRunId() == id) {
				removeEntry(entry);
				break;
			}
		}
	}

	RunBase createEntry(int id) {
		throw null;
	}

	boolean isExpired(RunBase item) {
		return false;
	}
}
