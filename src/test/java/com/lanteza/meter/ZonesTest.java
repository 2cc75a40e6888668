/*
 * Tests Elite's zone sets and the units in which their zones and interval distances are shown.
 * zoneSets launches the app, applies the Elite ticket, opens the Zone sets tab and returns the
 * activity that tab opened, and each test starts from it. The tests move between screens by
 * tapping shown text through StoredRun.tap, and StartAppTest.follow then returns the activity that
 * was started. They check the result in the shown rows, in a zone set's values and texts, or in
 * the activityZone table.
 */
package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ZonesTest {
    /**
     * Elite goes on before the tab is opened, so the tab opens with it already in place.
     */
    static Activity zoneSets() {
        Activity top = StartAppTest.launch();
        Ticket.applyTicket(ProductId.EliteAndroid, TimePoint.now(), 0);
        MeterApplication.openTab(Section.ZoneSets, top, false);
        return StartAppTest.follow(top);
    }

    /** The default run speed zones read 5 to 20 km/h, and a 1.5 km interval shows 1.50 km on its activity. */
    @Test
    public void distancesInTheirUnits() {
        Activity top = zoneSets();
        assertEquals(DistanceUnit2.Kilometers, AppUtils.distanceMeasure);
        // 5 / 3.6 ≈ 1.39 m/s and 20 / 3.6 ≈ 5.56 m/s are 5 and 20 km/h, and the newlines on both
        // sides make only a whole row match.
        assertTrue(SupportModeTest.rows(top).contains("\n" + AppUtils.formatSpeedRange(DistanceUnit2.Kilometers, 5 / 3.6, 20 / 3.6, true) + "\n"));

        Activity2 activity = null;
        // This keeps the first activity in list order whose first interval is of the Distance
        // kind.
        for (Activity2 a : Activity2.listActivities(true)) {
            if (activity == null && a.getIntervalsWorkouts().size() > 0 && a.getIntervalsWorkouts().get(0).getKind() == MetricType3.Distance) activity = a;
        }
        activity.getIntervalsWorkouts().get(0).setAvgSpeed(1500);  // metres, as the interval screen stores 1.50 km
        // The intervals are saved before the Activities tab opens, so the screen reads the changed
        // value back.
        activity.saveAllIntervals();
        MeterApplication.openTab(Section.Activities, top, false);
        top = StartAppTest.follow(top);
        StoredRun.tap(top.getWindow().getDecorView(), activity.getNameOrDefault());
        top = StartAppTest.follow(top);
        // The 1500 metres show as kilometres to two decimals, 1.50 km.
        assertTrue(SupportModeTest.rows(top).contains("\n1.50 km\n"));
    }

    /** The Zone sets tab opens a set on a tap, and Add opens a new set of the chosen type. */
    @Test
    public void zoneSetsTabOpensAndAdds() throws Exception {
        Activity tab = zoneSets();
        StoredRun.tap(tab.getWindow().getDecorView(), ActivityZoneSet.getAll().get(0).getSummaryText());
        Activity set = StartAppTest.follow(tab);
        assertEquals(ZoneSetActivity.class, set.getClass());
        assertEquals(AppUtils.localize("Zones"), set.getTitle().toString());
        // The set screen is closed so that the next follow from the tab returns the screen that
        // Add opens.
        set.finish();

        // The PopupMenu only supplies an empty Menu, which onCreateOptionsMenu fills as the action
        // bar would.
        Menu menu = new android.widget.PopupMenu(tab, tab.getWindow().getDecorView()).getMenu();
        tab.onCreateOptionsMenu(menu);
        DevicesTest.tap(menu, "Add");
        // Idling lets the type dialog appear before the latest dialog is looked up.
        StartAppTest.idle(1);
        StoredRun.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ActivityZoneSet.getTypeName(MetricType2.RunSpeed));
        set = StartAppTest.follow(tab);
        assertEquals(ZoneSetActivity.class, set.getClass());
        assertEquals(AppUtils.localize("ZonesAddZones"), set.getTitle().toString());
    }

    /**
     * Zone sets > Run pace > the 5:30 /km zone: its picker opens at 5:30, and 5:00 picked shows back as
     * 5:00 /km and is stored as the speed, 1000/300 m/s, that a run at 5:00 /km is sorted by into the
     * zone from 5:00.
     */
    @Test
    public void picksRunPaceZone() {
        Activity tab = zoneSets();
        ActivityZoneSet set = ActivityZoneSet.findSelected(MetricType2.RunPace);
        StoredRun.tap(tab.getWindow().getDecorView(), set.getSummaryText());
        Activity top = StartAppTest.follow(tab);
        // The picker's starting text, 5:30, is returned, and 5 minutes 0 seconds are then picked.
        assertEquals("5:30", TargetAlertsTest.pick(top, "5:30 /km", 5, 0));
        String shown = SupportModeTest.rows(top);
        assertTrue(shown, shown.contains("\n7:00 /km\n") && shown.contains("\n5:00 /km\n"));
        // 5:00 /km is 1000 m in 300 s, about 3.333 m/s, stored as the value of zone 3 and compared
        // within 1e-9.
        assertEquals(1000 / 300.0, set.getZoneValueAt(3), 1e-9);
        // That speed falls in the zone running from 5:00 down to the faster 4:00.
        assertEquals("5:00-4:00 /km", set.getZoneText(set.indexForValue(1000 / 300.0), true));
    }

    /** A zone of a stored set renamed on its blank name row, under its value row, keeps the name in the database. */
    @Test
    public void renamedZoneIsStored() {
        Activity tab = zoneSets();
        ActivityZoneSet stored = ActivityZoneSet.getAll().get(0);
        StoredRun.tap(tab.getWindow().getDecorView(), stored.getSummaryText());
        Activity set = StartAppTest.follow(tab);
        android.widget.ListView list = StoredRun.find(set.getWindow().getDecorView(), TableView.class);
        int row = 0;
        // row++ leaves row one past the row that reads 0 rpm, so the click below lands on the name
        // row under it.
        while (!StoredRun.texts(list.getAdapter().getView(row++, null, list)).contains("0 rpm")) { }
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        TextEditDialog dialog = (TextEditDialog) ShadowDialog.getLatestDialog();
        StoredRun.find(dialog.getWindow().getDecorView(), android.widget.EditText.class).setText("Easy");
        // The positive button commits the new name, and idling lets it be written before the query
        // runs.
        dialog.getPositiveButton().performClick();
        StartAppTest.idle(1);
        // The query expects the renamed zone to be zone 0 of the stored set, with the set id bound
        // to the placeholder.
        SqlStatement stmt = new SqlStatement("SELECT zoneNameStr FROM activityZone WHERE zoneSetID=CAST(? AS INTEGER) AND zoneIndex=0");
        stmt.bindInt(stored.getId());
        stmt.step();
        assertEquals("Easy", stmt.getString());
        stmt.close();
    }
}
