/*
 * Runs a recording session in the emulated app and checks that the end-of-split announcement
 * reaches text-to-speech. A fake speech engine is registered and cue sounds are given a short
 * length. Announcements and the end-split option are switched on, Start is tapped, and GPS fixes
 * are fed until the first kilometre split completes. After the announcement timer has run and the
 * engine reports ready, exactly one phrase must have been spoken.
 */
package com.lanteza.meter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Spoken announcements during a run started from the Stopwatch tab. */
@RunWith(RobolectricTestRunner.class)
public class AnnouncementsTest {
    /** A speech engine is installed; the cue sounds play for 0.1 s. */
    static void installEngine() {
        ResolveInfo engine = new ResolveInfo();
        engine.serviceInfo = new ServiceInfo();
        engine.serviceInfo.packageName = "com.example.tts";
        engine.serviceInfo.name = "Engine";
        // Registering a service for the TTS intent lets TextToSpeech find an engine through the
        // package manager.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .addResolveInfoForIntent(new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), engine);
        // Every media source reports a 100 ms length, so the cue sounds finish within the test's
        // idle steps.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    @Test
    public void speaksEndOfSplitDuringRun() throws Exception {
        installEngine();
        Activity top = StartAppTest.launch();
        Announcements.setEnabled(true);
        Announcements.setEndSplit(true);
        RecordRunTest.find(top.getWindow().getDecorView(), AppUtils.localize("StartButtonRunViewLabel")).performClick();
        StartAppTest.idle(1);
        assertEquals(RunState.Running, RunModel.getRunState());
        for (int i = 0; i < 96; i++) {  // about 1050 m north, past the first 1 km split
            // Each step adds 0.0001 degrees of latitude, about 11.1 m, so the 95 steps after the
            // first fix cover about 1055 m.
            RecordRunTest.fix(45.0 + i * 0.0001, 7.0, 11f, 100);
            StartAppTest.idle(1);
        }
        assertEquals(1, RunModel.getDistanceSplitCurrent().getCount());
        Thread.sleep(5500);  // the announcements' 5 s timer, which the run's start sets going
        StartAppTest.idle(2);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertNotNull("nothing reached the speech engine", tts);
        // The test reports the engine ready by calling its init listener itself with SUCCESS.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        StartAppTest.idle(2);
        assertEquals(1, shadowOf(tts).getSpokenTextList().size());
        assertTrue(shadowOf(tts).getLastSpokenText(),
            shadowOf(tts).getLastSpokenText().startsWith(AppUtils.localize("AnnouncementWordTitleCurrentSplitAveragePace")));
        assertFalse(AudioListPlayer.isPlaying());
    }
}
