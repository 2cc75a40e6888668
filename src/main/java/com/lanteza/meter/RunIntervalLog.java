/*
 * Loads a run's interval rows from the runInterval table into an array ordered by sequenceID; each
 * row holds configured targets and imported totals. A COUNT query sizes the array first. Any
 * exception while loading drops the log to zero capacity, so forRun returns null. setLimit trims
 * the visible count at a position limit, and a static item cache, created by init and emptied by
 * flush, serves instances by run ID.
 */
package com.lanteza.meter;

final class RunIntervalLog extends RunBase {

	private IntervalSample[] intervals;

	/**
	 * Number of intervals loaded; count may be lower after setLimit.
	 */
	private int capacity;

	private int count;

	private double limit;

	/**
	 * init must run before invalidate or getCached, which use it without a null check.
	 */
	private static ItemCache cache;

	private RunIntervalLog(final int runID) {
		super(runID);
		final int intervalCount = countIntervals(runID);

		if (intervalCount > 0) {
			this.count = intervalCount;
			this.capacity = this.count;

			SqlStatement stmt = null;

			try {
				final double limit = RunStore.getRunTimeEnd(runID);

				intervals = new IntervalSample[intervalCount];

				for (int i = 0; i < intervalCount; i++) {
					intervals[i] = new IntervalSample();
				}

				stmt = SqlStatement.getCached("SELECT intervalTypeID, timeOffset, runTimeDelta, distanceDelta, intervalNameID, intervalNameStr, origIntervalTypeID, importRunTime, importStoppedTime, importDistance, importAscent, importDescent, importCalories, importAvgSpeed, importMaxSpeed, importAvgHeartRate, importMaxHeartRate, importAvgCycleCadence, importMaxCycleCadence, importAvgPower, importAvgPowerBalance, importMaxPower, importAvgStepCadence, importMaxStepCadence, importSteps FROM runInterval WHERE runID=? ORDER BY sequenceID ASC");
				stmt.bindInt(runID);

				int index = 0;

				// Column reads are positional, so each getter must follow the order of the SELECT
				// list.
				while (stmt.step()) {
					final IntervalSample item = intervals[index++];

					item.typeCode = stmt.getByte();
					item.endTime = stmt.getFloat();
					item.configuredRunTime = stmt.getFloat();
					item.configuredDistance = stmt.getFloat();
					item.categoryCode = stmt.getByte();

					// An empty name is stored as null, the same as a missing one.
					String str = stmt.getString();
					if ((str != null) && (str.length() > 0)) {
						// nothing
					} else {
						str = null;
					}
					item.name = str;
					item.originalTypeCode = stmt.getByte();

					item.runTime = stmt.getFloat();
					item.stoppedTime = stmt.getFloat();
					item.distance = stmt.getFloat();
					item.ascent = stmt.getFloat();
					item.descent = stmt.getFloat();
					item.calories = stmt.getFloat();
					item.averageSpeed = stmt.getFloat();
					item.fastestSpeed = stmt.getFloat();
					item.avgHeartRate = stmt.getShort();
					item.maxHeartRate = stmt.getShort();
					item.avgCrankRpm = stmt.getShort();
					item.maxCrankRpm = stmt.getShort();
					item.avgPower = stmt.getShort();
					item.powerBalance = stmt.getShort();
					item.maxPower = stmt.getShort();
					item.avgStepsPerMinute = stmt.getShort();
					item.maxStepsPerMinute = stmt.getShort();
					item.steps = stmt.getInt();
				}

				stmt.resetAndDeactivate();

				// The limit is kept only if valid; count is not trimmed here, only in setLimit.
				if (AppUtils.isValidValue(limit)) {
					this.limit = limit;
				}
			} catch (final Exception ex) {
				if (stmt != null) {
					stmt.resetAndDeactivate();
				}

				this.count = 0;
				this.capacity = 0;
				this.intervals = null;
			}
		}
	}

	static void init() {
		AppLog.logMessage("RunIntervalLog init");
		cache = new ActivityRowFactory();
	}

	static void flush() {
		if (cache != null) {
			cache.clear();
		}
	}

	static void clearCache() {
		cache = null;
	}

	static RunIntervalLog forRun(final int runID) {
		RunIntervalLog log = new RunIntervalLog(runID);
		log = (log.getCapacity() == 0) ? null : log;

		return log;
	}

	static void invalidate(final int runID) {
		cache.remove(runID);
	}

	/**
	 * Returns 0 without querying for runs flagged not to load data, which makes forRun return
	 * null.
	 */
	private int countIntervals(final int runID) {
		int result = 0;

		if (!RunStore.isDontLoadRunData(runID)) {
			final SqlStatement stmt = SqlStatement.getCached("SELECT COUNT(*) FROM runInterval WHERE runID=?");

			stmt.bindInt(runID);
			stmt.step();

			result = stmt.getInt();

			stmt.resetAndDeactivate();
		}

		return result;
	}

	static RunIntervalLog getCached(final int activityID) {
		return (RunIntervalLog) cache.acquire(activityID);
	}

	int getCapacity() {
		return capacity;
	}

	int getCount7() {
		return count;
	}

	IntervalSample[] getIntervals() {
		return intervals;
	}

	/**
	 * Maps each interval's end time through the run's altitude series and stops at the first one
	 * past the limit. count keeps that crossing interval: with positions 20, 50, 80, 120 and limit
	 * 100, the loop breaks at i = 3 and count becomes 4. A break at i = 0 gives 0, no break leaves
	 * count at capacity, and a negative limit restores the full count.
	 */
	void setLimit(final double limit) {
		this.limit = limit;

		final AltitudeSeries6 altitudeSeries = AltitudeSeries6.create(runId);

		if (this.limit >= 0.0D) {
			int i = 0;

			for (; i < capacity; i++) {
				final double pos = altitudeSeries.countAtTime(intervals[i].endTime);

				if ((this.limit >= 0.0D) && (pos > this.limit)) {
					break;
				} else if (i >= capacity) {
					break;
				}
			}

			count = ((i > 0) && (i < capacity)) ? (i + 1) : i;
		} else {
			count = capacity;
		}
	}

}
