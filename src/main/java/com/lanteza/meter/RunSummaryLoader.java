/*
 * Builds summary rows from the cached runs, keeping a run only when its getPowerScore value is a
 * stored Shoes id. computeSortKeys sets each row's note from the shoes name before sortItems
 * compares on it, so the constructor's order matters. After sorting, rows pass through
 * mergeAdjacentRows, and then every row is given a fresh group index. Many entry values are stored
 * as a product with sumU next to sumU itself; others are stored only when positive.
 */
package com.lanteza.meter;

import java.util.Collections;

final class RunSummaryLoader extends MeterRowList {

    RunSummaryLoader() {
        loadItems();
        computeSortKeys();
        sortItems();
        mergeAdjacentRows();
        resetRowIndices();
    }

    private void resetRowIndices() {
        // Numbers the rows left after merging as 0, 1, 2 and so on, in list order, with subIndex
        // 0.
        int groupIndex = -1;
        for (MeterRow row : rows) {
            row.groupIndex = ++groupIndex;
            row.subIndex = 0;
        }
    }

    private void loadItems() {
        // The current run is skipped unless the run state is Review; entries with a nonzero
        // temperature are always skipped.
        int skipRunId = RunModel.getRunId();
        boolean includeReviewRun = RunModel.getRunState() == RunState.Review;

        for (RunCache.RunCacheEntry entry : RunCache.getRuns()) {
            int runId = entry.getRunId();
            if ((entry.getTemperature() != 0) || ((runId == skipRunId) && !includeReviewRun)) {
                continue;
            }

            MeterRow row = new MeterRow();
            row.sumZ = 1;
            row.index = runId;
            row.code = entry.getAge();
            row.parent = Activity2.getById(entry.getSexValue());
            row.previousLap = new FrequencyCounter<>();
            row.previousLap.increment(row.parent.getActivityId());
            row.sumU = entry.getWeight();
            row.sumV = entry.getAscent();
            row.sumW = entry.getDescent();
            row.maxSpeed = entry.getDistance();
            row.minSpeed = entry.getMaxSpeed();
            row.sumZ2 = entry.getSteps();
            row.sumA = entry.getAvgHeartRate();
            row.sumB = entry.getStepLength();
            // Step lengths below 1.0 are stored as 0.0; for example, 0.6 becomes 0.0 and 1.2
            // stays.
            if (row.sumB < 1.0) {
                row.sumB = 0.0;
            }

            int bikeId = entry.getBikeId();
            if (bikeId > 0) {
                // Stores the value times sumU next to sumU, so the pair divides back to the value.
                // For example, bikeId 3 with sumU 2.5 gives sumC 7.5 and sumD 2.5. The same
                // pattern follows for cadence, heart rate and the 10-second power.
                row.sumC = (double) bikeId * row.sumU;
                row.sumD = row.sumU;
            }

            int peak20s = entry.getPeakPower1Min();
            if (peak20s > 0) {
                row.maxE = peak20s;
            }

            int activityId = entry.getActivityId();
            // sumI keeps the raw activity id, while sumK still records sumU.
            if (activityId > 0) {
                row.sumI = activityId;
                row.sumK = row.sumU;
            }

            int routeId = entry.getRouteId();
            // The route id is tested with AppUtils.isValidValue instead of the positive check used
            // for the other fields.
            if (AppUtils.isValidValue(routeId)) {
                row.maxJ = routeId;
            }

            int maxCadence = entry.getMaxCrankRpm();
            if (maxCadence > 0) {
                row.sumF = (double) maxCadence * row.sumU;
                row.sumG = row.sumU;
            }

            int shoesId = entry.getShoesId();
            if (shoesId > 0) {
                row.maxH = shoesId;
            }

            int avgCadence = entry.getAvgCadence();
            if (avgCadence > 0) {
                row.maxR = avgCadence;
            }

            int maxStep = entry.getMaxStepsPerMinute();
            if (maxStep > 0) {
                row.maxT = maxStep;
            }

            int maxSpeedByChart = entry.getSex();
            if (maxSpeedByChart > 0) {
                row.maxU = maxSpeedByChart;
            }

            int maxCalories = entry.getPowerIntensity();
            if (maxCalories > 0) {
                row.maxV = maxCalories;
            }

            int maxClimbRate = entry.getPowerOutput();
            if (maxClimbRate > 0) {
                row.maxW = maxClimbRate;
            }

            int power5s = entry.getPeakPower1Hr();
            if (power5s > 0) {
                row.maxX = power5s;
            }

            int power10s = entry.getMaxPower();
            if (power10s > 0) {
                row.maxY = power10s;
            }

            int maxHeartRate = entry.getMaxHeartRate();
            if (maxHeartRate > 0) {
                row.sumL = (double) maxHeartRate * row.sumU;
                row.sumN = row.sumU;
            }

            int maxAltitude = entry.getPeakPower5Min();
            if (maxAltitude > 0) {
                // Weighted by the fourth power of the value: 10 with sumU 2 gives 10^4 × 2 = 20000
                // in sumM and 2 in sumO.
                row.sumM = Math.pow((double) maxAltitude, 4.0) * row.sumU;
                row.sumO = row.sumU;
            }

            int power20s = entry.getMaxPowerTenSec();
            if (power20s > 0) {
                row.sumP = (double) power20s * row.sumU;
                row.sumQ = row.sumU;
            }

            // extra holds the power score, which the Shoes calls below use as a shoes id. Rows
            // whose value is not a stored id are dropped.
            row.sumS = entry.getStoppedTime();

            row.extra = entry.getPowerScore();

            if (Shoes.isStoredId(row.extra)) {
                rows.add(row);
            }
        }
    }

    private void computeSortKeys() {
        for (MeterRow row : rows) {
            // note is set for every row and becomes the sort key. distance is set only when a
            // Shoes object is found for the id.
            row.note = Shoes.getNameById(row.extra);
            if (Shoes.isStoredId(row.extra)) {
                Shoes shoes = Shoes.getById(row.extra);
                if (shoes != null) {
                    row.distance = shoes.getInitialDistance();
                }
            }
        }
    }

    private void sortItems() {
        Collections.sort(rows, this);
    }

    @Override
    public int compare(MeterRow item, MeterRow other) {
        // Orders rows by the collator over note. Rows with equal names keep their load order,
        // because Collections.sort is stable.
        return collator.compare(item.note, other.note);
    }
}
