/*
 * Maps each announcement frequency to a fixed integer code and back, using a SparseArray filled
 * once when the enum class initialises.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum AnnouncementFrequency
{
    // ============================================================================
    Off(0),
    DistanceQuarter(1),
    DistanceThird(2),
    DistanceHalf(3),
    Distance1(4),
    Distance2(5),
    Distance5(6),
    Distance10(7),
    Distance20(8),
    Distance25(9),
    Distance50(10),
    Distance100(11);

    // ----------------------------------------------------------------------------

    private final int value;
    private static final SparseArray<AnnouncementFrequency> byValue = new SparseArray<AnnouncementFrequency>();

    // Fill map with reverse lookup information in a static initialiser
    static
    {
        AnnouncementFrequency af;

        for (AnnouncementFrequency e : EnumSet.allOf(AnnouncementFrequency.class))
        {
            // Get-then-put keeps the first constant seen for a code, so a repeated code could not
            // replace an earlier one; the codes here are all different, from 0 to 11.
            af = byValue.get(e.getValue());
            if (af == null)
            {
                byValue.put(e.getValue(), e);
            }
        }
    }

    // ============================================================================

    AnnouncementFrequency(int v)
    {
        value = v;
    }

    /**
     * Returns null for a code with no constant, such as 12 or -1, so callers must handle a missing
     * entry.
     */
    static AnnouncementFrequency fromValue(int value)
    {
        return byValue.get(value);
    }

    int getValue()
    {
        return value;
    }

    // ============================================================================

}
