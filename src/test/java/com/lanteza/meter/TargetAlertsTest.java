/*
 * Sets pace and speed targets on activities, either in code or through the Activities tab's Target
 * screen. It then checks what the screens show, what the activity table stores and what the speech
 * engine is given during a run. Pace targets are stored in seconds per metre and shown as m:ss per
 * km or per mile; speed targets in m/s are shown in km/h. spokenWhileRunning is the shared run
 * path: it starts the Stopwatch, feeds a GPS fix each second and returns the last text spoken. A
 * test that changes the distance unit or runs the Stopwatch sets them back before it ends.
 */
package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Spoken target alerts during a run started from the Stopwatch tab. */
@RunWith(RobolectricTestRunner.class)
public class TargetAlertsTest {
    /**
     * A pace target of 4:00-6:00 /km on the run, alerts spoken in full: at 5.5 m/s (about 3:00 /km,
     * too fast) the app says to go slower, with that pace.
     */
    @Test
    public void speaksPaceTargetGoSlower() throws Exception {
        AnnouncementsTest.installEngine();
        Activity launched = StartAppTest.launch();
        MeterApplication.openTab(Section.Stopwatch, launched, false);   // also where the splash found the app running
        Activity top = StartAppTest.follow(launched);
        Announcements.setEnabled(true);
        Announcements.setTarget(ReminderLength.Long);
        Activity2 run = Activity2.getSelected();
        // 0.24 s/m is 240 s a km, 4:00 /km, the fastest allowed pace; 0.36 s/m is 6:00 /km, the
        // slowest.
        run.setPaceMinTarget(0.24);  // seconds per metre
        run.setPaceMaxTarget(0.36);
        run.save();
        // 0.00005° of latitude is about 5.56 m at 111 km a degree. 5.5 m/s is 1000/5.5 ≈ 182 s a
        // km, spoken as 3 minutes, which is faster than 4:00, so the alert says go slower.
        String spoken = spokenWhileRunning(top, 0.00005, 5.5f);  // fixes 5.56 m apart
        assertTrue(spoken, spoken.startsWith(AppUtils.localize("AnnouncementWordTargetPaceGoSlower") + ". "
            + AppUtils.localize("AnnouncementWordTitlePace") + ", 3 " + AppUtils.localize("AnnouncementWordTimeMinutes")));
    }

    /**
     * Starts a run on the Stopwatch, hands it a fix a second, step degrees apart at speed, for 65 s so
     * that both pace windows (the longer one 60 s) fill, and returns what the app said last.
     */
    static String spokenWhileRunning(Activity stopwatch, double step, float speed) throws InterruptedException {
        RecordRunTest.press(stopwatch, "StartButtonRunViewLabel");
        // 65 fixes one second apart fill the 60 s pace window with 5 s to spare. Each step runs a
        // second of looper time and also sleeps one real second.
        for (int i = 0; i < 65; i++) {
            RecordRunTest.fix(45.0 + i * step, 7.0, speed, 100.0);
            StartAppTest.idle(1);
            Thread.sleep(1000);
        }
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertNotNull("nothing reached the speech engine", tts);
        // The engine's init listener is called with SUCCESS here, and two seconds of looper time
        // pass before the last spoken text is read.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        StartAppTest.idle(2);
        return shadowOf(tts).getLastSpokenText();
    }

    /** Opens the Activities tab, then taps the row holding each line in turn. */
    static Activity open(Activity top, String... rows) {
        MeterApplication.openTab(Section.Activities, top, false);
        top = StartAppTest.follow(top);
        for (String row : rows) {
            StoredRun.tap(top.getWindow().getDecorView(), row);
            top = StartAppTest.follow(top);
        }
        return top;
    }

