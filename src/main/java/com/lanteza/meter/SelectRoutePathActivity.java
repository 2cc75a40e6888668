/*
 * Lets the user pick either a route or a path from two tabs of a swipeable pager. Tab 0 holds a
 * SelectRouteFragment and tab 1 holds a PathsFragment in path-choosing mode. Each tab is built
 * from the same launch extras in PathSelectArgs, and both receive the modal flag. The
 * route-for-run id also goes to both tabs, while the route extras go only to tab 0 and the path
 * extras only to tab 1. The content is a vertical LinearLayout with the TabLayout above the pager.
 * Once the adapter is set, setupWithViewPager links the tabs to the pager, and the starting tab
 * follows from whether a path id was supplied.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.material.tabs.TabLayout;

public final class SelectRoutePathActivity extends MeterBaseActivity {

	/**
	 * Static, so every instance in the process gives its pager the same view id.
	 * FragmentPagerAdapter tags its fragments with the container id, so a stable id lets the
	 * fragments restored with the activity be found again under those tags.
	 */
	private static final int pagerId = AppUtils.generateViewId();

	@Override
	View createContentView() {
		LinearLayout pContentView = new LinearLayout(getActivityContext());
		pContentView.setOrientation(LinearLayout.VERTICAL);


		// The tab count and getCount share this constant, which keeps getItem and getPageTitle to
		// positions 0 and 1.
		final int tabSize = 2;

		TabLayout tabs = new TabLayout(getActivityContext());
		// These placeholder tabs are rebuilt when setupWithViewPager runs below, and the adapter's
		// page titles become their labels.
		for(int t = 0;t < tabSize;t++){
			tabs.addTab(tabs.newTab());
		}
		tabs.setTabGravity(TabLayout.GRAVITY_FILL);
		pContentView.addView(tabs);

		SafeViewPager pager = new SafeViewPager(getActivityContext());
		pager.setId(pagerId);
		// The adapter is built on the activity's support fragment manager, which owns the
		// fragments it returns.
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

			@Override
			public Fragment getItem(int position) {
				// FragmentPagerAdapter calls getItem only when no fragment is attached for that
				// position, so each case builds a new fragment from the launch intent.
				switch (position) {
					case 0: {
						PathSelectArgs args = new PathSelectArgs(getIntent());
						SelectRouteFragment.RouteSelectionPrefs settings = new SelectRouteFragment.RouteSelectionPrefs();
						settings.setSelectedRouteID(args.getSelectedRouteID());
						// The booleans passed here are the setSelectedRoute and setDefaultRoute
						// flags, while the route id itself comes from getSelectedRouteID (default
						// -2).
						settings.setSetSelectedRoute(args.getSelectedRoute());
						settings.setSetDefaultRoute(args.getDefaultRoute());
						settings.setRouteForRunID(args.getRouteForRunID());
						settings.setModal(args.isModal());

						Fragment f = new SelectRouteFragment();
						f.setArguments(settings.getBundle());
						return f;
					}

					case 1: {
						PathSelectArgs args = new PathSelectArgs(getIntent());
						PathsFragment.PathsArguments settings = new PathsFragment.PathsArguments();
						// Always true on this tab, which puts PathsFragment in its choosing mode.
						settings.setSelectPath(true);
						// The same run id as on the Routes tab goes here too, so a choice from
						// either tab can apply to that run.
						settings.setSetRouteForRunId(args.getRouteForRunID());
						// Defaults to -1, the same value the setCurrentItem check below tests for.
						settings.setSelectedPathId(args.getSelectedPathID());
						settings.setSetSelectedPath(args.getSelectedPath());
						settings.setSetDefault(args.getDefaultPath());
						settings.setModal(args.isModal());
						Fragment f = new PathsFragment();
						f.setArguments(settings.getBundle());
						return f;
					}
				}
				// Unreachable while getCount returns tabSize.
				return null;
			}

			@Override
			public int getCount() {
				return tabSize;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				switch(position) {
					case 0:
						return AppUtils.localize("Routes");
					case 1:
						return AppUtils.localize("Paths");
				}
				return null;
			}
		});
		// open on the Paths tab when a path is already selected
		pager.setCurrentItem(new PathSelectArgs(getIntent()).getSelectedPathID() == -1?0:1);

		// This has to follow setAdapter, because the tabs are rebuilt from the adapter's page
		// titles.
		tabs.setupWithViewPager(pager);

		pContentView.addView(pager);


		return pContentView;
	}

	@Override
	void onContentReady() {
		super.onContentReady();
		setTitle(AppUtils.localize("Select"));
	}

	static final class PathSelectArgs extends ActivityIntentExtras {
		PathSelectArgs() {
			super(SelectRoutePathActivity.class);
		}

		void setSelectedRoute(boolean selected){
			getIntent2().putExtra(prefixedKey("setSelectedRoute"), selected);
		}

		int getSelectedPathID(){
			// Returns -1 when no path id was given. For example, a missing extra gives -1, so the
			// pager opens on tab 0, while a path id of 7 opens it on tab 1.
			return getIntent2().getIntExtra(prefixedKey("selectedPathID"), -1);
		}

		int getSelectedRouteID(){
			return getIntent2().getIntExtra(prefixedKey("selectedRouteID"), -2);
		}

		boolean getDefaultPath(){
			// The path flag uses its own key, setDefaultPath. There is no setter for it in this
			// class, so it is false unless that key was put on the intent some other way.
			return getIntent2().getBooleanExtra(prefixedKey("setDefaultPath"), false);
		}

		boolean getDefaultRoute(){
			return getIntent2().getBooleanExtra(prefixedKey("setDefaultRoute"), false);
		}

		int getRouteForRunID(){
			return getIntent2().getIntExtra(prefixedKey("setRouteForRunID"), -1);
		}

		boolean getSelectedPath(){
			return getIntent2().getBooleanExtra(prefixedKey("setSelectedPath"), false);
		}

		boolean getSelectedRoute(){
			return getIntent2().getBooleanExtra(prefixedKey("setSelectedRoute"), false);
		}

		void setSelectedPathID(int pathID){
			getIntent2().putExtra(prefixedKey("selectedPathID"), pathID);
		}

		void setSelectedRouteID(int routeID){
			getIntent2().putExtra(prefixedKey("selectedRouteID"), routeID);
		}

		void setDefaultRoute(boolean setDefaultRoute){
			getIntent2().putExtra(prefixedKey("setDefaultRoute"), setDefaultRoute);
		}
		void setRouteForRunID(int runID){
			getIntent2().putExtra(prefixedKey("setRouteForRunID"), runID);
		}


		void setSelectedPath(boolean setSelectedPath){
			getIntent2().putExtra(prefixedKey("setSelectedPath"), setSelectedPath);
		}

		PathSelectArgs(Intent intent) {
			super(intent);
		}
	}
}
