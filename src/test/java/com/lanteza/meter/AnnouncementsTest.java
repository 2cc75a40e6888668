package com.lanteza.meter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Spoken announcements during a run started from the Stopwatch tab. */
@RunWith(RobolectricTestRunner.class)
public class AnnouncementsTest {
    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Hands a fix to the fused location callback of the controller the run started (Play services stand-in). */
    static void fix(double lat, double lon) throws ReflectiveOperationException {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5f);
        location.setSpeed(11f);
        location.setAltitude(100);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        Field controller = RunModel.class.getDeclaredField("locationController");
        controller.setAccessible(true);
        Field callback = FusedLocationController.class.getDeclaredField("locationCallback");
        callback.setAccessible(true);
        ((LocationCallback) callback.get(controller.get(null)))
            .onLocationResult(LocationResult.create(Collections.singletonList(location)));
    }

    @Test
    public void speaksEndOfSplitDuringRun() throws Exception {
        // a speech engine is installed; the cue sounds play for 0.1 s
        ResolveInfo engine = new ResolveInfo();
        engine.serviceInfo = new ServiceInfo();
        engine.serviceInfo.packageName = "com.example.tts";
        engine.serviceInfo.name = "Engine";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .addResolveInfoForIntent(new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), engine);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));

        Activity top = StartAppTest.launch();
        Announcements.setEnabled(true);
        Announcements.setEndSplit(true);
        find(top.getWindow().getDecorView(), AppUtils.localize("StartButtonRunViewLabel")).performClick();
        StartAppTest.idle(1);
        assertEquals(RunState.Running, RunModel.getRunState());
        for (int i = 0; i < 96; i++) {  // about 1050 m north, past the first 1 km split
            fix(45.0 + i * 0.0001, 7.0);
            StartAppTest.idle(1);
        }
        assertEquals(1, RunModel.getDistanceSplitCurrent().getCount());
        Thread.sleep(5500);  // the announcements' 5 s timer, which the run's start sets going
        StartAppTest.idle(2);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertNotNull("nothing reached the speech engine", tts);
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        StartAppTest.idle(2);
        assertEquals(1, shadowOf(tts).getSpokenTextList().size());
        assertTrue(shadowOf(tts).getLastSpokenText(),
            shadowOf(tts).getLastSpokenText().startsWith(AppUtils.localize("AnnouncementWordTitleCurrentSplitAveragePace")));
        assertFalse(AudioListPlayer.isPlaying());
    }
}
