/*
 * Hosts the run history for one competitor in a full-size frame. The competitor id is read from
 * the launching intent and passed as fragment arguments. The title comes from a static method on
 * the fragment's prefs class.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public final class RunHistoryCompetitorActivity extends MeterBaseActivity {
    @Override
    View createContentView() {
        View v = new SafeFrameLayout(this);
        v.setId(android.R.id.widget_frame);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        v.setLayoutParams(params);
        RunHistoryCompetitorIntentBuilder args = new RunHistoryCompetitorIntentBuilder(getIntent());
        RunHistoryCompetitorFragment.CompetitorPrefs prefs = new RunHistoryCompetitorFragment.CompetitorPrefs();
        prefs.setCompetitorId(args.getCompetitorID());
        Fragment fragment = new RunHistoryCompetitorFragment();
        // The arguments come from getBundle here, while the other host activities call toBundle on
        // their prefs objects.
        fragment.setArguments(prefs.getBundle());
        // Adding only when the container is empty avoids a second copy after the activity is
        // recreated.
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
        setTitle(RunHistoryCompetitorFragment.CompetitorPrefs.getTabTitle());
    }

    static final class RunHistoryCompetitorIntentBuilder extends MeterBaseActivity.ActivityIntentExtras {

        RunHistoryCompetitorIntentBuilder() {
            super(RunHistoryCompetitorActivity.class);
        }

        RunHistoryCompetitorIntentBuilder(Intent i) {
            super(i);
        }

        int getCompetitorID() {
            // Returns -1 when the extra is missing. RoutesAllActivity sets -2 explicitly when it
            // opens this screen.
            return getIntent2().getIntExtra(prefixedKey("competitorID"), -1);
        }

        void setCompetitorID(int _value) {
            getIntent2().putExtra(prefixedKey("competitorID"), _value);
        }
    }
}
