/*
 * Runs a step-by-step pairing handshake with the device and reports its progress to
 * PairingCallback listeners. requestConfirmation takes exclusive mode, records the role, names and
 * UUID, and sends a connection request; each reply in processPacket that carries the saved
 * connection id triggers the next write, in the order app UUID, device name, app name, confirm.
 * After the confirm reply the state waits for the user, and a connection-complete packet settles
 * it as accepted or rejected. All handshake state lives in ConnectionState under its monitor. A
 * poller fails a handshake whose elapsed time exceeds 30000 ms, and setState releases exclusive
 * mode at each final state.
 */
package app.sensor2;

import com.ralrevio.connector.packets.Packet;

import app.device.FeatureSupport;
import app.feature.PairingController;
import app.feature.Telemetry;
import app.logging.Logger;
import app.threading.RunnablePoller;

import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import wccp.ConfirmConnectionPacket;
import wccp.ConnectionCompletePacket;
import wccp.KeepAlivePacket;
import wccp.RequestConnectionPacket;
import wccp.SetConnectionAppNamePacket;
import wccp.SetConnectionAppUuidPacket;
import wccp.SetConnectionDeviceNamePacket;
import wccp.ShutdownPacket;

public class WccpHelper extends ControlPointHelper implements PairingController {
    /**
     * Callbacks added by setCallback; every one receives each state change.
     */
    private final CopyOnWriteArraySet<PairingController.PairingCallback> connectionListeners;
    private final WccpHelper.ConnectionState connectionState = new WccpHelper.ConnectionState();
    private final RunnablePoller timer;

    public WccpHelper(ControlPointHelper.ControlPointHost context) {
        super(context, 57353);
        this.connectionListeners = new CopyOnWriteArraySet();
        // Each poll during a running handshake fails it with TIMEOUT once elapsed time passes
        // 30000 ms; a poll outside a running handshake only stops the poller.
        this.timer = RunnablePoller.create(1000, "WCCP_Helper", new Runnable() {
            public void run() {
                synchronized(WccpHelper.this.connectionState) {
                    if (WccpHelper.this.connectionState.isRunning()) {
                        if (WccpHelper.this.timer.getElapsedMillis() > 30000L) {
                            Logger.info("WCCP_Helper", "onPoll TIMEOUT");
                            WccpHelper.this.setState(PairingController.PairingState.FAILED, PairingController.PairingError.TIMEOUT);
                        }
                    } else {
                        Logger.info("WCCP_Helper", "onPoll unexpected poll while not running");
                        WccpHelper.this.timer.stopPolling();
                    }

                }
            }
        });
    }

    /**
     * Returns true without looking at the write result.
     */
    private boolean sendConnectionConfirm(int connectionId) {
        Logger.debug("WCCP_Helper", "sendConnectionConfirm");
        byte[] data = ConfirmConnectionPacket.encode(connectionId);
        this.executeWriteBytesToHandle(data, 99);
        return true;
    }

    /**
     * A null encoding returns false and writes nothing; otherwise the bytes are written with 97
     * and true is returned whatever the write outcome.
     */
    private boolean sendSetConnectionAppName(int connectionId, String appName) {
        Logger.debug("WCCP_Helper", "sendSetConnectionAppName", appName);
        byte[] data = SetConnectionAppNamePacket.encode(connectionId, appName);
        if (data == null) {
            return false;
        } else {
            this.executeWriteBytesToHandle(data, 97);
            return true;
        }
    }

    /**
     * Same contract as sendSetConnectionAppName, written with 98.
     */
    private boolean sendSetConnectionAppUuid(int connectionId, UUID appUuid) {
        Logger.debug("WCCP_Helper", "sendSetConnectionAppUuid", appUuid);
        byte[] data = SetConnectionAppUuidPacket.encode(connectionId, appUuid);
        if (data == null) {
            return false;
        } else {
            this.executeWriteBytesToHandle(data, 98);
            return true;
        }
    }

    /**
     * Same contract as sendSetConnectionAppName, written with 100.
     */
    private boolean sendSetConnectionDeviceName(int connectionId, String deviceName) {
        Logger.debug("WCCP_Helper", "sendSetConnectionDeviceName", deviceName);
        byte[] data = SetConnectionDeviceNamePacket.encode(connectionId, deviceName);
        if (data == null) {
            return false;
        } else {
            this.executeWriteBytesToHandle(data, 100);
            return true;
        }
    }

    @Override
    protected void onConnected() {
        super.onConnected();
        this.registerCapability(Telemetry.DataType.ConfirmConnection);
    }

