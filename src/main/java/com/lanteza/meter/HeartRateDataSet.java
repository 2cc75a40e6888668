/*
 * Loads a run's stored heart-rate rows into an array of RunSample objects, derives each sample's
 * time, altitude and pause flag from per-run models, and keeps a time-weighted average, a minimum
 * and a maximum heart rate for a time window. Instances come from a static cache through get,
 * which needs init to have run first; create builds one directly and returns null when no samples
 * load. Loading runs loadModels, loadSamples, computeSamples and then clearModels, which drops the
 * models and recomputes the statistics; refresh repeats that sequence for newly arrived rows.
 * getCalories computes calories on demand and writes a running total and a rate into each sample.
 */
package com.lanteza.meter;

import java.util.Arrays;

final class HeartRateDataSet extends RunBase {
    /**
     * Shared by all instances; init builds it, flush empties it and reset drops it.
     */
    private static ItemCache cache;

    private ValueSource profile;
    private ElevationProfile settings;
    private AltitudeSeries6 smoother;
    /**
     * Slots 0 to capacity-1 hold loaded rows; refresh may allocate spare slots beyond capacity.
     */
    private RunSample[] samples;
    /**
     * Number of database rows loaded into samples.
     */
    private int capacity;
    private double weight;
    private Gender formula;
    private int gender;
    private double vo2Max;
    /**
     * Number of leading samples inside the current window, set by updateStats; computeCalories
     * only walks this many.
     */
    private int sampleCount;
    private int averageRate;
    /**
     * Set only by computeCalories, together with the calorie-rate range and startCalories.
     */
    private double totalCalories;
    private int maxRate;
    private boolean hasWeighted;
    private boolean hasRange;
    private double minCalorieRate;
    private int minRate;
    private double maxCalorieRate;
    /**
     * Upper bound on sample time for the statistics; a negative value means no limit.
     */
    private double windowLimit;
    private double startCalories;

    private HeartRateDataSet(int runId) {
        super(runId);
        int loaded;
        double seconds;
        RunStore.UserProfile userProfile;

        // A non-positive count leaves samples null and sampleCount 0, so create returns null.
        loaded = countSamples(runId);
        if (loaded <= 0) {
            return;
        }
        sampleCount = loaded;
        capacity = loaded;
        // If allocation fails the instance is left empty, so create returns null rather than a
        // partly built set.
        try {
            samples = new RunSample[loaded];
            for (int index = 0; index < loaded; index += 1) {
                samples[index] = new RunSample();
            }
        } catch (Exception error) {
            sampleCount = 0;
            capacity = 0;
            samples = null;
        }
        if (samples == null) {
            return;
        }
        // Read before loading so the window can be narrowed to the run end once the statistics
        // exist.
        seconds = RunStore.getRunTimeEnd(runId);
        userProfile = RunStore.getUserProfile(runId);
        weight = userProfile.getWeight();
        gender = userProfile.getAge();
        formula = userProfile.getSex();
        vo2Max = userProfile.getVo2Max();
        // Order matters: computeSamples needs the models from loadModels and the timeOffset values
        // that loadSamples puts in distance; clearModels then drops the models and calls
        // setWindow(-1), computing statistics over all samples.
        loadModels(0);
        loadSamples(0);
        computeSamples(0);
        clearModels();
        // Only a valid end time narrows the window; otherwise the statistics cover every loaded
        // sample.
        if (AppUtils.isValidValue(seconds)) {
            setWindow(seconds);
        }
    }

