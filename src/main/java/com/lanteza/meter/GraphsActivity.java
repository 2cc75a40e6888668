package com.lanteza.meter;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the graphs of the active workout.
 */
public final class GraphsActivity extends MeterBaseActivity {
	private PanelStack graphView;
	private GraphsSnapshot snapshot;
	private ValueSink settingsListener;
	private FrameLayout container;

	/**
	 * Fills each slot of a newly attached panel with one graph per saved setting, then records a
	 * snapshot of what was built.
	 */
	private final PanelStack.PanelListener graphCallback = new PanelStack.PanelListener() {
		/**
		 * Initializes the panel when it becomes available.
		 * @param panel The panel is available
		 */
		@Override
		void onAttached(PanelStack panel) {
			Activity2 activity2 = RunModel.getActiveActivity();
			// Without an active activity nothing is built and snapshot stays null, so the next
			// markStarted rebuilds the view.
			if (activity2 != null) {
				boolean enabled = activity2.isSpeedBased();
				int i = 0;
				int size = GraphsManager.getGraphs().size();
				// Row i is built from graph setting i, so the row order on screen follows the
				// saved list order.
				while (i < size) {
					panel.setRow(GraphView2.createGraphView(GraphView2.resolveGraphKind(GraphsManager.getGraphs().get(i).axisMode, enabled), getActivityContext()), i);
					i++;
				}
				panel.setTitleForAll("GraphsActivity");
				panel.setEnabledForAll(true);
				GraphUpdater.scheduleUpdate();
				// Taken after the rows are built so it describes the current view; markStarted
				// compares against it.
				snapshot = new GraphsSnapshot();
			}
		}
	};

	/**
	 * Handles the refresh graphs.
	 */
	private void refreshGraphs() {
		rebuildGraphView();
	}

	/**
	 * Recreates the graph view.
	 */
	private void rebuildGraphView() {
		// Detaches the old panel before adding a new one, so the container never holds two graph
		// views.
		PanelStack oldView = graphView;
		if (oldView != null) {
			container.removeView(oldView);
		}
		graphView = new PanelStack(getActivityContext());
		// Slot count must equal the number of graph settings that onAttached will fill, one row
		// each.
		graphView.setSlotCount(GraphsManager.getGraphs().size());
		graphView.setListener(graphCallback);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		layoutParams.setMargins(0, AppUtils.marginTop, 0, 0);
		graphView.setLayoutParams(layoutParams);
		container.addView(graphView);
	}

	/**
	 * Shows the settings.
	 */
	private void showSettings() {
		GraphsSettingsActivity.GraphsSettingsRoute route = new GraphsSettingsActivity.GraphsSettingsRoute();
		route.setTitle(AppUtils.localize("SettingsGraphsSettings"));
		route.setModal(true);
		route.launch(getActivityContext());
	}

	/**
	 * Marks the active instance as "started" and applies any pending content updates.
	 */
	@Override
	void markStarted() {
		super.markStarted();
		// A missing view or snapshot means nothing valid has been built yet, so the view is always
		// rebuilt.
		if ((graphView == null) || (snapshot == null)) {
			rebuildGraphView();
		}
		else if ((RunModel.getActiveActivity() == null) || !new GraphsSnapshot().isSameAs(snapshot)) {
			rebuildGraphView();
		}
		GraphUpdater.scheduleUpdate();
	}

	/**
	 * Dispatches inactive state processing.
	 */
	@Override
	void onPauseHook() {
		// Assumes markStarted already created graphView; a pause before that would fail here.
		graphView.refreshAll();
		super.onPauseHook();
	}

	/**
	 * Adds the elements to the action bar.
	 * @param menu Options menu
	 * @return Always true
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.add(AppUtils.localize("Settings"));
		menuItem.setIcon(AppUtils.loadIcon("icon_settings.png", Colors.whiteColor));
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				showSettings();
				return true;
			}
		});
		return true;
	}

	/**
	 * Cleans up resources used by the activity before it is destroyed.
	 */
	@Override
	protected void onDestroy() {
		ValueSink sink = settingsListener;
		if (sink != null) {
			NotificationCenter.unsubscribeAll(sink);
			settingsListener = null;
		}
		graphView = null;
		snapshot = null;
		super.onDestroy();
	}

	/**
	 * Creates content view.
	 * @return The created or existing child control
	 */
	@Override
	View createContentView() {
		container = new SafeFrameLayout(getActivityContext());
		return container;
	}

	/**
	 * Handles initialization required once the activity has been shown.
	 */
	@Override
	void onContentReady() {
		super.onContentReady();
		setTitle(AppUtils.localize("TabGraphs"));
		settingsListener = new ValueSink() {
			/**
			 * Handles a posted notification.
			 * @param name  Name of the notification
			 * @param payload Additional data associated with the notification
			 */
			@Override
			public void put(String name, Object payload) {
				switch (name) {
					case "SettingsAppUseCaloriesChangedNotification":
					case "SettingsGraphsChangedNotification":
						refreshGraphs();
						break;
				}
			}
		};
		NotificationCenter.subscribe("SettingsGraphsChangedNotification", settingsListener);
		NotificationCenter.subscribe("SettingsAppUseCaloriesChangedNotification", settingsListener);
	}

	/**
	 * Route that launches this activity.
	 */
	static final class GraphsRoute extends ActivityIntentExtras {
		GraphsRoute() {
			super(GraphsActivity.class);
		}
	}

	/**
	 * Snapshot of the state the graphs were built from.
	 */
	private static final class GraphsSnapshot {
		/**
		 * Fields are read at construction, so a snapshot records state at build time and goes
		 * stale once that state changes.
		 */
		private final int runId = RunModel.getRunId();
		private final int activityId;
		private final ActivityType type;
		private final boolean speedBased;
		private final DistanceUnit2 distanceUnit;
		private final List<GraphSettings> graphs;

		GraphsSnapshot() {
			Activity2 activity2 = RunModel.getActiveActivity();
			// Requires an active activity; constructing with none throws on this line.
			activityId = activity2.getActivityId();
			type = activity2.getActivityType();
			speedBased = activity2.isSpeedBased();
			distanceUnit = activity2.getDistanceUnit();
			graphs = new ArrayList<>();
			// Each setting is copied, so later edits to the shared list do not change this
			// snapshot.
			for (GraphSettings graphSettings : GraphsManager.getGraphs()) {
				graphs.add(new GraphSettings(graphSettings));
			}
		}

		/**
		 * Determines whether same as.
		 * @param another Another instance to compare with
		 * @return true if same as; otherwise false
		 */
		boolean isSameAs(GraphsSnapshot another) {
			if (another.runId != runId) return false;
			if (another.activityId != activityId) return false;
			if (another.type != type) return false;
			if (another.speedBased != speedBased) return false;
			if (another.distanceUnit != distanceUnit) return false;
			if (another.graphs.size() != graphs.size()) return false;
			// Only axisMode is compared; settings differing in any other field count as equal.
			for (int i = 0, size = another.graphs.size(); i < size; i++) {
				GraphSettings settings = graphs.get(i);
				GraphSettings otherSettings = another.graphs.get(i);
				if (otherSettings.axisMode != settings.axisMode) return false;
			}
			return true;
		}
	}
}
