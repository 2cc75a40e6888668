/*
 * Opens a stored run from the History tab, finds the row of its info table whose cell holds a
 * MapCell, taps it and confirms the dialog that follows, which brings up the Map tab with that run
 * as the current one. It then builds the map overlay and reads its private path to check the
 * bounds of the drawn points.
 */
package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MapTabTest {
    /**
     * Reviewing a stored run's map opens the Map tab; the overlay MapUpdateController hands each
     * map view (Google's map is missing here) holds the run's path over its stored fixes.
     */
    @Test
    public void storedRunPathIsHandedToMap() throws Exception {
        Activity top = StartAppTest.launch();
        int runID = StoredRun.add();
        MeterApplication.openTab(Section.History, top, false);
        top = StartAppTest.follow(top);
        StoredRun.tap(top.getWindow().getDecorView(), null);
        Activity info = StartAppTest.follow(top);
        TableView rows = StoredRun.find(info.getWindow().getDecorView(), TableView.class);
        // Stays -1 unless some row's content view class is named MapCell; when several match, the
        // last one wins.
        int map = -1;
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            if (row instanceof TableCell && ((TableCell) row).getContentView().getClass().getSimpleName().equals("MapCell")) map = i;
        }
        rows.performItemClick(rows.getAdapter().getView(map, null, rows), map, map);
        StartAppTest.idle(1);
        ((AppAlertDialog) ShadowDialog.getLatestDialog()).getPositiveButton().performClick();
        StartAppTest.idle(1);
        top = StartAppTest.follow(info);
        assertEquals(MapActivity.class, top.getClass());
        assertEquals(runID, RunModel.getRunId());
        Object state = MapUpdateController.buildMapOverlay();
        // buildMapOverlay returns a plain Object, so the path is read by reflection from a field
        // declared on its own class.
        java.lang.reflect.Field field = state.getClass().getDeclaredField("overlay");
        field.setAccessible(true);
        ChartPaths overlay = (ChartPaths) field.get(state);
        assertNotNull(overlay);
        // Left and right are longitudes (8.0 to 8.01) and top and bottom are latitudes, where top
        // holds the smaller value, 47.0.
        Frame bounds = overlay.getBounds();
        assertEquals(8.0, bounds.getLeft(), 1e-4);
        assertEquals(8.01, bounds.getRight(), 1e-4);
        assertEquals(47.0, bounds.getTop(), 1e-4);
        assertEquals(47.018, bounds.getBottom(), 1e-4);
    }
}
