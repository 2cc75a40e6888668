/*
 * Drives a firmware upgrade of a connected sensor as a state machine. A user_upgrade either stages
 * a firmware file already on disk or downloads it first. The device is then either sent an
 * init-transfer request at once, or interrupted, awaited on reconnect and optionally reconfirmed
 * before that request. Download callbacks, poller ticks, connection changes, device response
 * packets and pairing results all become UpgradeEvents that handleEvent passes to the current
 * UpgradeState under the session monitor. States advance through setState, and every finish or
 * failure goes through gotoReadyState, which clears the staged firmware, download and retry count
 * held in the shared Session.
 */
package app.sensor2;

import android.content.Context;

import analytics.Analytics;
import app.ble.gatt.BluetoothToggler;
import app.feature.PairingController;
import app.feature.Telemetry;
import app.logging.TagLogger;
import app.selftest.EndTransferPacket;
import app.selftest.InitDataTransferPacket;
import app.selftest.ReadDeviceInfoPacket;
import app.threading.RunnablePoller;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.crux.sensor.CruxFirmwareUpgradeResult;
import device.info.FirmwareRevisionPacket;
import download.AsyncDownload;
import download.AsyncFileDownload;
import firmware.FirmwareLocation;
import firmware.FirmwarePackage;
import firmware.FirmwareSource;
import firmware.FirmwareTransfer;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * This handler is responsible to upgrade device's firmware.
 * <p/>
 * Firmware download is performed on demand.
 */
class FirmwareUpgradeHelper extends FirmwareControlHelper {

    private final TagLogger log = new TagLogger("FCP_HelperGen2");

    /**
     * Inputs to the state machine; entry is never raised from outside but is sent by setState to
     * each state it is given.
     */
    private enum UpgradeEvent {
        confirmation_accepted, confirmation_failed, data_packet_req_rsp, device_connected,
        device_disconnected, download_complete, download_failed, download_progress,
        end_transfer_req_rsp, init_transfer_req_rsp, timer_tick, user_cancel, user_upgrade,
        entry
    }

    /**
     * Base of the states. onEvent returns a result code for the caller of handleEvent, or null
     * when the event yields none. isActive is true for every state except READY; isBusy reports it
     * and setState uses it to choose how to stop the poller.
     */
    private abstract class UpgradeState {

        abstract Integer onEvent(UpgradeEvent event, Object... args);

        boolean isActive() {
            return true;
        }

        @Override
        public abstract String toString();
    }

    /**
     * Idle state, the only one that starts an upgrade; the first argument of user_upgrade must be
     * a FirmwareSource.
     */
    private class ReadyState extends UpgradeState {
        @Override
        Integer onEvent(UpgradeEvent event, Object... args) {
            // returned as is when exclusive mode could not be obtained
            int result = 1;
            switch (event) {
                case entry:
                    break;
                case user_upgrade:
                    // If exclusive mode is refused, nothing is staged, the state stays READY and 1
                    // is returned.
                    if (requestExclusiveMode(false)) {
                        FirmwareSource fs = (FirmwareSource)args[0];
                        File file = fs.getFile(context, FirmwareSource.FirmwareFileType.WFFIRMWARE);
                        // A file already on disk is staged straight away; otherwise it is fetched
                        // to that same path, and DOWNLOAD stages it when download_complete
                        // arrives.
                        if (file.isFile()) {
                            result = stageFirmware(file);
                            if (result == 0) {
                                notifyDownloadProgress(100, true);
                                // When the connection state's isElemnt is true the transfer starts
                                // at once; otherwise the device is interrupted and RESTART waits
                                // for it to reconnect before the transfer.
                                if (getHost().getConnectionState().isElemnt()) {
                                    sendInitTransferRequest();
                                    setState(new InitFlashState());
                                } else {
                                    postInterrupt("FCP_HelperGen2 DOWNLOAD NOT NEEDED");
                                    notifyFlashProgress(0, false);
                                    setState(new RestartState());
                                }
                            } else {
                                log.error("prepareRestart FAILED", result);
                                // Failures here return to READY without notifyUpgradeFailed; the
                                // code reaches the caller as the return value instead.
                                gotoReadyState(result);
                            }
                        } else {
                            String downloadUrl = fs.getDownloadUrl(FirmwareSource.FirmwareFileType.WFFIRMWARE);
                            result = startDownload(downloadUrl, file);
                            if (result == 0) {
                                setState(new DownloadState());
                            } else {
                                log.error("startDownload FAILED", result);
                                gotoReadyState(result);
                            }
                        }
                    }
                    // Unlike the other events, user_upgrade always yields a code here: 0 when
                    // staging or the download started, 1 when exclusive mode was refused, else the
                    // staging or download error.
                    return result;
                case user_cancel:
                case device_connected:
                case device_disconnected:
                case confirmation_accepted:
                    log.debug("Ignoring event", event, "in state", this);
                    break;
                case download_progress:
                case download_complete:
                case download_failed:
                case timer_tick:
                case init_transfer_req_rsp:
                case data_packet_req_rsp:
                case end_transfer_req_rsp:
                case confirmation_failed:
                    log.error("Unexpected event", event, "in state", this);
                    break;
                default:
                    throw new AssertionError(event);
            }
            return null;
        }

