/*
 * Hosts a tab bar above a swipeable pager whose pages are driven by the keys held in plans. The
 * key set is filled in onBeforeCreate, and createContentView reads it for both the page count and
 * the page order. Each pager position maps through getKeyByOrder to a key, and that key picks both
 * the tab title and the fragment built for the page. setupWithViewPager ties tab selection and
 * page swipes together.
 */
package com.lanteza.meter;

import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

/** Root container for the <b>Plans</b> screen; uses a tab layout to switch between
 *  the {@link PlanListFragment} and {@link PlansCsvFragment} pages. */
public final class PlansTabActivity extends MeterBaseActivity {

    /**
     * The id is static, so it is fixed for the life of the process and stays the same when the
     * activity is recreated. FragmentPagerAdapter tags its fragments with the container id, so a
     * stable id lets existing page fragments be found again instead of duplicated.
     */
    private static final int pagerId = AppUtils.generateViewId();

    private SortedItemList plans;

    static final class PlansTabTarget extends ActivityIntentExtras {
        PlansTabTarget() {
            super(PlansTabActivity.class);
        }
    }

    @Override
    void onBeforeCreate() {
        super.onBeforeCreate();

        // Keys 0 and 1 give two pages, List then Summary. createContentView and the adapter read
        // plans, so it must be populated here before the content view is built.
        plans = SortedItemList.create();
        plans.addKey(0);
        plans.addKey(1);
    }

    @Override
    View createContentView() {
        var root = new LinearLayout(getActivityContext());
        root.setOrientation(LinearLayout.VERTICAL);

        // Create the tab bar.
        var tabs = new com.google.android.material.tabs.TabLayout(getActivityContext());
        // One tab is added per key. setupWithViewPager below repopulates the tabs from the
        // adapter's page titles.
        for (int i = 0; i < plans.size(); ++i) {
            tabs.addTab(tabs.newTab());
        }
        tabs.setTabGravity(com.google.android.material.tabs.TabLayout.GRAVITY_FILL);
        root.addView(tabs);

        // Create the pager.
        var pager = new SafeViewPager(getActivityContext());
        pager.setId(pagerId);
        pager.setAdapter(new androidx.fragment.app.FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return plans.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                var key = plans.getKeyByOrder(position);
                switch (key) {
                    case 0 -> {
                        return AppUtils.localize("List");
                    }
                    case 1 -> {
                        return AppUtils.localize("Summary");
                    }
                    case 2 -> {
                        return AppUtils.localize("Dashboard");
                    }
                }
                return null;
            }

            @Override
            public Fragment getItem(int position) {
                // Pages are chosen by key rather than raw position, so reordering or adding keys
                // in plans changes the pages without touching these indexes; an unmatched key
                // yields null.
                var num = plans.getKeyByOrder(position);
                switch (num) {
                    case 0 -> {
                        return new PlanListFragment();
                    }
                    case 1 -> {
                        return new PlansCsvFragment();
                    }
                    case 2 -> {
                        // Upgrade page for the dashboards feature.
                        var args = new UpgradeFragment.UpgradeArguments();
                        args.setFeature(Feature.Dashboards);
                        args.setDismissalKind("none");

                        var f = new UpgradeFragment();
                        f.setArguments(args.toBundle());
                        return f;
                    }
                }
                return null;
            }
        });
        tabs.setupWithViewPager(pager);
        root.addView(pager);

        return root;
    }

    @Override
    void onContentReady() {
        super.onContentReady();

        setTitle(AppUtils.localize("Plans"));
    }
}
