/*
 * Hosts the activity detail screen in one full-size frame. The activity id is read from the
 * launching intent and passed to the fragment as arguments. The title comes from a static method
 * on the fragment's prefs class.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public final class RunHistoryActivityActivity extends MeterBaseActivity {
    @Override
    View createContentView() {
        // The frame is built in code and sized to fill its parent.
        View v = new SafeFrameLayout(this);
        // A fixed id gives the fragment transaction a container that a recreated activity finds again.
        v.setId(android.R.id.widget_frame);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        v.setLayoutParams(params);
        RunHistoryActivityIntentBuilder args = new RunHistoryActivityIntentBuilder(getIntent());
        ActivityDetailFragment.ActivityPrefs prefs = new ActivityDetailFragment.ActivityPrefs();
        prefs.setActivityId(args.getActivityID());
        // The fragment and its arguments are built on every call, but they are only added when the
        // container is empty.
        Fragment fragment = new ActivityDetailFragment();
        fragment.setArguments(prefs.toBundle());
        // After recreation the fragment manager has already restored the old fragment into this
        // id, so adding another one would stack two copies.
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
        setTitle(ActivityDetailFragment.ActivityPrefs.getPrefsName());
    }

    static final class RunHistoryActivityIntentBuilder extends MeterBaseActivity.ActivityIntentExtras {

        RunHistoryActivityIntentBuilder() {
            super(RunHistoryActivityActivity.class);
        }

        RunHistoryActivityIntentBuilder(Intent i) {
            super(i);
        }

        int getActivityID() {
            // Returns 0 when the intent has no activityID extra.
            return getIntent2().getIntExtra(prefixedKey("activityID"), 0);
        }

        void setActivityID(int _value) {
            getIntent2().putExtra(prefixedKey("activityID"), _value);
        }
    }
}
