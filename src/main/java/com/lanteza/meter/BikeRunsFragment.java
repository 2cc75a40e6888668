/*
 * Shows the run history of one bike. onCreate reads the bike id from the fragment arguments
 * through BikePrefs, and that id then drives the export file name, the share subject, the title
 * and the filter that resetRuns applies to the cached runs.
 */
package com.lanteza.meter;

import android.os.Bundle;

import java.util.ArrayList;

public final class BikeRunsFragment extends RunHistoryFragment {
	final static class BikePrefs extends ObservingFragment.DialogArgs {

		BikePrefs(Bundle bundle) {
			super(bundle);
		}

		int getBikeId() {
			// Returns -2 when the arguments carry no bike id.
			int i = bundle.getInt(key("bikeID"), -2);
			return i;
		}
		static String getHistoryTitle() {
			String title = AppUtils.localize("History");
			return title;
		}
		BikePrefs() {}
		void setBikeId(int id) {
			int i = id;
			bundle.putInt(key("bikeID"), i);
		}
	}

	private int bikeId;

	@Override String getFileName() {
		// For bikeId 7 this gives Bike-7.csv, and any spaces become hyphens.
		String fileName = AppUtils.format("Bike-%d.%s",
			bikeId, "csv").replace(" ", "-");
		return fileName;
	}
	@Override String getShareSubject() {
		String subject = AppUtils.format("%s %s %s", AppUtils.getAppName(),
			AppUtils.localize("BikeSng"),
			BikeStore.getName(bikeId));
		return subject;
	}
	@Override String getTitle() {
		String name = BikeStore.getName(bikeId);
		return name;
	}
	@Override public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		this.bikeId = new BikePrefs(getArguments()).getBikeId();
	}
	@Override void resetRuns() {
		super.resetRuns();
		ArrayList<RunCache.RunCacheEntry> runs = RunCache.getRuns();
		// Walks the cache from last to first and adds a badge for each entry whose
		// getAvgPowerBalance equals bikeId and whose getTemperature is 0; the selection is
		// refreshed once, after all badges are added.
		int i = runs.size() - 1;
		while (i >= 0) {
			RunCache.RunCacheEntry entry = runs.get(i);
			if (entry.getAvgPowerBalance() == bikeId) {
				if (entry.getTemperature() == 0)
					addRun(new RouteBadge(ViewMode.AllRuns,
							entry.getRunId()));
			}
			i = i - 1;
		}
		updateSelection();
	}
}
