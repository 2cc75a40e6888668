/*
 * Builds a tabbed history screen, with a TabLayout above a swipeable pager. Pages are chosen by
 * integer keys held in a SortedItemList. onBeforeCreate fills the keys 0 and 1, and adds 2 and 3
 * only when the platform supports Dashboards. The pager adapter maps position to key and then to a
 * title and a fragment, so tab count, titles and pages stay in step. setupWithViewPager links tab
 * selection with pager swiping.
 */
package com.lanteza.meter;

import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

public final class HistoryTabActivity extends MeterBaseActivity {
    /**
     * Generated once per process and reused on every recreation; FragmentPagerAdapter includes the
     * container's id in its fragment tags, so a stable id lets restored fragments be found again.
     */
    private final static int tabViewId = AppUtils.generateViewId();
    private SortedItemList tabs;

    @Override
    void onBeforeCreate() {
        super.onBeforeCreate();
        // The keys must exist before createContentView runs, because both the tab loop and the
        // adapter's getCount read tabs.size().
        tabs = SortedItemList.create();
        tabs.addKey(0);
        tabs.addKey(1);

        // Without Dashboards support there are two tabs (List, Summary); with it there are four.
        if (FeatureGate.isSupportedOnPlatform(Feature.Dashboards)) {
            tabs.addKey(2);
            tabs.addKey(3);
        }
    }

    @Override
    View createContentView() {
        LinearLayout layout = new LinearLayout(getActivityContext());
        layout.setOrientation(LinearLayout.VERTICAL);

        final com.google.android.material.tabs.TabLayout tabLayout = new com.google.android.material.tabs.TabLayout(getActivityContext());

        // These tabs are only initial entries; setupWithViewPager below repopulates the tabs from
        // the adapter and its page titles.
        for (int i = 0; i < tabs.size(); i++) {
            com.google.android.material.tabs.TabLayout.Tab tab = tabLayout.newTab();
            tabLayout.addTab(tab);
        }

        tabLayout.setTabGravity(com.google.android.material.tabs.TabLayout.GRAVITY_FILL);
        layout.addView(tabLayout);

        final SafeViewPager viewPager = new SafeViewPager(getActivityContext());
        viewPager.setId(tabViewId);

        viewPager.setAdapter(new androidx.fragment.app.FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public CharSequence getPageTitle(int position) {
                // Position is turned into a key first, so the title follows the key, not the
                // position; a key outside 0 to 3 yields a null title.
                int key = tabs.getKeyByOrder(position);
                String title = null;

                switch (key) {
                    case 0:
                        title = AppUtils.localize("List");
                        break;
                    case 1:
                        title = AppUtils.localize("Summary");
                        break;
                    case 2:
                        title = AppUtils.localize("Dashboard");
                        break;
                    case 3:
                        title = AppUtils.localize("Keys");
                        break;
                }

                return title;
            }

            @Override
            public int getCount() {
                return tabs.size();
            }

            @Override
            public Fragment getItem(int position) {
                Fragment fragment = null;
                // FragmentPagerAdapter calls this only when it has no existing fragment for the
                // position, so arguments are set just once per page.
                int key = tabs.getKeyByOrder(position);

                switch (key) {
                    case 0:
                        fragment = new RouteCsvExportFragment();
                        // The list page is given the route id -1 in place of a specific route.
                        RouteCsvExportFragment.RouteSettings settings2 = new RouteCsvExportFragment.RouteSettings();
                        settings2.setRouteId(-1);
                        fragment.setArguments(settings2.toBundle());
                        break;
                    case 1:
                        fragment = new HistoryFragment();
                        break;
                    // Keys 2 and 3 both show an UpgradeFragment for Dashboards with dismissal kind
                    // "none" and identical arguments; only their titles differ.
                    case 2: {
                        UpgradeFragment.UpgradeArguments upgrade = new UpgradeFragment.UpgradeArguments();
                        upgrade.setFeature(Feature.Dashboards);
                        upgrade.setDismissalKind("none");
                        fragment = new UpgradeFragment();
                        fragment.setArguments(upgrade.toBundle());
                        break;
                    }
                    case 3: {
                        UpgradeFragment.UpgradeArguments upgrade = new UpgradeFragment.UpgradeArguments();
                        upgrade.setFeature(Feature.Dashboards);
                        upgrade.setDismissalKind("none");
                        fragment = new UpgradeFragment();
                        fragment.setArguments(upgrade.toBundle());
                        break;
                    }
                }

                return fragment;
            }
        });

        // Done after setAdapter, so the tab titles can be read from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
        layout.addView(viewPager);
        return layout;
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        setTitle(AppUtils.localize("History"));
    }

    final static class HistoryTabRoute extends ActivityIntentExtras {
        /**
         * Supplies the target class for intents that open this screen.
         */
        HistoryTabRoute() {
            super(HistoryTabActivity.class);
        };
    }
}
