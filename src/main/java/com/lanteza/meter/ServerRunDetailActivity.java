/*
 * Shows the full detail of one run: a tab bar that picks the map mode (Location, Route or Manual),
 * a map half the screen tall, and a scrolling grid of all detail stats. As in ServerRunActivity,
 * only runKey is held; getRun looks the run up in FriendsManager, bindRun repaints, a 60.0 timer
 * and notifications request refreshes, and a timestamp check avoids rebinding an unchanged run.
 * The tabs and the map's display mode are kept in step through tabModes, which onTabSelected and
 * selectCurrentTab use to translate between tab positions and mode values. A jump notification
 * closes this screen while a pending run reference exists.
 */
package com.lanteza.meter;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.google.android.material.tabs.TabLayout;

public final class ServerRunDetailActivity extends MeterBaseActivity {
	private ServerRun.RunKey runKey;
	private ServerRun run;

	private LinearLayout rootLayout;
	private TabLayout tabLayout;
	private SortedItemList tabModes;
	private MapView mapView;
	private StatsGridView statsView;
	private ValueSink notificationListener;
	private RepeatingTimer refreshTimer;
	
	private boolean mapReady;
	private boolean finished;
	
	private void finishActivity2() {
		this.finish();
	}

	private void refreshRun() {
		FriendsManager.refreshFriendsRequest();
	}
	
	/**
	 * The tab position is turned into a mode through the key at that order in tabModes. Nothing is
	 * redrawn when the map already shows that mode, so the select() in selectCurrentTab does not
	 * cause a second redraw.
	 */
	private void onTabSelected(int tabIndex) {
		final TrackingMode2 mode = TrackingMode2.fromValue(this.tabModes.getKeyByOrder(tabIndex));
		if ((this.mapView != null) && (this.mapView.getDisplayMode() != mode)) {
			this.mapView.setViewMode(mode);
			updateRoute();
		}
	}

	/**
	 * Rebinds the stats with the full detail list and hides the grid when it produces no rows; the
	 * route is redrawn only while resumed.
	 */
	private void bindRun() {
		run = getRun();
		if (run != null) {
			if (isResumed()) updateRoute();
			statsView.setMaxRows(0);
			statsView.setItemsPerRow(3);
			statsView.setItems(run.getDetailStats());
			statsView.populate(this.run);
			this.statsView.setVisibility(this.statsView.getRowCount() == 0 ? View.GONE : View.VISIBLE);
		}
	}
	
	/**
	 * A missing run or a missing timestamp on either side counts as changed; equal instants skip
	 * the rebind.
	 */
	private void refreshIfChanged() {
		if (this.run != null) {
			final ServerRun run2 = getRun();
			if (run2 != null) {
				final TimePoint timestamp1 = run2.getTimestamp();
				final TimePoint timestamp2 = this.run.getTimestamp();
				if ((timestamp1 == null) || (timestamp2 == null) || !timestamp1.isSameInstant(timestamp2)) {
					bindRun();
				}
			}
			else bindRun();
		}
		else bindRun();
	}

	private ServerRun getRun() {
		return this.finished ? null : FriendsManager.findRun(this.runKey);
	}

	private void startRefreshTimer() {
		if (this.refreshTimer == null) {
			this.refreshTimer = new RepeatingTimer(60.0, new RepeatingTimer.TimerListener() {
				@Override
				void onFire(RepeatingTimer timer) {
					onRefreshTick();
				}			
			});
		}
	}

	private void stopRefreshTimer() {
		if (this.refreshTimer != null) {
			this.refreshTimer.cancel();
			this.refreshTimer = null;
		}
	}

	private void onRefreshTick() {
		refreshRun();
	}

