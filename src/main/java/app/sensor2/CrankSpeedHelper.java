/*
 * Turns cadence readings from two packet kinds into cumulative crank-revolution samples.
 * processPacket takes the rpm from type 40 cadence packets, or the cadence of type 238 trainer
 * packets when it is present. updateCrankRevs then integrates that rpm over time under the lock on
 * state. Each update builds a fresh CrankRevsData, keeps it in state, and posts it to listeners
 * through the handler.
 */
package app.sensor2;

import com.ralrevio.connector.packets.Packet;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import packets.CadencePacket;
import app.feature.ScaledSampleSource;
import app.feature.Telemetry;
import app.logging.Logger;
import fec.packets.FecSpecificTrainerDataPacket;
import units.AngularSpeed;

public class CrankSpeedHelper extends CharacteristicHelper implements ScaledSampleSource {

    private final CrankSpeedHelper.CrankSpeedState state = new CrankSpeedHelper.CrankSpeedState();
    /**
     * A copy-on-write set lets posted runnables iterate safely while listeners are added or
     * removed.
     */
    private final Set<ScaledSampleListener> listeners = new CopyOnWriteArraySet<>();

    public CrankSpeedHelper(HostDevice host) {
        super(host);
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    /**
     * Nothing is posted when no listener is registered.
     */
    private void notifyCrankRevsData(final ScaledSample crankRevsData) {
        Logger.logTrace("CrankSpeedHelper","notifyCrankRevsData",crankRevsData);
        if (listeners.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ScaledSampleListener listener : listeners) {
                    listener.onSample(crankRevsData);
                }
            }
        });
    }

    @Override
    public void addListener2(ScaledSampleListener l) {
        listeners.add(l);
    }

    @Override
    public void removeListener2(ScaledSampleListener l) {
        listeners.remove(l);
    }

    private void updateCrankRevs(long timeMs, double crankRpm) {
        synchronized (state) {
            // The first reading creates the integrator, seeded with this rpm and time, and
            // registers the CrankRevs capability. Later readings only add samples to it.
            if (state.revsCalculator == null) {
                state.revsCalculator = new Integrator(Integrator.RateUnit.PER_MINUTE, crankRpm, timeMs);
                registerCapability(Telemetry.DataType.CrankRevs);
            } else {
                state.revsCalculator.addSample(crankRpm, timeMs);
            }
            AngularSpeed unit = AngularSpeed.fromRpmRaw(crankRpm);
            // The integrator's accumulated count is rounded to whole revolutions, and its elapsed
            // time becomes the sample's period.
            long crankRevs = Math.round(state.revsCalculator.getAccumEvents());
            long period = state.revsCalculator.getElapsedMs();

            // The narrowing cast keeps only the low 32 bits for devRevs, while the full long goes
            // in as revs.
            int devCrankRevs = (int) crankRevs;
            state.crankRevsData = new CrankRevsData(timeMs, devCrankRevs, unit, crankRevs, period);
            notifyCrankRevsData(state.crankRevsData);
        }
    }

    @Override
    public void processPacket(Packet packet) {
        int type = packet.getType();
        switch (type) {
            case 40:
                CadencePacket cadencePacket = ((CadencePacket) packet);
                updateCrankRevs(packet.getTimeMs(), cadencePacket.getRpm());
                break;
            case 238:
                FecSpecificTrainerDataPacket trainer = (FecSpecificTrainerDataPacket) packet;
                Integer cadence = trainer.getCadence();
                // A trainer packet without cadence is skipped, so it neither creates the
                // integrator nor adds a sample.
                if (cadence != null) {
                    updateCrankRevs(packet.getTimeMs(), cadence);
                }
                break;
        }
    }

    /**
     * Holds the mutable fields shared across updateCrankRevs calls; all access is synchronized on
     * this object.
     */
    private class CrankSpeedState {

        Integrator revsCalculator;

        ScaledSample crankRevsData;
    }
}
