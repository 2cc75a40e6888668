/*
 * Measures a rate over a sliding window of (time, measure) samples kept in a fixed-size ring
 * buffer, with running sums of time, of measure, and of time times measure. add appends a sample,
 * then drops the oldest ones for as long as the rest still meets the time or measure threshold.
 * The window is therefore the newest samples that are just enough to qualify. getRate,
 * getInverseRate and getWeightedAverage read only the running sums and return null until a
 * threshold is met.
 */
package com.lanteza.meter;

final class RateMeter {

    private final String label;
    private final Bucket[] buckets;
    private final int capacity;
    private final double timeThreshold;
    private final double measureThreshold;
    private double totalTime;
    private double totalMeasure;
    private double totalProduct;
    private int count; // number of entries in queue
    private int tailIndex;
    private int headIndex;
    private TimePoint lastFullLogTime;

    RateMeter(double time, double measure, int countPerUnit, String label) {
        timeThreshold = time;
        measureThreshold = measure;
        // Capacity is time times countPerUnit, truncated: time 5.0 and countPerUnit 10 give 50
        // buckets, and a time of 0 or less gives 1000.
        capacity = (time > 0.0) ? (int) (time * countPerUnit) :
                1000;
        buckets = new Bucket[capacity];
        for (int i = 0; i < capacity; ++i) {
            buckets[i] = new Bucket();
        }
        this.label = label;
        lastFullLogTime = AppUtils.distantPast;
        reset();
    }

    private void addToBack(double time, double measure) {
        if (count == capacity) {
            // The negated value is the seconds since the last log, which starts at distantPast so
            // that the first full queue is logged.
            double secondsFromNow = -lastFullLogTime.
                    secondsFromNow();
            // log a full queue at most once a minute
            if (secondsFromNow >= 60.0) {
                AppLog.logFormatted(
                        "RateMeter addToBack",
                        "%s queue full, queueMaxCount=%d, timeThreshold=%.3f, measureThreshold=%.3f, totalTime=%.3f, totalMeasure=%.3f",
                        label, capacity, timeThreshold,
                        measureThreshold, totalTime,
                        totalMeasure);
                lastFullLogTime = TimePoint.now();
            }
            // The oldest sample is dropped so the new one has a slot and the totals stay in step
            // with the buffer.
            removeFromFront();
        }

        headIndex = nextIndex(headIndex);
        Bucket b = buckets[headIndex];
        b.setTime(time);
        b.setMeasure(measure);

        totalTime += time;
        totalMeasure += measure;
        totalProduct += (time * measure);
        ++count;
    }

    // totals as they would be without the oldest bucket
    private Snapshot buildSnapshot() {
        Snapshot s = new Snapshot();
        Bucket b = buckets[tailIndex];
        double t = totalTime - b.getTime();
        // Any time result below 0.001, including any negative one, becomes 0.
        if (t < 0.0) {
            if (t < 0.001) {
                t = 0.0;
            }
        } else if (t < 0.001) {
            t = 0.0;
        }
        s.setTime(t);

        double m = totalMeasure - b.getMeasure();
        // A negative measure is zeroed only within 0.001 of zero, so a truly negative total
        // survives, while a positive one below 0.001 becomes 0.
        if (m < 0.0) {
            if (m > -0.001) {
                m = 0.0;
            }
        } else if (m < 0.001) {
            m = 0.0;
        }
        s.setMeasure(m);

        // The product is zeroed whenever the time or the measure left is zero, not only when
        // nothing is left.
        s.setProduct((t > 0.0) && (m != 0.0) ? (totalProduct - (
                b.getTime() * b.getMeasure())) :
                0.0);
        return s;
    }

    private boolean hasEnoughData(double time, double measure) {
        // A threshold of 0 or less disables its test; with both disabled no data is ever enough,
        // and every getter returns null.
        return (timeThreshold > 0.0 && time >= timeThreshold) ||
                (measureThreshold > 0.0 && measure >= measureThreshold);
    }

    private int nextIndex(int index) {
        return (index == (capacity - 1)) ? 0 :
                (index + 1);
    }

    private int previousIndex(int i) {
        if (i == 0) {
            i = capacity;
        }
        return (i - 1);
    }

    private void removeFromFront() {
        if (count == 0) {
            AppLog.logFormatted(
                    "RateMeter removeFromFront",
                    "%s queue empty", label);
        } else {
            Snapshot s = buildSnapshot();
            totalTime = s.getTime();
            totalMeasure = s.getMeasure();
            totalProduct = s.getProduct();
            tailIndex = nextIndex(tailIndex);
            --count;
        }
    }

    void add(double time, double measure) {
        // The negated test turns away NaN times as well as zero and negative ones.
        if (!(time > 0.0)) return;

        addToBack(time, measure);
        // drop old entries while the rest still meets a threshold
        while (count > 0) {
            Snapshot s = buildSnapshot();
            if (!hasEnoughData(s.getTime(),
                    s.getMeasure())) {
                break;
            }
            removeFromFront();
        }
    }

    int getCount() {
        return count;
    }

    Double getRate() {
        return (hasEnoughData(totalTime, totalMeasure)) ?
                AppUtils.computeRatio(totalMeasure, totalTime) : null;
    }

    Double getInverseRate() {
        return (hasEnoughData(totalTime, totalMeasure)) ?
                AppUtils.inverseRate(totalMeasure, totalTime) : null;
    }

    Double getWeightedAverage() {
        // Time-weighted mean of measure: the sum of time times measure over the total time, or 0
        // when the total time is 0.
        return hasEnoughData(totalTime, totalMeasure) ? ((
                totalTime != 0.0) ? (totalProduct / totalTime) :
                0.0) : null;
    }

    void reset() {
        totalTime = 0.0;
        totalMeasure = 0.0;
        totalProduct = 0.0;
        count = 0;
        tailIndex = 0;
        // Head sits one slot behind tail, at capacity - 1, so the first addToBack writes slot 0.
        headIndex = previousIndex(0);
    }

    double getTotalTime() {
        return totalTime;
    }

    private static final class Bucket {

        private double time;
        private double measure;

        double getMeasure() {
            return measure;
        }

        double getTime() {
            return time;
        }

        void setMeasure(double measure) {
            this.measure = measure;
        }

        void setTime(double time) {
            this.time = time;
        }

    }

    private static final class Snapshot {

        private double time;
        private double measure;
        private double product;

        void setMeasure(double measure) {
            this.measure = measure;
        }

        void setTime(double time) {
            this.time = time;
        }

        void setProduct(double product) {
            this.product = product;
        }

        double getMeasure() {
            return measure;
        }

        double getTime() {
            return time;
        }

        double getProduct() {
            return product;
        }

    }

}
