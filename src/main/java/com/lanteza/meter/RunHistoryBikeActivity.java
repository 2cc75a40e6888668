/*
 * Hosts the list of runs for one bike in a full-size frame, with the bike id taken from the
 * launching intent. The fragment is added only when none has been restored into the container, and
 * the title comes from BikeRunsFragment.BikePrefs.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public final class RunHistoryBikeActivity extends MeterBaseActivity {
    @Override
    View createContentView() {
        View v = new SafeFrameLayout(this);
        // A fixed id lets the fragment manager find the restored fragment in this container after
        // recreation.
        v.setId(android.R.id.widget_frame);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        v.setLayoutParams(params);
        RunHistoryBikeIntentBuilder args = new RunHistoryBikeIntentBuilder(getIntent());
        BikeRunsFragment.BikePrefs prefs = new BikeRunsFragment.BikePrefs();
        prefs.setBikeId(args.getBikeID());
        Fragment fragment = new BikeRunsFragment();
        fragment.setArguments(prefs.toBundle());
        // Skipping the add on recreation keeps a single fragment in the container.
        if (getSupportFragmentManager().findFragmentById(v.getId()) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(v.getId(), fragment)
                    .commit();
        }
        return v;
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        setTitle(BikeRunsFragment.BikePrefs.getHistoryTitle());
    }

    static final class RunHistoryBikeIntentBuilder extends MeterBaseActivity.ActivityIntentExtras {

        RunHistoryBikeIntentBuilder() {
            super(RunHistoryBikeActivity.class);
        }

        RunHistoryBikeIntentBuilder(Intent i) {
            super(i);
        }

        int getBikeID() {
            // Returns -2 when the intent has no bikeID extra.
            return getIntent2().getIntExtra(prefixedKey("bikeID"), -2);
        }

        void setBikeID(int _value) {
            getIntent2().putExtra(prefixedKey("bikeID"), _value);
        }
    }
}
