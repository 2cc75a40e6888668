/*
 * Builds the competitor comparison rows: one row per cached run summary, with the current run left
 * out unless the run state is Review, then labels, sorts, merges and reorders them. The
 * constructor's step order matters: names are resolved before sorting because the comparator reads
 * unitName, the own row is moved to the front after sorting so the sort cannot undo it, and
 * indices are assigned last so they follow the final order.
 */
package com.lanteza.meter;

import java.util.Collections;
import java.util.Iterator;

final class CompetitorList extends MeterRowList {

    CompetitorList() {
        loadCompetitors();
        resolveNames();
        sortByName();
        mergeAdjacentRows();
        moveSelfToFront();
        assignIndices();
    }

    private void assignIndices() {
        // Starts at -1 and is incremented before use, so the rows get group indices 0, 1, 2 and so
        // on in list order, each with sub-index 0.
        int x = -1;
        for (MeterRow p : rows) {
            x++;
            p.groupIndex = x;
            p.subIndex = 0;
        }
    }
    private void resolveNames() {
        for (MeterRow p : rows) {
            // Label fallback: the competitor's name, else its initials, else a localized label for
            // id 0, else a formatted label with its position; rows whose lookup by level returns
            // null keep their current unitName.
            Competitor competitor = Competitor.getById(p.level);
            if (competitor != null) {
                if (competitor.getName().length() > 0) {
                    p.unitName = competitor.getName();
                } else {
                    if (competitor.getInitials().length() > 0) {
                        p.unitName = competitor.getInitials();
                    } else {
                        if (competitor.getId() == 0) {
                            p.unitName = AppUtils.localize("CompetitorMe");
                        } else {
                            p.unitName = AppUtils.format(AppUtils.localize("AutoMessageLineSepCompetitorNumberFmt"), competitor.getPosition());
                        }
                    }
                }
            }
        }
    }

    private void loadCompetitors() {
        int runId = RunModel.getRunId();
        boolean isReview = RunModel.getRunState() == RunState.Review;

        for( RunCache.RunCacheEntry summary : RunCache.getRuns() ) {
            int runId2 = summary.getRunId();
            // The run with the current run id is skipped unless the run state is Review.
            if( runId2 == runId && !isReview ) {
                continue;
            }

            MeterRow p = new MeterRow();
            p.sumZ = 1;
            p.index = runId2;
            p.code = summary.getAge();
            p.parent = Activity2.getById( summary.getSexValue() );
            // The frequency counter starts with one count for the row's activity id, so p.parent
            // must be non-null here.
            p.previousLap = new FrequencyCounter<>();
            p.previousLap.increment(p.parent.getActivityId());

            p.level = summary.getTemperature();
            p.sumU = summary.getWeight();
            p.sumV = summary.getAscent();
            p.sumW = summary.getDescent();
            p.maxSpeed = summary.getDistance();
            p.minSpeed = summary.getMaxSpeed();
            p.sumZ2 = summary.getSteps();
            p.sumA = summary.getAvgHeartRate();
            p.sumB = summary.getStepLength();
            if( p.sumB < 1.0 ) {
                p.sumB = 0;
            }

            int bikeId = summary.getBikeId();
            // Values of zero or below leave these fields at their defaults. Paired fields hold the
            // value scaled by sumU and sumU itself, so a weighted sum and its weight travel
            // together; e.g. sumU 70 and bikeId 3 give sumC 210 and sumD 70.
            if( bikeId > 0 ) {
                p.sumC = p.sumU * bikeId;
                p.sumD = p.sumU;
            }

            int peakPower1Min = summary.getPeakPower1Min();
            if( peakPower1Min > 0 ) {
                p.maxE = peakPower1Min;
            }

            int activityId = summary.getActivityId();
            if( activityId > 0 ) {
                p.sumI = activityId;
                p.sumK = p.sumU;
            }

            int routeId = summary.getRouteId();
            // Route id is kept when AppUtils.isValidValue accepts it, not by a positive check like
            // its neighbours.
            if( AppUtils.isValidValue(routeId) ) {
                p.maxJ = routeId;
            }

            int maxCrankRpm = summary.getMaxCrankRpm();
            if( maxCrankRpm > 0 ) {
                p.sumF = p.sumU * maxCrankRpm;
                p.sumG = p.sumU;
            }

            int shoesId = summary.getShoesId();
            if( shoesId > 0 ) {
                p.maxH = shoesId;
            }

            int maxHeartRate = summary.getMaxHeartRate();
            if( maxHeartRate > 0 ) {
                p.sumL = p.sumU * maxHeartRate;
                p.sumN = p.sumU;
            }

            int powerFactor = summary.getPeakPower5Min();
            if( powerFactor > 0 ) {
                // Raised to the fourth power before weighting: powerFactor 200 with sumU 1 gives
                // sumM 1,600,000,000.
                p.sumM = p.sumU * Math.pow(powerFactor, 4);
                p.sumO = p.sumU;
            }

            int maxPowerTenSec = summary.getMaxPowerTenSec();
            if( maxPowerTenSec > 0 ) {
                p.sumP = p.sumU * maxPowerTenSec;
                p.sumQ = p.sumU;
            }

            int avgCadence = summary.getAvgCadence();
            if( avgCadence > 0 ) {
                p.maxR = avgCadence;
            }

            // Stopped time is copied unconditionally, including zero.
            p.sumS = summary.getStoppedTime();

            int maxStepsPerMinute = summary.getMaxStepsPerMinute();
            if( maxStepsPerMinute > 0 ) {
                p.maxT = maxStepsPerMinute;
            }

            int sex = summary.getSex();
            if( sex > 0 ) {
                p.maxU = sex;
            }

            int powerIntensity = summary.getPowerIntensity();
            if( powerIntensity > 0 ) {
                p.maxV = powerIntensity;
            }

            int powerOutput = summary.getPowerOutput();
            if( powerOutput > 0 ) {
                p.maxW = powerOutput;
            }

            int peakPower1Hr = summary.getPeakPower1Hr();
            if( peakPower1Hr > 0 ) {
                p.maxX = peakPower1Hr;
            }

            int maxPower = summary.getMaxPower();
            if( maxPower > 0 ) {
                p.maxY = maxPower;
            }

            rows.add(p);
        }
    }

    // The row of competitor 0 (the user) is moved to the top.
    private void moveSelfToFront() {
        int offset = 0;
        int pos = -1;
        for (MeterRow p : rows) {
            if (p.level == 0) {
                pos = offset;
                break;
            }
            offset++;
        }
        // Only the first row with level 0 moves; the others keep their sorted order, and with no
        // such row the list is unchanged.
        if( pos >= 0 ) {
            MeterRow s = rows.get(pos);
            rows.remove(pos);
            rows.add(0, s);
        }
    }

    private void sortByName() {
        Collections.sort(rows, this);
    }

    @Override
    public int compare(MeterRow lhs, MeterRow rhs) {
        // Null names compare as empty strings, so the collator never receives null.
        String name1 = lhs.unitName != null ? lhs.unitName : "";
        String name2 = rhs.unitName != null ? rhs.unitName : "";
        return collator.compare( name1, name2 );
    }
}
