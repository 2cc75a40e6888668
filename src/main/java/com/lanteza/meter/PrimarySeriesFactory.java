/*
 * Item cache whose entry for a run id is built by RunStateData.create.
 */
package com.lanteza.meter;

final class PrimarySeriesFactory extends ItemCache
{
    @Override
    RunBase createEntry(int runId)
    {
        return RunStateData.create(runId);
    }
}
