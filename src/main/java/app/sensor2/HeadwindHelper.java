/*
 * Keeps a device's fan speed, mode and six-value configuration, updates them from incoming packets
 * and passes each change on to calibration listeners. On connect it registers its telemetry
 * capability and requests the configuration. Replies and unsolicited notifications are handled by
 * processPacket, which updates the shared Configuration under its own lock and then calls one of
 * the notify methods. Each notify method logs and then posts a runnable to the inherited handler,
 * so listener callbacks run there and not on the packet thread. The status integer given to
 * listeners is 0 for an unsolicited notification, 1 or 2 for a set reply that succeeded or failed,
 * and 3 or 4 for a get reply that succeeded or failed.
 */
package app.sensor2;

import com.ralrevio.connector.packets.Packet;

import java.util.concurrent.CopyOnWriteArraySet;

import app.feature.CalibrationListener;
import app.feature.Telemetry;
import app.hcp.packet.GetConfigPacket;
import app.hcp.packet.GetFanSpeedPacket;
import app.hcp.packet.GetModePacket;
import app.hcp.packet.ResetConfigPacket;
import app.hcp.packet.SetConfigPacket;
import app.hcp.packet.SetFanSpeedPacket;
import app.hcp.packet.SetModePacket;
import app.hcp.packet.SettingsPacket;
import app.logging.Logger;

public class HeadwindHelper extends ControlPointHelper {

    /**
     * Last known device values. Every field stays null until a successful reply or notification
     * fills it, and processPacket reads and writes them only inside synchronized (config).
     */
    private class Configuration {
        Integer mode;
        Double fanSpeed;
        Integer gainA;
        Integer gainB;
        Integer gainC;
        Integer gainD;
        Integer rangeLow;
        Integer rangeHigh;
    }

    /**
     * Copy-on-write lets the posted runnables iterate while listeners are added or cleared on
     * another thread, without ConcurrentModificationException.
     */
    private final CopyOnWriteArraySet<CalibrationListener> listeners = new CopyOnWriteArraySet<>();

    private final Configuration config = new Configuration();

    public HeadwindHelper(ControlPointHelper.ControlPointHost ctx) {
        super(ctx, 0xE038);
    }

    @Override
    protected void onConnected() {
        super.onConnected();
        registerCapability(Telemetry.DataType.Headwind);
        // The reply arrives as packet type 277 and is handled in processPacket; the boolean result
        // is ignored here.
        sendGetConfiguration();
    }

    /////////////////////////////////////////////////////////////////////
    // Notifications to Listeners
    /////////////////////////////////////////////////////////////////////

