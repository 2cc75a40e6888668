/*
 * Packs two 16-bit halves into one int and splits them apart again.
 */
package com.lanteza.meter;

final class IntPacking
{
	static int lowWord(int packed)
	{
		return packed & 0xFFFF;
	}

	static int highWord(int packed)
	{
		return packed >> 16;
	}

	static int pack(int hi16, int lo16)
	{
		return (hi16 << 16) | lo16;
	}
}
