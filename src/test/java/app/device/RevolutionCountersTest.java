/*
 * Checks that CodedTimeAccumulator adds time only for samples whose event time advances in step
 * with the clock, and that RolloverCounter rejects a rollover value that is not a bit mask.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RevolutionCountersTest {

    /** Repeated event times, long gaps and device times far from the clock add nothing. */
    @Test
    public void repeatsGapsAndGlitchesAreNotAccumulated() {
        CodedTimeAccumulator time = new CodedTimeAccumulator(63000, 1024, "crank");
        time.addSample(1024, 1000);
        assertFalse(time.addSample(1024, 2000));
        // The event time moves 1024 ticks while the clock jumps 78 s, so this sample is treated as
        // a gap and adds nothing.
        assertFalse(time.addSample(2048, 80000));
        assertEquals(0, time.getAccumulatedTime());
        // 40960 ticks in 1000 ms is far from the clock, so this sample is dropped.
        assertFalse(time.addSample(2048 + 40960, 81000));
        // This is the only step accepted: 1024 ticks over 1000 ms, which brings the total to 1000.
        assertTrue(time.addSample(2048 + 40960 + 1024, 82000));
        assertEquals(1000, time.getAccumulatedTime());

        try {
            new RolloverCounter(0, 0, 1000);
            throw new AssertionError("a rollover that is no bit mask was taken");
        } catch (IllegalArgumentException expected) {
        }
    }
}
