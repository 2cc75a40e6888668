/*
 * Exports cycling summary rows to a CSV file and hosts the view that supplies those rows.
 * onCreateView builds a CalendarStatsAdapter as the presenter, and every lifecycle hook and
 * buildExport read it afterwards, so none of them may run before a view has been created.
 * buildExport writes one header row of 40 unit-labelled columns. It then walks the presenter's row
 * groups from last to first and turns each row's running sums into totals, averages, paces and
 * power figures, writing 40 fields per row. getRunSummaryUrl and getExportSubject supply the file
 * name and the message subject that the base class uses.
 */
package com.lanteza.meter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

public final class BikeExportFragment extends RunSummariesFragment
{
    /**
     * Calls the base class first, then starts the presenter; this.presenter is only set in
     * onCreateView.
     */
    @Override
    void markResumed()
    {
        super.markResumed();
        this.presenter.onStart();
    }

    @Override
    void markStopped()
    {
        super.markStopped();
        this.presenter.onStop();
    }

    /**
     * Each hook below calls its super method before touching the presenter, which must already
     * exist.
     */
    @Override
    void markPaused()
    {
        super.markPaused();
        this.presenter.onResume();
    }

    @Override
    void onPreDestroyView()
    {
        super.onPreDestroyView();
        this.presenter.onPause();
    }

