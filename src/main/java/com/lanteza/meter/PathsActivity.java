/*
 * Hosts the path selection fragment. The activity creates a frame with a generated id, copies the
 * launch extras into fragment arguments, and puts the fragment into that frame. PathsIntentArgs
 * carries the launch options under prefixed keys, and PathSelectionResult carries the chosen path
 * id back under its own prefixed key.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public final class PathsActivity extends MeterBaseActivity {
    @Override
    final View createContentView() {
        View root = new SafeFrameLayout(this);
        // The frame needs an id so that the fragment transaction can place the fragment inside it.
        int rootId = AppUtils.generateViewId();
        root.setId(rootId);
        // -1 is MATCH_PARENT, so the frame fills its parent in both directions.
        root.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        PathsIntentArgs args = new PathsIntentArgs(getIntent());
        PathsFragment.PathsArguments pathArgs = new PathsFragment.PathsArguments();
        pathArgs.setSelectPath(args.getSelectPath());
        pathArgs.setSelectedPathId(args.getSelectedPathID());
        pathArgs.setSetDefault(args.getSetDefaultPath());
        // The setSelectedPathKey flag becomes the fragment's setSetSelectedPath option.
        pathArgs.setSetSelectedPath(args.getSelectedPathKey());
        pathArgs.setSetRouteForRunId(args.getRouteForRunID());
        pathArgs.setSetOfficialForRouteId(args.getOfficialForRouteID());
        pathArgs.setModal(args.isModal());
        Fragment frag = new PathsFragment();
        frag.setArguments(pathArgs.toBundle());
        // replace removes any fragment already in the frame with rootId and adds this one.
        getSupportFragmentManager().beginTransaction().replace(rootId, frag).commit();
        return root;
    }

    @Override
    final void onContentReady() {
        super.onContentReady();
        setTitle(AppUtils.localize("SelectPath"));
    }

    /**
     * Extras that are absent fall back to defaults: false for the flags, -1 for the selected path
     * and run ids, and -2 for the official route id.
     */
    static final class PathsIntentArgs extends MeterBaseActivity.ActivityIntentExtras {
        PathsIntentArgs() {
            super(PathsActivity.class);
        }

        PathsIntentArgs(Intent intent) {
            super(intent);
        }

        boolean getSelectPath() {
            return getIntent2().getBooleanExtra(prefixedKey("selectPath"), false);
        }

        int getSelectedPathID() {
            return getIntent2().getIntExtra(prefixedKey("selectedPathID"), -1);
        }

        boolean getSetDefaultPath() {
            return getIntent2().getBooleanExtra(prefixedKey("setDefaultPath"), false);
        }

        int getOfficialForRouteID() {
            return getIntent2().getIntExtra(prefixedKey("setOfficialForRouteID"), -2);
        }

        int getRouteForRunID() {
            return getIntent2().getIntExtra(prefixedKey("setRouteForRunID"), -1);
        }

        boolean getSelectedPathKey() {
            return getIntent2().getBooleanExtra(prefixedKey("setSelectedPathKey"), false);
        }

        void setSelectPath(boolean value) {
            getIntent2().putExtra(prefixedKey("selectPath"), value);
        }

        void setSelectedPathID(int value) {
            getIntent2().putExtra(prefixedKey("selectedPathID"), value);
        }

        void setOfficialForRouteID(int value) {
            getIntent2().putExtra(prefixedKey("setOfficialForRouteID"), value);
        }
    }

    static final class PathSelectionResult extends MeterBaseActivity.AppIntentHelper {
        PathSelectionResult() {
        }

        PathSelectionResult(Intent intent) {
            super(intent);
        }

        int getSelectedPathId() {
            Intent intent = getIntent3();
            // Returns -1 both when no intent is held and when the extra is missing.
            return intent != null ? intent.getIntExtra(prefixedKey("selectedPathID"), -1) : -1;
        }

        void setSelectedPathId(int value) {
            getIntent3().putExtra(prefixedKey("selectedPathID"), value);
        }
    }
}
