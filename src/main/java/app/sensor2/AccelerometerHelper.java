/*
 * Turns accelerometer samples handed to recordAccelerometer into timed records, stores the latest
 * one and posts it to registered listeners on the helper's handler. Incoming packets are ignored,
 * so recordAccelerometer is the only way data enters. Each recorded sample also registers the
 * Accelerometer capability.
 */
package app.sensor2;

import com.ralrevio.connector.packets.Packet;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import app.feature.Telemetry;
import app.feature.TimedRecord;
import app.feature.TimedAcceleration;
import app.feature.TimedAccelerationListener;
import units.TimeInstant;

public class AccelerometerHelper extends CharacteristicHelper {

    /**
     * Package-private, so code elsewhere in this package adds to it. The copy-on-write set lets
     * the posted loop iterate a snapshot while listeners are added or removed.
     */
    final Set<TimedAccelerationListener> listeners = new CopyOnWriteArraySet<>();
    private final AccelerometerHolder accelerometerState = new AccelerometerHolder();

    public AccelerometerHelper(HostDevice host) {
        super(host);
    }

    /**
     * Returns before posting anything when nobody listens. Otherwise delivery happens later on the
     * handler thread, to whichever listeners are present when the Runnable runs.
     */
    private void notifyAccelerometer(final TimedAcceleration acceleration) {
        if (listeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (TimedAccelerationListener listener : listeners) {
                    listener.onAcceleration(acceleration);
                }
            }
        });
    }

    @Override
    public void processPacket(Packet packet) {
    }

    /**
     * The lock on accelerometerState serializes concurrent callers. Storing, notifying and
     * registering the capability happen in that order for each sample.
     */
    public void recordAccelerometer(float[] values, float[] wahooValues, long timeNs) {
        synchronized (accelerometerState) {
            accelerometerState.data = new AccelerometerData(TimeInstant.currentMillis(),
                    values, wahooValues, timeNs);

            notifyAccelerometer(accelerometerState.data);
            registerCapability(Telemetry.DataType.Accelerometer);
        }
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    private static class AccelerometerHolder {
        TimedAcceleration data;
    }

    private static class AccelerometerData extends TimedRecord implements TimedAcceleration {

        private final float[] firstValues;
        private final float[] secondValues;
        private final long timeNs;

        /**
         * Keeps the caller's arrays by reference without copying, so later writes to them show
         * through this record. toString prints only the first array and timeNs.
         */
        public AccelerometerData(long ms, float[] values, float[] wahooValues, long timeNs) {
            super(ms);
            this.firstValues = values;
            this.secondValues = wahooValues;
            this.timeNs = timeNs;
        }

        @Override
        public String toString() {
            return "AccelerometerData [" +
                    Arrays.toString(firstValues) +
                    ", timeNs=" +
                    timeNs +
                    "]";
        }
    }
}
