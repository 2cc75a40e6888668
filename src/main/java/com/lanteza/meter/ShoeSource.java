/*
 * Item cache that loads RevolutionStats entries by id and counts an entry as expired whenever its
 * refresh call returns true.
 */
package com.lanteza.meter;

final class ShoeSource extends ItemCache
{
    ShoeSource()
    {
    }

    @Override
    RunBase createEntry(int id)
    {
        return RevolutionStats.load(id);
    }

    @Override
    boolean isExpired(RunBase entry)
    {
        return ((RevolutionStats) entry).refresh();
    }
}
