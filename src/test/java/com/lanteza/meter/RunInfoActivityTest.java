/*
 * Opens a stored run from the History tab in Edit mode and works on its rows. Notes typed into the
 * text dialog must reach the run table, and a route deleted by long press must leave the route
 * picker's list. editRow is the shared path: it opens History, taps the first enabled run, checks
 * that RunInfoActivity came up, switches to Edit and taps the row labelled by a localization key.
 */
package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class RunInfoActivityTest {
    /**
     * A run tapped in the History list opens its details; in Edit mode its rows are the detail
     * rows (the table makes new cells where a row's kind changed), and notes typed there are saved.
     */
    @Test
    public void editNotesOfStoredRun() {
        Activity top = StartAppTest.launch();
        int runID = StoredRun.add();
        editRow(top, "notesLabel");
        TextInputDialog dialog = (TextInputDialog) ShadowDialog.getLatestDialog();
        StoredRun.find(dialog.getWindow().getDecorView(), EditText.class).setText("Windy hills");
        dialog.getPositiveButton().performClick();
        // One second of looper time lets the dialog's save run before the run table is read back.
        StartAppTest.idle(1);
        SqlStatement stmt = new SqlStatement("SELECT notes FROM run WHERE runID=?");
        stmt.bindInt(runID);
        stmt.step();
        assertEquals("Windy hills", stmt.getString());
        stmt.close();
    }

    /** A route without runs, deleted from the run's route picker by a long press, leaves the list: it has one row fewer. */
    @Test
    public void deletedRouteLeavesPicker() {
        Activity top = StartAppTest.launch();
        StoredRun.add();
        Route.insertRoute("Hill", true, true, true, true, true, 5000, 1800, true);
        Route.insertRoute("Lake", true, true, true, true, true, 5000, 1800, true);
        // Only the route row starts a new screen, the picker, so follow is applied to what editRow
        // returns.
        top = StartAppTest.follow(editRow(top, "routeLabel"));
        ListView list = StoredRun.find(top.getWindow().getDecorView(), TableView.class);
        // The count is read from the same adapter after the delete, so it must shrink by exactly
        // the one row for Hill.
        int rows = list.getAdapter().getCount();
        StoredRun.longPress(top.getWindow().getDecorView(), "Hill");
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(SensorsTest.item(popup.getMenu(), "DeleteRunButton"));
        StartAppTest.idle(1);
        assertEquals(rows - 1, list.getAdapter().getCount());
    }

    /** Opens the History tab's run, switches its screen to Edit and taps the row labelled with the key; returns the run's screen. */
    static Activity editRow(Activity top, String key) {
        MeterApplication.openTab(Section.History, top, false);
        top = StartAppTest.follow(top);
        // With a single stored run, the first enabled History row is that run.
        StoredRun.tap(top.getWindow().getDecorView(), null);
        top = StartAppTest.follow(top);
        assertEquals(RunInfoActivity.class, top.getClass());
        // Edit is found as a TextView whose shown text is exactly the localized word; the second
        // of idle lets the rows be rebuilt before the tap.
        StoredRun.find(top.getWindow().getDecorView(), android.widget.TextView.class, AppUtils.localize("Edit")).performClick();
        StartAppTest.idle(1);
        StoredRun.tap(top.getWindow().getDecorView(), AppUtils.localize(key));
        return top;
    }
}
