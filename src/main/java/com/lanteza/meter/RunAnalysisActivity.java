/*
 * Shows analysis for one run as tabs over a pager: Splits always, and Intervals and Zones only
 * when those features are available. The run id comes from the launching intent and is passed to
 * every page fragment. When the user picks a page, its tab identifier is saved in
 * AppUtils.sizVcDisplay and in the meter table. The next time the screen is built, the pager opens
 * on that tab if it is still in the list.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public final class RunAnalysisActivity extends MeterBaseActivity {
    /**
     * Generated once per process, so the pager keeps the same view id when the activity is
     * recreated.
     */
    private static final int pagerId = AppUtils.generateViewId();
    /**
     * Read from the intent extra "runID"; -1 when the extra is missing.
     */
    private int runID;
    private SortedItemList tabs;

    /**
     * Saves the tab identifier, not the pager position, both in memory and in the meter row with
     * key 1, so the choice is kept when the set of tabs changes.
     */
    private static void updateSIZVCDisplay(int tabItem) {
        AppUtils.sizVcDisplay = tabItem;
        SqlStatement st = new SqlStatement("UPDATE meter SET runSIZVCDisplay=? WHERE key=1");
        st.bindInt(tabItem);
        st.stepWithLogging(false);
        st.close();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both fields are read by createContentView and the adapter, so they are filled before
        // super.onCreate is called.
        RunAnalysisIntentBuilder args = new RunAnalysisIntentBuilder(getIntent());
        runID = args.getRunID();
        tabs = SortedItemList.create();
        tabs.addKey(TabIdentifier.Splits);
        // Feature availability is checked once, when the activity is created; the tab list does
        // not change while the activity is open.
        if (FeatureGate.isAvailable(Feature.Intervals)) {
            tabs.addKey(TabIdentifier.Intervals);
        }
        if (FeatureGate.isAvailable(Feature.Zones)) {
            tabs.addKey(TabIdentifier.Zones);
        }
        super.onCreate(savedInstanceState);
        setTitle(AppUtils.localize("Analysis"));
    }

    @Override
    View createContentView() {
        LinearLayout root = new LinearLayout(getActivityContext());
        root.setOrientation(LinearLayout.VERTICAL);
        TabLayout tabLayout = new TabLayout(getActivityContext());
        for (int i = 0; i < tabs.size(); ++i) {
            tabLayout.addTab(tabLayout.newTab());
        }
        root.addView(tabLayout);
        SafeViewPager pager = new SafeViewPager(getActivityContext());
        pager.setId(pagerId);
        androidx.fragment.app.FragmentPagerAdapter adapter = new androidx.fragment.app.FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return tabs.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                int name = tabs.getKeyByOrder(position);
                switch (name) {
                    case TabIdentifier.Splits:
                        return AppUtils.localize("SplitsTitle");
                    case TabIdentifier.Intervals:
                        return AppUtils.localize("LapsIntervalsTitle");
                    case TabIdentifier.Zones:
                        return AppUtils.localize("Zones");
                    default:
                        return null;
                }
            }

            @Override
            public Fragment getItem(int position) {
                int tabId = tabs.getKeyByOrder(position);
                switch (tabId) {
                    case TabIdentifier.Splits: {
                        // Every page gets the same RunPreferences bundle holding runID; only the
                        // fragment class changes from page to page.
                        RunAnalysisFragment.RunPreferences args = new RunAnalysisFragment.RunPreferences();
                        args.setRunId(runID);
                        Fragment fragment = new SplitsCsvFragment();
                        fragment.setArguments(args.toBundle());
                        return fragment;
                    }
                    case TabIdentifier.Intervals: {
                        RunAnalysisFragment.RunPreferences args = new RunAnalysisFragment.RunPreferences();
                        args.setRunId(runID);
                        Fragment fragment = new IntervalsFragment();
                        fragment.setArguments(args.toBundle());
                        return fragment;
                    }
                    case TabIdentifier.Zones: {
                        RunAnalysisFragment.RunPreferences args = new RunAnalysisFragment.RunPreferences();
                        args.setRunId(runID);
                        Fragment fragment = new LapsFragment();
                        fragment.setArguments(args.toBundle());
                        return fragment;
                    }
                    default:
                        return null;
                }
            }
        };
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Maps the position back to an identifier before saving it. With Splits and Zones
                // only, for example, selecting position 1 stores identifier 2.
                updateSIZVCDisplay(tabs.getKeyByOrder(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Restores the saved tab by identifier. A negative result, meaning the saved tab is no
        // longer in the list, leaves the pager on its first page.
        int idx = tabs.getOrderByKey(AppUtils.sizVcDisplay);
        if (idx >= 0) {
            pager.setCurrentItem(idx);
        }
        tabLayout.setupWithViewPager(pager);
        root.addView(pager);
        return root;
    }

    private static class TabIdentifier {
        static final int Splits = 0;
        static final int Intervals = 1;
        static final int Zones = 2;
    }

    static final class RunAnalysisIntentBuilder extends MeterBaseActivity.ActivityIntentExtras {

        RunAnalysisIntentBuilder() {
            super(RunAnalysisActivity.class);
        }

        RunAnalysisIntentBuilder(Intent i) {
            super(i);
        }

        int getRunID() {
            // Returns -1 when the intent has no runID extra.
            return getIntent2().getIntExtra(prefixedKey("runID"), -1);
        }

        void setRunID(int _value) {
            getIntent2().putExtra(prefixedKey("runID"), _value);
        }
    }
}
