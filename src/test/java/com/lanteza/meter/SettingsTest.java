/*
 * Robolectric tests for the settings layer: stored activity types and the app settings blob
 * surviving a reload, weight entry converted from pounds to kilograms, the Shoes menu unlocked by
 * a purchase, and the shoes Summary surviving a pause. Each test starts the app through
 * StartAppTest.launch or PickersTest.settings and walks screens with StartAppTest.follow, which
 * takes the activity the last tap started. Database rows and static fields such as
 * AppUtils.weightUnit carry state between steps, so each test sets them before opening the screen
 * that reads them.
 */
package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The activity types the app stores on its first start read back with their defaults, and
     * the app settings blob keeps its values across a reload.
     */
    @Test
    public void activityTypesAndSettingsReload() {
        StartAppTest.launch();

        // Reset comes before loadAll, so find returns entries freshly loaded from storage rather
        // than ones left from launch.
        ActivityTypeInfo.reset();
        ActivityTypeInfo.loadAll();
        for (ActivityType type : new ActivityType[] {ActivityType.Run, ActivityType.Cycle, ActivityType.Other}) {
            ActivityTypeInfo info = ActivityTypeInfo.find(type);
            ActivityProfile defaults = ActivityProfile.forType(type);
            assertEquals(type.name(), defaults.getMaxSpeed(), info.getMaxSpeed(), 1e-9);
            assertEquals(type.name(), defaults.getSpeedStep(), info.getRateTimeThreshold(), 1e-9);
            assertEquals(type.name(), defaults.getClimbGain(), info.getRateDistanceThreshold(), 1e-9);
            assertEquals(type.name(), defaults.getMinSpeed(), info.getLongRateTimeThreshold(), 1e-9);
            assertEquals(type.name(), defaults.isAltitudeEnabled(), info.isAssignBike());
        }

        DeviceCapabilities.SubsystemMode[] modes = DeviceCapabilities.SubsystemMode.values();
        // The last constant is taken, so the test does not depend on how many modes exist.
        DeviceCapabilities.SubsystemMode mode = modes[modes.length - 1];
        AppSettings.setNewsId(42);
        AppSettings.setStravaIncludeAppBrand(false);
        AppSettings.setSubsystemMode(mode);
        // Unloading before loading makes the three getters read the reloaded blob rather than
        // values still held from the setters.
        AppSettings.unloadSettings();
        AppSettings.loadSettings();
        assertEquals(42, AppSettings.getNewsId());
        assertFalse(AppSettings.isStravaIncludeAppBrand());
        assertEquals(mode, AppSettings.getSubsystemMode());
    }

    /** With pounds chosen, entering 165 on the weight screen stores kilograms and Settings shows 165 Pounds. */
    @Test
    public void weightInChosenUnit() {
        Activity top = PickersTest.settings();
        // The unit is set before the weight screen opens, so the dialog and the Settings label use
        // pounds.
        AppUtils.weightUnit = WeightUnit.Pounds;
        StoredRun.tap(top.getWindow().getDecorView(), AppUtils.localize("SettingsAppWeightMeasure"));
        Activity weight = StartAppTest.follow(top);
        StoredRun.tap(weight.getWindow().getDecorView(), AppUtils.localize("SettingsWeight"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        NumberPicker[] digits = new NumberPicker[3];
        // The parent of the first NumberPicker in the dialog holds the digit pickers; its first
        // three children are set to 1, 6 and 5, hundreds first, giving 165.
        android.view.ViewGroup line = (android.view.ViewGroup) StoredRun.find(dialog.getWindow().getDecorView(), NumberPicker.class).getParent();
        for (int i = 0; i < 3; i++) ((NumberPicker) line.getChildAt(i)).setValue(new int[] {1, 6, 5}[i]);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartAppTest.idle(1);
        SqlStatement stmt = new SqlStatement("SELECT weight FROM settings WHERE key=1");
        stmt.step();
        // 165 lb × 0.45359237 = 74.84274105 kg is what the settings row must hold, within 1e-6.
        assertEquals(165 * 0.45359237, stmt.getDouble(), 1e-6);
        stmt.close();
        // The label is checked on the Settings screen, not the weight screen, so the new value
        // must have reached it.
        assertTrue(StoredRun.texts(top.getWindow().getDecorView()).contains("165 " + AppUtils.localize("SettingsPoundsAbbrev")));
    }

    /** Settings > Shoes, with a purchase, offers Add. */
    @Test
    public void shoesListOffersAdd() {
        Activity top = StartAppTest.launch();
        // The purchase is applied before Settings opens, since the Add action is only expected
        // with a purchase.
        Ticket.applyTicket(ProductId.EliteAndroid, TimePoint.now(), 0);
        MeterApplication.openTab(Section.Settings, top, false);
        top = StartAppTest.follow(top);
        StoredRun.tap(top.getWindow().getDecorView(), AppUtils.localize("ShoesSng"));
        top = StartAppTest.follow(top);
        // A PopupMenu supplies an empty Menu, which the activity then fills through its
        // options-panel callback.
        Menu menu = new android.widget.PopupMenu(top, top.getWindow().getDecorView()).getMenu();
        top.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        assertNotNull(SensorsTest.item(menu, "Add"));
    }

    /** Settings > Shoes > Summary totals a run in its shoes, and still shows them after the screen pauses and resumes. */
    @Test
    public void shoesSummaryShowsAfterPause() {
        Activity top = StartAppTest.launch();
        Ticket.applyTicket(ProductId.EliteAndroid, TimePoint.now(), 0);
        Shoes shoes = new Shoes();
        shoes.setName("Trail");
        shoes.add();
        // The run ends before now and passes shoes.getId(), so the Summary totals it under these
        // shoes.
        RunStore.addRun(-1, Activity2.getSelected().getActivityId(), TimePoint.nowPlusSeconds(-700), 600, 0, 2000, 10, 5, 150, 0,
            true, false, false, false, -1, shoes.getId(), true);
        MeterApplication.openTab(Section.Settings, top, false);
        top = StartAppTest.follow(top);
        StoredRun.tap(top.getWindow().getDecorView(), AppUtils.localize("ShoesSng"));
        // The shoes screen is built from the started intent with an ActivityController, so the
        // test can pause and resume it.
        Intent next = Shadows.shadowOf(top.getApplication()).getNextStartedActivity();
        ActivityController<ShoesTabActivity> tab = Robolectric.buildActivity(ShoesTabActivity.class, next).setup();
        View screen = tab.get().getWindow().getDecorView();
        // Page 1 is the Summary.
        StoredRun.find(screen, SafeViewPager.class).setCurrentItem(1);
        StartAppTest.idle(1);
        tab.pause().resume();
        StartAppTest.idle(1);
        String texts = StoredRun.texts(screen);
        // The count label followed by 1 on its own line means exactly one run was totalled.
        assertTrue(texts, texts.contains(AppUtils.localize("CalendarCount") + "\n1\n"));
    }
}
