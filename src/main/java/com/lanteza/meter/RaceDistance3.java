/*
 * Lists the race distances, each with a fixed integer code. fromCode maps a code back to its
 * constant through a lookup table built once when the class loads, and returns null for an
 * unlisted code.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum RaceDistance3 
{
	None(0),
	FiveK(1),
	TenK(2),
	HalfMarathon(3),
	Marathon(4),
	;
	
	private RaceDistance3(int code)
	{
		this.code = code;
	}

	static RaceDistance3 getDefault()
	{
		return RaceDistance3.FiveK;
	}

	static RaceDistance3 getLongest()
	{
		return Marathon;
	}
	
	static RaceDistance3 fromCode(int code)
	{
		return byCode.get(code);
	}

	int getCode()
	{
		return code;
	}
	
	private final int code;
	
	private static final SparseArray<RaceDistance3> byCode;
	static
	{
		byCode = new SparseArray<RaceDistance3>();
		EnumSet<RaceDistance3> set = EnumSet.allOf(RaceDistance3.class);
		for (RaceDistance3 opt : set)
		{
			// Iteration follows declaration order, so if two constants shared a code the first
			// declared would keep it.
			if (byCode.get(opt.getCode()) == null)
				byCode.put(opt.getCode(), opt);
		}
	}
}
