/*
 * Shows a run's lap summary table and exports the run's splits as a CSV file. loadRun writes a
 * localized header whose optional column groups depend on showSeconds and on the fragment's
 * isMetricUnits, isEditable, isShared, isShowingCharts, isShowingSplits and hasHeartRate checks.
 * It then writes one line for each split from RideSeries, using the same checks so that each row
 * has as many fields as the header. getBody, getFileName and getSubject supply share text built by
 * RunStore for the Splits view.
 */
package com.lanteza.meter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import java.text.SimpleDateFormat;

public final class SplitsCsvFragment extends RunAnalysisFragment {
	/**
	 * Created in onCreateView; the lifecycle overrides skip it while it is null.
	 */
	private MeterBaseView summaryView;

	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		addShareMenu(menu);
	}

	@Override public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setHasOptionsMenu(true);
	}
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		RunPreferences prefs = new RunPreferences(getArguments());
		// The table is built for the run id held in the fragment arguments, using its isTableBlack
		// setting.
		this.summaryView = new LapSummaryBuilder(getActivityContext(), prefs.getRunId(), prefs.isTableBlack());
		return summaryView.asView();
	}
	@Override String getBody() {
		return RunStore.buildRunFileUrl(getRunId(),
			"https",
			"csv",
			ViewType.Splits);
	}
	@Override String getFileName(ExportFormat format) {
		// A File request becomes CSVFile, and any other format becomes CSVURL, before the email
		// body is built.
		if (format == ExportFormat.File)
			format = ExportFormat.CSVFile;
		else
			format = ExportFormat.CSVURL;
		return RunStore.buildEmailBody(getRunId(), format);
	}
	@Override String getSubject() {
		return RunStore.buildRunTitle(getRunId(),
			ViewType.Splits);
	}
	@Override CsvWriter loadRun(boolean gzip, boolean shared) {
		MeterApplication.hookBeforeLaunch();
		int runId = getRunId();
		// The file name is built from the run id, the csv extension and the Splits view.
		String string = RunStore.buildFileName(runId,
			"csv",
			ViewType.Splits);
		CsvWriter writer = new CsvWriter(string, shared);
		writer.setGzipOnClose(gzip);
		String strCompare = AppUtils.listSeparator;
		// Whether the list separator is a comma is passed to formatCoordinate for latitude and
		// longitude.
		boolean commaSeparated = strCompare.equals(",");
		// With no file, or with no run info, no header or rows are written and the writer is not
		// closed, but it is still returned.
		if (writer.getFile() != null) {
			RunStore.RunInfo runInfo = RunStore.getRunInfo(runId);
			if (runInfo != null) {
				TimePoint startTime = runInfo.getStartTime();
				// Timestamps are written as yyyy-MM-dd HH:mm:ss in the time zone the run started
				// in, not in the formatter's default zone.
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", AppUtils.locale);
				format.setTimeZone(runInfo.getStartTimeZone());
				// The units, the labels and the split distance all come from the run's profile.
				Activity2 profile = getStrings();
				String timeLabel = profile.getType().localizeFormat("%sTime");
				String totalTimeLabel = profile.getTypeString("Total%sTime");
				String distanceLabel = AppUtils.distanceUnitLabel(profile.getDistanceUnit());
				String elevationLabel = AppUtils.elevationUnitLabel(profile.getDistanceUnit());
				String speedLabel = AppUtils.speedUnitLabel(profile.getDistanceUnit());
				// The optional leading seconds column has a matching showSeconds check in each
				// row.
				if (AppUtils.showSeconds)
					writer.writeField(AppUtils.localize("CSVHeaderTimeSecs"));
				writer.writeLocalized("CSVHeaderTime");
				writer.writeField(timeLabel);
				writer.writeFormatted("CSVHeaderSecsFmt", timeLabel);
				writer.writeLocalized("CSVHeaderStoppedTime");
				writer.writeLocalized("CSVHeaderStoppedTimeSecs");
				writer.writeLocalized("CSVHeaderLatitude");
				writer.writeLocalized("CSVHeaderLongitude");
				writer.writeFormatted("CSVHeaderElevationFmt", elevationLabel);
				writer.writeFormatted("CSVHeaderDistanceFmt", distanceLabel);
				writer.writeFormatted("CSVHeaderAverageSpeedFmt", speedLabel);
				writer.writeLocalized("CSVHeaderAveragePace");
				writer.writeLocalized("CSVHeaderAveragePaceSecs");
				writer.writeFormatted("CSVHeaderFastestSpeedFmt", speedLabel);
				writer.writeLocalized("CSVHeaderFastestPace");
				writer.writeLocalized("CSVHeaderFastestPaceSecs");
				writer.writeFormatted("CSVHeaderAscentFmt", elevationLabel);
				writer.writeFormatted("CSVHeaderDescentFmt", elevationLabel);
				// Each optional group below is gated by one check, and the row loop repeats the
				// same checks in the same order; changing one without the other shifts every later
				// column.
				if (isMetricUnits())
					writer.writeLocalized(AppUtils.useCalories ? "CSVHeaderCalories" : "CSVHeaderEnergyBurn");
				if (isEditable()) {
					writer.writeLocalized("CSVHeaderSteps");
					writer.writeLocalized("CSVHeaderMaximumStepCadence");
					writer.writeLocalized("CSVHeaderAverageStepCadence");
				}
				if (isShared()) {
					writer.writeLocalized("CSVHeaderMaximumHeartRate");
					writer.writeLocalized("CSVHeaderAverageHeartRate");
				}
				if (isShowingCharts()) {
					writer.writeLocalized("CSVHeaderMaximumCycleCadence");
					writer.writeLocalized("CSVHeaderAverageCycleCadence");
				}
				if (isShowingSplits()) {
					writer.writeLocalized("CSVHeaderMaximumPower");
					writer.writeLocalized("CSVHeaderAveragePower");
					writer.writeLocalized("CSVHeaderAdjustedPower");
					writer.writeLocalized("CSVHeaderAveragePowerBalance");
					writer.writeLocalized("CSVHeaderPowerOutput");
					writer.writeLocalized("CSVHeaderPowerVariability");
					// The power group has eight columns, matched by eight fields in each row.
					writer.writeLocalized("CSVHeaderPowerIntensity");
					writer.writeLocalized("CSVHeaderPowerScore");
				}
				if (hasHeartRate()) {
					writer.writeLocalized("CSVHeaderMinimumTemperature");
					writer.writeLocalized("CSVHeaderAverageTemperature");
					writer.writeLocalized("CSVHeaderMaximumTemperature");
				}
				// Total time comes last and is filled from getEndRunTimeOffset in each row.
				writer.writeField(totalTimeLabel);
				writer.writeFormatted("CSVHeaderSecsFmt", totalTimeLabel);
				writer.writeNewline();
				// Splits are cut at the profile's split distance, in the profile's distance unit.
				RideSeries series = RideSeries.create(runId, profile.getSplitDistance(), profile.getDistanceUnit());
				int count = series.getCount();
				for (int index = 0; index < count; index = index + 1) {
					ActivityMetrics metrics = series.getSample(index);
					// The clock time of each split is the run's start plus the split's end time
					// offset.
					String time = format.format(AppUtils.toDateTime(startTime, metrics.getEndTimeOffset()));
					// Converted average and fastest pace values above 359999 are written as 0, and
					// these two values fill the pace columns of the header.
					double elevationGain = AppUtils.convertElevation(profile.getDistanceUnit(), metrics.getAveragePace());
					if (elevationGain > 359999.0)
						elevationGain = 0.0d;
					String latitude = AppUtils.formatCoordinate(metrics.getLatitude(), commaSeparated);
					double fastestPace = AppUtils.convertElevation(profile.getDistanceUnit(), metrics.getFastestPace());
					if (fastestPace > 359999.0)
						fastestPace = 0.0d;
					String longitude = AppUtils.formatCoordinate(metrics.getLongitude(), commaSeparated);
					if (AppUtils.showSeconds)
						writer.writeField(AppUtils.formatSeconds(metrics.getEndTimeOffset()));
					writer.writeField(time);
					// Interval run time and stopped time each appear twice, once through
					// formatNumber and once through formatSeconds, to match their paired headers.
					writer.writeField(AppUtils.formatNumber(metrics.getIntervalRunTime()));
					writer.writeField(AppUtils.formatSeconds(metrics.getIntervalRunTime()));
					writer.writeField(AppUtils.formatNumber(metrics.getStoppedTime()));
					writer.writeField(AppUtils.formatSeconds(metrics.getStoppedTime()));
					writer.writeField(latitude);
					writer.writeField(longitude);
					writer.writeField(AppUtils.formatElevation(profile.getDistanceUnit(), metrics.getAltitude(), false, false));
					writer.writeField(AppUtils.formatDistance(profile.getDistanceUnit(), metrics.getEndDistanceOffset(), false, false, false));
					writer.writeField(AppUtils.formatSpeed(profile.getDistanceUnit(), metrics.getAverageSpeed(), false));
					writer.writeField(AppUtils.formatNumber(elevationGain));
					writer.writeField(AppUtils.formatRaw(elevationGain));
					writer.writeField(AppUtils.formatSpeed(profile.getDistanceUnit(), metrics.getFastestSpeed(), false));
					writer.writeField(AppUtils.formatNumber(fastestPace));
					writer.writeField(AppUtils.formatRaw(fastestPace));
					writer.writeField(AppUtils.formatElevation(profile.getDistanceUnit(), metrics.getAscent(), false, false));
					writer.writeField(AppUtils.formatElevation(profile.getDistanceUnit(), metrics.getDescent(), false, false));
					if (isMetricUnits())
						writer.writeField(AppUtils.formatCalories(metrics.getCalories(), false));
					String value;
					if (isEditable()) {
						// Invalid step, heart rate and cadence values are written as 0, while the
						// power values are formatted with no validity check.
						value = AppUtils.isValidPower(metrics.getSteps()) ? AppUtils.formatPower(metrics.getSteps(), false) : "0";
						writer.writeField(value);
						value = AppUtils.isValidValue(metrics.getMaxStepsPerMinute()) ? AppUtils.formatNumberValue(metrics.getMaxStepsPerMinute(), false) : "0";
						writer.writeField(value);
						value = AppUtils.isValidValue(metrics.getAvgStepsPerMinute()) ? AppUtils.formatNumberValue(metrics.getAvgStepsPerMinute(), false) : "0";
						writer.writeField(value);
					}
					if (isShared()) {
						value = AppUtils.isValidHeartRate(metrics.getMaxHeartRate()) ? AppUtils.formatCount(metrics.getMaxHeartRate(), false) : "0";
						writer.writeField(value);
						value = AppUtils.isValidHeartRate(metrics.getAvgHeartRate()) ? AppUtils.formatCount(metrics.getAvgHeartRate(), false) : "0";
						writer.writeField(value);
					}
					if (isShowingCharts()) {
						value = AppUtils.isValidCadence(metrics.getMaxCrankRpm()) ? AppUtils.formatCadence(metrics.getMaxCrankRpm(), false) : "0";
						writer.writeField(value);
						value = AppUtils.isValidCadence(metrics.getAvgCrankRpm()) ? AppUtils.formatCadence(metrics.getAvgCrankRpm(), false) : "0";
						writer.writeField(value);
					}
					if (isShowingSplits()) {
						value = AppUtils.formatPower(metrics.getMaxPower(), false);
						writer.writeField(value);
						value = AppUtils.formatPower(metrics.getAvgPower(), false);
						writer.writeField(value);
						value = AppUtils.formatPower(metrics.getNormalizedPower(), false);
						writer.writeField(value);
						value = AppUtils.formatRounded(metrics.getPowerBalance(), false);
						writer.writeField(value);
						value = AppUtils.formatDecimalText(metrics.getPowerOutput(), false);
						writer.writeField(value);
						value = AppUtils.formatPower(metrics.getVariabilityIndex());
						writer.writeField(value);
						value = AppUtils.formatPowerVariability(metrics.getIntensityFactor());
						writer.writeField(value);
						value = AppUtils.formatPowerScore(metrics.getTrainingStressScore());
						writer.writeField(value);
					}
					// The temperature columns appear only when hasHeartRate is true, as in the
					// header.
					if (hasHeartRate()) {
						value = AppUtils.formatTemperature(metrics.getMinTemperature(), 1, false);
						writer.writeField(value);
						value = AppUtils.formatTemperature(metrics.getAvgTemperature(), 1, false);
						writer.writeField(value);
						value = AppUtils.formatTemperature(metrics.getMaxTemperature(), 1, false);
						writer.writeField(value);
					}
					writer.writeField(AppUtils.formatNumber(metrics.getEndRunTimeOffset()));
					writer.writeField(AppUtils.formatSeconds(metrics.getEndRunTimeOffset()));
					writer.writeNewline();
				}
				// The file is closed only after every split is written, and only when run info was
				// found.
				writer.close();
			}
		}
		// hookAfterLaunch runs on every path and pairs with the hookBeforeLaunch call at the
		// start.
		MeterApplication.hookAfterLaunch();
		return writer;
	}
	@Override void markStopped() {
		super.markStopped();
		// Each callback forwards to the view only once onCreateView has set it.
		MeterBaseView view = this.summaryView;
		if (view != null)
			view.onStop();
	}
	@Override void markResumed() {
		super.markResumed();
		MeterBaseView view = this.summaryView;
		if (view != null)
			view.onStart();
	}
	@Override void markPaused() {
		// Pausing clears the table's selection instead of forwarding a lifecycle call.
		super.markPaused();
		MeterBaseView view = this.summaryView;
		if (view != null)
			TableView.clearSelection(view.getView());
	}
	@Override void onPreDestroyView() {
		super.onPreDestroyView();
		MeterBaseView view = this.summaryView;
		if (view != null)
			view.onPause();
	}
}
