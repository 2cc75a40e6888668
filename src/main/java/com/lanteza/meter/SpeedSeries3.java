/*
 * Charts the altitude metrics as adjustedAltitude against longAltitude, framed by the
 * first-to-last adjustedAltitude span and the minimum-to-maximum adjusted altitude; validity comes
 * from isValidAltitude on longAltitude.
 */
package com.lanteza.meter;

final class SpeedSeries3 extends MetricsSeries {
    private SpeedSeries3(int runKey) {
        super(runKey);
    }

    /**
     * Returns null when the run has no altitude points.
     */
    static SpeedSeries3 createNonEmpty2(int runKey) {
        SpeedSeries3 data = new SpeedSeries3(runKey);
        return (data.size2() == 0) ? null : data;
    }

    @Override
    Frame bounds() {
        RunAltitude dataPoints = getMetrics();
        return Frame.fromDoubles(dataPoints.getPoints()[0].adjustedAltitude,dataPoints.getMinAdjAltitude(),
                dataPoints.getPoints()[dataPoints.getPointCount() - 1].adjustedAltitude -
                    dataPoints.getPoints()[0].adjustedAltitude,
                dataPoints.getMaxAdjAltitude() - dataPoints.getMinAdjAltitude());
    }

    @Override
    FloatVector2 pointAtIndex(int index) {
        ElevationSample pt = getMetrics().getPoints()[index];
        return FloatVector2.of(pt.adjustedAltitude,pt.longAltitude);
    }

    @Override
    boolean isValidAtIndex(int index) {
        return AppUtils.isValidAltitude(getMetrics().getPoints()[index].longAltitude);
    }

    @Override
    boolean hasDataAtIndex(int index) {
        // Always false, whatever the altitude value, unlike the validity check above.
        return false;
    }
}
