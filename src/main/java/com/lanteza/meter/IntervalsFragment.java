/*
 * Shows a run's interval statistics in a table and exports them as a CSV file with one header row
 * and one row per interval. The presenter made in onCreateView follows the fragment's resume,
 * stop, pause and pre-destroy callbacks. The share menu describes the export through getFileName,
 * getSubject and getBody. loadRun writes headers and rows under identical conditions, so each
 * optional column group lines up with its values.
 */
package com.lanteza.meter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public final class IntervalsFragment extends RunAnalysisFragment
{
    /**
     * Null until onCreateView runs; each lifecycle hook checks for null, so callbacks that arrive
     * before a view exists do nothing.
     */
    private MeterBaseView presenter;

    @Override
    void markResumed()
    {
        super.markResumed();

        // The presenter starts only after the superclass has handled its own resume state.
        if (presenter != null)
            presenter.onStart();
    }

    @Override
    void markStopped()
    {
        super.markStopped();

        if (presenter != null)
            presenter.onStop();
    }

    @Override
    void markPaused()
    {
        super.markPaused();

        // Pausing reloads the table's data rather than pausing the presenter; presenter.onPause
        // runs in onPreDestroyView instead.
        if (presenter != null)
            TableView.reloadData(presenter.getView());
    }

    @Override
    void onPreDestroyView()
    {
        super.onPreDestroyView();

        // The presenter is paused just before the view is torn down.
        if (presenter != null)
            presenter.onPause();
    }

    @Override
    CsvWriter loadRun(boolean splits, boolean frequency)
    {
        // The export is bracketed by hookBeforeLaunch and hookAfterLaunch; with no early return,
        // the after hook runs on every path that does not throw.
        MeterApplication.hookBeforeLaunch();

        int runID = getRunId();

        String fileName = RunStore.buildFileName(runID, "csv", ViewType.Intervals);
        CsvWriter writer = new CsvWriter(fileName, frequency);
        // The splits flag decides gzip on close, while frequency goes to the writer's constructor.
        writer.setGzipOnClose(splits);
        // The flag passed to formatCoordinate is true only when AppUtils.listSeparator is a comma.
        boolean metric = AppUtils.listSeparator.equals(",");

        // When no file was opened, or the run has no info, nothing is written and the writer is
        // returned without being closed here.
        if (writer.getFile() != null)
        {
            RunStore.RunInfo run = RunStore.getRunInfo(runID);

            if (run != null)
            {
                TimePoint startTime = run.getStartTime();
                // Interval end times are formatted in the run's own start time zone, using the app
                // locale.
                DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", AppUtils.locale);
                fmt.setTimeZone(run.getStartTimeZone());
                Activity2 type = getStrings();

                // eventDate heads the per-interval time columns and eventTime heads the closing
                // total-time columns; each label appears once as text and once through the seconds
                // format.
                String eventDate = type.getType().formatLabel("%sTime");
                String eventTime = type.getTypeString("Total%sTime");
                // All unit labels come from the activity's distance unit, the same unit passed to
                // every row formatter, so headers and values agree.
                String distunits = AppUtils.distanceUnitLabel(type.getDistanceUnit());
                String eleunits = AppUtils.elevationUnitLabel(type.getDistanceUnit());
                String speedunits = AppUtils.speedUnitLabel(type.getDistanceUnit());

                writer.writeLocalized("CSVHeaderName");
                writer.writeLocalized("CSVHeaderTime");
                writer.writeField(eventDate);
                writer.writeFormatted("CSVHeaderSecsFmt", eventDate);
                writer.writeLocalized("CSVHeaderStoppedTime");
                writer.writeLocalized("CSVHeaderStoppedTimeSecs");
                writer.writeLocalized("CSVHeaderLatitude");
                writer.writeLocalized("CSVHeaderLongitude");
                writer.writeFormatted("CSVHeaderElevationFmt", eleunits);
                writer.writeFormatted("CSVHeaderDistanceFmt", distunits);
                writer.writeFormatted("CSVHeaderAverageSpeedFmt", speedunits);
                writer.writeLocalized("CSVHeaderAveragePace");
                writer.writeLocalized("CSVHeaderAveragePaceSecs");
                writer.writeFormatted("CSVHeaderFastestSpeedFmt", speedunits);
                writer.writeLocalized("CSVHeaderFastestPace");
                writer.writeLocalized("CSVHeaderFastestPaceSecs");
                writer.writeFormatted("CSVHeaderAscentFmt", eleunits);
                writer.writeFormatted("CSVHeaderDescentFmt", eleunits);
                // The energy header is written only when isMetricUnits holds, and the row writes
                // the energy field under the same condition, so header and rows stay aligned.
                if (isMetricUnits())
                    writer.writeLocalized(AppUtils.useCalories ? "CSVHeaderCalories" : "CSVHeaderEnergyBurn");

                // Each optional group is written only when its predicate holds, and the row loop
                // tests the same predicates in the same order; changing one side alone shifts
                // every later column.
                if (isEditable())
                {
                    writer.writeLocalized("CSVHeaderSteps");
                    writer.writeLocalized("CSVHeaderMaximumStepCadence");
                    writer.writeLocalized("CSVHeaderAverageStepCadence");
                }

                if (isShared())
                {
                    writer.writeLocalized("CSVHeaderMaximumHeartRate");
                    writer.writeLocalized("CSVHeaderAverageHeartRate");
                }

                if (isShowingCharts())
                {
                    writer.writeLocalized("CSVHeaderMaximumCycleCadence");
                    writer.writeLocalized("CSVHeaderAverageCycleCadence");
                }

                // Eight power headers here match the eight power fields written per row.
                if (isShowingSplits())
                {
                    writer.writeLocalized("CSVHeaderMaximumPower");
                    writer.writeLocalized("CSVHeaderAveragePower");
                    writer.writeLocalized("CSVHeaderAdjustedPower");
                    writer.writeLocalized("CSVHeaderAveragePowerBalance");
                    writer.writeLocalized("CSVHeaderPowerOutput");
                    writer.writeLocalized("CSVHeaderPowerVariability");
                    writer.writeLocalized("CSVHeaderPowerIntensity");
                    writer.writeLocalized("CSVHeaderPowerScore");
                }

                if (hasHeartRate())
                {
                    writer.writeLocalized("CSVHeaderMinimumTemperature");
                    writer.writeLocalized("CSVHeaderAverageTemperature");
                    writer.writeLocalized("CSVHeaderMaximumTemperature");
                }

                // The trailing columns hold run time at the interval end and the configured
                // distance.
                writer.writeField(eventTime);
                writer.writeFormatted("CSVHeaderSecsFmt", eventTime);
                writer.writeFormatted("CSVHeaderTotalDistanceFmt", distunits);
                writer.writeNewline();

                // One row is written per interval; with zero intervals the file still holds the
                // header row.
                TrackRecord items = TrackRecord.create(runID);
                int count = items.getCount();

                for (int i=0; i < count; ++i)
                {
                    IntervalInfo sample = items.getSampleAt(i);

                    // Wall-clock end time is the run start plus the interval's end offset.
                    String time = fmt.format(AppUtils.toDateTime(startTime, sample.getEndTimeOffset()));
                    double avgPace = AppUtils.convertPace(type.getDistanceUnit(), sample.getAveragePace());
                    // Converted paces above 359999 are written as 0; e.g. a converted pace of
                    // 400000 yields 0 in both pace columns.
                    if (avgPace > 359999.0) avgPace = 0;
                    double fastestPace = AppUtils.convertPace(type.getDistanceUnit(), sample.getFastestPace());
                    if (fastestPace > 359999.0) fastestPace = 0;
                    String lat = AppUtils.formatCoordinate(sample.getLatitude(), metric);
                    String lg = AppUtils.formatCoordinate(sample.getLongitude(), metric);
                    String name = sample.getName();
                    // A null or empty name is written as an empty field.
                    if (name == null || (name.length() <= 0)) name = "";

                    writer.writeField(name);
                    writer.writeField(time);

                    // Each duration is written twice, once formatted and once as plain seconds,
                    // matching the paired header columns.
                    writer.writeField(AppUtils.formatDuration(sample.getIntervalRunTime()));
                    writer.writeField(AppUtils.formatSeconds(sample.getIntervalRunTime()));
                    writer.writeField(AppUtils.formatDuration(sample.getStoppedTime()));
                    writer.writeField(AppUtils.formatSeconds(sample.getStoppedTime()));
                    writer.writeField(lat);
                    writer.writeField(lg);
                    writer.writeField(AppUtils.formatElevation(type.getDistanceUnit(), sample.getAltitude(), false, false));
                    writer.writeField(AppUtils.formatDistance(type.getDistanceUnit(), sample.getIntervalDistance(), false, false, false));
                    writer.writeField(AppUtils.formatSpeed(type.getDistanceUnit(), sample.getAverageSpeed(), false));
                    writer.writeField(AppUtils.formatDuration(avgPace));
                    writer.writeField(AppUtils.formatPace(avgPace));
                    writer.writeField(AppUtils.formatSpeed(type.getDistanceUnit(), sample.getFastestSpeed(), false));
                    writer.writeField(AppUtils.formatDuration(fastestPace));
                    writer.writeField(AppUtils.formatPace(fastestPace));
                    writer.writeField(AppUtils.formatElevation(type.getDistanceUnit(), sample.getAscent(), false, false));
                    writer.writeField(AppUtils.formatElevation(type.getDistanceUnit(), sample.getDescent(), false, false));
                    if (isMetricUnits())
                        writer.writeField(AppUtils.formatCalories(sample.getCalories(), false));

                    if (isEditable())
                    {
                        // Step, heart-rate and cadence values that fail their validity checks are
                        // written as 0, so the column still gets a value.
                        writer.writeField(AppUtils.isValidStepCount(sample.getSteps()) ? AppUtils.formatSteps(sample.getSteps(), false) : "0");
                        writer.writeField(AppUtils.isValidStepCadence(sample.getMaxStepsPerMinute()) ? AppUtils.formatStepCadence(sample.getMaxStepsPerMinute(), false) : "0");
                        writer.writeField(AppUtils.isValidStepCadence(sample.getAvgStepsPerMinute()) ? AppUtils.formatStepCadence(sample.getAvgStepsPerMinute(), false) : "0");
                    }

                    if (isShared())
                    {
                        writer.writeField(AppUtils.isValidHeartRate(sample.getMaxHeartRate()) ? AppUtils.formatHeartRate(sample.getMaxHeartRate(), false) : "0");
                        writer.writeField(AppUtils.isValidHeartRate(sample.getAvgHeartRate()) ? AppUtils.formatHeartRate(sample.getAvgHeartRate(), false) : "0");
                    }

                    if (isShowingCharts())
                    {
                        writer.writeField(AppUtils.isValidCadence(sample.getMaxCrankRpm()) ? AppUtils.formatCadence(sample.getMaxCrankRpm(), false) : "0");
                        writer.writeField(AppUtils.isValidCadence(sample.getAvgCrankRpm()) ? AppUtils.formatCadence(sample.getAvgCrankRpm(), false) : "0");
                    }

                    if (isShowingSplits())
                    {
                        writer.writeField(AppUtils.formatPower(sample.getMaxPower(), false));
                        writer.writeField(AppUtils.formatPower(sample.getAvgPower(), false));
                        writer.writeField(AppUtils.formatPower(sample.getAdjustedPower(), false));
                        writer.writeField(AppUtils.formatPower(sample.getMinPower(), false));
                        writer.writeField(AppUtils.formatNormalizedPower(sample.getNormalizedPower(), false));
                        writer.writeField(AppUtils.formatPowerVariability(sample.getPowerVariability()));
                        writer.writeField(AppUtils.formatPowerIntensity(sample.getPowerIntensity()));
                        writer.writeField(AppUtils.formatPowerScore(sample.getPowerScore()));
                    }

                    if (hasHeartRate())
                    {
                        writer.writeField(AppUtils.formatTemperature(sample.getMinTemperature(), 1, false));
                        writer.writeField(AppUtils.formatTemperature(sample.getAvgTemperature(), 1, false));
                        writer.writeField(AppUtils.formatTemperature(sample.getMaxTemperature(), 1, false));
                    }

                    // Both end-offset columns use getEndRunTimeOffset, once formatted and once as
                    // seconds.
                    writer.writeField(AppUtils.formatDuration(sample.getEndRunTimeOffset()));
                    writer.writeField(AppUtils.formatSeconds(sample.getEndRunTimeOffset()));
                    writer.writeField(AppUtils.formatDistance(type.getDistanceUnit(), sample.getConfiguredDistance(), false, false, false));
                    writer.writeNewline();
                }

                // Closing finishes the file, compressing it when setGzipOnClose was given true.
                writer.close();
            }
        }

        MeterApplication.hookAfterLaunch();
        return writer;
    }

    @Override
    String getFileName(ExportFormat fileType)
    {
        // Uses IntervalsCSVFile for ExportFormat.File and IntervalsCSVURL for any other format.
        return RunStore.buildEmailBody(getRunId(), fileType == ExportFormat.File ? ExportFormat.IntervalsCSVFile : ExportFormat.IntervalsCSVURL);
    }

    @Override
    String getSubject()
    {
        // The subject is the run title built for the Intervals view.
        return RunStore.buildRunTitle(getRunId(), ViewType.Intervals);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // setHasOptionsMenu(true) is called right after the superclass setup, on every creation.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Only the share entry is added to the menu.
        addShareMenu(menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        RunPreferences options = new RunPreferences(getArguments());
        // The run ID and table style come from the fragment arguments; a new presenter is created
        // on each view creation and replaces any earlier one.
        presenter = new ActivityStatsList(getActivityContext(), options.getRunId(), options.isTableBlack());
        return presenter.asView();
    }

    @Override
    String getBody()
    {
        // The body is an https link to the run's Intervals CSV file.
        return RunStore.buildRunFileUrl(getRunId(), "https", "csv", ViewType.Intervals);
    }
}
