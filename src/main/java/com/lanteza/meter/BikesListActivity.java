/*
 * Hosts the bike list as a BikesFragment inside a full-screen frame, passing the launch options
 * from the intent on to the fragment's arguments. BikesListIntent carries what callers set when
 * opening this screen: whether app settings are allowed, whether to set the selected bike, the
 * selected id and, through its base, modality. BikeSelectionExtras carries only a selected bike
 * id, read with a default of -2.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

public final class BikesListActivity extends MeterBaseActivity
{
    static final class BikesListIntent extends ActivityIntentExtras
    {
        BikesListIntent(Intent intent)
        {
            super(intent);
        }

        BikesListIntent()
        {
            super(BikesListActivity.class);
        }

        boolean isAllowAppSetting() { return getIntent2().getBooleanExtra(prefixedKey("allowAppSetting"), false); }

        /**
         * Returns -2 when no selected bike id was put in the intent.
         */
        int getSelectedBikeId() { return getIntent2().getIntExtra(prefixedKey("selectedBikeID"), -2); }

        boolean isSetSelectedBikeId() { return getIntent2().getBooleanExtra(prefixedKey("setSelectedBikeID"), false); }

        void setAllowAppSetting(boolean value) { getIntent2().putExtra(prefixedKey("allowAppSetting"), value); }

        void setSelectedBikeId(int value) { getIntent2().putExtra(prefixedKey("selectedBikeID"), value); }

        void setSetSelectedBikeId(boolean value) { getIntent2().putExtra(prefixedKey("setSelectedBikeID"), value); }
    }

    static final class BikeSelectionExtras extends AppIntentHelper
    {
        BikeSelectionExtras(Intent intent)
        {
            super(intent);
        }

        BikeSelectionExtras()
        {
        }

        int getSelectedBikeId() { return getIntent3().getIntExtra(prefixedKey("selectedBikeID"), -2); }

        void setSelectedBikeId(int value) { getIntent3().putExtra(prefixedKey("selectedBikeID"), value); }
    }

    //region Lifecycle
    @Override
    View createContentView()
    {
        View top = new SafeFrameLayout(this);

        top.setId(android.R.id.widget_frame);
        // Both -1 values are MATCH_PARENT, so the frame fills its parent.
        top.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));

        BikesListIntent intent = new BikesListIntent(getIntent());

        // Copies each launch option from the intent into the fragment's preferences; modality
        // comes from the base extras.
        BikesFragment.BikesPrefs bikes = new BikesFragment.BikesPrefs();
        bikes.setSetSelectedBikeId(intent.isSetSelectedBikeId());
        bikes.setAllowAppSetting(intent.isAllowAppSetting());
        bikes.setSelectedBikeId(intent.getSelectedBikeId());
        bikes.setModal(intent.isModal());

        BikesFragment frag = new BikesFragment();
        frag.setArguments(bikes.getBundle());

        // The fragment is added into the container by its fixed id, so that id has to be set
        // before this call.
        if (getSupportFragmentManager().findFragmentById(top.getId()) == null)
        {
            // After recreation the fragment manager restores the earlier fragment into this
            // container, so a new one is added only when none is found, which keeps two lists from
            // stacking.
            getSupportFragmentManager().beginTransaction().add(top.getId(), frag).commit();
        }
        return top;
    }
    
    @Override
    void onContentReady()
    {
        super.onContentReady();

        // The title comes from BikesPrefs, not from the intent.
        setTitle(BikesFragment.BikesPrefs.title());
    }
    //endregion
}
