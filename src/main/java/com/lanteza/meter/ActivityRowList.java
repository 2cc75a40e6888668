/*
 * Builds meter rows from the cached run entries with temperature 0, optionally keeping only
 * entries whose age code equals a filter. The constructor runs the inherited rows list through a
 * fixed order of steps: load, fillNames, sort by name, mergeAdjacentRows, move the first code-0
 * row to the front, then number the rows. Each row holds totals read from its entry. Several of
 * these are a value-times-weight sum stored beside the weight it used. The class is also the
 * comparator for its own sort.
 */
package com.lanteza.meter;

import java.util.Collections;

final class ActivityRowList extends MeterRowList
{
    /**
     * Age code to keep, or -1 to keep every qualifying run.
     */
    private final int activityFilter;

    ActivityRowList(int activityFilter)
    {
        this.activityFilter = activityFilter;
        loadItems();
        fillNames();
        // Orders rows by getName() through compare, so this step comes after fillNames and before
        // merging.
        sortItems();
        mergeAdjacentRows();

        // Runs after the sort and merge, so the code-0 row is pulled ahead of an otherwise
        // name-ordered list. Runs before numbering, so that row gets group index 0.
        moveCurrentToFront();
        numberItems();
    }

    private void numberItems()
    {
        // Gives rows group indexes 0, 1, 2 and so on in final list order, and resets every sub
        // index to 0. With three rows the indexes are 0, 1 and 2.
        int k = -1;
        for (MeterRow item : rows)
        {
            k++;
            item.groupIndex = k;
            item.subIndex = 0;
        }
    }

    private void loadItems()
    {
        int activeRunId = RunModel.getRunId();

        // The active run's entry is listed only while the run state is Review. In any other state
        // it is skipped.
        boolean hasActiveRecording = RunModel.getRunState() == RunState.Review;

        for (RunCache.RunCacheEntry runEntry : RunCache.getRuns())
        {
            int runId = runEntry.getRunId();
            int type = runEntry.getTemperature();
            boolean isRecording = activeRunId == runId;
            // Only entries with temperature 0 become rows.
            if (type != 0)
            {
                continue;
            }

            if (isRecording && !hasActiveRecording)
            {
                continue;
            }

            MeterRow item = new MeterRow();
            item.sumZ = 1;
            item.index = runId;
            item.code = runEntry.getAge();
            // The row is already built, but it is dropped unless its code equals the filter; -1
            // turns the filter off.
            if (activityFilter != -1)
            {
                if (item.code != activityFilter)
                {
                    continue;
                }
            }
            item.parent = Activity2.getById(runEntry.getSexValue());
            // A fresh counter holding one count for the entry's activity id.
            item.previousLap = new FrequencyCounter<Integer>();
            item.previousLap.increment(item.parent.getActivityId());

            item.sumU = runEntry.getWeight();
            item.sumV = runEntry.getAscent();
            item.sumW = runEntry.getDescent();
            item.maxSpeed = runEntry.getDistance();
            item.minSpeed = runEntry.getMaxSpeed();
            item.sumZ2 = runEntry.getSteps();
            item.sumA = runEntry.getAvgHeartRate();
            item.sumB = runEntry.getStepLength();
            // Step lengths below 1.0 are stored as 0.
            if (item.sumB < 1.0)
            {
                item.sumB = 0;
            }

            int nativeId = runEntry.getBikeId();
            if (nativeId > 0)
            {
                // Keeps value times weight next to the weight itself, so dividing the two gives
                // the value back. Bike id 3 with weight 2 gives sumC 6 and sumD 2.
                item.sumC = nativeId * item.sumU;
                item.sumD = item.sumU;
            }

            int value;

            // Here and below, a check on a positive value leaves the row's field at its default
            // when the reading is zero or negative.
            value = runEntry.getPeakPower1Min();
            if (value > 0)
            {
                item.maxE = value;
            }

            int level = runEntry.getActivityId();
            if (level > 0)
            {
                item.sumI = level;
                item.sumK = item.sumU;
            }
            int routeId = runEntry.getRouteId();
            // The route id is kept only when AppUtils.isValidValue accepts it, not by its sign.
            if (AppUtils.isValidValue(routeId))
            {
                item.maxJ= routeId;
            }

            value = runEntry.getMaxCrankRpm();
            if (value > 0)
            {
                item.sumF = value * item.sumU;
                item.sumG = item.sumU;
            }

            value = runEntry.getShoesId();
            if (value > 0)
            {
                item.maxH = value;
            }

            value = runEntry.getMaxHeartRate();
            if (value > 0)
            {
                item.sumL = value * item.sumU;
                item.sumN = item.sumU;
            }

            value = runEntry.getPeakPower5Min();
            if (value > 0)
            {
                // Weighted by the fourth power of the value.
                item.sumM = Math.pow(value, 4) * item.sumU;
                item.sumO = item.sumU;
            }

            value = runEntry.getMaxPowerTenSec();
            if (value > 0)
            {
                item.sumP = value * item.sumU;
                item.sumQ = item.sumU;
            }

            value = runEntry.getAvgCadence();
            if (value > 0)
            {
                item.maxR = value;
            }

            // Stopped time is copied with no check.
            item.sumS = runEntry.getStoppedTime();

            value = runEntry.getMaxStepsPerMinute();
            if (value > 0)
            {
                item.maxT = value;
            }

            value = runEntry.getSex();
            if (value > 0)
            {
                item.maxU = value;
            }

            value = runEntry.getPowerIntensity();
            if (value > 0)
            {
                item.maxV = value;
            }

            value = runEntry.getPowerOutput();
            if (value > 0)
            {
                item.maxW = value;
            }

            value = runEntry.getPeakPower1Hr();
            if (value > 0)
            {
                item.maxX = value;
            }

            value = runEntry.getMaxPower();
            if (value > 0)
            {
                item.maxY = value;
            }

            rows.add(item);
        }
    }

    private void moveCurrentToFront()
    {
        // Finds the first row with code 0; when there is none, the list is left unchanged. The
        // other rows keep their relative order.
        int k = -1;
        int index = 0;
        for (MeterRow item : rows)
        {
            if (item.code == 0)
            {
                k = index;
                break;
            }
            index++;
        }

        if (k >= 0)
        {
            MeterRow item = rows.get(k);
            rows.remove(k);
            rows.add(0, item);
        }
    }

    private void sortItems()
    {
        // Passes this object as the comparator, which makes the sort use the compare method below.
        Collections.sort(rows, this);
    }

    @Override
    public int compare(MeterRow lhs, MeterRow rhs)
    {
        // Compares names with the inherited collator.
        int comparison = collator.compare(lhs.getName(), rhs.getName());
        return comparison;
    }
}
