/*
 * Plots a run's samples as a chart series. Each point uses the sample's endX as x and its height
 * as y, with negative heights drawn at zero. isValidAtIndex and hasDataAtIndex split samples by
 * the sign of height. bounds spans the first to last endX and the source's adjusted-speed range.
 */
package com.lanteza.meter;

final class AltitudeSeries5 extends MeasureSeries {

    static AltitudeSeries5 load(int runID) {
        AltitudeSeries5 series = new AltitudeSeries5(runID);
        // An empty series yields null, so callers must check the result before use.
        return series.size2() != 0 ? series : null;
    }

    @Override
    Frame bounds() {
        RevolutionStats source = getSource();
        double minX = source.getSamples()[0].endX;
        double minY = source.getMinAdjustedSpeed();
        double maxX = source.getSamples()[source.getSampleCount() - 1].endX;
        double maxY = source.getMaxAdjustedSpeed();
        return Frame.fromDoubles(minX, minY, maxX - minX, maxY - minY);
    }

    @Override
    boolean isValidAtIndex(int index) {
        SampleRecord sample = getSource().getSamples()[index];
        return sample.height >= 0.0;
    }

    @Override
    boolean hasDataAtIndex(int index) {
        SampleRecord sample = getSource().getSamples()[index];
        return sample.height < 0.0;
    }

    @Override
    FloatVector2 pointAtIndex(final int index) {
        final double zeroY = 0.0;
        SampleRecord sample = getSource().getSamples()[index];
        double sampleX = sample.endX;
        double sampleY = sample.height;
        double y = sampleY < 0.0 ? zeroY : sampleY;
        return FloatVector2.fromDoubles(sampleX, y);
    }

    private AltitudeSeries5(int runID) {
        super(runID);
    }
}
