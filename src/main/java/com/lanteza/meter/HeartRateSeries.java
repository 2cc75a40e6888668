/*
 * Chart series over a run's sample records plotting each record's startY on x against its heart
 * rate on y, with frame y from the source's wheel RPM extremes; the factory returns null when the
 * series has no points.
 */
package com.lanteza.meter;

final class HeartRateSeries extends MeasureSeries {

    private HeartRateSeries(int runId) {
        super(runId);
    }

    static HeartRateSeries create(int runId) {
        HeartRateSeries series = new HeartRateSeries(runId);
        return series.size2() == 0 ? null : series;
    }

    @Override
    boolean hasDataAtIndex(int index) {
        RevolutionStats source = getSource();
        SampleRecord sample = source.getSamples()[index];
        // True when the heart rate is not valid, the opposite of isValidAtIndex.
        return !AppUtils.isValidHeartRate(sample.heartRate);
    }

    @Override
    Frame bounds() {
        RevolutionStats source = getSource();
        // Width spans first to last startY, so at least one sample is needed.
        return Frame.of(source.getSamples()[0].startY, source.getMinWheelRPM(), source.getSamples()[source.getSampleCount() - 1].startY - source.getSamples()[0].startY, source.getMaxWheelRPM() - source.getMinWheelRPM() );
    }

    @Override
    FloatVector2 pointAtIndex(int index) {
        RevolutionStats source = getSource();
        SampleRecord sample = source.getSamples()[index];
        return FloatVector2.of(sample.startY, sample.heartRate);
    }

    @Override
    boolean isValidAtIndex(int index) {
        RevolutionStats source = getSource();
        SampleRecord sample = source.getSamples()[index];
        return AppUtils.isValidHeartRate(sample.heartRate);
    }
}
