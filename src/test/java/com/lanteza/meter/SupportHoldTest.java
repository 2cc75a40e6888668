package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SupportHoldTest {
    /** Holding the splash seven seconds ends the started app and opens support mode, which stays up when the server answers late. */
    @Test
    public void holdOpensSupportMode() throws Exception {
        StandInServer.start();
        Activity splash = Robolectric.buildActivity(SplashMainActivity.class).setup().get();
        ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0)
            .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Eight seconds, one more than the seven-second hold.
        StartAppTest.idle(8);
        Activity top = StartAppTest.follow(splash);
        assertEquals(SupportModeActivity.class, top.getClass());
        // Its app log row shows the log, though the hold has released the database.
        StoredRun.tap(top.getWindow().getDecorView(), AppUtils.localize("SupportViewApplogButton"));
        Activity log = StartAppTest.follow(top);
        assertEquals(ApplogActivity.class, log.getClass());
        assertTrue(StoredRun.texts(log.getWindow().getDecorView()).contains("MeterApplication terminate, SplashActivity startSupportMode"));
        // Two seconds let a late server answer arrive; support mode must still be on top after it.
        RecordRunTest.sleep(2000);
        StartAppTest.idle(1);
        assertEquals(SupportModeActivity.class, StartAppTest.follow(top).getClass());
        // The support ID set there is kept: the next process reads it back.
        StoredRun.tap(top.getWindow().getDecorView(), AppUtils.localize("SupportID"));
        TextEditDialog dialog = (TextEditDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        StoredRun.find(dialog.getWindow().getDecorView(), android.widget.EditText.class).setText("AB12CD34");
        dialog.getPositiveButton().performClick();
        // Clearing the in-memory ID makes the restarted process read it back from storage, so the
        // check below proves it was kept.
        AppUtils.supportId = null;
        MeterApplication.restartApp(top, "test");
        StartAppTest.idle(10);
        top = StartAppTest.follow(top);
        assertEquals(SupportModeActivity.class, top.getClass());
        // Matched as a whole line between line breaks.
        assertTrue(StoredRun.texts(top.getWindow().getDecorView()).contains("\nAB12CD34\n"));
    }
}
