/*
 * Shows the presenter's rows and exports them as a CSV file. onCreateView creates the presenter
 * and returns its view. The lifecycle hooks forward to it, onDestroyView releases it, and
 * buildExport reads its rows, so all of these need onCreateView to have run first. buildExport
 * writes one header line of 40 localized columns, then one line per row, turning each row's
 * running sums into totals, averages and formatted values. The file name comes from
 * getRunSummaryUrl and the share subject from getExportSubject.
 */
package com.lanteza.meter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

public final class ShoesCsvFragment extends RunSummariesFragment {
    /**
     * Assigned in onCreateView and null before that.
     */
    private MeterPane presenter;

    /**
     * Each lifecycle hook below calls the superclass first and then makes one call on the
     * presenter.
     */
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
        // The presenter is released only after the superclass has destroyed the view.
        super.onDestroyView();

        presenter.release();
    }

    @Override
    CsvWriter buildExport(boolean zipFile, boolean setTitle) {
        CsvWriter writer;
        double value;

        // The before and after hooks bracket the export. The after hook runs whether or not a file
        // was opened, but it is skipped if an exception leaves the method.
        MeterApplication.hookBeforeLaunch();

        String name = getRunSummaryUrl();
        writer = new CsvWriter(name, setTitle);

        writer.setGzipOnClose(zipFile);

        if (writer.getFile() != null) {
            // Distance, speed and elevation unit labels for the current distanceMeasure are fed
            // into the *Fmt header keys.
            String format = AppUtils.distanceUnitLabel(AppUtils.distanceMeasure);
            String wholeFormat = AppUtils.speedUnitLabel(AppUtils.distanceMeasure);
            String heightFormat = AppUtils.elevationUnitLabel(AppUtils.distanceMeasure);

            // The header has 40 columns in the same order as the 40 fields each data line writes
            // below. Adding or moving a column means changing both lists together.
            writer.writeLocalized("ShoesSng");
            writer.writeFormatted("CSVHeaderTotalDistanceFmt", format);
            writer.writeLocalized("CSVHeaderCount");
            writer.writeFormatted("CSVHeaderDistanceFmt", format);

            ActivityTypeInfo info = ActivityTypeInfo.find(ActivityTypeInfo.getCurrentType());
            // format2 is both a column title and the argument for its seconds companion column.
            // Durations are therefore written twice: once formatted and once as plain seconds.
            String format2 = info.localizeFormat("%sTime");
            writer.writeField(format2);
            writer.writeFormatted("CSVHeaderSecsFmt", format2);
            writer.writeFormatted("CSVHeaderAscentFmt", heightFormat);
            writer.writeFormatted("CSVHeaderDescentFmt", heightFormat);

            // Only the label follows useCalories; the values are written with formatEnergy either
            // way.
            if (AppUtils.useCalories)
                writer.writeLocalized("CSVHeaderCalories");
            else
                writer.writeLocalized("CSVHeaderEnergyBurn");

            writer.writeFormatted("CSVHeaderAverageDistanceFmt", format);
            String averageFormat = info.localizeFormat("Average%sTime");
            writer.writeField(averageFormat);
            writer.writeFormatted("CSVHeaderSecsFmt", averageFormat);
            writer.writeFormatted("CSVHeaderAverageAscentFmt", heightFormat);
            writer.writeFormatted("CSVHeaderAverageDescentFmt", heightFormat);

            if (AppUtils.useCalories)
                writer.writeLocalized("CSVHeaderAverageCalories");
            else
                writer.writeLocalized("CSVHeaderAverageEnergyBurn");

            writer.writeFormatted("CSVHeaderAverageSpeedFmt", wholeFormat);
            writer.writeLocalized("CSVHeaderAveragePace");
            writer.writeLocalized("CSVHeaderAveragePaceSecs");
            writer.writeFormatted("CSVHeaderFastestSpeedFmt", wholeFormat);
            writer.writeLocalized("CSVHeaderFastestPace");
            writer.writeLocalized("CSVHeaderFastestPaceSecs");
            writer.writeLocalized("CSVHeaderSteps");
            writer.writeLocalized("CSVHeaderMaximumStepCadence");
            writer.writeLocalized("CSVHeaderAverageStepCadence");
            writer.writeLocalized("CSVHeaderMaximumHeartRate");
            writer.writeLocalized("CSVHeaderAverageHeartRate");
            writer.writeLocalized("CSVHeaderMaximumCycleCadence");
            writer.writeLocalized("CSVHeaderAverageCycleCadence");
            writer.writeLocalized("CSVHeaderMaximumPower");
            writer.writeLocalized("CSVHeaderAveragePower");
            writer.writeLocalized("CSVHeaderAdjustedPower");
            writer.writeLocalized("CSVHeaderAveragePowerBalance");
            writer.writeLocalized("CSVHeaderPowerOutput");
            writer.writeLocalized("CSVHeaderPowerVariability");
            writer.writeLocalized("CSVHeaderPeakPower20Sec");
            writer.writeLocalized("CSVHeaderPeakPower1Min");
            writer.writeLocalized("CSVHeaderPeakPower5Min");
            writer.writeLocalized("CSVHeaderPeakPower10Min");
            writer.writeLocalized("CSVHeaderPeakPower20Min");
            writer.writeLocalized("CSVHeaderPeakPower1Hr");
            writer.writeNewline();

            MeterRowList list = presenter.getRows();
            int rowCount;

            // Sections are walked from the highest index down to 0, and rows within each section
            // from 0 upward. For example, with getNextGroupIndex() == 3, sections 2, 1 and 0 are
            // written in that order.
            for (int section = list.getNextGroupIndex() - 1; section >= 0; section--) {
                rowCount = list.getNextIndex(section);

                for (int index = 0; index < rowCount; index++) {
                    MeterRowList.MeterRow row = list.findRow(section, index);
                    double distance = row.sumU;
                    double count = row.sumZ;

                    // avgDistance is sumU divided by sumZ. It fills the average duration and
                    // seconds columns.
                    double avgDistance = distance / count;
                    double totalDistance = row.sumW;

                    // computeSpeed receives sumW first and sumU second.
                    double avgSpeed = AppUtils.computeSpeed(totalDistance, distance);
                    // Pace values above 99:59:59 are written as zero
                    double avgTimeSecs = AppUtils.convertPace(AppUtils.distanceMeasure, AppUtils.computePace(totalDistance, row.sumU));
                    // 359999 seconds is 99*3600 + 59*60 + 59.
                    if (avgTimeSecs > 359999.0) {
                        avgTimeSecs = 0.0;
                    }

                    // The fastest pace comes from minSpeed through the same conversion and is
                    // subject to the same 359999 cap.
                    double fastestTimeSecs = AppUtils.convertPace(AppUtils.distanceMeasure, row.minSpeed);
                    if (fastestTimeSecs > 359999.0)
                        fastestTimeSecs = 0.0;

                    int stepCadence = row.sumI;
                    // Because && short-circuits, value is assigned only when sumI is positive.
                    // Step cadence is computed only when both sumI and sumK are positive, and is 0
                    // otherwise.
                    if (stepCadence > 0 && (value = row.sumK) > 0.0)
                        stepCadence = AppUtils.stepsPerMinute(stepCadence, value);
                    else
                        stepCadence = 0;

                    int avgHeartRate;
                    // Each weighted average divides a sum by its weight and is truncated by the
                    // int cast; a weight of 0 or less gives 0. For example, sumC 14500 over sumD
                    // 100 gives 145.
                    double heartRateWeight = row.sumD;
                    if (heartRateWeight > 0.0)
                        avgHeartRate = (int)(row.sumC / heartRateWeight);
                    else
                        avgHeartRate = 0;

                    int stepCount;
                    // stepCount holds sumF divided by sumG and is written under the average cycle
                    // cadence header.
                    double cycleCadenceWeight = row.sumG;
                    if (cycleCadenceWeight > 0.0)
                        stepCount = (int)(row.sumF / cycleCadenceWeight);
                    else
                        stepCount = 0;

                    int avgPower;
                    double powerWeight = row.sumN;
                    if (powerWeight > 0.0)
                        avgPower = (int)(row.sumL / powerWeight);
                    else
                        avgPower = 0;

                    int totalLeftBalance;
                    double normalizedPowerWeight = row.sumO;
                    if (normalizedPowerWeight > 0.0) {
                        double fraction = row.sumM / normalizedPowerWeight;
                        // This is the rounded fourth root of sumM divided by sumO; for example, a
                        // fraction of 1.6e9 gives 200. It is written under the adjusted power
                        // header.
                        totalLeftBalance = (int)Math.round(Math.pow(fraction, 0.25));
                    } else
                        totalLeftBalance = 0;

                    int totalOutput;
                    double powerBalanceWeight = row.sumQ;
                    if (powerBalanceWeight > 0.0) {
                        // Math.round rounds a half upward, so 5150 over 100 gives 51.5 and then
                        // 52. The result is written under the average power balance header.
                        double balance = row.sumP / powerBalanceWeight;
                        totalOutput = (int)Math.round(balance);
                    } else
                        totalOutput = 0;

                    // A negative sumS is clamped to 0 before it is written in the power output
                    // column.
                    double variability = Math.max(row.sumS, 0.0);
                    // The ratio of totalLeftBalance to avgPower from computeRatio fills the power
                    // variability column.
                    double maxCadence = AppUtils.computeRatio(totalLeftBalance, avgPower);

                    writer.writeField(row.note);
                    // The total distance column adds row.distance to sumW.
                    writer.writeField(AppUtils.formatDistance(AppUtils.distanceMeasure, row.distance + row.sumW, false, false, true));
                    writer.writeField(AppUtils.format("%d", row.sumZ));
                    writer.writeField(AppUtils.formatDistance(AppUtils.distanceMeasure, row.sumW, false, false, true));
                    writer.writeField(AppUtils.formatDuration(row.sumU));
                    writer.writeField(AppUtils.formatSeconds(row.sumU));
                    writer.writeField(AppUtils.formatElevation(AppUtils.distanceMeasure, row.sumZ2, false, true));
                    writer.writeField(AppUtils.formatElevation(AppUtils.distanceMeasure, row.sumA, false, true));
                    writer.writeField(AppUtils.formatEnergy(row.sumB, false));
                    // The average columns divide each sum by sumZ, the count written in the third
                    // column.
                    writer.writeField(AppUtils.formatDistance(AppUtils.distanceMeasure, row.sumW / row.sumZ, false, false, true));
                    writer.writeField(AppUtils.formatDuration(avgDistance));
                    writer.writeField(AppUtils.formatSeconds(avgDistance));
                    writer.writeField(AppUtils.formatElevation(AppUtils.distanceMeasure, row.sumZ2 / row.sumZ, false, true));
                    writer.writeField(AppUtils.formatElevation(AppUtils.distanceMeasure, row.sumA / row.sumZ, false, true));
                    writer.writeField(AppUtils.formatEnergy(row.sumB / row.sumZ, false));
                    writer.writeField(AppUtils.formatSpeed(AppUtils.distanceMeasure, avgSpeed, false));
                    writer.writeField(AppUtils.formatDuration(avgTimeSecs));
                    writer.writeField(AppUtils.formatSeconds(avgTimeSecs));
                    writer.writeField(AppUtils.formatSpeed(AppUtils.distanceMeasure, row.maxSpeed, false));
                    writer.writeField(AppUtils.formatDuration(fastestTimeSecs));
                    writer.writeField(AppUtils.formatSeconds(fastestTimeSecs));
                    // Step, heart rate and cadence columns write "0" instead of a formatted value
                    // when the value fails its validity check or is not positive.
                    writer.writeField(AppUtils.isValidStepCount(row.sumI) ? AppUtils.formatSteps(row.sumI, false) : "0");
                    writer.writeField(AppUtils.isValidStepCadence(row.maxJ) ? AppUtils.formatStepCadence(row.maxJ, false) : "0");
                    writer.writeField(AppUtils.isValidStepCadence(stepCadence) ? AppUtils.formatStepCadence(stepCadence, false) : "0");
                    writer.writeField((row.maxE > 0) ? AppUtils.formatHeartRate(row.maxE, false) : "0");
                    writer.writeField((avgHeartRate > 0) ? AppUtils.formatHeartRate(avgHeartRate, false) : "0");
                    writer.writeField((row.maxH > 0) ? AppUtils.formatCadence(row.maxH, false) : "0");
                    writer.writeField((stepCount > 0) ? AppUtils.formatCadence(stepCount, false) : "0");
                    // Power columns are formatted without any zero check.
                    writer.writeField(AppUtils.formatPower(row.maxR, false));
                    writer.writeField(AppUtils.formatPower(avgPower, false));
                    writer.writeField(AppUtils.formatPower(totalLeftBalance, false));
                    writer.writeField(AppUtils.formatPowerBalance(totalOutput, false));
                    writer.writeField(AppUtils.formatPower(variability, false));
                    writer.writeField(AppUtils.formatPowerVariability(maxCadence));
                    // maxT through maxY fill the six peak power columns, from 20 seconds to 1
                    // hour, in header order.
                    writer.writeField(AppUtils.formatPower(row.maxT, false));
                    writer.writeField(AppUtils.formatPower(row.maxU, false));
                    writer.writeField(AppUtils.formatPower(row.maxV, false));
                    writer.writeField(AppUtils.formatPower(row.maxW, false));
                    writer.writeField(AppUtils.formatPower(row.maxX, false));
                    writer.writeField(AppUtils.formatPower(row.maxY, false));

                    writer.writeNewline();
                }
            }

            // close runs only when a file exists, after the last data line has been written.
            writer.close();
        }

        MeterApplication.hookAfterLaunch();
        return writer;
    }

    @Override
    String getRunSummaryUrl() {
        // The name is built from "Shoes." and the extension "csv", and it becomes the CsvWriter
        // file in buildExport.
        return AppUtils.format("Shoes.%s", "csv");
    }

    @Override
    String getExportSubject() {
        // The subject is the app name, a space, and then the localized "ShoesPlu" text.
        String app = AppUtils.getAppName();
        String title = AppUtils.localize("ShoesPlu");
        return AppUtils.format("%s %s", app, title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, Android does not call onCreateOptionsMenu on the fragment, and the export
        // entry would not be added.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu content comes from addExportMenu; the inflater is not used.
        addExportMenu(menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // This is the only place presenter is assigned; it is rebuilt each time the view is
        // created.
        presenter = new CalendarListAdapter(getActivityContext());

        return presenter.asView();
    }
}
