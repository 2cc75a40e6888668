/*
 * Shows a calendar summary of plans and exports its rows as a CSV file. onCreateView builds the
 * summary view, and buildExport writes a localized 39-column header followed by one line for each
 * summary row. The fragment's lifecycle steps are forwarded to that view. Header and row columns
 * are matched only by their position.
 */
package com.lanteza.meter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

public final class PlansCsvFragment extends RunSummariesFragment {
	/**
	 * Set in onCreateView; buildExport and the lifecycle overrides use it without a null check, so
	 * they depend on the view having been created first.
	 */
	private MeterPane summaryView;

	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		addExportMenu(menu);
	}

	@Override public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setHasOptionsMenu(true);
	}
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		this.summaryView = new CalendarSummaryBuilder(getActivityContext());
		return summaryView.asView();
	}
	@Override String getRunSummaryUrl() {
		// Yields the fixed file name Plans.csv, which buildExport passes to the writer.
		return AppUtils.format("Plans.%s", "csv");
	}
	@Override String getExportSubject() {
		String subject = AppUtils.format("%s %s", AppUtils.getAppName(),
			AppUtils.localize("Plans"));
		return subject;
	}
	@Override CsvWriter buildExport(boolean gzip, boolean shared) {
		// The launch hooks bracket the whole export, and hookAfterLaunch runs whether or not a
		// file was opened.
		MeterApplication.hookBeforeLaunch();
		String string = getRunSummaryUrl();
		CsvWriter writer = new CsvWriter(string, shared);
		writer.setGzipOnClose(gzip);
		// With no file, nothing is written or closed, and the writer is returned unchanged.
		if (writer.getFile() != null) {
			// The unit labels follow the app-wide distanceMeasure, the same setting used to format
			// every value below.
			String distanceLabel = AppUtils.distanceUnitLabel(AppUtils.distanceMeasure);
			String speedLabel = AppUtils.speedUnitLabel(AppUtils.distanceMeasure);
			String elevationLabel = AppUtils.elevationUnitLabel(AppUtils.distanceMeasure);
			writer.writeLocalized("Plan");
			writer.writeLocalized("CSVHeaderCount");
			writer.writeFormatted("CSVHeaderDistanceFmt", distanceLabel);
			// The time headers are worded for the current activity type.
			ActivityTypeInfo typeInfo = ActivityTypeInfo.find(ActivityTypeInfo.getCurrentType());
			String timeSing = typeInfo.localizeFormat("%sTime");
			writer.writeField(timeSing);
			writer.writeFormatted("CSVHeaderSecsFmt", timeSing);
			writer.writeFormatted("CSVHeaderAscentFmt", elevationLabel);
			writer.writeFormatted("CSVHeaderDescentFmt", elevationLabel);
			// useCalories picks the name of the energy column, both here and for its average.
			writer.writeLocalized(AppUtils.useCalories ? "CSVHeaderCalories" : "CSVHeaderEnergyBurn");
			writer.writeFormatted("CSVHeaderAverageDistanceFmt", distanceLabel);
			String avgTimeSing = typeInfo.localizeFormat("Average%sTime");
			writer.writeField(avgTimeSing);
			writer.writeFormatted("CSVHeaderSecsFmt", avgTimeSing);
			writer.writeFormatted("CSVHeaderAverageAscentFmt", elevationLabel);
			writer.writeFormatted("CSVHeaderAverageDescentFmt", elevationLabel);
			writer.writeLocalized(AppUtils.useCalories ? "CSVHeaderAverageCalories" : "CSVHeaderAverageEnergyBurn");
			writer.writeFormatted("CSVHeaderAverageSpeedFmt", speedLabel);
			writer.writeLocalized("CSVHeaderAveragePace");
			writer.writeLocalized("CSVHeaderAveragePaceSecs");
			writer.writeFormatted("CSVHeaderFastestSpeedFmt", speedLabel);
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
			// This column is filled from the rounded sumP/sumQ score, the next one from the
			// clamped sumS, and the variability column from the ratio of the adjusted value to the
			// average power.
			writer.writeLocalized("CSVHeaderAveragePowerBalance");
			writer.writeLocalized("CSVHeaderPowerOutput");
			writer.writeLocalized("CSVHeaderPowerVariability");
			// The six peak columns take maxT through maxY, in that order.
			writer.writeLocalized("CSVHeaderPeakPower20Sec");
			writer.writeLocalized("CSVHeaderPeakPower1Min");
			writer.writeLocalized("CSVHeaderPeakPower5Min");
			writer.writeLocalized("CSVHeaderPeakPower10Min");
			writer.writeLocalized("CSVHeaderPeakPower20Min");
			writer.writeLocalized("CSVHeaderPeakPower1Hr");
			writer.writeNewline();
			MeterRowList rows = summaryView.getRows();
	// one line per row, groups from last to first
			int groupCount = rows.getNextGroupIndex();
			int groupIndex;
			int lastGroup = groupCount - 1;
			for (groupIndex = lastGroup; groupIndex >= 0; --groupIndex) {
				int avgStepCadence;
				for (int rowCount = rows.getNextIndex(groupIndex),
						rowIndex = 0; rowIndex < rowCount; ++rowIndex) {
					MeterRowList.MeterRow item = rows.findRow(groupIndex, rowIndex);

					double fastestPace;
					// sumZ is written in the count column, and every per-item average below
					// divides by it.
					double totalTime = item.sumU;
					double averageTime = totalTime / item.sumZ;

					// Average speed and pace both come from the total distance sumW over the total
					// time sumU, and the pace is then converted into the chosen units.
					double averageSpeed = AppUtils.computeSpeed(item.sumW, item.sumU);

					double pace = AppUtils.computePace(item.sumW, item.sumU);
					pace = AppUtils.convertPace(AppUtils.distanceMeasure, pace);
					// Paces above 359999 are written as 0, and the fastest pace uses the same
					// limit.
					if (pace > 359999.0)
						pace = 0.0d;

					// The fastest pace is taken from the row's minSpeed value.
					fastestPace = AppUtils.convertPace(AppUtils.distanceMeasure, item.minSpeed);
					if (fastestPace > 359999)
						fastestPace = 0.0d;
					// Step cadence needs both a positive step total and a positive sumK; otherwise
					// the column gets 0.
					if (item.sumI > 0
						 && item.sumK > 0.0)
						avgStepCadence = AppUtils.stepsPerMinute(item.sumI, item.sumK);
					else
						avgStepCadence = 0;

					int avgHeartRate;
					int vi = 0;
					// These averages truncate toward zero: sumC 4510 over sumD 30 gives 150, and a
					// zero divisor leaves 0.
					if (item.sumD > 0.0)
						avgHeartRate = (int) (item.sumC / (double) item.sumD);
					else
						avgHeartRate = vi;

					int avgCycleCadence;
					vi = 0;
					if (item.sumG > 0.0)
						avgCycleCadence = (int) (item.sumF / (double) item.sumG);
					else
						avgCycleCadence = vi;

					int avgPower;
					vi = 0;
					if (item.sumN > 0.0)
						avgPower = (int) (item.sumL / (double) item.sumN);
					else
						avgPower = vi;

					int avgOutput;
					vi = 0;
					// The adjusted value is the rounded fourth root of sumM/sumO: a ratio of
					// 810000 gives 30, and a zero sumO leaves 0.
					if (item.sumO > 0.0) {
						double nPower = item.sumM / (double) item.sumO;
						avgOutput = (int) Math.round(Math.pow(nPower, 0.25d));
					}
					else {
						avgOutput = vi;
					}
					int score;
					vi = 0;
					// Unlike the averages above, the score rounds to the nearest integer instead
					// of truncating.
					if (item.sumQ > 0.0)
						score = (int) Math.round(item.sumP / (double) item.sumQ);
					else
						score = vi;

					// A negative sumS is clamped to 0.
					double sumStride = Math.max(item.sumS, 0d);
					// The ratio of the adjusted value to the average power, written in the
					// variability column.
					double powerOutput = AppUtils.computeRatio(avgOutput, avgPower);

					// Fields follow the header order exactly, so adding or moving a column needs
					// the same change in both places.
					writer.writeField(item.shortName);
					writer.writeField(AppUtils.format("%d", item.sumZ));
					writer.writeField(AppUtils.formatDistance(AppUtils.distanceMeasure, item.sumW, false, false, true));
					writer.writeField(AppUtils.formatNumber(item.sumU));
					writer.writeField(AppUtils.formatRaw(item.sumU));
					writer.writeField(AppUtils.formatElevation(AppUtils.distanceMeasure, item.sumZ2, false, true));
					writer.writeField(AppUtils.formatElevation(AppUtils.distanceMeasure, item.sumA, false, true));
					writer.writeField(AppUtils.formatCalories(item.sumB, false));
					// The per-item averages divide the totals by sumZ.
					writer.writeField(AppUtils.formatDistance(AppUtils.distanceMeasure, item.sumW
						 / item.sumZ, false, false, true));

					writer.writeField(AppUtils.formatNumber(averageTime));
					writer.writeField(AppUtils.formatRaw(averageTime));
					writer.writeField(AppUtils.formatElevation(AppUtils.distanceMeasure,
							item.sumZ2
								/
							item.sumZ,
							false,
							true));
					writer.writeField(AppUtils.formatElevation(AppUtils.distanceMeasure,
							item.sumA
								/ item.sumZ,
							false,
							true));
					writer.writeField(AppUtils.formatCalories(item.sumB
						 / item.sumZ,
							false));
					writer.writeField(AppUtils.formatSpeed(AppUtils.distanceMeasure, averageSpeed, false));
					writer.writeField(AppUtils.formatNumber(pace));
					writer.writeField(AppUtils.formatRaw(pace));
					writer.writeField(AppUtils.formatSpeed(AppUtils.distanceMeasure, item.maxSpeed, false));

					writer.writeField(AppUtils.formatNumber(fastestPace));
					writer.writeField(AppUtils.formatRaw(fastestPace));
					// Steps, step cadence, heart rate and cycle cadence print 0 when they are
					// absent or invalid, while the power columns are formatted with no check.
					String value = AppUtils.isPositive(item.sumI) ? AppUtils.formatSteps(item.sumI, false) : "0";

					writer.writeField(value);
					value = AppUtils.isValidValue(item.maxJ) ? AppUtils.formatNumberValue(item.maxJ, false) : "0";
					writer.writeField(value);
					value = AppUtils.isValidValue(avgStepCadence) ? AppUtils.formatNumberValue(avgStepCadence, false) : "0";
					writer.writeField(value);

					value = item.maxE > 0 ? AppUtils.formatCount(item.maxE, false) : "0";
					writer.writeField(value);
					value = avgHeartRate > 0 ? AppUtils.formatCount(avgHeartRate, false) : "0";
					writer.writeField(value);

					value = item.maxH > 0 ? AppUtils.formatCadence(item.maxH, false) : "0";
					writer.writeField(value);
					value = avgCycleCadence > 0 ? AppUtils.formatCadence(avgCycleCadence, false) : "0";
					writer.writeField(value);
					writer.writeField(AppUtils.formatPower(item.maxR, false));
					writer.writeField(AppUtils.formatPower(avgPower, false));
					writer.writeField(AppUtils.formatPower(avgOutput, false));

					writer.writeField(AppUtils.formatRounded(score, false));
					writer.writeField(AppUtils.formatDecimalText(sumStride, false));
					writer.writeField(AppUtils.formatPower(powerOutput));
					writer.writeField(AppUtils.formatPower(item.maxT, false));
					writer.writeField(AppUtils.formatPower(item.maxU, false));
					writer.writeField(AppUtils.formatPower(item.maxV, false));
					writer.writeField(AppUtils.formatPower(item.maxW, false));
					writer.writeField(AppUtils.formatPower(item.maxX, false));
					writer.writeField(AppUtils.formatPower(item.maxY, false));
					writer.writeNewline();
				}
			}
			// Closed only after every row is written, and only on the path where a file exists.
			writer.close();
		}
		MeterApplication.hookAfterLaunch();
		return writer;
	}
	/**
	 * Lifecycle steps are forwarded to the summary view: stop goes to onStop, resume to onStart,
	 * pause to onResume and view teardown to onPause.
	 */
	@Override void markStopped() {
		super.markStopped();
		summaryView.onStop();
	}
	@Override void markResumed() {
		super.markResumed();
		summaryView.onStart();
	}
	@Override void markPaused() {
		super.markPaused();
		summaryView.onResume();
	}
	@Override void onPreDestroyView() {
		super.onPreDestroyView();
		summaryView.onPause();
	}
}
