package com.lanteza.meter;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentManager;

/**
 * Stopwatch pane showing the current run's time in each zone of one zone set. The zone set id is
 * saved with the page.
 */
final class ZonesPane extends BasePane {

    /**
     * Stays 0 until it is set or restored from the saved page.
     */
    private int zoneSetId;
    private RunSummaryAdapter zonesView;

    void setZoneSetId(int zoneSetId) {
        this.zoneSetId = zoneSetId;
    }

    @Override
    void releaseView() {
        if (zonesView != null) {
            // The adapter is stopped before it is released, mirroring the onStart in createView.
            zonesView.onStop();
            zonesView.release();
            zonesView = null;
        }
    }

    @Override
    public void handle(JsonEncoder encoder) {
        super.handle(encoder);

        // The pane type code is saved along with the page, so a restore can tell that this is a
        // zones pane.
        encoder.encodeInt(PageType.Zones.getCode(), "kStopwatchPaneID");
        encoder.encodeInt(zoneSetId, "kZoneSetID");
    }

    @Override
    public void restoreState(ObjectDecoder decoder) {
        super.restoreState(decoder);
        // The superclass state is restored first, mirroring the order in handle.
        zoneSetId = decoder.getInt("kZoneSetID");
    }

    /**
     * The live run is shown (run id -1). Without a saved zone set the pane stays empty.
     */
    @Override
    View createView(Context context, ObservingFragment fragment, FragmentManager fm) {
        ActivityZoneSet zoneSet = ActivityZoneSet.getById(zoneSetId);
        if (zoneSet == null) {
            // Also reached when the saved set has been deleted since the page was saved.
            return super.createView(context, fragment, fm);
        }
        zonesView = new RunSummaryAdapter(context, zoneSet, -1, StopwatchSettings.isBlackBackground());
        zonesView.onStart();
        return zonesView.asView();
    }

    @Override
    String getTitle() {
        return AppUtils.localize("Zones");
    }

    @Override
    boolean isAvailable() {
        return FeatureGate.isAvailable(Feature.Zones);
    }
}
