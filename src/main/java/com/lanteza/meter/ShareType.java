/*
 * Share targets with integer codes 0 to 9, plus Unknown at -1. The static block fills typesByCode
 * from code to constant, keeping the first constant for a repeated code.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum ShareType {
	Twitter(0),
	FacebookTitle(1),
	FacebookDescription(2),
	Email(3),
	CalendarTitle(4),
	CalendarNote(5),
	DailymileTitle(6),
	DailymileMessage(7),
	Notify(8),
	MyFitnessPalMessage(9),
	Unknown(-1);

	private final static SparseArray<ShareType> typesByCode = new SparseArray<>();
	static
	{
		for (ShareType type : EnumSet.allOf(ShareType.class)) {
			if (typesByCode.get(type.getCode()) == null)
				typesByCode.put(type.getCode(), type);
		}
	}

	//

	private final int code;

	ShareType(int value) {
		code = value;
	}

	int getCode() {
		return code;
	}
}
