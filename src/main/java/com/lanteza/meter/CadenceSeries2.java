/*
 * Adapts a run's measure-series samples into chart points of startX against heart rate, framed
 * horizontally by the first-to-last startX span and vertically by the minimum-to-maximum wheel
 * RPM. The factory returns null for a run whose series has no samples.
 */
package com.lanteza.meter;

final class CadenceSeries2 extends MeasureSeries {
    private CadenceSeries2(int runKey) {
        super(runKey);
    }

    static CadenceSeries2 createNonEmpty(int runKey) {
        CadenceSeries2 data = new CadenceSeries2(runKey);
        return (data.size2() == 0) ? null : data;
    }

    @Override
    boolean hasDataAtIndex(int index) {
        // True where the heart rate is invalid, the exact opposite of isValidAtIndex.
        return !AppUtils.isValidHeartRate(getSource().getSamples()[index].heartRate);
    }

    @Override
    Frame bounds() {
        RevolutionStats dataPoints = getSource();
        return Frame.of(dataPoints.getSamples()[0].startX, dataPoints.getMinWheelRPM(),
                dataPoints.getSamples()[dataPoints.getSampleCount() - 1].startX -
                    dataPoints.getSamples()[0].startX,
                dataPoints.getMaxWheelRPM() - dataPoints.getMinWheelRPM());
    }

    @Override
    FloatVector2 pointAtIndex(int index) {
        SampleRecord sample = getSource().getSamples()[index];
        return FloatVector2.of(sample.startX, sample.heartRate);
    }

    @Override
    boolean isValidAtIndex(int index) {
        return AppUtils.isValidHeartRate(getSource().getSamples()[index].heartRate);
    }
}
