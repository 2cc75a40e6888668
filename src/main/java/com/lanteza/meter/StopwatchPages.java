/*
 * Adds optional stopwatch pages to the shared page registry for features that FeatureGate reports
 * available or enabled. Each page is offered only once per analytics flag. A run fetches the
 * registry and adds missing pages; it saves and notifies the registry only if something was added.
 */
package com.lanteza.meter;

final class StopwatchPages {
	private ItemRegistry pageManager;
	boolean changed;

	private void addPageIfMissing(ScreenPage page, String flag) {
		// Once Analytics reports the flag as set, the page is not offered again even if the
		// registry lacks it; the flag is logged whether or not a page was added.
		if (!Analytics.isFlagSet(flag)) {
			if (!this.pageManager.hasPage(page)) {
				StopwatchPage entry = ItemRegistry.createPage(page);
				if (entry != null) {
					this.pageManager.addPage(entry);
					this.changed = true;
				}
			}
			Analytics.logEvent(flag);
		}
	}

	void buildPages() {
		this.pageManager = ItemRegistry.getInstance();
		this.changed = false;

		if (FeatureGate.isAvailable(Feature.Pedometer)) {
			this.addPageIfMissing(ScreenPage.StepCadenceStatsAndGraph,
					"stopwatchPageStepCadenceStatsAndGraph");
		}

		if (FeatureGate.isEnabled(Feature.Sensors)
				&& DeviceCapabilities.hasHeartRate()) {
			this.addPageIfMissing(ScreenPage.HeartRateStatsAndGraph,
					"stopwatchPageHeartRateStatsAndGraph");
		}

		if (FeatureGate.isEnabled(Feature.Sensors)
				&& DeviceCapabilities.hasCycleCadence()) {
			this.addPageIfMissing(ScreenPage.CycleCadenceStatsAndGraph,
					"stopwatchPageStepCadenceStatsAndGraph");
		}

		if (FeatureGate.isEnabled(Feature.Sensors)
				&& DeviceCapabilities.hasPower()) {
			this.addPageIfMissing(ScreenPage.PowerStatsAndGraph,
					"stopwatchPagePowerStatsAndGraph");
		}

		if (FeatureGate.isAvailable(Feature.Weather)) {
			this.addPageIfMissing(ScreenPage.WeatherAndRoute,
					"stopwatchPageWeatherAndRoute");
		}

		if (FeatureGate.isEnabled(Feature.MusicPlayer)) {
			this.addPageIfMissing(ScreenPage.Music, "stopwatchPageMusic");
		}

		if (FeatureGate.isAvailable(Feature.Intervals)) {
			this.addPageIfMissing(ScreenPage.Intervals, "stopwatchPageIntervals");
		}

		if (FeatureGate.isAvailable(Feature.Plans)) {
			this.addPageIfMissing(ScreenPage.Progress, "stopwatchPageProgress");
		}

		if (FeatureGate.isAvailable(Feature.Plans)) {
			this.addPageIfMissing(ScreenPage.Workout, "stopwatchPageWorkout");
		}

		// Saving and notification happen only when at least one page was added.
		if (this.changed) {
			ItemRegistry.setInstance(this.pageManager, true);
			ItemRegistry.notifyDidChange();
		}

		// The registry reference is dropped so nothing is held between calls.
		this.pageManager = null;
	}
}
