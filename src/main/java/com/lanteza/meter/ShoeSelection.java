/*
 * Picks one source of stop intervals for a run and forwards range and count queries to it.
 * RunStateData is used when filtering is off, stop detection is disabled for the run, or its
 * feature flags report connected. Otherwise stride, power or generic stop detection is chosen in
 * that order, with RunStateData as the fallback when the chosen source is null. Both factories
 * return null when the picked source reports zero entries.
 */
package com.lanteza.meter;

final class ShoeSelection
{
    static ShoeSelection createForId(int id)
    {
        ShoeSelection selection = new ShoeSelection(id, true);
        return selection.getCount() == 0 ? null : selection;
    }

    static ShoeSelection createWith(int id, boolean applyFilter)
    {
        ShoeSelection selection = new ShoeSelection(id, applyFilter);
        return selection.getCount() == 0 ? null : selection;
    }

    static void clearCache(int id)
    {
        StepStopData.addEvent(id);
        BikeSpeedStopDetection.delete(id);
        StopDetection.discard(id);
        RunStateData.addEvent(id);
    }

    private ShoeSelection(int id, boolean applyFilter)
    {
        FeatureFlags2 flags = RunStore.getRunFeatureFlags(id);

        // Each branch sets at most one source field, so the getters below see at most one non-null
        // source.
        if (!applyFilter || !RunStore.isStopDetection(id) || flags.isConnected())
        {
            fallbackSource = RunStateData.get(id);
            return;
        }

        if (StepRunData.hasStrideData(id))
        {
            sourceA = StepStopData.get(id);
            if (sourceA == null)
                fallbackSource = RunStateData.get(id);
        }
        else if (RevolutionStats.hasPowerData(id))
        {
            sourceB = BikeSpeedStopDetection.getForRun(id);
            if (sourceB == null)
                fallbackSource = RunStateData.get(id);
        }
        else
        {
            sourceC = StopDetection.get(id);
            if (sourceC == null)
                fallbackSource = RunStateData.get(id);
        }
    }

    /**
     * Returns null when no source was found.
     */
    AxisRange[] getTiles()
    {
        if (fallbackSource != null)
            return fallbackSource.getStepSeries();
        if (sourceC != null)
            return sourceC.getStops();
        if (sourceB != null)
            return sourceB.getStops();
        if (sourceA != null)
            return sourceA.getEvents();
        return null;
    }

    int getCount()
    {
        if (fallbackSource != null)
            return fallbackSource.getCount2();
        if (sourceC != null)
            return sourceC.getStopCount();
        if (sourceB != null)
            return sourceB.getCount();
        if (sourceA != null)
            return sourceA.getCount3();
        // A count of 0 makes both factories return null.
        return 0;
    }

    /**
     * Same as createForId, with filtering on.
     */
    static ShoeSelection createDefault(int id) {
        return createForId(id);
    }

    static ShoeSelection createWithOptions(int id, boolean applyFilter) {
        return createWith(id, applyFilter);
    }

    private StepStopData sourceA;
    private RunStateData fallbackSource;
    private BikeSpeedStopDetection sourceB;
    private StopDetection sourceC;
}
