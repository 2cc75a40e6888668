/*
 * Shows bikes in a tab bar over a swipeable pager: a bike list, a summary and, where the platform
 * supports dashboards, a third tab holding an UpgradeFragment for that feature. onBeforeCreate
 * fills the tab keys. The pager adapter in createContentView maps each page position to a key and
 * builds that page's title and fragment from it.
 */
package com.lanteza.meter;

import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

public final class BikesTabActivity extends MeterBaseActivity
{
    static final class BikesTabIntent extends ActivityIntentExtras
    {
        BikesTabIntent()
        {
            super(BikesTabActivity.class);
        }
    }

    /**
     * Static and generated once, so a recreated pager gets the same id and FragmentPagerAdapter,
     * which tags its fragments by container id and position, can find the fragments it made
     * before.
     */
    private final static int containerId = AppUtils.generateViewId();
    private SortedItemList tabs;

    //region Lifecycle
    @Override
    void onContentReady()
    {
        super.onContentReady();

        setTitle(AppUtils.localize("BikePlu"));
    }

    @Override
    void onBeforeCreate()
    {
        super.onBeforeCreate();

        // tabs must be filled before createContentView reads its size; keys 0 and 1 are always
        // present.
        tabs = SortedItemList.create();
        tabs.addKey(0);
        tabs.addKey(1);

        if (FeatureGate.isSupportedOnPlatform(Feature.Dashboards))
        {
            tabs.addKey(2);
        }
    }
    //endregion

    //region Methods
    @Override
    View createContentView()
    {
        LinearLayout top = new LinearLayout(getActivityContext());
        top.setOrientation(LinearLayout.VERTICAL);
        
        TabLayout bar = new TabLayout(getActivityContext());

        // setupWithViewPager below repopulates the bar from the adapter's page titles, so these
        // blank tabs do not outlast it.
        for (int i=0; i < tabs.size(); i++)
        {
            bar.addTab(bar.newTab());
        }

        bar.setTabGravity(TabLayout.GRAVITY_FILL);
        top.addView(bar);

        SafeViewPager pages = new SafeViewPager(getActivityContext());
        pages.setId(containerId);

        pages.setAdapter(new androidx.fragment.app.FragmentPagerAdapter(getSupportFragmentManager())
        {
            @Override
            public int getCount()
            {
                return tabs.size();
            }

            @Override
            public CharSequence getPageTitle(int index)
            {
                // Maps position to key: when dashboards are unsupported only keys 0 and 1 exist,
                // so positions 0 and 1 are the list and the summary.
                int which = tabs.getKeyByOrder(index);

                switch (which)
                {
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
            public Fragment getItem(int index)
            {
                int which = tabs.getKeyByOrder(index);

                switch (which)
                {
                    case 0:

                        BikesFragment.BikesPrefs bikes = new BikesFragment.BikesPrefs();
                        // The list tab only sets the select-bike flag; no selected id, app-setting
                        // flag or modality is passed here.
                        bikes.setSetSelectedBikeId(true);

                        BikesFragment frag = new BikesFragment();
                        frag.setArguments(bikes.toBundle());

                        return frag;

                    case 1:
                        return new BikeExportFragment();

                    case 2:
                        UpgradeFragment.UpgradeArguments upgrade = new UpgradeFragment.UpgradeArguments();
                        upgrade.setFeature(Feature.Dashboards);
                        upgrade.setDismissalKind("none");

                        UpgradeFragment upFrag = new UpgradeFragment();
                        upFrag.setArguments(upgrade.toBundle());

                        return upFrag;
                }

                return null;
            }
        });

        bar.setupWithViewPager(pages);
        top.addView(pages);

        return top;
    }
    //endregion
}
