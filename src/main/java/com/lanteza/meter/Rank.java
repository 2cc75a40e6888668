/*
 * Six ranking levels, each with a distinct int code, indexed at class load in a SparseArray that
 * maps code to constant.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum Rank
{
	Best(0),
	Median(1),
	Worst(2),
	Better(3),
	Worse(4),
	None(5);

	private Rank(int value)
	{
		this.value = value;
	}

	private int getValue()
	{
		return this.value;
	}

	private static final SparseArray<Rank> byValue = new SparseArray<Rank>();

	static
	{
		for (Rank type : EnumSet.<Rank>allOf(Rank.class))
		{
			// On a repeated code, the earliest constant would be kept.
			if (byValue.get(type.getValue()) == null)
				byValue.put(type.getValue(), type);
		}
	}

	//////////////////////////////////////////////////////////////////////

	private final int value;
}
