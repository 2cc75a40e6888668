/*
 * Static entry point to a single shared AntServiceBinder. bind creates the binder on first use and
 * starts binding, unbind tears it down and clears the reference, and the other calls forward to
 * it. Each forwarding method first reads the reference and returns a neutral result (null, an
 * empty list, or nothing) when no binder exists, so callers may use them before bind or after
 * unbind. getHardwareState combines the platform status check with the adapter list to choose a
 * HardwareState.
 */
package ant;

import android.annotation.SuppressLint;
import android.content.Context;

import app.connection.HardwareState;
import app.logging.TagLogger;

import com.dsi.ant.channel.AdapterInfo;
import com.dsi.ant.channel.IAntAdapterEventHandler;
import com.dsi.ant.channel.IAntChannelEventHandler;

import ant.platform.AntChecker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReference;

public class AntFacade {

    private static final TagLogger log = new TagLogger("ANTService");

    @SuppressLint("StaticFieldLeak")
    private static final AtomicReference<AntServiceBinder> binder = new AtomicReference<>();

    public static AntChannelProxy acquireChannel(Context context, ChannelConfig channelConfig, IAntAdapterEventHandler adapterEventHandler, IAntChannelEventHandler channelEventHandler) {
        AntServiceBinder b = binder.get();
        if (b == null) {
            log.info("acquireChannel not bound");
            return null;
        } else {
            return b.acquireChannel(context, channelConfig, adapterEventHandler, channelEventHandler);
        }
    }

    public static void bind(Context context) {
        log.info("bind");
        AtomicReference<AntServiceBinder> bref = binder;
        AntServiceBinder b = bref.get();
        if (b == null) {
            b = new AntServiceBinder(context);
            bref.set(b);
        }
        // Runs on every bind, even when the binder already exists; the binder's state machine
        // decides whether a repeated bind request does anything.
        b.bind();
    }

    public synchronized static Collection<AdapterInfo> getAdaptersInfo() {
        AntServiceBinder b = binder.get();
        if (b == null) {
            log.warn("getAdaptersInfo not bound (yet)");
            return new ArrayList<>();
        } else {
            return b.getAdaptersInfo();
        }
    }

    static HardwareState getHardwareState(Context context) {
        final AntChecker.Status status = AntChecker.checkStatus(context);
        switch (status) {
            case SUPPORTED:
                // SUPPORTED alone is not enough: with an empty adapter list, for example before
                // the service is bound, the result is HARDWARE_NOT_ENABLED.
                if (getAdaptersInfo().size() > 0) {
                    return HardwareState.HARDWARE_READY;
                } else {
                    return HardwareState.HARDWARE_NOT_ENABLED;
                }
            case MISSING_SERVICES:
                return HardwareState.HARDWARE_NOT_ENABLED;
            case NOT_SUPPORTED:
                return HardwareState.HARDWARE_NOT_SUPPORTED;
            default:
                TagLogger.logStatic(status);
                return HardwareState.HARDWARE_NOT_SUPPORTED;
        }
    }

    public synchronized static void interrupt() {
        AntServiceBinder b = binder.get();
        if (b == null) {
            return;
        }
        b.interrupt();
    }

    public static void unbind() {
        AtomicReference<AntServiceBinder> bref = binder;
        AntServiceBinder b = bref.get();
        if (b != null) {
            log.info("unbind");
            b.unbind();
            // Cleared after unbind so that the next bind builds a fresh binder starting in its
            // Ready state.
            bref.set(null);
        } else {
            log.error("unbind not bound");
        }
    }

}