        @Override
        boolean isActive() {
            return false;
        }

        @Override
        public String toString() {
            return "READY";
        }
    }

    /**
     * Waits for the download started by READY; its listener delivers download_progress,
     * download_complete and download_failed.
     */
    private class DownloadState extends UpgradeState {

        /**
         * Last percent reported, so repeated callbacks with the same value, such as 40 then 40,
         * notify only once.
         */
        private int lastPercent = 0;

        @Override
        Integer onEvent(UpgradeEvent event, Object... args) {
            switch (event) {
                case entry:
                    break;
                case user_upgrade:
                    // A second upgrade request while one runs returns 16, the same code
                    // stageFirmware and startDownload return when one is already in progress.
                    return 16;
                case device_disconnected:
                    notifyUpgradeFailed(2);
                    gotoReadyState(2);
                    break;
                case user_cancel:
                    synchronized (session) {
                        // Cancels the running download before the reset; the listener ignores a
                        // CANCELLED failure, so this adds no download_failed event.
                        session.download.cancel();
                    }
                    notifyUpgradeFailed(17);
                    gotoReadyState(17);
                    return 17;
                case download_progress:
                    int percent = (int)args[0];
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        notifyDownloadProgress(percent, false);
                    }
                    break;
                case download_complete:
                    File file = (File)args[0];
                    synchronized (session) {
                        // Cleared before staging, so that if staging fails gotoReadyState finds no
                        // download to cancel.
                        session.download = null;
                    }
                    int result = stageFirmware(file);
                    if (result == 0) {
                        lastPercent = 100;
                        notifyDownloadProgress(100, true);
                        if (getHost().getConnectionState().isElemnt()) {
                            sendInitTransferRequest();
                            setState(new InitFlashState());
                        } else {
                            postInterrupt("FCP_HelperGen2 DOWNLOAD COMPLETE");
                            notifyFlashProgress(0, false);
                            setState(new RestartState());
                        }
                    } else {
                        log.error("prepareRestart FAILED", result);
                        notifyUpgradeFailed(result);
                        gotoReadyState(result);
                    }
                    break;
                case download_failed:
                    int errorCode = (int)args[0];
                    notifyUpgradeFailed(errorCode);
                    gotoReadyState(errorCode);
                    break;
                case timer_tick:
                    // Ticks are handled on every poll, but the message is logged only while
                    // elapsed seconds is a multiple of 5, for example at 5, 10 and 15.
                    if (timer.getElapsedSeconds()%5 == 0) {
                        log.info("Still DOWNLOADING...");
                    }
                    break;
                case device_connected:
                    log.debug("Ignoring event", event, "in state", this);
                    break;
                case init_transfer_req_rsp:
                case data_packet_req_rsp:
                case end_transfer_req_rsp:
                case confirmation_accepted:
                case confirmation_failed:
                    log.error("Unexpected event", event, "in state", this);
                    break;
                default:
                    throw new AssertionError(event);
            }
            return null;
        }

