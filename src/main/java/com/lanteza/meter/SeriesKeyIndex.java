/*
 * Builds the sorted set of distinct integer keys found across a run's series: point scales from
 * the run data, times from the metrics, chart and data-store series, distances from the energy
 * series and startX from the measure series. Each value is rounded to the nearest integer and
 * deduplicated in a HashSet during construction; the set is then copied into an array, sorted
 * ascending and dropped. Afterwards the index is read only through getKeys, indexOfFirstAtLeast
 * and hasMultipleKeys.
 */
package com.lanteza.meter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

final class SeriesKeyIndex {
    private Set<Integer> uniqueKeys = new HashSet<Integer>();
    private final int[] sortedKeys;

    SeriesKeyIndex(int runKey) {
        RunDataSeries runData = RunDataSeries.create(runKey);
        int nRunData;
        // The point count is checked first because the do-while below would otherwise read index 0
        // of an empty array.
        if (runData != null && (nRunData = runData.getData().getPointCount()) > 0) {
            CoordinatePoint[] pathPoints = runData.getData().getPoints();
            int i = 0;
            do {
                addKey(pathPoints[i].scale);
            } while (++i < nRunData);
        }

        MetricsSeries metricsSeries = MetricsSeries.createNonEmpty(runKey);
        if (metricsSeries != null) {
            int nMetrics = metricsSeries.getMetrics().getPointCount();
            ElevationSample[] samples = metricsSeries.getMetrics().getPoints();
            for (int i = 0; i < nMetrics; i++) {
                addKey(samples[i].time);
            }
        }

        EnergySeries energySeries = EnergySeries.create(runKey);
        if (energySeries != null) {
            int nSeries = energySeries.getSeries().getSampleCount();
            RunSample[] samples = energySeries.getSeries().getSamples();
            for (int i = 0; i < nSeries; i++) {
                addKey(samples[i].distance);
            }
        }

        MeasureSeries measureSeries = MeasureSeries.forRun(runKey);
        if (measureSeries != null) {
            int nSource = measureSeries.getSource().getSampleCount();
            SampleRecord[] samples = measureSeries.getSource().getSamples();
            for (int i = 0; i < nSource; i++) {
                addKey(samples[i].startX);
            }
        }

        ChartSeriesBase chartSeries = ChartSeriesBase.create(runKey);
        if (chartSeries != null) {
            int nSeries = chartSeries.getSource().getCount5();
            AltitudeSample[] samples = chartSeries.getSource().getSamples();
            for (int i = 0; i < nSeries; i++) {
                addKey(samples[i].time);
            }
        }

        DataSeries dataSeries = DataSeries.createIfPresent(runKey);
        if (dataSeries != null) {
            int nSegments = dataSeries.getStore().getCount8();
            TemperatureReading[] samples = dataSeries.getStore().getSamples();
            for (int i = 0; i < nSegments; i++) {
                addKey(samples[i].time);
            }
        }

        this.sortedKeys = new int[this.uniqueKeys.size()];
        int i = 0;
        for (Integer key : this.uniqueKeys) {
            this.sortedKeys[i++] = key;
        }
        Arrays.sort(this.sortedKeys);
        this.uniqueKeys = null;
    }

    private void addKey(double scale) {
        // Math.round gives the nearest whole value with halves going up: 1.4, 1.6 and 2.5 become
        // 1, 2 and 3.
        int roundedKey = (int) Math.round(scale);
        this.uniqueKeys.add(roundedKey);
    }

    /**
     * Returns the internal array itself, so writing into it changes this index.
     */
    int[] getKeys() {
        return sortedKeys;
    }

    /**
     * Linear scan for the first key not below posn; with keys [1, 2, 5], posn 1.5 gives 1 and posn
     * 6 gives -1.
     */
    int indexOfFirstAtLeast(double posn) {
        int index = -1;
        int nKeys = sortedKeys != null ? sortedKeys.length : 0;
        for (int i = 0; i < nKeys; i++) {
            if (sortedKeys[i] >= posn) {
                index = i;
                break;
            }
        }
        return index;
    }

    boolean hasMultipleKeys() {
        return (this.sortedKeys != null && this.sortedKeys.length > 1);
    }
}