    /**
     * Build the CSV export file.
     * @param gzip True if the file is to be zipped.
     */
    @Override
    CsvWriter buildExport(boolean gzip, boolean temp)
    {
        // Paired with hookAfterLaunch below, which runs whether or not the file could be opened.
        MeterApplication.hookBeforeLaunch();
        // Resolves to "Bikes.csv" through getRunSummaryUrl.
        String path = getRunSummaryUrl();

        // The gzip flag is only stored here; it takes effect when close() is called.
        CsvWriter csvWriter = new CsvWriter(path, temp);
        csvWriter.setGzipOnClose(gzip);
        // A null file means nothing is written, but the writer is still returned to the caller.
        if (csvWriter.getFile() != null)
        {
            // Despite its name, city holds the distance unit label used in every distance header.
            String city = AppUtils.distanceUnitLabel(AppUtils.distanceMeasure);

            String speedFormat = AppUtils.speedUnitLabel(AppUtils.distanceMeasure);

            String altitudeFormat = AppUtils.elevationUnitLabel(AppUtils.distanceMeasure);

            String timeFormat;

            // Header row
            csvWriter.writeLocalized("BikeSng");
            csvWriter.writeFormatted("CSVHeaderTotalDistanceFmt", city);
            csvWriter.writeLocalized("CSVHeaderCount");
            csvWriter.writeFormatted("CSVHeaderDistanceFmt", city);
            ActivityTypeInfo activityType = ActivityTypeInfo.find(ActivityTypeInfo.getCurrentType());
            // timeFormat keeps the localized time header so the next column's seconds header can
            // be built from the same text.
            csvWriter.writeField(timeFormat = activityType.localizeFormat("%sTime"));
            csvWriter.writeFormatted("CSVHeaderSecsFmt", timeFormat);
            csvWriter.writeFormatted("CSVHeaderAscentFmt", altitudeFormat);
            csvWriter.writeFormatted("CSVHeaderDescentFmt", altitudeFormat);
            // The useCalories flag picks the energy header here and the average energy header
            // further down.
            csvWriter.writeLocalized(AppUtils.useCalories ? "CSVHeaderCalories" : "CSVHeaderEnergyBurn");
            csvWriter.writeFormatted("CSVHeaderAverageDistanceFmt", city);
            csvWriter.writeField(timeFormat = activityType.localizeFormat("Average%sTime"));
            csvWriter.writeFormatted("CSVHeaderSecsFmt", timeFormat);
            csvWriter.writeFormatted("CSVHeaderAverageAscentFmt", altitudeFormat);
            csvWriter.writeFormatted("CSVHeaderAverageDescentFmt", altitudeFormat);
            csvWriter.writeLocalized(AppUtils.useCalories ? "CSVHeaderAverageCalories" : "CSVHeaderAverageEnergyBurn");
            csvWriter.writeFormatted("CSVHeaderAverageSpeedFmt", speedFormat);

            // The pace headers take no unit argument; only the speed headers are formatted with
            // speedFormat.
            csvWriter.writeLocalized("CSVHeaderAveragePace");
            csvWriter.writeLocalized("CSVHeaderAveragePaceSecs");
            csvWriter.writeFormatted("CSVHeaderFastestSpeedFmt", speedFormat);
            csvWriter.writeLocalized("CSVHeaderFastestPace");
            csvWriter.writeLocalized("CSVHeaderFastestPaceSecs");
            csvWriter.writeLocalized("CSVHeaderSteps");
            csvWriter.writeLocalized("CSVHeaderMaximumStepCadence");
            csvWriter.writeLocalized("CSVHeaderAverageStepCadence");
            csvWriter.writeLocalized("CSVHeaderMaximumHeartRate");
            csvWriter.writeLocalized("CSVHeaderAverageHeartRate");
            csvWriter.writeLocalized("CSVHeaderMaximumCycleCadence");
            csvWriter.writeLocalized("CSVHeaderAverageCycleCadence");
            csvWriter.writeLocalized("CSVHeaderMaximumPower");
            csvWriter.writeLocalized("CSVHeaderAveragePower");
            csvWriter.writeLocalized("CSVHeaderAdjustedPower");
            csvWriter.writeLocalized("CSVHeaderAveragePowerBalance");
            csvWriter.writeLocalized("CSVHeaderPowerOutput");
            csvWriter.writeLocalized("CSVHeaderPowerVariability");
            csvWriter.writeLocalized("CSVHeaderPeakPower20Sec");
            csvWriter.writeLocalized("CSVHeaderPeakPower1Min");
            csvWriter.writeLocalized("CSVHeaderPeakPower5Min");
            csvWriter.writeLocalized("CSVHeaderPeakPower10Min");
            csvWriter.writeLocalized("CSVHeaderPeakPower20Min");
            csvWriter.writeLocalized("CSVHeaderPeakPower1Hr");
            // Ends the header row of 40 columns, whose order must match the 40 writeField calls in
            // each data row.
            csvWriter.writeNewline();

            // Data rows
            MeterRowList datum = this.presenter.getRows();
            // Groups are visited last to first, for example getNextGroupIndex() of 3 gives groups
            // 2, 1, 0, while rows inside a group go in ascending order.
            for (int i = datum.getNextGroupIndex() - 1; i >= 0; i--)
            {
                // j is read once per group as that group's row count, and k indexes rows 0 to j-1.
                for (int j = datum.getNextIndex(i), k = 0; k < j; k++)
                {
                    MeterRowList.MeterRow data = datum.findRow(i, k);

                    // Average time per entry: total time sumU divided by the entry count sumZ,
                    // which is also written as the count column.
                    double value = data.sumU / data.sumZ;
                    // Average speed and pace both come from total distance sumW and total time
                    // sumU; the pace is then converted to the selected distance unit.
                    double avg = AppUtils.computeSpeed(data.sumW, data.sumU);
                    double value7 = AppUtils.computePace(data.sumW, data.sumU);
                    double value9 = AppUtils.convertPace(AppUtils.distanceMeasure, value7);
                    // Paces beyond 99:59:59 are written as zero
                    if (value9 > 359999.0)
                    {
                        value9 = 0.0;
                    }
                    // The fastest pace is converted from data.minSpeed and capped at 359999
                    // seconds in the same way, so for example 360000 becomes 0.
                    double value10 = AppUtils.convertPace(AppUtils.distanceMeasure, data.minSpeed);
                    if (value10 > 359999.0)
                    {
                        value10 = 0.0;
                    }

                    int value5;
                    // Average step cadence needs both a positive step count sumI and a positive
                    // time sumK; otherwise it stays 0 and the validity check below writes "0".
                    if (data.sumI > 0 && data.sumK > 0.0)
                    {
                        value5 = AppUtils.stepsPerMinute(data.sumI, data.sumK);
                    }
                    else
                    {
                        value5 = 0;
                    }

                    int value3;
                    int value4;
                    int value1;
                    int value2;
                    int balance;

                    // Average heart rate is sumC divided by its weight sumD, truncated toward
                    // zero; a non-positive weight gives 0, which is written as "0".
                    if (data.sumD > 0.0)
                    {
                        value3 = (int) (data.sumC / data.sumD);
                    }
                    else
                    {
                        value3 = 0;
                    }

                    // Average cycle cadence comes from sumF over sumG, with the same zero
                    // fallback.
                    if (data.sumG > 0.0)
                    {
                        value4 = (int) (data.sumF / data.sumG);
                    }
                    else
                    {
                        value4 = 0;
                    }

                    // Average power is sumL over sumN, truncated; it is 0 when sumN is not
                    // positive.
                    if (data.sumN > 0.0)
                    {
                        value1 = (int) (data.sumL / data.sumN);
                    }
                    else
                    {
                        value1 = 0;
                    }

                    if (data.sumO > 0.0)
                    {
                        // The fourth root of the mean held in sumM over sumO, rounded, fills the
                        // adjusted power column; for example a ratio of 1.6e9 gives 200.
                        value2 = (int) Math.round(Math.pow(data.sumM / data.sumO, 0.25));
                    }
                    else
                    {
                        value2 = 0;
                    }

                    // Power balance is rounded rather than truncated like the averages above.
                    if (data.sumQ > 0.0)
                    {
                        balance = (int) Math.round(data.sumP / data.sumQ);
                    }
                    else
                    {
                        balance = 0;
                    }

                    // Negative power output totals are written as 0.
                    double value10a = Math.max(data.sumS, 0.0);
                    // Power variability is derived from the adjusted power value2 and the average
                    // power value1; when either is 0 the result depends on computeRatio.
                    double value11 = AppUtils.computeRatio(value2, value1);

                    csvWriter.writeField(data.title);
                    // Total distance adds data.distance to the summed distance sumW, while the
                    // next distance column writes sumW alone.
                    csvWriter.writeField(AppUtils.formatDistance(AppUtils.distanceMeasure, data.distance + data.sumW, false, false, true));
                    csvWriter.writeField(AppUtils.format("%d", data.sumZ));
                    csvWriter.writeField(AppUtils.formatDistance(AppUtils.distanceMeasure, data.sumW, false, false, true));
                    // Total time is written twice, once formatted as a duration and once as
                    // seconds, matching the Time/Secs header pair; the average time and both paces
                    // follow the same pattern.
                    csvWriter.writeField(AppUtils.formatDuration(data.sumU));
                    csvWriter.writeField(AppUtils.formatSeconds(data.sumU));
                    csvWriter.writeField(AppUtils.formatElevation(AppUtils.distanceMeasure, data.sumZ2, false, true));
                    csvWriter.writeField(AppUtils.formatElevation(AppUtils.distanceMeasure, data.sumA, false, true));
                    csvWriter.writeField(AppUtils.formatEnergy(data.sumB, false));
                    // The per-entry averages in the next columns all divide by sumZ.
                    csvWriter.writeField(AppUtils.formatDistance(AppUtils.distanceMeasure, data.sumW / data.sumZ, false, false, true));
                    csvWriter.writeField(AppUtils.formatDuration(value));
                    csvWriter.writeField(AppUtils.formatSeconds(value));
                    csvWriter.writeField(AppUtils.formatElevation(AppUtils.distanceMeasure, data.sumZ2 / data.sumZ, false, true));
                    csvWriter.writeField(AppUtils.formatElevation(AppUtils.distanceMeasure, data.sumA / data.sumZ, false, true));
                    csvWriter.writeField(AppUtils.formatEnergy(data.sumB / data.sumZ, false));
                    csvWriter.writeField(AppUtils.formatSpeed(AppUtils.distanceMeasure, avg, false));
                    csvWriter.writeField(AppUtils.formatDuration(value9));
                    csvWriter.writeField(AppUtils.formatSeconds(value9));
                    csvWriter.writeField(AppUtils.formatSpeed(AppUtils.distanceMeasure, data.maxSpeed, false));
                    csvWriter.writeField(AppUtils.formatDuration(value10));
                    csvWriter.writeField(AppUtils.formatSeconds(value10));
                    // Steps, step cadence, heart rate and cycle cadence write the literal "0" when
                    // invalid or not positive, while the power columns below are written without
                    // such checks.
                    csvWriter.writeField(AppUtils.isValidStepCount(data.sumI) ? AppUtils.formatSteps(data.sumI, false) : "0");
                    csvWriter.writeField(AppUtils.isValidStepCadence(data.maxJ) ? AppUtils.formatStepCadence(data.maxJ, false) : "0");
                    csvWriter.writeField(AppUtils.isValidStepCadence(value5) ? AppUtils.formatStepCadence(value5, false) : "0");
                    csvWriter.writeField(data.maxE > 0 ? AppUtils.formatHeartRate(data.maxE, false) : "0");
                    csvWriter.writeField(value3 > 0 ? AppUtils.formatHeartRate(value3, false) : "0");
                    csvWriter.writeField(data.maxH > 0 ? AppUtils.formatCadence(data.maxH, false) : "0");
                    csvWriter.writeField(value4 > 0 ? AppUtils.formatCadence(value4, false) : "0");
                    csvWriter.writeField(AppUtils.formatPower(data.maxR, false));
                    csvWriter.writeField(AppUtils.formatPower(value1, false));
                    csvWriter.writeField(AppUtils.formatPower(value2, false));
                    csvWriter.writeField(AppUtils.formatPowerBalance(balance, false));
                    csvWriter.writeField(AppUtils.formatPower(value10a, false));
                    csvWriter.writeField(AppUtils.formatPowerVariability(value11));
                    // Peak power columns run maxT to maxY in the header order 20 s, 1 min, 5 min,
                    // 10 min, 20 min, 1 hr.
                    csvWriter.writeField(AppUtils.formatPower(data.maxT, false));
                    csvWriter.writeField(AppUtils.formatPower(data.maxU, false));
                    csvWriter.writeField(AppUtils.formatPower(data.maxV, false));
                    csvWriter.writeField(AppUtils.formatPower(data.maxW, false));
                    csvWriter.writeField(AppUtils.formatPower(data.maxX, false));
                    csvWriter.writeField(AppUtils.formatPower(data.maxY, false));
                    csvWriter.writeNewline();
                }
            }

            // The writer is closed only when its file was opened, which is when the stored gzip
            // setting applies.
            csvWriter.close();
        }
        MeterApplication.hookAfterLaunch();
        return csvWriter;
    }

    @Override
    String getExportSubject()
    {
        // Joins the export prefix and the localized plural label with a single space.
        return AppUtils.format("%s %s", AppUtils.getExportPrefix(), AppUtils.localize("BikePlu"));
    }

    @Override
    String getRunSummaryUrl()
    {
        return AppUtils.format("Bikes.%s", "csv");
    }

    @Override
    public void onCreate(Bundle args)
    {
        super.onCreate(args);
        // Needed so the framework calls onCreateOptionsMenu, which adds the export menu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        addExportMenu(menu);
    }

    /**
     * Stays null until onCreateView runs; a new presenter replaces it each time the view is
     * recreated.
     */
    private MeterPane presenter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The presenter owns the view returned here and is also the source of the rows exported by
        // buildExport.
        this.presenter = new CalendarStatsAdapter(requireContext());
        return this.presenter.asView();
    }
}
