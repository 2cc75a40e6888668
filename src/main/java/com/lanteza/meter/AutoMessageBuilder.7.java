package com.lanteza.meter;

/**
 * Assembles the text blocks of an automatic message for one activity. Each block reads its value
 * from demo constants, the live run or a saved run, then fills in a localized format string chosen
 * by separator style. A block comes back null when there is no usable value or no format string.
 */
final class AutoMessageBuilder {
    private static RepeatingTimer listener;
    private boolean fromLiveSource;
    private int activityId;
    private boolean demoMode;
    private boolean asAverage;
    private boolean includeIntervals;

    // Builds the comma- or line-separated power block of an automatic message:
    // current, average, maximum, adjusted, peaks, and per-metric segment/summary values —
    // in demo mode, live mode, or from a saved run.
    private String buildPowerMessage(MetricType4 metric)
    {
        String field;

        // A missing grade is passed on as -1.0, so the segment and summary readers always get a
        // number, never null.
        Double grade = getGrade();

        double gradePreferred = (grade != null ? grade : -1.0);
        double distancePreferred = getTotalDistance();

        // -1 means no value. It survives when the source returns null, when no branch applies, or
        // for a metric this method does not handle, and the validity check below then drops the
        // block.
        int value1 = -1;
        switch(metric)
        {
            // Metrics outside the power family fall through here with value1 still -1, so the
            // method returns null for them.
            default:
                break;
            case Power:
            {
                // Current power has no saved-run branch. Outside demo mode it always takes the
                // latest live sample, whatever fromLiveSource says.
                if(demoMode)
                    value1 = 200;
                else
                {
                    PowerSample sample = RunModel.getLatestPower(true);
                    if(sample != null)
                        value1 = sample.value;
                }
                break;
            }
            case AveragePower:
            {
                // Every case checks demo mode first, so the fixed sample values win over both live
                // and saved data. In demo mode no data source is touched.
                if(demoMode)
                    value1 = 300;
                else if(fromLiveSource)
                {
                    Integer res = RunModel.getAvgPowerInt();
                    if(res != null)
                        value1 = res;
                }
                else
                {
                    // Only the one field this block needs is requested from the stored run. An
                    // unreadable or missing run leaves value1 at -1.
                    OptionSet set = OptionSet.of(RunField.AvgPower);
                    RunRecord run = RunRecord.loadRun(activityId, set);
                    if(run != null)
                        value1 = run.getAvgPower();
                }
                break;
            }
            case MaximumPower:
            {
                if(demoMode)
                    value1 = 400;
                else if(fromLiveSource)
                {
                    Integer res = RunModel.getMaxPower();
                    if(res != null)
                        value1 = res;
                }
                else
                {
                    OptionSet set = OptionSet.of(RunField.MaxPower);
                    RunRecord run = RunRecord.loadRun(activityId, set);
                    if(run != null)
                        value1 = run.getMaxPower();
                }
                break;
            }
            case AdjustedPower:
            {
                if(demoMode)
                    value1 = 360;
                else if(fromLiveSource)
                {
                    Integer res = RunModel.getAdjustedPower();
                    if(res != null)
                        value1 = res;
                }
                else
                {
                    OptionSet set = OptionSet.of(RunField.AdjustedPower);
                    RunRecord run = RunRecord.loadRun(activityId, set);
                    if(run != null)
                        value1 = run.getAdjustedPower();
                }
                break;
            }
            // The peak cases pass their own metric to the shared live lookup, so each duration's
            // case must name the matching constant. Copying a case without updating it would
            // report the wrong duration.
            case PeakPower1Hr:
            {
                if(demoMode)
                    value1 = 200;
                else if(fromLiveSource)
                {
                    Integer res = RunModel.getPeakPowerValue(MetricType4.PeakPower1Hr);
                    if(res != null)
                        value1 = res;
                }
                else
                {
                    OptionSet set = OptionSet.of(RunField.PeakPower1Hr);
                    RunRecord run = RunRecord.loadRun(activityId, set);
                    if(run != null)
                        value1 = run.getPeakPower1Hr();
                }
                break;
            }
            case PeakPower20Min:
            {
                if(demoMode)
                    value1 = 300;
                else if(fromLiveSource)
                {
                    Integer res = RunModel.getPeakPowerValue(MetricType4.PeakPower20Min);
                    if(res != null)
                        value1 = res;
                }
                else
                {
                    OptionSet set = OptionSet.of(RunField.PeakPower20Min);
                    RunRecord run = RunRecord.loadRun(activityId, set);
                    if(run != null)
                        value1 = run.getPeakPower20Min();
                }
                break;
            }
            case PeakPower10Min:
            {
                if(demoMode)
                    value1 = 350;
                else if(fromLiveSource)
                {
                    Integer res = RunModel.getPeakPowerValue(MetricType4.PeakPower10Min);
                    if(res != null)
                        value1 = res;
                }
                else
                {
                    OptionSet set = OptionSet.of(RunField.PeakPower10Min);
                    RunRecord run = RunRecord.loadRun(activityId, set);
                    if(run != null)
                        value1 = run.getPeakPower10Min();
                }
                break;
            }
            case PeakPower5Min:
            {
                if(demoMode)
                    value1 = 400;
                else if(fromLiveSource)
                {
                    Integer res = RunModel.getPeakPowerValue(MetricType4.PeakPower5Min);
                    if(res != null)
                        value1 = res;
                }
                else
                {
                    OptionSet set = OptionSet.of(RunField.PeakPower5Min);
                    RunRecord run = RunRecord.loadRun(activityId, set);
                    if(run != null)
                        value1 = run.getPeakPower5Min();
                }
                break;
            }
            case PeakPower1Min:
            {
                if(demoMode)
                    value1 = 500;
                else if(fromLiveSource)
                {
                    Integer res = RunModel.getPeakPowerValue(MetricType4.PeakPower1Min);
                    if(res != null)
                        value1 = res;
                }
                else
                {
                    OptionSet set = OptionSet.of(RunField.PeakPower1Min);
                    RunRecord run = RunRecord.loadRun(activityId, set);
                    if(run != null)
                        value1 = run.getPeakPower1Min();
                }
                break;
            }
            case PeakPower20Sec:
            {
                if(demoMode)
                    value1 = 600;
                else if(fromLiveSource)
                {
                    Integer res = RunModel.getPeakPowerValue(MetricType4.PeakPower20Sec);
                    if(res != null)
                        value1 = res;
                }
                else
                {
                    OptionSet set = OptionSet.of(RunField.PeakPower20Sec);
                    RunRecord run = RunRecord.loadRun(activityId, set);
                    if(run != null)
                        value1 = run.getPeakPower20Sec();
                }
                break;
            }
            // The rolling averages have no saved-run branch. When the message is built from a
            // saved run outside demo mode, value1 stays -1 and no block is produced for these
            // metrics.
            case AveragePower1Hr:
            {
                if(demoMode)
                    value1 = 200;
                else if(fromLiveSource)
                {
                    Integer res = RunModel.getAveragePower(MetricType4.AveragePower1Hr);
                    if(res != null)
                        value1 = res;
                }
                break;
            }
            case AveragePower20Min:
            {
                if(demoMode)
                    value1 = 300;
                else if(fromLiveSource)
                {
                    Integer res = RunModel.getAveragePower(MetricType4.AveragePower20Min);
                    if(res != null)
                        value1 = res;
                }
                break;
            }
            case AveragePower10Min:
            {
                if(demoMode)
                    value1 = 350;
                else if(fromLiveSource)
                {
                    Integer res = RunModel.getAveragePower(MetricType4.AveragePower10Min);
                    if(res != null)
                        value1 = res;
                }
                break;
            }
            case AveragePower5Min:
            {
                if(demoMode)
                    value1 = 400;
                else if(fromLiveSource)
                {
                    Integer res = RunModel.getAveragePower(MetricType4.AveragePower5Min);
                    if(res != null)
                        value1 = res;
                }
                break;
            }
            case AveragePower1Min:
            {
                if(demoMode)
                    value1 = 500;
                else if(fromLiveSource)
                {
                    Integer res = RunModel.getAveragePower(MetricType4.AveragePower1Min);
                    if(res != null)
                        value1 = res;
                }
                break;
            }
            case AveragePower20Sec:
            {
                if(demoMode)
                    value1 = 600;
                else if(fromLiveSource)
                {
                    Integer res = RunModel.getAveragePower(MetricType4.AveragePower20Sec);
                    if(res != null)
                        value1 = res;
                }
                break;
            }
            case AveragePower3Sec:
            {
                if(demoMode)
                    value1 = 600;
                else if(fromLiveSource)
                {
                    Integer res = RunModel.getAveragePower(MetricType4.AveragePower3Sec);
                    if(res != null)
                        value1 = res;
                }
                break;
            }
            // The segment cases have no live branch. They always read from the record for
            // activityId, with the grade and total distance used as selectors, and asAverage
            // passed through.
            case CurrentSegmentAveragePower:
            case PreviousSegmentAveragePower:
            case TrailingSegmentAveragePower:
            {

                if(demoMode)
                    value1 = 300;
                else
                {
                    // The key depends on which of current, previous or trailing was requested, so
                    // one lookup serves all three cases.
                    field = AppUtils.segmentKeyFor(metric);

                    Integer res = RunRecord.readSegmentMaxPower(activityId, field, gradePreferred, distancePreferred, asAverage);
                    if(res != null)
                        value1 = res;
                }
                break;
            }
            // The interval cases read summary data instead of segment data and pass
            // includeIntervals instead of asAverage.
            case CurrentIntervalAveragePower:
            case PreviousIntervalAveragePower:
            {
                if(demoMode)
                    value1 = 300;
                else
                {
                    // As with segments, the summary key encodes current or previous, so both cases
                    // share this block.
                    field = AppUtils.summaryKeyFor(metric);

                    Integer res = RunRecord.readSummarySteps3(activityId, field, gradePreferred, distancePreferred, includeIntervals);
                    if(res != null)
                        value1 = res;
                }
                break;
            }
            case CurrentSegmentMaximumPower:
            case PreviousSegmentMaximumPower:
            case TrailingSegmentMaximumPower:
            {
                if(demoMode)
                    value1 = 400;
                else
                {
                    field = AppUtils.segmentKeyFor(metric);

                    Integer res = RunRecord.readSegmentMaxPower2(activityId, field, gradePreferred, distancePreferred, asAverage);
                    if(res != null)
                        value1 = res;
                }
                break;
            }
            case CurrentIntervalMaximumPower:
            case PreviousIntervalMaximumPower:
            {
                if(demoMode)
                    value1 = 400;
                else
                {
                    field = AppUtils.summaryKeyFor(metric);

                    Integer res = RunRecord.readSummaryMaxCrankRpm(activityId, field, gradePreferred, distancePreferred, includeIntervals);
                    if(res != null)
                        value1 = res;
                }
                break;
            }
            case CurrentSegmentAdjustedPower:
            case PreviousSegmentAdjustedPower:
            case TrailingSegmentAdjustedPower:
            {
                if(demoMode)
                    value1 = 360;
                else
                {
                    field = AppUtils.segmentKeyFor(metric);

                    Integer res = RunRecord.readSegmentRunTime(activityId, field, gradePreferred, distancePreferred, asAverage);
                    if(res != null)
                        value1 = res;
                }
                break;
            }
            case CurrentIntervalAdjustedPower:
            case PreviousIntervalAdjustedPower:
            {
                if(demoMode)
                    value1 = 360;
                else
                {
                    field = AppUtils.summaryKeyFor(metric);

                    Integer res = RunRecord.readSummaryThresholdPower(activityId, field, gradePreferred, distancePreferred, includeIntervals);
                    if(res != null)
                        value1 = res;
                }
                break;
            }
        }

        String result = null;
        // From here on only the metric picks the format string. The value itself is the same for
        // all cases: the value1 found above, formatted by AppUtils.formatValue.
        if(AppUtils.isValidValue(value1))
        {
            // This second switch must list the same metrics as the first. A metric added to the
            // first switch alone gets a value but no format string, and the result stays null.
            switch(metric)
            {
                default:
                    break;
                // Each case picks the line-separated or comma-separated format resource. A
                // resource that is not found gives null, and the block is left out rather than
                // passed an unknown format.
                case Power:
                {
                    String fmt;
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepPowerFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepPowerFmt");

                    if(fmt != null)
                        result = AppUtils.format(fmt, AppUtils.formatValue(value1, true));
                    break;
                }
                case AveragePower:
                {
                    String fmt;
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepAveragePowerFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepAveragePowerFmt");

                    if(fmt != null)
                        result = AppUtils.format(fmt, AppUtils.formatValue(value1, true));
                    break;
                }
                case MaximumPower:
                {
                    String fmt;
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepMaximumPowerFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepMaximumPowerFmt");

                    if(fmt != null)
                        result = AppUtils.format(fmt, AppUtils.formatValue(value1, true));
                    break;
                }
                case AdjustedPower:
                {
                    String fmt;
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepAdjustedPowerFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepAdjustedPowerFmt");

                    if(fmt != null)
                        result = AppUtils.format(fmt, AppUtils.formatValue(value1, true));
                    break;
                }
                case PeakPower1Hr:
                {
                    String fmt;
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepPeakPower1HrFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepPeakPower1HrFmt");

                    if(fmt != null)
                        result = AppUtils.format(fmt, AppUtils.formatValue(value1, true));
                    break;
                }
                case PeakPower20Min:
                {
                    String fmt;
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepPeakPower20MinFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepPeakPower20MinFmt");

                    if(fmt != null)
                        result = AppUtils.format(fmt, AppUtils.formatValue(value1, true));
                    break;
                }
                case PeakPower10Min:
                {
                    String fmt;
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepPeakPower10MinFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepPeakPower10MinFmt");

                    if(fmt != null)
                        result = AppUtils.format(fmt, AppUtils.formatValue(value1, true));
                    break;
                }
                case PeakPower5Min:
                {
                    String fmt;
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepPeakPower5MinFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepPeakPower5MinFmt");

                    if(fmt != null)
                        result = AppUtils.format(fmt, AppUtils.formatValue(value1, true));
                    break;
                }
                case PeakPower1Min:
                {
                    String fmt;
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepPeakPower1MinFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepPeakPower1MinFmt");

                    if(fmt != null)
                        result = AppUtils.format(fmt, AppUtils.formatValue(value1, true));
                    break;
                }
                case PeakPower20Sec:
                {
                    String fmt;
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepPeakPower20SecFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepPeakPower20SecFmt");

                    if(fmt != null)
                        result = AppUtils.format(fmt, AppUtils.formatValue(value1, true));
                    break;
                }
                case AveragePower1Hr:
                {
                    String fmt;
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepAveragePower1HrFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepAveragePower1HrFmt");

                    if(fmt != null)
                        result = AppUtils.format(fmt, AppUtils.formatValue(value1, true));
                    break;
                }
                case AveragePower20Min:
                {
                    String fmt;
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepAveragePower20MinFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepAveragePower20MinFmt");

                    if(fmt != null)
                        result = AppUtils.format(fmt, AppUtils.formatValue(value1, true));
                    break;
                }
                case AveragePower10Min:
                {
                    String fmt;
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepAveragePower10MinFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepAveragePower10MinFmt");

                    if(fmt != null)
                        result = AppUtils.format(fmt, AppUtils.formatValue(value1, true));
                    break;
                }
                case AveragePower5Min:
                {
                    String fmt;
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepAveragePower5MinFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepAveragePower5MinFmt");

                    if(fmt != null)
                        result = AppUtils.format(fmt, AppUtils.formatValue(value1, true));
                    break;
                }
                case AveragePower1Min:
                {
                    String fmt;
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepAveragePower1MinFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepAveragePower1MinFmt");

                    if(fmt != null)
                        result = AppUtils.format(fmt, AppUtils.formatValue(value1, true));
                    break;
                }
                case AveragePower20Sec:
                {
                    String fmt;
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepAveragePower20SecFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepAveragePower20SecFmt");

                    if(fmt != null)
                        result = AppUtils.format(fmt, AppUtils.formatValue(value1, true));
                    break;
                }
                case AveragePower3Sec:
                {
                    String fmt;
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepAveragePower3SecFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepAveragePower3SecFmt");

                    if(fmt != null)
                        result = AppUtils.format(fmt, AppUtils.formatValue(value1, true));
                    break;
                }
                // The segment metrics use resources named "Split". A renamed resource key must
                // keep this spelling or the lookup returns nothing.
                case CurrentSegmentAveragePower:
                {
                    String fmt;
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepCurrentSplitAveragePowerFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepCurrentSplitAveragePowerFmt");

                    if(fmt != null)
                        result = AppUtils.format(fmt, AppUtils.formatValue(value1, true));
                    break;
                }
                case PreviousSegmentAveragePower:
                {
                    String fmt;
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepPreviousSplitAveragePowerFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepPreviousSplitAveragePowerFmt");

                    if(fmt != null)
                        result = AppUtils.format(fmt, AppUtils.formatValue(value1, true));
                    break;
                }
                case TrailingSegmentAveragePower:
                {
                    String fmt;
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepTrailingSplitAveragePowerFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepTrailingSplitAveragePowerFmt");

                    if(fmt != null)
                        result = AppUtils.format(fmt, AppUtils.formatValue(value1, true));
                    break;
                }
                // The interval cases differ from the segment ones only in the resource key. The
                // value was read from summary data above.
                case CurrentIntervalAveragePower:
                {
                    String fmt;
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepCurrentIntervalAveragePowerFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepCurrentIntervalAveragePowerFmt");

                    if(fmt != null)
                        result = AppUtils.format(fmt, AppUtils.formatValue(value1, true));
                    break;
                }
                case PreviousIntervalAveragePower:
                {
                    String fmt;
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepPreviousIntervalAveragePowerFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepPreviousIntervalAveragePowerFmt");

                    if(fmt != null)
                        result = AppUtils.format(fmt, AppUtils.formatValue(value1, true));
                    break;
                }
                case CurrentSegmentMaximumPower:
                {
                    String fmt;
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepCurrentSplitMaximumPowerFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepCurrentSplitMaximumPowerFmt");

                    if(fmt != null)
                        result = AppUtils.format(fmt, AppUtils.formatValue(value1, true));
                    break;
                }
                case PreviousSegmentMaximumPower:
                {
                    String fmt;
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepPreviousSplitMaximumPowerFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepPreviousSplitMaximumPowerFmt");

                    if(fmt != null)
                        result = AppUtils.format(fmt, AppUtils.formatValue(value1, true));
                    break;
                }
                case TrailingSegmentMaximumPower:
                {
                    String fmt;
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepTrailingSplitMaximumPowerFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepTrailingSplitMaximumPowerFmt");

                    if(fmt != null)
                        result = AppUtils.format(fmt, AppUtils.formatValue(value1, true));
                    break;
                }
                case CurrentIntervalMaximumPower:
                {
                    String fmt;
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepCurrentIntervalMaximumPowerFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepCurrentIntervalMaximumPowerFmt");

                    if(fmt != null)
                        result = AppUtils.format(fmt, AppUtils.formatValue(value1, true));
                    break;
                }
                case PreviousIntervalMaximumPower:
                {
                    String fmt;
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepPreviousIntervalMaximumPowerFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepPreviousIntervalMaximumPowerFmt");

                    if(fmt != null)
                        result = AppUtils.format(fmt, AppUtils.formatValue(value1, true));
                    break;
                }
                case CurrentSegmentAdjustedPower:
                {
                    String fmt;
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepCurrentSplitAdjustedPowerFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepCurrentSplitAdjustedPowerFmt");

                    if(fmt != null)
                        result = AppUtils.format(fmt, AppUtils.formatValue(value1, true));
                    break;
                }
                case PreviousSegmentAdjustedPower:
                {
                    String fmt;
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepPreviousSplitAdjustedPowerFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepPreviousSplitAdjustedPowerFmt");

                    if(fmt != null)
                        result = AppUtils.format(fmt, AppUtils.formatValue(value1, true));
                    break;
                }
                case TrailingSegmentAdjustedPower:
                {
                    String fmt;
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepTrailingSplitAdjustedPowerFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepTrailingSplitAdjustedPowerFmt");

                    if(fmt != null)
                        result = AppUtils.format(fmt, AppUtils.formatValue(value1, true));
                    break;
                }
                case CurrentIntervalAdjustedPower:
                {
                    String fmt;
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepCurrentIntervalAdjustedPowerFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepCurrentIntervalAdjustedPowerFmt");

                    if(fmt != null)
                        result = AppUtils.format(fmt, AppUtils.formatValue(value1, true));
                    break;
                }
                case PreviousIntervalAdjustedPower:
                {
                    String fmt;
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepPreviousIntervalAdjustedPowerFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepPreviousIntervalAdjustedPowerFmt");

                    if(fmt != null)
                        result = AppUtils.format(fmt, AppUtils.formatValue(value1, true));
                    break;
                }
            }
        }

        return result;
    }

