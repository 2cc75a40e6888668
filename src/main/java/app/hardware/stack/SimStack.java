/*
 * Simulates discovery of nine fixed demo devices for the SIM transport. A RunnablePoller drives
 * discovery: while it runs, its task reports every simulated descriptor to the listener, and
 * addDiscoveredSensors lists the same nine descriptors only while the poller is running.
 * updateDiscovery starts the poller when SIM is requested and stops it otherwise, and the hardware
 * is always reported ready.
 */
package app.hardware.stack;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.Set;

import app.connection.HardwareState;
import app.connection.TransportType;
import discovery.Discovery;
import app.hardware.base.BluetoothStack;
import app.logging.TagLogger;
import app.simdevice.BlueScSimDevice;
import app.simdevice.Di2SimDevice;
import app.simdevice.FootpodSimDevice;
import app.simdevice.HeartRateSimDevice;
import app.simdevice.PioneerPowerSimDevice;
import app.simdevice.SimPowerCadenceDevice;
import app.simdevice.SimPowerDevice;
import app.simdevice.SimRflktDevice;
import app.simdevice.SimRpmCrankDevice;
import app.threading.RunnablePoller;
import sensor.ant.ConnectionParams;

public class SimStack extends BluetoothStack {

    @NonNull private static final TagLogger log = new TagLogger("SIMStack");

    /**
     * Each run of this task reports all nine descriptors again; nothing tracks which ones were
     * already sent.
     */
    @NonNull private final RunnablePoller discoverTask = RunnablePoller.create(1000, "SIMStack.Discover", new Runnable() {
        @Override
        public void run() {
            listener.onDiscovered(HeartRateSimDevice.DESCRIPTOR);
            listener.onDiscovered(SimRflktDevice.RFLKT_DESCRIPTOR);
            listener.onDiscovered(FootpodSimDevice.DESCRIPTOR);
            listener.onDiscovered(SimRpmCrankDevice.RPM_CRANK_DESCRIPTOR);
            listener.onDiscovered(BlueScSimDevice.DESCRIPTOR);
            listener.onDiscovered(SimPowerDevice.POWER_DESCRIPTOR);
            listener.onDiscovered(SimPowerCadenceDevice.POWER_CADENCE_DESCRIPTOR);
            listener.onDiscovered(Di2SimDevice.DESCRIPTOR);
            listener.onDiscovered(PioneerPowerSimDevice.DESCRIPTOR);
        }
    });

    public SimStack(@NonNull Context context, @NonNull StackListener listener) {
        super(context, listener);
    }

    private Discovery.ResultCode startSimDiscovery() {
        // Only a poller that is not running is started; a second request returns
        // DISCOVERY_ALREADY_IN_PROGRESS and leaves the running poller as it is.
        if (!discoverTask.isRunning()) {
            discoverTask.start();
            return Discovery.ResultCode.SUCCESS;
        }
        return Discovery.ResultCode.DISCOVERY_ALREADY_IN_PROGRESS;
    }

    private void stopSimDiscovery() {
        discoverTask.stopPolling();
    }

    @NonNull
    @Override
    protected TagLogger getLog() {
        return log;
    }

    @Override
    public void addDiscoveredSensors(@NonNull Set<ConnectionParams> discoveredSensors) {
        // Reads the poller's running state, so after stopSimDiscovery this adds nothing; the nine
        // entries match those the task reports.
        if (isDiscovering()) {
            discoveredSensors.add(HeartRateSimDevice.DESCRIPTOR);
            discoveredSensors.add(FootpodSimDevice.DESCRIPTOR);
            discoveredSensors.add(SimRpmCrankDevice.RPM_CRANK_DESCRIPTOR);
            discoveredSensors.add(BlueScSimDevice.DESCRIPTOR);
            discoveredSensors.add(SimPowerCadenceDevice.POWER_CADENCE_DESCRIPTOR);
            discoveredSensors.add(SimPowerDevice.POWER_DESCRIPTOR);
            discoveredSensors.add(SimRflktDevice.RFLKT_DESCRIPTOR);
            discoveredSensors.add(Di2SimDevice.DESCRIPTOR);
            discoveredSensors.add(PioneerPowerSimDevice.DESCRIPTOR);
        }
    }

    @NonNull
    @Override
    public HardwareState hardwareState() {
        // Always ready, since the simulated devices depend on no device hardware.
        return HardwareState.HARDWARE_READY;
    }

    @NonNull
    @Override
    public TransportType getType() {
        return TransportType.SIM;
    }

    @Override
    public void updateDiscovery(@NonNull Set<TransportType> discoveringForTransportTypes,
                                @NonNull Map<TransportType, Discovery.ResultCode> transportTypeStartResultMap) {

        // When SIM is not requested the poller is stopped and no map entry is written for SIM.
        if (discoveringForTransportTypes.contains(TransportType.SIM)) {
            transportTypeStartResultMap.put(TransportType.SIM, startSimDiscovery());
        } else {
            stopSimDiscovery();
        }
    }

    /**
     * True exactly while the discovery poller is running.
     */
    public boolean isDiscovering() {
        return discoverTask.isRunning();
    }
}
