package average;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MovingAverageTest {

    /** Readings older than the window leave the average, but the last two always stay. */
    @Test
    public void oldReadingsLeaveTheWindow() {
        MovingAverage avg = new MovingAverage(3);
        // With no readings, the given default comes back.
        assertEquals(-1, avg.getAverage(-1), 0);
        avg.add(0, 2).add(1, 4).add(3, 9);
        assertEquals(5, avg.getAverage(-1), 1e-9);

        avg.add(5, 9);
        // At time 5, the reading at time 1 is more than 3 old and leaves, so (9 + 9) / 2 = 9.
        assertEquals(9, avg.getAverage(-1), 1e-9);

        avg.add(100, 1);
        // Only the last two stay: (9 + 1) / 2 = 5, over a span of 100 - 5.
        assertEquals(5, avg.getAverage(-1), 1e-9);
        assertEquals(95, avg.getTimeSpan());
    }
}
