/*
 * Maps sensor types to stored integers and back through a SparseArray filled once at class load;
 * fromValue returns null for numbers without a constant, and the two getters name the default
 * heart-rate and step-cadence types.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum SensorType
{
    None(0),
    HeartRate(1),
    CycleCadence(2),
    Speed(3),
    Pace(4),
    Power(5),
    StepCadence(6);

    private final int value;

    private static final SparseArray<SensorType> byValue = new SparseArray<SensorType>();

    static
    {
        for (SensorType type : EnumSet.allOf(SensorType.class))
        {
            // A repeated number keeps its first constant.
            if (byValue.get(type.getValue()) == null)
            {
                byValue.put(type.getValue(), type);
            }
        }
    }

    private SensorType(int value)
    {
        this.value = value;
    }

    int getValue()
    {
        return value;
    }

    static SensorType fromValue(int value)
    {
        return byValue.get(value);
    }

    static SensorType getDefaultHeartRate()
    {
        return HeartRate;
    }

    static SensorType getDefaultStepCadence()
    {
        return StepCadence;
    }
}
