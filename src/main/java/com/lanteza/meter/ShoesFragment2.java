/*
 * Run history screen narrowed to one shoes id, which is read from the fragment arguments in
 * onCreate. The id drives the title, the share subject and the export file name. resetRuns walks
 * the cached runs from last to first and adds each run whose getPowerScore equals the id and whose
 * getTemperature is 0.
 */
package com.lanteza.meter;

import com.lanteza.meter.RunCache.RunCacheEntry;

import android.os.Bundle;

import java.util.ArrayList;

public final class ShoesFragment2 extends RunHistoryFragment {
    private int shoesId;

    static final class ShoesPrefs extends DialogArgs {
        ShoesPrefs() {
        }

        ShoesPrefs(Bundle bundle) {
            super(bundle);
        }

        int getShoesId() {
            // Returns -2 when the arguments carry no shoes id.
            return bundle.getInt(key("shoesID"), -2);
        }

        void setShoesId(int i) {
            bundle.putInt(key("shoesID"), i);
        }
    }

    @Override
    String getShareSubject() {
        return AppUtils.format("%s %s %s", AppUtils.getAppName(), AppUtils.localize("ShoesSng"), Shoes.getNameById(shoesId));
    }

    @Override
    void resetRuns() {
        super.resetRuns();
        ArrayList<RunCacheEntry> runs = RunCache.getRuns();
        for (int size = runs.size() - 1; size >= 0; size--) {
            RunCacheEntry runCacheEntry = runs.get(size);
            // A run is added only when both conditions hold, so runs with a nonzero getTemperature
            // are left out even if the id matches.
            if (runCacheEntry.getPowerScore() == shoesId && runCacheEntry.getTemperature() == 0) {
                addRun(new RouteBadge(ViewMode.AllRuns, runCacheEntry.getRunId()));
            }
        }
        // The selection is refreshed once, after every matching run has been added.
        updateSelection();
    }

    @Override
    String getTitle() {
        return Shoes.getNameById(shoesId);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        shoesId = new ShoesPrefs(getArguments()).getShoesId();
    }

    @Override
    String getFileName() {
        // An id of 5 gives "Shoes-5.csv", and the default -2 gives "Shoes--2.csv". Any spaces in
        // the result become hyphens.
        return AppUtils.format("Shoes-%d.%s", shoesId, "csv").replace(" ", "-");
    }
}
