package com.lanteza.meter;

import android.content.Context;
import android.graphics.Color;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

/**
 * Hosts the friends screen: a three-tab pager once FriendsManager reports the friends feature
 * ready, otherwise a single connect fragment placed straight into the root layout.
 */
public final class FriendsTabActivity extends MeterBaseActivity {
	/**
	 * Static so every instance gives its root layout the same id, which the fragment transaction
	 * in rebuildContent targets.
	 */
	private final static int contentId = AppUtils.generateViewId();
	private SafeFrameLayout rootLayout;
	private SortedItemList tabState;
	private boolean usesTabs;
	private ValueSink notificationListener;

	/**
	 * Creates the pager adapter for the friends tabs.
	 * @return The new adapter
	 */
	private androidx.fragment.app.FragmentPagerAdapter createAdapter() {
		return new androidx.fragment.app.FragmentPagerAdapter(getSupportFragmentManager()) {
			private Object currentItem;

			/**
			 * Gets the count.
			 * @return The number of tabs
			 */
			@Override
			public int getCount() {
				// Reports zero tabs while tabState is null, before the first build and after
				// onDestroy, so the pager never indexes an absent list.
				return tabState != null ? tabState.size() : 0;
			}

			/**
			 * Gets the item title.
			 * @param position Array index of an element
			 * @return The item title
			 */
			@Override
			public CharSequence getPageTitle(int position) {
				// Titles follow the key stored at each position rather than the position itself,
				// so reordering keys in tabState reorders tabs without touching this switch.
				switch (tabState.getKeyByOrder(position)) {
					case 0:
						return AppUtils.localize("Invite");
					case 1:
						return AppUtils.localize("Workouts");
					case 2:
						return AppUtils.localize("Friends");
				}
				// A key outside 0..2 gets no title.
				return null;
			}

			/**
			 * Sets the primary (currently shown) item.
			 * @param container Container to bind content for
			 * @param position  Array index of an element
			 * @param object    Item
			 */
			@Override
			public void setPrimaryItem(ViewGroup container, int position, Object object) {
				super.setPrimaryItem(container, position, object);
				// Runs only when the shown item changes; repeated calls for the same object leave
				// both fragments as they are.
				if (object != currentItem) {
					Object previousItem = currentItem;
					// The outgoing fragment is handled before currentItem is replaced, so at most
					// one fragment is treated as current at any time.
					if (previousItem instanceof Fragment) {
						Fragment fragment = ((Fragment) previousItem);
						fragment.onPause();
						fragment.onStop();
					}
					currentItem = object;
					if (object instanceof Fragment) {
						Fragment fragment = ((Fragment) object);
						fragment.onStart();
						fragment.onResume();
					}
				}
			}

			/**
			 * Gets the item.
			 * @param position Array index of an element
			 * @return The item for the specified position
			 */
			@Override
			public Fragment getItem(int position) {
				ObservingFragment.DialogArgs args;
				// Must map keys to fragments exactly as e() maps them to titles, or a tab's label
				// and its content will not match.
				switch (tabState.getKeyByOrder(position)) {
					case 0:
						args = new FriendsConnectFragment.InvitationPrefs();
						Fragment connectFragment1 = new FriendsConnectFragment();
						connectFragment1.setArguments(args.getBundle());
						return connectFragment1;
					case 1:
						args = new FriendsRunsFragment.FriendsRunsArgs();
						Fragment fragment = new FriendsRunsFragment();
						fragment.setArguments(args.getBundle());
						return fragment;
					case 2:
						args = new FriendsListFragment.PlaceholderCell();
						Fragment listFragment = new FriendsListFragment();
						listFragment.setArguments(args.getBundle());
						return listFragment;
				}
				// A key outside 0..2 yields no fragment.
				return null;
			}
		};
	}