    /** Settings > App distance measure > the unit of key. */
    static Activity distanceMeasure(Activity top, String key) {
        MeterApplication.openTab(Section.Settings, top, false);
        top = StartAppTest.follow(top);
        StoredRun.tap(top.getWindow().getDecorView(), AppUtils.localize("SettingsAppDistanceMeasure"));
        StoredRun.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), AppUtils.localize(key));
        return top;
    }

    /** Taps the row holding text, sets its duration picker to m:ss and presses OK; returns the m:ss it opened at. */
    static String pick(Activity top, String text, int minutes, int seconds) {
        StoredRun.tap(top.getWindow().getDecorView(), text);
        AppAlertDialog dialog = (AppAlertDialog) ShadowDialog.getLatestDialog();
        // The minute and second pickers are children 1 and 2 of the first NumberPicker's parent.
        ViewGroup pickers = (ViewGroup) StoredRun.find(dialog.getWindow().getDecorView(), NumberPicker.class).getParent();
        // The values are joined without padding, so 7 and 15 give "7:15", but 4 and 5 would give
        // "4:5".
        String opened = ((NumberPicker) pickers.getChildAt(1)).getValue() + ":" + ((NumberPicker) pickers.getChildAt(2)).getValue();
        ((NumberPicker) pickers.getChildAt(1)).setValue(minutes);
        ((NumberPicker) pickers.getChildAt(2)).setValue(seconds);
        dialog.getPositiveButton().performClick();
        StartAppTest.idle(1);
        return opened;
    }

    static double[] storedPaceTargets(int activityId) {
        SqlStatement q = new SqlStatement("SELECT paceMinTarget, paceMaxTarget FROM activity WHERE activityID=?");
        q.bindInt(activityId);
        q.step();
        // The two reads return the columns in query order, paceMinTarget then paceMaxTarget.
        double[] paces = {q.getDouble(), q.getDouble()};
        q.close();
        return paces;
    }

    /** On the Target screen a fastest pace past the slowest pulls the slowest along, and its row shows it. */
    @Test
    public void fastestPacePullsSlowestRow() {
        Activity top = StartAppTest.launch();
        Ticket.applyTicket(ProductId.EliteAndroid, TimePoint.now(), 0);
        top = open(top, "Run", AppUtils.localize("IntervalTargets"), AppUtils.localize("IntervalPace"));
        // Slowest is set to 4:00 first, then fastest to 4:30, a slower pace than the slowest; the
        // Slowest row must then read 4:30.
        pick(top, AppUtils.localize("TargetSlowest"), 4, 0);
        pick(top, AppUtils.localize("TargetFastest"), 4, 30);
        String shown = SupportModeTest.rows(top);
        assertTrue(shown, shown.contains("\n" + AppUtils.localize("TargetSlowest") + "\n4:30 /km\n"));
    }

    /**
     * Activities tab > Run > Interval targets > Interval pace, 4:30 and 5:30 picked: the Target screen
     * shows them and stores seconds per metre; the Run screen shows the pace range and the Cycle screen
     * its speed target in km/h; at 2.5 m/s (6:40 /km) the app says to go faster. In miles the Target
     * screen shows the paces back per mile and stores a pace picked there.
     */
    @Test
    public void picksPaceTargetGoFaster() throws Exception {
        AnnouncementsTest.installEngine();
        Activity top = StartAppTest.launch();
        Ticket.applyTicket(ProductId.EliteAndroid, TimePoint.now(), 0);
        top = open(top, "Run", AppUtils.localize("IntervalTargets"), AppUtils.localize("IntervalPace"));
        // The activity id comes from the Target screen's own intent, so the checks use the
        // activity that screen edits.
        Activity2 run = Activity2.getById(new TargetActivity.TargetIntent(top.getIntent()).getActivityId());
        pick(top, AppUtils.localize("TargetFastest"), 4, 30);
        pick(top, AppUtils.localize("TargetSlowest"), 5, 30);
        String shown = SupportModeTest.rows(top);
        assertTrue(shown, shown.contains("\n4:30 /km\n") && shown.contains("\n5:30 /km\n"));
        // 4:30 /km is 270 s over 1000 m, which is 0.27 s/m; 5:30 /km is 0.33 s/m.
        assertEquals(0.27, storedPaceTargets(run.getActivityId())[0], 1e-9);
        assertEquals(0.33, storedPaceTargets(run.getActivityId())[1], 1e-9);
        shown = SupportModeTest.rows(open(top, run.getNameOrDefault()));
        // The range is shown slowest first.
        assertTrue(shown, shown.contains("\n" + AppUtils.localize("IntervalTargets") + "\n5:30-4:30 /km\n"));
        Activity2 ride = Activity2.getById(4);  // Cycle
        // 5 and 8 m/s times 3.6 give 18.0 and 28.8 km/h.
        ride.setSpeedMinTarget(5.0);
        ride.setSpeedMaxTarget(8.0);
        ride.save();
        shown = SupportModeTest.rows(open(top, ride.getNameOrDefault()));
        assertTrue(shown, shown.contains("\n" + AppUtils.localize("IntervalTargets") + "\n18.0-28.8 km/h\n"));

        Announcements.setEnabled(true);
        Announcements.setTarget(ReminderLength.Long);
        Activity2.setSelectedActivity(run.getActivityId(), false);  // as the activity list selects it
        MeterApplication.openTab(Section.Stopwatch, top, false);
        Activity stopwatch = StartAppTest.follow(top);
        // 0.0000225° is about 2.5 m. 2.5 m/s is 400 s a km, 6:40, slower than 5:30, so the alert
        // says go faster.
        String spoken = spokenWhileRunning(stopwatch, 0.0000225, 2.5f);  // fixes 2.5 m apart
        assertTrue(spoken, spoken.startsWith(AppUtils.localize("AnnouncementWordTargetPaceGoFaster") + ". "));
        // Stop, Done and Reset leave the Stopwatch ready for another run.
        RecordRunTest.press(stopwatch, "StopButtonRunViewLabel");
        RecordRunTest.press(stopwatch, "DoneButtonRunViewLabel");
        top = StartAppTest.follow(stopwatch);
        RecordRunTest.await(() -> RecordRunTest.find(stopwatch.getWindow().getDecorView(), AppUtils.localize("ResetButtonRunViewLabel")).isShown());
        RecordRunTest.press(stopwatch, "ResetButtonRunViewLabel");  // ready for the next test's run

        top = open(distanceMeasure(top, "SettingsMiles"), run.getNameOrDefault(), AppUtils.localize("IntervalTargets"), AppUtils.localize("IntervalPace"));
        shown = SupportModeTest.rows(top);
        assertTrue(shown, shown.contains("\n7:15 /mi\n") && shown.contains("\n8:51 /mi\n"));  // 434.5 s and 531.1 s a mile
        // The picker opens at the stored fastest pace in miles: 0.27 × 1609.344 ≈ 434.5 s, shown
        // as 7:15. Setting 7:00 stores 420 s a mile as 420 / 1609.344 ≈ 0.261 s/m.
        assertEquals("7:15", pick(top, AppUtils.localize("TargetFastest"), 7, 0));
        shown = SupportModeTest.rows(top);
        assertTrue(shown, shown.contains("\n7:00 /mi\n"));
        assertEquals(420 / 1609.344, storedPaceTargets(run.getActivityId())[0], 1e-9);
        // The distance unit is set back to kilometres so later tests see paces per km.
        distanceMeasure(top, "SettingsKilometers");
    }
}
