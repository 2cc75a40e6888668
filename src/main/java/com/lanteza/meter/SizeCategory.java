/*
 * Size categories with int codes, plus a lookup from a code back to its constant.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum SizeCategory
{
    None(0),
    Small(1),
    Medium(2),
    Large(3);

    private final int value;
    private static final SparseArray valueMap;

    static
    {
        valueMap = new SparseArray();

        // For a repeated code, the first constant in declaration order is kept.
        for(SizeCategory type: EnumSet.allOf(SizeCategory.class))
        {
            if(valueMap.get(type.getValue()) == null)
                valueMap.put(type.getValue(), type);
        }
    }

    static SizeCategory fromValue(int value)
    {
        // Returns null for a code with no constant, for example 4.
        return (SizeCategory) valueMap.get(value);
    }

    private SizeCategory(int value)
    {
        this.value = value;
    }

    int getValue()
    {
        return value;
    }
}
