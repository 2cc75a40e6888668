package com.lanteza.meter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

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
        MeterApplication.openTab(Section.History, top, false);
        top = StartAppTest.follow(top);
        StoredRun.tap(top.getWindow().getDecorView(), null);
        top = StartAppTest.follow(top);
        assertEquals(RunInfoActivity.class, top.getClass());
        StoredRun.find(top.getWindow().getDecorView(), android.widget.TextView.class, AppUtils.localize("Edit")).performClick();
        StartAppTest.idle(1);
        // The notes row opens a text input dialog, and its positive button stores the typed text.
        StoredRun.tap(top.getWindow().getDecorView(), AppUtils.localize("notesLabel"));
        TextInputDialog dialog = (TextInputDialog) ShadowDialog.getLatestDialog();
        StoredRun.find(dialog.getWindow().getDecorView(), EditText.class).setText("Windy hills");
        dialog.getPositiveButton().performClick();
        StartAppTest.idle(1);
        // The notes are read back from the database, so the check covers the save and not just the
        // screen.
        SqlStatement stmt = new SqlStatement("SELECT notes FROM run WHERE runID=?");
        stmt.bindInt(runID);
        stmt.step();
        assertEquals("Windy hills", stmt.getString());
        stmt.close();
    }
}