    /**
     * Uses cache without a null check, so init must have run.
     */
    static void remove(int runId) {
        cache.remove(runId);
    }
    /**
     * Returns 0 without querying when the run is flagged not to load data, which the constructor
     * treats as having no rows.
     */
    private int countSamples(int runId) {
        int total;
        if (RunStore.isDontLoadRunData(runId)) {
            return 0;
        }
        SqlStatement count = SqlStatement.getCached("SELECT COUNT(*) FROM heartRateData WHERE runID=?");
        count.bindInt(runId);
        count.step();
        total = count.getInt();
        count.resetAndDeactivate();
        return total;
    }
    /**
     * Cache lookup through acquire; needs init to have created the cache.
     */
    static HeartRateDataSet get(int runId) {
        return (HeartRateDataSet) cache.acquire(runId);
    }
    /**
     * Walks the samples in order until capacity or the first sample whose time exceeds
     * windowLimit, averaging heart rate weighted by the time since the previous sample. Each
     * interval is weighted by the rate at its end, so the first sample only feeds the range.
     * Example: times 0, 10 and 30 with rates 100, 120 and 150 give (120×10 + 150×20) / 30 = 140.
     */
    private void updateStats() {
        int index;
        RunSample previous;
        RunSample sample;
        double elapsed;
        double rateTime;
        double rateTimeSum;

        rateTime = 0d;
        rateTimeSum = 0d;
        hasWeighted = false;
        hasRange = false;
        for (index = 0; index < capacity && (windowLimit < 0 || samples[index].time <= windowLimit); index += 1) {
            sample = samples[index];
            previous = index > 0 ? samples[index - 1] : null;
            elapsed = previous != null ? sample.time - previous.time : 0;
            // lapIndex holds the heartRate column read by loadSamples.
            if (AppUtils.isValidValue(sample.lapIndex)) {
                // Zero or negative gaps, such as repeated timestamps, add no weight, so rateTime
                // is positive whenever hasWeighted is set.
                if (previous != null && elapsed > 0) {
                    rateTime += elapsed;
                    rateTimeSum += sample.lapIndex * elapsed;
                    hasWeighted = true;
                }
                if (hasRange) {
                    if (sample.lapIndex < minRate) {
                        minRate = sample.lapIndex;
                    } else if (sample.lapIndex > maxRate) {
                        maxRate = sample.lapIndex;
                    }
                } else {
                    minRate = sample.lapIndex;
                    maxRate = sample.lapIndex;
                    hasRange = true;
                }
            }
        }
        // index is the number of samples inside the window, at most capacity.
        sampleCount = Math.min(index, capacity);
        // Without any weighted interval, averageRate keeps its previous value.
        if (hasWeighted) {
            averageRate = (int) Math.round(rateTimeSum / rateTime);
        }
    }
    /**
     * Works only over the sampleCount windowed samples and reuses two sample fields as outputs:
     * speed becomes the cumulative calories up to that sample, and power becomes the rate from
     * burn scaled by 60. Returns null when hasCalories is false and 0 with fewer than two samples;
     * in both cases the stored totals are left untouched.
     */
    private Double computeCalories() {
        if (!hasCalories(runId)) {
            return null;
        }
        if (sampleCount < 2) {
            return 0d;
        }
        RunSample first = samples[0];
        // The first sample anchors the running total and the rate at zero.
        first.speed = 0;
        first.power = 0;
        RateMeter burn = new RateMeter(60d, 0d, 2, "runHeartRateDataCaloriesRateMeter");
        double total = 0;
        // These locals shadow the fields of the same name and hold the calorie-rate range, not
        // heart rate.
        double minRate = 0;
        double maxRate = 0;
        boolean hasRate = false;
        for (int index = 1; index < sampleCount; index += 1) {
            RunSample sample = samples[index];
            RunSample previous = samples[index - 1];
            // Samples with no valid heart rate carry the previous total forward, so the cumulative
            // curve stays flat across gaps.
            sample.speed = previous.speed;
            if (AppUtils.isValidValue(sample.lapIndex)) {
                double elapsed = sample.time - previous.time;
                // Each interval adds its length times the per-minute figure for the sample's heart
                // rate and the profile values loaded in the constructor.
                total += elapsed * EnergyTables.caloriesPerMinute(
                        weight,
                        gender,
                        formula,
                        vo2Max,
                        sample.lapIndex);
                sample.speed = (float) total;
            }

            sample.power = previous.power;
            double elapsed = sample.time - previous.time;
            // Intervals without a positive length are not fed to burn, and the sample keeps the
            // previous rate.
            if (elapsed > 0) {
                burn.add(elapsed, sample.speed - previous.speed);
                Double rate = burn.getInverseRate();
                if (rate != null) {
                    sample.power = (float) (rate * 60d);
                }
            }

            if (AppUtils.isValidValue(sample.power)) {
                if (hasRate) {
                    if (sample.power < minRate) {
                        minRate = sample.power;
                    } else if (sample.power > maxRate) {
                        maxRate = sample.power;
                    }
                } else {
                    minRate = sample.power;
                    maxRate = sample.power;
                    hasRate = true;
                }
            }
        }

        // startCalories is always 0 after a pass.
        startCalories = 0;
        totalCalories = total;
        minCalorieRate = minRate;
        maxCalorieRate = maxRate;
        return total;
    }
    /**
     * Memoises its answer in the run's cache entry through the heart-rate rank: -1 means not yet
     * decided, 1 means true and any other value false. Calories need the calories-from-heart-rate
     * setting, positive weight and age values in the profile, and at least one positive heart-rate
     * row. Without a cache entry the test is recomputed on every call.
     */
    static boolean hasCalories(int runId) {
        boolean hasValue;
        RunCache.RunCacheEntry workout;
        int rank;
        RunStore.UserProfile userProfile;

        hasValue = false;
        if (RunStore.isValidRunId(runId)) {
            workout = RunCache.getRun(runId);
            rank = workout != null ? workout.getHeartRateRank() : -1;
            if (rank == -1) {
                userProfile = RunStore.getUserProfile(runId);
                hasValue = AppUtils.caloriesFromHeartRate && userProfile.getWeight() > 0 && userProfile.getAge() > 0 && hasHeartRate(runId);
                if (workout != null) {
                    workout.setHeartRateRank(hasValue ? 1 : 0);
                }
            } else if (rank == 1) {
                hasValue = true;
            }
        }
        return hasValue;
    }
    /**
     * Must run before get or remove, which use cache without a null check.
     */
    static void init() {
        AppLog.logMessage("RunHeartRateData init");
        cache = new CacheFactory();
    }
    /**
     * Empties the cache but keeps it usable, unlike reset, which drops it so that get and remove
     * need another init.
     */
    static void flush() {
        if (cache != null) {
            cache.clear();
        }
    }
    static void reset() {
        cache = null;
    }
    /**
     * Uses the same memoising scheme as hasCalories, but stores the answer through the pace rank;
     * the result is true when at least one row has a heart rate above 0.
     */
    static boolean hasHeartRate(int runId) {
        boolean hasValue;
        RunCache.RunCacheEntry workout;
        int rank;
        SqlStatement count;
        int total;

        hasValue = false;
        if (RunStore.isValidRunId(runId)) {
            workout = RunCache.getRun(runId);
            rank = workout != null ? workout.getPaceRank() : -1;
            if (rank == -1) {
                count = SqlStatement.getCached("SELECT COUNT(*) FROM heartRateData WHERE heartRate > 0 AND runID=?");
                count.bindInt(runId);
                count.step();
                total = count.getInt();
                count.resetAndDeactivate();
                hasValue = total > 0;
                if (workout != null) {
                    workout.setPaceRank(hasValue ? 1 : 0);
                }
            } else if (rank == 1) {
                hasValue = true;
            }
        }
        return hasValue;
    }
    private void loadModels(int startIndex) {
        // Any of the three may be null; for each missing one, computeSamples falls back to time
        // equal to timeOffset, altitude 0 or no pause.
        profile = RunStore.dataList(runId);
        settings = ElevationProfile.create(runId);
        smoother = AltitudeSeries6.create(runId);
    }
    /**
     * For each sample from startIndex to capacity, converts the timeOffset kept in distance into a
     * time through smoother, clamping negatives to 0. It looks up altitude from profile and flags
     * the sample paused when settings reports a stop since the previous sample. speed and power
     * are reset to 0 before computeCalories rebuilds them.
     */
    private void computeSamples(int startIndex) {
        int index;
        RunSample current;
        RunSample previous;
        double time;

        for (index = startIndex; index < capacity; index += 1) {
            current = samples[index];
            // When startIndex is above 0, the pause test uses the sample before it, which was
            // loaded earlier.
            previous = index > 0 ? samples[index - 1] : null;
            if (smoother == null) {
                current.time = current.distance;
            } else {
                time = smoother.countAtTime(current.distance);
                if (time < 0) {
                    time = 0;
                }
                current.time = (float) time;
            }
            current.altitude = profile != null ? (float) profile.distanceOffsetAtTime(current.distance) : 0;
            if (previous != null) {
                current.paused = settings != null && settings.hasStopBetween(previous.distance, current.distance);
            } else {
                current.paused = false;
            }

            current.speed = 0;
            current.power = 0;
        }
    }
    /**
     * setWindow(-1) also recomputes the statistics over all capacity samples, so any earlier
     * window is lost and must be reapplied by the caller.
     */
    private void clearModels() {
        profile = null;
        settings = null;
        smoother = null;
        setWindow(-1);
    }
    /**
     * Reads rows with sequenceID at or above startIndex, ordered by timeOffset, into samples from
     * startIndex on; timeOffset goes into distance and heartRate into lapIndex. The backward fill
     * then covers the whole capacity range, not only the new rows.
     */
    private void loadSamples(int startIndex) {
        int index;
        SqlStatement read;
        RunSample sample;
        short lastRate;

        if (RunStore.isDontLoadRunData(runId)) {
            return;
        }
        read = SqlStatement.getCached("SELECT timeOffset, heartRate FROM heartRateData WHERE runID=? AND sequenceID >= ? ORDER BY timeOffset ASC");
        read.bindInt(runId);
        read.bindInt(startIndex);
        for (index = startIndex; read.step(); index += 1) {
            sample = samples[index];
            sample.distance = read.getFloat();
            sample.lapIndex = read.getShort();
        }
        read.resetAndDeactivate();

        // Fill gaps backwards with the next valid heart rate
        lastRate = 0;
        // Samples after the last valid reading take the starting value 0.
        for (index = capacity - 1; index >= 0; index -= 1) {
            sample = samples[index];
            if (AppUtils.isValidValue(sample.lapIndex)) {
                lastRate = sample.lapIndex;
            } else {
                sample.lapIndex = lastRate;
            }
        }
    }

