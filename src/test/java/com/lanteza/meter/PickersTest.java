package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.DatePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PickersTest {
    /**
     * Opens the Settings tab and returns its screen.
     */
    static Activity settings() {
        Activity top = StartAppTest.launch();
        MeterApplication.openTab(Section.Settings, top, false);
        return StartAppTest.follow(top);
    }

    /** Settings > App distance measure > Nautical miles: the tap is stored and the picker closes. */
    @Test
    public void choiceTapIsStored() {
        Activity top = settings();
        StoredRun.tap(top.getWindow().getDecorView(), AppUtils.localize("SettingsAppDistanceMeasure"));
        // The latest dialog is the picker the tap just opened.
        Dialog picker = ShadowDialog.getLatestDialog();
        StoredRun.tap(picker.getWindow().getDecorView(), AppUtils.localize("SettingsNauticalMiles"));
        // The choice is stored on the tap itself, with no OK needed.
        assertEquals(DistanceUnit2.NauticalMiles, AppUtils.distanceMeasure);
        assertFalse(picker.isShowing());
    }

    /** Settings > Advanced > Export workouts > Start date shows a date picker, and OK sets the date. */
    @Test
    public void datePickerSetsStartDate() {
        Activity top = settings();
        StoredRun.tap(top.getWindow().getDecorView(), AppUtils.localize("SettingsAdvanced"));
        top = StartAppTest.follow(top);
        StoredRun.tap(top.getWindow().getDecorView(), AppUtils.localize("ExportWorkouts"));
        top = StartAppTest.follow(top);
        StoredRun.tap(top.getWindow().getDecorView(), AppUtils.localize("CSVHeaderStartDate"));
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The date picker is looked up inside the dialog's own window, not the screen's.
        DatePicker picker = StoredRun.find(dialog.getWindow().getDecorView(), DatePicker.class);
        assertNotNull(picker);
        assertTrue(picker.isShown());
        // DatePicker months count from 0, so 0 is January.
        picker.updateDate(2020, 0, 15);
        // OK commits the date; the idle lets the row redraw before its text is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartAppTest.idle(1);
        // Only the year is checked, as it appears whatever the date format.
        assertTrue(StoredRun.texts(top.getWindow().getDecorView()).contains("2020"));
    }
}
