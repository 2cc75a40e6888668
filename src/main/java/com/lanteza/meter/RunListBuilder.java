/*
 * Builds a list of summary rows, one per cached run that passes the filters, then sorts them by
 * collator on each row's summary activity name, merges adjacent rows and numbers what remains.
 * Several fields are stored as a value times the run's weight next to the weight itself. The
 * constructor fixes the step order, and assignIndexes runs last so the indexes follow the final
 * list.
 */
package com.lanteza.meter;

import java.util.Collections;

final class RunListBuilder extends MeterRowList {

	RunListBuilder() {
		this.loadRuns();
		this.sortRuns();
		this.mergeAdjacentRows();
		this.assignIndexes();
	}
	
	private void loadRuns() {
		int runId = RunModel.getRunId();
        // The run currently held by RunModel is left out unless its state is Review.
        boolean processing = (RunModel.getRunState() == RunState.Review);
        
        for (RunCache.RunCacheEntry cacheEntry : RunCache.getRuns()) {
        	int rowId = cacheEntry.getRunId();
        	 // Only entries whose getTemperature returns 0 become rows.
        	 if (cacheEntry.getTemperature() == 0) {
                 if ((rowId != runId) || processing) {
                     MeterRow row = new MeterRow();
                     row.sumZ = 1;
                     row.index = rowId;
                     row.code = cacheEntry.getAge();

                     Activity2 act = Activity2.getById(cacheEntry.getSexValue());
                     row.parent = act;
                     (row.previousLap = new FrequencyCounter<>()).increment(act.getActivityId());
                     
                     // child is the parent's summary activity, or the parent itself when it has
                     // none; each FrequencyCounter starts with a single count for its activity id.
                     act = act.getSummaryActivity();
                     if (act == null) {
                         act = row.parent;
                     }
                     row.child = act;
                     (row.nextLap = new FrequencyCounter<>()).increment(act.getActivityId());

                     double weight = cacheEntry.getWeight();
                     row.sumU = weight;

                     row.sumV = cacheEntry.getAscent();
                     row.sumW = cacheEntry.getDescent();

                     row.maxSpeed = cacheEntry.getDistance();
                     row.minSpeed = cacheEntry.getMaxSpeed();

                     row.sumZ2 = cacheEntry.getSteps();

                     row.sumA = cacheEntry.getAvgHeartRate();

                     double stepLength = cacheEntry.getStepLength();
                     // Step lengths below 1.0 are stored as 0.0, e.g. 0.8 becomes 0.0.
                     if (stepLength < 1.0) {
                         stepLength = 0.0;
                     }
                     row.sumB = stepLength;
 
                     int bikeId = cacheEntry.getBikeId();
                     // Each optional field below is assigned only when its value is positive, or
                     // valid for the route id, so missing values leave that field of the row
                     // untouched.
                     if (bikeId > 0) {
                         // Stored as value times weight with the weight beside it, e.g. bikeId 3
                         // and weight 2.5 give sumC 7.5 and sumD 2.5; the same pairing is used
                         // below for max cadence, max heart rate and 10-second power.
                         row.sumC = bikeId * weight;
                         row.sumD = weight;
                     }

                     int maxPower = cacheEntry.getPeakPower1Min();
                     if (maxPower > 0) {
                         row.maxE = maxPower;
                     }
                     
                     int activityId = cacheEntry.getActivityId();
                     if (activityId > 0) {
                         // Unlike the weighted pairs, the activity id is stored as is, not scaled
                         // by weight.
                         row.sumI = activityId;
                         row.sumK = weight;
                     }

                     int routeId = cacheEntry.getRouteId();
                     if (AppUtils.isValidValue(routeId)) {
                         row.maxJ = routeId;
                     }

                     int maxCadence = cacheEntry.getMaxCrankRpm();
                     if (maxCadence > 0) {
                         row.sumF = maxCadence * weight;
                         row.sumG = weight;
                     }

                     int shoesId = cacheEntry.getShoesId();
                     if (shoesId > 0) {
                         row.maxH = shoesId;
                     }

                     int maxHeartRate = cacheEntry.getMaxHeartRate();
                     if (maxHeartRate > 0) {
                         row.sumL = maxHeartRate * weight;
                         row.sumN = weight;
                     }

                     int intensityFactor = cacheEntry.getPeakPower5Min();
                     if (intensityFactor > 0) {
                         // The 5-minute value is raised to the fourth power before weighting, e.g.
                         // 200 with weight 1.0 gives 1.6e9.
                         row.sumM = Math.pow(intensityFactor, 4) * weight;
                         row.sumO = weight;
                     }

                     int maxPowerTenSec = cacheEntry.getMaxPowerTenSec();
                     if (maxPowerTenSec > 0) {
                         row.sumP = maxPowerTenSec * weight;
                         row.sumQ = weight;
                     }

                     int avgCadence = cacheEntry.getAvgCadence();
                     if (avgCadence > 0) {
                         row.maxR = avgCadence;
                     }

                     row.sumS = cacheEntry.getStoppedTime();

                     int maxStepsPerMinute = cacheEntry.getMaxStepsPerMinute();
                     if (maxStepsPerMinute > 0) {
                         row.maxT = maxStepsPerMinute;
                     }

                     int sex = cacheEntry.getSex();
                     if (sex > 0) {
                         row.maxU = sex;
                     }

                     int powerIntensity = cacheEntry.getPowerIntensity();
                     if (powerIntensity > 0) {
                         row.maxV = powerIntensity;
                     }

                     int powerOutput = cacheEntry.getPowerOutput();
                     if (powerOutput > 0) {
                         row.maxW = powerOutput;
                     }
 
                     int peakPower1Hr = cacheEntry.getPeakPower1Hr();
                     if (peakPower1Hr > 0) {
                         row.maxX = peakPower1Hr;
                     }
 
                     int maxPower2 = cacheEntry.getMaxPower();
                     if (maxPower2 > 0) {
                         row.maxY = maxPower2;
                     }
                     
                     // Rows whose summary activity is not in summaries are dropped after being
                     // filled.
                     if (row.child.isInSummaries()) {
                    	 rows.add(row);
                     }
                 }
             }
        }
	}

	private void sortRuns() {
		Collections.sort(this.rows, this);
	}
	
	@Override
	public int compare(MeterRow rowLeft, MeterRow rowRight) {
		// Rows with equal names keep their load order, since Collections.sort is stable.
		return collator.compare(
				rowLeft.child.getNameOrDefault(), 
				rowRight.child.getNameOrDefault());
	}
	
	/**
	 * Each row gets its own group, numbered 0, 1, 2 in list order, with subIndex 0; lastSection
	 * starts at -1 because it is incremented before use.
	 */
	private void assignIndexes() {
		int lastSection = -1;
		for (MeterRow row : this.rows) {
			lastSection++;
			row.groupIndex = lastSection;
			row.subIndex = 0;
		}
	}
}