	/**
	 * Hides both the tabs and the map when there is no path. Route mode fits the overlay to the
	 * path bounds. Location and Heading centre on the last point, given to fromDoubles as Y then
	 * X. When the product of the default region's centre coordinates exceeds 9E08, the map gets a
	 * frame around that point; otherwise the overlay is centred on the point. An empty path and
	 * any other mode only show the overlay info.
	 */
	private void updateRoute() {
		if (this.mapReady) {
			final ServerRun.EncodedPath currentPath = this.run != null ? this.run.getCurrentPath() : null;
			if (currentPath != null) {
				this.tabLayout.setVisibility(View.VISIBLE);
				this.mapView.setVisibility(View.VISIBLE);

				final ItemRow path = ChartPaths.createCurrentPath(currentPath, "ServerRunDetailActivity current path");
				path.setEnabled(this.run.isCurrentPathSmooth());
				
				final ChartPaths paths = new ChartPaths();
				paths.setPath(path);
				paths.addPath(path);
				MapUpdateController.addRouteMarkers(this.run, paths);				
				if (this.mapView.getDisplayMode() == TrackingMode2.TrackRoute) {
					final Frame bounds = paths.viewBounds(true);
					this.mapView.showOverlayForRegion(bounds, paths);					
				}
				else if ((this.mapView.getDisplayMode() == TrackingMode2.TrackLocation) || (this.mapView.getDisplayMode() == TrackingMode2.TrackHeading)) {
					final int pathSize = currentPath.size2();
					if (pathSize > 0) {
						final int lastIndex = pathSize - 1;
						final FloatVector2 point = FloatVector2.fromDoubles(currentPath.getY(lastIndex),currentPath.getX(lastIndex));

						final LayoutUtil.CenterPoint centerPoint = new LayoutUtil.CenterPoint();
						LayoutUtil.computeCenter(this.mapView.getDefaultRegion(), centerPoint); 
						boolean tooSmall =  centerPoint.getCenterX() * centerPoint.getCenterY() > 9E08;
						if (tooSmall) {
							final Frame bounds = LayoutUtil.frameAt(point, false);
							this.mapView.showOverlayForRegion(bounds, paths);					
						}
						else {
							this.mapView.showOverlay(point, paths);
						}
					}
					else {
						this.mapView.showOverlayInfo(paths);
					}
				}
				else {
					this.mapView.showOverlayInfo(paths);
				}
			}
			else {
				this.tabLayout.setVisibility(View.GONE);
				this.mapView.setVisibility(View.GONE);				
			}
		}
	}

	/**
	 * Selects the tab whose key matches the map's current mode; a position with no tab leaves the
	 * selection unchanged. It needs tabModes, which markStarted builds.
	 */
	private void selectCurrentTab() {
		if (this.mapView != null) {
			final int mode = this.mapView.getDisplayMode().getValue();
			final int pos = this.tabModes.getOrderByKey(mode);
			final TabLayout.Tab tab = this.tabLayout.getTabAt(pos);
			if (tab != null) {
				tab.select();
			}
		}
	}

	/**
	 * Only while isResumePending is true, the map is set to Location for a run still Running and
	 * to Route otherwise or when no run is found, and the matching tab is selected.
	 */
	@Override
	void onResumeWork() {
		super.onResumeWork();
		startRefreshTimer();
		NotificationCenter.subscribe("FriendsJumpToRunNotification", this.notificationListener);
		if (isResumePending()) {
			final ServerRun run2 = getRun();
			if (run2 != null) {
				this.mapView.setViewMode(run2.getShareRunState() == RouteStatus.Running ? TrackingMode2.TrackLocation : TrackingMode2.TrackRoute);				
			}
			else {
				this.mapView.setViewMode(TrackingMode2.TrackRoute);
			}
			selectCurrentTab();
		}
		updateRoute();
		refreshRun();
	}

