/*
 * Shows the activities of the plan that holds the active activity as swipeable fragment pages. A
 * narrow week-by-day bar on the right edge marks the selected and finished days. Both views are
 * built in onAttachedToWindow, so setFragmentManager must be called before the view is attached.
 * The items list is the shared state: rebuildItems refills it on run-state, popover and selection
 * notifications, and both the adapter and the bar read it back. Until the bar reports that it is
 * attached, lifecycle calls only record a mode; the last recorded call is then replayed.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

final class ActivityPagerView extends SafeFrameLayout implements LifecycleListener {
	/**
	 * One id shared by every instance; the pager needs an id so the fragment manager can attach
	 * its page fragments to it.
	 */
	private static final int viewId = AppUtils.generateViewId();
	/**
	 * Held weakly, so the getters below return null once the host is gone, and attaching then
	 * builds nothing.
	 */
	private final WeakReference<Context> contextRef;
	private WeakReference<FragmentManager> fragmentManagerRef;

	/**
	 * Pages in plan order; each pager page and each bar cell maps to one entry. Null until the
	 * first rebuild and again after detaching.
	 */
	private ArrayList<PageItem> items;
	/**
	 * Set only when the bar's adapter sees it attached; until then lifecycle callbacks just record
	 * updateMode.
	 */
	private boolean ready;
	private SegmentedBarView tabs;
	private ValueSink notificationListener;
	private PagingToggleViewPager pager;
	private RepeatMode updateMode;
	/**
	 * Marks that a lifecycle callback has already refreshed; onPause skips its refresh while this
	 * is set, and the bar's onAttached clears it.
	 */
	private boolean updatePending;
	private SessionPagerAdapter adapter;
	private DelayedRunner timer;

	/**
	 * When any item exists, both views are shown and the pager moves to the selected page;
	 * otherwise both views are hidden.
	 */
	private void updateVisibility() {
		if (this.items != null && this.items.size() > 0) {
			ActivityPagerView.this.pager.setVisibility(View.VISIBLE);
			ActivityPagerView.this.pager.setCurrentItem(findSelectedIndex());

			ActivityPagerView.this.tabs.setVisibility(View.VISIBLE);
			ActivityPagerView.this.tabs.rebuild();
		} else {
			ActivityPagerView.this.pager.setVisibility(View.GONE);
			ActivityPagerView.this.tabs.setVisibility(View.GONE);
		}
	}

	private void applyPagingState() {
		ActivityPagerView.this.rebuildItems();
		// Swiping between pages is allowed only while the run is in the Ready state.
		ActivityPagerView.this.pager.setPagingEnabled(RunModel.getRunState() == RunState.Ready);
	}

	private Context getHostContext() {
		return this.contextRef != null ? this.contextRef.get() : null;
	}

	/**
	 * Returns the list position of the first selected item, or -1 when no item is selected or the
	 * list is null.
	 */
	private int findSelectedIndex() {
		if (this.items != null) {
			int index = 0;
			for (PageItem item : this.items) {
				if (item.selected) {
					return index;
				}
				++index;
			}
		}
		return -1;
	}

	private void onPopoverDismissed() {
		ActivityPagerView.this.rebuildItems();
	}

	ActivityPagerView(Context context) {
		super(context);
		this.contextRef = new WeakReference<Context>(context);
	}

	private FragmentManager getFragmentManager() {
		return this.fragmentManagerRef != null ? this.fragmentManagerRef.get() : null;
	}

	/**
	 * Maps a pager position to a plan activity through the item's stored plan position, resolving
	 * the plan again from the active activity. Returns null when items are missing or the active
	 * activity has no plan.
	 */
	private Activity2 getActivityAt(int index) {
		if (ActivityPagerView.this.items != null) {
			PlanStore.PlanMatch match = PlanStore.findPlanOfActivity(RunModel.getActiveActivity().getActivityId());
			if (match != null) {
				PlanStore plan = match.getPlan();
				PageItem item = ActivityPagerView.this.items.get(index);
				return plan.getActivities().get(item.position);
			}
		}
		return null;
	}

	/**
	 * Refills items from scratch, then resets the adapter and refreshes visibility. With no active
	 * activity the list stays empty, which hides both views.
	 */
	private void rebuildItems() {
		ActivityPagerView.this.items = new ArrayList();
		Activity2 active = RunModel.getActiveActivity();

		if (active != null) {
			PlanStore.PlanMatch match = PlanStore.findPlanOfActivity(active.getActivityId());
			if (match != null) {
				PlanStore plan = match.getPlan();
				int selected = plan.getCurrentIndex();
				// Without the Plans feature, only the first seven plan entries (indices 0 to 6)
				// are considered.
				boolean hasPlan = FeatureGate.isAvailable(Feature.Plans);
				int index = 0;
				int dayIdx = 0;
				for (Activity2 activity : plan.getActivities()) {
					if (!hasPlan && index > 6) {
						break;
					}

					// Seven plan entries make a week. dayIdx restarts at each week boundary and
					// advances only for kept entries, so cells are packed: if entries 7 and 9 are
					// kept and 8 is not, they become week 1 days 0 and 1.
					int weekIdx = index / 7;
					if (index % 7 == 0) {
						dayIdx = 0;
					}

					// Null or unpersisted entries get no page, but index still advances, so
					// position keeps the plan index that getActivityAt and setCurrentIndex rely
					// on.
					if (activity != null && Activity2.isPersistedId(activity.getActivityId())) {
						PageItem item = new PageItem();
						item.activityRef = plan;
						item.activityId = activity.getActivityId();
						item.weekIndex = weekIdx;
						item.dayIndex = dayIdx++;
						item.position = index;
						item.done = activity.isActivityDone();
						item.selected = index == selected;
						ActivityPagerView.this.items.add(item);
					}

					++index;
				}
			} else {
				// An activity outside any plan gets a single selected page with weekIndex -1, so
				// the bar counts zero sections for it.
				PageItem item = new PageItem();
				item.activityId = active.getActivityId();
				item.selected = true;
				ActivityPagerView.this.items.add(item);
			}
		}

		if (ActivityPagerView.this.adapter != null) {
			// Resetting makes the pager drop and recreate its pages for the new list.
			ActivityPagerView.this.adapter.reset();
		}

		ActivityPagerView.this.updateVisibility();
	}

	private void onRunStateChanged() {
		ActivityPagerView.this.rebuildItems();
		ActivityPagerView.this.pager.setPagingEnabled(RunModel.getRunState() == RunState.Ready);
	}

	private void onSelectedActivityChanged() {
		ActivityPagerView.this.rebuildItems();
	}

	/**
	 * Does nothing unless the activity belongs to a plan. Only the page with the same id is marked
	 * selected; its plan position becomes the plan's current index, then the plan is saved and the
	 * activity reselected.
	 */
	private void selectActivity(Activity2 activity) {
		PlanStore.PlanMatch match = PlanStore.findPlanOfActivity(activity.getActivityId());
		if (match != null) {
			PlanStore plan = match.getPlan();

			if (items != null) {
				for (PageItem page : ActivityPagerView.this.items) {
					if (page.activityId == activity.getActivityId()) {
						page.selected = true;
						int index = page.position;
						plan.setCurrentIndex(index);
					} else {
						page.selected = false;
					}
				}
			}

			plan.savePlanToDatabase();
			activity.reselect();
			ActivityPagerView.this.updateVisibility();
		}
	}

	/**
	 * Must be called before attaching, because without a live fragment manager onAttachedToWindow
	 * builds no views.
	 */
	void setFragmentManager(FragmentManager fragmentManager) {
		this.fragmentManagerRef = new WeakReference<FragmentManager>(fragmentManager);
	}

	/**
	 * Each lifecycle callback stores a mode that the bar's onAttached replays. Once the view is
	 * ready, start, stop and pause also rebuild the items and re-apply the paging lock.
	 */
	@Override
	public void onStart() {
		this.updateMode = RepeatMode.Continuous;

		if (this.ready) {
			applyPagingState();
			this.updatePending = true;
		}
	}

	@Override
	public void onStop() {
		this.updateMode = RepeatMode.Once;

		if (this.ready) {
			applyPagingState();
			this.updatePending = true;
		}
	}

	@Override
	public void onPause() {
		this.updateMode = RepeatMode.OnlyOnce;

		// Skips the rebuild when start or stop has already done one since the bar attached.
		if (this.ready && !this.updatePending) {
			applyPagingState();
			this.updatePending = true;
		}
	}

	@Override
	public void onResume() {
		// Only records the mode; nothing is refreshed on resume.
		this.updateMode = RepeatMode.Stop;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		Context context = getHostContext();
		// Returns before creating any view if the context or fragment manager is gone, which
		// leaves pager and tabs null.
		if (context == null) {
			return;
		}

		FragmentManager fragmentManager = getFragmentManager();
		if (fragmentManager == null) {
			return;
		}

		this.pager = new PagingToggleViewPager(context);
		this.pager.setId(ActivityPagerView.viewId);
		this.adapter = new SessionPagerAdapter(fragmentManager);
		this.pager.setAdapter(this.adapter);
		// -1 is MATCH_PARENT for both dimensions; the bar, added after it, draws on top at the end
		// edge.
		FrameLayout.LayoutParams pagerParams = new FrameLayout.LayoutParams(-1, -1);
		addView(this.pager, pagerParams);
		// Lifecycle calls made before the bar attaches only record their mode.
		this.ready = false;

		this.tabs = new SegmentedBarView(context);
		this.tabs.setAdapter(new SegmentedBarView.SegmentAdapter() {
			@Override
			boolean isCurrent(SegmentedBarView view, int weekIndex, int dayIndex) {
				if (ActivityPagerView.this.items != null) {
					for (PageItem item : ActivityPagerView.this.items) {
						if (item.weekIndex == weekIndex && item.dayIndex == dayIndex) {
							return item.selected;
						}
					}
				}
				return false;
			}

			@Override
			int countSections(SegmentedBarView view) {
				if (ActivityPagerView.this.items != null) {
					PageItem last = ActivityPagerView.this.items
							.get(ActivityPagerView.this.items.size() - 1);
					if (last != null) {
						return last.weekIndex + 1;
					}
				}
				return 0;
			}

			@Override
			int countCells(SegmentedBarView view, int weekIndex) {
				if (ActivityPagerView.this.items != null) {
					for (int idx = ActivityPagerView.this.items.size() - 1; idx >= 0; --idx) {
						PageItem item = ActivityPagerView.this.items.get(idx);
						if (item.weekIndex == weekIndex) {
							return item.dayIndex + 1;
						}
					}
				}
				return 0;
			}

			@Override
			void onCellClick(SegmentedBarView view, int weekIndex, int dayIndex) {
				// Tapping a cell changes the selection only while the run is Ready.
				if (ActivityPagerView.this.items != null
						&& RunModel.getRunState() == RunState.Ready) {
					for (PageItem item : ActivityPagerView.this.items) {
						if (item.weekIndex == weekIndex && item.dayIndex == dayIndex) {
							Activity2 activity = item.getActivity();
							ActivityPagerView.this.selectActivity(activity);
							break;
						}
					}
				}
			}

			@Override
			void onAttached(SegmentedBarView view) {
				ActivityPagerView.this.ready = true;
				ActivityPagerView.this.updatePending = false;

				if (ActivityPagerView.this.updateMode == RepeatMode.Once) {
					ActivityPagerView.this.onStop();
				} else if (ActivityPagerView.this.updateMode == RepeatMode.OnlyOnce) {
					ActivityPagerView.this.onPause();
				} else if (ActivityPagerView.this.updateMode == RepeatMode.Continuous) {
					ActivityPagerView.this.onStart();
				} else if (ActivityPagerView.this.updateMode == RepeatMode.Stop) {
					ActivityPagerView.this.onResume();
				}
			}

			@Override
			boolean isMarked(SegmentedBarView view, int weekIndex, int dayIndex) {
				if (ActivityPagerView.this.items != null) {
					for (PageItem item : ActivityPagerView.this.items) {
						if (item.weekIndex == weekIndex && item.dayIndex == dayIndex) {
							return item.done;
						}
					}
				}
				return false;
			}
		});

		// The bar is 50 dp wide and as tall as this view, with 15 dp padding on every side.
		int width = AppUtils.dpToPx(50);
		int padding = AppUtils.dpToPx(15);
		int padding2 = AppUtils.dpToPx(15);
		this.tabs.setPadding(padding, padding2, padding, padding2);
		FrameLayout.LayoutParams tabParams = new FrameLayout.LayoutParams(width, -1);
		tabParams.gravity = Gravity.END;

		addView(this.tabs, tabParams);
		this.updatePending = false;
		this.notificationListener = new ValueSink() {
			@Override
			public void put(String key, Object value) {
				// Each subscribed notification leads to a rebuild; a run-state change also
				// re-applies the paging lock.
				switch (key) {
				case "RunStateChangedNotification":
					ActivityPagerView.this.onRunStateChanged();
					break;

				case "DismissPopoverNotification":
					ActivityPagerView.this.onPopoverDismissed();
					break;

				case "ActivitySetSelectedActivityNotification":
					ActivityPagerView.this.onSelectedActivityChanged();
					break;
				}
			}
		};

		NotificationCenter.subscribe("ActivitySetSelectedActivityNotification",
				this.notificationListener);
		NotificationCenter.subscribe("RunStateChangedNotification",
				this.notificationListener);
		NotificationCenter.subscribe("DismissPopoverNotification",
				this.notificationListener);

		this.timer = new DelayedRunner();

		// One delayed refresh after attaching, so the paging state is applied even if no lifecycle
		// call or notification arrives.
		this.timer.postDelayed(2.0, new DelayedRunner.Callback() {
			@Override
			void invoke(Object state) {
				ActivityPagerView.this.applyPagingState();
			}
		});
	}

	@Override
	protected void onDetachedFromWindow() {
		// The timer is cancelled first so its callback cannot run after pager is set to null.
		if (this.timer != null) {
			this.timer.cancelAll();
			this.timer = null;
		}

		if (this.pager != null) {
			this.pager.removeAllViews();
			removeView(this.pager);
			this.pager = null;
		}

		if (this.adapter != null) {
			// Clearing currentObject keeps the adapter from holding on to the last primary
			// fragment.
			this.adapter.currentObject = null;
			this.adapter = null;
		}

		removeView(this.tabs);
		this.tabs = null;
		this.items = null;
		// A null mode makes a later onAttached replay nothing.
		this.updateMode = null;
		if (this.notificationListener != null) {
			NotificationCenter.unsubscribeAll(this.notificationListener);
			this.notificationListener = null;
		}

		super.onDetachedFromWindow();
	}

	/**
	 * One page and one bar cell. A value of -1 in weekIndex, dayIndex and position marks an item
	 * that is not placed in a plan.
	 */
	private static final class PageItem {
		private int activityId;
		private PlanStore activityRef;
		private boolean done;
		private int dayIndex;
		private int position;
		private boolean selected;
		private int weekIndex;

		PageItem() {
			this.activityId = 0;
			this.weekIndex = -1;
			this.dayIndex = -1;
			this.position = -1;
			this.done = false;
			this.selected = false;
		}

		/**
		 * Looks the activity up by id again on every call.
		 */
		Activity2 getActivity() {
			return Activity2.getById(this.activityId);
		}
	}

	/**
	 * Supplies one fragment per item and turns the page the pager settles on into a plan
	 * selection.
	 */
	private final class SessionPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
		private boolean resetting;
		private Object currentObject;

		SessionPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
			this.reset();
		}

		/**
		 * Exceptions thrown by the base class while removing or committing pages are caught and
		 * ignored here and in finishUpdate.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			try {
				super.destroyItem(container, position, object);
			} catch (Exception ignored) {
			}
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			try {
				super.finishUpdate(container);
			} catch (Exception ignored) {
			}
		}

		@Override
		public int getCount() {
			return ActivityPagerView.this.items != null
					? ActivityPagerView.this.items.size()
					: 0;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The base class may return an existing fragment, so the activity and the menu
			// listener are set again on every call.
			Object item = super.instantiateItem(container, position);

			if (ActivityPagerView.this.items != null
					&& position < ActivityPagerView.this.items.size()) {
				if (item instanceof ShoesFragment) {
					ShoesFragment fragment = (ShoesFragment) item;
					PageItem page = ActivityPagerView.this.items.get(position);
					fragment.setShoes(page.getActivity());

					fragment.setListener(new WorkoutPlanPane.PlanPaneListener() {
						@Override
						void onSelected(WorkoutPlanPane pane) {
							// The menu acts on the currently selected item, not on the page that
							// built this listener.
							int index = findSelectedIndex();
							if (index >= 0) {
								PageItem page = ActivityPagerView.this.items.get(index);
								if (page != null) {
									Context context = ActivityPagerView.this.getHostContext();
									if (context != null) {
										// If the active activity has a plan, the first entry is id
										// 1 when done and id 0 when not; otherwise it is id 2 with
										// the same labels. Edit is id 3, and the Cancel option is
										// id 4, which the handler ignores.
										PopupMenuHelper menu = new PopupMenuHelper(context, pane.getPrimaryLabel(), 80);
										PlanStore.PlanMatch match = PlanStore.findPlanOfActivity(RunModel
												.getActiveActivity().getActivityId());
										if (match != null) {
											if (page.done) {
												menu.addItem(1, AppUtils.localize("NotDone"));
											} else {
												menu.addItem(0, AppUtils.localize("Done"));
											}
										} else {
											menu.addItem(2, AppUtils.localize(page.done
													? "NotDone"
													: "Done"));
										}

										menu.addItem(3, AppUtils.localize("Edit"));
										menu.addOption(4, AppUtils.localize("Cancel"));

										menu.setListener(new PopupMenuHelper.ItemSelectionListener() {
											@Override
											void onItemSelected(PopupMenuHelper menu, int which) {
												if (which == 0 || which == 1 || which == 2
														|| which == 3) {
													int idx = findSelectedIndex();
													if (idx >= 0) {
														PageItem current = ActivityPagerView.this.items
																.get(idx);
														if (current != null) {
															Activity2 activity = current.getActivity();
															PlanStore.PlanMatch plan = PlanStore.findPlanOfActivity(activity
																	.getActivityId());
															// Ids 0 and 1 toggle done, id 2 opens the run editor
															// and id 3 opens the activity editor.
															if (which != 0 && which != 1) {
																if (which == 2) {
																	RunInfoActivity.RunIntentBuilder params = new RunInfoActivity.RunIntentBuilder();
																	params.setActivityId(activity
																			.getActivityId());
																	params.setEditing(true);
																	params.launch(context);
																} else {
																	ActivityActivity.ActivityLaunchExtras config = new ActivityActivity.ActivityLaunchExtras();
																	// A plan activity is edited by plan id and plan
																	// position; any other activity is edited by its own
																	// id.
																	if (plan != null) {
																		config.setPlanId(plan
																				.getPlan()
																				.getPlanId());
																		config.setPlanActivityIndex(current.position);
																	} else {
																		config.setEditActivityId(activity
																				.getActivityId());
																	}

																	config.setEditing(true);
																	config.launch(context);
																}
															} else {
																// Both the page flag and the stored activity flag
																// flip, and the activity is saved; marking it done
																// also opens the run editor for it.
																current.done = !current.done;
																activity.setActivityDone(!activity.isActivityDone());
																activity.save();
																fragment.setShowHeader(activity
																		.isActivityDone());
																ActivityPagerView.this.updateVisibility();
																if (activity.isActivityDone()) {
																	RunInfoActivity.RunIntentBuilder params = new RunInfoActivity.RunIntentBuilder();
																	params.setActivityId(activity
																			.getActivityId());
																	params.setEditing(true);
																	params.launch(context);
																}
															}
														}
													}
												}
											}
										});

										menu.show();
									}
								}
							}
						}

						@Override
						void onLongSelected(WorkoutPlanPane pane) {
							super.onLongSelected(pane);
						}
					});
				}
			}

			return item;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object item) {
			super.setPrimaryItem(container, position, item);
			// Only a new primary object triggers a selection, even when this method is called
			// repeatedly for the same page.
			if (item != this.currentObject) {
				this.currentObject = item;
				this.selectPage(container, position, item);
			}
		}

		private void selectPage(ViewGroup viewPager, int index,
				Object sourceFragment) {
			// Ignored while reset is rebuilding pages, so a refresh does not overwrite the plan's
			// current index, and also ignored while the run is not Ready.
			if (!this.resetting && RunModel.getRunState() == RunState.Ready) {
				Activity2 activity = getActivityAt(index);
				if (activity != null) {
					ActivityPagerView.this.selectActivity(activity);
				}
			}
		}

		@Override
		public Fragment getItem(int position) {
			// Each page is a fresh fragment; instantiateItem binds it to its activity.
			return new ShoesFragment();
		}

		// every page is treated as changed so the pager rebuilds it
		@Override
		public int getItemPosition(Object object) {
			return -2;
		}

		/**
		 * resetting is true only during notifyDataSetChanged. Clearing currentObject makes the
		 * next setPrimaryItem select again.
		 */
		void reset() {
			this.resetting = true;
			this.currentObject = null;
			notifyDataSetChanged();
			this.resetting = false;
		}
	}
}