    /**
     * Only the state is reset to READY; connectionId and the stored role, names and UUID are kept,
     * so requestReconfirmation can reuse them.
     */
    @Override
    protected void onDisconnected() {
        super.onDisconnected();
        synchronized(this.connectionState) {
            Logger.trace("WCCP_Helper", "onDeviceNotConnected resetting confirmed state due to connection loss");
            this.connectionState.state = PairingController.PairingState.READY;
        }
    }

    @Override
    public void processPacket(Packet packet) {
        // The whole dispatch holds the connectionState monitor; setState takes the same monitor
        // again, which Java allows for the thread that already owns it.
        synchronized(this.connectionState) {
            int typeNumber = packet.getType();
            switch(typeNumber) {
            // Reply to the connection request: on success it supplies the connectionId that every
            // later reply must match, and the handshake moves on to the app UUID.
            case 96:
                if (this.connectionState.isRunning()) {
                    RequestConnectionPacket confirm = (RequestConnectionPacket) packet;
                    if (!confirm.getResult().isSuccess()) {
                        Logger.logFailure("WCCP_Helper", "processPacket", typeNumber, "FAILED", confirm.getResult());
                        this.setState(PairingController.PairingState.FAILED, PairingController.PairingError.DEVICE_ERROR);
                    } else {
                        this.connectionState.connectionId = confirm.getConnectionId();
                        Logger.debugDetail("WCCP_Helper", "processPacket saving connectionId", this.connectionState.connectionId);
                        this.sendSetConnectionAppUuid(this.connectionState.connectionId, this.connectionState.uuid);
                        this.timer.resetCounter();
                    }
                } else {
                    Logger.logUnexpected("WCCP_Helper", "processPacket", typeNumber, "UNEXPECTED");
                }
                break;
            // Reply to the app-name write, the last data step: a matching id leads to the confirm
            // write with 99.
            case 97:
                if (this.connectionState.isRunning()) {
                    SetConnectionAppNamePacket setName = (SetConnectionAppNamePacket) packet;
                    if (setName.getConnectionId() == this.connectionState.connectionId) {
                        this.sendConnectionConfirm(this.connectionState.connectionId);
                        this.timer.resetCounter();
                    } else {
                        Logger.logMismatch("WCCP_Helper", "processPacket", typeNumber, "MISMATCH", this.connectionState.connectionId, setName.getConnectionId());
                        this.setState(PairingController.PairingState.FAILED, PairingController.PairingError.CONNECTION_ID_MISMATCH);
                    }
                } else {
                    Logger.logUnexpected("WCCP_Helper", "processPacket", typeNumber, "UNEXPECTED");
                }
                break;
            // Reply to the app-UUID write: a success carrying the saved id leads to the
            // device-name write.
            case 98:
                if (this.connectionState.isRunning()) {
                    SetConnectionAppUuidPacket setUuid = (SetConnectionAppUuidPacket) packet;
                    if (setUuid.getResult().isSuccess()) {
                        if (setUuid.getConnectionId() == this.connectionState.connectionId) {
                            this.sendSetConnectionDeviceName(this.connectionState.connectionId, this.connectionState.deviceName);
                            this.timer.resetCounter();
                        } else {
                            Logger.logMismatch("WCCP_Helper", "processPacket", typeNumber, "MISMATCH", this.connectionState.connectionId, setUuid.getConnectionId());
                            this.setState(PairingController.PairingState.FAILED, PairingController.PairingError.CONNECTION_ID_MISMATCH);
                        }
                    } else {
                        Logger.logFailure("WCCP_Helper", "processPacket", typeNumber, "FAILED", setUuid.getResult());
                        this.setState(PairingController.PairingState.FAILED, PairingController.PairingError.DEVICE_ERROR);
                    }
                } else {
                    Logger.logUnexpected("WCCP_Helper", "processPacket", typeNumber, "UNEXPECTED");
                }
                break;
            // Reply to the confirm write: with success and a matching id, the poller is stopped
            // before the state becomes WAITING_USER_CONFIRMATION, and the outcome then comes as
            // packet type 101.
            case 99:
                if (this.connectionState.isRunning()) {
                    ConfirmConnectionPacket confirmConnection = (ConfirmConnectionPacket) packet;
                    if (confirmConnection.getResult().isSuccess()) {
                        if (confirmConnection.getConnectionId() == this.connectionState.connectionId) {
                            Logger.verbose("WCCP_Helper", "processPacket", typeNumber, "waiting for user confirmation");
                            this.timer.stopPolling();
                            this.setState(PairingController.PairingState.WAITING_USER_CONFIRMATION, (PairingController.PairingError)null);
                        } else {
                            Logger.logMismatch("WCCP_Helper", "processPacket", typeNumber, "MISMATCH", this.connectionState.connectionId, confirmConnection.getConnectionId());
                            this.setState(PairingController.PairingState.FAILED, PairingController.PairingError.CONNECTION_ID_MISMATCH);
                        }
                    } else {
                        this.setState(PairingController.PairingState.FAILED, PairingController.PairingError.DEVICE_ERROR);
                    }
                } else {
                    Logger.logUnexpected("WCCP_Helper", "processPacket", typeNumber, "UNEXPECTED");
                }
                break;
            // Reply to the device-name write: a matching id leads to the app-name write.
            case 100:
                if (this.connectionState.isRunning()) {
                    SetConnectionDeviceNamePacket setDeviceName = (SetConnectionDeviceNamePacket) packet;
                    if (setDeviceName.getConnectionId() == this.connectionState.connectionId) {
                        this.sendSetConnectionAppName(this.connectionState.connectionId, this.connectionState.appName);
                        this.timer.resetCounter();
                    } else {
                        Logger.logMismatch("WCCP_Helper", "processPacket", typeNumber, "MISMATCH", this.connectionState.connectionId, setDeviceName.getConnectionId());
                        this.setState(PairingController.PairingState.FAILED, PairingController.PairingError.CONNECTION_ID_MISMATCH);
                    }
                } else {
                    Logger.logUnexpected("WCCP_Helper", "processPacket", typeNumber, "UNEXPECTED");
                }
                break;
            // Completion is handled in any state and checked only against the saved connectionId,
            // which is still -1 if no 96 reply has succeeded.
            case 101:
                ConnectionCompletePacket notifyConnectionComplete = (ConnectionCompletePacket) packet;
                if (notifyConnectionComplete.getConnectionId() == this.connectionState.connectionId) {
                    ConnectionCompletePacket.Result result = notifyConnectionComplete.getResult();
                    Logger.verbose("WCCP_Helper", "processPacket", typeNumber, result);
                    // SUCCESS accepts, APP_CONNECTED changes nothing, and any other result
                    // rejects.
                    if (result == ConnectionCompletePacket.Result.SUCCESS) {
                        this.setState(PairingController.PairingState.ACCEPTED, (PairingController.PairingError)null);
                    } else if (result != ConnectionCompletePacket.Result.APP_CONNECTED) {
                        this.setState(PairingController.PairingState.REJECTED, (PairingController.PairingError)null);
                    }
                } else {
                    Logger.logMismatch("WCCP_Helper", "processPacket", typeNumber, "MISMATCH", this.connectionState.connectionId, notifyConnectionComplete.getConnectionId());
                    this.setState(PairingController.PairingState.FAILED, PairingController.PairingError.CONNECTION_ID_MISMATCH);
                }
                break;
            case 142:
                // the device's 142 packet is answered with a 142 packet of our own
                this.executeWriteBytesToHandle(KeepAlivePacket.encode(), 142);
            }

        }
    }

