/*
 * Base for stats tables whose rows each show one page of label and value pairs; subclasses supply
 * the row count through getCount and each page through getStatsPage. A refresh goes through
 * refreshNow, which reloads the feature flags for the current sport type and then reloads the
 * table. Three things start refreshes: a refresh timer built with interval 0.5 that applies
 * deferred refreshes, an optional model timer built with interval 1.0, and notifications routed
 * through one shared listener. The constructor and onStart subscribe that listener and onStop
 * drops it. refreshPending and timeCounter are shared between the timers and are reset each time
 * the refresh timer is created.
 */
package com.lanteza.meter;

import android.content.Context;

abstract class AbstractStatsView extends MeterBaseView {
	FeatureFlags2 info;
	private RepeatingTimer modelTimer;
	private RepeatingTimer refreshTimer;
	private final int typeOverride;
	private final boolean blackBackground;
	private final ValueSink notificationListener;
	/**
	 * Set to TimePoint.now() when the refresh timer is created and after each deferred refresh;
	 * cleared when the refresh timer stops.
	 */
	private TimePoint timeCounter;
	/**
	 * Set by refreshIfReady when a refresh has to wait. Consumed by the next refresh-timer tick.
	 */
	private boolean refreshPending;
	/**
	 * Row count seen at the last model tick. onDataChanged fires only when getCount differs from
	 * it.
	 */
	private int lastCount;

	AbstractStatsView(Context context, int typeOverride, boolean blackBackground) {
		super(context);
		this.typeOverride = typeOverride;
		this.blackBackground = blackBackground;
		// Creates the refresh timer before the listener exists. Its callback only reaches
		// onRefreshTimer, so it never needs the listener.
		startRefreshTimer();
		this.notificationListener = new ValueSink() {
			@Override
			public void put(String name, Object object) {
				switch (name) {
				case "ModelUpdateNotification":
					onModelUpdate();
					break;
				case "UIApplicationSignificantTimeChangeNotification":
					onTimeChanged();
					break;
				case "ABApplicationDidBecomeActiveTwoSecondsLaterNotification":
					startRefreshTimer();
					break;
				case "ABApplicationDidEnterBackgroundNotification":
					stopRefreshTimer();
					break;
				case "ABApplicationWillTerminateNotification":
					onTerminate();
					break;
				}
			}
		};

		// ModelUpdateNotification is not subscribed here; only startModelUpdates with notify set
		// to true adds it.
		NotificationCenter.subscribe("UIApplicationSignificantTimeChangeNotification", this.notificationListener);
		NotificationCenter.subscribe("ABApplicationWillTerminateNotification", this.notificationListener);
		NotificationCenter.subscribe("ABApplicationDidBecomeActiveTwoSecondsLaterNotification", this.notificationListener);
		NotificationCenter.subscribe("ABApplicationDidEnterBackgroundNotification", this.notificationListener);
	}

	/**
	 * Makes again the subscriptions and the refresh timer of the constructor, which onStop let go
	 * of; model updates start again through startModelUpdates.
	 */
	@Override
	void onStart() {
		NotificationCenter.subscribe("UIApplicationSignificantTimeChangeNotification", this.notificationListener);
		NotificationCenter.subscribe("ABApplicationWillTerminateNotification", this.notificationListener);
		NotificationCenter.subscribe("ABApplicationDidBecomeActiveTwoSecondsLaterNotification", this.notificationListener);
		NotificationCenter.subscribe("ABApplicationDidEnterBackgroundNotification", this.notificationListener);
		startRefreshTimer();
	}

	/**
	 * Stops both timers and drops every subscription, so a stopped or discarded view is neither
	 * refreshed nor kept alive by them.
	 */
	@Override
	void onStop() {
		stopTimers();
		NotificationCenter.unsubscribeAll(this.notificationListener);
	}

	private void onTerminate() {
		stopTimers();
	}

	private void stopTimers() {
		stopRefreshTimer();
		stopModelTimer();
	}

	private void onModelUpdate() {
		refreshIfReady();
	}

	private void scrollToLast() {
		if (getView() != null && getCount() > 0) {
			getView().scrollToRow(0, getCount() - 1, true);
		}
	}

	private void refreshIfReady() {
		// Refreshes at once when the negated secondsFromNow of AppUtils.activeSince is below 5.0.
		// For example, -3.0 becomes 3.0 and refreshes now, while -7.0 becomes 7.0 and defers.
		if (-AppUtils.activeSince.secondsFromNow() < 5.0) {
			refreshNow();
		} else {
			// Defer the refresh to the next refresh timer tick
			this.refreshPending = true;
		}
	}

	private void startRefreshTimer() {
		// Does nothing while a timer exists, so recreating one needs stopRefreshTimer first, as
		// onTimeChanged does.
		if (this.refreshTimer == null) {
			this.refreshPending = false;
			this.timeCounter = TimePoint.now();
			this.refreshTimer = new RepeatingTimer(0.5, new RepeatingTimer.TimerListener() {
				@Override
				void onFire(RepeatingTimer timer) {
					onRefreshTimer();
				}
			});
		}
	}

	private void stopRefreshTimer() {
		if (this.refreshTimer != null) {
			this.refreshTimer.cancel();
			this.refreshTimer = null;
		}

		this.timeCounter = null;
	}

