/*
 * Presents ANT as one transport of the app's hardware layer. The constructor sets the ANT
 * library's log level by debuggability, forwards discovery callbacks from an AntDiscoveryManager
 * to the stack listener, starts the channel-provider receiver and binds AntFacade. The receiver
 * turns channel-count broadcasts into HardwareState changes for the listener, and interrupts the
 * binder on a sudden drop to zero. hardwareState returns the last reported state, or asks
 * AntFacade until one exists; shutdown stops discovery and the receiver, then unbinds.
 */
package ant;

import android.content.Context;

import app.connection.HardwareState;
import app.connection.TransportType;
import app.logging.TagLogger;

import com.dsi.ant.plugins.utility.log.LogAnt;

import com.ralrevio.common.android.AndroidUtils;

import discovery.Discovery;

import sensor.ant.ConnectionParams;

import app.hardware.base.BluetoothStack;

import java.util.Map;
import java.util.Set;

public class AntStack extends BluetoothStack {

    private final static TagLogger log = new TagLogger("ANTStack");

    /**
     * Holds the last state reported to the listener, null before the first broadcast; the holder
     * object is also the lock for reading and writing it.
     */
    private static class StateRef {
        HardwareState state;
    }

    private final StateRef stateRef = new StateRef();

    private final AntDiscoveryManager channelDelegate;

    public AntStack(Context context, StackListener listener) {
        super(context, listener);
        // Setting the log level may throw; a failure is only logged so that construction
        // continues.
        try {
            if (AndroidUtils.isDebuggable(context)) {
                LogAnt.setDebugLevel(LogAnt.DebugLevel.VERBOSE, context);
            } else {
                LogAnt.setDebugLevel(LogAnt.DebugLevel.NONE, context);
            }
        } catch (Exception e) {
            log.warn("ANTStack Exception calling setDebugLevel", e);
        }
        channelDelegate = new AntDiscoveryManager(context) {

            @Override
            protected void onDiscovered(ConnectionParams connParams) {
                listener.onDiscovered(connParams);
            }

            @Override
            protected void onLost(ConnectionParams connParams) {
                listener.onLost(connParams);
            }

            @Override
            protected void onRssiChanged(ConnectionParams connParams, int rssi) {
                listener.onRssiChanged(connParams, rssi);
            }

        };
        // stateListener is already initialised here as a field, and it starts before binding so
        // the receiver is registered before any channel-count broadcast can follow.
        stateListener.start(context);
        AntFacade.bind(context);
    }

    private final ChannelProviderReceiver stateListener = new ChannelProviderReceiver() {

        int previousChannels = 0;

        @Override
        protected void onChannelProviderStateChanged(boolean adapterFound, int numChannelsAvailable) {
            log.info("<< ANT onStateChange newChannelsAvailable=" + adapterFound, "numChannelsAvailable=" + numChannelsAvailable);

            final HardwareState newHardwareState;
            // Any positive count means ready; zero falls back to the platform and adapter check,
            // which can still yield any of the three states.
            if (numChannelsAvailable > 0) {
                newHardwareState = HardwareState.HARDWARE_READY;
            } else {
                newHardwareState = AntFacade.getHardwareState(AntStack.this.context);
            }

            synchronized (stateRef) {
                // The listener hears only changes; a repeated state is dropped.
                if (stateRef.state == null || stateRef.state != newHardwareState) {
                    stateRef.state = newHardwareState;
                    AntStack.this.listener.onHardwareStateChanged(AntStack.this, newHardwareState);
                }
            }
            // Example: a drop from 2 or more channels to 0 interrupts the binder, which sends it
            // unbound; a drop from 1 to 0 does not.
            final boolean suspiciousLoss = (previousChannels >= 2 && numChannelsAvailable == 0);
            if (suspiciousLoss) {
                log.error("onStateChange suspicious channel loss", previousChannels, "to", numChannelsAvailable);
                AntFacade.interrupt();
            }
            previousChannels = numChannelsAvailable;
        }
    };

    @Override
    protected TagLogger getLog() {
        return log;
    }

    @Override
    public void addDiscoveredSensors(Set<ConnectionParams> out) {
        channelDelegate.collectDevices(out);
    }

    @Override
    public HardwareState hardwareState() {
        synchronized (stateRef) {
            HardwareState state = stateRef.state;
            // Until a broadcast arrives, the state is computed on each call and not stored.
            if (state == null) {
                return AntFacade.getHardwareState(context);
            } else {
                return state;
            }
        }
    }

    @Override
    public TransportType getType() {
        return TransportType.ANT;
    }

    @Override
    public void updateDiscovery(Set<TransportType> ignoreDeviceTypes, Map<TransportType, Discovery.ResultCode> out) {
        channelDelegate.refreshDiscoveryState(hardwareState(), ignoreDeviceTypes, out);
    }

    @Override
    public void shutdown() {
        log.info("shutdown");
        super.shutdown();
        channelDelegate.shutdown();
        stateListener.stop();
        AntFacade.unbind();
    }

}
