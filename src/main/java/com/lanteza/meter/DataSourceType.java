/*
 * Names the data source kinds, each with a fixed integer code; the static block indexes the
 * constants by code in a SparseArray and keeps the first constant when two share a code.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum DataSourceType
{
    None(0),
    Coords(1),
    SensorData(2),
    StepData(3),
    HeartRateData(4);

    private final int code;
    private static final SparseArray<DataSourceType> byCode =
      new SparseArray<DataSourceType>();

    private DataSourceType(int code)
    {
        this.code = code;
    }

    private int getCode()
    {
        return code;
    }

    static
    {
        for (DataSourceType item : EnumSet.allOf(DataSourceType.class))
        {
            if (byCode.get(item.getCode()) == null)
                byCode.put(item.getCode(), item);
        }
    }
}
