/*
 * Fragment that exports the activity summaries list as a CSV file and forwards its lifecycle steps
 * to a presenter created in onCreateView. buildExport writes one localized header row, using units
 * from the global distance measure and energy setting. It then writes one row per entry of the
 * presenter's MeterRowList, deriving averages from each row's accumulated sums. The writer is
 * closed only when it obtained a file, while the launch hooks wrap the whole export in every case.
 */
package com.lanteza.meter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

public final class CsvExportFragment extends RunSummariesFragment {
    /**
     * Set only in onCreateView. Every lifecycle forward below dereferences it, so reaching one
     * before the view is created throws NullPointerException.
     */
    private MeterPane presenter;

    @Override
    void markResumed() {
        super.markResumed();
        presenter.onStart();
    }

    @Override
    void markStopped() {
        super.markStopped();
        presenter.onStop();
    }

    @Override
    void markPaused() {
        super.markPaused();
        presenter.onResume();
    }

    @Override
    void onPreDestroyView() {
        super.onPreDestroyView();
        presenter.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Released after the superclass has torn down its view state. The presenter is not nulled,
        // so a new onCreateView replaces it.
        presenter.release();
    }

    @Override
    CsvWriter buildExport(boolean z, boolean z2) {
        MeterApplication.hookBeforeLaunch();
        String runSummaryUrl = getRunSummaryUrl();
        // The file name comes from getRunSummaryUrl, which resolves to "Activities.csv". z is
        // handed to the writer as its gzip-on-close flag.
        CsvWriter csvWriter = new CsvWriter(runSummaryUrl, z2);
        csvWriter.setGzipOnClose(z);
        // Without a file, no header or rows are written and close is skipped, but the writer is
        // still returned to the caller.
        if (csvWriter.getFile() != null) {
            String distanceUnit = AppUtils.distanceUnitLabel(AppUtils.distanceMeasure);
            String speedUnit = AppUtils.speedUnitLabel(AppUtils.distanceMeasure);
            String elevationUnit = AppUtils.elevationUnitLabel(AppUtils.distanceMeasure);
            // The header has 39 fields and each data row below has 39 writeField calls in the same
            // order. Adding, removing or moving a column means changing both lists together.
            csvWriter.writeLocalized("CSVHeaderActivity");
            csvWriter.writeLocalized("CSVHeaderCount");
            csvWriter.writeFormatted("CSVHeaderDistanceFmt", distanceUnit);
            ActivityTypeInfo find = ActivityTypeInfo.find(ActivityTypeInfo.getCurrentType());
            // runSummaryUrl is reused to hold the activity type's localized time label. The same
            // label heads the formatted time column and, through CSVHeaderSecsFmt, the matching
            // seconds column.
            runSummaryUrl = find.localizeFormat("%sTime");
            csvWriter.writeField(runSummaryUrl);
            csvWriter.writeFormatted("CSVHeaderSecsFmt", runSummaryUrl);
            csvWriter.writeFormatted("CSVHeaderAscentFmt", elevationUnit);
            csvWriter.writeFormatted("CSVHeaderDescentFmt", elevationUnit);
            // The energy header follows the same useCalories switch that formatEnergy uses for the
            // values.
            csvWriter.writeLocalized(AppUtils.useCalories ? "CSVHeaderCalories" : "CSVHeaderEnergyBurn");
            csvWriter.writeFormatted("CSVHeaderAverageDistanceFmt", distanceUnit);
            runSummaryUrl = find.localizeFormat("Average%sTime");
            csvWriter.writeField(runSummaryUrl);
            csvWriter.writeFormatted("CSVHeaderSecsFmt", runSummaryUrl);
            csvWriter.writeFormatted("CSVHeaderAverageAscentFmt", elevationUnit);
            csvWriter.writeFormatted("CSVHeaderAverageDescentFmt", elevationUnit);
            csvWriter.writeLocalized(AppUtils.useCalories ? "CSVHeaderAverageCalories" : "CSVHeaderAverageEnergyBurn");
            csvWriter.writeFormatted("CSVHeaderAverageSpeedFmt", speedUnit);
            csvWriter.writeLocalized("CSVHeaderAveragePace");
            csvWriter.writeLocalized("CSVHeaderAveragePaceSecs");
            csvWriter.writeFormatted("CSVHeaderFastestSpeedFmt", speedUnit);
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
            csvWriter.writeNewline();
            MeterRowList rows = presenter.getRows();
            // Groups are walked from index getNextGroupIndex()-1 down to 0, so the last group is
            // written first. Within a group, entries go from 0 up to getNextIndex(group)-1.
            for (int nextGroupIndex = rows.getNextGroupIndex() - 1; nextGroupIndex >= 0; nextGroupIndex--) {
                int nextIndex = rows.getNextIndex(nextGroupIndex);
                for (int i = 0; i < nextIndex; i++) {
                    MeterRowList.MeterRow findRow = rows.findRow(nextGroupIndex, i);
                    // sumZ is the activity count written in the second column. The average time is
                    // the total time over that count, so 7200 seconds across 4 activities gives
                    // 1800.
                    double averageTime = findRow.sumU / findRow.sumZ;
                    double averageSpeed = AppUtils.computeSpeed(findRow.sumW, findRow.sumU);
                    double averagePace = AppUtils.computePace(findRow.sumW, findRow.sumU);
                    double averagePaceSecs = AppUtils.convertPace(AppUtils.distanceMeasure, averagePace);
                    // Paces beyond 99:59:59 are written as zero
                    if (averagePaceSecs > 359999.0d) {
                        averagePaceSecs = 0.0d;
                    }
                    // The fastest pace is converted from the row's minSpeed and capped like the
                    // average pace. The fastest speed column further down uses maxSpeed.
                    double fastestPaceSecs = AppUtils.convertPace(AppUtils.distanceMeasure, findRow.minSpeed);
                    if (fastestPaceSecs > 359999.0d) {
                        fastestPaceSecs = 0.0d;
                    }
                    // Step cadence needs both a positive step total and a positive sumK. Otherwise
                    // it is 0, which then fails isValidCadence and is written as "0".
                    int averageStepCadence = (findRow.sumI <= 0 || findRow.sumK <= 0.0d) ? 0 : AppUtils.stepsPerMinute(findRow.sumI, findRow.sumK);
                    // Each average divides a weighted sum by its weight and truncates to an int,
                    // falling back to 0 when the weight is not positive so nothing is divided by
                    // zero. For example, sumC 27000 over sumD 180 gives 150.
                    int averageHeartRate = findRow.sumD > 0.0d ? (int) (findRow.sumC / findRow.sumD) : 0;
                    int averageCycleCadence = findRow.sumG > 0.0d ? (int) (findRow.sumF / findRow.sumG) : 0;
                    int averagePower = findRow.sumN > 0.0d ? (int) (findRow.sumL / findRow.sumN) : 0;
                    // Adjusted power is the fourth root of sumM/sumO, rounded. A ratio of 1.6e9
                    // gives 200, because 200^4 = 1.6e9.
                    int adjustedPower = findRow.sumO > 0.0d ? (int) Math.round(Math.pow(findRow.sumM / findRow.sumO, 0.25d)) : 0;
                    int averagePowerBalance = findRow.sumQ > 0.0d ? (int) Math.round(findRow.sumP / findRow.sumQ) : 0;
                    // A negative sumS is clamped to 0 before it is written as power output.
                    double max = Math.max(findRow.sumS, 0.0d);
                    // Both inputs are the int values computed above, so variability reflects the
                    // truncated average and the rounded adjusted power.
                    double powerVariability = AppUtils.computeRatio(adjustedPower, averagePower);
                    // The first field, the activity column, is the lap's name or its default.
                    csvWriter.writeField(findRow.getNextLap().getNameOrDefault());
                    csvWriter.writeField(AppUtils.format("%d", findRow.sumZ));
                    csvWriter.writeField(AppUtils.formatDistance(AppUtils.distanceMeasure, findRow.sumW, false, false, true));
                    csvWriter.writeField(AppUtils.formatDuration(findRow.sumU));
                    csvWriter.writeField(AppUtils.formatSeconds(findRow.sumU));
                    csvWriter.writeField(AppUtils.formatElevation(AppUtils.distanceMeasure, findRow.sumZ2, false, true));
                    csvWriter.writeField(AppUtils.formatElevation(AppUtils.distanceMeasure, findRow.sumA, false, true));
                    csvWriter.writeField(AppUtils.formatEnergy(findRow.sumB, false));
                    // The per-activity averages for distance, ascent, descent and energy divide
                    // each row total by the activity count sumZ.
                    csvWriter.writeField(AppUtils.formatDistance(AppUtils.distanceMeasure, findRow.sumW / findRow.sumZ, false, false, true));
                    csvWriter.writeField(AppUtils.formatDuration(averageTime));
                    csvWriter.writeField(AppUtils.formatSeconds(averageTime));
                    csvWriter.writeField(AppUtils.formatElevation(AppUtils.distanceMeasure, findRow.sumZ2 / findRow.sumZ, false, true));
                    csvWriter.writeField(AppUtils.formatElevation(AppUtils.distanceMeasure, findRow.sumA / findRow.sumZ, false, true));
                    csvWriter.writeField(AppUtils.formatEnergy(findRow.sumB / findRow.sumZ, false));
                    csvWriter.writeField(AppUtils.formatSpeed(AppUtils.distanceMeasure, averageSpeed, false));
                    csvWriter.writeField(AppUtils.formatDuration(averagePaceSecs));
                    csvWriter.writeField(AppUtils.formatSeconds(averagePaceSecs));
                    csvWriter.writeField(AppUtils.formatSpeed(AppUtils.distanceMeasure, findRow.maxSpeed, false));
                    csvWriter.writeField(AppUtils.formatDuration(fastestPaceSecs));
                    csvWriter.writeField(AppUtils.formatSeconds(fastestPaceSecs));
                    // Sensor columns write a literal "0" when a value is invalid or not positive,
                    // rather than formatting it. The power columns from here on are always
                    // formatted.
                    csvWriter.writeField(AppUtils.isValidStepCount(findRow.sumI) ? AppUtils.formatSteps(findRow.sumI, false) : "0");
                    csvWriter.writeField(AppUtils.isValidCadence(findRow.maxJ) ? AppUtils.formatStepCadence(findRow.maxJ, false) : "0");
                    csvWriter.writeField(AppUtils.isValidCadence(averageStepCadence) ? AppUtils.formatStepCadence(averageStepCadence, false) : "0");
                    csvWriter.writeField(findRow.maxE > 0 ? AppUtils.formatHeartRate(findRow.maxE, false) : "0");
                    csvWriter.writeField(averageHeartRate > 0 ? AppUtils.formatHeartRate(averageHeartRate, false) : "0");
                    csvWriter.writeField(findRow.maxH > 0 ? AppUtils.formatCadence(findRow.maxH, false) : "0");
                    csvWriter.writeField(averageCycleCadence > 0 ? AppUtils.formatCadence(averageCycleCadence, false) : "0");
                    csvWriter.writeField(AppUtils.formatPower(findRow.maxR, false));
                    csvWriter.writeField(AppUtils.formatPower(averagePower, false));
                    csvWriter.writeField(AppUtils.formatPower(adjustedPower, false));
                    csvWriter.writeField(AppUtils.formatPowerBalance(averagePowerBalance, false));
                    csvWriter.writeField(AppUtils.formatPower(max, false));
                    csvWriter.writeField(AppUtils.formatPowerVariability(powerVariability));
                    csvWriter.writeField(AppUtils.formatPower(findRow.maxT, false));
                    csvWriter.writeField(AppUtils.formatPower(findRow.maxU, false));
                    csvWriter.writeField(AppUtils.formatPower(findRow.maxV, false));
                    csvWriter.writeField(AppUtils.formatPower(findRow.maxW, false));
                    csvWriter.writeField(AppUtils.formatPower(findRow.maxX, false));
                    csvWriter.writeField(AppUtils.formatPower(findRow.maxY, false));
                    csvWriter.writeNewline();
                }
            }
            // Closing here applies the gzip flag that was set on the writer.
            csvWriter.close();
        }
        // Runs even when no file was created, pairing the hookBeforeLaunch call at the top.
        MeterApplication.hookAfterLaunch();
        return csvWriter;
    }

    @Override
    String getRunSummaryUrl() {
        return AppUtils.format("Activities.%s", "csv");
    }

    @Override
    String getExportSubject() {
        // Produces the app name followed by the localized TabActivities text.
        return AppUtils.format("%s %s", AppUtils.getAppName(), AppUtils.localize("TabActivities"));
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Without this, onCreateOptionsMenu is never called and the export menu does not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        addExportMenu(menu);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // A fresh presenter is built for each view creation. It supplies both the displayed view
        // and the rows that buildExport reads.
        presenter = new HistorySummaryAdapter(getActivityContext());
        return presenter.getView();
    }
}
