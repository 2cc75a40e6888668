/*
 * Tracks a tilt-capable device's hub height, wheel base, target tilt, current tilt, tilt limits,
 * tilt mode and zero-tilt offset, and tells config listeners when any of these or the device's
 * availability changes. On connect it registers its telemetry capability and sends six get
 * requests. Replies and unsolicited change notifications are all handled by processPacket. There,
 * a first switch updates the shared State under its lock and calls a notify method, and a second
 * switch then works out availability from change notifications and from the op code of some
 * replies. Each notify method logs and posts a runnable that calls one ConfigListener method on
 * every listener. Status is 0 for change notifications, 1 or 2 for set replies and 3 or 4 for get
 * replies, with the success value first in each pair.
 */
package app.sensor2;

import android.annotation.SuppressLint;

import com.ralrevio.connector.packets.Packet;

import java.util.concurrent.CopyOnWriteArraySet;

import app.feature.ConfigListener;
import app.feature.LockState;
import app.feature.Telemetry;
import atcp.packets.AtcpRequest;
import atcp.packets.GetHubHeightPacket;
import atcp.packets.GetTargetTiltPacket;
import atcp.packets.GetTiltLimitsPacket;
import atcp.packets.GetTiltModePacket;
import atcp.packets.GetTiltPacket;
import atcp.packets.GetWheelBasePacket;
import atcp.packets.GetZeroTiltOffsetPacket;
import atcp.packets.HubHeightChangedPacket;
import atcp.packets.SetHubHeightPacket;
import atcp.packets.SetTargetTiltPacket;
import atcp.packets.SetWheelBasePacket;
import atcp.packets.SetZeroTiltOffsetPacket;
import atcp.packets.TargetTiltChangedPacket;
import atcp.packets.TiltChangedPacket;
import atcp.packets.TiltLimitsAvailablePacket;
import atcp.packets.TiltLimitsChangedPacket;
import atcp.packets.TiltModeChangedPacket;
import atcp.packets.WheelBaseChangedPacket;
import app.logging.Logger;

public class KickrAdvancedHelper extends ControlPointHelper {

    /**
     * Cached device values. Null means not yet reported, or cleared because the tilt mode became
     * UNKNOWN. deviceAvailable stays null until availability is first decided, so that first
     * decision always notifies.
     */
    private static class State {
        Integer hubHeight;
        Integer wheelBase;
        Double targetTilt;
        Double tilt;
        Double minTilt;
        Double maxTilt;
        LockState tiltMode;
        Boolean deviceAvailable;
        Float zeroTiltOffset;
    }

    /**
     * Copy-on-write set, so posted runnables iterate a snapshot while listeners change on other
     * threads.
     */
    private final CopyOnWriteArraySet<ConfigListener> listeners = new CopyOnWriteArraySet<>();

    /**
     * Serves as the monitor for cache updates in processPacket and for clearListeners.
     */
    private final State state;

    public KickrAdvancedHelper(ControlPointHelper.ControlPointHost ctx) {
        super(ctx, 0xE037);
        this.state = new State();
    }

    /////////////////////////////////////////////////////////////////////
    // Notifications to Listeners
    /////////////////////////////////////////////////////////////////////

