/*
 * Tracks the device's sensors and reports changes to SensorListener objects through the inherited
 * handler. Sensor status arrives as multi-part blobs per sensor id. A SensorStatusReceiver is
 * created on the first part for an id, writes the decoded result into the shared sensors map, and
 * then removes itself so the next status for that id starts afresh. A manager status showing
 * neither ANT nor BTLE discovery purges unpaired sensors, and all access to the maps and the
 * latest manager status goes through the SensorState lock.
 */
package app.elterel;

import android.annotation.SuppressLint;

import com.ralrevio.connector.packets.Packet;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import protocol.status.PairResult;
import app.bolt.SensorListener;
import protocol.status.SensorManagerStatus;
import protocol.status.SensorStatus;
import app.device.FeatureSupport;
import discovery.Discovery;
import app.feature.Telemetry;
import app.logging.TagLogger;
import app.sensor2.ControlPointHelper;
import app.util.Logger;

import blob.PacketAssembler;
import blob.BlobData;
import blob.SequencedPacket;

import sensor.packets.PairSensorPacket.PairSensorResponse;
import sensor.packets.SensorManagerStatusPacket.SensorManagerStatusResponse;
import sensor.packets.SensorStatusImpl;
import sensor.packets.SensorStatusPacket;
import sensor.packets.SensorStatusPacket.SensorStatusPart;
import sensor.packets.StartDiscoveryPacket.StartDiscoveryResponse;

@SuppressLint("UseSparseArrays")
public class SensorHelper extends ControlPointHelper {

    private static final TagLogger LOG = new TagLogger("BSensorHelper");

    /**
     * sensors holds the last known status per sensor id, receivers the assemblies still in
     * progress per id, and managerStatus the most recent manager status response.
     */
    private static class SensorState {
        final Map<Integer, SensorStatus> sensors = new HashMap<Integer, SensorStatus>();
        final Map<Integer, SensorStatusReceiver> receivers = new HashMap<Integer, SensorStatusReceiver>();
        SensorManagerStatus managerStatus = null;
    }

    private final Logger sensorManager = new Logger();

    private final SensorState sensorState = new SensorState();

    private final CopyOnWriteArraySet<SensorListener> listeners = new CopyOnWriteArraySet<SensorListener>();

    public SensorHelper(ControlPointHelper.ControlPointHost controlPointHost) {
        super(controlPointHost, 0xe023);
    }

