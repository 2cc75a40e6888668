/*
 * Shows shoes in a tab strip above a swipeable pager. There is a list tab, a summary tab and, when
 * the platform supports dashboards, a dashboard tab. onBeforeCreate fills tabModel with the tab
 * keys before createContentView runs. Both the tab count and the adapter's pages come from that
 * model: each page position is mapped back to its key, and the key picks the title and the
 * fragment built for that page.
 */
package com.lanteza.meter;

import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.material.tabs.TabLayout;

public final class ShoesTabActivity extends MeterBaseActivity
{
    static final class ShoesTabLauncher
        extends ActivityIntentExtras
    {
        ShoesTabLauncher() {
            super(ShoesTabActivity.class);
        }
    }
    /**
     * Generated once per process, so the pager keeps the same id across activity recreations.
     * FragmentPagerAdapter uses that container id when tagging its fragments.
     */
    private static final int tabContainerId = AppUtils.generateViewId();
    /**
     * Keys of the visible tabs: 0 is list, 1 is summary, 2 is dashboard. They are added in
     * onBeforeCreate and read by position through getKeyByOrder.
     */
    private SortedItemList tabModel;
    @Override
    View createContentView() {
        LinearLayout stack = new LinearLayout(getActivityContext());
        stack.setOrientation(LinearLayout.VERTICAL);
        TabLayout tabStrip = new TabLayout(getActivityContext());
        // These blank tabs are replaced by setupWithViewPager below, which rebuilds the strip from
        // the adapter's page titles.
        for (int i = 0; i < tabModel.size(); ++i) {
            tabStrip.addTab(tabStrip.newTab());
        }
        tabStrip.setTabGravity(TabLayout.GRAVITY_FILL);
        stack.addView(tabStrip);
        SafeViewPager pager = new SafeViewPager(getActivityContext());
        pager.setId(tabContainerId);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return tabModel.size();
            }
            @Override
            public CharSequence getPageTitle(int index) {
                // Positions go through the model instead of being used as keys directly, so the
                // position-to-tab mapping stays correct when key 2 is absent. A key outside 0 to 2
                // gets no title.
                switch (tabModel.getKeyByOrder(index)) {
                case 0:
                    return AppUtils.localize("List");
                case 1:
                    return AppUtils.localize("Summary");
                case 2:
                    return AppUtils.localize("Dashboard");
                }
                return null;
            }
            @Override
            public Fragment getItem(int index) {
                switch (tabModel.getKeyByOrder(index)) {
                case 0:
                {
                    ShoesListFragment.ShoesPreferences listOptions = new ShoesListFragment.ShoesPreferences();
                    // The list tab always sets this flag. The standalone list activity, by
                    // contrast, takes it from its launch intent.
                    listOptions.setSetSelectedShoesId(true);
                    Fragment listPane = new ShoesListFragment();
                    listPane.setArguments(listOptions.getBundle());
                    return listPane;
                }
                case 1:
                {
                    Fragment csvPane = new ShoesCsvFragment();
                    return csvPane;
                }
                case 2:
                {
                    UpgradeFragment.UpgradeArguments narg = new UpgradeFragment.UpgradeArguments();
                    narg.setFeature(Feature.Dashboards);
                    // The upgrade pane sits inline in a tab here, so it is given the dismissal
                    // kind "none".
                    narg.setDismissalKind("none");
                    Fragment upgradePane = new UpgradeFragment();
                    upgradePane.setArguments(narg.getBundle());
                    return upgradePane;
                }}
                return null;
            }
        });
        tabStrip.setupWithViewPager(pager);
        stack.addView(pager);
        return stack;
    }
    @Override
    void onContentReady() {
        super.onContentReady();
        setTitle(AppUtils.localize("ShoesPlu"));
    }
    @Override
    void onBeforeCreate() {
        super.onBeforeCreate();
        // Must run before createContentView, because that method sizes the tab strip and the
        // adapter from this model.
        tabModel = SortedItemList.create();
        tabModel.addKey(0);
        tabModel.addKey(1);
        if (FeatureGate.isSupportedOnPlatform(Feature.Dashboards))
            tabModel.addKey(2);
    }
}
