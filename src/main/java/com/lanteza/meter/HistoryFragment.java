/*
 * Fragment that shows run summaries grouped by a chosen period and exports them as CSV. The period
 * is read from, and written to, column historySavedSummary of the meter row with key 1. showPeriod
 * swaps the content pane: HistorySummaryAdapter for All, PeriodChartView for the others, and the
 * export reads its rows from whichever pane is current. The options menu shows a submenu titled
 * after the current period, and each item switches to its period and saves the choice.
 */
package com.lanteza.meter;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public final class HistoryFragment extends RunSummariesFragment {
	/**
	 * Created in onCreateView; showPeriod adds panes to it, so it must exist before any period is
	 * shown.
	 */
	private FrameLayout contentLayout;
	private MeterPane currentView;
	private Period period;

	/**
	 * The old pane is paused before its views are removed and stopped after, then dropped. The new
	 * pane is resumed, attached and started in that order. The menu is invalidated so the submenu
	 * title follows the new period. persist is false when the same period is only rebuilt.
	 */
	private void showPeriod(Period newPeriod, boolean persist) {
		if (this.currentView != null) {
			this.currentView.onPause();
		}
		this.contentLayout.removeAllViews();
		if (this.currentView != null) {
			this.currentView.onStop();
			this.currentView = null;
		}
		this.period = newPeriod;
		if (newPeriod == Period.All) {
			this.currentView = new HistorySummaryAdapter(requireContext());
		} else {
			// A new user's saved period, Calendar, sums months, as its menu title and export header say.
			this.currentView = new PeriodChartView(requireContext(), newPeriod == Period.Calendar ? Period.Months : newPeriod);
		}
		this.currentView.onResume();
		this.contentLayout.addView(this.currentView.asView());
		this.currentView.onStart();
		Activity activity = getActivity();
		if (activity != null) {
			activity.invalidateOptionsMenu();
		}
		if (persist) {
			savePeriod(newPeriod.getCode());
		}
	}

	private int loadSavedPeriod() {
		// The statement is cached and reused; it is stepped once to read the single row, then
		// reset so the next call can run it again.
		SqlStatement stmt = SqlStatement.getCached("SELECT historySavedSummary FROM meter WHERE key=1");
		stmt.step();
		int period = stmt.getInt();
		stmt.resetAndDeactivate();
		return period;
	}

	private void savePeriod(int periodCode) {
		// Binds the period's code and updates the same single row that loadSavedPeriod reads.
		SqlStatement stmt = SqlStatement.getCached("UPDATE meter SET historySavedSummary=? WHERE key=1");
		stmt.bindInt(periodCode);
		stmt.stepWithLogging(false);
		stmt.resetAndDeactivate();
	}

	@Override
	void markPaused() {
		// Rebuilds the pane for the current period without saving it again.
		super.markPaused();
		showPeriod(this.period, false);
	}

	@Override
	CsvWriter buildExport(boolean compress, boolean retainFile) {
		// The export work is wrapped between hookBeforeLaunch and hookAfterLaunch, and the writer
		// is returned even when no file could be opened.
		MeterApplication.hookBeforeLaunch();

		String url = getRunSummaryUrl();
		CsvWriter csvWriter = new CsvWriter(url, retainFile);
		csvWriter.setGzipOnClose(compress);

		// Nothing is written unless the writer has a file; the header order below must match the
		// field order in the row loop.
		if (csvWriter.getFile() != null) {
			String distanceColumnHeader = AppUtils.distanceUnitLabel(AppUtils.distanceMeasure);
			String speedColumnHeader = AppUtils.speedUnitLabel(AppUtils.distanceMeasure);
			String altitudeColumnHeader = AppUtils.elevationUnitLabel(AppUtils.distanceMeasure);
			DateFormat dateFormatter;

			// Each grouping period writes a date column header and gets a matching formatter. All
			// leaves dateFormatter null and writes no date column, and the row loop skips the date
			// field for All in the same way.
			switch (this.period) {
				case Years:
					dateFormatter = new SimpleDateFormat("yyyy", AppUtils.locale);
					csvWriter.writeLocalized("CalendarYear");
					break;
				case Calendar:
				case Months:
					dateFormatter = new SimpleDateFormat("yyyy-MM", AppUtils.locale);
					csvWriter.writeLocalized("CalendarMonth");
					break;
				case Weeks:
					dateFormatter = new SimpleDateFormat("yyyy-MM-dd", AppUtils.locale);
					csvWriter.writeLocalized("CalendarWeek");
					break;
				case Days:
					dateFormatter = new SimpleDateFormat("yyyy-MM-dd", AppUtils.locale);
					csvWriter.writeLocalized("CalendarDay");
					break;
				default:
					dateFormatter = null;
					break;
			}

			csvWriter.writeLocalized("CSVHeaderActivity");
			csvWriter.writeLocalized("CSVHeaderCount");
			csvWriter.writeFormatted("CSVHeaderDistanceFmt", distanceColumnHeader);

			ActivityTypeInfo activityType = ActivityTypeInfo.find(ActivityTypeInfo.getCurrentType());
			// The localized time header serves both as its own column name and as the argument to
			// the seconds-column header format.
			String timeResourcePattern = activityType.localizeFormat("%sTime");
			String timeColumnHeader = timeResourcePattern;

			csvWriter.writeField(timeColumnHeader);
			csvWriter.writeFormatted("CSVHeaderSecsFmt", timeColumnHeader);

			csvWriter.writeFormatted("CSVHeaderAscentFmt", altitudeColumnHeader);
			csvWriter.writeFormatted("CSVHeaderDescentFmt", altitudeColumnHeader);
			csvWriter.writeLocalized(AppUtils.useCalories ? "CSVHeaderCalories" : "CSVHeaderEnergyBurn");
			csvWriter.writeFormatted("CSVHeaderAverageDistanceFmt", distanceColumnHeader);

			String averageTimeResourcePattern = activityType.localizeFormat("Average%sTime");
			String averageTimeColumnHeader = averageTimeResourcePattern;
			csvWriter.writeField(averageTimeColumnHeader);
			csvWriter.writeFormatted("CSVHeaderSecsFmt", averageTimeColumnHeader);

			csvWriter.writeFormatted("CSVHeaderAverageAscentFmt", altitudeColumnHeader);
			csvWriter.writeFormatted("CSVHeaderAverageDescentFmt", altitudeColumnHeader);
			csvWriter.writeLocalized(AppUtils.useCalories ? "CSVHeaderAverageCalories" : "CSVHeaderAverageEnergyBurn");
			csvWriter.writeFormatted("CSVHeaderAverageSpeedFmt", speedColumnHeader);
			csvWriter.writeLocalized("CSVHeaderAveragePace");
			csvWriter.writeLocalized("CSVHeaderAveragePaceSecs");
			csvWriter.writeFormatted("CSVHeaderFastestSpeedFmt", speedColumnHeader);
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

			// Rows come from the pane on screen, so the export matches the period being shown.
			MeterRowList rows = this.currentView.getRows();
			int groupCount = rows.getNextGroupIndex();

			// Groups are written from the last index down to zero, while the rows within each
			// group keep their ascending order.
			for (int g = groupCount - 1; g >= 0; g--) {
				int rowCount = rows.getNextIndex(g);
				for (int r = 0; r < rowCount; r++) {
					MeterRowList.MeterRow row = rows.findRow(g, r);
					double totalSeconds = row.sumU;
					// Totals are divided by sumZ, which is also written as the count column; for
					// example sumU of 3600 and sumZ of 4 give 900 seconds per entry.
					double averageTimeSeconds = totalSeconds / row.sumZ;
					double averageSpeed = AppUtils.computeSpeed(row.sumW, totalSeconds);
					double averagePace = AppUtils.computePace(row.sumW, row.sumU);
					averagePace = AppUtils.convertPace(AppUtils.distanceMeasure, averagePace);
					// Paces beyond 99:59:59 are written as zero
					if (averagePace > 359999.0) {
						averagePace = 0.0;
					}

					// The fastest pace is taken from row.minSpeed through the same conversion, and
					// is capped at the same limit as the average.
					double fastestPace = AppUtils.convertPace(AppUtils.distanceMeasure, row.minSpeed);
					if (fastestPace > 359999.0) {
						fastestPace = 0.0;
					}

					int stepCadence = 0;
					// Cadence is computed only when both step and time totals are positive;
					// otherwise the column stays 0.
					if (row.sumI > 0 && row.sumK > 0.0) {
						stepCadence = AppUtils.stepsPerMinute(row.sumI, row.sumK);
					}

					int averageHeartRate = 0;
					if (row.sumD > 0.0) {
						// A weighted average truncated to an integer, e.g. 540000 over 3600 gives
						// 150.
						averageHeartRate = (int) (row.sumC / row.sumD);
					}

					int averageCycleCadence = 0;
					if (row.sumG > 0.0) {
						averageCycleCadence = (int) (row.sumF / row.sumG);
					}

					int averagePower = 0;
					if (row.sumN > 0.0) {
						averagePower = (int) (row.sumL / row.sumN);
					}

					int adjustedPower = 0;
					if (row.sumO > 0.0) {
						// Fourth root of the weighted mean, rounded; a mean of 1.6e9 gives 200.
						adjustedPower = (int) Math.round(Math.pow(row.sumM / row.sumO, 0.25));
					}

					int averagePowerBalance = 0;
					if (row.sumQ > 0.0) {
						averagePowerBalance = (int) Math.round(row.sumP / row.sumQ);
					}

					// Negative totals are written as zero.
					double powerOutput = Math.max(row.sumS, 0.0);
					// Ratio of adjusted to average power, both already truncated or rounded to
					// integers above.
					double powerVariability = AppUtils.computeRatio(adjustedPower, averagePower);

					if (this.period != Period.All) {
						// dateFormatter is non-null for every period except All, and this guard
						// skips All.
						csvWriter.writeField(dateFormatter.format(row.calendar.getTime()));
					}
					csvWriter.writeField(row.getPreviousLap().getNameOrDefault());
					csvWriter.writeField(AppUtils.format("%d", row.sumZ));
					csvWriter.writeField(AppUtils.formatDistance(AppUtils.distanceMeasure, row.sumW, false, false, true));
					csvWriter.writeField(AppUtils.formatDuration(row.sumU));
					csvWriter.writeField(AppUtils.formatNumber(row.sumU));
					csvWriter.writeField(AppUtils.formatElevation(AppUtils.distanceMeasure, row.sumZ2, false, true));
					csvWriter.writeField(AppUtils.formatElevation(AppUtils.distanceMeasure, row.sumA, false, true));
					csvWriter.writeField(AppUtils.formatEnergy(row.sumB, false));
					csvWriter.writeField(AppUtils.formatDistance(AppUtils.distanceMeasure, row.sumW / row.sumZ, false, false, true));
					csvWriter.writeField(AppUtils.formatDuration(averageTimeSeconds));
					csvWriter.writeField(AppUtils.formatNumber(averageTimeSeconds));
					csvWriter.writeField(AppUtils.formatElevation(AppUtils.distanceMeasure, row.sumZ2 / row.sumZ, false, true));
					csvWriter.writeField(AppUtils.formatElevation(AppUtils.distanceMeasure, row.sumA / row.sumZ, false, true));
					csvWriter.writeField(AppUtils.formatEnergy(row.sumB / row.sumZ, false));
					csvWriter.writeField(AppUtils.formatSpeed(AppUtils.distanceMeasure, averageSpeed, false));
					csvWriter.writeField(AppUtils.formatDuration(averagePace));
					csvWriter.writeField(AppUtils.formatNumber(averagePace));
					csvWriter.writeField(AppUtils.formatSpeed(AppUtils.distanceMeasure, row.maxSpeed, false));
					csvWriter.writeField(AppUtils.formatDuration(fastestPace));
					csvWriter.writeField(AppUtils.formatNumber(fastestPace));
					// Counts, cadences and heart rates that fail their checks or are not positive
					// are written as the literal "0" instead of being formatted.
					csvWriter.writeField(AppUtils.isValidStepCount(row.sumI) ? AppUtils.formatSteps(row.sumI, false) : "0");
					csvWriter.writeField(AppUtils.isValidStepCadence(row.maxJ) ? AppUtils.formatStepCadence(row.maxJ, false) : "0");
					csvWriter.writeField(AppUtils.isValidStepCadence(stepCadence) ? AppUtils.formatStepCadence(stepCadence, false) : "0");
					csvWriter.writeField(row.maxE > 0 ? AppUtils.formatHeartRate(row.maxE, false) : "0");
					csvWriter.writeField(averageHeartRate > 0 ? AppUtils.formatHeartRate(averageHeartRate, false) : "0");
					csvWriter.writeField(row.maxH > 0 ? AppUtils.formatCadence(row.maxH, false) : "0");
					csvWriter.writeField(averageCycleCadence > 0 ? AppUtils.formatCadence(averageCycleCadence, false) : "0");
					csvWriter.writeField(AppUtils.formatPower(row.maxR, false));
					csvWriter.writeField(AppUtils.formatPower(averagePower, false));
					csvWriter.writeField(AppUtils.formatPower(adjustedPower, false));
					csvWriter.writeField(AppUtils.formatPowerBalance(averagePowerBalance, false));
					csvWriter.writeField(AppUtils.formatPower(powerOutput, false));
					csvWriter.writeField(AppUtils.formatPowerVariability(powerVariability));
					csvWriter.writeField(AppUtils.formatPower(row.maxT, false));
					csvWriter.writeField(AppUtils.formatPower(row.maxU, false));
					csvWriter.writeField(AppUtils.formatPower(row.maxV, false));
					csvWriter.writeField(AppUtils.formatPower(row.maxW, false));
					csvWriter.writeField(AppUtils.formatPower(row.maxX, false));
					csvWriter.writeField(AppUtils.formatPower(row.maxY, false));

					csvWriter.writeNewline();
				}
			}

			csvWriter.close();
		}
		MeterApplication.hookAfterLaunch();
		return csvWriter;
	}

	@Override
	String getRunSummaryUrl() {
		// Calendar has no case here, so it leaves prefix null and the name falls back to
		// "Calendar.csv"; Weeks, for example, gives "Calendar-Weeks.csv".
		String prefix = null;
		switch (this.period) {
			case Years:
				prefix = "Years";
				break;
			case Months:
				prefix = "Months";
				break;
			case Weeks:
				prefix = "Weeks";
				break;
			case Days:
				prefix = "Days";
				break;
			case All:
				prefix = "All";
				break;
		}
		if (prefix != null) {
			return AppUtils.format("Calendar-%s.%s", prefix, "csv");
		}
		return AppUtils.format("Calendar.%s", "csv");
	}

	@Override
	String getExportSubject() {
		// Calendar has no case here either, so the subject then has only the app name and the tab
		// title.
		String periodName = null;
		switch (this.period) {
			case Years:
				periodName = AppUtils.localize("CalendarYears");
				break;
			case Months:
				periodName = AppUtils.localize("CalendarMonths");
				break;
			case Weeks:
				periodName = AppUtils.localize("CalendarWeeks");
				break;
			case Days:
				periodName = AppUtils.localize("CalendarDays");
				break;
			case All:
				periodName = AppUtils.localize("CalendarAll");
				break;
		}
		if (periodName != null) {
			return AppUtils.format("%s %s %s", AppUtils.getAppName(), AppUtils.localize("TabCalendar"), periodName);
		}
		return AppUtils.format("%s %s", AppUtils.getAppName(), AppUtils.localize("TabCalendar"));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The period is restored from the saved code before any menu or pane is built.
		this.period = Period.fromCode(loadSavedPeriod());
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		addExportMenu(menu);

		String title;
		// The default branch gives Months and Calendar the same month title.
		switch (this.period) {
			case All:
				title = AppUtils.localize("All");
				break;
			case Years:
				title = AppUtils.localize("CalendarYear");
				break;
			case Weeks:
				title = AppUtils.localize("CalendarWeek");
				break;
			case Days:
				title = AppUtils.localize("CalendarDay");
				break;
			default:
				title = AppUtils.localize("CalendarMonth");
				break;
		}

		SubMenu subMenu = menu.addSubMenu(title);
		// 1 is MenuItem.SHOW_AS_ACTION_IF_ROOM, placing the submenu in the action bar when space
		// allows.
		subMenu.getItem().setShowAsAction(1);

		// Each item shows its period and saves it with persist set, so the choice survives the
		// next onCreate.
		subMenu.add(AppUtils.localize("All")).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				HistoryFragment.this.showPeriod(Period.All, true);
				return true;
			}
		});

		subMenu.add(AppUtils.localize("CalendarYear")).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				HistoryFragment.this.showPeriod(Period.Years, true);
				return true;
			}
		});

		subMenu.add(AppUtils.localize("CalendarMonth")).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				HistoryFragment.this.showPeriod(Period.Months, true);
				return true;
			}
		});

		subMenu.add(AppUtils.localize("CalendarWeek")).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				HistoryFragment.this.showPeriod(Period.Weeks, true);
				return true;
			}
		});

		subMenu.add(AppUtils.localize("CalendarDay")).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				HistoryFragment.this.showPeriod(Period.Days, true);
				return true;
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
		this.contentLayout = new SafeFrameLayout(requireContext());
		return this.contentLayout;
	}
}
