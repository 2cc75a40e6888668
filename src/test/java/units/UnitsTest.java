package units;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UnitsTest {

    /** Wheel speed is rpm times circumference; crank power is torque times 2 pi times revs per second. */
    @Test
    public void speedAndPowerFromRevolutions() {
        // 60 rpm is one revolution per second, so speed equals the 2.105 m circumference; times
        // 3.6 gives 7.578 km/h.
        Speed speed = Speed.fromAngularAndWheel(AngularSpeed.fromRpm(60), CircleRadius.fromCircumferenceMeters(2.105));
        assertEquals(2.105, speed.getMps(), 1e-9);
        assertEquals(7.578, speed.toKmh(), 1e-9);
        assertEquals(10, Speed.kmhToMps(36), 1e-9);

        // 1.5 revolutions per second is 3π rad/s; times torque 10 this gives 30π.
        assertEquals(20 * Math.PI * 1.5, Power.powerFromTorqueAndSpeed(10, 1.5), 1e-9);
        assertEquals(Math.PI, AngularSpeed.fromRpm(30).toRadiansPerSecond(), 1e-9);
    }
}