    public void notifyConfiguration(final int state,
                                    final Integer gainA, final Integer gainB,
                                    final Integer gainC, final Integer gainD,
                                    final Integer rangeLow, final Integer rangeHigh) {
        Logger.infoPair("Headwind_Helper", "notifyConfiguration", state,
                "[" + gainA + ", " + gainB + ", " + gainC + ", " + gainD + ", " + rangeLow + ", " + rangeHigh + "]");
        // With no listeners nothing is posted, but the call is still logged.
        if (listeners.isEmpty()) return;

        // The arguments are final captures, so the runnable reports the values as they were at the
        // call even if the cache changes before it runs.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (CalibrationListener listener : listeners) {
                    listener.onSettings(state, gainA, gainB, gainC, gainD, rangeLow, rangeHigh);
                }
            }
        });
    }

    public void notifyFanSpeedPercent(final int state, final Double fanSpeedPercent) {
        Logger.infoPair("Headwind_Helper", "notifyFanSpeedPercent", state, fanSpeedPercent);
        if (listeners.isEmpty()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (CalibrationListener listener : listeners) {
                    // Fan speed reaches listeners through onPowerValue and is null if no fan speed
                    // has been received yet.
                    listener.onPowerValue(state, fanSpeedPercent);
                }
            }
        });
    }

    public void notifyMode(final int state, final Integer mode) {
        Logger.infoPair("Headwind_Helper", "notifyMode", state, mode);
        if (listeners.isEmpty()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (CalibrationListener listener : listeners) {
                    // Mode goes to onValue and is null until the first mode reply or settings
                    // notification.
                    listener.onValue(state, mode);
                }
            }
        });
    }

    /**
     * Carries only the reply's success flag; the cached configuration is left as it was.
     */
    public void notifyResetConfiguration(final boolean success) {
        Logger.info("Headwind_Helper", "notifyResetConfiguration");
        if (listeners.isEmpty()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (CalibrationListener listener : listeners) {
                    listener.onEnabled(success);
                }
            }
        });
    }

    /////////////////////////////////////////////////////////////////////
    // Outgoing Commands
    /////////////////////////////////////////////////////////////////////

    public boolean sendGetConfiguration() {
        Logger.debug("Headwind_Helper", "sendGetConfiguration");
        // 277 is the packet type whose case in processPacket caches the configuration. The
        // returned flag is the write result's isCommandOk(), not the configuration itself.
        return executeWriteByte(GetConfigPacket.getOpCode(), 277).isCommandOk();
    }

    /////////////////////////////////////////////////////////////////////
    // Incoming Notifications
    /////////////////////////////////////////////////////////////////////

    @Override
    public void processPacket(Packet packet) {
        // Each reply case caches the new value only on success, then notifies with the cached
        // value either way, so a failed reply reports the previous value, or null, with a failure
        // status. Example: after a successful fan speed of 40.0, a failed 276 notifies status 2
        // with 40.0.
        switch (packet.getType()) {
            case 275:
                synchronized (config) {
                    GetFanSpeedPacket resp = (GetFanSpeedPacket) packet;
                    boolean success = resp.isOk();
                    if (success) {
                        config.fanSpeed = resp.getFanSpeed();
                    }
                    notifyFanSpeedPercent(success ? 3 : 4, config.fanSpeed);
                }
                break;
            case 277:
                synchronized (config) {
                    GetConfigPacket resp = (GetConfigPacket) packet;
                    boolean success = resp.isOk();
                    if (success) {
                        // All six fields are replaced together inside the lock, so one reply never
                        // leaves a mix of old and new values.
                        config.gainA = resp.getHrZone1();
                        config.gainB = resp.getHrZone2();
                        config.gainC = resp.getHrZone3();
                        config.gainD = resp.getHrZone4();
                        config.rangeLow = resp.getMinHr();
                        config.rangeHigh = resp.getMaxHr();
                    }
                    // The notify call only logs and posts a runnable, so listener code does not
                    // run while this lock is held.
                    notifyConfiguration(success ? 3 : 4,
                            config.gainA, config.gainB, config.gainC, config.gainD,
                            config.rangeLow, config.rangeHigh);
                }
                break;
            case 280:
                synchronized (config) {
                    GetModePacket resp = (GetModePacket) packet;
                    boolean success = resp.isOk();
                    if (success) {
                        config.mode = resp.getMode();
                    }
                    notifyMode(success ? 3 : 4, config.mode);
                }
                break;
            case 302:
                synchronized (config) {
                    SettingsPacket notification = (SettingsPacket) packet;
                    // One settings notification updates both fan speed and mode, from its value
                    // and its flags. Both are reported with status 0, and no success flag is
                    // checked.
                    config.fanSpeed = notification.getValue();
                    config.mode = notification.getFlags();
                    notifyFanSpeedPercent(0, config.fanSpeed);
                    notifyMode(0, config.mode);
                }
                break;
            case 276:
                synchronized (config) {
                    SetFanSpeedPacket resp = (SetFanSpeedPacket) packet;
                    boolean success = resp.isOk();
                    if (success) {
                        config.fanSpeed = resp.getFanSpeed();
                    }
                    notifyFanSpeedPercent(success ? 1 : 2, config.fanSpeed);
                }
                break;
            case 278:
                synchronized (config) {
                    SetConfigPacket resp = (SetConfigPacket) packet;
                    boolean success = resp.isOk();
                    if (success) {
                        config.gainA = resp.getHrZone1();
                        config.gainB = resp.getHrZone2();
                        config.gainC = resp.getHrZone3();
                        config.gainD = resp.getHrZone4();
                        config.rangeLow = resp.getMinHr();
                        config.rangeHigh = resp.getMaxHr();
                    }
                    notifyConfiguration(success ? 1 : 2,
                            config.gainA, config.gainB, config.gainC, config.gainD,
                            config.rangeLow, config.rangeHigh);
                }
                break;
            case 281:
                synchronized (config) {
                    SetModePacket resp = (SetModePacket) packet;
                    boolean success = resp.isOk();
                    if (success) {
                        config.mode = resp.getMode();
                    }
                    notifyMode(success ? 1 : 2, config.mode);
                }
                break;
            case 279:
                // A reset reply changes no cached state, so no lock is taken.
                ResetConfigPacket resp = (ResetConfigPacket) packet;
                notifyResetConfiguration(resp.isOk());
                break;
        }
    }

    /////////////////////////////////////////////////////////////////////
    // Misc Methods
    /////////////////////////////////////////////////////////////////////

    @Override
    protected void clearListeners() {
        // Empties only this class's own listener set.
        listeners.clear();
    }
}
