/*
 * Enum of default, yes and no choices with stable integer ids, plus a lookup from a stored id back
 * to its constant.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum DefaultYesNoSetting {
	AppSetting(0),
	Yes(1),
	No(2);
	
	/**
	 * Filled once in the static block below; fromId reads from it.
	 */
	private static final SparseArray<DefaultYesNoSetting> byId = new SparseArray<DefaultYesNoSetting>();
	private final int id;
	
	static {
		for (DefaultYesNoSetting result : EnumSet.allOf(DefaultYesNoSetting.class)) {
			// Only the first constant with a given id is kept, so a duplicate id cannot replace an
			// earlier entry; fromId returns null for an id not in the table.
			if (byId.get(result.getId()) == null) byId.put(result.getId(), result);
		}
	}
	
	private DefaultYesNoSetting(int id) {
		this.id = id;
	}
	
	static DefaultYesNoSetting fromId(int id) {
		return byId.get(id);
	}
	
	int getId() {
		return id;
	}
}
