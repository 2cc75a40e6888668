package com.lanteza.meter;

final class StepFlagSeries extends DataSeries
{
    //region Initialization

    private StepFlagSeries(int pathId)
    {
        super(pathId);
    }

    static StepFlagSeries create(int pathId)
    {
        StepFlagSeries series = new StepFlagSeries(pathId);

        if(series.getPointCount() == 0)
            series = null;

        return series;
    }

    //endregion



    //region Operations

    @Override
    boolean isMissing(int itemIndex)
    {
        return !AppUtils.isValidSample(getStore().getSamples()[itemIndex].value);
    }

    @Override
    Frame getBounds()
    {
        TemperatureSet seg = getStore();

        return Frame.fromDoubles(seg.getSamples()[0].position, seg.getMin(), seg.getSamples()[seg.getSampleCount() - 1].position -
                seg.getSamples()[0].position,  seg.getMax() - seg.getMin());
    }

    @Override
    FloatVector2 getPoint(int itemIndex)
    {
        RawSegment item = getStore().getSamples()[itemIndex];

        return FloatVector2.of(item.position, item.value);
    }

    @Override
    boolean isValid(int itemIndex)
    {
        return AppUtils.isValidSample(getStore().getSamples()[itemIndex].value);
    }

    //endregion
}
