/*
 * Builds one row per eligible cached run and ties each row to the plan its activity belongs to.
 * Each row is labelled with that plan's name, and the rows are sorted by that name. The
 * constructor steps depend on their order: loadActivities sets order, resolveTrackDates uses order
 * to fetch plan names, sortActivities needs those names, mergeAdjacentRows runs on the sorted
 * rows, and assignIndices numbers the final order. Runs whose activity has no plan are dropped.
 */
package com.lanteza.meter;

import java.util.ArrayList;
import java.util.Collections;

final class SortedActivityList extends MeterRowList
{
    SortedActivityList()
    {
        loadActivities();
        resolveTrackDates();
        sortActivities();
        mergeAdjacentRows();
        assignIndices();
    }

    private void assignIndices()
    {
        // Starting at -1 with a pre-increment gives 0, 1, 2 and so on, in sorted order. Every row
        // is its own group with sub-index 0.
        int index = -1;
        for (final MeterRow row : rows) {
            row.groupIndex = ++index;
            row.subIndex = 0;
        }
    }

    private void resolveTrackDates()
    {
        for (final MeterRow row : rows) {
            final PlanStore plan = PlanStore.getPlanById(row.order);
            // A missing plan leaves shortName null.
            row.shortName = plan != null ? plan.getName().getLabel() : null;
        }
    }

    private void loadActivities()
    {
        final int currentRunId = RunModel.getRunId();
        final boolean isReview = RunModel.getRunState() == RunState.Review;

        final ArrayList<RunCache.RunCacheEntry> runs = RunCache.getRuns();
        for (RunCache.RunCacheEntry cacheEntry : runs) {
            final int runId = cacheEntry.getRunId();
            // Runs with a non-zero temperature value are skipped, the same test
            // ActivityDetailFragment applies.
            if (cacheEntry.getTemperature() != 0) {
                continue;
            }
            // The current run is skipped unless the model is in review; every other run is
            // included.
            if ((runId != currentRunId) || isReview) {
                final MeterRow row = new MeterRow();
                // sumZ counts one run per row. Several sums below are multiplied by sumU, with
                // sumU itself stored alongside as the weight, so that sum divided by weight
                // recovers the value. For example, maxCrankRpm 90 with sumU 1200 gives sumF 108000
                // and sumG 1200, and 108000 / 1200 = 90.
                row.sumZ = 1;
                row.index = runId;
                row.code = cacheEntry.getAge();
                final int activityId = cacheEntry.getSexValue();
                row.parent = Activity2.getById(activityId);

                row.previousLap = new FrequencyCounter<>();
                row.previousLap.increment(row.parent.getActivityId());

                row.sumU = cacheEntry.getWeight();
                row.sumV = cacheEntry.getAscent();
                row.sumW = cacheEntry.getDescent();
                row.maxSpeed = cacheEntry.getDistance();
                row.minSpeed = cacheEntry.getMaxSpeed();
                row.sumZ2 = cacheEntry.getSteps();
                row.sumA = cacheEntry.getAvgHeartRate();
                // Step lengths below 1 are stored as 0.
                if ((row.sumB = cacheEntry.getStepLength()) < 1) {
                    row.sumB = 0;
                }

                final int bikeId = cacheEntry.getBikeId();
                if (bikeId > 0) {
                    row.sumC = (double) bikeId * row.sumU;
                    row.sumD = row.sumU;
                }
                final int peakPower1Min = cacheEntry.getPeakPower1Min();
                if (peakPower1Min > 0) {
                    row.maxE = peakPower1Min;
                }
                final int value = cacheEntry.getActivityId();
                if (value > 0) {
                    row.sumI = value;
                    row.sumK = row.sumU;
                }
                final int routeId = cacheEntry.getRouteId();
                // routeId is kept only when it passes the step-cadence check.
                if (AppUtils.isValidStepCadence(routeId)) {
                    row.maxJ = routeId;
                }
                final int maxCrankRpm = cacheEntry.getMaxCrankRpm();
                if (maxCrankRpm > 0) {
                    row.sumF = (double) maxCrankRpm * row.sumU;
                    row.sumG = row.sumU;
                }

                final int shoesId = cacheEntry.getShoesId();
                if (shoesId > 0) {
                    row.maxH = shoesId;
                }

                final int maxHeartRate = cacheEntry.getMaxHeartRate();
                if (maxHeartRate > 0) {
                    row.sumL = (double) maxHeartRate * row.sumU;
                    row.sumN = row.sumU;
                }

                final int workoutPowerBase = cacheEntry.getPeakPower5Min();
                if (workoutPowerBase > 0) {
                    // This value is raised to the fourth power before weighting, so 200 becomes
                    // 1.6e9 and is then multiplied by sumU.
                    row.sumM = Math.pow(workoutPowerBase, 4) * row.sumU;
                    row.sumO = row.sumU;
                }

                final int maxPowerTenSec = cacheEntry.getMaxPowerTenSec();
                if (maxPowerTenSec > 0) {
                    row.sumP = (double) maxPowerTenSec * row.sumU;
                    row.sumQ = row.sumU;
                }

                final int avgCadence = cacheEntry.getAvgCadence();
                if (avgCadence > 0) {
                    row.maxR = avgCadence;
                }

                row.sumS = cacheEntry.getStoppedTime();

                final int maxStepsPerMinute = cacheEntry.getMaxStepsPerMinute();
                if (maxStepsPerMinute > 0) {
                    row.maxT = maxStepsPerMinute;
                }

                final int sex = cacheEntry.getSex();
                if (sex > 0) {
                    row.maxU = sex;
                }

                final int maxHeartRateTime = cacheEntry.getMaxHeartRateTime();
                if (maxHeartRateTime > 0) {
                    row.maxV = maxHeartRateTime;
                }

                final int powerOutput = cacheEntry.getPowerOutput();
                if (powerOutput > 0) {
                    row.maxW = powerOutput;
                }

                final int peakPower1Hr = cacheEntry.getPeakPower1Hr();
                if (peakPower1Hr > 0) {
                    row.maxX = peakPower1Hr;
                }

                final int maxPower = cacheEntry.getMaxPower();
                if (maxPower > 0) {
                    row.maxY = maxPower;
                }

                final PlanStore.PlanMatch match = PlanStore.findPlanOfActivity(activityId);
                // Only rows with a matching plan are added, so a row without a plan never reaches
                // sorting.
                if (null != match) {
                    row.order = match.getPlan().getPlanId();
                    getRows().add(row);
                }
            }
        }
    }

    private void sortActivities()
    {
        Collections.sort(rows, this);
    }

    @Override
    public int compare(MeterRow a, MeterRow b)
    {
        // Sorting uses collator order on the plan name, not date or run id.
        return collator.compare(a.shortName, b.shortName);
    }
}
