/*
 * Hosts the competitors list fragment as the whole content of this screen. createContentView reads
 * the run id and modal flag from the launching intent and copies them into the fragment's
 * arguments. It then places the fragment in a full-size frame whose id is generated at runtime.
 * CompetitorSelectionResult reads and writes the selected competitor id extra, with -1 when it is
 * absent.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

public final class CompetitorsActivity extends MeterBaseActivity {

    final static class CompetitorsIntent extends MeterBaseActivity.ActivityIntentExtras {
        CompetitorsIntent() {
            super(CompetitorsActivity.class);
        }

        int getRunId() {
            return getIntent2().getIntExtra(prefixedKey("runID"), -1);
        }

        void setRunId(int value) {
            getIntent2().putExtra(prefixedKey("runID"), value);
        }

        CompetitorsIntent(Intent intent) {
            super(intent);
        }
    }

    final static class CompetitorSelectionResult extends MeterBaseActivity.AppIntentHelper {
        CompetitorSelectionResult() {
        }

        int getSelectedCompetitorId() {
            return getIntent3().getIntExtra(prefixedKey("selectedCompetitorID"), -1);
        }

        void setSelectedCompetitorId(int value) {
            getIntent3().putExtra(prefixedKey("selectedCompetitorID"), value);
        }

        CompetitorSelectionResult(Intent intent) {
            super(intent);
        }
    }

    @Override
    View createContentView() {
        CompetitorsIntent intent = new CompetitorsIntent(getIntent());
        SafeFrameLayout root = new SafeFrameLayout(this);
        // A generated id gives the fragment transaction a container to target.
        int id = AppUtils.generateViewId();
        root.setId(id);
        // -1 is MATCH_PARENT for both sides, so the fragment fills the screen.
        root.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        CompetitorsFragment2.RunPreferences prefs = new CompetitorsFragment2.RunPreferences();
        prefs.setRunId(intent.getRunId());
        prefs.setModal(intent.isModal());
        CompetitorsFragment2 fragment = new CompetitorsFragment2();
        fragment.setArguments(prefs.getBundle());
        // The fragment gets its run id and modal flag only through these arguments, so they are
        // set before the transaction is committed.
        getSupportFragmentManager().beginTransaction().replace(id, fragment).commit();
        return root;
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        setTitle(AppUtils.localize("TabCompetitors"));
    }
}
