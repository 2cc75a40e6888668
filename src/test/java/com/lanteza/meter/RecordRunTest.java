package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Records a workout from the Stopwatch tab. The app takes locations from Play services' fused
 * provider, which the host lacks, so fixes go to the callback that the app registered with it.
 * TimePoint reads the wall clock, which idleFor does not move, so run time is real time.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordRunTest {
    /**
     * Depth-first, first match wins; unlike texts, hidden views match too.
     */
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

    /** The texts shown under view, in layout order. */
    static List<String> texts(View view, List<String> into) {
        // Only shown TextViews count, so hidden labels never shift the indexes used after a label.
        if (view instanceof TextView && view.isShown()) into.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), into);
        }
        return into;
    }

    /** Touches the shown button labelled with the text of key, as the touch screen delivers a tap. */
    static void tap(Activity top, String key) {
        View button = find(top.getWindow().getDecorView(), AppUtils.localize(key));
        int[] at = new int[2];
        button.getLocationInWindow(at);
        // The button's centre in window coordinates, the frame the activity's touch dispatch uses.
        float x = at[0] + button.getWidth() / 2f, y = at[1] + button.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down and then up 50 ms later at one point make a tap, not a long press.
        top.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        top.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The view posts its click on the up event, so the looper must run for it to happen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the shown button labelled with the text of key, once shown: the Stopwatch shows its
     * buttons at its first refresh, which its half-second wall-clock timer runs.
     */
    static void press(Activity top, String key) {
        View button = find(top.getWindow().getDecorView(), AppUtils.localize(key));
        assertNotNull(key, button);
        // Waits up to 10 s; the assert below fails if the button is still hidden.
        await(() -> button.getVisibility() == View.VISIBLE);
        assertEquals(key, View.VISIBLE, button.getVisibility());
        button.performClick();
    }

    /** Hands a fix to the fused-provider callback of the app's location controller. */
    static void fix(double lat, double lon, float speed, double altitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5f);
        location.setVerticalAccuracyMeters(5f);
        location.setSpeed(speed);
        location.setAltitude(altitude);
        // Stamped with both clocks as a real fix, since run time follows the wall clock.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        try {
            // Both fields are read by reflection: the static locationController, then its
            // locationCallback.
            Field controller = RunModel.class.getDeclaredField("locationController");
            controller.setAccessible(true);
            Field callback = FusedLocationController.class.getDeclaredField("locationCallback");
            callback.setAccessible(true);
            ((LocationCallback) callback.get(controller.get(null)))
                .onLocationResult(LocationResult.create(Collections.singletonList(location)));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** count fixes a second apart going north in steps of 0.00005 degrees (5.56 m). */
    static void fixes(int count, double lat, float speed) {
        for (int i = 0; i < count; i++) {
            fix(lat + i * 0.00005, 7.0, speed, 100.0);
            StartAppTest.idle(1);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Idles the main looper and sleeps, a tenth of a second each, until done says so, up to 10 s: the
     * app's timers run on the wall clock and post to the looper, and a screen draws as its clock moves.
     */
    static void await(BooleanSupplier done) {
        // At most 100 rounds of 100 ms, 10 s in all: idleFor moves only the looper clock, and
        // sleep moves the wall clock.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep(100);
        }
    }

    /** The text shown after the label of key. */
    static String shownAfter(Activity top, String key) {
        List<String> shown = texts(top.getWindow().getDecorView(), new ArrayList<>());
        return shown.get(shown.indexOf(AppUtils.localize(key)) + 1);
    }

    /**
     * Start, lap, pause, continue, done and reset with the Stopwatch buttons: the service posts its
     * notification, the Stopwatch shows the average pace and refreshes at once after a tap, the run
     * keeps the chosen shoes, and Done opens the share screen.
     */
    @Test
    public void recordsWorkoutWithLocation() {
        Activity top = StartAppTest.launch();
        assertTrue(top instanceof StopwatchActivity);
        // Laps need a purchase: the test records one as a store purchase does (Product.addReceipt).
        assertEquals(TicketResult.TicketAdded, Ticket.applyTicket(ProductId.EliteAndroid, TimePoint.now(), 0));
        Shoes shoes = new Shoes();
        shoes.setName("Trail");
        shoes.add();
        Shoes.setSelectedShoesId(shoes.getId());          // as the shoes list of Workout settings does
        EmailUpdates.setEnabled(true);                    // email updates asks after Done
        EmailUpdates.setToList("coach@example.com");
        EmailUpdates.setSendOnDone(true);
        EmailUpdates.setPromptOnDone(true);
        // The wall-clock start, for the upper bound on run time below.
        long started = System.nanoTime();
        press(top, "StartButtonRunViewLabel");
        assertEquals(RunState.Running, RunModel.getRunState());
        // The test builds and starts the requested service itself, since Robolectric only records
        // the request.
        MeterService service = Robolectric.buildService(MeterService.class,
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).getLastForegroundNotification().extras.getString("android.text")
            .startsWith("On: " + Activity2.getSelected().getNameOrDefault() + ", "));
        int runId = RunModel.getRunId();
        // 11 fixes make 10 steps, 55.6 m.
        fixes(11, 45.0, 5.5f);
        // A second passes before the lap.
        sleep(1000);
        press(top, "LapButtonRunViewLabel");
        StartAppTest.idle(1);
        List<String> shown = texts(top.getWindow().getDecorView(), new ArrayList<>());
        String pace = shown.get(shown.indexOf(AppUtils.localize("averagePaceRunViewLabel")) + 1);
        assertTrue(pace, pace.matches("\\d{1,2}:\\d\\d"));  // 55 m in a few seconds: minutes a km, not hours
        // The fastest pace is on the Stopwatch's second page, which updates once while not shown:
        // shown, it refreshes at its half-second wall-clock timer.
        ViewPager pages = StoredRun.find(top.getWindow().getDecorView(), ViewPager.class);
        pages.setCurrentItem(1);
        await(() -> "3:02".equals(shownAfter(top, "fastestPaceRunViewLabel")));
        // 5.5 m/s is 1000 / 5.5 = 181.8 s a km, shown as 3:02.
        assertEquals("3:02", shownAfter(top, "fastestPaceRunViewLabel"));  // 5.5 m/s
        pages.setCurrentItem(0);
        // A real touch, so the check below shows the screen refreshed at the tap, not at its
        // timer.
        tap(top, "StopButtonRunViewLabel");
        assertEquals(RunState.Stopped, RunModel.getRunState());
        assertNotNull("not refreshed at once", find(top.getWindow().getDecorView(), AppUtils.localize("StoppedAt")));
        fixes(5, 45.0006, 5.5f);            // paused: these don't count
        // Two paused seconds that must not add to run time.
        sleep(2000);
        press(top, "ContinueButtonRunViewLabel");
        // These start 0.0005 degrees past the last counted fix; that paused gap does not count.
        for (int i = 0; i < 33; i++) {          // a fix a second: the current pace is the last seconds' speed
            fix(45.001 + i * 0.00005, 7.0, 5.5f, 100.0);
            StartAppTest.idle(1);
            sleep(1000);
        }
        shown = texts(top.getWindow().getDecorView(), new ArrayList<>());
        pace = shown.get(shown.indexOf(AppUtils.localize("paceRunViewLabel")) + 1);
        // 1000 / 5.56 is about 180 s a km; 2:xx and 3:xx are both accepted.
        assertTrue(pace, pace.matches("[23]:\\d\\d"));   // 5.56 m/s: about 3:00 /km
        press(top, "StopButtonRunViewLabel");
        // Read after Stop, so it includes the paused seconds.
        double wall = (System.nanoTime() - started) / 1e9;
        press(top, "DoneButtonRunViewLabel");
        StartAppTest.idle(1);
        assertEquals(RunState.Review, RunModel.getRunState());
        Activity share = StartAppTest.follow(top);
        assertEquals(ShareActivity.class, share.getClass());
        String text = StoredRun.texts(share.getWindow().getDecorView());
        assertTrue(text, text.matches("(?s).*\nRun time: \\d+:\\d\\d\n.*\nFastest pace: 3:02 /km\n.*"));

        RunStore.RunInfo info = RunStore.getRunInfo(runId);
        // 10 steps before the pause and 32 after are 42 steps of 5.5566 m, about 233.4 m.
        assertEquals(42 * 5.5566, info.getDistance(), 0.5);
        // At least the second before the lap, and at most the wall time less the two paused
        // seconds.
        assertTrue(info.getRunTime() + " s", info.getRunTime() >= 2.0 && info.getRunTime() <= wall - 2.0);
        SqlStatement laps = SqlStatement.getCached("SELECT COUNT(*) FROM runInterval WHERE runID=?");
        laps.bindInt(runId);
        laps.step();
        // At least the one lap pressed above is stored.
        assertTrue(laps.getInt() >= 1);
        laps.resetAndDeactivate();
        SqlStatement gear = SqlStatement.getCached("SELECT shoesID FROM run WHERE runID=?");
        gear.bindInt(runId);
        gear.step();
        // The run keeps the shoes selected before Start.
        assertEquals(shoes.getId(), gear.getInt());
        gear.resetAndDeactivate();

        press(top, "ResetButtonRunViewLabel");
        assertEquals(RunState.Ready, RunModel.getRunState());
        // Reset clears the run id to -1.
        assertEquals(-1, RunModel.getRunId());
        String log = AppLog.readRecentLines(100000);
        for (String event : new String[] {"appDidBecomeActive", "runStart", "runStop", "runDone", "runReset"}) {
            // Each step of the run must have logged its event.
            assertTrue(event, log.contains("logEvent, " + event));
        }
    }
}
