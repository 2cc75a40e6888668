/*
 * Chart series that plots each sample's altitude against its adjustedAltitude on the x axis. A
 * sample is valid when its altitude holds a value, and hasDataAtIndex reports the reverse.
 */
package com.lanteza.meter;

final class PaceSeries extends ChartSeriesBase {

  private PaceSeries(int id) {
    super(id);

    // The source may be null here; when it is present, calories are computed once at construction,
    // before create checks size2.
    StepRunData data = getSource();
    if (data != null)
      data.computeCalories();
  }

  // Returns null when the series has no points.
  static PaceSeries create(int id) {
    PaceSeries series = new PaceSeries(id);
    return series.size2() != 0 ? series : null;
  }

  @Override boolean isValidAtIndex(int index){
    StepRunData data = getSource();
    return !AppUtils.isNoValue(data.getSamples()[index].altitude);
  }

  @Override Frame bounds() {
    StepRunData data = getSource();
    double left = data.getSamples()[0].adjustedAltitude;
    double top = data.getMinRate();
    // getCount5 serves as the sample count, so the width is last minus first adjustedAltitude;
    // e.g. 20 and 140 give left 20 and width 120.
    double width = data.getSamples()[data.getCount5() - 1].adjustedAltitude -
        data.getSamples()[0].adjustedAltitude;
    double height = data.getMaxRate() - data.getMinRate();

    return Frame.fromDoubles(left, top, width, height);
  }

  @Override FloatVector2 pointAtIndex(int index) {
    StepRunData data = getSource();
    AltitudeSample sample = data.getSamples()[index];

    return FloatVector2.of(sample.adjustedAltitude, sample.altitude);
  }

  @Override boolean hasDataAtIndex(int index) {
    StepRunData data = getSource();
    return AppUtils.isNoValue(data.getSamples()[index].altitude);
  }
}
