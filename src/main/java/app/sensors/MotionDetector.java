/*
 * Decides from a stream of speed, bearing and accuracy samples whether the device is moving, using
 * four states: STOPPED, STARTING, STARTED and STOPPING. addSample normalizes the bearing, lets the
 * current state react and possibly replace itself through setState, then reports whether the
 * resulting state counts as moving. Only STARTED does. The current state sits in a holder whose
 * lock serializes samples and transitions.
 */
package app.sensors;

import app.logging.TagLogger;

public class MotionDetector {
    private final double lowThreshold;
    private final double highThreshold;
    private final double stopThreshold;

    private static final TagLogger LOG = new TagLogger("GPSMotionDetectorSM");

    /**
     * GpsDevice passes the good-accuracy limit, the good-accuracy speed and the poor-accuracy
     * speed in that order.
     */
    public MotionDetector(double lowThreshold, double highThreshold, double stopThreshold) {
        setState(new StoppedState(), "init");
        this.lowThreshold = lowThreshold;
        this.highThreshold = highThreshold;
        this.stopThreshold = stopThreshold;
    }

    /**
     * Folds a bearing into the 0..360 range by whole turns. For example, -30 becomes 330 and 725
     * becomes 5. Exactly 360 is left as 360.
     */
    private static double normalizeBearing(double bearing) {
        while (bearing > 360) {
            bearing -= 360;
        }
        while (bearing < 0) {
            bearing += 360;
        }
        return bearing;
    }

    private static double angleDiff(double bearing1, double bearing2) {
        // Smallest angle between two bearings. For 350 and 10: 340 one way, 20 the other, result
        // 20.
        return Math.min(normalizeBearing(bearing1 - bearing2), normalizeBearing(bearing2 - bearing1));
    }

    /**
     * Accuracy below lowThreshold counts as good and uses highThreshold as the speed limit;
     * otherwise stopThreshold is used. Example with limits 5 m, 1.0 and 2.0: speed 1.5 at accuracy
     * 3 exceeds, at accuracy 8 it does not.
     */
    private boolean exceedsThreshold(double speed, double accuracy) {
        return accuracy < this.lowThreshold ? speed > this.highThreshold : speed > this.stopThreshold;
    }

    private boolean setState(MotionState newState, String reason) {
        synchronized (holder) {
            LOG.info("setState", holder.current, "to", newState, reason);
            holder.current = newState;
            LOG.withPrefix(newState.toString());
            return true;
        }
    }

    private abstract class MotionState {
        /**
         * Whole seconds at creation. Each transition builds a new state object, so elapsedSec
         * measures time since entering that state.
         */
        final long startNanos = System.nanoTime() / 1000000000;

        long elapsedSec() {
            return (System.nanoTime() / 1000000000) - startNanos;
        }

        abstract void onSample(double speed, double bearing, double accuracy);

        abstract boolean isMoving();

        @Override
        public abstract String toString();
    }

    /**
     * Returns isMoving of the state after any transition. The sample that completes STARTING
     * therefore already returns true.
     */
    public boolean addSample(double speed, double bearing, double accuracy) {
        synchronized (holder) {
            bearing = normalizeBearing(bearing);
            holder.current.onSample(speed, bearing, accuracy);
            return holder.current.isMoving();
        }
    }

    private class StoppedState extends MotionState {

        @Override
        void onSample(double speed, double bearing, double accuracy) {
            if (exceedsThreshold(speed, accuracy)) {
                setState(new StartingState(bearing), "moving");
            }
        }

        @Override
        boolean isMoving() {
            return false;
        }

        @Override
        public String toString() {
            return "STOPPED";
        }
    }

    /**
     * Needs 5 further above-threshold samples, each within 90 degrees of the bearing that started
     * this phase. The entering sample itself is not counted.
     */
    private class StartingState extends MotionState {
        int count = 0;
        final double refBearing;

        public StartingState(double refBearing) {
            this.refBearing = refBearing;
        }

        @Override
        void onSample(double speed, double bearing, double accuracy) {
            if (exceedsThreshold(speed, accuracy)) {
                double diff = MotionDetector.angleDiff(bearing, this.refBearing);
                if (diff > 90) {
                    LOG.verbose("add bearing NOK", refBearing, bearing, diff, count);
                    // A turn of more than 90 degrees starts the phase over, with the new bearing
                    // as reference and the count back at 0.
                    setState(new StartingState(bearing), "inconsistent bearing");
                } else {
                    count += 1;
                    if (count >= 5) {
                        LOG.verbose("add bearing OK", refBearing, bearing, diff, count, "DONE");
                        setState(new StartedState(), "consistent bearing");
                    } else {
                        LOG.verbose("add bearing OK", refBearing, bearing, diff, count);
                    }
                }
            } else {
                setState(new StoppedState(), "not moving");
            }
        }

        @Override
        boolean isMoving() {
            return false;
        }

        @Override
        public String toString() {
            return "STARTING";
        }
    }

    private class StartedState extends MotionState {

        @Override
        void onSample(double speed, double bearing, double accuracy) {
            // Here only highThreshold applies, whatever the accuracy. One sample at or below it
            // moves to STOPPING.
            boolean exceedsThreshold = speed > highThreshold;
            if (!exceedsThreshold) {
                setState(new StoppingState(), "not moving");
            }
        }

        @Override
        boolean isMoving() {
            return true;
        }

        @Override
        public String toString() {
            return "STARTED";
        }
    }

    private class StoppingState extends MotionState {

        @Override
        void onSample(double speed, double bearing, double accuracy) {
            if (exceedsThreshold(speed, accuracy)) {
                setState(new StartedState(), "moving");
            } else if (120 - elapsedSec() <= 0) {
                setState(new StoppedState(), "timeout");
            }
        }

        @Override
        boolean isMoving() {
            return false;
        }

        @Override
        public String toString() {
            return "STOPPING";
        }
    }

    /**
     * Gives the current state a fixed object to lock on while it is being replaced.
     */
    private class StateHolder {
        MotionState current = new StoppedState();
    }

    private final StateHolder holder = new StateHolder();
}
