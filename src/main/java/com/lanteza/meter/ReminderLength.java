/*
 * Enum of reminder lengths (off, short, long) with stable integer ids, plus a lookup from a stored
 * id back to its constant.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum ReminderLength {
	Off(0),
	Short(1),
	Long(2);

	private static final SparseArray<ReminderLength> byId = new SparseArray<ReminderLength>();
	private final int id;

	static {
		for (ReminderLength result: EnumSet.allOf(ReminderLength.class)) {
			// Only the first constant with a given id is stored, so duplicates cannot overwrite
			// it; fromId returns null for any unknown id.
			if (byId.get(result.getId()) == null) byId.put(result.getId(), result);
		}
	}

	private ReminderLength(int id) {
		this.id = id;
	}

	static ReminderLength fromId(int id) {
		return byId.get(id);
	}

	int getId() {
		return id;
	}
}
