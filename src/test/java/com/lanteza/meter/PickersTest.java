/*
 * Works the app's pickers as a user would: a Settings choice list, a date picker on the workout
 * export screen, and the Stopwatch's activity picker through a configuration change. The choice
 * must be stored and its dialog must close, OK must put the picked date on the screen, and a
 * rebuilt picker must hold exactly one visible activity list.
 */
package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.DatePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PickersTest {
    /**
     * Launches the app, opens the Settings tab and returns the screen it ends on.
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
        // The latest dialog is the picker the preceding tap opened.
        Dialog picker = ShadowDialog.getLatestDialog();
        StoredRun.tap(picker.getWindow().getDecorView(), AppUtils.localize("SettingsNauticalMiles"));
        // The choice is read back from the static AppUtils.distanceMeasure.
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
        DatePicker picker = StoredRun.find(dialog.getWindow().getDecorView(), DatePicker.class);
        assertNotNull(picker);
        assertTrue(picker.isShown());
        // DatePicker months count from zero, so 0 is January: the date set is 15 January 2020.
        picker.updateDate(2020, 0, 15);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartAppTest.idle(1);
        // After OK, the export screen's text must show the picked year.
        assertTrue(StoredRun.texts(top.getWindow().getDecorView()).contains("2020"));
    }

    /** The Stopwatch's activity picker, turned sideways: it still shows one activity list. */
    @Test
    public void activityPickerKeepsOneListOnRotation() {
        Activity top = StartAppTest.launch();
        ActivitiesActivity.ActivitiesIntentBuilder picker = new ActivitiesActivity.ActivitiesIntentBuilder();
        picker.setSelection(true);    // as the Stopwatch's activity button launches it
        picker.setModal(true);
        picker.launch(top);
        // This takes the intent from the queue that launch filled, so the picker is built exactly
        // as launched.
        Intent next = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<ActivitiesActivity> shown = Robolectric.buildActivity(ActivitiesActivity.class, next).setup();
        StartAppTest.idle(1);
        // recreate destroys and rebuilds the activity as a rotation does, restoring its fragments,
        // and the count below must still be one.
        shown.recreate();
        StartAppTest.idle(1);
        int lists = 0;
        for (androidx.fragment.app.Fragment fragment : shown.get().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ActivitiesFragment) {
                lists++;
                // Every activity list found must be visible.
                assertTrue(fragment.getView().isShown());
            }
        }
        assertEquals(1, lists);
    }
}