    // Builds the comma- or line-separated bike block (name of the bike used during the run).
    private String buildBikeMessage()
    {
        // -2 stays in place when no run record can be loaded. The positive-id check below then
        // rejects it, so the bike block is omitted.
        int value = -2;

        // In demo mode the currently selected bike, or the default, stands in for a recorded one,
        // so the demo message still names a real bike.
        if(demoMode)
            value = Bike.getSelectedIdOrDefault();
        else if(fromLiveSource)
        {
            // Live messages look up the run that is recording now by its own run id, not
            // activityId, which refers to the saved run used in the other branch.
            int runId = RunModel.getRunId();

            OptionSet set = OptionSet.of(RunField.BikeID);
            RunRecord run = RunRecord.loadRun(runId, set);
            if(run != null)
                value = run.getBikeId();
        }
        else
        {
            OptionSet set = OptionSet.of(RunField.BikeID);
            RunRecord run = RunRecord.loadRun(activityId, set);
            if(run != null)
                value = run.getBikeId();
        }

        String result = null;
        // Only positive ids are looked up. A bike id that no longer matches a stored bike also
        // gives no block, through the null check below.
        if(Bike.isPositiveId(value))
        {
            Bike b = Bike.getBikeById(value);
            if(b != null)
            {
                String fmt;
                if(isLineSeparated())
                    fmt = AppUtils.localize("AutoMessageLineSepBikeFmt");
                else
                    fmt = AppUtils.localize("AutoMessageCommaSepBikeFmt");

                // The bike's name is the only argument given to the format.
                result = AppUtils.format(fmt, b.getName());
            }
        }

        return result;
    }