	/**
	 * Removes all tabs before adding one per tabModes entry, so a second start does not duplicate
	 * them; each tab is added already selected when its mode equals the map's.
	 */
	@Override
	void markStarted() {
		super.markStarted();
		bindRun();
		startRefreshTimer();

		this.tabModes = SortedItemList.create();
		this.tabModes.addItem(TrackingMode2.TrackLocation.getValue(), AppUtils.localize("Location"));
		this.tabModes.addItem(TrackingMode2.TrackRoute.getValue(), AppUtils.localize("Route"));
		this.tabModes.addItem(TrackingMode2.Manual.getValue(), AppUtils.localize("ActivityZoneSetManual"));
		this.tabLayout.removeAllTabs();
		for (int i = 0; i < this.tabModes.size(); i++) {
			final TabLayout.Tab tab = this.tabLayout.newTab();
			tab.setText((CharSequence)this.tabModes.getItemByOrder(i));
			tabLayout.addTab(tab, TrackingMode2.fromValue(this.tabModes.getKeyByOrder(i)) == mapView.getDisplayMode());
		}
		
		NotificationCenter.subscribe("FriendsJumpToRunNotification", this.notificationListener);
	}

	/**
	 * Stops the timer and drops the jump subscription that onResumeWork makes again.
	 */
	@Override
	void onPauseHook() {
		super.onPauseHook();
		stopRefreshTimer();
		NotificationCenter.unsubscribe("FriendsJumpToRunNotification", this.notificationListener);
	}

	@Override
	protected void onDestroy() {
		if (this.notificationListener != null) {
			NotificationCenter.unsubscribeAll(this.notificationListener);
			this.notificationListener = null;
		}
		this.runKey = null;
		this.run = null;
		this.rootLayout = null;
		this.tabLayout = null;
		this.tabModes = null;
		this.mapView = null;
		this.statsView = null;
		if (this.refreshTimer != null) {
			this.refreshTimer.cancel();
			this.refreshTimer = null;
		}
		super.onDestroy();
	}
	
