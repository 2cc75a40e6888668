/*
 * Holds a run's temperature readings and derives, for each reading, a position from the run's
 * altitude series, a distance offset and whether a stop lies before it. It also keeps a
 * time-weighted average and the min and max up to a position limit. Loading is a fixed sequence:
 * loadServices fetches the helper sources, loadSamples reads rows and back-fills invalid
 * temperatures, computeDerived uses the helpers, and resetServices drops them and recomputes stats
 * over every reading. refresh repeats that sequence from near the old end when more rows exist or
 * the run is recording, growing the array with spare room.
 */
package com.lanteza.meter;

import java.util.Arrays;

final class TemperatureSeries extends RunBase {

	private TemperatureReading[] samples;

	private ValueSource weatherSource;

	private ElevationProfile pointComparator;

	private AltitudeSeries6 unitConverter;

	private int capacity;

	private int count;

	private double avgTemp;

	private double minTemp;

	private double maxTemp;

	/**
	 * Position cutoff for computeStats; a negative value means no cutoff.
	 */
	private double limit;

	private boolean hasWeighted;

	private boolean hasValues;

	private static ItemCache cache;

	private TemperatureSeries(final int activityID) {
		super(activityID);
		final int sampleCount = countSamples(activityID);

		if (sampleCount > 0) {
			this.count = sampleCount;
			this.capacity = this.count;

			try {
				samples = new TemperatureReading[sampleCount];

				for (int i = 0; i < sampleCount; i++) {
					samples[i] = new TemperatureReading();
				}
			} catch (final Exception ex) {
				this.count = 0;
				this.capacity = 0;
				this.samples = null;
			}

			// Services must be loaded before samples are read and derived. resetServices calls
			// setLimit(-1), so stats first cover all readings before the run's own end limit is
			// applied.
			if (this.samples != null) {
				final double activityLimit = RunStore.getRunTimeEnd(activityID);
				int start = 0;
				loadServices(start);
				loadSamples(start);
				computeDerived(start);
				resetServices();

				if (AppUtils.isValidValue(activityLimit)) {
					setLimit(activityLimit);
				}
			}
		}
	}

	/**
	 * Scans readings until one's position exceeds a non-negative limit, so count ends at the
	 * number of readings kept. Each valid reading after the first with a positive gap adds
	 * temperature times gap: positions 0, 10, 30 with temperatures 20, 22, 25 give (220 + 500) /
	 * 30 = 24. The first reading counts toward min and max but not toward the average, and avgTemp
	 * is only written when some weight was added.
	 */
	private void computeStats() {
		int index = 0;
		double sum = 0.0D;
		double timeSum = 0.0D;
		hasValues = false;
		hasWeighted = false;

		for (; (index < capacity) && !((limit >= 0.0D) && (samples[index].elevation > limit)); index++) {
			final TemperatureReading current = samples[index];
			final TemperatureReading previous = (index > 0) ? samples[index - 1] : null;
			final double elapsed = (previous != null) ? (current.elevation - previous.elevation) : 0.0D;

			if (current != null && (AppUtils.isValidTemperature(current.temperature))) {
				if ((previous != null) && (elapsed > 0.0D)) {
					sum += (current.temperature * elapsed);
					timeSum += elapsed;
					hasWeighted = true;
				}

				if (hasValues) {
					if (current.temperature < minTemp) {
						minTemp = current.temperature;
					} else if (current.temperature > maxTemp) {
						maxTemp = current.temperature;
					}
				} else {
					hasValues = true;
					minTemp = current.temperature;
					maxTemp = current.temperature;
				}
			}
		}

		count = Math.min(index, capacity);
		if (hasWeighted) {
			avgTemp = (sum / timeSum);
		}
	}

	static void init() {
		AppLog.logMessage("RunTemperatureData init");
		cache = new BikeRowFactory();
	}

	static void flush() {
		if (cache != null) {
			cache.clear();
		}
	}

	static void clearCache() {
		cache = null;
	}

	/**
	 * Caches a three-state answer in the run cache entry: -1 means not yet checked, then 1 or 0
	 * after the query counts readings above -200. Without a cache entry, the query runs on every
	 * call.
	 */
	static boolean hasTemperature(final int runID) {
		boolean value = false;

		if (RunStore.isValidRunId(runID)) {
			final RunCache.RunCacheEntry run = RunCache.getRun(runID);
			int state = (run != null) ? run.getTimeRank() : -1;

			if (state == -1) {
				final SqlStatement stmt = SqlStatement.getCached("SELECT COUNT(*) FROM temperatureData WHERE temperature > ? AND runID=?");

				stmt.bindDouble(-200.0D);
				stmt.bindInt(runID);
				stmt.step();

				state = ((stmt.getInt() > 0) ? 1 : 0);
				stmt.resetAndDeactivate();

				if (run != null) {
					run.setTimeRank(state);
				}
			}

			value = (state == 1);
		}

		return value;
	}

	private void loadServices(final int start) {
		weatherSource = RunStore.dataList(runId);
		pointComparator = ElevationProfile.create(runId);
		this.unitConverter = AltitudeSeries6.create(runId);
	}