    // Builds the comma- or line-separated power variability block: whole-run value,
    // the same metric applied to the segment/interval of the message's split, or
    // demo data when demo mode is on.
    private String buildVariabilityMessage(MetricType4 metric)
    {
        String field;

        // -1.0 means no value. A null from any reader leaves it in place, and the validity check
        // below then drops the block.
        double value1 = -1.0;

        Double grade = getGrade();

        // As in the power block, a missing grade becomes -1.0 before it is passed to the segment
        // and summary readers.
        double gradePreferred = (grade != null ? grade : -1.0);
        double distancePreferred = getTotalDistance();

        switch(metric)
        {
            default:
                break;
            case PowerVariability:
            {
                // Demo mode gives the same sample ratio, 1.276, for the whole run and for every
                // segment and interval, so all variability lines look alike in a demo message.
                if(demoMode)
                    value1 = 1.276;
                else if(fromLiveSource)
                {
                    // The live whole-run value comes from the live model, while the saved-run
                    // value comes from the stored PowerVariability field. Both go through the same
                    // validity check and formatter.
                    Double res = RunModel.getPowerBalance();
                    if(res != null)
                        value1 = res;
                }
                else
                {
                    OptionSet set = OptionSet.of(RunField.PowerVariability);
                    RunRecord run = RunRecord.loadRun(activityId, set);
                    if(run != null)
                        value1 = run.getPowerVariability();
                }
                break;
            }
            // The interval variants have no live branch. They always read summary data for
            // activityId, with includeIntervals passed through.
            case CurrentIntervalPowerVariability:
            case PreviousIntervalPowerVariability:
            {
                if(demoMode)
                    value1 = 1.276;
                else
                {
                    field = AppUtils.summaryKeyFor(metric);

                    Double res = RunRecord.readSummaryPeakPower1Hr(activityId, field, gradePreferred, distancePreferred, includeIntervals);
                    if(res != null)
                        value1 = res;
                }
                break;
            }
            // The segment variants likewise always read segment data for activityId, with
            // asAverage passed through.
            case CurrentSegmentPowerVariability:
            case PreviousSegmentPowerVariability:
            case TrailingSegmentPowerVariability:
            {
                if(demoMode)
                    value1 = 1.276;
                else
                {
                    field = AppUtils.segmentKeyFor(metric);

                    Double res = RunRecord.readSegmentPeakPower10Min2(activityId, field, gradePreferred, distancePreferred, asAverage);
                    if(res != null)
                        value1 = res;
                }
                break;
            }
        }

        String result = null;
        // Validity is checked with the double check, not the integer one, because the ratio is
        // fractional.
        if(AppUtils.isValidValue(value1))
        {
            // fmt starts as null so that a metric with no case below leaves it null, and the null
            // check after the switch then returns no block.
            String fmt = null;

            switch(metric)
            {
                default:
                    break;
                case PowerVariability:
                {
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepPowerVariabilityFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepPowerVariabilityFmt");
                    break;
                }
                case CurrentIntervalPowerVariability:
                {
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepCurrentIntervalPowerVariabilityFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepCurrentIntervalPowerVariabilityFmt");
                    break;
                }
                case PreviousIntervalPowerVariability:
                {
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepPreviousIntervalPowerVariabilityFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepPreviousIntervalPowerVariabilityFmt");
                    break;
                }
                case CurrentSegmentPowerVariability:
                {
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepCurrentSplitPowerVariabilityFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepCurrentSplitPowerVariabilityFmt");
                    break;
                }
                case PreviousSegmentPowerVariability:
                {
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepPreviousSplitPowerVariabilityFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepPreviousSplitPowerVariabilityFmt");
                    break;
                }
                case TrailingSegmentPowerVariability:
                {
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepTrailingSplitPowerVariabilityFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepTrailingSplitPowerVariabilityFmt");
                    break;
                }

            }

            // Unlike the power block, the format string is chosen once in the switch and the value
            // is formatted by the variability formatter, not the integer one.
            if(fmt != null)
                result =  AppUtils.format(fmt, AppUtils.formatPowerVariability(value1));
        }

        return result;
    }

}
