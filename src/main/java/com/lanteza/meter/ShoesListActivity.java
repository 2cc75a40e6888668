/*
 * Hosts one shoes-list fragment that fills the screen and passes the launch options on to it. The
 * nested reader and writer wrap an intent and keep their extras under prefixed keys. A caller sets
 * options on a reader before launching. createContentView then reads them back from this
 * activity's own intent and copies them, along with the modal flag, into a ShoesPreferences
 * bundle. That bundle becomes the arguments of a fragment placed in a full-size frame.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public final class ShoesListActivity extends MeterBaseActivity
{
    /**
     * Typed access to the launch extras. The no-argument constructor targets this activity, while
     * the intent constructor reads an existing intent such as getIntent().
     */
    static final class ShoesListReader
        extends ActivityIntentExtras
    {
        boolean getAllowAppSetting() {
            return getIntent2().getBooleanExtra(prefixedKey("allowAppSetting"), false);
        }
        int getSelectedShoesId() {
            // Defaults to -2 when the extra was never put. The writer below uses the same key and
            // the same default.
            return getIntent2().getIntExtra(prefixedKey("selectedShoesID"), -2);
        }
        boolean getSetSelectedShoesId() {
            return getIntent2().getBooleanExtra(prefixedKey("setSelectedShoesID"), false);
        }
        void setAllowAppSetting(boolean value) {
            getIntent2().putExtra(prefixedKey("allowAppSetting"), value);
        }
        void setSelectedShoesId(int value) {
            getIntent2().putExtra(prefixedKey("selectedShoesID"), value);
        }
        void setSetSelectedShoesId(boolean value) {
            getIntent2().putExtra(prefixedKey("setSelectedShoesID"), value);
        }
        ShoesListReader() {
            super(ShoesListActivity.class);
        }
        ShoesListReader(Intent intent) {
            super(intent);
        }
    }
    /**
     * Reads and writes the selected-shoes id on an AppIntentHelper intent, using the same prefixed
     * key and -2 default as the reader.
     */
    static final class ShoesListWriter
        extends AppIntentHelper
    {
        ShoesListWriter() {
        }
        int getSelectedShoesId() {
            return getIntent3().getIntExtra(prefixedKey("selectedShoesID"), -2);
        }
        void setSelectedShoesId(int value) {
            getIntent3().putExtra(prefixedKey("selectedShoesID"), value);
        }
        ShoesListWriter(Intent intent) {
            super(intent);
        }
    }
    @Override
    View createContentView() {
        SafeFrameLayout frameView = new SafeFrameLayout(this);
        // A fixed id lets the fragment manager find the fragment in this frame again after the
        // activity is recreated.
        int frameId = android.R.id.widget_frame;
        frameView.setId(frameId);
        frameView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        ShoesListReader launchReader = new ShoesListReader(getIntent());
        ShoesListFragment.ShoesPreferences prefs = new ShoesListFragment.ShoesPreferences();
        prefs.setSetSelectedShoesId(launchReader.getSetSelectedShoesId());
        prefs.setAllowAppSetting(launchReader.getAllowAppSetting());
        prefs.setSelectedShoesId(launchReader.getSelectedShoesId());
        prefs.setModal(launchReader.isModal());
        Fragment fragment = new ShoesListFragment();
        fragment.setArguments(prefs.getBundle());
        // After recreation the manager restores the earlier fragment into this frame, so a second
        // add is skipped and the fragment built above is simply not used.
        if (getSupportFragmentManager().findFragmentById(frameId) == null) {
            getSupportFragmentManager().beginTransaction().add(frameId, fragment).commit();
        }
        return frameView;
    }
    @Override
    void onContentReady() {
        super.onContentReady();
        // The title comes from the fragment's preferences class rather than from the launch
        // intent.
        setTitle(ShoesListFragment.ShoesPreferences.title());
    }
}
