/*
 * Exports the runs recorded on routes as a CSV file and hosts the view that lists them.
 * onCreateView builds a presenter from the route ID in the fragment arguments. The lifecycle
 * callbacks forward to that presenter. buildExport then reads its rows, writing one localized
 * header line and one record per row. Because the lifecycle methods and buildExport use the
 * presenter, they depend on onCreateView having run first.
 */
package com.lanteza.meter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

public final class RouteCsvFragment extends RunSummariesFragment
{
	/**
	 * Wraps the fragment's argument bundle so the route ID is stored and read under a single key.
	 */
	static final class RouteCsvArgs extends ObservingFragment.DialogArgs
	{
		/*package*/ RouteCsvArgs(
			final Bundle args)
		{
			super(args);
		}

		/*package*/ RouteCsvArgs()
		{
		}

		int getRouteId()
		{
			// When no route ID was stored, -2 is returned.
			return this.bundle.getInt(key("routeID"), -2);
		}

		void setRouteId(
			final int value)
		{
			this.bundle.putInt(key("routeID"), value);
		}
	}

	/**
	 * Set only in onCreateView; every other method here that touches it assumes the view already
	 * exists.
	 */
	private MeterPane presenter;

	@Override
	void markResumed()
	{
		super.markResumed();
		// Each forwarded lifecycle step runs after the superclass has handled it.
		this.presenter.onResume();
	}

	@Override
	void markStopped()
	{
		super.markStopped();
		this.presenter.onStop();
	}

	@Override
	/*package*/ void markPaused()
	{
		super.markPaused();
		this.presenter.onPause();
	}

	@Override
	void onPreDestroyView()
	{
		super.onPreDestroyView();
		// Frees the presenter's resources before the view is taken down.
		this.presenter.release();
	}