	/**
	 * Rebuilds the content.
	 */
	private void rebuildContent() {
		// usesTabs records which layout was built, so markStarted can tell when readiness has
		// changed and a rebuild is needed.
		boolean isPermitted = FriendsManager.isFriendsReady();
		usesTabs = isPermitted;
		// Clears the previous layout first, because every branch below adds fresh content to the
		// same root.
		rootLayout.removeAllViews();
		if (isPermitted) {
			LinearLayout container = new LinearLayout(getActivityContext());
			container.setOrientation(LinearLayout.VERTICAL);
			// Keys 0, 1 and 2 become Invite, Workouts and Friends; the adapter reads them back by
			// order.
			tabState = SortedItemList.create();
			tabState.addKey(0);
			tabState.addKey(1);
			tabState.addKey(2);
			TabLayout tabLayout = new TabLayout(getActivityContext());
			// One empty tab per key; setupWithViewPager fills in titles from the adapter
			// afterwards.
			for (int index = 0; index < tabState.size(); index++) {
				tabLayout.addTab(tabLayout.newTab());
			}
			tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
			container.addView(tabLayout);
			SafeViewPager viewPager = new SafeViewPager(getActivityContext());
			viewPager.setId(AppUtils.generateViewId());
			viewPager.setAdapter(createAdapter());

			// Opens on Workouts (key 1) when any runs exist or the clamped run count is above 1,
			// otherwise on Invite (key 0). For example, countRuns() of 0 with a clamped count of 2
			// still selects Workouts.
			int adjustedRunCount = (FriendsManager.countRuns() > 0) || (AppUtils.clampRuns(FriendsManager.countRuns()) > 1) ? 1 : 0;
			// Keys are turned into pager positions through tabState, so this stays right if the
			// key order changes.
			viewPager.setCurrentItem(tabState.getOrderByKey(adjustedRunCount));
			tabLayout.setupWithViewPager(viewPager);
			container.addView(viewPager);
			FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			rootLayout.addView(container, containerParams);
		}
		else {
			ObservingFragment.DialogArgs args = new FriendsConnectFragment.InvitationPrefs();
			Fragment connectFragment = new FriendsConnectFragment();
			connectFragment.setArguments(args.getBundle());
			// Replaces whatever fragment sits in the root container with the connect screen and
			// commits the transaction.
			getSupportFragmentManager().beginTransaction().replace(contentId, connectFragment).commit();
		}
		refreshMenu();
	}

	/**
	 * Refreshes the menu.
	 */
	private void refreshMenu() {
		invalidateOptionsMenu();
	}

	/**
	 * Marks the active instance as "started" and applies any pending content updates.
	 */
	@Override
	void markStarted() {
		super.markStarted();
		if (isStartPending()) {
			rebuildContent();
		}
		else if (FriendsManager.isFriendsReady() != usesTabs) {
			rebuildContent();
		}
		else {
			refreshMenu();
		}
	}

	/**
	 * Adds the elements to the action bar.
	 * @param menu Options menu
	 * @return Always true
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final Context context = getActivityContext();
		MenuItem item1 = menu.add(AppUtils.localize("Settings"));
		item1.setIcon(AppUtils.loadIcon("icon_settings.png", Color.WHITE));
		item1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		item1.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem clickedItem) {
				ActivityIntentExtras args = new FriendsSettingsActivity.ActivityRoute();
				args.setModal(true);
				args.launch(context);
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
		// Unsubscribes before clearing references, so no notification reaches rebuildContent after
		// rootLayout is null.
		ValueSink listener = notificationListener;
		if (listener != null) {
			NotificationCenter.unsubscribeAll(listener);
			notificationListener = null;
		}
		rootLayout = null;
		tabState = null;
		super.onDestroy();
	}

	/**
	 * Creates content view.
	 * @return The created or existing child control
	 */
	@Override
	View createContentView() {
		rootLayout = new SafeFrameLayout(this);
		rootLayout.setId(contentId);
		return rootLayout;
	}

	/**
	 * Handles initialization required once the activity has been shown.
	 */
	@Override
	void onContentReady() {
		super.onContentReady();
		setTitle(AppUtils.localize("Friends"));
		notificationListener = new ValueSink() {
			/**
			 * Handles a posted notification.
			 * @param name  Name of the notification
			 * @param payload Additional data associated with the notification
			 */
			@Override
			public void put(String name, Object payload) {
				// FriendsJumpToRunNotification is subscribed below but matches no case here, so it
				// is ignored.
				switch (name) {
					case "FriendsAcceptInvitationNotification":
					case "FriendsRemoveFriendshipNotification":
						FriendsManager.refreshFriendsRequest();
						rebuildContent();
						break;
					case "SignInNotification":
					case "SignOutNotification":
						// Sign-in and sign-out rebuild after a 0.5 delay, not immediately as the
						// friendship events do.
						scheduleCallback(0.5, new DelayedRunner.Callback() {
							/**
							 * Dispatches the supplied callback data.
							 * @param payload Additional data associated with the change
							 */
							@Override
							void invoke(Object payload) {
								rebuildContent();
							}
						});
						break;
				}
			}
		};
		NotificationCenter.subscribe("FriendsAcceptInvitationNotification", notificationListener);
		NotificationCenter.subscribe("FriendsRemoveFriendshipNotification", notificationListener);
		NotificationCenter.subscribe("SignInNotification", notificationListener);
		NotificationCenter.subscribe("FriendsJumpToRunNotification", notificationListener);
		// Every subscription goes to one listener, so the single unsubscribeAll in onDestroy
		// removes them all.
		NotificationCenter.subscribe("SignOutNotification", notificationListener);
	}

	/**
	 * Route that launches this activity.
	 */
	final static class FriendsTabRoute extends ActivityIntentExtras {
		FriendsTabRoute() {
			super(FriendsTabActivity.class);
		}
	}
}
