/*
 * Shows per-competitor run summaries through a view presenter and exports them as a localized CSV
 * file. The lifecycle hooks forward to the presenter built in onCreateView and released before the
 * view is destroyed, so those hooks depend on the view existing. Export writes a header row of 39
 * columns, then one line per row of the presenter's row list, deriving averages, paces and
 * cadences from each row's accumulated sums. The options menu offers the export, named by
 * getRunSummaryUrl and titled by getExportSubject.
 */
package com.lanteza.meter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

public final class CompetitorsFragment extends RunSummariesFragment {
    /**
     * Assigned in onCreateView and released in onPreDestroyView; every lifecycle hook below
     * dereferences it without a null check.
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
        // Pairs with the provider created in onCreateView, which builds a fresh one each time the
        // view is made.
        presenter.release();
    }

    @Override
    CsvWriter buildExport(boolean gzip, boolean keeping) {
        // Bracketed by hookAfterLaunch at the end, which runs whether or not the file exists.
        MeterApplication.hookBeforeLaunch();

        String url = getRunSummaryUrl();
        CsvWriter exporter = new CsvWriter(url, keeping);
        exporter.setGzipOnClose(gzip);
        // When getFile() is null nothing is written and close() is skipped, yet the writer is
        // still returned.
        if (exporter.getFile() != null) {
            // Unit labels follow the current distance measure and are substituted into the
            // formatted header cells.
            String distanceFormat = AppUtils.distanceUnitLabel(AppUtils.distanceMeasure);
            String speedFormat = AppUtils.speedUnitLabel(AppUtils.distanceMeasure);
            String heightFormat = AppUtils.elevationUnitLabel(AppUtils.distanceMeasure);
            exporter.writeLocalized("Competitor");
            exporter.writeLocalized("CSVHeaderCount");
            exporter.writeFormatted("CSVHeaderDistanceFmt", distanceFormat);
            ActivityTypeInfo type = ActivityTypeInfo.find(ActivityTypeInfo.getCurrentType());
            // The time headers come from the current activity type, and each is written twice:
            // once as its own column and once inside the seconds-format header, matching the
            // duration and seconds values written per row.
            String timeHeader = type.localizeFormat("%sTime");
            exporter.writeField(timeHeader);
            exporter.writeFormatted("CSVHeaderSecsFmt", timeHeader);
            exporter.writeFormatted("CSVHeaderAscentFmt", heightFormat);
            exporter.writeFormatted("CSVHeaderDescentFmt", heightFormat);
            // Only the label depends on useCalories; the row value below is always produced by
            // formatEnergy.
            if (AppUtils.useCalories) {
                exporter.writeLocalized("CSVHeaderCalories");
            } else {
                exporter.writeLocalized("CSVHeaderEnergyBurn");
            }
            exporter.writeFormatted("CSVHeaderAverageDistanceFmt", distanceFormat);
            String averageTimeHeader = type.localizeFormat("Average%sTime");
            exporter.writeField(averageTimeHeader);
            exporter.writeFormatted("CSVHeaderSecsFmt", averageTimeHeader);
            exporter.writeFormatted("CSVHeaderAverageAscentFmt", heightFormat);
            exporter.writeFormatted("CSVHeaderAverageDescentFmt", heightFormat);
            if (AppUtils.useCalories) {
                exporter.writeLocalized("CSVHeaderAverageCalories");
            } else {
                exporter.writeLocalized("CSVHeaderAverageEnergyBurn");
            }
            exporter.writeFormatted("CSVHeaderAverageSpeedFmt", speedFormat);
            exporter.writeLocalized("CSVHeaderAveragePace");
            exporter.writeLocalized("CSVHeaderAveragePaceSecs");
            exporter.writeFormatted("CSVHeaderFastestSpeedFmt", speedFormat);
            exporter.writeLocalized("CSVHeaderFastestPace");
            exporter.writeLocalized("CSVHeaderFastestPaceSecs");
            exporter.writeLocalized("CSVHeaderSteps");
            exporter.writeLocalized("CSVHeaderMaximumStepCadence");
            exporter.writeLocalized("CSVHeaderAverageStepCadence");
            exporter.writeLocalized("CSVHeaderMaximumHeartRate");
            exporter.writeLocalized("CSVHeaderAverageHeartRate");
            exporter.writeLocalized("CSVHeaderMaximumCycleCadence");
            exporter.writeLocalized("CSVHeaderAverageCycleCadence");
            exporter.writeLocalized("CSVHeaderMaximumPower");
            exporter.writeLocalized("CSVHeaderAveragePower");
            exporter.writeLocalized("CSVHeaderAdjustedPower");
            exporter.writeLocalized("CSVHeaderAveragePowerBalance");
            exporter.writeLocalized("CSVHeaderPowerOutput");
            exporter.writeLocalized("CSVHeaderPowerVariability");
            exporter.writeLocalized("CSVHeaderPeakPower20Sec");
            exporter.writeLocalized("CSVHeaderPeakPower1Min");
            exporter.writeLocalized("CSVHeaderPeakPower5Min");
            exporter.writeLocalized("CSVHeaderPeakPower10Min");
            exporter.writeLocalized("CSVHeaderPeakPower20Min");
            exporter.writeLocalized("CSVHeaderPeakPower1Hr");
            // Ends the header row at 39 columns; each data line must write the same number of
            // fields in the same order.
            exporter.writeNewline();
            MeterRowList rows = presenter.getRows();

            // Groups are walked from the highest index down to 0, while rows inside a group go
            // from 0 upward, so the last group's rows come first in the file.
            for (int group = rows.getNextGroupIndex() - 1; group >= 0; --group) {
                int row = 0;
                int nextRow = rows.getNextIndex(group);
                // The if guard keeps the do-while from running once for a group with no rows.
                if (row < nextRow)
                    do {
                        MeterRowList.MeterRow row2 = rows.findRow(group, row);
                        // Average time per entry: sumU divided by sumZ, the value written under
                        // the count header.
                        double averageCopy = row2.sumU / row2.sumZ;
                        double averageSpeed = AppUtils.computeSpeed(row2.sumW, row2.sumU);
                        double averagePace = AppUtils.computePace(row2.sumW, row2.sumU);
                        // The pace is converted for the current distance measure before the 359999
                        // cap; a converted 400000 becomes 0.
                        double averagePaceSecs = AppUtils.convertPace(AppUtils.distanceMeasure, averagePace);
                        // Paces beyond 99:59:59 are written as zero.
                        if (averagePaceSecs > 359999.0)
                            averagePaceSecs = 0.0;
                        // The fastest-pace columns take row2.minSpeed through the same conversion
                        // and the same 359999 cap as the average pace.
                        double pace = AppUtils.convertPace(AppUtils.distanceMeasure, row2.minSpeed);
                        if (pace > 359999.0)
                            pace = 0.0;
                        // Needs both the step total and its divisor to be positive; otherwise 0 is
                        // used and stepsPerMinute is not called.
                        int averageStepCadence = (row2.sumI > 0 && row2.sumK > 0.0) ?
                                AppUtils.stepsPerMinute(row2.sumI, row2.sumK) : 0;
                        // Truncated by the int cast, not rounded: sumC 1455 over sumD 10.0 gives
                        // 145.
                        int averageHeartRate = row2.sumD > 0.0 ?
                                (int) (((double) row2.sumC / row2.sumD)) : 0;
                        int averageWheelRPM = row2.sumG > 0.0 ?
                                (int) (((double) row2.sumF / row2.sumG)) : 0;
                        int averagePower = row2.sumN > 0.0 ?
                                (int) (((double) row2.sumL / row2.sumN)) : 0;
                        // Fourth root of sumM over sumO, then rounded; a quotient of 1.6e9 gives
                        // 200.
                        int averageAdjPower = row2.sumO > 0.0 ?
                                (int) (Math.round(Math.pow(row2.sumM / row2.sumO, 0.25))) : 0;
                        int averagePowerOutput = row2.sumQ > 0.0 ?
                                (int) (Math.round(row2.sumP / row2.sumQ)) : 0;
                        // Negative variability sums are clamped to 0.
                        double averagePowerVariability = Math.max(row2.sumS, 0.0);
                        // Built from the already rounded adjusted and average power values, so
                        // their rounding carries into it.
                        double averagePowerBalance = AppUtils.computeRatio(averageAdjPower, averagePower);
                        // Field order mirrors the header row exactly; moving one call shifts every
                        // later column.
                        exporter.writeField(row2.unitName);
                        exporter.writeField(AppUtils.format("%d", row2.sumZ));
                        exporter.writeField(AppUtils.formatDistance(AppUtils.distanceMeasure, row2.sumW, false, false, true));
                        exporter.writeField(AppUtils.formatDuration(row2.sumU));
                        exporter.writeField(AppUtils.formatSeconds(row2.sumU));
                        exporter.writeField(AppUtils.formatElevation(AppUtils.distanceMeasure, row2.sumZ2, false, true));
                        exporter.writeField(AppUtils.formatElevation(AppUtils.distanceMeasure, row2.sumA, false, true));
                        exporter.writeField(AppUtils.formatEnergy(row2.sumB, false));
                        // Per-entry averages divide the totals by sumZ, the same divisor used for
                        // averageCopy.
                        exporter.writeField(AppUtils.formatDistance(AppUtils.distanceMeasure, row2.sumW / row2.sumZ, false, false, true));
                        exporter.writeField(AppUtils.formatDuration(averageCopy));
                        exporter.writeField(AppUtils.formatSeconds(averageCopy));
                        exporter.writeField(AppUtils.formatElevation(AppUtils.distanceMeasure, row2.sumZ2 / row2.sumZ, false, true));
                        exporter.writeField(AppUtils.formatElevation(AppUtils.distanceMeasure, row2.sumA / row2.sumZ, false, true));
                        exporter.writeField(AppUtils.formatEnergy(row2.sumB / row2.sumZ, false));
                        exporter.writeField(AppUtils.formatSpeed(AppUtils.distanceMeasure, averageSpeed, false));
                        exporter.writeField(AppUtils.formatDuration(averagePaceSecs));
                        exporter.writeField(AppUtils.formatSeconds(averagePaceSecs));
                        exporter.writeField(AppUtils.formatSpeed(AppUtils.distanceMeasure, row2.maxSpeed, false));
                        exporter.writeField(AppUtils.formatDuration(pace));
                        exporter.writeField(AppUtils.formatSeconds(pace));
                        // Values that fail these checks, or are not positive, are written as the
                        // literal 0 instead of a formatted value.
                        exporter.writeField(AppUtils.isValidStepCount(row2.sumI) ? AppUtils.formatSteps(row2.sumI, false) : "0");
                        exporter.writeField(AppUtils.isValidStepCadence(row2.maxJ) ? AppUtils.formatStepCadence(row2.maxJ, false) : "0");
                        exporter.writeField(AppUtils.isValidStepCadence(averageStepCadence) ? AppUtils.formatStepCadence(averageStepCadence, false) : "0");
                        exporter.writeField(row2.maxE > 0 ? AppUtils.formatHeartRate(row2.maxE, false) : "0");
                        exporter.writeField(averageHeartRate > 0 ? AppUtils.formatHeartRate(averageHeartRate, false) : "0");
                        exporter.writeField(row2.maxH > 0 ? AppUtils.formatCadence(row2.maxH, false) : "0");
                        exporter.writeField(averageWheelRPM > 0 ? AppUtils.formatCadence(averageWheelRPM, false) : "0");
                        exporter.writeField(AppUtils.formatPower(row2.maxR, false));
                        exporter.writeField(AppUtils.formatPower(averagePower, false));
                        exporter.writeField(AppUtils.formatPower(averageAdjPower, false));
                        exporter.writeField(AppUtils.formatPowerBalance(averagePowerOutput, false));
                        exporter.writeField(AppUtils.formatPower(averagePowerVariability, false));
                        exporter.writeField(AppUtils.formatPowerVariability(averagePowerBalance));
                        exporter.writeField(AppUtils.formatPower(row2.maxT, false));
                        exporter.writeField(AppUtils.formatPower(row2.maxU, false));
                        exporter.writeField(AppUtils.formatPower(row2.maxV, false));
                        exporter.writeField(AppUtils.formatPower(row2.maxW, false));
                        exporter.writeField(AppUtils.formatPower(row2.maxX, false));
                        exporter.writeField(AppUtils.formatPower(row2.maxY, false));
                        exporter.writeNewline();
                        ++row;
                    } while (row < nextRow);
            }
            // Closed only when the file exists and only after the last row, so the returned writer
            // is then already closed.
            exporter.close();
        }
        MeterApplication.hookAfterLaunch();
        return exporter;
    }

    @Override
    String getRunSummaryUrl() {
        // Fixed file name Competitors.csv, which buildExport passes to CsvWriter.
        return AppUtils.format("Competitors.%s", "csv");
    }

    @Override
    String getExportSubject() {
        return AppUtils.format("%s %s",AppUtils.getAppName(),AppUtils.localize("TabCompetitors"));
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Without this flag the framework would not call onCreateOptionsMenu, so the export item
        // would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        addExportMenu(menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        // A new provider is made every time the view is created, replacing any earlier one held in
        // presenter.
        presenter = new RunSummaryProvider(getActivityContext());
        return presenter.asView();
    }
}