	@Override
	CsvWriter buildExport(
		final boolean compress,
		final boolean overwrite)
	{
		// The before and after hooks bracket the whole export, including the case where no file is
		// written.
		MeterApplication.hookBeforeLaunch();

		final String url = this.getRunSummaryUrl();

		final CsvWriter writer = new CsvWriter(url, overwrite);
		writer.setGzipOnClose(compress);

		// When the writer has no file, the header and rows are skipped, the writer is not closed,
		// and it is still returned.
		if (writer.getFile() != null)
		{
			final String distanceUnits = AppUtils.distanceUnitLabel(AppUtils.distanceMeasure);
			final String speedUnits = AppUtils.speedUnitLabel(AppUtils.distanceMeasure);
			final String ascentUnits = AppUtils.elevationUnitName(AppUtils.distanceMeasure);

			// Header cells must stay in the same order as the per-row fields below. Each time
			// column has two headers, one for the formatted time and one for plain seconds.
			writer.writeLocalized("CSVHeaderRoute");
			writer.writeLocalized("CSVHeaderCount");
			writer.writeFormatted("CSVHeaderDistanceFmt", distanceUnits);

			// Time headers are localized for the current activity type by filling the type into
			// patterns such as "%sTime".
			final ActivityTypeInfo activity = ActivityTypeInfo.find(ActivityTypeInfo.getCurrentType());
			final String activityTime = activity.localizeFormat("%sTime");

			writer.writeField(activityTime);
			writer.writeFormatted("CSVHeaderSecsFmt", activityTime);
			writer.writeFormatted("CSVHeaderAscentFmt", ascentUnits);
			writer.writeFormatted("CSVHeaderDescentFmt", ascentUnits);
			writer.writeLocalized((AppUtils.useCalories) ? "CSVHeaderCalories" : "CSVHeaderEnergyBurn");

			writer.writeFormatted("CSVHeaderAverageDistanceFmt", distanceUnits);

			final String averageActivityTime = activity.localizeFormat("Average%sTime");

			writer.writeField(averageActivityTime);
			writer.writeFormatted("CSVHeaderSecsFmt", averageActivityTime);
			writer.writeFormatted("CSVHeaderAverageAscentFmt", ascentUnits);
			writer.writeFormatted("CSVHeaderAverageDescentFmt", ascentUnits);
			writer.writeLocalized((AppUtils.useCalories) ? "CSVHeaderAverageCalories" : "CSVHeaderAverageEnergyBurn");

			writer.writeFormatted("CSVHeaderAverageSpeedFmt", speedUnits);
			writer.writeLocalized("CSVHeaderAveragePace");
			writer.writeLocalized("CSVHeaderAveragePaceSecs");

			writer.writeFormatted("CSVHeaderFastestSpeedFmt", speedUnits);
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

			final MeterRowList list = this.presenter.getRows();

			// getNextGroupIndex serves as a group count, so the groups are visited from the last
			// down to zero; with 3 groups the loop sees 2, 1, 0.
			int group = list.getNextGroupIndex();

			while (--group >= 0)
			{
				// getNextIndex gives the number of rows held in this group.
				final int totalRows = list.getNextIndex(group);

				for (int row = 0; row < totalRows; ++row)
				{
					final MeterRowList.MeterRow data = list.findRow(group, row);

					// sumU is the total time and sumZ the run count. For example, 3 runs totalling
					// 3600 s give an averageTime of 1200 s.
					final double time = data.sumU;
					final double averageTime = time / data.sumZ;

					final double averageVelocity = AppUtils.computeSpeed(data.sumW, time);
					// Average pace is derived from total distance and total time, then converted
					// to the current distance unit.
					final double averagePace = AppUtils.computePace(data.sumW, data.sumU);
					double averagePaceSecs = AppUtils.convertPace(AppUtils.distanceMeasure, averagePace);

					// Paces beyond 99:59:59 are written as zero.
					if (averagePaceSecs > 359999.0)
					{
						averagePaceSecs = 0.0;
					}

					double fastestPacePrcvt = AppUtils.convertPace(AppUtils.distanceMeasure, data.minSpeed);

					// The fastest pace gets the same 99:59:59 cap as the average pace.
					if (fastestPacePrcvt > 359999.0)
					{
						fastestPacePrcvt = 0.0;
					}

					// Step cadence needs both a positive step count and a positive duration;
					// otherwise it is 0.
					final int averageStepCadence = (data.sumI > 0 && data.sumK > 0.0)
						? AppUtils.stepsPerMinute(data.sumI, data.sumK)
						: 0;

					// Each average divides a weighted sum by its weight and truncates to int. A
					// zero weight gives 0 instead of dividing.
					final int averageHeartRate = (data.sumD > 0.0)
						? (int)(data.sumC / data.sumD)
						: 0;

					final int averageCycleCadence = (data.sumG > 0.0)
						? (int)(data.sumF / data.sumG)
						: 0;

					final int averagePower = (data.sumN > 0.0)
						? (int)(data.sumL / data.sumN)
						: 0;

					// Adjusted power is the fourth root of the mean fourth power.
					final int adjustedPower = (data.sumO > 0.0)
						? (int) Math.round(Math.pow(data.sumM / data.sumO, 0.25))
						: 0;

					final int averagePedalBalance = (data.sumQ > 0.0)
						? (int) Math.round(data.sumP / data.sumQ)
						: 0;
					// A negative power output is written as zero.
					final double averagePowerMod = Math.max(data.sumS, 0.0);
					// The variability index is computed from the rounded integer adjusted and
					// average powers, not from the raw sums.
					final double averagePowerVar = AppUtils.calcVariabilityIndex(adjustedPower, averagePower);

					// Fields run in header order: count and totals first, then per-run averages
					// formed by dividing the totals by sumZ.
					writer.writeField(data.name);
					writer.writeField(AppUtils.format("%d", data.sumZ));
					writer.writeField(AppUtils.formatDistance(AppUtils.distanceMeasure, data.sumW, false, false, true));
					writer.writeField(AppUtils.formatTime(data.sumU));
					writer.writeField(AppUtils.formatSeconds(data.sumU));
					writer.writeField(AppUtils.formatElevation(AppUtils.distanceMeasure, data.sumZ2, false, true));
					writer.writeField(AppUtils.formatElevation(AppUtils.distanceMeasure, data.sumA, false, true));

					writer.writeField(AppUtils.formatEnergy(data.sumB, false));
					writer.writeField(AppUtils.formatDistance(AppUtils.distanceMeasure, data.sumW / data.sumZ, false, false, true));
					writer.writeField(AppUtils.formatTime(averageTime));
					writer.writeField(AppUtils.formatSeconds(averageTime));
					writer.writeField(AppUtils.formatElevation(AppUtils.distanceMeasure, data.sumZ2 / data.sumZ, false, true));
					writer.writeField(AppUtils.formatElevation(AppUtils.distanceMeasure, data.sumA / data.sumZ, false, true));
					writer.writeField(AppUtils.formatEnergy(data.sumB / data.sumZ, false));

					writer.writeField(AppUtils.formatSpeed(AppUtils.distanceMeasure, averageVelocity, false));
					writer.writeField(AppUtils.formatTime(averagePaceSecs));
					writer.writeField(AppUtils.formatSeconds(averagePaceSecs));

					writer.writeField(AppUtils.formatSpeed(AppUtils.distanceMeasure, data.maxSpeed, false));
					writer.writeField(AppUtils.formatTime(fastestPacePrcvt));
					writer.writeField(AppUtils.formatSeconds(fastestPacePrcvt));

					// Step, cadence and heart-rate fields write a literal "0" when the value fails
					// its check, whereas the power fields are formatted unconditionally.
					writer.writeField((AppUtils.isValidStepCount(data.sumI)) ? AppUtils.formatSteps(data.sumI, false) : "0");
					writer.writeField((AppUtils.isValidStepCadence(data.maxJ)) ? AppUtils.formatStepCadence(data.maxJ, false) : "0");
					writer.writeField((AppUtils.isValidStepCadence(averageStepCadence)) ? AppUtils.formatStepCadence(averageStepCadence, false) : "0");
					writer.writeField((data.maxE > 0) ? AppUtils.formatHeartRate(data.maxE, false) : "0");
					writer.writeField((averageHeartRate > 0) ? AppUtils.formatHeartRate(averageHeartRate, false) : "0");
					writer.writeField((data.maxH > 0) ? AppUtils.formatCadence(data.maxH, false) : "0");
					writer.writeField((averageCycleCadence > 0) ? AppUtils.formatCadence(averageCycleCadence, false) : "0");
					writer.writeField(AppUtils.formatPower(data.maxR, false));
					writer.writeField(AppUtils.formatPower(averagePower, false));
					writer.writeField(AppUtils.formatPower(adjustedPower, false));
					writer.writeField(AppUtils.formatPowerBalance(averagePedalBalance, false));
					writer.writeField(AppUtils.formatPower(averagePowerMod, false));
					writer.writeField(AppUtils.formatPowerVariability(averagePowerVar));
					writer.writeField(AppUtils.formatPower(data.maxT, false));
					writer.writeField(AppUtils.formatPower(data.maxU, false));
					writer.writeField(AppUtils.formatPower(data.maxV, false));
					writer.writeField(AppUtils.formatPower(data.maxW, false));
					writer.writeField(AppUtils.formatPower(data.maxX, false));
					writer.writeField(AppUtils.formatPower(data.maxY, false));

					writer.writeNewline();
				}
			}

			// Closing happens only on the path where a file exists.
			writer.close();
		}

		MeterApplication.hookAfterLaunch();
		return (writer);
	}

	@Override
	String getRunSummaryUrl()
	{
		// Yields "Routes.csv", which buildExport passes to the writer.
		return (AppUtils.format("Routes.%s", "csv"));
	}

	@Override
	String getExportSubject()
	{
		// The subject is the app name and the localized routes tab title, joined by one space.
		return (AppUtils.format("%s %s",
			AppUtils.getAppName(),
			AppUtils.localize("TabRoutes")));
	}

	@Override
	public void onCreate(
		final Bundle savedState)
	{
		super.onCreate(savedState);
		// Without this, onCreateOptionsMenu is not called and the export menu is never added.
		this.setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(
		final Menu menu,
		final MenuInflater factory)
	{
		this.addExportMenu(menu);
	}

	@Override
	public View onCreateView(
		final LayoutInflater factory,
		final ViewGroup parent,
		final Bundle savedState)
	{
		final RouteCsvArgs args = new RouteCsvArgs(this.getArguments());

		// If the arguments carry no route ID, the presenter receives -2.
		this.presenter = new RunSummaryAdapter2(this.getActivityContext(), args.getRouteId());
		return (this.presenter.getView());
	}
}