	private void computeDerived(final int start) {
		final int capacity = this.capacity;

		for (int i = start; i < capacity; i++) {
			final TemperatureReading current = samples[i];
			final TemperatureReading previous = (i > 0) ? (samples[i - 1]) : null;

			// Without an altitude series the time itself is used as the position; otherwise a
			// negative position is clamped to 0.
			if (unitConverter == null) {
				current.elevation = current.time;
			} else {
				double altitude = unitConverter.countAtTime(current.time);
				altitude = (altitude < 0.0D) ? 0.0D : altitude;
				current.elevation = (float) altitude;
			}

			current.distance = (float) ((weatherSource == null) ? 0.0D : weatherSource.distanceOffsetAtTime(current.time));
			// The first reading, and any reading when no profile is loaded, never has a stop
			// before it.
			current.stopBetween = ((previous == null) ? false : (pointComparator == null) ? false : pointComparator.hasStopBetween(previous.time, current.time));
		}
	}

	private void resetServices() {
		weatherSource = null;
		pointComparator = null;
		unitConverter = null;
		setLimit(-1.0);
	}

	/**
	 * Reads rows with sequenceID at or above start into the array from index start onward. It then
	 * walks the whole array backwards so each invalid temperature takes the next valid one, and
	 * trailing invalid readings keep -200.
	 */
	private void loadSamples(final int start) {
		if (RunStore.isDontLoadRunData(runId)) {
			return;
		}

		final SqlStatement stmt = SqlStatement.getCached("SELECT timeOffset, temperature FROM temperatureData WHERE runID=? AND sequenceID >= ? ORDER BY sequenceID ASC");
		int index = start;

		stmt.bindInt(runId);
		stmt.bindInt(start);

		while (stmt.step()) {
			final TemperatureReading item = samples[index++];

			item.time = stmt.getFloat();
			item.temperature = stmt.getFloat();
		}

		stmt.resetAndDeactivate();

		// fill invalid readings with the next valid one, walking backwards
		float lastKnown = -200.0F;

		for (int i = (capacity - 1); i >= 0; i--) {
			final TemperatureReading value = samples[i];

			if (AppUtils.isValidTemperature(value.temperature)) {
				lastKnown = value.temperature;
			} else {
				value.temperature = lastKnown;
			}
		}
	}

	static TemperatureSeries forRun(final int activityID) {
		TemperatureSeries data = new TemperatureSeries(activityID);
		data = (data.getCount8() == 0) ? null : data;

		return data;
	}

	static void invalidate(final int activityID) {
		cache.remove(activityID);
	}

	private int countSamples(final int activityID) {
		int result = 0;

		if (!RunStore.isDontLoadRunData(activityID)) {
			final SqlStatement stmt = SqlStatement.getCached("SELECT COUNT(*) FROM temperatureData WHERE runID=?");

			stmt.bindInt(activityID);
			stmt.step();

			result = stmt.getInt();
			stmt.resetAndDeactivate();
		}

		return result;
	}

	static TemperatureSeries getCached(final int activityID) {
		return (TemperatureSeries) cache.acquire(activityID);
	}

	int getCapacity() {
		return capacity;
	}

	int getCount8() {
		return count;
	}

	double getAverage() {
		return avgTemp;
	}

	double getMin() {
		return minTemp;
	}

	double getMax() {
		return maxTemp;
	}

	boolean hasValues() {
		return hasValues;
	}

	boolean isWeighted() {
		return hasWeighted;
	}

	void setLimit(final double limit) {
		this.limit = limit;

		computeStats();
	}

	TemperatureReading[] getSamples() {
		return samples;
	}

	@Override
	boolean refresh() {
		final int count = countSamples(runId);
		final boolean active = isActiveRun(runId);
		final boolean running = (active) ? (RunModel.getRunState() == RunState.Running) : false;
		boolean value = true;

		// Reloads only when more rows exist than are loaded, or when this is the active run and it
		// is recording.
		if ((count > capacity) || (running)) {
			final int capacity = samples.length;

			// Grows to 500 beyond the row count: for example, 130 rows with a 100-slot array gives
			// 630 slots, and the new slots are filled with empty readings.
			if (count > capacity) {
				final int count2 = count + 500;

				try {
					samples = Arrays.copyOf(samples, count2);

					for (int i = capacity; i < count2; i++) {
						samples[i] = new TemperatureReading();
					}

					super.refresh();
				} catch (final Exception ex) {
					// On failure the series is emptied and false is returned.
					this.count = 0;
					this.capacity = 0;
					samples = null;
					value = false;
				}
			} else {
				super.refresh();
			}

			if (samples != null) {
				// Restarts two readings before the old loaded count, so the last two previously
				// loaded readings are read again with the new ones; an old capacity of 100 gives
				// start 98.
				final int capacity2 = (this.capacity - 2);
				final int start = (capacity2 < 0) ? 0 : capacity2;

				// capacity becomes the row count, not the array length, so the spare slots stay
				// outside every loop.
				this.count = count;
				this.capacity = count;

				loadServices(start);
				loadSamples(start);
				computeDerived(start);
				resetServices();
			}
		} else {
			super.refresh();
		}

		return value;
	}

}
