/*
 * Three prompt modes with integer codes. The static block indexes them by code, so fromCode
 * returns the constant for 0, 1 or 2 and null for any other code.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum PromptMode {
	Never(0),
	Prompt(1),
	Always(2);

	private final static SparseArray<PromptMode> valuesByCode = new SparseArray<>();
	static
	{
		for (PromptMode policy : EnumSet.allOf(PromptMode.class)) {
			if (valuesByCode.get(policy.getCode()) == null)
				valuesByCode.put(policy.getCode(), policy);
		}
	}

	//

	private final int code;

	PromptMode(int value) {
		code = value;
	}

	static PromptMode fromCode(int code) {
		return valuesByCode.get(code);
	}

	int getCode() {
		return code;
	}
}
