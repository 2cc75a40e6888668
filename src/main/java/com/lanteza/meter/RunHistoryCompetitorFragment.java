/*
 * Run-history list filtered to one competitor, or to all runs with any competitor when the id is
 * -2. onCreate reads the id from the fragment arguments, and resetRuns, the title, the share
 * subject and the export file name all use it. Runs are matched by the value each cache entry
 * returns from getTemperature.
 */
package com.lanteza.meter;

import android.os.Bundle;

import java.util.ArrayList;

public final class RunHistoryCompetitorFragment extends RunHistoryFragment {
	private int competitorId;

	/**
	 * Wraps the fragment's argument bundle, storing the competitor id under a key built by key().
	 */
	static final class CompetitorPrefs extends ObservingFragment.DialogArgs {
		CompetitorPrefs() {
			super();
		}

		static String getTabTitle() {
			return AppUtils.localize("TabCompetitors");
		}

		int getCompetitorId() {
			// Returns -1 when no id was stored, and -1 matches no runs in resetRuns.
			return bundle.getInt(key("competitorID"), -1);
		}

		void setCompetitorId(int value) {
			bundle.putInt(key("competitorID"), value);
		}

		CompetitorPrefs(Bundle bundle) {
			super(bundle);
		}
	}

	@Override
	String getShareSubject() {
		Competitor competitor = Competitor.getById(competitorId);
		if (competitor != null) {
			int markerShape = competitor.getEntryType();
			// The entry type picks the label: 0 uses the name, 1 the initials, 2 the position. Any
			// other type, or an unknown competitor, gives null.
			if (markerShape == 0) {
				return AppUtils.format(
					"%s %s %s",
					AppUtils.getAppName(),
					AppUtils.localize("Competitor"),
					competitor.getName()
				);
			}
			if (markerShape == 1) {
				return AppUtils.format(
					"%s %s %s",
					AppUtils.getAppName(),
					AppUtils.localize("Competitor"),
					competitor.getInitials()
				);
			}
			if (markerShape == 2) {
				return AppUtils.format(
					"%s %s %d",
					AppUtils.getAppName(),
					AppUtils.localize("Competitor"),
					competitor.getPosition()
				);
			}
		}
		return null;
	}

	@Override
	void resetRuns() {
		super.resetRuns();
		ArrayList<RunCache.RunCacheEntry> workouts = RunCache.getRuns();
		// Walks the cache from last to first, so runs are added in reverse cache order.
		for (int i = workouts.size() - 1; i >= 0; i--) {
			RunCache.RunCacheEntry workout = workouts.get(i);
			// With id -2, every run whose value is nonzero is included. Otherwise the run must
			// equal the id, and an id of -1 matches nothing.
			if ((competitorId == -2 && workout.getTemperature() != 0)
				|| (competitorId != -1 && workout.getTemperature() == competitorId)) {
				RouteBadge run = new RouteBadge(ViewMode.AllRuns, workout.getRunId());
				Competitor competitor = Competitor.getById(workout.getTemperature());
				if (competitor != null) {
					run.setIcon(competitor.getLabelDrawable());
				}
				addRun(run);
			}
		}
		// Refreshes the selection after the list has been rebuilt.
		updateSelection();
	}

	@Override
	String getTitle() {
		Competitor competitor = Competitor.getById(competitorId);
		return competitor != null ? competitor.getName() : null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CompetitorPrefs prefs = new CompetitorPrefs(getArguments());
		competitorId = prefs.getCompetitorId();
	}

	@Override
	String getFileName() {
		// Competitor 7 gives "Competitor-7.csv", and the -2 filter gives "Competitor--2.csv".
		return AppUtils.format("Competitor-%d.%s", competitorId, "csv").replace(" ", "-");
	}
}
