/*
 * Lets the user pick either a run or a path from two tabs of a swipeable pager. Tab 0 holds a
 * SelectRunFragment and tab 1 holds a PathsFragment in path-choosing mode. Both tabs are built
 * from RunPathArgs on the launch intent, and both receive the official-for-route id and the modal
 * flag. The content is a vertical LinearLayout with the TabLayout above the pager. Once the
 * adapter is set, setupWithViewPager links the tabs to it, and the starting tab depends on whether
 * a path id was passed.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.material.tabs.TabLayout;

public final class SelectRunPathActivity extends MeterBaseActivity {

	/**
	 * Static, so the pager keeps one view id for the whole process. FragmentPagerAdapter tags its
	 * fragments with the container id, so fragments restored after recreation match these tags.
	 */
	private static final int pagerId = AppUtils.generateViewId();

	@Override
	View createContentView() {
		LinearLayout pContentView = new LinearLayout(getActivityContext());
		pContentView.setOrientation(LinearLayout.VERTICAL);


		// getCount returns this same value, which keeps getItem and getPageTitle within positions
		// 0 and 1.
		final int tabSize = 2;

		TabLayout tabs = new TabLayout(getActivityContext());
		// setupWithViewPager below rebuilds these tabs from the adapter's page titles.
		for(int t = 0;t < tabSize;t++){
			tabs.addTab(tabs.newTab());
		}
		tabs.setTabGravity(TabLayout.GRAVITY_FILL);
		pContentView.addView(tabs);

		SafeViewPager pager = new SafeViewPager(getActivityContext());
		pager.setId(pagerId);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

			@Override
			public Fragment getItem(int position) {
				// getItem runs only when the pager has no fragment for that position, so every
				// case builds a new fragment from the launch extras.
				switch (position) {
					case 0: {
						RunPathArgs args = new RunPathArgs(getIntent());
						SelectRunFragment.SelectRunArgs settings = new SelectRunFragment.SelectRunArgs();
						settings.setSelectedRunId(args.getSelectedRunID());
						// Only the run tab gets the route whose runs are offered. The Paths tab
						// does not receive it.
						settings.setSelectRunsFromRouteId(args.getSelectRunsFromRouteID());
						settings.setOfficialForRouteId(args.getOfficialForRouteID());
						settings.setModal(args.isModal());

						Fragment f = new SelectRunFragment();
						f.setArguments(settings.getBundle());
						return f;
					}

					case 1: {
						RunPathArgs args = new RunPathArgs(getIntent());
						PathsFragment.PathsArguments settings = new PathsFragment.PathsArguments();
						// Path-choosing mode is always on for this tab.
						settings.setSelectPath(true);
						settings.setSelectedPathId(args.getSelectedPathID());
						// The Paths tab gets the official-for-route id, the same one given to tab
						// 0, so choosing a path can serve the same route as choosing a run.
						settings.setSetOfficialForRouteId(args.getOfficialForRouteID());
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
						return AppUtils.localize("StatsItemRunCount");
					case 1:
						return AppUtils.localize("Paths");
				}
				return null;
			}
		});
		// open on the Paths tab when a path is already selected
		pager.setCurrentItem(new RunPathArgs(getIntent()).getSelectedPathID() == -1?0:1);

		// This must run after setAdapter, since it takes the tab labels from getPageTitle.
		tabs.setupWithViewPager(pager);

		pContentView.addView(pager);


		return pContentView;
	}

	@Override
	void onContentReady() {
		super.onContentReady();
		setTitle(AppUtils.localize("Select"));
	}

	static final class RunPathArgs extends ActivityIntentExtras {
		RunPathArgs() {
			super(SelectRunPathActivity.class);
		}

		int getSelectRunsFromRouteID(){
			// Defaults if an extra is missing: -2 for both route ids and -1 for the path id and
			// the run id. For example, with no selectedPathID the pager starts on tab 0.
			return getIntent2().getIntExtra(prefixedKey("selectRunsFromRouteID"), -2);
		}

		int getSelectedPathID(){
			return getIntent2().getIntExtra(prefixedKey("selectedPathID"), -1);
		}

		int getSelectedRunID(){
			return getIntent2().getIntExtra(prefixedKey("selectedRunID"), -1);
		}

		int getOfficialForRouteID(){
			return getIntent2().getIntExtra(prefixedKey("setOfficialForRouteID"), -2);
		}

		void setSelectRunsFromRouteID(int runsFromRouteID){
			getIntent2().putExtra(prefixedKey("selectRunsFromRouteID"), runsFromRouteID);
		}

		void setSelectedPathID(int pathID){
			getIntent2().putExtra(prefixedKey("selectedPathID"), pathID);
		}

		void setSelectedRunID(int runID){
			getIntent2().putExtra(prefixedKey("selectedRunID"), runID);
		}
		void setOfficialForRouteID(int officialForRouteID){
			getIntent2().putExtra(prefixedKey("setOfficialForRouteID"), officialForRouteID);
		}

		RunPathArgs(Intent intent) {
			super(intent);
		}
	}
}