    /**
     * One callback serves both outcomes: isPair selects onPaired, otherwise onForgotten, with the
     * same result object.
     */
    private void notifyPairForgetRsp(final int sensorId, final boolean isPair, final PairResult result) {
        LOG.verbose("notifyPairForgetRsp", sensorId, isPair);

        if (listeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (SensorListener listener : listeners) {
                    if (isPair) {
                        listener.onPaired(sensorId, result);
                    } else {
                        listener.onForgotten(sensorId, result);
                    }
                }
            }
        });
    }

    private void notifySensorManagerStatus(final SensorManagerStatus status) {
        LOG.verbose("notifySensorManagerStatus", status);

        if (listeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (SensorListener listener : listeners) {
                    listener.onSensorManagerStatus(status);
                }
            }
        });
    }

    private void notifySensorStatus(final SensorStatus status) {
        LOG.verbose("notifySensorStatus", status);

        if (listeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (SensorListener listener : listeners) {
                    listener.onSensorStatus(status);
                }
            }
        });
    }

    private void notifySensorStatusRemoved(final SensorStatus status) {
        LOG.verbose("notifySensorStatusRemoved", status);

        if (listeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (SensorListener listener : listeners) {
                    listener.onSensorStatusRemoved(status);
                }
            }
        });
    }

    private void notifyStartDiscoveryRsp(final Discovery discovery) {
        LOG.verbose("notifyStartDiscoveryRsp", discovery);

        if (listeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (SensorListener listener : listeners) {
                    listener.onStartDiscovery(discovery);
                }
            }
        });
    }

    private void notifyStopDiscoveryRsp() {
        LOG.verbose("notifyStopDiscoveryRsp");

        if (listeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (SensorListener listener : listeners) {
                    listener.onStopDiscovery();
                }
            }
        });
    }

    @Override
    protected void onConnected() {
        LOG.info("onDeviceConnected");
        super.onConnected();
        if (FeatureSupport.isFeatureEnabled(16)) {
            registerCapability(Telemetry.DataType.BoltSensor);
            // The request goes out with packet type 170, the same type the status parts arrive
            // under in processPacket.
            sendGetAllSensorStatus();
        } else {
            LOG.error("onDeviceConnected Feature DEVICE_ELEMNT not enabled");
        }
    }

    @Override
    protected void onStateChanging() {
        LOG.info("onDeviceNotConnected");
        super.onStateChanging();

        // Every known sensor is reported removed before the map is cleared, so listeners are left
        // with no sensors once the connection state changes.
        synchronized (sensorState) {
            for (SensorStatus status : sensorState.sensors.values()) {
                notifySensorStatusRemoved(status);
            }
            sensorState.sensors.clear();
        }
    }

    @SuppressLint("SwitchIntDef")
    @Override
    public void processPacket(Packet packet) {
        switch (packet.getType()) {
            case 168:
                StartDiscoveryResponse startDiscoveryRsp = (StartDiscoveryResponse) packet;
                notifyStartDiscoveryRsp(startDiscoveryRsp.getResult());
                break;
            case 169:
                notifyStopDiscoveryRsp();
                break;
            case 171:
                PairSensorResponse pairSensorRsp = (PairSensorResponse) packet;
                notifyPairForgetRsp(pairSensorRsp.getSensorId(), pairSensorRsp.isPaired(), pairSensorRsp.getResult());
                break;
            case 172:
                SensorManagerStatusResponse sensorManagerStatusRsp = (SensorManagerStatusResponse) packet;

                // Discovery counts as active when either radio reports it; unpaired sensors are
                // purged only when both are idle.
                boolean discovering = sensorManagerStatusRsp.isAntDiscovering() || sensorManagerStatusRsp.isBtleDiscovering();

                synchronized (sensorState) {
                    sensorState.managerStatus = sensorManagerStatusRsp; // keep latest response

                    if (!discovering) {
                        // Removal goes through the iterator so the map can shrink during the loop:
                        // with sensor 5 paired and sensor 9 unpaired, only 9 is reported removed
                        // and dropped.
                        for (Iterator<Map.Entry<Integer, SensorStatus>> it = sensorState.sensors.entrySet().iterator(); it.hasNext();) {
                            Map.Entry<Integer, SensorStatus> entry = it.next();
                            SensorStatus sensorStatus = entry.getValue();
                            if (!sensorStatus.isPaired()) {
                                LOG.info("processPacket purging unpaired", sensorStatus);
                                notifySensorStatusRemoved(sensorStatus);
                                it.remove();
                            }
                        }
                    }
                }

                // Listeners get the manager status after any purge notifications have been posted,
                // outside the lock.
                notifySensorManagerStatus(sensorManagerStatusRsp);
                break;
            case 170:
                SensorStatusPart part = (SensorStatusPart) packet;
                Integer sensorId0 = part.getId();

                // A part without an id cannot be matched to an assembly, so it is only logged.
                if (sensorId0 != null) {
                    synchronized (sensorState) {
                        SensorStatusReceiver receiver = sensorState.receivers.get(sensorId0);

                        // One receiver per sensor id, created on demand, lets parts for different
                        // sensors interleave without mixing.
                        if (receiver == null) {
                            receiver = new SensorStatusReceiver(sensorId0);
                            sensorState.receivers.put(sensorId0, receiver);
                        }

                        // Added under the state lock; if the assembler completes the blob inside
                        // this call, onBlob's synchronized block re-enters the same monitor, which
                        // Java allows.
                        receiver.addPacket(part);
                    }
                } else {
                    LOG.error("processPacket", part, "getBlobId returned null");
                }
                break;
        }
    }

    /**
     * Returns whether the write command succeeded, not whether any status arrived.
     */
    public boolean sendGetAllSensorStatus() {
        LOG.info("sendGetAllSensorStatus");
        return executeWriteBytesToHandle(SensorStatusPacket.createRequest(), 170).isCommandOk();
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    /**
     * Assembles the parts for one sensor id and, on success, decode failure or out-of-sequence
     * input alike, removes itself from the receivers map.
     */
    private class SensorStatusReceiver extends PacketAssembler {

        /**
         * Shadows the outer LOG with its own tag, which tag() also reports to the assembler.
         */
        private final TagLogger LOG = new TagLogger("BSensorHelper-SensorStatusReceiver");

        private final int sensorId;

        public SensorStatusReceiver(int sensorId) {
            this.sensorId = sensorId;
        }

        @Override
        protected String tag() {
            return LOG.getTag();
        }

        @Override
        protected void onBlob(BlobData blob) {
            SensorStatusImpl status = SensorStatusPacket.decodeStatus(blob);
            if (status != null) {

                // The map key is the id this receiver was created for.
                int sensorId1 = sensorId;

                synchronized (sensorState) {
                    // A sensor stays in the map while it is paired or available; one that is
                    // neither is removed and reported removed.
                    if (status.isPaired() || status.isAvailable()) {
                        sensorState.sensors.put(sensorId1, status);
                        notifySensorStatus(status);
                    } else {
                        sensorState.sensors.remove(sensorId1);
                        notifySensorStatusRemoved(status);
                    }
                }
            } else {
                LOG.error("onBlob decodeRsp FAILED");
            }
            // Called on both the decoded and the failed-decode path, so a bad blob does not leave
            // the receiver registered.
            release();
        }

        @Override
        protected void onDecodeFailed() {
            LOG.error("onBlobDecodeFailed");
            release();
        }

        @Override
        protected void onOutOfSequence(SequencedPacket packet, int blobId) {
            LOG.error("onOutOfSequence");
            release();
        }

        /**
         * Removes this receiver by its sensor id, so the next part for that id creates a fresh one
         * in processPacket.
         */
        void release() {
            synchronized (sensorState) {
                sensorState.receivers.remove(sensorId);
            }
        }

    }
}
