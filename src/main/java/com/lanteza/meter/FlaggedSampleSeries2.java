/*
 * Chart series over a run's heart-rate data set that plots each sample's lapIndex against its
 * distance. A sample counts as valid when its lapIndex is not special, and hasDataAtIndex returns
 * exactly the opposite.
 */
package com.lanteza.meter;

final class FlaggedSampleSeries2 extends EnergySeries {

  private FlaggedSampleSeries2(int runId) {
    super(runId);
  }

  // Returns null when the series has no points.
  static FlaggedSampleSeries2 create(int runId) {
    // The constructor is private, so create is the only way to get an instance.
    FlaggedSampleSeries2 series = new FlaggedSampleSeries2(runId);
    return series.size2() != 0 ? series : null;
  }

  @Override boolean isValidAtIndex(int index) {
    HeartRateDataSet data = getSeries();
    RunSample[] samples = data.getSamples();

    return !AppUtils.isSpecial(samples[index].lapIndex);
  }

  @Override Frame bounds() {
    HeartRateDataSet data = getSeries();

    // X runs from the first sample's distance to the last one's, and Y runs from min rate to max
    // rate; e.g. distances 100 and 900 give left 100 and width 800.
    return Frame.of(data.getSamples()[0].distance, data.getMinRate(),
        data.getSamples()[data.getSampleCount() - 1].distance - data.getSamples()[0].distance,
        data.getMaxRate() - data.getMinRate());
  }

  @Override FloatVector2 pointAtIndex(int index) {
    HeartRateDataSet data = getSeries();
    RunSample sample = data.getSamples()[index];

    return FloatVector2.of(sample.distance, sample.lapIndex);
  }

  @Override boolean hasDataAtIndex(int index) {
    HeartRateDataSet data = getSeries();
    return AppUtils.isSpecial(data.getSamples()[index].lapIndex);
  }
}
