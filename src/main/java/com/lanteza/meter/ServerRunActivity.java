/*
 * Shows one run from FriendsManager: a header row with a menu icon, a route map, a stats grid of
 * at most two rows, and a comment list that ends with an "add comment" row. The screen keeps only
 * runKey. getRun looks the run up in FriendsManager on every call, and bindRun copies that
 * snapshot into run and repaints every view, so createContentView must have built the views before
 * bindRun runs. Refreshes are asked of FriendsManager on a 60.0 repeating timer, on resume and on
 * some notifications. The listener built in onContentReady decides whether to rebind, re-request
 * or switch to another run. The header, menu icon and stats open ServerRunDetailActivity for the
 * same run.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

public final class ServerRunActivity extends MeterBaseActivity {
	/**
	 * Read from the intent in onContentReady and replaced by restoreRunKey when a pending run
	 * reference exists; every getRun lookup uses it.
	 */
	private ServerRun.RunKey runKey;
	/**
	 * Snapshot last bound by bindRun; refreshIfChanged compares its timestamp against a fresh
	 * lookup, and openDetail and onActivityResult take the run key from it.
	 */
	private ServerRun run;

	private android.widget.LinearLayout rootLayout;
	private ActivityRowView2 menuButton;
	private MapView mapView;
	private StatsGridView statsView;
	private TableView commentList;
	private ValueSink notificationListener;
	private RepeatingTimer refreshTimer;
	
	/**
	 * Set only in onMapDetached; until then updateRoute returns without touching the map.
	 */
	private boolean mapReady;
	private boolean finished;
	
	/**
	 * Switches the screen to the run left pending in FriendsManager, rebinds everything, then
	 * clears the pending reference so later calls do nothing until a new one is set.
	 */
	private void restoreRunKey() {
		ServerRun.RunKey ref = FriendsManager.getPendingRunRef();
		if (ref != null) {
			runKey = ref;
			bindRun();
			FriendsManager.clearPendingRun();
		}		
	}
	
	/**
	 * Only starts a FriendsManager refresh; no data comes back here, and the views change when a
	 * later notification leads to bindRun or refreshIfChanged.
	 */
	private void refreshRun() {
		FriendsManager.refreshFriendsRequest();
	}
	
	/**
	 * When the lookup finds nothing, run becomes null but the views keep their last content. The
	 * route is redrawn only while resumed, because onResumeWork calls updateRoute itself. The
	 * comment table reloads last so that its row count is taken again from getRun.
	 */
	private void bindRun() {
		run = getRun();
		if (run != null) {
			menuButton.bind(run, run.isRecent());
			if (isResumed()) updateRoute();
			statsView.setMaxRows(2);
			statsView.setItemsPerRow(3);
			statsView.setItems(run.getWorkoutStats());
			statsView.populate(this.run);
			TableView.reloadData(commentList);
		}
	}
	
	/**
	 * Rebinds unless both the held and the fresh snapshot carry timestamps at the same instant; a
	 * missing run or a missing timestamp on either side counts as changed and forces bindRun.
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

	/**
	 * Scrolls to the first comment whose isWithinWindow is true. For example, flags false, true,
	 * true pick row 1. If no comment matches, or the list is empty, the scroll position stays as
	 * it is.
	 */
	private void scrollToSelected() {
		final ServerRun run2 = this.run;
		if (run2 != null) {
			final ArrayList<ServerRun.RunComment> comments = run2.getComments();
			int commentCount = AppUtils.sizeOf(comments);
			int targetRow = -1;
			for (int i = 0; i < commentCount; i++) {
				final ServerRun.RunComment comment = comments.get(i);
				if (comment.isWithinWindow()) {
					targetRow = i;
					break;
				}
			}
			if (targetRow >= 0) {
				this.commentList.scrollToRow(0, targetRow, true);
			}
		}
	}
	
	/**
	 * While finished is true this returns null, and every caller, the table data source included,
	 * then behaves as if the run were absent.
	 */
	private ServerRun getRun() {
		return this.finished ? null : FriendsManager.findRun(this.runKey);
	}

	/**
	 * Opens the detail screen modally with the key of the bound run, not runKey, so nothing
	 * happens until bindRun has found a run.
	 */
	private void openDetail() {
		if (run != null) {
			final ServerRunDetailActivity.ServerRunDetailArgs args = new ServerRunDetailActivity.ServerRunDetailArgs();
			args.setRunKey(this.run.getRunKey());
			args.setModal(true);
			args.launch(getActivityContext());
		}
	}

	/**
	 * Creates a timer only when none exists, so markStarted and onResumeWork both calling this
	 * leaves a single 60.0 timer; stopRefreshTimer nulls the field so the next start builds a new
	 * one.
	 */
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
	 * Hides the map when the run has no current path. Otherwise it builds a path, enabled only
	 * when the run reports a smooth path, adds the route markers, and fits the overlay to the
	 * bounds of all paths.
	 */
	private void updateRoute() {
		if (this.mapReady) {
			if (this.run != null) {
				final ServerRun.EncodedPath currentPath = this.run.getCurrentPath();
				if (currentPath != null) {
					this.mapView.setVisibility(View.VISIBLE);
					
					final ItemRow path = ChartPaths.createCurrentPath(currentPath, "ServerRunActivity current path");
					path.setEnabled(this.run.isCurrentPathSmooth());
					
					final ChartPaths paths = new ChartPaths();
					paths.setPath(path);
					paths.addPath(path);
					MapUpdateController.addRouteMarkers(this.run, paths);					
					final Frame bounds = paths.viewBounds(true);
					this.mapView.showOverlayForRegion(bounds, paths);					
				}
				else {
					this.mapView.setVisibility(View.GONE);				
				}
			}
		}
	}

	/**
	 * Restores the jump subscription removed in onPauseHook, redraws the route, asks for fresh
	 * data, and scrolls to the selected comment after a 1.0 delay.
	 */
	@Override
	void onResumeWork() {
		super.onResumeWork();
		startRefreshTimer();
		NotificationCenter.subscribe("FriendsJumpToRunNotification", this.notificationListener);
		updateRoute();
		refreshRun();
		scheduleCallback(1.0, new DelayedRunner.Callback() {
			@Override
			void invoke(Object param) {
				scrollToSelected();
			}		
		});
	}

	@Override
	void markStarted() {
		super.markStarted();
		bindRun();
		startRefreshTimer();
		// This subscription lasts only while started or resumed. It is removed in onPauseHook and
		// made again in onResumeWork, unlike the ones made in onContentReady, which stay until
		// destroy.
		NotificationCenter.subscribe("FriendsJumpToRunNotification", this.notificationListener);
		restoreRunKey();
	}

	/**
	 * Stops the timer, stamps the held run with the current time before the tab badge is
	 * refreshed, and drops the jump subscription that is made again on resume.
	 */
	@Override
	void onPauseHook() {
		super.onPauseHook();
		stopRefreshTimer();
		if (this.run != null) {
			this.run.applyTimestamp(TimePoint.now());
			FriendsManager.notifyTabBadge();
		}
		NotificationCenter.unsubscribe("FriendsJumpToRunNotification", this.notificationListener);
	}

	/**
	 * Any RESULT_OK with data and non-empty text posts a comment on the bound run; the request
	 * code is not checked, and the compose screen is launched with 0.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ((android.app.Activity.RESULT_OK == resultCode) && (data != null)) {
			final ComposeActivity.ComposeResult result = new ComposeActivity.ComposeResult(data);
			final String result2 = result.getText();
			if (AppUtils.isNotEmpty(result2)) {
				FriendsManager.requestRunCommentsFor(this.run.getRunKey(), result2, true);
			}
		}
	}

	/**
	 * unsubscribeAll removes every subscription of this listener, both the lifetime ones from
	 * onContentReady and the jump one; the comment table is released before its reference is
	 * dropped.
	 */
	@Override
	protected void onDestroy() {
		if (this.notificationListener != null) {
			NotificationCenter.unsubscribeAll(this.notificationListener);
			this.notificationListener = null;
		}
		this.runKey = null;
		this.run = null;
		this.rootLayout = null;
		this.menuButton = null;
		this.mapView = null;
		this.statsView = null;
		if (this.commentList != null) {
			this.commentList.release();
			this.commentList = null;
		}
		if (this.refreshTimer != null) {
			this.refreshTimer.cancel();
			this.refreshTimer = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Builds a vertical stack: the header row plus icon, the map, the stats grid, a one-pixel gray
	 * line, and the comment table with weight 1 and height 0, so the table takes the remaining
	 * height.
	 */
	@Override
	View createContentView() {
		final android.content.Context context = getActivityContext();

		int colorGray160 = Colors.gray160;

		this.rootLayout = new android.widget.LinearLayout(context);
		rootLayout.setOrientation(android.widget.LinearLayout.VERTICAL);

		android.widget.LinearLayout topLayout = new android.widget.LinearLayout(context);
		topLayout.setOrientation(android.widget.LinearLayout.HORIZONTAL);		
		rootLayout.addView(topLayout, new android.widget.LinearLayout.LayoutParams(
				android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 
				android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));

		this.menuButton = new ActivityRowView2(context);
		this.menuButton.setInitialized(false);
		this.menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openDetail();				
			}
		});
		// Width 0 with weight 1 lets the header row fill whatever the menu icon leaves.
		topLayout.addView(this.menuButton, new android.widget.LinearLayout.LayoutParams(
				0, 
				android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
				1.0f));

		ImageView menuIcon = new ImageView(context);
		menuIcon.setImageDrawable(AppUtils.loadIcon("icon_menu.png"));
		menuIcon.setColorFilter(Colors.activityDarkColor(AppUtils.getAppType(), false));
		menuIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openDetail();				
			}
		});
		android.widget.LinearLayout.LayoutParams menuIconLp = new android.widget.LinearLayout.LayoutParams(
				android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 
				android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
		menuIconLp.gravity = android.view.Gravity.CENTER_VERTICAL;
		menuIconLp.setMargins(0, 0, AppUtils.dpToPx(16.0f), 0);
		topLayout.addView(menuIcon, menuIconLp);

	    this.mapView = MapView.create(context);
	    this.mapView.setStarted(false);
	    this.mapView.setFollowEnabled(false);
	    this.mapView.setInteractive(false);
		addLifecycleListener(this.mapView);
		this.mapView.setListener(this.mapListener);
		// A quarter of the screen height after half the status bar is taken away goes through
		// dpToPx. For example, y 800 and bar 24 give (800 - 12) / 4 = 197.
		final int mapStartHeight = AppUtils.dpToPx((AppUtils.getScreenSize().y - (AppUtils.statusBarHeight()/2)) / 4.0f);
		android.widget.LinearLayout.LayoutParams mapViewLp = new android.widget.LinearLayout.LayoutParams(
				android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 
				mapStartHeight);
		rootLayout.addView(this.mapView, mapViewLp);
		
		this.statsView = new StatsGridView(context);
		this.statsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openDetail();				
			}
		});
		android.widget.LinearLayout.LayoutParams statsViewLp = new android.widget.LinearLayout.LayoutParams(
				android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 
				android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
		int v8 = AppUtils.dpToPx(8.0f);
		statsViewLp.setMargins(v8, 0, v8, 0);
		rootLayout.addView(this.statsView, statsViewLp);
		
		SolidColorView lineView = new SolidColorView(context);
		lineView.setFillColor(colorGray160);
		rootLayout.addView(lineView, new android.widget.LinearLayout.LayoutParams(
				android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 
				1));

		this.commentList = new TableView(context);
		// getItemType returns the comment count plus one, or 0 with no run. For example, 3
		// comments give rows 0 to 2 for comments and row 3 for the add row. getPosition returns 1
		// for the add row and 0 for the others, and getItemCount returns 2, matching those two
		// values.
		this.commentList.setDataSource(new TableView.TableDataSource() {
			// The row after the last comment is the "add comment" row.
			private boolean isAddRow(int row) {
				final ServerRun run2 = getRun();
				return (run2 != null) && (row >= AppUtils.sizeOf(run2.getComments()));
			}
			@Override
			int getItemType(int section) {
				final ServerRun run2 = getRun();
				return (run2 != null) ? (AppUtils.sizeOf(run2.getComments()) + 1) : 0;
			}
			@Override
			int getSpanCount() {
				return 1;
			}
			@Override
			int getItemCount() {
				return 2;
			}
			@Override
			int getPosition(int section, int row) {
				return isAddRow(row) ? 1 : 0;
			}
			@Override
			TableCell bindItem(int section, int row, TableCell reuseCell) {
				final boolean addRow = isAddRow(row);

				TableCell view = reuseCell;
				if (view == null) {
					view = new TableCell(context);
					final ActivityRowView rowView = new ActivityRowView(context);
					rowView.setKind(addRow ? ActivityRowView.RowKind.AddComment : ActivityRowView.RowKind.Comment);
					view.setContentView(rowView);
					view.setSelectionStyle(TableCell.SelectionStyle.None);
					view.setAccessoryType(TableCell.AccessoryType.None);
				}
				if (!addRow) {
					ServerRun.RunComment src = null;
					final ServerRun run2 = getRun();
					if (run2 != null) {
						final ArrayList<ServerRun.RunComment> comments = run2.getComments();
						if (comments != null) {
							if (row < comments.size()) {
								src = comments.get(row);
							}
						}
					}
					((ActivityRowView)view.getContentView()).bind(src);
				}
				return view;
			}
			@Override
			void onItemUpdated(int section, int row, TableCell view) {
				if (isAddRow(row)) {
					ComposeActivity.ComposeIntent args = new ComposeActivity.ComposeIntent();
					args.setTitle2(AppUtils.localize("AddComment"));
					args.setSubmitButtonTitle(AppUtils.localize("Send"));
					args.setModal(true);
					args.launchForResult(ServerRunActivity.this, 0);
				}
				else {
					ServerRun run2 = getRun();
					if (run2 != null) {
						final ArrayList<ServerRun.RunComment> comments = run2.getComments();
						if (comments != null) {
							if (row < comments.size()) {
								final ServerRun.RunComment comment = comments.get(row);
								final PopupMenuHelper menu = new PopupMenuHelper(getActivityContext(), view);
								menu.addItem(0, AppUtils.localize("Delete"));
								menu.addOption(1, AppUtils.localize("Cancel"));
								menu.setListener(new PopupMenuHelper.ItemSelectionListener() {
									@Override
									void onItemSelected(PopupMenuHelper menu, int selected) {
										if (selected == 0) {
											FriendsManager.requestRunComments(run2.getRunKey(), comment.getTimestampString(), true);
											FriendsManager.refreshFriendsRequest();
										}
									}									
								});
								menu.show();
							}
						}
					}
				}
			}			
		});
		android.widget.LinearLayout.LayoutParams listLp = new android.widget.LinearLayout.LayoutParams(
				android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 
				0);		
		listLp.weight = 1.0f;
		rootLayout.addView(this.commentList, listLp);

		return rootLayout;
	}

	/**
	 * onMapReady opens the detail screen; onMapDetached marks the map ready and draws the route.
	 */
	private final MapView.MapEventListener mapListener = new MapView.MapEventListener() {
		@Override
		void onMapReady(MapView mapView) {
			openDetail();
		}

		@Override
		void onMapDetached(MapView mapView) {
			mapReady = true;
			updateRoute();
		}		
	};

	/**
	 * Builds the one listener shared by all subscriptions. The five made here last until
	 * onDestroy, while the jump one follows start, pause and resume.
	 */
	@Override
	void onContentReady() {
		super.onContentReady();
		final ServerRunArgs args = new ServerRunArgs(this.getIntent());
		this.runKey = args.getRunKey();
		setTitle(AppUtils.localize("Workout"));
		
		this.notificationListener = new ValueSink() {
			@Override
			public void put(String name, Object value) {
				// A new comment re-requests after a 2.0 delay and a deletion at once; the friends
				// list only rebinds if the run changed; an image download always rebinds; names
				// not listed are ignored.
				switch (name) {
				case "ABApplicationDidBecomeActiveTwoSecondsLaterNotification":
					if (isResumed()) {
						refreshRun();
					}
					break;
				case "FriendsAddCommentRunNotification":
					scheduleCallback(2.0, new DelayedRunner.Callback() {
						@Override
						void invoke(Object param) {
							refreshRun();
						}								
					});
					break;
				case "FriendsDeleteCommentRunNotification":
					refreshRun();
					break;
				case "FriendsListFriendsNotification":
					refreshIfChanged();
					break;
				case "FriendsDownloadImageNotification":
					bindRun();
					break;
				case "FriendsJumpToRunNotification":
					restoreRunKey();
					break;
				}
			}
		};
		NotificationCenter.subscribe("ABApplicationDidBecomeActiveTwoSecondsLaterNotification", this.notificationListener);
		NotificationCenter.subscribe("FriendsAddCommentRunNotification", this.notificationListener);
		NotificationCenter.subscribe("FriendsDeleteCommentRunNotification", this.notificationListener);
		NotificationCenter.subscribe("FriendsListFriendsNotification", this.notificationListener);
		NotificationCenter.subscribe("FriendsDownloadImageNotification", this.notificationListener);
	}

	@Override
	void onBeforeCreate() {
		super.onBeforeCreate();
		
		setForceBanner(true);
	}

	/**
	 * Stores the run key as intent extras under prefixed keys; the detail args class uses the same
	 * layout.
	 */
	static final class ServerRunArgs extends MeterBaseActivity.ActivityIntentExtras {
		ServerRunArgs() { super(ServerRunActivity.class); }
		ServerRunArgs(android.content.Intent intent) { super(intent); }

		private String getAppInstanceId() { return getIntent2().getStringExtra(prefixedKey("appInstanceID")); }
		private String getUserId() { return getIntent2().getStringExtra(prefixedKey("userID")); }
		/**
		 * A missing run id reads as -1.
		 */
		private int getRunId() { return getIntent2().getIntExtra(prefixedKey("runID"), -1); }
		private String getRunUuid() { return getIntent2().getStringExtra(prefixedKey("runUUID")); }

		private void setAppInstanceId(String value) { getIntent2().putExtra(prefixedKey("appInstanceID"), value); }
		private void setUserId(String value) { getIntent2().putExtra(prefixedKey("userID"), value); }
		private void setRunId(int value) { getIntent2().putExtra(prefixedKey("runID"), value); }
		private void setRunUuid(String value) { getIntent2().putExtra(prefixedKey("runUUID"), value); }

		/**
		 * A non-empty UUID builds a user-plus-UUID key; otherwise the key is built from user, app
		 * instance and run id.
		 */
		ServerRun.RunKey getRunKey() {
			final String runUuid = getRunUuid();
			if (AppUtils.isNotEmpty(runUuid)) {
				return new ServerRun.RunKey(getUserId(), runUuid);
			}
			else {
				return new ServerRun.RunKey(getUserId(), getAppInstanceId(), getRunId());
			}
		}
		/**
		 * Writes either the UUID or the app instance plus run id, never both, so getRunKey takes
		 * the same branch when reading.
		 */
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
