/*
 * Shows the competitors area as swipeable tabs over a view pager. onBeforeCreate builds the
 * ordered tab keys: list (0) and summary (1), plus dashboard (2) only when the Dashboards feature
 * is supported on the platform. createContentView depends on that list. The pager adapter maps
 * each position to its key to choose the fragment and title, so tab order follows the order of the
 * keys.
 */
package com.lanteza.meter;

import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

public final class CompetitorsTabActivity extends MeterBaseActivity {
    /**
     * Static, so every instance of the screen gives the pager the same view id;
     * FragmentPagerAdapter names its fragments using that container id.
     */
    private final static int tabContainerId = AppUtils.generateViewId();
    /**
     * Ordered tab keys. Position n in the pager maps to the n-th key through getKeyByOrder.
     */
    private SortedItemList tabs;

    final static class CompetitorsTabIntent extends MeterBaseActivity.ActivityIntentExtras {
        CompetitorsTabIntent() {
            super(CompetitorsTabActivity.class);
        }
    }

    @Override
    View createContentView() {
        LinearLayout root = new LinearLayout(getActivityContext());
        // Orientation 1 is vertical, which puts the tab strip above the pager.
        root.setOrientation(1);
        TabLayout tabControl = new TabLayout(getActivityContext());
        for (int i = 0; i < tabs.size(); i++) {
            tabControl.addTab(tabControl.newTab());
        }
        // 0 is TabLayout.GRAVITY_FILL, so the tabs share the strip's width.
        tabControl.setTabGravity(0);
        root.addView(tabControl);
        SafeViewPager pager = new SafeViewPager(getActivityContext());
        pager.setId(tabContainerId);
        pager.setAdapter(new androidx.fragment.app.FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return tabs.size();
            }

            @Override
            public Fragment getItem(int position) {
                switch (tabs.getKeyByOrder(position)) {
                    case 0:
                        return new CompetitorsFragment2();
                    case 1:
                        return new CompetitorsFragment();
                    case 2:
                        // The dashboard tab shows an upgrade screen for the Dashboards feature,
                        // with dismissal kind "none".
                        UpgradeFragment.UpgradeArguments args = new UpgradeFragment.UpgradeArguments();
                        args.setFeature(Feature.Dashboards);
                        args.setDismissalKind("none");
                        UpgradeFragment fragment = new UpgradeFragment();
                        fragment.setArguments(args.getBundle());
                        return fragment;
                    default:
                        return null;
                }
            }

            @Override
            public CharSequence getPageTitle(int position) {
                switch (tabs.getKeyByOrder(position)) {
                    case 0:
                        return AppUtils.localize("List");
                    case 1:
                        return AppUtils.localize("Summary");
                    case 2:
                        return AppUtils.localize("Dashboard");
                    default:
                        return null;
                }
            }
        });
        // Links tab selection and pager swipes, and takes each tab's label from getPageTitle.
        tabControl.setupWithViewPager(pager);
        root.addView(pager);
        return root;
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        setTitle(AppUtils.localize("TabCompetitors"));
    }

    @Override
    void onBeforeCreate() {
        super.onBeforeCreate();
        tabs = SortedItemList.create();
        tabs.addKey(0);
        tabs.addKey(1);
        // Without dashboard support there are two tabs, keys 0 and 1.
        if (FeatureGate.isSupportedOnPlatform(Feature.Dashboards)) {
            tabs.addKey(2);
        }
    }
}
