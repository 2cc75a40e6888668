package com.lanteza.meter;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
        Activity top = StartAppTest.launch();
        Announcements.setEnabled(true);
        Announcements.setTarget(ReminderLength.Long);
        Activity2 run = Activity2.getSelected();
        run.setPaceMinTarget(0.24);  // seconds per metre
        run.setPaceMaxTarget(0.36);
        run.save();
        RecordRunTest.press(top, "StartButtonRunViewLabel");
        for (int i = 0; i < 65; i++) {  // a fix a second, 5.56 m apart: both pace windows (the longer one 60 s) fill
            RecordRunTest.fix(45.0 + i * 0.00005, 7.0, 5.5f, 100.0);
            StartAppTest.idle(1);
            Thread.sleep(1000);
        }
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertNotNull("nothing reached the speech engine", tts);
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        StartAppTest.idle(2);
        String spoken = shadowOf(tts).getLastSpokenText();
        assertTrue(spoken, spoken.startsWith(AppUtils.localize("AnnouncementWordTargetPaceGoSlower") + ". "
            + AppUtils.localize("AnnouncementWordTitlePace") + ", 3 " + AppUtils.localize("AnnouncementWordTimeMinutes")));
    }
}