    /**
     * Writes the new state and reason under the lock. REJECTED, FAILED and ACCEPTED are final, so
     * they stop the poller and call isNamedFeatureEnabled("WCCP_Helper"), logged as releasing
     * exclusive mode. Listeners are notified on the handler after the lock is released.
     */
    private void setState(final PairingController.PairingState state, final PairingController.PairingError failure) {
        Logger.verbose("WCCP_Helper", "doStateChange", state, failure);
        synchronized(this.connectionState) {
            this.connectionState.failureReason = failure;
            this.connectionState.state = state;
            switch(state) {
            case READY:
            case WAITING_SETUP:
            case WAITING_USER_CONFIRMATION:
                break;
            case REJECTED:
            case FAILED:
            case ACCEPTED:
                this.timer.stopPolling();
                Logger.trace("WCCP_Helper", "doStateChange releasing exclusive mode...");
                this.isNamedFeatureEnabled("WCCP_Helper");
                break;
            default:
                Logger.logAssert("Unexpected enum constant " + state);
            }
        }

        if (!this.connectionListeners.isEmpty()) {
            this.handler.post(new Runnable() {
                public void run() {
                    Iterator iterator = WccpHelper.this.connectionListeners.iterator();

                    while(iterator.hasNext()) {
                        PairingController.PairingCallback connectionListener = (PairingController.PairingCallback)iterator.next();
                        connectionListener.onResult(state, failure);
                        // ACCEPTED is the only state that also triggers onStarted, called right
                        // after onResult for the same listener.
                        if (state == PairingController.PairingState.ACCEPTED) {
                            connectionListener.onStarted();
                        }
                    }

                }
            });
        }

    }

