/*
 * Manages the connection to the ANT service through a state machine, and builds configured ANT
 * channels once the service is bound. Each trigger becomes an Event passed by dispatchEvent to the
 * current State under the stateHolder lock: bind and unbind requests, service connection
 * callbacks, poller ticks and matching package installs. States move by calling setState, which
 * runs the poller only in Binding and Recovering and, on entering Bound, starts a background task
 * that reports the channel count or falls back to recovery. getService returns a service only in
 * Bound, so provider lookups, getAdaptersInfo and acquireChannel yield null or empty results
 * otherwise, and their remote failures feed an unbound event back into the machine.
 */
package ant;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import app.logging.Logger;
import app.logging.TagLogger;
import app.threading.Poller;
import broadcast.PackageAddedReceiver;

import com.dsi.ant.AntService;
import com.dsi.ant.channel.AdapterInfo;
import com.dsi.ant.channel.AntAdapterProvider;
import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.channel.AntChannelProvider;
import com.dsi.ant.channel.AntCommandFailedException;
import com.dsi.ant.channel.Capabilities;
import com.dsi.ant.channel.ChannelNotAvailableException;
import com.dsi.ant.channel.IAntAdapterEventHandler;
import com.dsi.ant.channel.IAntChannelEventHandler;
import com.dsi.ant.channel.NetworkKey;
import com.dsi.ant.channel.PredefinedNetwork;
import com.dsi.ant.channel.UnsupportedFeatureException;
import com.dsi.ant.message.ExtendedAssignment;
import com.dsi.ant.message.LibConfig;
import com.dsi.ant.message.LowPrioritySearchTimeout;

import com.ralrevio.common.android.TimedAsyncTask;

import ant.platform.AntChecker;

import units.TimePeriod;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Handles binding to and unbinding from the AntService.
 */
class AntServiceBinder {

    /**
     * bound carries the AntService in payload[0] and poll carries the poller's elapsed seconds,
     * which the states cast to Long; the other events carry no payload.
     */
    private enum Event {bind_req, unbind_req, bound, unbound, poll, ant_install}

    /**
     * Shared by every binder and set once by checkRssiBias; while it is null, applyRssiBias
     * returns the reading unchanged.
     */
    private static Integer rssiBias;

    private static final TagLogger log = new TagLogger("ANTServiceBinder");

    private final Context context;

