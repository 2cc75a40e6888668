package com.lanteza.meter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import java.text.SimpleDateFormat;

/**
 * Fragment that shows a run's split summary and exports one CSV row per split.
 */
public final class SplitsCsvFragment extends RunAnalysisFragment {
	private MeterBaseView summaryView;

	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		addShareMenu(menu);
	}

	@Override public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		C1(true);
	}
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		RunPreferences prefs = new RunPreferences(t());
		this.summaryView = new LapSummaryBuilder(getActivityContext(), prefs.getRunId(), prefs.isTableBlack());
		return summaryView.createView();
	}
	@Override String getBody() {
		return RunStore.buildRunFileUrl(getRunId(),
			"https",
			"csv",
			ViewType.Splits);
	}
	@Override String getFileName(ExportFormat format) {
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
	/**
	 * Writes the split CSV; the header row and each data row must add the same optional columns
	 * under the same conditions, in the same order, or the columns shift.
	 */
	@Override CsvWriter loadRun(boolean gzip, boolean shared) {
		// The before and after hooks bracket the whole export, including when no file or run info
		// is available.
		MeterApplication.hookBeforeLaunch();
		int runId = getRunId();
		String string = RunStore.buildFileName(runId,
			"csv",
			ViewType.Splits);
		CsvWriter writer = new CsvWriter(string, shared);
		writer.setGzipOnClose(gzip);
		String strCompare = AppUtils.listSeparator;
		// Pace text is formatted differently when the list separator is a comma, so a pace value
		// does not split into two fields.
		boolean commaSeparated = strCompare.equals(",");
		// With no output file or no run info, the writer is returned unclosed and nothing is
		// written.
		if (writer.getFile() != null) {
			RunStore.RunInfo runInfo = RunStore.getRunInfo(runId);
			if (runInfo != null) {
				TimePoint startTime = runInfo.getStartTime();
				// Split times are printed in the run's own start time zone, not the device zone.
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", AppUtils.locale);
				format.setTimeZone(runInfo.getStartTimeZone());
				ActivityProfile profile = getStrings();
				String timeLabel = profile.getType().localizeFormat("%sTime");
				String totalTimeLabel = profile.getTypeString("Total%sTime");
				String distanceLabel = AppUtils.distanceUnitLabel(profile.getDistanceUnit());
				String elevationLabel = AppUtils.elevationUnitLabel(profile.getDistanceUnit());
				String speedLabel = AppUtils.speedUnitLabel(profile.getDistanceUnit());
				// This optional leading seconds column must match the optional first field of each
				// data row.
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
				// Each of these conditional header groups is paired with a block in the row loop
				// below that uses the same test.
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
					writer.writeLocalized("CSVHeaderPowerIntensity");
					writer.writeLocalized("CSVHeaderPowerScore");
				}
				if (hasHeartRate()) {
					writer.writeLocalized("CSVHeaderMinimumTemperature");
					writer.writeLocalized("CSVHeaderAverageTemperature");
					writer.writeLocalized("CSVHeaderMaximumTemperature");
				}
				// Total time comes last both here and in every row.
				writer.writeField(totalTimeLabel);
				writer.writeFormatted("CSVHeaderSecsFmt", totalTimeLabel);
				writer.writeNewline();
				// Splits are cut at the profile's split distance in its distance unit.
				RideSeries series = RideSeries.create(runId, profile.getSplitDistance(), profile.getDistanceUnit());
				int count = series.getCount();
				for (int index = 0; index < count; index = index + 1) {
					ActivityMetrics metrics = series.getSample(index);
					// The row time is the run start offset by this metric's value.
					String time = format.format(AppUtils.toDateTime(startTime, metrics.getAverageSpeed()));
					double elevationGain = AppUtils.convertElevation(profile.getDistanceUnit(), metrics.getElevationGain());
					// Values above 359999, just under 100 hours in seconds, are written as 0.
					if (elevationGain > 359999.0)
						elevationGain = 0.0d;
					String latitude = AppUtils.formatPace(metrics.getPace(), commaSeparated);
					double fastestPace = AppUtils.convertElevation(profile.getDistanceUnit(), metrics.getMaxAltitude());
					if (fastestPace > 359999.0)
						fastestPace = 0.0d;
					String longitude = AppUtils.formatPace(metrics.getMaxHeartRate(), commaSeparated);
					if (AppUtils.showSeconds)
						writer.writeField(AppUtils.formatSeconds(metrics.getAverageSpeed()));
					writer.writeField(time);
					writer.writeField(AppUtils.formatNumber(metrics.getDistance()));
					writer.writeField(AppUtils.formatSeconds(metrics.getDistance()));
					writer.writeField(AppUtils.formatNumber(metrics.getHeartRate()));
					writer.writeField(AppUtils.formatSeconds(metrics.getHeartRate()));
					writer.writeField(latitude);
					writer.writeField(longitude);
					writer.writeField(AppUtils.formatElevation(profile.getDistanceUnit(), metrics.getAvgPower(), false, false));
					writer.writeField(AppUtils.formatDistance(profile.getDistanceUnit(), metrics.getCalories(), false, false, false));
					writer.writeField(AppUtils.formatSpeed(profile.getDistanceUnit(), metrics.getAltitude(), false));
					writer.writeField(AppUtils.formatNumber(elevationGain));
					writer.writeField(AppUtils.formatRaw(elevationGain));
					writer.writeField(AppUtils.formatSpeed(profile.getDistanceUnit(), metrics.getLastDistance(), false));
					writer.writeField(AppUtils.formatNumber(fastestPace));
					writer.writeField(AppUtils.formatRaw(fastestPace));
					writer.writeField(AppUtils.formatElevation(profile.getDistanceUnit(), metrics.getLapDistance(), false, false));
					writer.writeField(AppUtils.formatElevation(profile.getDistanceUnit(), metrics.getSplitTime(), false, false));
					if (isMetricUnits())
						writer.writeField(AppUtils.formatCalories(metrics.getAvgHeartRate(), false));
					String value;
					// Invalid values in these optional columns are written as "0" so the column
					// count stays fixed.
					if (isEditable()) {
						value = AppUtils.isValidPower(metrics.getEndIndex()) ? AppUtils.formatPowerValue(metrics.getEndIndex(), false) : "0";
						writer.writeField(value);
						value = AppUtils.isValidValue(metrics.getSplitIndex()) ? AppUtils.formatNumberValue(metrics.getSplitIndex(), false) : "0";
						writer.writeField(value);
						value = AppUtils.isValidValue(metrics.getLapIndex()) ? AppUtils.formatNumberValue(metrics.getLapIndex(), false) : "0";
						writer.writeField(value);
					}
					if (isShared()) {
						value = AppUtils.isValidHeartRate(metrics.getSampleCount()) ? AppUtils.formatCount(metrics.getSampleCount(), false) : "0";
						writer.writeField(value);
						value = AppUtils.isValidHeartRate(metrics.getStrokeCount()) ? AppUtils.formatCount(metrics.getStrokeCount(), false) : "0";
						writer.writeField(value);
					}
					if (isShowingCharts()) {
						value = AppUtils.isValidCadence(metrics.getZoneIndex()) ? AppUtils.formatCadence(metrics.getZoneIndex(), false) : "0";
						writer.writeField(value);
						value = AppUtils.isValidCadence(metrics.getStartIndex()) ? AppUtils.formatCadence(metrics.getStartIndex(), false) : "0";
						writer.writeField(value);
					}
					if (isShowingSplits()) {
						value = AppUtils.formatPower(metrics.getCourseIndex(), false);
						writer.writeField(value);
						value = AppUtils.formatPower(metrics.getPhaseIndex(), false);
						writer.writeField(value);
						value = AppUtils.formatPower(metrics.getStateIndex(), false);
						writer.writeField(value);
						value = AppUtils.formatRounded(metrics.getRoundIndex(), false);
						writer.writeField(value);
						value = AppUtils.formatDecimalText(metrics.getMaxSpeedKmh(), false);
						writer.writeField(value);
						value = AppUtils.formatPower(metrics.getLastAltitude());
						writer.writeField(value);
						value = AppUtils.formatPowerVariability(metrics.getPowerIntensity());
						writer.writeField(value);
						value = AppUtils.formatPowerScore(metrics.getUnitIndex());
						writer.writeField(value);
					}
					if (hasHeartRate()) {
						value = AppUtils.formatTemperature(metrics.getTargetMin(), 1, false);
						writer.writeField(value);
						value = AppUtils.formatTemperature(metrics.getCadence(), 1, false);
						writer.writeField(value);
						value = AppUtils.formatTemperature(metrics.getTargetAverage(), 1, false);
						writer.writeField(value);
					}
					writer.writeField(AppUtils.formatNumber(metrics.getTotalTime()));
					writer.writeField(AppUtils.formatSeconds(metrics.getTotalTime()));
					writer.writeNewline();
				}
				// The writer is closed only after all rows are written; gzip, if requested, is
				// applied then.
				writer.close();
			}
		}
		MeterApplication.hookAfterLaunch();
		return writer;
	}
	@Override void markStopped() {
		super.markStopped();
		// The view is read into a local and checked, since lifecycle calls can arrive before
		// onCreateView or after it is torn down.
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