    /**
     * Callbacks accumulate rather than replace one another, and adding the same one twice has no
     * effect.
     */
    @Override
    public void setCallback(PairingController.PairingCallback netListener) {
        this.connectionListeners.add(netListener);
    }

    /**
     * Checks run in order: an ADMIN role needs feature 0, exclusive mode must be obtained with
     * 57353, and no handshake may be running; any failed check returns false. Otherwise the state
     * becomes WAITING_SETUP, the poller starts and the request is written with 96; true is
     * returned without checking the write, and the outcome arrives later through the callbacks.
     */
    public boolean requestConfirmation(PairingController.PairingRole role, String deviceName, UUID appUuid, String appName) {
        Logger.logRequest("WCCP_Helper", "requestConfirmation", role, deviceName, appUuid, appName);
        if (role == PairingController.PairingRole.ADMIN && !FeatureSupport.isFeatureEnabled(0)) {
            Logger.logAssert("ADMIN connection require the ADMIN_CONFIRMED_CONNECTION feature to be enabled");
            return false;
        } else {
            Logger.trace("WCCP_Helper", "requestConfirmation requesting exclusive mode...");
            if (!this.isNamedFeatureEnabledWithArgs("WCCP_Helper", 57353)) {
                Logger.info("WCCP_Helper", "requestConfirmation failed to obtain exclusive mode");
                return false;
            } else {
                synchronized(this.connectionState) {
                    if (this.connectionState.isRunning()) {
                        Logger.info("WCCP_Helper", "requestConfirmation procedure already running");
                        return false;
                    }

                    // These values outlive the handshake so requestReconfirmation can repeat it;
                    // failureReason is cleared for the new attempt.
                    this.connectionState.confirmationType = role;
                    this.connectionState.deviceName = deviceName;
                    this.connectionState.uuid = appUuid;
                    this.connectionState.appName = appName;
                    this.connectionState.failureReason = null;
                }

                this.setState(PairingController.PairingState.WAITING_SETUP, (PairingController.PairingError)null);
                this.timer.start();
                byte[] data = RequestConnectionPacket.encode(role);
                this.executeWriteBytesToHandle(data, 96);
                return true;
            }
        }
    }

    /**
     * Returns whether the shutdown write with 143 was accepted.
     */
    public boolean sendShutdown() {
        Logger.debug("WCCP_Helper", "sendShutdown");
        byte[] data = ShutdownPacket.encode();
        return this.executeWriteBytesToHandle(data, 143).isCommandOk();
    }

    /**
     * Repeats the last requestConfirmation with its stored role, names and UUID, and returns false
     * if any of them was never set; the call is made while holding the lock, which re-enters the
     * same monitor.
     */
    @Override
    public boolean requestReconfirmation() {
        Logger.debug("WCCP_Helper", "requestReconfirmation");
        synchronized(this.connectionState) {
            if (this.connectionState.confirmationType != null && this.connectionState.deviceName != null && this.connectionState.uuid != null && this.connectionState.appName != null) {
                return this.requestConfirmation(this.connectionState.confirmationType, this.connectionState.deviceName, this.connectionState.uuid, this.connectionState.appName);
            } else {
                Logger.logMismatch("WCCP_Helper", "requestReconfirmation insufficient data", this.connectionState.confirmationType, this.connectionState.deviceName, this.connectionState.uuid, this.connectionState.appName);
                return false;
            }
        }
    }

    /**
     * Runnables already posted but not yet run create their iterator when they run, so they find
     * the cleared set.
     */
    @Override
    protected void clearListeners() {
        this.connectionListeners.clear();
    }

    /**
     * connectionId is -1 until a successful 96 reply, state starts at READY, and isRunning is true
     * while the state's isWaiting() is true.
     */
    private static class ConnectionState {
        PairingController.PairingError failureReason;
        int connectionId;
        PairingController.PairingRole confirmationType;
        String deviceName;
        UUID uuid;
        String appName;
        PairingController.PairingState state;

        private ConnectionState() {
            this.connectionId = -1;
            this.state = PairingController.PairingState.READY;
        }

        boolean isRunning() {
            return this.state.isWaiting();
        }
    }
}