    private void notifyDeviceAvailability(final boolean available) {
        Logger.infoValue("KickrAdvanced_Helper", "notifyDeviceAvailability", available);
        // Nothing is posted when no listener is registered, but the value is still logged.
        if (listeners.isEmpty()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ConfigListener listener : listeners) {
                    // Availability is delivered through setLocked, with true meaning available.
                    listener.setLocked(available);
                }
            }
        });
    }

    private void notifyHubHeight(final int status, final Integer val) {
        Logger.infoPair("KickrAdvanced_Helper", "notifyHubHeight", status, val);
        if (listeners.isEmpty()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ConfigListener listener : listeners) {
                    // Hub height is delivered through setResistance and is null before the first
                    // successful reply or change notification.
                    listener.setResistance(status, val);
                }
            }
        });
    }

    private void notifyTargetTilt(final int status, final Double val) {
        Logger.infoPair("KickrAdvanced_Helper", "notifyTargetTilt", status, val);
        if (listeners.isEmpty()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ConfigListener listener : listeners) {
                    // Target tilt goes to setHeartRate and is null after the tilt mode turns
                    // UNKNOWN.
                    listener.setHeartRate(status, val);
                }
            }
        });
    }

    private void notifyTilt(final int status, final Double val) {
        Logger.infoPair("KickrAdvanced_Helper", "notifyTilt", status, val);
        if (listeners.isEmpty()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ConfigListener listener : listeners) {
                    // Current tilt is delivered through setWeight.
                    listener.setWeight(status, val);
                }
            }
        });
    }

    private void notifyTiltLimits(final int status, final Double min, final Double max) {
        Logger.infoTriple("KickrAdvanced_Helper", "notifyTiltLimits", status, min, max);
        if (listeners.isEmpty()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ConfigListener listener : listeners) {
                    listener.setRange(status, max, min);
                }
            }
        });
    }

    private void notifyTiltMode(final int status, final LockState val) {
        Logger.infoPair("KickrAdvanced_Helper", "notifyTiltMode", status, val);
        if (listeners.isEmpty()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ConfigListener listener : listeners) {
                    // Tilt mode is delivered through setGear.
                    listener.setGear(status, val);
                }
            }
        });
    }

    private void notifyWheelBase(final int status, final Integer val) {
        Logger.infoPair("KickrAdvanced_Helper", "notifyWheelBase", status, val);
        if (listeners.isEmpty()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ConfigListener listener : listeners) {
                    // Wheel base is delivered through setCadence.
                    listener.setCadence(status, val);
                }
            }
        });
    }

    private void notifyZeroTiltOffset(final int status, final Float val) {
        Logger.infoPair("KickrAdvanced_Helper", "notifyZeroTiltOffset", status, val);
        if (listeners.isEmpty()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ConfigListener listener : listeners) {
                    // Zero-tilt offset goes to setSpeed. Nothing in onConnected requests it, so it
                    // stays null until a 309 or 310 reply arrives.
                    listener.setSpeed(status, val);
                }
            }
        });
    }

    /////////////////////////////////////////////////////////////////////
    // Lifecycle Methods
    /////////////////////////////////////////////////////////////////////

    @Override
    protected void onConnected() {
        // Base connection handling runs first. The tilt mode is then requested before the other
        // values, and each reply is handled by its matching case in processPacket. The zero-tilt
        // offset is not requested here.
        super.onConnected();
        registerCapability(Telemetry.DataType.KickrAdvanced);
        sendGetTiltMode();
        sendGetHubHeight();
        sendGetTargetTilt();
        sendGetTilt();
        sendGetWheelBase();
        sendGetTiltLimits();
    }

    /////////////////////////////////////////////////////////////////////
    // Incoming Notifications
    /////////////////////////////////////////////////////////////////////

    @Override
    @SuppressLint("SwitchIntDef")
    public void processPacket(Packet packet) {
        // Get and set replies store the new value only when isSuccess() is true, then notify the
        // cached value either way, so a failure reports the last known value or null. Change
        // notifications, types 263 to 269, store and notify with status 0, except tilt limits of 0
        // and 0, which are dropped.
        switch (packet.getType()) {
            case 310:
                synchronized (state) {
                    GetZeroTiltOffsetPacket resp = (GetZeroTiltOffsetPacket) packet;
                    boolean success = resp.isSuccess();
                    if (success) {
                        state.zeroTiltOffset = resp.getZeroTiltOffset();
                    }
                    notifyZeroTiltOffset(success ? 3 : 4, state.zeroTiltOffset);
                }
                break;
            case 254:
                synchronized (state) {
                    GetHubHeightPacket resp = (GetHubHeightPacket) packet;
                    boolean success = resp.isSuccess();
                    if (success) {
                        state.hubHeight = resp.getHubHeight();
                    }
                    notifyHubHeight(success ? 3 : 4, state.hubHeight);
                }
                break;
            case 309:
                synchronized (state) {
                    SetZeroTiltOffsetPacket resp = (SetZeroTiltOffsetPacket) packet;
                    boolean success = resp.isSuccess();
                    if (success) {
                        state.zeroTiltOffset = resp.getZeroTiltOffset();
                    }
                    notifyZeroTiltOffset(success ? 1 : 2, state.zeroTiltOffset);
                }
                break;
            case 255:
                synchronized (state) {
                    SetHubHeightPacket resp = (SetHubHeightPacket) packet;
                    boolean success = resp.isSuccess();
                    if (success) {
                        state.hubHeight = resp.getHubHeight();
                    }
                    notifyHubHeight(success ? 1 : 2, state.hubHeight);
                }
                break;
            case 256:
                synchronized (state) {
                    GetWheelBasePacket resp = (GetWheelBasePacket) packet;
                    boolean success = resp.isSuccess();
                    if (success) {
                        state.wheelBase = resp.getWheelBase();
                    }
                    notifyWheelBase(success ? 3 : 4, state.wheelBase);
                }
                break;
            case 257:
                synchronized (state) {
                    SetWheelBasePacket resp = (SetWheelBasePacket) packet;
                    boolean success = resp.isSuccess();
                    if (success) {
                        state.wheelBase = resp.getWheelBase();
                    }
                    notifyWheelBase(success ? 1 : 2, state.wheelBase);
                }
                break;
            case 258:
                synchronized (state) {
                    GetTargetTiltPacket resp = (GetTargetTiltPacket) packet;
                    boolean success = resp.isSuccess();
                    if (success) {
                        state.targetTilt = resp.getTargetTilt();
                    }
                    notifyTargetTilt(success ? 3 : 4, state.targetTilt);
                }
                break;
            case 259:
                synchronized (state) {
                    SetTargetTiltPacket resp = (SetTargetTiltPacket) packet;
                    boolean success = resp.isSuccess();
                    if (success) {
                        state.targetTilt = resp.getTargetTilt();
                    }
                    notifyTargetTilt(success ? 1 : 2, state.targetTilt);
                }
                break;
            case 260:
                synchronized (state) {
                    GetTiltPacket resp = (GetTiltPacket) packet;
                    boolean success = resp.isSuccess();
                    if (success) {
                        state.tilt = resp.getTilt();
                    }
                    notifyTilt(success ? 3 : 4, state.tilt);
                }
                break;
            case 261:
                synchronized (state) {
                    GetTiltLimitsPacket resp = (GetTiltLimitsPacket) packet;
                    boolean success = resp.isSuccess();
                    // Min and max are read before the success check because they are what gets
                    // notified. Listeners receive the packet's limits even on failure or when both
                    // are zero, while the cache keeps its previous limits in those cases.
                    double min = resp.getMinTilt();
                    double max = resp.getMaxTilt();
                    if (success) {
                        if (min == 0 && max == 0) {
                            Logger.warn("KickrAdvanced_Helper", "processPacket ATCPR_GetTiltLimitsPacket both min and max are 0");
                        } else {
                            state.minTilt = min;
                            state.maxTilt = max;
                        }
                    }
                    notifyTiltLimits(success ? 3 : 4, min, max);
                }
                break;
            case 262:
                synchronized (state) {
                    GetTiltModePacket resp = (GetTiltModePacket) packet;
                    final boolean modeLatest;
                    boolean success = resp.isSuccess();
                    if (success) {
                        state.tiltMode = resp.getTiltMode();
                        // an UNKNOWN tilt mode marks the device as unavailable
                        modeLatest = state.tiltMode != LockState.UNKNOWN;
                        // An UNKNOWN get reply clears only targetTilt; the change notification at
                        // type 269 also clears tilt and both limits.
                        if(!modeLatest) {
                            state.targetTilt = null;
                        }

                        // Availability is notified only on its first decision or when it flips, so
                        // repeated replies with the same mode stay silent. Example: with
                        // deviceAvailable null, an UNKNOWN mode notifies false once, and a second
                        // UNKNOWN reply notifies nothing.
                        if (state.deviceAvailable == null || state.deviceAvailable != modeLatest) {
                            notifyDeviceAvailability(modeLatest);
                            state.deviceAvailable = modeLatest;
                        }
                    } else {
                        // A failed reply with op code 5 marks the device unavailable; a failure
                        // with any other op code leaves availability unchanged.
                        if (resp.getOpCode() == 5) {
                            if (state.deviceAvailable == null || state.deviceAvailable) {
                                notifyDeviceAvailability(false);
                                state.deviceAvailable = false;
                            }
                        }
                    }
                    // Posted after any availability notification above. It carries the cached
                    // mode, which is unchanged on failure.
                    notifyTiltMode(success ? 3 : 4, state.tiltMode);
                }
                break;
            case 263:
                // The value is read outside the lock. Only the cache write is synchronized, and
                // listeners are notified after the lock is released.
                HubHeightChangedPacket notificationA = (HubHeightChangedPacket) packet;
                int heightA = notificationA.getHubHeight();
                synchronized (state) {
                    state.hubHeight = heightA;
                }
                notifyHubHeight(0, heightA);
                break;
            case 264:
                WheelBaseChangedPacket notificationG = (WheelBaseChangedPacket) packet;
                int valG = notificationG.getWheelBase();
                synchronized (state) {
                    state.wheelBase = valG;
                }
                notifyWheelBase(0, valG);
                break;
            case 265:
                TargetTiltChangedPacket notificationB = (TargetTiltChangedPacket) packet;
                double valB = notificationB.getTargetTilt();
                synchronized (state) {
                    state.targetTilt = valB;
                }
                notifyTargetTilt(0, valB);
                break;
            case 266:
                TiltChangedPacket notificationC = (TiltChangedPacket) packet;
                double valC = notificationC.getTilt();
                synchronized (state) {
                    state.tilt = valC;
                }
                notifyTilt(0, valC);
                break;
            case 267:
                TiltLimitsChangedPacket notificationD = (TiltLimitsChangedPacket) packet;
                synchronized (state) {
                    double min = notificationD.getMinTilt();
                    double max = notificationD.getMaxTilt();
                    // Limits of 0 and 0 are treated as not reported: they are logged, the cache
                    // keeps its old limits and listeners are not notified. The second switch still
                    // marks the device available for this packet.
                    boolean bothAreZero = min == 0 && max == 0;
                    if (!bothAreZero) {
                        state.minTilt = min;
                        state.maxTilt = max;
                        notifyTiltLimits(0, state.minTilt, state.maxTilt);
                    } else {
                        Logger.warn("KickrAdvanced_Helper", "processPacket ATCPE_TiltLimitsChangedPacket both min and max are 0");
                    }
                }
                break;
            case 268:
                // Handled the same way as the limits-changed notification above.
                TiltLimitsAvailablePacket notificationE = (TiltLimitsAvailablePacket) packet;
                synchronized (state) {
                    double min = notificationE.getMinTilt();
                    double max = notificationE.getMaxTilt();
                    boolean bothAreZero = min == 0 && max == 0;
                    if (!bothAreZero) {
                        state.minTilt = min;
                        state.maxTilt = max;
                        notifyTiltLimits(0, state.minTilt, state.maxTilt);
                    } else {
                        Logger.warn("KickrAdvanced_Helper", "processPacket ATCPE_TiltLimitsAvailablePacket both min and max are 0");
                    }
                }
                break;
            case 269:
                TiltModeChangedPacket notificationF = (TiltModeChangedPacket) packet;
                // The mode is read once outside the lock for the final notification, and again
                // inside it for the cache.
                LockState tiltMode = notificationF.getTiltMode();
                final boolean modeLatest;
                synchronized (state) {
                    state.tiltMode = notificationF.getTiltMode();
                    // an UNKNOWN tilt mode marks the device as unavailable
                    modeLatest = state.tiltMode != LockState.UNKNOWN;
                    // An UNKNOWN mode here clears target tilt, current tilt and both limits, so a
                    // failed get reply for any of these then reports null.
                    if(!modeLatest) {
                        state.targetTilt = null;
                        state.tilt = null;
                        state.maxTilt = null;
                        state.minTilt = null;
                    }

                    if (state.deviceAvailable == null || state.deviceAvailable != modeLatest) {
                        notifyDeviceAvailability(modeLatest);
                        state.deviceAvailable = modeLatest;
                    }
                }
                // Reports status 0 with the packet's mode, after any availability notification
                // posted above.
                notifyTiltMode(0, tiltMode);
                break;
        }

        // Second pass over the same packet. Availability is derived from the packet type after the
        // first switch has already cached and notified the value.
        switch (packet.getType()) {
            // A target tilt, tilt or tilt-limits change notification means the device is
            // available. This is notified only if availability was unknown or false.
            case 265:
            case 266:
            case 267:
            case 268:
                synchronized (state) {
                    if (state.deviceAvailable == null || !state.deviceAvailable) {
                        notifyDeviceAvailability(true);
                        state.deviceAvailable = true;
                    }
                }
                break;
            // Target tilt get and set replies, the tilt get reply and the tilt limits get reply
            // are read as AtcpRequest for their op code.
            case 258:
            case 259:
            case 260:
            case 261:
                AtcpRequest requestResponsePacket = (AtcpRequest) packet;
                int opCode = requestResponsePacket.getOpCode();
                // only result codes 1 and 5 change the availability
                if (opCode == 1 || opCode == 5) {
                    // Example: op code 1 with deviceAvailable false notifies true and stores it,
                    // while op code 5 with deviceAvailable already false does nothing.
                    boolean modeLatest = opCode == 1;
                    if (state.deviceAvailable == null) {
                        notifyDeviceAvailability(modeLatest);
                        state.deviceAvailable = modeLatest;
                    } else if (state.deviceAvailable != modeLatest) {
                        notifyDeviceAvailability(modeLatest);
                        state.deviceAvailable = modeLatest;
                    }
                }
                break;
            default:
        }
    }

    @Override
    public String toString() {
        return "KickrAdvanced_Helper []";
    }

    /////////////////////////////////////////////////////////////////////
    // Outgoing Commands
    /////////////////////////////////////////////////////////////////////

    public boolean sendGetHubHeight() {
        Logger.debug("KickrAdvanced_Helper", "sendGetHubHeight");
        // 254 is the packet type whose case in processPacket caches the hub height. The returned
        // flag is the write result's isCommandOk(), not the height.
        return executeWriteByte(GetHubHeightPacket.requestCode(), 254).isCommandOk();
    }


    public boolean sendGetTargetTilt() {
        Logger.debug("KickrAdvanced_Helper", "sendGetTargetTilt");
        // The second argument matches the reply case in processPacket, here 258, which also goes
        // through the op-code availability check.
        return executeWriteByte(GetTargetTiltPacket.requestCode(), 258).isCommandOk();
    }

    public boolean sendGetTilt() {
        Logger.debug("KickrAdvanced_Helper", "sendGetTilt");
        // The reply type 260 also goes through the op-code availability check.
        return executeWriteByte(GetTiltPacket.requestCode(), 260).isCommandOk();
    }

    public boolean sendGetTiltLimits() {
        Logger.debug("KickrAdvanced_Helper", "sendGetTiltLimits");
        // The reply type 261 caches the limits only on success with limits that are not both zero,
        // and also goes through the op-code availability check.
        return executeWriteByte(GetTiltLimitsPacket.requestCode(), 261).isCommandOk();
    }

    public boolean sendGetTiltMode() {
        Logger.debug("KickrAdvanced_Helper", "sendGetTiltMode");
        // The reply type 262 decides availability from the returned mode, not from the op-code
        // check.
        return executeWriteByte(GetTiltModePacket.requestCode(), 262).isCommandOk();
    }

    public boolean sendGetWheelBase() {
        Logger.debug("KickrAdvanced_Helper", "sendGetWheelBase");
        // The reply type 256 caches the wheel base only on success.
        return executeWriteByte(GetWheelBasePacket.requestCode(), 256).isCommandOk();
    }

    /////////////////////////////////////////////////////////////////////
    // Misc Methods
    /////////////////////////////////////////////////////////////////////

    @Override
    protected void clearListeners() {
        // Clearing under the state lock means it cannot fall between a synchronized cache update
        // and the notify call made inside it.
        synchronized (state) {
            listeners.clear();
        }
    }

}
