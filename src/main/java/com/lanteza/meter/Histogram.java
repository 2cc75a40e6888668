/*
 * Counts how often each integer occurs, with capacity fixed at construction to the number of
 * listed activities; getBins sorts the bins by descending count on demand and returns the whole
 * backing array, unused bins included.
 */
package com.lanteza.meter;

import java.util.Arrays;
import java.util.Comparator;

final class Histogram
{
    private final Bin[] bins;

    private int binCount;
    private boolean sorted;

    Histogram()
    {
        // add needs a free bin for each new value, so at most this many distinct values are
        // supported.
        int maxValueCount = Activity2.listActivities(false).size();

        bins = new Bin[maxValueCount];
        for (int i = 0; i < maxValueCount; ++i)
        {
            bins[i] = new Bin();
        }

        binCount = 0;
        sorted = false;
    }

    void add(int value)
    {
        int binIndex = 0;
        // Linear search; a value already seen only has its count raised.
        while (binIndex < binCount)
        {
            if (bins[binIndex].value == value)
            {
                bins[binIndex].count++;
                break;
            }
            binIndex++;
        }

        if (binIndex >= binCount)
        {
            bins[binCount].value = value;
            bins[binCount].count = 1;
            binCount++;
        }

        sorted = false;
    }

    Bin[] getBins()
    {
        if (binCount > 1 && !sorted)
        {
            // Used bins have a count of at least 1 and unused ones 0, so after sorting the first
            // binCount entries are still the used bins; the object sort is stable, so ties keep
            // the order in which values were first seen.
            Arrays.sort(bins, descendingByCount);
            sorted = true;
        }

        return bins;
    }

    static final class Bin
    {
        private int value;
        private int count;
    
        int getValue()
        {
            return value;
        }
    }
    
    private static final Comparator<Histogram.Bin> descendingByCount = new Comparator<Histogram.Bin>()
    {
        @Override
        public int compare(Bin lhs, Bin rhs)
        {
            return Integer.compare(rhs.count, lhs.count);
        }
    };
}
