/*
 * Shows the routes area as a tab strip above a swipeable pager. onBeforeCreate fills the tabs list
 * with tab identifiers in display order: List, Summary, an optional Dashboard and Paths.
 * createContentView later reads that list to size the strip and to build each page. The adapter
 * turns a pager position into an identifier with getKeyByOrder, and then picks the title and the
 * fragment from that identifier, so the position of a page depends on which tabs were added.
 */
package com.lanteza.meter;

import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

public final class RoutesTabActivity extends MeterBaseActivity {
    /**
     * Generated once when the class loads, so a recreated activity gives its pager the same id as
     * before.
     */
    private static final int tabPagerId = AppUtils.generateViewId();
    /**
     * Filled in onBeforeCreate; createContentView and the adapter rely on it already being set.
     */
    private SortedItemList tabs;

    @Override
    View createContentView() {
        LinearLayout root = new LinearLayout(getActivityContext());
        root.setOrientation(LinearLayout.VERTICAL);
        TabLayout tabLayout = new TabLayout(getActivityContext());
        // One empty tab is added per entry; setupWithViewPager later gives the tabs their titles
        // from getPageTitle.
        for (int i = 0; i < tabs.size(); ++i) {
            tabLayout.addTab(tabLayout.newTab());
        }
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        root.addView(tabLayout);
        SafeViewPager pager = new SafeViewPager(getActivityContext());
        pager.setId(tabPagerId);
        androidx.fragment.app.FragmentPagerAdapter adapter = new androidx.fragment.app.FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return tabs.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Positions are turned into identifiers, not used directly. Without Dashboards,
                // for example, position 2 maps to Paths.
                int name = tabs.getKeyByOrder(position);
                switch (name) {
                    case TabIdentifier.List:
                        return AppUtils.localize("List");
                    case TabIdentifier.Summary:
                        return AppUtils.localize("Summary");
                    case TabIdentifier.Dashboard:
                        return AppUtils.localize("Dashboard");
                    case TabIdentifier.Paths:
                        return AppUtils.localize("Paths");
                    default:
                        return null;
                }
            }

            @Override
            public Fragment getItem(int position) {
                int tabId = tabs.getKeyByOrder(position);
                switch (tabId) {
                    case TabIdentifier.List:
                        return new ListFragment();
                    case TabIdentifier.Summary: {
                        RouteCsvFragment.RouteCsvArgs args = new RouteCsvFragment.RouteCsvArgs();
                        // Route id -1 asks the summary fragment for all routes, the same value
                        // RoutesAllActivity uses for history.
                        args.setRouteId(-1);
                        Fragment fragment = new RouteCsvFragment();
                        fragment.setArguments(args.toBundle());
                        return fragment;
                    }
                    case TabIdentifier.Dashboard: {
                        // The Dashboard tab always shows an upgrade fragment for
                        // Feature.Dashboards, with dismissal kind "none".
                        UpgradeFragment.UpgradeArguments args = new UpgradeFragment.UpgradeArguments();
                        args.setFeature(Feature.Dashboards);
                        args.setDismissalKind("none");
                        Fragment fragment = new UpgradeFragment();
                        fragment.setArguments(args.toBundle());
                        return fragment;
                    }
                    case TabIdentifier.Paths:
                        return new PathsFragment();
                    default:
                        return null;
                }
            }
        };
        pager.setAdapter(adapter);
        tabLayout.setupWithViewPager(pager);
        root.addView(pager);
        return root;
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        setTitle(AppUtils.localize("Routes"));
    }

    @Override
    void onBeforeCreate() {
        super.onBeforeCreate();
        tabs = SortedItemList.create();
        tabs.addKey(TabIdentifier.List);
        tabs.addKey(TabIdentifier.Summary);
        // Dashboard is left out when the platform does not support it, which moves Paths from
        // position 3 to position 2.
        if (FeatureGate.isSupportedOnPlatform(Feature.Dashboards)) {
            tabs.addKey(TabIdentifier.Dashboard);
        }
        tabs.addKey(TabIdentifier.Paths);
    }

    private static class TabIdentifier {
        static final int List = 0;
        static final int Summary = 1;
        static final int Dashboard = 2;
        static final int Paths = 3;
    }

    static final class RoutesTabIntentBuilder extends MeterBaseActivity.ActivityIntentExtras {

        RoutesTabIntentBuilder() {
            super(RoutesTabActivity.class);
        }
    }
}
