/*
 * Exports the summary rows shown by its presenter as a CSV file: a localized header line, then one
 * line per row with totals, per-count averages and maxima in the user's distance unit. The
 * presenter is built in onCreateView from the activity ID in the fragment arguments, and it then
 * receives the lifecycle calls forwarded from the base class hooks, so those hooks rely on the
 * view having been created. buildExport runs between the application's before-launch and
 * after-launch hooks and hands the writer back to the caller.
 */
package com.lanteza.meter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

public final class CsvExportFragment2 extends RunSummariesFragment {

	/**
	 * Created in onCreateView; every lifecycle forwarder below dereferences it.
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

	/**
	 * Typed view over a Bundle that stores the activity ID under the key built by key(), so reads
	 * and writes use the same name.
	 */
	final static class ActivityArgs extends DialogArgs {

		int getActivityId() {
			// Returns 0 when the arguments carry no activity ID.
			return bundle.getInt(key("activityID"), 0);
		}

		void setActivityId(final int value) {
			bundle.putInt(key("activityID"), value);
		}

		ActivityArgs() {
			super();
		}

		ActivityArgs(final Bundle bundle) {
			super(bundle);
		}

	}

	@Override
	CsvWriter buildExport(final boolean mailActivities, final boolean compress) {
		MeterApplication.hookBeforeLaunch();

		final String fileName = getRunSummaryUrl();
		final CsvWriter writer = new CsvWriter(fileName, compress);
		writer.setGzipOnClose(mailActivities);

		// Header and body are written only when the writer obtained a file.
		if (writer.getFile() != null) {
			final String distanceUnit = AppUtils.distanceUnitLabel(AppUtils.distanceMeasure);
			final String paceUnit = AppUtils.speedUnitLabel(AppUtils.distanceMeasure);
			final String ascentUnit = AppUtils.elevationUnitLabel(AppUtils.distanceMeasure);

			writer.writeLocalized("CSVHeaderActivity");
			writer.writeLocalized("CSVHeaderCount");

			writer.writeFormatted("CSVHeaderDistanceFmt", distanceUnit);

			final ActivityTypeInfo activityTypeItem = ActivityTypeInfo.find(ActivityTypeInfo.getCurrentType());
			// The time header comes from the current activity type's localized format. It is
			// written once as is and once wrapped in the seconds format, which gives a time column
			// and a seconds column.
			String remainingFormat = activityTypeItem.localizeFormat("%sTime");
			writer.writeField(remainingFormat);
			writer.writeFormatted("CSVHeaderSecsFmt", remainingFormat);

			writer.writeFormatted("CSVHeaderAscentFmt", ascentUnit);
			writer.writeFormatted("CSVHeaderDescentFmt", ascentUnit);
			// One of two energy headers, chosen by the global calorie setting.
			writer.writeLocalized(AppUtils.useCalories ? "CSVHeaderCalories" : "CSVHeaderEnergyBurn");
			writer.writeFormatted("CSVHeaderAverageDistanceFmt", distanceUnit);

			remainingFormat = activityTypeItem.localizeFormat("Average%sTime");
			writer.writeField(remainingFormat);
			writer.writeFormatted("CSVHeaderSecsFmt", remainingFormat);

			writer.writeFormatted("CSVHeaderAverageAscentFmt", ascentUnit);
			writer.writeFormatted("CSVHeaderAverageDescentFmt", ascentUnit);
			writer.writeLocalized(AppUtils.useCalories ? "CSVHeaderAverageCalories" : "CSVHeaderAverageEnergyBurn");
			writer.writeFormatted("CSVHeaderAverageSpeedFmt", paceUnit);
			writer.writeLocalized("CSVHeaderAveragePace");
			writer.writeLocalized("CSVHeaderAveragePaceSecs");
			writer.writeFormatted("CSVHeaderFastestSpeedFmt", paceUnit);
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

			final MeterRowList rows = presenter.getRows();
			// Groups run from the last index down to 0, and rows within a group run from 0 up, so
			// later groups come first in the file.
			for (int groupIndex = rows.getNextGroupIndex() - 1; groupIndex >= 0; groupIndex--) {
				for (int rowIndex = 0, rows2 = rows.getNextIndex(groupIndex);
						rowIndex < rows2;
						rowIndex++) {
					final MeterRowList.MeterRow values = rows.findRow(groupIndex, rowIndex);
					// Sums are divided by sumZ, the row's count, to get per-item averages. For
					// example, sumU 3600 with sumZ 4 gives 900 for the average time columns.
					final double minutes = (values.sumU / values.sumZ);

					final double averageSpeed = (AppUtils.computeSpeed(values.sumW, values.sumU));
					final double pace = AppUtils.computePace(values.sumW, values.sumU);
					final double fastestPace = (AppUtils.convertPace(AppUtils.distanceMeasure, pace));

					// A pace above 359999 seconds, which is 99:59:59, is written as 0 instead of
					// the converted value.
					final double fastestSeconds = ((fastestPace > 359999.0) ? 0.0 : fastestPace);
					final double fastest = (AppUtils.convertPace(AppUtils.distanceMeasure, values.minSpeed));
					final double fastestSeconds2 = (fastest > 359999.0) ? 0.0 : fastest;
					// Average step cadence needs both a positive step total and a positive sumK;
					// otherwise it is 0.
					final int intervalScore = ((values.sumI > 0) && (values.sumK > 0.0)) ? AppUtils.stepsPerMinute(values.sumI, values.sumK) : 0;
					// Each ratio average falls back to 0 when its denominator is not positive. It
					// is then truncated to an int for the integer formatters.
					final double stepCadenceAvg = (values.sumD > 0.0) ? (values.sumC / values.sumD) : 0.0;
					final int stepCadenceAvg2 = (int) stepCadenceAvg;
					final double heartRateAvg = (values.sumG > 0.0) ? (values.sumF / values.sumG) : 0.0;
					final int heartRateAvg2 = (int) heartRateAvg;
					final double normalizedPower = (values.sumN > 0.0) ? (values.sumL / values.sumN) : 0.0;
					final int normalizedPower2 = (int) normalizedPower;
					final double powerAvg = (values.sumO > 0.0) ? (values.sumM / values.sumO) : 0.0;
					// Takes the rounded fourth root of the averaged value, so 160000 becomes 20. A
					// non-positive average yields 0.
					final int powerAvg2 = (int) ((powerAvg > 0.0) ? Math.round(Math.pow(powerAvg, 0.25)) : 0.0);
					final double powerAvg4 = (values.sumQ > 0.0) ? (values.sumP / values.sumQ) : 0.0;
					final int powerAvg3 = (int) Math.round(powerAvg4);
					final double speedRaw = Math.max(values.sumS, 0.0);
					// Ratio of the rounded fourth-root value to the truncated normalizedPower2
					// average, written through formatPowerIntensity.
					final double hybridPower = AppUtils.computeRatio(powerAvg2, normalizedPower2);
					final Activity2 previous = values.getPreviousLap();
					final String lapName = previous.getNameOrDefault();

					// Fields are positional: the order of these writeField calls alone decides
					// which header each value sits under. Adding or moving a header therefore
					// needs the matching change here.
					writer.writeField(lapName);
					writer.writeField(AppUtils.format("%d", values.sumZ));
					writer.writeField(AppUtils.formatDistance(AppUtils.distanceMeasure, values.sumW, false, false, true));
					writer.writeField(AppUtils.formatTime(values.sumU));
					writer.writeField(AppUtils.formatSeconds(values.sumU));
					writer.writeField(AppUtils.formatElevation(AppUtils.distanceMeasure, values.sumZ2, false, true));
					writer.writeField(AppUtils.formatElevation(AppUtils.distanceMeasure, values.sumA, false, true));
					writer.writeField(AppUtils.formatCalories(values.sumB, false));
					writer.writeField(AppUtils.formatDistance(AppUtils.distanceMeasure, (values.sumW / values.sumZ), false, false, true));
					writer.writeField(AppUtils.formatTime(minutes));
					writer.writeField(AppUtils.formatSeconds(minutes));
					writer.writeField(AppUtils.formatElevation(AppUtils.distanceMeasure, (values.sumZ2 / values.sumZ), false, true));
					writer.writeField(AppUtils.formatElevation(AppUtils.distanceMeasure, (values.sumA / values.sumZ), false, true));
					writer.writeField(AppUtils.formatCalories((values.sumB / values.sumZ), false));
					writer.writeField(AppUtils.formatSpeed(AppUtils.distanceMeasure, averageSpeed, false));
					writer.writeField(AppUtils.formatTime(fastestSeconds));
					writer.writeField(AppUtils.formatSeconds(fastestSeconds));
					writer.writeField(AppUtils.formatSpeed(AppUtils.distanceMeasure, values.maxSpeed, false));
					writer.writeField(AppUtils.formatTime(fastestSeconds2));
					writer.writeField(AppUtils.formatSeconds(fastestSeconds2));
					// A missing or non-positive count or rate is written as a literal 0 rather
					// than a formatted zero.
					writer.writeField(AppUtils.isPositive(values.sumI) ? AppUtils.formatSteps(values.sumI, false) : "0");
					writer.writeField(AppUtils.isValidValue(values.maxJ) ? AppUtils.formatStepCadence(values.maxJ, false) : "0");
					writer.writeField(AppUtils.isValidValue(intervalScore) ? AppUtils.formatValue(intervalScore, false) : "0");
					writer.writeField((values.maxE > 0) ? AppUtils.formatCadence(values.maxE, false) : "0");
					writer.writeField((stepCadenceAvg2 > 0) ? AppUtils.formatCadence(stepCadenceAvg2, false) : "0");
					writer.writeField((values.maxH > 0) ? AppUtils.formatHeartRate(values.maxH, false) : "0");
					writer.writeField((heartRateAvg2 > 0) ? AppUtils.formatHeartRate(heartRateAvg2, false) : "0");
					writer.writeField(AppUtils.formatPower(values.maxR, false));
					writer.writeField(AppUtils.formatPower(normalizedPower2, false));
					writer.writeField(AppUtils.formatPower(powerAvg2, false));
					writer.writeField(AppUtils.formatPowerIndex(powerAvg3, false));
					writer.writeField(AppUtils.formatPower(speedRaw, false));
					writer.writeField(AppUtils.formatPowerIntensity(hybridPower));
					writer.writeField(AppUtils.formatPower(values.maxT, false));
					writer.writeField(AppUtils.formatPower(values.maxU, false));
					writer.writeField(AppUtils.formatPower(values.maxV, false));
					writer.writeField(AppUtils.formatPower(values.maxW, false));
					writer.writeField(AppUtils.formatPower(values.maxX, false));
					writer.writeField(AppUtils.formatPower(values.maxY, false));

					writer.writeNewline();
				}
			}

			// The file is closed here, so callers receive an already closed writer whenever a file
			// was written.
			writer.close();
		}

		// Runs whether or not a file was obtained, pairing with the hook at the start.
		MeterApplication.hookAfterLaunch();

		return writer;
	}

	@Override
	String getRunSummaryUrl() {
		// Always Activities.csv; buildExport passes it to CsvWriter as the file name.
		return AppUtils.format("Activities.%s", "csv");
	}

	@Override
	String getExportSubject() {
		// The subject is the app name followed by the localized label of the activities tab.
		return AppUtils.format("%s %s", AppUtils.getAppName(), AppUtils.localize("TabActivities"));
	}

	@Override
	public void onCreate(final Bundle args) {
		super.onCreate(args);
		// Without this the framework does not call onCreateOptionsMenu, which adds the export
		// entry.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		addExportMenu(menu);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedState) {
		final ActivityArgs args = new ActivityArgs(getArguments());
		// The presenter is rebuilt on every view creation from the argument bundle, and its view
		// becomes the fragment's content.
		presenter = new RunSummaryProvider2(getActivityContext(), args.getActivityId());

		return presenter.asView();
	}

}
