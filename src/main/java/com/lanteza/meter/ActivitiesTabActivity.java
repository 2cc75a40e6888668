/*
 * Shows activities as a tab strip above a pager. Each page comes from a key in tabs: key 0 is the
 * activity list, 1 is a CsvExportFragment titled Summary, and 2 is a dashboards upgrade prompt.
 * onBeforeCreate must fill tabs before createContentView runs, because both the tab strip and the
 * adapter are sized from it. Pages and titles follow the list's key order.
 */
package com.lanteza.meter;

import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.material.tabs.TabLayout;

public final class ActivitiesTabActivity extends MeterBaseActivity {
    /**
     * The id is static, so the pager gets the same id in every instance and after recreation;
     * FragmentPagerAdapter builds its fragment tags from the pager id, which lets it find restored
     * pages.
     */
    private static final int VIEW_PAGER_ID = AppUtils.generateViewId();

    private SortedItemList tabs;

    @Override
    View createContentView() {
        LinearLayout containerView = new LinearLayout(getActivityContext());
        containerView.setOrientation(LinearLayout.VERTICAL);

        TabLayout tabLayout = new TabLayout(getActivityContext());

        for (int index = 0; index < tabs.size(); ++index) {
            tabLayout.addTab(tabLayout.newTab());
        }

        // GRAVITY_FILL stretches the two or three tabs across the full width.
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        containerView.addView(tabLayout);

        SafeViewPager pager = new SafeViewPager(getActivityContext());
        pager.setId(VIEW_PAGER_ID);
        pager.setAdapter(
            new FragmentPagerAdapter(getSupportFragmentManager()) {
                @Override
                public int getCount() {
                    return tabs.size();
                }

                @Override
                public CharSequence getPageTitle(int position) {
                    String title = null;

                    // Tab keys: 0 = list, 1 = summary, 2 = dashboard
                    switch(tabs.getKeyByOrder(position)) {
                        case 0:
                            title = AppUtils.localize("List");
                            break;
                        case 1:
                            title = AppUtils.localize("Summary");
                            break;
                        case 2:
                            title = AppUtils.localize("Dashboard");
                            break;
                    }

                    return title;
                }

                @Override
                public Fragment getItem(int position) {
                    Fragment fragment = null;

                    switch(tabs.getKeyByOrder(position)) {
                        case 0:
                            ActivitiesFragment.PreferencesHelper prefsBuilder = new ActivitiesFragment.PreferencesHelper();
                            // The embedded list is opened in modal mode, which differs from the
                            // default of the standalone activities screen.
                            prefsBuilder.setModal(true);

                            fragment = new ActivitiesFragment();
                            fragment.setArguments(prefsBuilder.getBundle());
                            break;
                        case 1:
                            fragment = new CsvExportFragment();
                            break;
                        case 2:
                            UpgradeFragment.UpgradeArguments upgradeBuilder = new UpgradeFragment.UpgradeArguments();
                            upgradeBuilder.setFeature(Feature.Dashboards);
                            upgradeBuilder.setDismissalKind("none");

                            fragment = new UpgradeFragment();
                            fragment.setArguments(upgradeBuilder.getBundle());
                            break;
                    }

                    return fragment;
                }
            }
        );

        // This links the strip and the pager, so that tab taps and swipes stay in step and the tab
        // labels come from getPageTitle.
        tabLayout.setupWithViewPager(pager);
        containerView.addView(pager);

        return containerView;
    }

    @Override
    void onContentReady() {
        super.onContentReady();

        setTitle(AppUtils.localize("TabActivities"));
    }

    @Override
    void onBeforeCreate() {
        super.onBeforeCreate();

        // Keys 0 and 1 are always added, and key 2 only when dashboards are supported on the
        // platform, so the pager has two or three pages.
        tabs = SortedItemList.create();
        tabs.addKey(0);
        tabs.addKey(1);

        if (FeatureGate.isSupportedOnPlatform(Feature.Dashboards)) {
            tabs.addKey(2);
        }
    }

    static final class TabActivitiesIntentBuilder extends ActivityIntentExtras {
        TabActivitiesIntentBuilder() {
            super(ActivitiesTabActivity.class);
        }
    }
}
