/*
 * Drives one ANT+ sensor connection as a state machine that moves from Ready, through optional
 * discovery and an access request, to Connected, and falls back to Recovering or Disconnected.
 * Each event goes through postEvent, which hands it to the current state under the stateHolder
 * lock: poller ticks, plugin access results, device-state changes, discovery hits, packets and
 * interrupts. Several callbacks first hop onto the device's own handler thread. setState sends
 * state_exit to the old state, swaps in the new one, sets the wake lock and notifies listeners
 * only when the public ConnectionState changes. Subclasses supply requestAccess and handleData,
 * and they report outcomes through onRequestAccessResult.
 */
package ant.sensors;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.connection.ConnectionState;
import app.connection.TransportType;
import app.device.PartialWakeLock;
import app.feature.Telemetry;
import app.logging.Logger;
import app.sensor2.BatteryHelper;
import app.sensor2.DeviceInfoHelper;
import app.sensor2.FirmwareVersionHelper;
import app.sensor2.SensorHelper;
import app.threading.HandlerThreadPoster;
import app.threading.Poller;
import app.battery.BatteryStatusUpdate;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;
import devices.DeviceBase;
import discovery.DiscoveryCallback;
import sensor.ant.AntConnectionParams;
import sensor.ant.AntSensorType;
import sensor.ant.ConnectionParams;
import sensor.ant.ProductType;
import units.TimePeriod;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class AntDevice extends DeviceBase {

    /**
     * One Decoder per thread, created lazily on the first get, so decoding on different threads
     * never shares a Decoder instance.
     */
    protected static final ThreadLocal<Decoder> decoderLocal = new ThreadLocal<Decoder>() {
        @Override
        protected Decoder initialValue() {
            return new Decoder(new byte[0]);
        }
    };

    /**
     * Events understood by every State. state_exit is sent by setState to the outgoing state, poll
     * carries the elapsed seconds as args[0], and request_result_ok carries the granted
     * AntPluginPcc as args[0].
     */
    private enum AntEvent {poll, request_result_ok, request_result_failed, disconnect, pcc_closed_dead, pcc_searching_tracking, packet_processed, discovered, state_exit, connect, interrupt}

    /**
     * When true, checkRequest requests access at once only for a recently seen device and
     * otherwise runs discovery first.
     */
    private final boolean preDiscover;

    /**
     * Both reporters forward plugin updates into onPacket2. ConnectedState registers them with the
     * PCC it is constructed with.
     */
    private final BatteryReporter pccLink;
    private final DeviceInfoReporter packetSender;

    /**
     * Dedicated thread on which access results, device-state changes, PCC releases, and the
     * connect and disconnect requests are handled; the poller is given its looper too.
     */
    protected final HandlerThreadPoster handlerThread;

    /**
     * Ticks every 1000 ms and feeds onPoll with the poller's elapsed seconds, which the states use
     * for their timeouts and periodic logging.
     */
    private final Poller pollTimer;

    /**
     * Held only while the current state's holdsWakeLock is true, which covers Discovering,
     * Requesting, Connected and Recovering, but not Ready or Disconnected.
     */
    private final PartialWakeLock pollLock;

    /**
     * Its monitor guards both the current state and the interrupt map, so every event, transition
     * and interrupt change runs under it.
     */
    private final StateHolder stateHolder = new StateHolder();

    protected AntDevice(Context context, AntConnectionParams config, DeviceListener listener, boolean preDiscover) {
        super(context, config, listener);
        this.preDiscover = preDiscover;

        // Battery and device info updates from the PCC are forwarded as packets
        final AntSensorType sensorType = config.getSensorType2();
        this.pccLink = new BatteryReporter(sensorType) {
            @Override
            protected String getLogTag() {
                return getName();
            }
            @Override
            protected void onBatteryUpdate(BatteryStatusUpdate update) { AntDevice.this.onPacket2(update); }
        };
        this.packetSender = new DeviceInfoReporter(sensorType) {
            @Override
            protected String getLogTag() {
                return getName();
            }
            @Override
            protected void publish(Packet packet) { AntDevice.this.onPacket2(packet); }
        };

        // Each device gets its own thread named by its device number, started here before its
        // looper is read for the poller.
        String threadName = "ANTDevice-" + config.getDeviceNumber();
        handlerThread = new HandlerThreadPoster(threadName);
        handlerThread.start();
        final Looper threadLooper = handlerThread.getLooper();
        pollTimer = new Poller(1 * 1000, threadLooper,"ANTDevice") {
            @Override
            protected void onPoll() {
                AntDevice.this.onPoll(pollTimer.getElapsedSeconds());
            }
        };

        this.pollLock = new PartialWakeLock(threadName);
    }

    /**
     * Must start the plugin access request and later deliver the outcome through
     * onRequestAccessResult. It is called just before the machine enters RequestingState.
     */
    protected abstract void requestAccess(final Context context);

    /**
     * Example with preDiscover: a getLastSeen value of 45,000 is within 60,000, so access is
     * requested at once. A value of 90,000 starts discovery instead, and if the channel cannot be
     * opened the device goes to RecoveringState to retry on later polls. Without preDiscover,
     * access is always requested directly. setState always returns true, so every path returns
     * true.
     */
    private boolean checkRequest() {

        final long msSinceInRoom = getInfo().getLastSeen();
        Logger.verbose(getName(),"checkRequest preDiscover=" + this.preDiscover,"msSinceInRoom=" + msSinceInRoom);

        // With pre-discovery, access is requested directly only if the device was seen within the last minute
        if (preDiscover) {
            if (msSinceInRoom <= 60*1000) {
                Logger.debug(getName(),">> PCC requestAccess");
                requestAccess(getContext2());
                // Calling requestAccess before the transition is harmless. This runs inside a
                // state handler holding the stateHolder lock, and the posted result event needs
                // that lock, so it is handled only after RequestingState is current.
                setState(new RequestingState());
                return true;
            }

            if (startDiscovery()) {
                Logger.debug(getName(),"checkRequest startDiscovery OK");
                return setState(new DiscoveringState());
            }

            Logger.error(getName(),"checkRequest startDiscovery FAILED");
            return setState(new RecoveringState());
        } else {
            Logger.debug(getName(),">> PCC requestAccess");
            requestAccess(getContext2());
            setState(new RequestingState());
            return true;
        }
    }

    private static String describePcc(AntPluginPcc pcc) {
        return pcc != null ? pcc.toString() : "null";
    }

    /**
     * Dispatches synchronously to whatever state is current. The monitor is reentrant, so handlers
     * may call setState, which posts state_exit, from inside. The handler's boolean result is
     * discarded.
     */
    private void postEvent(final AntEvent event, final Object... args) {
        synchronized (stateHolder) {
            stateHolder.state.handleEvent(event, args);
        }
    }

    /**
     * Connection is allowed only when no interrupt is outstanding, and expired ones are purged
     * first. Example: an interrupt registered at time 1,000,000 with a 30,000 ms duration expires
     * at 1,030,000 and is removed by the first check at or after that time. One registered with a
     * null duration is never removed here.
     */
    private boolean isConnectionAllowed() {
        final long now = TimePeriod.nowMillis();
        synchronized (stateHolder) {
            final Iterator<Map.Entry<Object, Long>> iterator = stateHolder.interrupts.entrySet().iterator();
            while (iterator.hasNext()) {
                final Map.Entry<Object, Long> entry = iterator.next();
                if (now >= entry.getValue()) {
                    Logger.trace(getName(), "isConnectionAllowed auto-releasing", entry.getKey());
                    iterator.remove();
                }
            }
            return stateHolder.interrupts.isEmpty();
        }
    }

    /**
     * The plugin release runs later on the handler thread, so callers holding the stateHolder lock
     * don't wait on it. The time the plugin call took is logged.
     */
    private void releaseAccess(final AntPluginPcc pcc) {
        final String pccDescription = describePcc(pcc);

        Logger.verbose(getName(), ">> Thread releaseAccess in releaseAccess", pccDescription);
        handlerThread.post(new Runnable() { public void run() {
            Logger.verbose(getName(), "<< Thread releaseAccess in releaseAccess", pccDescription);

            Logger.verbose(getName(),">> PCC releaseAccess", pccDescription);
            long t = TimePeriod.nowMillis();
            pcc.releaseAccess();
            Logger.timing(getName(), "releaseAccess took", TimePeriod.nowMillis() - t, "ms");
        }});
    }

    /**
     * Sends state_exit to the outgoing state before replacing it, which lets Discovering stop its
     * discovery. Listeners hear only real ConnectionState changes. Discovering to Requesting is
     * CONNECTING both times and stays silent. Entering ConnectedState also reports CONNECTING
     * until refreshTrackingStates sees every PCC tracking.
     */
    private boolean setState(final State state) {
        synchronized (stateHolder) {
            postEvent(AntEvent.state_exit);

            final ConnectionState oldConnectionState = stateHolder.state.state();
            final ConnectionState newConnectionState = state.state();

            Logger.change(getName(),"setState", stateHolder.state, "to", state);

            stateHolder.state = state;
            if (state.needsPolling()) {
                pollTimer.stop();
            } else {
                pollTimer.stopPolling();
            }
            final Context context = getContext2();
            pollLock.setHeld(context, state.holdsWakeLock());

            if (oldConnectionState != newConnectionState) {
                notifyStateChanged(newConnectionState);
            }
            return true;
        }
    }

    /**
     * Opens a discovery channel for the device's transport with discoveryListener as the callback,
     * and returns whether that channel reported OK. DiscoveringState calls it again every 10
     * seconds.
     */
    private boolean startDiscovery() {
        final DeviceListener listener = getListener();
        final TransportType transport = getInfo().getNetworkType();

        Logger.verbose(getName(), ">> DISCOVERER startDiscovery", transport);
        return listener.openChannel(discoveryListener, transport).callbackFor(transport).isOk();
    }

    /**
     * After the base class handles the packet, packet_processed lets ConnectedState reset its
     * 60-second packet timeout. The other states treat it as unexpected.
     */
    @Override
    protected void onPacket2(final Packet packet) {
        super.onPacket2(packet);
        postEvent(AntEvent.packet_processed);
    }

    public AntConnectionParams getAntConfig() {
        return (AntConnectionParams) getInfo();
    }

    public final int getDeviceNumber() {
        return getAntConfig().getDeviceNumber();
    }

    /**
     * Same ByteWriter that the helpers registered in stop() write through.
     */
    @Override
    protected SensorHelper.ByteWriter getFallbackHelper() {
        return searchCallbacks;
    }

    /**
     * Once the handler thread has stopped, its handler is null. A new Handler for the calling
     * thread is returned instead, so late posts such as discovery results still have a target.
     */
    protected Handler getHandler() {
        final Handler handler = handlerThread.getHandler();
        if (handler == null) {
            Logger.error(getName(),"getHandler called while thread stopped");
            return new Handler();
        }
        return handler;
    }

    /**
     * Each tick goes straight to the current state. At multiples of 20 seconds, the clients still
     * holding interrupts are also logged.
     */
    protected void onPoll(final long seconds) {
        postEvent(AntEvent.poll, seconds);

        if ((seconds % 20) == 0) {
            synchronized (stateHolder) {
                for (Map.Entry<Object, Long> entry : stateHolder.interrupts.entrySet()) {
                    Logger.trace(getName(), "onPoll interruptClient", entry.getKey());
                }
            }
        }
    }

    protected final void onRequestAccessResult(final AntPluginPcc pcc, final RequestAccessResult result, final DeviceState initialDeviceState) {

        // A SUCCESS with a null PCC counts as a failure. Either way the outcome is posted to the
        // handler thread, becoming request_result_ok carrying the PCC or request_result_failed.
        final boolean success = pcc != null && result == RequestAccessResult.SUCCESS;

        Logger.conditional(getName(), success, ">> Thread post in onRequestAccessResult", pcc, result, initialDeviceState);
        handlerThread.post(new Runnable() { public void run() {
            if(success) {
                Logger.info(getName(), "<< Thread run in onRequestAccessResult OK");
                AntDevice.this.postEvent(AntEvent.request_result_ok, pcc);
            } else {
                Logger.error(getName(), "<< Thread run in onRequestAccessResult FAILED");
                AntDevice.this.postEvent(AntEvent.request_result_failed);
            }
        }});
    }

    /**
     * Blocks connecting until the auto-release time passes, and a null duration stores
     * Long.MAX_VALUE. Registering the same client again overwrites its time. The block only takes
     * effect when a state next calls isConnectionAllowed, for example on a poll; logMessage is
     * what drops a live connection at once.
     */
    public void registerInterrupt(final Object client, final Long autoReleaseDuration) {
        Logger.event(getName(), "registerInterrupt", client, "autoReleaseDurationMs=" + autoReleaseDuration);

        final long autoReleaseTimestamp = autoReleaseDuration != null ? TimePeriod.nowMillis() + autoReleaseDuration : Long.MAX_VALUE;
        synchronized (stateHolder) {
            stateHolder.interrupts.put(client, autoReleaseTimestamp);
        }
    }

    //
    // DeviceBase
    //

    @Override
    public void logMessage(final String message) {
        // Posts interrupt. ConnectedState then releases its PCCs and moves to RecoveringState, and
        // every other state accepts it without changing.
        Logger.info(getName(), "interrupt");
        postEvent(AntEvent.interrupt);
    }

    @Override
    public void start() {
        // Disconnect is handled on the handler thread, and the thread is stopped 3000 ms later.
        // Release tasks queued while handling the disconnect sit ahead of that delayed stop.
        Logger.debug(getName(), ">> Thread handleEvent in disconnect");
        handlerThread.post(new Runnable() { public void run() {
            Logger.debug(getName(), "<< Thread handleEvent in disconnect");
            postEvent(AntEvent.disconnect);

            Logger.debug(getName(), ">> Thread stop thread in disconnect - 3s delay");
            handlerThread.postDelayed(new Runnable() { public void run() {
                Logger.debug(getName(), "<< Thread stop thread in disconnect");
                handlerThread.stop();
            }}, 3000);
        }});
    }

    @Override
    public ConnectionState getState() {
        // For ConnectedState the answer depends on the tracking flags of its PCCs, which are read
        // under the inner pccStates lock.
        synchronized (stateHolder) {
            return stateHolder.state.state();
        }
    }

    @Override
    public void stop() {
        // Registers the device info, battery and firmware helpers, each writing through
        // searchCallbacks. It then posts connect, which takes ReadyState into checkRequest, or
        // into RecoveringState while interrupted.
        Logger.debug(getName(), "init");
        final Context context = getContext2();

        final AntConnectionParams config = getAntConfig();
        registerHelper(new DeviceInfoHelper(context, config.getKey(), this.searchCallbacks));
        registerHelper(new BatteryHelper(this.searchCallbacks));
        registerHelper(new FirmwareVersionHelper(context, this.searchCallbacks));

        Logger.debug(getName(), ">> Thread handleEvent in init");
        handlerThread.post(new Runnable() { public void run() {
            Logger.debug(getName(), "<< Thread handleEvent in init");

            AntDevice.this.postEvent(AntEvent.connect);
        }});
    }

    //
    // Helpers
    //

    private final SensorHelper.ByteWriter searchCallbacks = new SensorHelper.ByteWriter() {
        // Bridge from the helpers back to this device. isConnected is true only for CONNECTED, so
        // a ConnectedState whose PCCs are still searching reports false.
        @Override
        public boolean isConnected() {
            return getState() == ConnectionState.CONNECTED;
        }

        @Override
        public Telemetry findMatch(Telemetry.DataType dataType) {
            return AntDevice.this.findMatch(dataType);
        }

        @Override
        public ProductType getConnectionState() {
            return AntDevice.this.getConnectionState();
        }

        @Override
        public void notifyCapability(Telemetry.DataType dataType) {
            getListener().onResult(AntDevice.this, dataType);
        }

        // Helper writes go to the subclass's handleData together with their tag.
        @Override
        public boolean write(Object tag, byte[] data) {
            return AntDevice.this.handleData(tag, data);
        }
    };

    /**
     * Sends helper-built bytes to the sensor. The result is returned to the helper as the outcome
     * of its write.
     */
    protected abstract boolean handleData(Object tag, byte[] data);

    //
    // IDeviceStateChangeReceiver
    //

    protected final AntPluginPcc.IDeviceStateChangeReceiver deviceStateReceiver = new AntPluginPcc.IDeviceStateChangeReceiver() {

        // PCC device-state callbacks are moved to the handler thread and reduced to two events.
        // States other than SEARCHING, TRACKING, DEAD and CLOSED post nothing.
        @Override
        public void onDeviceStateChange(final DeviceState deviceState) {
            // A null state is logged and dropped without posting anything.
            if (deviceState == null) {
                Logger.error(getName(), "<< PCC onDeviceStateChange deviceState null");
                return;
            }

            Logger.verbose(getName(), "<< PCC onDeviceStateChange", deviceState);
            Logger.verbose(getName(), ">> Thread handleEvent in onDeviceStateChange", deviceState);

            handlerThread.post(new Runnable() {
                @Override
                public void run() {
                    Logger.verbose(getName(), "<< Thread handleEvent in onDeviceStateChange", deviceState);

                    switch (deviceState) {
                        case SEARCHING:
                        case TRACKING:
                            postEvent(AntEvent.pcc_searching_tracking);
                            break;
                        case DEAD:
                        case CLOSED:
                            postEvent(AntEvent.pcc_closed_dead);
                            break;
                    }
                }
            });
        }

    };

    //
    // RSSI
    //

    private final PccRssiListener pollListener = new PccRssiListener() {
        @Override
        protected String getLogTag() {
            return getName();
        }
        @Override
        protected void onRssiUpdate(int rssi) {
            getInfo().updateRssi(rssi);
        }
    };

    //
    // Discovery
    //

    private final DiscoveryCallback discoveryListener = new DiscoveryCallback() {

        // Found and updated reports both count as a discovery hit, while loss reports are ignored.
        @Override
        public void onDeviceFound(ConnectionParams connectionParams, int rssi) {
            handleDiscoveryResult(connectionParams);
        }

        @Override
        public void onDeviceUpdated(ConnectionParams connectionParams) {
            handleDiscoveryResult(connectionParams);
        }

        @Override
        public void onDeviceLost(ConnectionParams connectionParams) {
        }

        // Only an ANT result whose device number equals this device's posts discovered. Other ANT
        // devices are dropped silently, and non-ANT results are logged. Outside DiscoveringState
        // the event is ignored or logged as unexpected.
        private void handleDiscoveryResult(final ConnectionParams connectionParams) {
            if (connectionParams instanceof AntConnectionParams) {
                final AntConnectionParams foundConfig = (AntConnectionParams)connectionParams;
                final AntConnectionParams config = (AntConnectionParams) getInfo();
                if (foundConfig.getDeviceNumber() == config.getDeviceNumber()) {
                    Logger.trace(getName(), ">> Thread post in handleDiscoveryResult", connectionParams);
                    getHandler().post(new Runnable() {
                        public void run() {
                            Logger.info(getName(), "<< Thread run in handleDiscoveryResult");
                            postEvent(AntEvent.discovered);
                        }
                    });
                }
            } else {
                Logger.warning(getName(), "handleDiscoveryResult unexpected class", connectionParams);
            }
        }

        @Override
        public String toString() {
            return getInfo().toString();
        }
    };

    //
    // StateHolder
    //

    private class StateHolder {
        /**
         * Every device starts in ReadyState with no interrupts.
         */
        State state = new ReadyState();
        Map<Object, Long> interrupts = new HashMap<Object, Long>(); // Auto-release timestamp per interrupting client
    }

    //
    // State
    //

    private abstract class State {

        /**
         * The public ConnectionState this state reports to getState and listeners.
         */
        abstract ConnectionState state();

        /**
         * Called under the stateHolder lock. True marks the event as expected or deliberately
         * ignored, and false marks it as unexpected.
         */
        abstract boolean handleEvent(final AntEvent event, final Object... args);

        /**
         * For events that can legitimately arrive late in this state; it counts them as handled.
         */
        boolean ignoreEvent(final AntEvent event) {
            Logger.change(getName(), "handleEvent ignore", event, "in", toString());
            return true;
        }

        boolean unexpectedEvent(final AntEvent event) {
            Logger.logWarningEvent(getName(), "handleEvent unexpected", event, "in", toString());
            return false;
        }

        @Override
        public abstract String toString();

        /**
         * setState consults this when choosing which poller call to make. It is false only in
         * Ready and Disconnected.
         */
        abstract boolean needsPolling();

        abstract boolean holdsWakeLock();

    }

    /**
     * Initial state, reporting DISCONNECTED, with no polling and no wake lock. It leaves only on
     * connect.
     */
    private class ReadyState extends State {

        @Override
        ConnectionState state() {
            return ConnectionState.DISCONNECTED;
        }

        @Override
        boolean handleEvent(final AntEvent event, final Object ... args) {

            switch (event) {

                case connect:
                    Logger.verbose(getName(), "handleEvent", event);
                    // Pending interrupts send the device to RecoveringState, whose polls retry
                    // once they are released.
                    if (isConnectionAllowed()) {
                        return checkRequest();
                    } else {
                        return setState(new RecoveringState());
                    }

                case state_exit:
                case interrupt:
                    return true;

                case packet_processed:
                case pcc_closed_dead:
                case pcc_searching_tracking:
                case disconnect:
                case poll:
                case request_result_failed:
                case discovered:
                    return unexpectedEvent(event);

                case request_result_ok:
                    // No PCC is expected before any request, so one delivered here is released
                    // rather than kept.
                    final AntPluginPcc pcc = (AntPluginPcc)args[0];
                    Logger.logUnexpected(getName(), "handleEvent", event, "unexpected", describePcc(pcc));
                    releaseAccess(pcc);
                    return false;

                default:
                    Logger.logAssert(event);
                    return false;
            }
        }

        @Override
        boolean holdsWakeLock() {
            return false;
        }

        @Override
        boolean needsPolling() {
            return false;
        }

        @Override
        public String toString() {
            return "Ready";
        }
    }

    /**
     * Waits for discovery to report this device number, reporting CONNECTING while polling and
     * holding the wake lock.
     */
    private class DiscoveringState extends State {

        @Override
        ConnectionState state() {
            return ConnectionState.CONNECTING;
        }

        @Override
        boolean handleEvent(final AntEvent event, final Object ... args) {
            switch (event) {
                case disconnect:
                    Logger.verbose(getName(), "handleEvent", event);
                    return setState(new DisconnectedState());

                // Runs whenever setState leaves this state, including the move to Requesting after
                // a hit. onSample is handed the discovery callback, which is logged as stopping
                // discovery.
                case state_exit:
                    Logger.event(getName(), "handleEvent", event, "stop discovery");
                    getListener().onSample(discoveryListener);
                    return true;

                case discovered:
                    Logger.verbose(getName(), "handleEvent", event);
                    Logger.debug(getName(),">> PCC requestAccess");
                    requestAccess(getContext2());
                    setState(new RequestingState());
                    return true;

                case interrupt:
                    return true;

                case poll:
                    // Example: at 0, 10, 20 seconds and so on, discovery is restarted, and a
                    // failed restart goes to RecoveringState. Any tick with an interrupt pending
                    // also goes to RecoveringState, whatever the seconds.
                    final long seconds = (long)args[0];
                    if (isConnectionAllowed()) {
                        if ((seconds % 10) == 0) {
                            Logger.trace(getName(), "handleEvent still", this);
                            if (!startDiscovery()) {
                                Logger.caution(getName(), "handleEvent", event, "restartDiscovery FAILED");
                                return setState(new RecoveringState());
                            }
                        }
                    } else {
                        setState(new RecoveringState());
                    }
                    return true;

                case connect:
                case request_result_ok:
                case packet_processed:
                case pcc_closed_dead:
                case pcc_searching_tracking:
                case request_result_failed:
                    return unexpectedEvent(event);

                default:
                    Logger.logAssert(event);
                    return false;
            }
        }

        @Override
        boolean holdsWakeLock() {
            return true;
        }

        @Override
        boolean needsPolling() {
            return true;
        }

        @Override
        public String toString() {
            return "Discovering";
        }
    }

    /**
     * Waits for the outcome reported through onRequestAccessResult, reporting CONNECTING.
     */
    private class RequestingState extends State {

        @Override
        ConnectionState state() {
            return ConnectionState.CONNECTING;
        }

        @Override
        boolean handleEvent(final AntEvent event, final Object ... args) {
            switch (event) {
                case disconnect:
                    Logger.verbose(getName(), "handleEvent", event);
                    setState(new DisconnectedState());
                    return true;

                case state_exit:
                case interrupt:
                    return true;

                case request_result_ok:
                    final AntPluginPcc pcc = (AntPluginPcc)args[0];
                    Logger.event(getName(), "handleEvent", event, describePcc(pcc));
                    return setState(new ConnectedState(pcc));

                case request_result_failed:
                    Logger.warning(getName(), "handleEvent", event);
                    return setState(new RecoveringState());

                // Discovery hits may still arrive after the request was made, so they are ignored
                // here.
                case discovered:
                    ignoreEvent(event);
                    return true;

                case poll:
                    final long seconds = (long)args[0];
                    // Times out after 60 elapsed seconds, so a tick reporting 61 sends the device
                    // to RecoveringState. Until then, progress is logged every 5 seconds.
                    if (seconds > 60) {
                        Logger.caution(getName(), "handleEvent", event, "timeout");
                        setState(new RecoveringState());
                    } else if ((seconds % 5) == 0) {
                        Logger.change(getName(), "handleEvent", event, "still", toString());
                    }
                    return true;

                case connect:
                case packet_processed:
                case pcc_closed_dead:
                case pcc_searching_tracking:
                    return unexpectedEvent(event);

                default:
                    Logger.logAssert(event);
                    return false;
            }
        }

        @Override
        boolean holdsWakeLock() {
            return true;
        }

        @Override
        boolean needsPolling() {
            return true;
        }

        @Override
        public String toString() {
            return "Requesting";
        }
    }

    private static class PccEntry {

        final AntPluginPcc pcc;

        /**
         * Starts false, so a fresh entry counts as CONNECTING until refreshTrackingStates reads
         * TRACKING for its PCC.
         */
        boolean tracking = false;

        PccEntry(AntPluginPcc pcc) {
            this.pcc = pcc;
        }
    }

    /**
     * Holds at most one PCC per PCC class. Only the PCC passed to the constructor is subscribed
     * for RSSI, device info and battery updates; later ones are tracked and released only.
     */
    private class ConnectedState extends State {

        /**
         * Its own monitor is taken inside the stateHolder lock by the event handlers and by
         * getState.
         */
        final Map<Class<? extends AntPluginPcc>, PccEntry> pccStates = new HashMap<>();

        /**
         * Starts at construction, so a connection that never delivers a packet still times out
         * after 60 seconds.
         */
        long lastPacketTime = TimePeriod.nowMillis();

        public ConnectedState(final AntPluginPcc pcc) {
            this.pccStates.put(pcc.getClass(), new PccEntry(pcc));

            pollListener.subscribeRssi(pcc);
            packetSender.registerForDeviceInfoUpdates(pcc);
            pccLink.registerForBatteryUpdates(pcc);
        }

        @Override
        ConnectionState state() {
            // CONNECTED only when every entry is tracking, so a single searching PCC makes the
            // whole device report CONNECTING. The constructor guarantees at least one entry.
            synchronized (pccStates) {
                for (PccEntry entry : pccStates.values()) {
                    if (!entry.tracking) {
                        return ConnectionState.CONNECTING;
                    }
                }
                return ConnectionState.CONNECTED;
            }
        }

        @Override
        boolean handleEvent(final AntEvent event, final Object ... args) {

            switch (event) {
                case disconnect:
                    Logger.verbose(getName(), "handleEvent", event);
                    releaseAllPccs();
                    setState(new DisconnectedState());
                    return true;

                case state_exit:
                    return true;

                case interrupt:
                    Logger.debugEvent(getName(), "handleEvent", event);
                    // An interrupt drops the connection immediately instead of waiting for the
                    // next poll's isConnectionAllowed check.
                    releaseAllPccs();
                    setState(new RecoveringState());
                    return true;

                case pcc_closed_dead:
                    // A closed or dead PCC causes all PCCs to be released, not just that one, and
                    // the device reconnects later through a fresh request.
                    Logger.debugEvent(getName(), "handleEvent", event);
                    releaseAllPccs();
                    setState(new RecoveringState());
                    return true;

                case pcc_searching_tracking:
                    Logger.verbose(getName(), "handleEvent", event);
                    refreshTrackingStates();
                    return true;

                case request_result_failed:
                    return ignoreEvent(event);

                case request_result_ok:
                    // A second grant for a PCC class already held replaces the entry and releases
                    // the old PCC, while a new class is simply added. Tracking is refreshed at
                    // once to read the new PCC's current device state.
                    synchronized (pccStates) {
                        final AntPluginPcc pcc = (AntPluginPcc)args[0];
                        final PccEntry previous = pccStates.put(pcc.getClass(), new PccEntry(pcc));
                        if (previous == null) {
                            Logger.change(getName(), "handleEvent", event, "adding", describePcc(pcc));
                        } else {
                            Logger.logWarningEvent(getName(), "handleEvent", event, "replacing existing", describePcc(pcc));
                            releaseAccess(previous.pcc);
                        }
                        refreshTrackingStates();
                        return true;
                    }

                case poll:
                    // Example: with the last packet at time T, polls before T plus 60,000 ms only
                    // refresh tracking. The first poll after that, or any poll with an interrupt
                    // pending, releases every PCC and moves to RecoveringState.
                    if (isConnectionAllowed() && !TimePeriod.hasElapsed(lastPacketTime, 60L * 1000)) {
                        refreshTrackingStates();
                    } else {
                        Logger.debug(getName(), "handleEvent packet timeout / connection paused");
                        releaseAllPccs();
                        setState(new RecoveringState());
                    }
                    return true;

                case packet_processed:

                    lastPacketTime = TimePeriod.nowMillis();
                    return true;

                case connect:
                case discovered:
                    return unexpectedEvent(event);

                default:
                    Logger.logAssert(event);
                    return false;
            }
        }

        /**
         * Asks each PCC for its current device state. It notifies listeners itself when the
         * combined state changes, because no setState happens here. A null device state leaves
         * that entry's flag unchanged. DEAD, CLOSED and UNRECOGNIZED clear the flag without
         * leaving this state.
         */
        ConnectionState refreshTrackingStates() {
            synchronized (pccStates) {
                final ConnectionState oldConnectionState = state();
                for (PccEntry entry : pccStates.values()) {
                    final DeviceState antDeviceState = entry.pcc.getCurrentDeviceState();
                    if (antDeviceState == null) {
                        Logger.warning(getName(), "refreshTrackingStates getCurrentDeviceState returned null", describePcc(entry.pcc));
                        continue;
                    }
                    switch (antDeviceState) {
                        case SEARCHING:
                            entry.tracking = false;
                            break;
                        case TRACKING:
                            entry.tracking = true;
                            break;
                        case DEAD:
                        case CLOSED:
                        case UNRECOGNIZED:
                            Logger.caution(getName(), "refreshTrackingStates", describePcc(entry.pcc), antDeviceState);
                            entry.tracking = false;
                            break;
                    }
                }

                final ConnectionState newConnectionState = state();
                if (oldConnectionState != newConnectionState) {
                    Logger.change(getName(), "refreshTrackingStates", oldConnectionState, "to", newConnectionState);
                    notifyStateChanged(newConnectionState);
                }

                return newConnectionState;
            }
        }

        /**
         * Queues a release for every entry. The map is not cleared, because each caller leaves
         * this state right afterwards.
         */
        void releaseAllPccs() {
            Logger.debug(getName(), "releaseAccessAllPccs");
            synchronized (pccStates) {
                for (PccEntry entry : pccStates.values()) {
                    releaseAccess(entry.pcc);
                }
            }
        }

        @Override
        boolean holdsWakeLock() {
            return true;
        }

        @Override
        boolean needsPolling() {
            return true;
        }

        @Override
        public String toString() {
            return "Connected";
        }
    }

    /**
     * Pause between attempts, reporting CONNECTING. A poll retries through checkRequest once at
     * least 5 elapsed seconds are reported and no interrupt is pending.
     */
    private class RecoveringState extends State {

        @Override
        ConnectionState state() {
            return ConnectionState.CONNECTING;
        }

        @Override
        boolean handleEvent(final AntEvent event, final Object ... args) {
            switch (event) {
                case disconnect:
                    Logger.verbose(getName(), "handleEvent", event);
                    return setState(new DisconnectedState());

                case state_exit:
                case interrupt:
                    return true;

                case request_result_ok:
                    // A grant can still arrive here after a request was given up, for example
                    // after RequestingState timed out, so it is released.
                    final AntPluginPcc pcc = (AntPluginPcc)args[0];
                    Logger.logUnexpected(getName(), "handleEvent", event, "unexpected", describePcc(pcc));
                    releaseAccess(pcc);
                    return false;

                case poll:
                    final long seconds = (long)args[0];
                    if (isConnectionAllowed()) {
                        if (seconds >= 5) {
                            Logger.event(getName(), "handleEvent", event, "timeout");
                            checkRequest();
                        }
                    } else {
                        // While connection is blocked, a reminder is logged at multiples of 20
                        // seconds.
                        if ((seconds % 20) == 0) {
                            Logger.event(getName(), "handleEvent", event, "connection not allowed");
                        }
                    }
                    return true;

                case connect:
                case packet_processed:
                case pcc_searching_tracking:
                case request_result_failed:
                case discovered:
                    return unexpectedEvent(event);

                case pcc_closed_dead:
                    // Closed or dead reports can follow the releases made on the way into this
                    // state, so they are ignored.
                    return ignoreEvent(event);

                default:
                    Logger.logAssert(event);
                    return false;
            }
        }

        @Override
        boolean holdsWakeLock() {
            return true;
        }

        @Override
        boolean needsPolling() {
            return true;
        }

        @Override
        public String toString() {
            return "Recovering";
        }
    }

    /**
     * Final state after disconnect, reporting DISCONNECTED without the wake lock. No event handled
     * here changes the state.
     */
    private class DisconnectedState extends State {

        @Override
        ConnectionState state() {
            return ConnectionState.DISCONNECTED;
        }

        @Override
        boolean handleEvent(final AntEvent event, final Object... args) {

            switch (event) {
                case state_exit:
                case interrupt:
                    return true;

                case pcc_closed_dead:
                    return ignoreEvent(event);

                case request_result_ok:
                    // Late grants are still released, and unlike in the other states this counts
                    // as handled.
                    final AntPluginPcc pcc = (AntPluginPcc)args[0];
                    Logger.logUnexpected(getName(), "handleEvent", event, "unexpected", describePcc(pcc));
                    releaseAccess(pcc);
                    return true;

                case connect:
                case packet_processed:
                case pcc_searching_tracking:
                case disconnect:
                case poll:
                case request_result_failed:
                case discovered:
                    return unexpectedEvent(event);

                default:
                    Logger.logAssert(event);
                    return false;
            }
        }

        @Override
        boolean holdsWakeLock() {
            return false;
        }

        @Override
        boolean needsPolling() {
            return false;
        }

        @Override
        public String toString() {
            return "Disconnected";
        }
    }
}
