package com.lanteza.meter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RateMeterTest {
    /**
     * The inverse rate is measure over time: climb over distance for the grade, steps over
     * seconds for the cadence; null until the window holds its threshold.
     */
    @Test
    public void inverseRateIsMeasurePerTime() {
        RateMeter grade = new RateMeter(50.0, 0, 30, "grade");
        // 30 m is below the 50 m threshold, so no rate yet.
        grade.add(30.0, 6.0);                 // 30 m on, 6 m up
        assertEquals(null, grade.getInverseRate());
        grade.add(30.0, 6.0);
        // 60 m reaches the threshold: 12 m up over 60 m on is 0.2.
        assertEquals(0.2, grade.getInverseRate(), 1e-9);
        grade.add(0.0, 100.0);                // no way made: ignored
        assertEquals(0.2, grade.getInverseRate(), 1e-9);
        RateMeter steps = new RateMeter(15.0, 0, 5, "steps");
        // 20 s passes the 15 s threshold: 60 steps over 20 s is 3.0.
        for (int i = 0; i < 20; i++) steps.add(1.0, 3.0);   // 3 steps a second
        assertEquals(3.0, steps.getInverseRate(), 1e-9);
    }
}
