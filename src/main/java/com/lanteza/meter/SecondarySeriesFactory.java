/*
 * Item cache whose entry for a run id is built by StepStopData.create.
 */
package com.lanteza.meter;

class SecondarySeriesFactory extends ItemCache
{
    @Override
    RunBase createEntry(int runId)
    {
        return StepStopData.create(runId);
    }
}
