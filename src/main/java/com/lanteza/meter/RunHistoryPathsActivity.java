/*
 * Hosts a PathsExport fragment in a full-size frame and sets the title from
 * RouteCsvExportFragment.RouteSettings.
 */
package com.lanteza.meter;

import android.view.View;
import android.widget.FrameLayout;

public final class RunHistoryPathsActivity extends MeterBaseActivity {
    @Override
    View createContentView() {
        View v = new SafeFrameLayout(this);
        // A new id is generated and a new fragment is added on every call to createContentView.
        v.setId(AppUtils.generateViewId());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        v.setLayoutParams(params);
        PathsExport fragment = new PathsExport();
        getSupportFragmentManager().beginTransaction()
                .add(v.getId(), fragment)
                .commit();
        return v;
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        setTitle(RouteCsvExportFragment.RouteSettings.getHistoryTitle());
    }
}
