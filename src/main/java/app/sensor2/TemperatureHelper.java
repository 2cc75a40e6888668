/*
 * Turns pressure packets of type 0x90 into temperature readings, publishing at most one every 5
 * seconds. Each published reading is stored, registers the TemperatureCapability and is posted to
 * listeners on the handler. Readings that arrive sooner are dropped.
 */
package app.sensor2;

import com.ralrevio.connector.packets.Packet;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import app.feature.Telemetry;
import app.feature.TimedRecord;
import app.feature.TimedTime;
import app.feature.TimedTimeListener;
import app.logging.Logger;
import units.Temperature;
import units.TimeInstant;
import pressure.PressurePacket;

public class TemperatureHelper extends CharacteristicHelper {

    /**
     * Package-private and copy-on-write, so code elsewhere in this package can add listeners while
     * a posted loop iterates a snapshot.
     */
    final Set<TimedTimeListener> listeners = new CopyOnWriteArraySet<>();
    private final TemperatureHolder temperatureState = new TemperatureHolder();

    public TemperatureHelper(HostDevice host) {
        super(host);
    }

    /**
     * Always logs, then skips posting when there are no listeners. Listeners run later on the
     * handler thread.
     */
    private void notifyTemperature(final TimedTime time) {
        Logger.verbose("TempHelper", "notifyTemperatureData", time);

        if (listeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (TimedTimeListener timedTimeListener : listeners) {
                    timedTimeListener.onTime(time);
                }
            }
        });
    }

    @Override
    public void processPacket(Packet packet) {
        // Only packets whose type is 0x90 are temperature packets; the cast below relies on this
        // check. A null temperature is dropped without recording.
        if (packet.getType() == 0x90) {
            Double temp = ((PressurePacket) packet).getTemperature();
            if (temp != null) {
                recordTemperature(temp, System.nanoTime());
            }
        }
    }

    /**
     * Compares current wall-clock milliseconds with the stored reading's time. With a previous
     * reading at 10000 ms, a call at 14999 ms gives a difference of 4999 and is dropped, while a
     * call at 15000 ms is published. timeNs is stored but plays no part in the throttle.
     */
    public void recordTemperature(double temperature, long timeNs) {
        TemperatureData data = null;
        synchronized (temperatureState) {
            final long systemTime = TimeInstant.currentMillis();

            // Only publish a new reading once the previous one is at least 5 seconds old
            if (null == temperatureState.data
                    || systemTime - temperatureState.data.getTimeMs() >= 5000L) {
                data = new TemperatureData(systemTime, Temperature.fromDegC(temperature), timeNs);
                temperatureState.data = data;
            }
        }
        // Registration and notification happen outside the lock, and only when a new record was
        // created.
        if (data != null) {
            registerCapability(Telemetry.DataType.TemperatureCapability);
            notifyTemperature(data);
        }
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    private static class TemperatureHolder {
        TimedTime data;
    }
    /**
     * toString shows only the temperature and leaves out timeNs.
     */
    private static class TemperatureData extends TimedRecord implements TimedTime {

        private final Temperature temperature;
        private final long timeNs;

        public TemperatureData(long ms, Temperature temperature, long timeNs) {
            super(ms);
            this.temperature = temperature;
            this.timeNs = timeNs;
        }

        @Override
        public String toString() {
            return "TemperatureCapabilityData [" + temperature + "]";
        }
    }
}