        @Override
        public String toString() {
            return "DOWNLOAD";
        }
    }

    /**
     * Waits for the device's answer to the init-transfer request, which processPacket delivers as
     * init_transfer_req_rsp carrying an InitDataTransferPacket.
     */
    private class InitFlashState extends UpgradeState {

        @Override
        Integer onEvent(UpgradeEvent event, Object... args) {
            switch (event) {
                case entry:
                    break;
                case device_disconnected:
                    notifyUpgradeFailed(2);
                    gotoReadyState(2);
                    break;
                case user_cancel:
                    // From this state on, a cancel also sends the device a reboot request before
                    // returning to READY.
                    sendRebootRequest();
                    notifyUpgradeFailed(17);
                    gotoReadyState(17);
                    break;
                case user_upgrade:
                    return 16;
                case timer_tick:
                    if (timer.getElapsedSeconds()%5 == 0) log.info("Still INITIALIZING FLASH...");
                    break;
                case init_transfer_req_rsp:
                    InitDataTransferPacket initTansferPacket = (InitDataTransferPacket)args[0];
                    FirmwareTransfer firmware;
                    synchronized (session) {
                        // The staged firmware was set by stageFirmware before this state could be
                        // entered, on either the direct path or through RESTART.
                        firmware = session.firmware;
                    }
                    if (initTansferPacket.isSuccessful()) {
                        log.info("handleEvent_INITIALIZING_FLASH FCPR_InitDataTansferPacket OK");
                        // The bootloader command version is passed on only when the device reports
                        // it; otherwise the transfer keeps its own setting.
                        if (initTansferPacket.isBootloaderCommandVersionKnown()) {
                            log.info("setBootloadCommandVersion", initTansferPacket.getBootloaderCommandVersion());
                            firmware.setBootloadCommandVersion(initTansferPacket.getBootloaderCommandVersion());
                        }
                        // Aborting needs an explicit report that encryption is unsupported; an
                        // unknown answer goes on to the first data packet.
                        if (initTansferPacket.isSupportsEncryptionKnown() && !initTansferPacket.isSupportsEncryption()) {
                            log.error("device does not support encrypted firmware");
                            postInterrupt("FCP_HelperGen2 ENCRYPTED_NOT_SUPPORTED");
                            notifyUpgradeFailed(9);
                            gotoReadyState(9);
                        } else {
                            // Only the first data packet is sent here; each later one is sent by
                            // FLASH in reply to data_packet_req_rsp.
                            sendDataPacket(firmware);
                            setState(new FlashState());
                        }
                    } else {
                        synchronized (session) {
                            // retryCount counts failed responses: failures 1 and 2 resend the
                            // request, failure 3 makes it 3, above 2, and ends with code 4.
                            // gotoReadyState resets it to 0.
                            session.retryCount++;
                            if (session.retryCount > 2) {
                                log.error("handleEvent_INITIALIZING_FLASH FCPR_InitDataTansferPacket FAILED - done");
                                notifyUpgradeFailed(4);
                                gotoReadyState(4);
                            } else {
                                log.warn("handleEvent_INITIALIZING_FLASH FCPR_InitDataTansferPacket FAILED - retry");
                                sendInitTransferRequest();
                                timer.stop();
                            }
                        }
                    }
                    break;
                case data_packet_req_rsp:
                case end_transfer_req_rsp:
                    log.error("Unexpected event", event, "in state", this);
                    break;
                case download_progress:
                case download_complete:
                case download_failed:
                case confirmation_accepted: // THIS IS UNEXPECTED
                case confirmation_failed: // THIS IS UNEXPECTED
                case device_connected: // THIS IS UNEXPECTED
                    log.error("Unexpected event", event, "in state", this);
                    break;
                default:
                    throw new AssertionError(event);
            }
            return null;
        }

        private InitFlashState() {
            super();
        }

        @Override
        public String toString() {
            return "INIT_FLASH";
        }
    }

    /**
     * Streams firmware data, one packet per data_packet_req_rsp, until end_transfer_req_rsp
     * reports the outcome.
     */
    private class FlashState extends UpgradeState {

        /**
         * Last flash percent reported; only a changed value reaches notifyFlashProgress.
         */
        private int lastPercent = 0;

        @Override
        Integer onEvent(UpgradeEvent event, Object... args) {
            switch (event) {
                case entry:
                    break;
                case device_disconnected:
                    notifyUpgradeFailed(2);
                    gotoReadyState(2);
                    break;
                case user_upgrade:
                    return 16;
                case user_cancel:
                    sendRebootRequest();
                    notifyUpgradeFailed(17);
                    gotoReadyState(17);
                    break;
                case timer_tick:
                    if (timer.getElapsedSeconds()%5 == 0) log.info("Still FLASHING...");
                    break;
                case data_packet_req_rsp:
                    FirmwareTransfer firmware;
                    synchronized (session) {
                        firmware = session.firmware;
                    }
                    // When hasDataToSend is false nothing is written and the state only logs,
                    // staying in FLASH until another event arrives.
                    if (firmware.hasDataToSend()) {
                        Integer progress = sendDataPacket(firmware);
                        // sendDataPacket returns null for every opcode other than 5, so those
                        // packets leave the reported progress unchanged.
                        if (progress != null && progress != lastPercent) {
                            notifyFlashProgress((lastPercent = progress), false);
                        }
                    } else {
                        log.info("firmware has no more data");
                    }
                    break;
                case end_transfer_req_rsp:
                    EndTransferPacket endTransferPacket = (EndTransferPacket)args[0];
                    // The reboot request goes out whether or not the end of transfer succeeded.
                    sendRebootRequest();
                    if (endTransferPacket.isSuccessful()) {
                        // The upgrade time reported is the poller's elapsed time; Bluetooth is
                        // then toggled after a delay and the state returns to READY with result 0.
                        Analytics.sendFirmwareUpgradeTime(context, getHost().getConnectionState(), timer.getElapsedMillis());

                        notifyFlashProgress(100, true);
                        bluetoothToggler.toggleAfter(1000);
                        gotoReadyState(0);
                    } else {
                        log.error("FCPR_EndTransferPacket failed");
                        notifyUpgradeFailed(4);
                        gotoReadyState(4);
                    }
                    break;
                case download_progress:
                case download_complete:
                case download_failed:
                case device_connected: // THIS IS UNEXPECTED
                case init_transfer_req_rsp:
                case confirmation_accepted:
                case confirmation_failed:
                    log.error("Unexpected event", event, "in state", this);
                    break;
                default:
                    throw new AssertionError(event);
            }
            return null;
        }

        @Override
        public String toString() {
            return "FLASH";
        }
    }

    /**
     * Entered after the device reconnects and a ConfirmConnection procedure was found;
     * confirmationListener turns its outcome into confirmation_accepted or confirmation_failed.
     */
    private class ReconfirmConnectionState extends UpgradeState {

        @Override
        Integer onEvent(UpgradeEvent event, Object... args) {
            switch (event) {
                case entry:
                    break;
                case device_disconnected:
                    notifyUpgradeFailed(2);
                    gotoReadyState(2);
                    break;
                case user_upgrade:
                    return 16;
                case user_cancel:
                    sendRebootRequest();
                    notifyUpgradeFailed(17);
                    gotoReadyState(17);
                    break;
                case timer_tick:
                    if (timer.getElapsedSeconds()%5 == 0) log.info("Still RECONFIRMING_CONNECTION...");
                    break;
                case download_progress:
                case download_complete:
                case download_failed:
                case device_connected:
                case init_transfer_req_rsp:
                case data_packet_req_rsp:
                case end_transfer_req_rsp:
                    log.error("Unexpected event", event, "in state", this);
                    break;
                case confirmation_accepted:
                    // Exclusive mode was released in RESTART before reconfirmation; it is taken
                    // back with assertOk true, so a refusal throws AssertionError rather than
                    // continuing without it.
                    requestExclusiveMode(true);
                    sendInitTransferRequest();
                    setState(new InitFlashState());
                    break;
                case confirmation_failed:
                    // A rejected or failed confirmation is reported with the same code 2 as a
                    // disconnect.
                    notifyUpgradeFailed(2);
                    gotoReadyState(2);
                    break;
                default:
                    throw new AssertionError(event);
            }
            return null;
        }

        @Override
        public String toString() {
            return "CONF_CONN";
        }
    }

    /**
     * Waits for the device to return after postInterrupt, failing once 30 elapsed seconds pass
     * without device_connected.
     */
    private class RestartState extends UpgradeState {
        @Override
        Integer onEvent(UpgradeEvent event, Object... args) {
            switch (event) {
                case entry:
                    break;
                case device_disconnected:
                    // A disconnect is expected while the device restarts, so here it does not fail
                    // the upgrade.
                    log.debug("Ignoring event", event, "in state", this);
                    break;
                case user_upgrade:
                    return 16;
                case user_cancel:
                    notifyUpgradeFailed(17);
                    gotoReadyState(17);
                    break;
                case timer_tick:
                    long elapsedSeconds = timer.getElapsedSeconds();
                    if (elapsedSeconds % 5 == 0) {
                        log.info("Still RESTARTING...");
                    }

                    // Uses >= rather than ==, so the timeout still fires if a tick lands after 30
                    // seconds instead of at exactly 30.
                    if (elapsedSeconds >= 30) {
                        log.error("TIMEOUT");
                        notifyUpgradeFailed(2);
                        gotoReadyState(2);
                    }
                    break;
                case init_transfer_req_rsp:
                case data_packet_req_rsp:
                case end_transfer_req_rsp:
                case confirmation_accepted:
                case confirmation_failed:
                case download_progress:
                case download_complete:
                case download_failed:
                    log.error("Unexpected event", event, "in state", this);
                    break;
                case device_connected:
                    // The host is searched for a ConfirmConnection match; if one exists,
                    // reconfirmation runs before flashing, otherwise the init-transfer request
                    // goes out at once.
                    PairingController confirmationProcedure =
                        (PairingController)getHost().findMatch(Telemetry.DataType.ConfirmConnection);
                    if (confirmationProcedure != null) {
                        // Released with assertOk true, so if the release fails an AssertionError
                        // is thrown before reconfirmation starts.
                        releaseExclusiveMode(true);
                        confirmationProcedure.setCallback(confirmationListener);
                        confirmationProcedure.requestReconfirmation();
                        setState(new ReconfirmConnectionState());
                    } else {
                        sendInitTransferRequest();
                        setState(new InitFlashState());
                    }
                    break;
                default:
                    throw new AssertionError(event);
            }
            return null;
        }

        @Override
        public String toString() {
            return "RESTART";
        }
    }

    /**
     * All mutable upgrade data, shared between the poller, download callbacks, packet handling and
     * pairing callbacks; each read and write in this class synchronizes on this object.
     */
    private class Session {

        /**
         * Firmware staged by stageFirmware; while non-null it blocks a second staging, and
         * gotoReadyState clears it.
         */
        FirmwareTransfer firmware;

        /**
         * Running download; while non-null startDownload refuses to start another.
         */
        AsyncFileDownload download;

        /**
         * Latest bootloader info, from the constructor or packet type 34, used to build each
         * init-transfer request.
         */
        ReadDeviceInfoPacket bootloaderInfo;

        /**
         * Latest firmware revision, from the constructor or packet type 37; its location decides
         * where stageFirmware targets the firmware.
         */
        FirmwareRevisionPacket firmwareRevision;

        /**
         * Current state; replaced only through setState.
         */
        UpgradeState state = new ReadyState();

        /**
         * Result code of the last upgrade, stored by gotoReadyState.
         */
        Integer   result;

        int retryCount;
    }

    private final Context context;
    private final Session session = new Session();
    private final BluetoothToggler bluetoothToggler;
    /**
     * Poller whose runnable feeds timer_tick events into the state machine; states read its
     * elapsed time for periodic logging, the RESTART timeout and the reported upgrade time.
     */
    private final RunnablePoller timer = RunnablePoller.create(1000, "FCP_HelperGen2",
        new Runnable() {
            @Override
            public void run() {
                handleEvent(UpgradeEvent.timer_tick);
            }
        });

    public FirmwareUpgradeHelper(Context context, FirmwareControlHost host,
                                 ReadDeviceInfoPacket info,
                                 FirmwareRevisionPacket revision) {
        // The same 57346 value is passed when exclusive mode is requested.
        super(host, 57346);
        this.context = context;
        this.bluetoothToggler = new BluetoothToggler(context, 1000, "FCP_HelperGen2");
        session.bootloaderInfo = info;
        session.firmwareRevision = revision;
        // session.state already holds a ReadyState, so this call changes nothing and only sends
        // entry to the new instance.
        setState(new ReadyState());
    }

    @Override
    protected void onConnected() {
        log.info("onDeviceConnected");
        handleEvent(UpgradeEvent.device_connected);
    }

    /**
     * Any connection state change counts as a disconnect; READY and RESTART ignore it, and every
     * other state fails the upgrade with code 2.
     */
    @Override
    protected void onStateChanging() {
        log.info("onDeviceNotConnected");
        handleEvent(UpgradeEvent.device_disconnected);
    }

    @Override
    public void processPacket(Packet packet) {
        switch (packet.getType()) {
            case 33:
                log.verbose("processPacket", packet);
                handleEvent(UpgradeEvent.init_transfer_req_rsp, packet);
                break;
            case 23:
                log.verbose("processPacket", packet);
                handleEvent(UpgradeEvent.data_packet_req_rsp, packet);
                break;
            case 31:
                log.verbose("processPacket", packet);
                handleEvent(UpgradeEvent.end_transfer_req_rsp, packet);
                break;
            case 34:
                synchronized (session) {
                    session.bootloaderInfo = (ReadDeviceInfoPacket)packet;
                }
                break;
            case 37:
                synchronized (session) {
                    session.firmwareRevision = (FirmwareRevisionPacket)packet;
                }
                break;
        }
    }

    @Override
    protected void clearListeners() {
    }

    @Override
    public void cancelFirmwareUpgrade() {
        log.info("cancelFirmwareUpgrade");
        handleEvent(UpgradeEvent.user_cancel);
    }

    @Override
    public boolean isBusy() {
        // True in every state but READY.
        synchronized (session) {
            return session.state.isActive();
        }
    }

    /**
     * When the connection state's isElemnt is true, the feature request carries the extra 57350
     * argument. With assertOk true a refusal throws AssertionError; with false the caller gets
     * false and must handle it.
     */
    private boolean requestExclusiveMode(boolean assertOk) {
        boolean ok = (getHelperConnection().getConnectionState().isElemnt()) ?
            isNamedFeatureEnabledWithArgs("FCP_HelperGen2", 57346, 57350) :
            isNamedFeatureEnabledWithArgs("FCP_HelperGen2", 57346);
        log.infoOrError(ok, "requestExclusiveMode assert=", assertOk, "ok=", ok);
        if (assertOk && !ok) throw new AssertionError();
        return ok;
    }

    private boolean releaseExclusiveMode(boolean assertOk) {
        boolean ok = isNamedFeatureEnabled("FCP_HelperGen2");
        log.infoOrError(ok, "releaseExclusiveMode assert=", assertOk, "ok=", ok);
        if (assertOk && !ok) throw new AssertionError();
        return ok;
    }

    /**
     * Returns 0 after claiming session.firmware, or an error: 2 when not connected, 13 when the
     * target is neither A_SIDE nor B_SIDE, 11 when no package can be built from the file, 10 when
     * the package holds no firmware, and 16 when firmware is already staged.
     */
    private int stageFirmware(File file) {
        log.info("prepareRestart", file);
        if (getHelperConnection().isConnected()) {
            FirmwareLocation where = getCurrentFirmwareLocation().getTargetLocation();
            if (where == FirmwareLocation.A_SIDE || where == FirmwareLocation.B_SIDE) {
                // The boolean tells fromFile whether the target is A_SIDE.
                FirmwarePackage firmwarePackage = FirmwarePackage.fromFile(file, where == FirmwareLocation.A_SIDE);
                if (firmwarePackage != null) {
                    log.info("upgradeFirmware package creation from file OK", where);
                    // getFirmwareB is preferred, and the code logs it as the encrypted variant;
                    // getFirmwareA is used only when it is null.
                    FirmwareTransfer xferEnc = firmwarePackage.getFirmwareB();
                    FirmwareTransfer firmware = null;
                    if (xferEnc != null) {
                        firmware =  xferEnc;
                    } else {
                        log.error("prepareRestart encrypted not found, using plain");
                        firmware = firmwarePackage.getFirmwareA();
                    }
                    if (firmware != null) {
                        boolean ok = false;
                        synchronized (session) {
                            // Only the first claim succeeds; a second staging before
                            // gotoReadyState clears the field gets 16.
                            if (session.firmware == null) {
                                ok = true;
                                session.firmware = firmware;
                            }
                        }
                        if (ok) {
                            // The transfer is reset only once it belongs to this session, so a
                            // rejected claim leaves it untouched.
                            firmware.reset();
                            return 0;
                        } else {
                            log.error("prepareRestart firmware procedure already in progress");
                            return 16;
                        }
                    }
                    log.error("prepareRestart neither encrypted not plain firmware found");
                    return 10;
                }
                log.error("prepareRestart package creation from file FAILED", file);
                return 11;
            }
            log.error("prepareRestart invalid target firmware location", where);
            return 13;
        } else {
            log.error("prepareRestart device is not connected");
            return 2;
        }
    }

    /**
     * Without a cached revision packet this returns UNKNOWN rather than null, so stageFirmware can
     * still call getTargetLocation on the result.
     */
    private FirmwareLocation getCurrentFirmwareLocation() {
        synchronized (session) {
            FirmwareRevisionPacket firmwareRevision = session.firmwareRevision;
            if (firmwareRevision != null) return firmwareRevision.getLocation();
            else {
                log.error("getCurrentFirmwareLocation FirmwareRevisionPacket not found");
                return FirmwareLocation.UNKNOWN;
            }
        }
    }

    private FirmwareControlHost getHelperConnection() {
        return getHost();
    }

    /**
     * Common exit for success (0) and every failure. The state becomes READY first; then the
     * staged firmware, download and retry count are cleared and the code is stored, so the next
     * user_upgrade can stage and download again.
     */
    private void gotoReadyState(int result) {
        log.infoOrError(result == 0, "gotoReadyState", result);
        setState(new ReadyState());

        AsyncFileDownload downloadReference = null;
        synchronized (session) {
            session.firmware = null;
            downloadReference = session.download;
            session.download = null;
            session.result = result;
            session.retryCount = 0;
        }
        // A download that DOWNLOAD already cleared on completion is not cancelled here; only one
        // still stored is.
        if (downloadReference != null) downloadReference.cancel();

        Analytics.sendFirmwareUpgradeCp(context, getHost().getConnectionState(), CruxFirmwareUpgradeResult.toString(result));
        // Released with assertOk false, so it also runs when the mode is already released, as
        // after RESTART released it and the confirmation then fails.
        releaseExclusiveMode(false);
    }

    /**
     * Handles one event at a time under the session monitor, whichever thread raises it. Java
     * monitors are reentrant, so handlers may call setState and gotoReadyState, which lock the
     * session again.
     */
    private Integer handleEvent(UpgradeEvent event, Object... args) {
        synchronized (session) {
            if (event != UpgradeEvent.timer_tick) { // don't log!
                log.verbose("handleEvent", event, "in", session.state);
            }
            return session.state.onEvent(event, args);
        }
    }

    /**
     * Installs newState only if its class differs from the current one, yet sends entry to
     * newState either way. A move to the same state class therefore keeps the old instance and its
     * lastPercent, and the new object is dropped.
     */
    private void setState(UpgradeState newState) {
        boolean changed = false;
        synchronized (session) {
            UpgradeState oldState = session.state;
            if (!oldState.getClass().equals(newState.getClass())) {
                changed = true;
                session.state = newState;
            }
            if (changed) {
                log.info("setState", oldState, ">>", newState);
                log.withPrefix(newState.toString());
                if (newState.isActive()) {
                    timer.stop();
                } else {
                    timer.stopPolling();
                }
            }
            newState.onEvent(UpgradeEvent.entry);
        }
    }

    private void sendRebootRequest() {
        log.info("sendRebootRequest");
        executeWriteByte((byte) 8, 105);
    }

    /**
     * Needs staged firmware, whose start address and encryption flag go into the request together
     * with the cached bootloader info; the device answers with packet type 33.
     */
    private void sendInitTransferRequest() {
        log.info("sendInitTransferRequest");
        ReadDeviceInfoPacket bootloaderInfo;
        FirmwareTransfer firmware;
        synchronized (session) {
            bootloaderInfo = session.bootloaderInfo;
            firmware = session.firmware;
        }
        byte[] request = InitDataTransferPacket.
            buildInitTransferRequest(
                firmware.getStartAddress(),
                firmware.getEncryptionFlag(),
                bootloaderInfo);
        executeWriteBytesToHandle(request, 33);
    }

    /**
     * Encodes the next chunk of firmware into a 20-byte buffer and writes only the bytes the
     * encoder used, for opcodes 4 to 7; any other opcode sends nothing and returns null.
     */
    private Integer sendDataPacket(FirmwareTransfer firmware) {
        ByteBuffer binary = ByteBuffer.allocate(20);
        byte opCode = firmware.encodeNextPacket(binary);
        switch (opCode) {
            case 4:
            case 5:
            case 6:
            case 7:
                // progress is only reported for opcode 5
                Integer progress = opCode == 5 ? firmware.getProgress() : null;
                // The position after encoding is the packet length: if encodeNextPacket wrote 12
                // bytes, position is 12 and a 12-byte array is sent. The position is then rewound
                // to 0 for the copy, through the Buffer type so the call binds to Buffer.position
                // rather than the covariant ByteBuffer override of newer JDKs.
                byte[] packetBytes = new byte[binary.position()];
                ((Buffer) binary).position(0);
                for(int i = 0; i < packetBytes.length; i++) packetBytes[i] = binary.get();
                executeWriteBytesToHandle(packetBytes, 106);
                return progress;
            default:
                log.error("sendDataPacket unexpected opcode", (int) opCode, opCode);
                return null;
        }
    }

    /**
     * Builds the download with a listener that turns its callbacks into events, claims
     * session.download, then begins it; returns 0, 8 when begin fails, or 16 when a download is
     * already stored.
     */
    private int startDownload(String downloadUrl, File file) {
        log.info("startDownload", downloadUrl, file);
        AsyncFileDownload download = new AsyncFileDownload(downloadUrl, file, context, new AsyncFileDownload.Listener() {
            @Override public void onComplete(AsyncFileDownload d, File file) {
                log.info("onDownloadComplete", file);
                handleEvent(UpgradeEvent.download_complete, file);
            }
            @Override public void onFailure(AsyncFileDownload d, AsyncDownload.Error error) {
                log.info("onDownloadFailed", error);
                // Server errors become code 8, and connection errors or timeouts code 7. A
                // CANCELLED result raises no event, so the cancel calls made by DOWNLOAD and
                // gotoReadyState produce no download_failed.
                switch (error) {
                    case SERVER_ERROR:
                        handleEvent(UpgradeEvent.download_failed, 8);
                        break;
                    case CONNECTION_ERROR:
                    case CONNECTION_TIMEOUT:
                        handleEvent(UpgradeEvent.download_failed, 7);
                        break;
                    case CANCELLED:
                        break;
                    default:
                        throw new AssertionError(error);
                }
            }
            @Override public void onProgress(AsyncFileDownload d, int percent) {
                log.info("onDownloadProgressChanged", percent);
                handleEvent(UpgradeEvent.download_progress, percent);
            }
        });
        boolean ok = false;
        synchronized (session) {
            if (session.download == null) {
                ok = true;
                session.download = download;
            }
        }
        if (ok) {
            // If begin fails, session.download stays set; READY then calls gotoReadyState, which
            // clears and cancels it.
            if (download.begin().isSuccess()) {
                return 0;
            } else {
                log.error("startDownload the request to start download FAILED");
                return 8;
            }
        } else {
            log.error("startDownload download already in progress");
            return 16;
        }
    }

    // Listener of the connection confirmation procedure
    private final PairingController.PairingCallback confirmationListener = new PairingController.PairingCallback() {

        @Override
        public void onStarted() {
        }

        // Only ACCEPTED, REJECTED and FAILED reach the state machine, the last two both as
        // confirmation_failed; the waiting and READY states are ignored.
        @Override
        public void onResult(PairingController.PairingState state, PairingController.PairingError result) {
            log.info("onConfirmationProcedureStateChange", state, result);
            switch (state) {
                case WAITING_SETUP:
                case WAITING_USER_CONFIRMATION:
                case READY:
                    break;
                case ACCEPTED:
                    handleEvent(UpgradeEvent.confirmation_accepted);
                    break;
                case REJECTED:
                case FAILED:
                    handleEvent(UpgradeEvent.confirmation_failed);
                    break;
                default:
                    throw new AssertionError(state);
            }
        }

    };
}
