/*
 * Builds one summary row per cached run, then orders, merges and numbers the rows. loadLaps drops
 * runs by temperature, activity state and sport, and copies RunCache values into MeterRow fields.
 * Several values are stored as value-times-sumU sums, each paired with the sumU it was scaled by.
 * The constructor fixes the order of steps: load, sort by parent name, mergeAdjacentRows, then
 * assign indices.
 */
package com.lanteza.meter;

import java.util.Collections;

final class LapTable extends MeterRowList {
    /**
     * Compares parent names through the inherited collator, so rows whose names are equal end up
     * next to each other after sorting.
     */
    @Override
    public int compare(MeterRow a, MeterRow b) {
        return collator.compare(a.parent.getNameOrDefault(), b.parent.getNameOrDefault());
    }

    private void assignIndices() {
        // Starting at -1 and pre-incrementing numbers the rows 0, 1, 2 and so on in list order;
        // every subIndex is reset to 0.
        int i = -1;
        for (MeterRow r : rows) {
            r.groupIndex = ++i;
            r.subIndex = 0;
        }
    }

    private void loadLaps() {
        int activeRunId = RunModel.getRunId();
        boolean isReview = RunModel.getRunState() == RunState.Review;

        for (RunCache.RunCacheEntry r : RunCache.getRuns()) {
            int runId = r.getRunId();
            // Runs with a nonzero temperature are skipped, and so is the active run unless the run
            // state is Review.
            if (r.getTemperature() != 0 || (runId == activeRunId && !isReview)) {
                continue;
            }

            MeterRow row = new MeterRow();
            row.sumZ = 1;
            row.index = runId;
            row.code = r.getAge();
            int sex = r.getSexValue();

            // A sport of -1 accepts every sex value; any other sport keeps only the runs whose sex
            // value equals it.
            if (sport != -1 && sex != sport) {
                continue;
            }

            row.parent = Activity2.getById(sex);
            // Each row starts with a counter that holds its parent's activity id once.
            row.previousLap = new FrequencyCounter<>();
            row.previousLap.increment(row.parent.getActivityId());
            row.sumU = r.getWeight();
            row.sumV = r.getAscent();
            row.sumW = r.getDescent();
            row.maxSpeed = r.getDistance();
            row.minSpeed = r.getMaxSpeed();
            row.sumZ2 = r.getSteps();
            row.sumA = r.getAvgHeartRate();
            row.sumB = r.getStepLength();

            // Step lengths under 1 are zeroed, so 0.6 becomes 0.
            if (row.sumB < 1) {
                row.sumB = 0;
            }

            int id = r.getBikeId();
            // Weighted pair: an id of 3 with sumU 2.5 gives sumC 7.5 and sumD 2.5. A zero or
            // negative id leaves both fields untouched.
            if (id > 0) {
                row.sumC = (double) id * row.sumU;
                row.sumD = row.sumU;
            }

            id = r.getPeakPower1Min();
            if (id > 0) {
                row.maxE = id;
            }

            id = r.getActivityId();
            if (id > 0) {
                row.sumI = id;
                row.sumK = row.sumU;
            }

            id = r.getRouteId();
            // Unlike the fields around it, the route id is accepted through isValidValue rather
            // than by a positive check.
            if (AppUtils.isValidValue(id)) {
                row.maxJ = id;
            }

            id = r.getMaxCrankRpm();
            if (id > 0) {
                row.sumF = (double) id * row.sumU;
                row.sumG = row.sumU;
            }

            id = r.getShoesId();
            if (id > 0) {
                row.maxH = id;
            }

            id = r.getMaxHeartRate();
            if (id > 0) {
                row.sumL = (double) id * row.sumU;
                row.sumN = row.sumU;
            }

            // Weighted sum of the fourth power of the value
            id = r.getPeakPower5Min();
            if (id > 0) {
                // A value of 10 with sumU 2 gives sumM 20000 and sumO 2.
                row.sumM = Math.pow((double) id, 4) * row.sumU;
                row.sumO = row.sumU;
            }

            id = r.getMaxPowerTenSec();
            if (id > 0) {
                row.sumP = (double) id * row.sumU;
                row.sumQ = row.sumU;
            }

            id = r.getAvgCadence();
            if (id > 0) {
                row.maxR = id;
            }

            // Stopped time is copied as it is, even when it is zero.
            row.sumS = r.getStoppedTime();

            id = r.getMaxStepsPerMinute();
            if (id > 0) {
                row.maxT = id;
            }

            id = r.getSex();
            if (id > 0) {
                row.maxU = id;
            }

            id = r.getPowerIntensity();
            if (id > 0) {
                row.maxV = id;
            }

            id = r.getPowerOutput();
            if (id > 0) {
                row.maxW = id;
            }

            id = r.getPeakPower1Hr();
            if (id > 0) {
                row.maxX = id;
            }

            id = r.getMaxPower();
            if (id > 0) {
                row.maxY = id;
            }

            rows.add(row);
        }
    }

    private void sortLaps() {
        Collections.sort(rows, this);
    }

    LapTable(int i) {
        sport = i;
        // Sorting must come before mergeAdjacentRows so that rows sharing a parent name sit
        // together. assignIndices runs last so that the indices follow the final list order.
        loadLaps();
        sortLaps();
        mergeAdjacentRows();
        assignIndices();
    }

    /**
     * A value of -1 disables the sport filter in loadLaps.
     */
    private final int sport;
}
