/*
 * Maps calibration modes to stored integers and back; fromValue looks up a SparseArray built once
 * when the enum loads and returns null for numbers without a constant, such as 3.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum CalibrationMode
{
    AppSetting(0),
    Automatic(1),
    Manual(2);

    private final int value;

    private static final SparseArray<CalibrationMode> byValue = new SparseArray<CalibrationMode>();

    static
    {
        for (CalibrationMode type : EnumSet.allOf(CalibrationMode.class))
        {
            // A repeated number keeps its first constant.
            if (byValue.get(type.getValue()) == null)
            {
                byValue.put(type.getValue(), type);
            }
        }
    }

    private CalibrationMode(int value)
    {
        this.value = value;
    }

    int getValue()
    {
        return value;
    }

    static CalibrationMode fromValue(int value)
    {
        return byValue.get(value);
    }
}
