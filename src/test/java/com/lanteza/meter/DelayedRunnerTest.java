/*
 * Checks DelayedRunner on the main looper, whose clock the test advances by hand. A post cancelled
 * after 3 of its 7 seconds never runs. A post with data runs once, exactly at 7 seconds, with its
 * data.
 */
package com.lanteza.meter;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DelayedRunnerTest {
    /** The splash's seven-second hold: a release cancels it, an unbroken hold fires it once. */
    @Test
    public void cancelledHoldNeverFiresAndUnbrokenHoldFiresOnce() {
        DelayedRunner runner = new DelayedRunner();
        List<Object> fired = new ArrayList<>();
        DelayedRunner.Callback hold = new DelayedRunner.Callback() {
            @Override
            void invoke(Object data) { fired.add(data); }
        };
        runner.postDelayed(7.0, hold);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // With null data, this cancels the post that was made without data.
        runner.cancelMatching(hold, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(0, fired.size());

        runner.postDelayedWithData(7.0, "hold", hold);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6999));
        assertEquals(0, fired.size());
        // The last millisecond reaches 7000 ms, so the hold fires once, with its data.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(List.of("hold"), fired);
    }
}