	private void onModelTick() {
		// A model tick does nothing unless the run is Running, no StopwatchView update is in
		// progress and no dialog is active.
		if (RunModel.getRunState() != RunState.Running) {
			return;
		}

		if (StopwatchView.updating) {
			return;
		}

		if (AppUtils.activeDialog != null) {
			return;
		}

		refreshNow();

		int count = getCount();

		// With lastCount 4 and a new count of 5, onDataChanged runs once and lastCount becomes 5.
		// Later ticks at 5 stay quiet.
		if (count != this.lastCount) {
			onDataChanged();
			this.lastCount = count;
		}
	}

	private void onRefreshTimer() {
		// A tick with nothing pending does no work, so the timer costs only this check.
		if (this.refreshPending) {
			refreshNow();
			this.timeCounter = TimePoint.now();
			this.refreshPending = false;
		}
	}

	private void onTimeChanged() {
		// Stopping before starting is needed because startRefreshTimer skips creation while a
		// timer exists. The restart also clears refreshPending and resets timeCounter.
		stopRefreshTimer();
		startRefreshTimer();

		// The model timer is rebuilt only if it was running. startModelUpdates(true) also
		// subscribes to model updates again and attempts a refresh.
		if (this.modelTimer != null) {
			stopModelTimer();
			startModelUpdates(true);
		}
	}

	private void refreshNow() {
		updateInfo();

		if (getView() != null) {
			TableView.reloadData(getView());
		}
	}

	Activity2 getSettings() {
		return RunStore.getActivity(getSportType());
	}

	void maybeScrollToLast() {
		if (getView() != null && getCount() > 0) {
			// Scrolls only for the live run, meaning typeOverride is not a valid run id, and only
			// while that run is Running or Stopped.
			if (RunStore.isValidRunId(this.typeOverride) == false) {
				RunState runState = RunModel.getRunState();

				if (runState == RunState.Running || runState == RunState.Stopped) {
					scrollToLast();
				}
			}
		}
	}

	@Override
	int columnCount() {
		return 1;
	}

	@Override
	int itemCount() {
		return 1;
	}

	@Override
	int itemTypeAt(int section) {
		return getCount();
	}

	@Override
	boolean canSwipe(int section, int row) {
		return false;
	}

	@Override
	int measureSpan(int section, int row) {
		return 0;
	}

	abstract int getCount();

	void onDataChanged() {
	}

	void updateInfo() {
		this.info = RunStore.getRunFeatureFlags(getSportType());
	}

	int getSportType() {
		// A valid typeOverride pins the view to that run id. Otherwise the view follows RunModel's
		// current run.
		return RunStore.isValidRunId(this.typeOverride) ? this.typeOverride : RunModel.getRunId();
	}

	boolean isDistanceBased() {
		return RunStore.hasCalorieData(getSportType());
	}

	boolean hasAltitudeData() {
		return getSettings().typeHasWorkout();
	}

	boolean hasGradeData() {
		return getSettings().typeHasCoolDown() || HeartRateDataSet.hasHeartRate(getSportType());
	}

	boolean hasDescentData() {
		return getSettings().typeHasSpeed();
	}

	boolean hasPowerData() {
		return getSettings().typeHasStride();
	}

	void startModelUpdates(boolean notify) {
		if (notify) {
			// The model timer is created only for the live run and only once. lastCount is seeded
			// so the first tick does not report a change that was already there.
			if (!RunStore.isValidRunId(this.typeOverride)) {
				if (this.modelTimer == null) {
					this.modelTimer = new RepeatingTimer(1.0, new RepeatingTimer.TimerListener() {
						@Override
						void onFire(RepeatingTimer timer) {
							onModelTick();
						}
					});
					this.lastCount = getCount();
				}
			}

			NotificationCenter.subscribe("ModelUpdateNotification", this.notificationListener);
		}

		// Runs with either notify value. With notify false, this call is the whole method.
		refreshIfReady();
	}

	/**
	 * Removes the model-update subscription even when no timer exists, so it is safe to call
	 * repeatedly.
	 */
	void stopModelTimer() {
		NotificationCenter.unsubscribe("ModelUpdateNotification", this.notificationListener);

		if (this.modelTimer != null) {
			this.modelTimer.cancel();
			this.modelTimer = null;
		}
	}

	abstract StringPairList getStatsPage(int row);

	@Override
	TableCell resolveItem(int section, int row, TableCell cell) {
		TableCell result = cell;
		LabelledRowsLayout rows = null;

		// A missing cell is built only when a context is available. With neither a cell nor a
		// context, the method returns null.
		if (result == null) {
			Context context = getContext();

			if (context != null) {
				rows = new LabelledRowsLayout(context);
				result = new TableCell(context);
				result.setContentView(rows);
			}
		} else {
			// A reused cell is assumed to hold a LabelledRowsLayout built by this method. Its rows
			// are cleared so a new page never stacks on the old one.
			rows = (LabelledRowsLayout) result.getContentView();
			rows.clearRows();
		}

		if (result != null) {
			result.setColorBlack(this.blackBackground);
			// Highlighting is set before addRows because LabelledRowsLayout applies it only to
			// rows added afterwards.
			rows.setHighlighted(this.blackBackground);

			StringPairList page = getStatsPage(row);

			rows.addRows(page.getNames(), page.getValues());
		}

		return result;
	}
}
