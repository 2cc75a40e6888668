/*
 * Hosts an ActivitiesFragment in a full-size frame and passes it options read from the launching
 * intent: selection, delegate, assign and retrieve ids, run id, add-disabled and modal.
 * ActivitiesIntentBuilder reads and writes those options as prefixed intent extras and also picks
 * the screen title. ActivityAssignmentExtras carries only the assign id, through AppIntentHelper.
 * When the activity is recreated, a fragment restored by the fragment manager is reused, and the
 * frame takes over that fragment's container id instead of adding a new fragment.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public final class ActivitiesActivity extends MeterBaseActivity {
    @Override
    View createContentView() {
        SafeFrameLayout outerView = new SafeFrameLayout(this);

        // A fresh id is generated on each creation; it is used only when a new fragment is added.
        int viewId = AppUtils.generateViewId();

        outerView.setId(viewId);
        outerView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        Fragment restoredFragment = findRestoredFragment();
        // A restored fragment reattaches to the view whose id matches its container id, so the
        // frame takes that id, and no second fragment is added on top of it.
        if (restoredFragment != null) {
            outerView.setId(restoredFragment.getId());
            return outerView;
        }

        ActivitiesIntentBuilder intentBuilder = new ActivitiesIntentBuilder(getIntent());

        ActivitiesFragment.PreferencesHelper prefsBuilder = new ActivitiesFragment.PreferencesHelper();
        prefsBuilder.setSelection(intentBuilder.isSelection());
        prefsBuilder.setDelegate(intentBuilder.isDelegate());
        prefsBuilder.setAssignActivityId(intentBuilder.getAssignActivityID());
        prefsBuilder.setRetrieveActivityId(intentBuilder.getRetrieveActivityID());
        prefsBuilder.setRunId(intentBuilder.getRunID());
        prefsBuilder.setAddDisabled(intentBuilder.isAddDisabled());
        prefsBuilder.setModal(intentBuilder.isModal());

        Fragment fragmentInstance = new ActivitiesFragment();

        // The arguments bundle is saved with the fragment, so a restored fragment keeps these
        // options without re-reading the intent.
        fragmentInstance.setArguments(prefsBuilder.getBundle());

        // Runs only when no fragment was restored by the fragment manager.
        getSupportFragmentManager().beginTransaction().add(viewId, fragmentInstance).commit();

        return outerView;
    }

    /**
     * Returns the first ActivitiesFragment the support fragment manager holds, or null if there is
     * none.
     */
    private Fragment findRestoredFragment() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ActivitiesFragment) {
                return fragment;
            }
        }
        return null;
    }

    @Override
    void onContentReady() {
        super.onContentReady();

        ActivitiesIntentBuilder intentBuilder = new ActivitiesIntentBuilder(getIntent());

        // The title is recomputed from the same intent extras that configure the fragment.
        setTitle(intentBuilder.resolveTitle());
    }

    static final class ActivitiesIntentBuilder extends ActivityIntentExtras {
        ActivitiesIntentBuilder() {
            super(ActivitiesActivity.class);
        }

        ActivitiesIntentBuilder(Intent intent) {
            super(intent);
        }

        boolean isAddDisabled() {
            return getIntent2().getBooleanExtra(
                    prefixedKey("addDisabled"),
                    false
            );
        }

        /**
         * When the extra is absent, the value falls back to 0, the same default the assign id has
         * in ActivityAssignmentExtras.
         */
        int getAssignActivityID() {
            return getIntent2().getIntExtra(
                    prefixedKey("assignActivityID"),
                    0
            );
        }

        boolean isDelegate() {
            return getIntent2().getBooleanExtra(
                    prefixedKey("delegate"),
                    false
            );
        }

        int getRetrieveActivityID() {
            return getIntent2().getIntExtra(
                    prefixedKey("retrieveActivityID"),
                    0
            );
        }

        /**
         * The fallback is -1 rather than 0; resolveTitle then lets RunStore.isValidRunId decide
         * whether a run is in play.
         */
        int getRunID() {
            return getIntent2().getIntExtra(
                    prefixedKey("runID"),
                    -1
            );
        }

        boolean isSelection() {
            return getIntent2().getBooleanExtra(
                    prefixedKey("selection"),
                    false
            );
        }

        void setAddDisabled(boolean disabled) {
            getIntent2().putExtra(
                    prefixedKey("addDisabled"),
                    disabled
            );
        }

        /**
         * Selection takes precedence over delegate and run id. For example, with selection false,
         * delegate false and a run id that RunStore rejects, the title is the localized
         * Activities.
         */
        String resolveTitle() {
            String title;

            if (isSelection()) {
                title = AppUtils.localize("Select");
            } else if (isDelegate() || RunStore.isValidRunId(getRunID())) {
                title = AppUtils.localize("SelectActivity");
            } else {
                title = AppUtils.localize("Activities");
            }

            return title;
        }

        void setDelegate(boolean isDelegate) {
            getIntent2().putExtra(
                    prefixedKey("delegate"),
                    isDelegate
            );
        }

        void setRetrieveActivityID(int id) {
            getIntent2().putExtra(
                    prefixedKey("retrieveActivityID"),
                    id
            );
        }

        void setRunID(int runID) {
            getIntent2().putExtra(
                    prefixedKey("runID"),
                    runID
            );
        }

        void setSelection(boolean isSelection) {
            getIntent2().putExtra(
                    prefixedKey("selection"),
                    isSelection
            );
        }
    }

    /**
     * Reads and writes the prefixed assignActivityID extra through getIntent3 of AppIntentHelper;
     * this is the only value it carries.
     */
    static final class ActivityAssignmentExtras extends AppIntentHelper {
        ActivityAssignmentExtras() {}

        ActivityAssignmentExtras(Intent intent) {
            super(intent);
        }

        int getAssignActivityID() {
            return getIntent3().getIntExtra(
                    prefixedKey("assignActivityID"),
                    0
            );
        }

        void setAssignActivityID(int id) {
            getIntent3().putExtra(
                    prefixedKey("assignActivityID"),
                    id
            );
        }
    }
}
