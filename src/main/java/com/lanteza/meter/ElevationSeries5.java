/*
 * Presents a run's altitude samples as a chart series, with time on the x axis and the long
 * altitude on the y axis. create returns null when the series has no points. The bounds use the
 * adjusted minimum and maximum altitudes rather than the plotted values.
 */
package com.lanteza.meter;

final class ElevationSeries5 extends MetricsSeries {
    private ElevationSeries5(int runId) {
        super(runId);
    }

    /**
     * A null return lets callers skip the chart for a run without altitude samples.
     */
    static ElevationSeries5 create(int runId) {
        ElevationSeries5 series = new ElevationSeries5(runId);
        if (series.size2() == 0)
            return null;
        return series;
    }

    @Override
    boolean hasDataAtIndex(int index) {
        // Returns false at every index, whatever the sample holds.
        return false;
    }

    @Override
    boolean isValidAtIndex(int index) {
        RunAltitude data = getMetrics();
        return AppUtils.isValidValue(data.getPoints()[index].longAltitude);
    }

    @Override
    FloatVector2 pointAtIndex(int index) {
        RunAltitude data = getMetrics();
        ElevationSample measurement = data.getPoints()[index];
        return FloatVector2.of(measurement.time, measurement.longAltitude);
    }

    @Override
    Frame bounds() {
        RunAltitude data = getMetrics();
        // For example, times 0 to 600 with adjusted altitudes 120 to 180 give a frame at (0, 120)
        // that is 600 wide and 60 tall. It needs at least one sample.
        return Frame.fromDoubles(data.getPoints()[0].time,
                                  data.getMinAdjAltitude(),
                                  data.getPoints()[data.getPointCount() - 1].time - data.getPoints()[0].time,
                                  data.getMaxAdjAltitude() - data.getMinAdjAltitude());
    }
}