    /**
     * Wraps the current State so it can be swapped while this same object stays the lock for
     * dispatchEvent, setState and getService.
     */
    private final StateHolder stateHolder = new StateHolder();

    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            log.info("<< SERVICE onServiceConnected", componentName);
            // The raw binder is wrapped in a new AntService and handed to the current state as the
            // bound payload.
            dispatchEvent(Event.bound, new AntService(iBinder));
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            log.info("<< SERVICE onServiceDisconnected", componentName);
            dispatchEvent(Event.unbound);
        }
    };

    /**
     * Runs only while the current state reports isBinding; each tick sends the elapsed seconds so
     * Binding can time out and Recovering can retry.
     */
    private final Poller poller = new Poller(1000, "ANTService") {
        @Override
        protected void onPoll() {
            dispatchEvent(Event.poll, poller.getElapsedSeconds());
        }
    };

    /**
     * We listen for package installs to immediately respond to the presence of the ANT service.
     */
    private final PackageAddedReceiver packageListener = new PackageAddedReceiver() {

        @Override
        protected void onPackageAdded(String packageName) {
            // Only names containing both substrings raise ant_install; a name containing "ant" but
            // not "dsi" is ignored.
            if (packageName.contains("ant") && packageName.contains("dsi")) {
                log.info("<< PackageInstallIntentListener onPackageAdded", packageName);
                dispatchEvent(Event.ant_install);
            }
        }
    };

    AntServiceBinder(Context context) {
        this.context = context;
    }

    /**
     * Decides once whether RSSI values need a bias for the given ANT firmware version.
     */
    private static synchronized void checkRssiBias(Context context, String version) {
        // The first call decides for the whole process: a null version gives 0; either listed
        // firmware string gives -55 when AntService.e(context) is 40700 or less, and 0 above it;
        // any other version gives 0. Later calls return here immediately.
        if (rssiBias != null) {
            return;
        } else if (version == null) {
            log.error("checkSetRssiBias antChannel.getVersionString returned null");
            rssiBias = 0;
        } else {
            if (version.equals("AVN1.01B04") || version.equals("AVN1.01B05")) {
                if (AntService.e(context) <= 40700) {
                    log.warn("checkSetRssiBias rssi bias needed");
                    rssiBias = -55;
                } else {
                    log.info("checkSetRssiBias rssi bias not needed");
                    rssiBias = 0;
                }
            } else {
                log.info("checkSetRssiBias rssi bias not needed");
                rssiBias = 0;
            }
        }
    }

    public static synchronized int applyRssiBias(int rssi) {
        // Example: with a bias of -55, a reading of -40 becomes -95; with a bias of 0, or before
        // any channel was acquired, -40 stays -40.
        return rssiBias != null ? rssi + rssiBias : rssi;
    }

    private static NetworkKey getShimanoNetworkKey() {
        byte data[] = new byte[16]; // placeholder for the 16-byte private network key
        return new NetworkKey(data);
    }

    private void dispatchEvent(Event event, Object... payload) {
        // Handling events under this lock keeps a handler and any setState it calls from
        // interleaving with other events; handlers that dispatch again re-enter the same lock,
        // which Java permits on the same thread.
        synchronized (stateHolder) {
            stateHolder.state.handleEvent(event, payload);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private boolean setState(final State state) {
        synchronized (stateHolder) {
            log.info("setState", stateHolder.state, "to", state);
            stateHolder.state = state;
            log.withPrefix(state.toString());

            // Binding and Recovering return true here, so the poller runs only in those two states
            // and stops on entering Ready, WaitServices or Bound.
            if (stateHolder.state.isBinding()) {
                poller.start();  // Periodically check in case of erratic service state
            } else {
                poller.stopPolling();
            }

            // Each transition into Bound, whether from Binding or Recovering, starts its own
            // background check.
            if (state instanceof BoundState) {

                // Wait for the ANT service to spin up, by checking the channels available.
                log.info(">> AsyncTask executeOnExecutor in setState");
                new TimedAsyncTask<Void, Void, Integer>("ANTServiceBinder", "getChannelCount") {

                    @Override
                    protected Integer onBackground(Void[] params) {
                        // Up to five half-second waits, about 2.5 s in all, stopping early once an
                        // adapter appears; after the fifth wait the provider is queried anyway.
                        for (int i = 0; i < 5; i++) {
                            log.info("<< AsyncTask doInBackground in setState", i);
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                            }
                            if (!getAdaptersInfo().isEmpty()) {
                                break;
                            }
                        }
                        final AntChannelProvider channelProvider = getChannelProvider();
                        if (channelProvider == null) {
                            log.error("setState no provider");
                            // -1 marks failure and is handled like zero channels in onComplete.
                            return -1;
                        } else {
                            try {
                                return channelProvider.c();
                            } catch (RemoteException e) {
                                log.error("setState RemoteException", e);
                                e.printStackTrace();
                                return -1;
                            }
                        }
                    }

                    @Override
                    protected void onComplete(Integer channelCount, boolean bCancelledPreviously) {
                        // Null, 0 and -1 all count as failure. For example, a result of 8
                        // broadcasts 8 channels, while 0 sends unbound, which moves a machine
                        // still in Bound to Recovering.
                        final boolean success = (channelCount != null && channelCount > 0);
                        Logger.infoOrError(TAG(), success, "channelCount=" + channelCount);
                        if (success) {
                            ChannelProviderReceiver.sendChannelProviderState(context, channelCount);
                        } else {
                            dispatchEvent(Event.unbound);
                        }
                    }
                }.start();

            }
        }
        return true;
    }

    private void unbindService(String reason) {
        log.info("unbindService", reason);
        // Any exception is logged and swallowed, for example when the connection is not currently
        // registered; this lets the Recovering poll call it on every tick.
        try {
            context.unbindService(serviceConnection);
        } catch (Exception e) {
            log.warn("unbindService Exception", e);
        }
    }

    /**
     * Picks a network by the config's device type and passes both handlers to the resulting
     * channel. It then hands over the channel type with the extended assignment, frequency,
     * period, proximity threshold and optional low-priority search timeout one call at a time, and
     * wraps the channel in an AntChannelProxy. Returns null when there is no provider or a caught
     * exception occurs. A channel obtained but never wrapped is released before returning.
     */
    AntChannelProxy acquireChannel(Context context, ChannelConfig channelConfig, IAntAdapterEventHandler adapterEventHandler, IAntChannelEventHandler channelEventHandler) {

        long startMs = TimePeriod.nowMillis();
        AntChannelProxy proxy = null;
        AntChannel channel = null;
        final AntChannelProvider channelProvider = getChannelProvider();

        if (channelProvider == null) {
            log.info("acquireChannel getAntChannelProvider FAILED");
            return null;
        }

        log.verbose("acquireChannel", channelConfig);

        try {
            AntNetworkType antDeviceType = channelConfig.getDeviceType();

            ExtendedAssignment ea = new ExtendedAssignment();
            Capabilities capabilities = null;

            // Background scan builds a Capabilities object and calls ea.a(); otherwise
            // capabilities stays null and ea is passed as constructed.
            if (channelConfig.isBackgroundScan()) {
                capabilities = new Capabilities();
                capabilities.n(true);
                ea.a();
            }

            // ANT_PLUS maps to PredefinedNetwork.ANT_PLUS and the next case to
            // PredefinedNetwork.PUBLIC, while the third gets its channel from channelProvider.b
            // with a NetworkKey built in this class.
            switch (antDeviceType) {
                case ANT_PLUS: {
                    channel = channelProvider.a(context, PredefinedNetwork.ANT_PLUS, null, capabilities);
                    break;
                }
                case PIONEER: {
                    channel = channelProvider.a(context, PredefinedNetwork.PUBLIC, null, capabilities);
                    break;
                }
                case SHIMANO: {
                    channel = channelProvider.b(context, getShimanoNetworkKey(), null, capabilities);
                    break;
                }
                default: {
                    channel = null;
                    break;
                }
            }

            channel.v(adapterEventHandler);
            channel.y(channelEventHandler);

            try {
                // A failed assignment is rethrown as UnsupportedFeatureException, so it reaches
                // that catch below rather than the AntCommandFailedException one.
                channel.b(channelConfig.getChannelType(), ea);
            } catch (AntCommandFailedException t) {
                t.printStackTrace();
                throw new UnsupportedFeatureException(t.getMessage());
            }

            channel.f();

            try {
                // A failure here is only logged, and setup continues with the remaining settings.
                channel.E(channelConfig.getFrequency());
            } catch (AntCommandFailedException e1) {
                log.info("acquireChannel", e1);
            }
            channel.C(channelConfig.getChannelPeriod());
            channel.D(channelConfig.getProximityThreshold());

            final LowPrioritySearchTimeout lowPrioritySearchTimeout = channelConfig.getLowPrioritySearchTimeout();
            // Null means the config leaves this setting untouched.
            if (lowPrioritySearchTimeout != null) {
                channel.F(lowPrioritySearchTimeout);
            }

            LibConfig lc = new LibConfig();
            lc.i(true);
            lc.j(true);
            channel.w(lc);

            proxy = new AntChannelProxy(channel);

            // The first successful acquisition decides the process-wide RSSI bias from the proxy's
            // version string.
            checkRssiBias(context, proxy.getVersionString());

        } catch (ChannelNotAvailableException e) {
            log.error("acquireChannel ChannelNotAvailableException", e);
            e.printStackTrace();
        } catch (RemoteException e) {
            log.error("acquireChannel RemoteException", e);
            e.printStackTrace();
            // Only a RemoteException counts as a lost service; the other caught failures leave the
            // state machine alone.
            dispatchEvent(Event.unbound);
        } catch (UnsupportedFeatureException t) {
            log.error("acquireChannel UnsupportedFeatureException", t);
            t.printStackTrace();
        } catch (AntCommandFailedException e) {
            log.error("acquireChannel", AntChannelManager.describeFailure(e));
            e.printStackTrace();
        }

        // channel is set but proxy is still null when a failure came after the channel was
        // obtained, so the channel is released here rather than kept.
        if (proxy == null && channel != null) {
            log.warn("acquireChannel releasing leaked channel");
            try {
                channel.release();
            } catch (Exception e) {
                log.error("acquireChannel Exception (release)", e);
                e.printStackTrace();
            }
        }

        // Reached by every path that found a provider, failed ones included, so the message
        // appears even when null is returned.
        log.info("acquireChannel OK took", TimePeriod.elapsedSince(startMs) + "ms");

        return proxy;
    }

    void bind() {
        log.info("bind");
        // The listener starts before the request so that an install during WaitServices can still
        // raise ant_install.
        packageListener.start(context);
        dispatchEvent(Event.bind_req);
    }

    public Collection<AdapterInfo> getAdaptersInfo() {
        final AntAdapterProvider adapterProvider = getAdapterProvider();
        if (adapterProvider == null) {
            log.warn("getAdaptersInfo no adapter provider (yet)");
            return new ArrayList<>();
        } else {
            try {
                long startMs = TimePeriod.nowMillis();
                Collection<AdapterInfo> adapterInfos = adapterProvider.a(context);
                // A null list is replaced by an empty one, so every return from this method is
                // non-null.
                if (adapterInfos == null) {
                    adapterInfos = new ArrayList<>();
                }
                log.verbose("getAdaptersInfo", adapterInfos.size(), "took", TimePeriod.nowMillis() - startMs, "ms");
                return adapterInfos;
            } catch (ChannelNotAvailableException e) {
                log.error("getAdaptersInfo ChannelNotAvailableException", e);
                e.printStackTrace();
                return new ArrayList<>();
            } catch (Exception t) {
                log.error("getAdaptersInfo Exception", t);
                t.printStackTrace();
                dispatchEvent(Event.unbound);
                return new ArrayList<>();
            }
        }
    }

    public AntAdapterProvider getAdapterProvider() {
        final AntService aService = getService();
        if (aService == null) {
            log.warn("getAntAdapterProvider no service (yet)");
            return null;
        } else {
            try {
                // RemoteException also sends unbound; UnsupportedFeatureException just returns
                // null and leaves the state alone.
                return aService.b();
            } catch (RemoteException e) {
                log.error("getAntAdapterProvider RemoteException", e);
                e.printStackTrace();
                dispatchEvent(Event.unbound);
                return null;
            } catch (UnsupportedFeatureException e) {
                log.error("getAntAdapterProvider UnsupportedFeatureException", e);
                e.printStackTrace();
                return null;
            }
        }
    }

    public AntChannelProvider getChannelProvider() {
        AntService aService = getService();

        if (aService == null) {
            log.error("getAntChannelProvider no service");
            return null;
        } else {
            try {
                return aService.c();
            } catch (RemoteException e) {
                log.error("getAntChannelProvider RemoteException", e);
                e.printStackTrace();
                dispatchEvent(Event.unbound);
                return null;
            }
        }
    }

    AntService getService() {
        synchronized (stateHolder) {
            // Non-null only in BoundState; every other state inherits the null default.
            return stateHolder.state.getService();
        }
    }

    public void interrupt() {
        log.warn("interrupt");
        // In Bound or Binding this moves to Recovering; in Recovering it is ignored; in Ready or
        // WaitServices it is logged as unexpected.
        dispatchEvent(Event.unbound);
    }

    void unbind() {
        log.info("unbind");
        // Stopped before unbind_req, so later installs no longer reach the machine through this
        // receiver.
        packageListener.stop();
        dispatchEvent(Event.unbind_req);
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Binding/Unbinding State Machine
    //////////////////////////////////////////////////////////////////////////////////////////

    private class StateHolder {
        /**
         * A new binder starts here and does nothing until bind_req.
         */
        State state = new ReadyState();
    }

    private abstract class State {
        boolean isBinding() {
            return false;
        }

        abstract boolean handleEvent(Event event, Object... payload);

        @Override
        public abstract String toString();

        AntService getService() {
            return null;
        };

        /**
         * SUPPORTED leads to Binding when bindService succeeds and to Recovering when it fails;
         * NOT_SUPPORTED and MISSING_SERVICES lead to WaitServices. The boolean becomes the
         * handler's result.
         */
        protected boolean checkBind() {
            final AntChecker.Status bindState = AntChecker.checkStatus(context);
            log.info("checkBind", bindState);
            switch (bindState) {
                case SUPPORTED:
                    if (AntService.bindService(context, serviceConnection)) {
                        log.info("checkBind bindService OK");
                        setState(new BindingState());
                        return true;
                    } else {
                        log.error("checkBind bindService FAIL");
                        setState(new RecoveringState());
                        return false;
                    }
                case NOT_SUPPORTED:
                case MISSING_SERVICES:
                    log.info("checkBind waiting for services");
                    setState(new WaitServicesState());
                    return false;
                default:
                    Logger.logAssert(bindState);
                    return false;
            }
        }

        /**
         * Consume the event, but don't do anything with it.
         */
        boolean ignoreEvent(Event event) {
            log.info("handleEvent ignore", event);
            return true;
        }

        boolean unexpectedEvent(Event event) {
            log.error("handleEvent unexpected", event);
            // Returns false, unlike ignoreEvent; dispatchEvent discards the result, so the
            // difference shows only in the log level.
            return false;
        }

    }

    private class ReadyState extends State {

        @Override
        boolean handleEvent(Event event, Object... payload) {
            switch (event) {
                case poll:
                case unbound:
                    return unexpectedEvent(event);
                case bind_req:
                    log.info("handleEvent", event);
                    return checkBind();
                case ant_install:
                    return ignoreEvent(event);
                case bound:
                    log.warn("handleEvent", event, "unbindService");
                    // A connection that arrives with no bind pending is dropped at once.
                    unbindService("unexpected " + event + " in READY");
                    return true;
                case unbind_req:
                    return ignoreEvent(event);
                default:
                    Logger.logAssert(event);
                    return false;
            }
        }

        @Override
        public String toString() {
            return "Ready";
        }

    }

    /**
     * Waiting for the ANT service to appear. This can be indefinite, requiring an user install.
     */
    private class WaitServicesState extends State {

        @Override
        boolean handleEvent(Event event, Object... payload) {
            switch (event) {
                case bind_req:
                case bound:
                case unbound:
                case poll:
                    return unexpectedEvent(event);
                case ant_install:
                    // The poller is off in this state, so only a matching package install retries
                    // binding.
                    return checkBind();
                case unbind_req:
                    return setState(new ReadyState());
                default:
                    Logger.logAssert(event);
                    return false;
            }
        }

        @Override
        public String toString() {
            return "WaitServices";
        }

    }

    private class BindingState extends State {

        @Override
        boolean isBinding() {
            return true;
        }

        @Override
        boolean handleEvent(Event event, Object... payload) {
            switch (event) {
                case bind_req:
                    return ignoreEvent(event);
                case ant_install:
                    return ignoreEvent(event);
                case bound:
                    log.info("handleEvent", event);
                    return setState(new BoundState((AntService) payload[0]));
                case poll:
                    // Example: polls at 10, 15 or 30 seconds log a warning, and the first poll
                    // above 30 moves to Recovering.
                    Long seconds = (Long) payload[0];
                    if (seconds > 30) {
                        log.error("handleEvent", event, "timeout");
                        setState(new RecoveringState());
                    } else if (seconds % 5 == 0) {
                        log.warn("handleEvent still binding");
                    }
                    return true;
                case unbound:
                    log.error("handleEvent", event, "recovering");
                    return setState(new RecoveringState());
                case unbind_req:
                    log.info("handleEvent", event, "unbindService");
                    unbindService(event + " in BINDING");
                    return setState(new ReadyState());
                default:
                    Logger.logAssert(event);
                    return false;
            }
        }

        @Override
        public String toString() {
            return "Binding";
        }

    }

    private class RecoveringState extends State {

        @Override
        boolean isBinding() {
            return true;
        }

        @Override
        boolean handleEvent(Event event, Object... payload) {
            switch (event) {
                case bind_req:
                    return ignoreEvent(event);
                case ant_install:
                    return ignoreEvent(event);
                case bound:
                    log.warn("handleEvent", event, "unexpected");
                    // A late connection is still accepted and goes straight to Bound.
                    return setState(new BoundState((AntService) payload[0]));
                case poll:
                    // Each tick first drops any pending connection; from 5 seconds on it also
                    // calls checkBind, while ticks below 5 only unbind.
                    unbindService("recovery poll");
                    Long seconds = (Long) payload[0];
                    if (seconds >= 5) {
                        checkBind();
                    }
                    break;
                case unbound:
                    // Already recovering, so a further loss changes nothing.
                    return ignoreEvent(event);
                case unbind_req:
                    log.info("handleEvent", event, "unbindService");
                    unbindService(event + " in RECOVERING");
                    return setState(new ReadyState());
                default:
                    Logger.logAssert(event);
                    return false;
            }
            return true;
        }

        @Override
        public String toString() {
            return "Recovering";
        }

    }

    private class BoundState extends State {

        final AntService service;

        BoundState(AntService service) {
            this.service = service;
        }

        @Override
        boolean handleEvent(Event event, Object... payload) {
            switch (event) {
                case bind_req:
                case ant_install:
                    return ignoreEvent(event);
                case bound:
                case poll:
                    // The poller is stopped in Bound, so a poll here is stray.
                    return unexpectedEvent(event);
                case unbound:
                    log.info("handleEvent", event);
                    // A loss from the platform callback, a failed remote call or the channel-count
                    // check lands here and restarts the poller through Recovering.
                    return setState(new RecoveringState());
                case unbind_req:
                    log.info("handleEvent", event, "unbindService");
                    unbindService(event + " in BOUND");
                    return setState(new ReadyState());
                default:
                    Logger.logAssert(event);
                    return false;
            }
        }

        @Override
        public String toString() {
            return "Bound";
        }

        @Override
        AntService getService() {
            return service;
        }

    }

    @Override
    public String toString() {
        return "ANTServiceBinder [" + "]";
    }

}