    /**
     * Returns null when nothing loaded: the run has no rows, is flagged not to load data, or
     * allocation failed.
     */
    static HeartRateDataSet create(int runId) {
        HeartRateDataSet series = new HeartRateDataSet(runId);
        return series.getSampleCount() == 0 ? null : series;
    }

    double getStartCalories() {
        return startCalories;
    }

    double getMinCalorieRate() {
        return minCalorieRate;
    }

    int getMinRate() {
        return minRate;
    }

    int getCapacity() {
        return capacity;
    }
    /**
     * A negative value removes the limit; the statistics are recomputed immediately.
     */
    void setWindow(double fromTime) {
        windowLimit = fromTime;
        updateStats();
    }
    /**
     * Without new rows and outside a live running session, only the base class refreshes.
     * Otherwise the array grows to newCount plus 500 spare slots when it is full, and rows are
     * reloaded from two before the old capacity: with capacity 10 and 14 rows, samples 8 to 13 are
     * read again. A failed allocation empties the set and returns false.
     */
    @Override
    boolean refresh() {
        int startIndex;
        int currentCount;
        int nextCapacity;
        boolean ok;
        int newCount;
        boolean live;

        ok = true;
        newCount = countSamples(runId);
        live = isActiveRun(runId) && RunModel.getRunState() == RunState.Running;
        if (newCount <= capacity && !live) {
            super.refresh();
            return ok;
        }

        currentCount = samples.length;
        if (newCount > currentCount) {
            nextCapacity = newCount + 500;
            try {
                samples = Arrays.copyOf(samples, nextCapacity);
                for (int index = currentCount; index < nextCapacity; index += 1) {
                    samples[index] = new RunSample();
                }
                super.refresh();
            } catch (Exception error) {
                sampleCount = 0;
                capacity = 0;
                samples = null;
                ok = false;
            }
        } else {
            super.refresh();
        }
        if (samples == null) {
            return ok;
        }
        // capacity still holds the old count here and must be read before newCount replaces it
        // below.
        startIndex = capacity - 2;
        if (startIndex < 0) {
            startIndex = 0;
        }
        sampleCount = newCount;
        capacity = newCount;
        loadModels(startIndex);
        loadSamples(startIndex);
        computeSamples(startIndex);
        clearModels();
        return ok;
    }
    RunSample[] getSamples() {
        return samples;
    }
    int getAverageRate() {
        return averageRate;
    }
    /**
     * Returns null unless both hasCalories and hasHeartRate hold; otherwise it recomputes calories
     * over the current window and stores the totals as a side effect.
     */
    Double getCalories() {
        if (!hasCalories(runId)) {
            return null;
        }
        return hasHeartRate(runId) ? computeCalories() : null;
    }

    int getSampleCount() {
        return sampleCount;
    }

    boolean hasWeighted() {
        return hasWeighted;
    }

    boolean hasRange() {
        return hasRange;
    }

    double getTotalCalories() {
        return totalCalories;
    }

    double getMaxCalorieRate() {
        return maxCalorieRate;
    }

    int getMaxRate() {
        return maxRate;
    }
}
