/*
 * Item cache whose entries are built by HeartRateDataSet.create and reported expired when the
 * entry's refresh returns true.
 */
package com.lanteza.meter;

final class CacheFactory extends ItemCache
{
    @Override
    RunBase createEntry(int itemID)
    {
        return HeartRateDataSet.create(itemID);
    }

    @Override
    boolean isExpired(RunBase source)
    {
        return ((HeartRateDataSet)source).refresh();
    }
}