	@Override
	View createContentView() {
		final android.content.Context context = getActivityContext();

		this.rootLayout = new android.widget.LinearLayout(context);
		rootLayout.setOrientation(android.widget.LinearLayout.VERTICAL);

			this.tabLayout = new TabLayout(getActivityContext());
			tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
				@Override
				public void onTabSelected(TabLayout.Tab tabImp) { ServerRunDetailActivity.this.onTabSelected(tabImp.getPosition()); }
				@Override
				public void onTabUnselected(TabLayout.Tab tabImp) { }
				@Override
				public void onTabReselected(TabLayout.Tab tabImp) { }			
			});
			rootLayout.addView(this.tabLayout, new android.widget.LinearLayout.LayoutParams(
					android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 
					android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));

	    this.mapView = MapView.create(context);
	    this.mapView.setStarted(false);
	    this.mapView.setFollowEnabled(false);
	    this.mapView.setInteractive(false);
		addLifecycleListener(this.mapView);
		this.mapView.setListener(this.mapListener);
		final int mapStartHeight = AppUtils.dpToPx((AppUtils.getScreenSize().y - (AppUtils.statusBarHeight())) / 2.0f);
		android.widget.LinearLayout.LayoutParams mapViewLp = new android.widget.LinearLayout.LayoutParams(
				android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 
				mapStartHeight);
		rootLayout.addView(this.mapView, mapViewLp);

		ScrollView scrollView = new ScrollView(context);

		android.widget.LinearLayout.LayoutParams listLp = new android.widget.LinearLayout.LayoutParams(
				android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 
				android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);		
		int v8 = AppUtils.dpToPx(8.0f);
		listLp.setMargins(v8, 0, v8, 0);
		rootLayout.addView(scrollView, listLp);

		this.statsView = new StatsGridView(context);
		scrollView.addView(this.statsView);

		return rootLayout;
	}

	/**
	 * On attach, any mode other than Manual is switched to Manual, both on this map and through
	 * the static setMapMode, and the tab is reselected. On detach, the map is marked ready, the
	 * tab is synced and the route is drawn.
	 */
	private final MapView.MapEventListener mapListener = new MapView.MapEventListener() {
		@Override
		void onMapAttached(MapView mapView) {
			final TrackingMode2 mode = mapView.getDisplayMode();
			if (mode != TrackingMode2.Manual) {
				mapView.setViewMode(TrackingMode2.Manual);
				MapView.setMapMode(TrackingMode2.Manual);
				selectCurrentTab();
			}
		}

		@Override
		void onMapDetached(MapView mapView) {
			mapReady = true;
			selectCurrentTab();
			updateRoute();
		}		
	};

	/**
	 * These three subscriptions last until onDestroy. A jump closes this screen only when
	 * FriendsManager still holds a pending run reference; ServerRunActivity clears that reference
	 * after switching runs.
	 */
	@Override
	void onContentReady() {
		super.onContentReady();

		final ServerRunDetailArgs args = new ServerRunDetailArgs(this.getIntent());
		this.runKey = args.getRunKey();
		setTitle(AppUtils.localize("Detail"));

		this.notificationListener = new ValueSink() {
			@Override
			public void put(String name, Object value) {
				switch (name) {
				case "ABApplicationDidBecomeActiveTwoSecondsLaterNotification":
					if (isResumed()) {
						refreshRun();
					}
					break;
				case "FriendsListFriendsNotification":
					refreshIfChanged();
					break;
				case "FriendsDownloadImageNotification":
					bindRun();
					break;
				case "FriendsJumpToRunNotification":
					if (FriendsManager.getPendingRunRef() != null) {
						finishActivity2();
					}
					break;
				}
			}
		};
		NotificationCenter.subscribe("ABApplicationDidBecomeActiveTwoSecondsLaterNotification", this.notificationListener);
		NotificationCenter.subscribe("FriendsListFriendsNotification", this.notificationListener);
		NotificationCenter.subscribe("FriendsDownloadImageNotification", this.notificationListener);
	}

	@Override
	void onBeforeCreate() {
		super.onBeforeCreate();
		
		setForceBanner(true);
	}

	/**
	 * Uses the same prefixed extras as ServerRunActivity's args and is filled by its openDetail; a
	 * UUID is preferred over the app instance plus run id, and a missing run id reads as -1.
	 */
	static final class ServerRunDetailArgs extends MeterBaseActivity.ActivityIntentExtras {
		ServerRunDetailArgs() { super(ServerRunDetailActivity.class); }
		ServerRunDetailArgs(android.content.Intent intent) { super(intent); }

		private String getAppInstanceId() { return getIntent2().getStringExtra(prefixedKey("appInstanceID")); }
		private String getUserId() { return getIntent2().getStringExtra(prefixedKey("userID")); }
		private int getRunId() { return getIntent2().getIntExtra(prefixedKey("runID"), -1); }
		private String getRunUuid() { return getIntent2().getStringExtra(prefixedKey("runUUID")); }

		private void setAppInstanceId(String value) { getIntent2().putExtra(prefixedKey("appInstanceID"), value); }
		private void setUserId(String value) { getIntent2().putExtra(prefixedKey("userID"), value); }
		private void setRunId(int value) { getIntent2().putExtra(prefixedKey("runID"), value); }
		private void setRunUuid(String value) { getIntent2().putExtra(prefixedKey("runUUID"), value); }

		ServerRun.RunKey getRunKey() {
			final String runUuid = getRunUuid();
			if (AppUtils.isNotEmpty(runUuid)) {
				return new ServerRun.RunKey(getUserId(), runUuid);
			}
			else {
				return new ServerRun.RunKey(getUserId(), getAppInstanceId(), getRunId());
			}
		}
		void setRunKey(ServerRun.RunKey key) {
			this.setUserId(key.getUserId());					
			final String runUuid = key.getRunUUID();
			if (AppUtils.isNotEmpty(runUuid)) {
				setRunUuid(runUuid);
			}
			else {
				setAppInstanceId(key.getAppInstanceId());
				setRunId(key.getRunId());
			}
		}
	}
}
