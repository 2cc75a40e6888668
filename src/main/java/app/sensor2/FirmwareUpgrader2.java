/*
 * Drives a device firmware upgrade over GATT as an event-driven state machine. User requests,
 * connection changes, forwarded command responses, download callbacks and a poller all enter
 * through dispatchEvent, which passes the event to the current State while holding the stateHolder
 * lock. Each State reacts by sending control-point or data writes and then installs its successor
 * with setState. In dual-bank mode the path runs Ready, WaitCommandResponse(32), Restarting,
 * WaitDfuChars, the start/init/receive/validate chain with Flashing in between, and then
 * Recovering back to Ready; single-bank mode goes straight from the parsed image to the start-DFU
 * command. One UpgradeContext is passed along the states and holds the download, the image and the
 * retry count, and Ready's result constructor reports each outcome to analytics and the UI.
 */
package app.sensor2;

import android.content.Context;

import analytics.Analytics;
import app.ble.gatt.QueueResult;
import app.dfu.packet.Dfu4cpPacket;
import dfu.packets.InitDfuParamsPacket;
import dfu.packets.ReceiveFirmwareImagePacket;
import dfu.packets.ReportReceivedSizePacket;
import dfu.packets.StartDfuPacket;
import dfu.packets.ValidateFirmwarePacket;
import dfu.packets.ResponsePacket;
import app.feature.SpeedSample;
import app.feature.Telemetry;
import app.logging.Logger;
import app.logging.TagLogger;
import app.selftest.GoToDfuModePacket;
import app.threading.RunnablePoller;
import com.ralrevio.connector.packets.Packet;
import download.AsyncDownload;
import download.AsyncFileDownload;
import firmware.FirmwareSource;
import sensor.ant.ProductType;
import app.codec.ByteUtils;
import util.files.FileHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Extends FirmwareControlHelper, which provides the execute* writes, the notify* callbacks and the
 * host accessors used by the states. The State subclasses are inner classes, so they share this
 * instance's timer, stateHolder and singleBank.
 */
class FirmwareUpgrader2 extends FirmwareControlHelper {

    private static final TagLogger logger = new TagLogger("FCP_HelperGen4");

    private final Context context;

    /**
     * Fixed at construction. When true, an upgrade starts with the start-DFU command directly.
     * When false, it first sends the go-to-DFU-mode request and waits for a device restart. The
     * flag also decides whether Ready clears dfuCharsDelivered.
     */
    private final boolean singleBank;

    /**
     * Holds the current State. Every read or replacement of it, and of dfuCharsDelivered, happens
     * while synchronized on this object.
     */
    private final StateHolder stateHolder;

    /**
     * Incremented before each data write and passed as that write's last argument, so the first
     * chunk carries 1.
     */
    private final AtomicInteger dfuPacketCounter = new AtomicInteger(0);

    public FirmwareUpgrader2(Context context, boolean singleBank,
            FirmwareControlHost host) {
        // Passes 57392 in single-bank mode, which is the same value the control-point writes below
        // use as their handle, and 57346 otherwise.
        super(host, singleBank ? 57392 : 57346);

        this.context = context;
        this.singleBank = singleBank;

        // Starts in Ready with an empty UpgradeContext. Creating the holder constructs a State,
        // which calls timer methods; this works because field initializers such as timer run
        // before this constructor body.
        this.stateHolder = new StateHolder();
    }

    /**
     * Logs a packet that the current state does not act on and leaves the state unchanged.
     */
    private void handleUnexpectedPacket(Packet packet) {
        logger.error("Unexpected packet", packet);
    }

    /**
     * Logs an event the current state does not expect; no transition or write follows.
     */
    private void handleUnexpectedEvent(UpgradeEvent event) {
        logger.error("Unexpected event", event);
    }

    /**
     * Alias for getHost, used for the connection state in Ready and for the telemetry lookup in
     * the battery check.
     */
    private FirmwareControlHost getConnector() {
        return getHost();
    }

    //**********************************************************************************************
    // Events
    //**********************************************************************************************

    private enum UpgradeEvent {
        // External Events
        user_upgrade,
        /**
         * user_cancel is dispatched by cancelFirmwareUpgrade and device_disconnected by
         * onStateChanging. Ready reads user_upgrade's params[0] as a FirmwareSource.
         */
        user_cancel,
        device_disconnected,

        // Internal events
        device_connected,
        /**
         * dfu_characteristics_received comes from setDfuCharacteristicsReceived.
         * command_response_received carries the Packet as params[0] and is dispatched only for
         * response types 20, 16, 19, 32, 18 and 21.
         */
        dfu_characteristics_received,
        command_response_received,
        /**
         * download_progress carries an Integer percent, download_complete the File and
         * download_failed an UpgradeResult, each as params[0].
         */
        download_progress, download_complete, download_failed,
        /**
         * Fired by the poller: once a second by default and every 8 ms while Flashing is current.
         */
        timer_tick
    }

    /**
     * Handle the given event, perform necessary actions and then enter a new state.
     *
     * States manage setting the timer tick interval in their constructors.
     *
     * @param event  The event to handle.
     * @param params The optional handler parameters.
     * @return The Fota command response code (if event was user_upgrade).
     */
    private Integer dispatchEvent(UpgradeEvent event, Object... params) {
        // Ticks are not logged because they can arrive as often as every 8 ms.
        if (event != UpgradeEvent.timer_tick) {
            logger.verbose("handleEvent", event);
        }

        // Holding the lock for the whole handler serializes events from the poller, the download
        // listener and the connection callbacks. setState and the handlers' own synchronized
        // blocks re-enter the same monitor, which Java allows. The result is null for every event
        // except user_upgrade.
        synchronized (stateHolder) {
            return stateHolder.state.handleEvent(event, params);
        }
    }

    /**
     * Used for events a state deliberately leaves without effect; it logs at debug level only.
     */
    private void ignoreEvent(UpgradeEvent event) {
        logger.debug("Ignoring event", event);
    }

    //**********************************************************************************************
    // State Management
    //**********************************************************************************************

    private final RunnablePoller timer = RunnablePoller.create(1000, "FCP_HelperGen4",
            new Runnable() {
                @Override
                public void run() {
                    // Each tick goes through dispatchEvent like any other event, so it takes the
                    // stateHolder lock and reaches whichever State is current at that moment.
                    dispatchEvent(UpgradeEvent.timer_tick);
                }
            });

    /**
     * Shared mutable data guarded by its own monitor: the current State, whether DFU
     * characteristics have been seen, and the code of the last finished upgrade.
     */
    private class StateHolder {

        /**
         * Set only by WaitDfuChars when characteristics arrive. It is read when the device
         * reconnects and by Recovering to choose between exit-DFU and reboot. Ready clears it only
         * in dual-bank mode.
         */
        boolean dfuCharsDelivered;

        State state;

        /**
         * Written by Ready's result constructor with the finished upgrade's code.
         */
        Integer lastResultCode;

        public StateHolder() {
            this.dfuCharsDelivered = false;
            // Ready(UpgradeContext) is the quiet constructor: it reports no result and sends
            // nothing.
            this.state = new Ready(new UpgradeContext());
        }
    }

    /**
     * Firmware upgrade session-related state
     */
    private static class UpgradeContext {

        /**
         * Set by startDownload only when empty, and cleared once a download completes. Ready's
         * result constructor cancels it if it is still present.
         */
        AsyncFileDownload download;

        /**
         * The parsed image without its two trailing CRC bytes; Flashing advances its offset as
         * chunks are sent.
         */
        FirmwareImage image;

        /**
         * Counts reconnections that found no DFU characteristics. WaitDfuChars gives up on the
         * sixth, and Ready reports the count to analytics.
         */
        int dfuMisses = 0;
    }

    /**
     * Base of every state. Constructing one logs the transition and resets the poller, so each new
     * state object is created immediately before setState installs it.
     */
    private abstract class State {

        /**
         * Passed by reference from state to state within one upgrade, so changes such as dfuMisses
         * or the image offset persist across transitions.
         */
        final UpgradeContext session;

        public State(UpgradeContext session, String name) {
            logger.info("goto", name);
            logger.withPrefix(name);
            this.session = session;

            // Default state timer setting
            timer.stop();
            // Every state begins with the one-second interval; Flashing shortens it to 8 ms after
            // this call.
            timer.setInterval(1000);
        }

        /**
         * Handle an event in this state.
         */
        abstract Integer handleEvent(UpgradeEvent event, Object[] params);

        /**
         * Returned by isBusy. It is true for every state except Ready, so isBusy is false only
         * while Ready is current.
         */
        public boolean canCancel() {
            return true;
        }
    }

    /**
     * Idle state between upgrades. user_upgrade is the only event here that installs another
     * state.
     */
    private class Ready extends State {

        /**
         * Used only for the initial state; it stops polling without reporting a result.
         */
        public Ready(UpgradeContext session) {
            super(session, "READY");
            timer.stopPolling();
        }

        public Ready(UpgradeResult result, UpgradeContext session) {
            // The old session is used below only for cleanup and analytics. The new Ready gets a
            // fresh UpgradeContext, so the next upgrade starts with no image, no download and zero
            // misses.
            super(new UpgradeContext(), "READY");
            logger.infoOrError(result.isSuccess(), "goto READY", result);

            synchronized (stateHolder) {
                stateHolder.lastResultCode = result.getCode();
                // In single-bank mode the flag is kept. In dual-bank mode it is cleared, so the
                // next WaitDfuChars acts only on characteristics seen after its own restart.
                if (!singleBank) {
                    stateHolder.dfuCharsDelivered = false;
                }
            }

            // Release any resources belonging to the session
            if (session.download != null) {
                // Stops a download that is still running when the upgrade ends, for example after
                // a cancel or a disconnect while Downloading.
                session.download.cancel();
            }

            // Send result analytics
            final String resultString = result.name();
            logger.info("goto READY dfuMisses=", session.dfuMisses);
            // Reports the result's enum name and the miss count; the last argument is always 0.
            Analytics.sendFirmwareUpgradeDfu(context, getHost().getConnectionState(), resultString,
                    session.dfuMisses, 0);

            timer.stopPolling();

            // Notify the UI with progress callbacks
            if (result.isSuccess()) {
                // Success reports flash progress 100 as complete. Any other result reaches the UI
                // only as its numeric code, so results that share a code, such as all CANCEL_*
                // constants with 17, look the same there.
                notifyFlashProgress(100, true);
            }
            else {
                notifyUpgradeFailed(result.getCode());
            }
        }

        /**
         * Ready reports false, which makes isBusy false.
         */
        @Override
        public boolean canCancel() {
            return false;
        }

        @Override
        Integer handleEvent(UpgradeEvent event, Object[] params) {
            switch (event) {
                case device_disconnected:
                    ignoreEvent(event);
                    break;
                case device_connected:
                    ignoreEvent(event);
                    break;
                case dfu_characteristics_received:
                    // In single-bank mode, DFU characteristics that arrive while idle are ignored.
                    // In dual-bank mode the device is sent the exit-DFU command.
                    if (singleBank) {
                        logger.verbose("handleEvent", event, "recovery mode, ignore");
                    }
                    else {
                        handleUnexpectedEvent(event);
                        sendExitDfu();
                    }
                    break;
                case command_response_received:
                    handleUnexpectedEvent(event);
                    break;
                case download_progress:
                    handleUnexpectedEvent(event);
                    break;
                case download_complete:
                    handleUnexpectedEvent(event);
                    break;
                case download_failed:
                    handleUnexpectedEvent(event);
                    break;
                case timer_tick:
                    handleUnexpectedEvent(event);
                    break;
                case user_cancel:
                    ignoreEvent(event);
                    break;
                case user_upgrade:
                    // The battery check runs before any file access, so a low battery fails at
                    // once with INSUFFICIENT_BATTERY (code 19), both as the return value and
                    // through Ready's result path.
                    ProductType productType = getConnector().getConnectionState();

                    if (!hasEnoughBattery(productType)) {
                        logger.warn("upgradeFirmware insufficient battery", productType);
                        setState(new Ready(UpgradeResult.INSUFFICIENT_BATTERY, session));
                        return UpgradeResult.INSUFFICIENT_BATTERY.getCode();
                    }

                    // params[0] must be the FirmwareSource. The BIN file path is resolved whether
                    // or not the file exists yet.
                    FirmwareSource firmwareSource = (FirmwareSource) params[0];
                    File firmwareFile = firmwareSource.getFile(context,
                            FirmwareSource.FirmwareFileType.BIN);

                    // A file already on disk is flashed directly. Otherwise it is downloaded
                    // first, and flashing continues from Downloading's download_complete.
                    if (firmwareFile.isFile()) {
                        final FirmwareImage image = readFirmwareFile(firmwareFile);
                        if (image == null) {
                            logger.error("failed to read bytes from", firmwareFile);
                            setState(new Ready(UpgradeResult.FW_FILE_ERROR,
                                    session));
                            return 18;
                        }
                        else {
                            session.image = image;

                            // Download progress is reported as finished even though nothing was
                            // downloaded, and flash progress starts at 0.
                            notifyDownloadProgress(100, true);
                            notifyFlashProgress(0, false);

                            // Fast track the start of the firmware process
                            if (singleBank) {
                                // This is the image size without the CRC; a 1002-byte file gives
                                // 1000.
                                final long imageSize;
                                synchronized (stateHolder) {
                                    imageSize = session.image.data.length;
                                }

                                // Single-bank path: the start-DFU command and the size write go
                                // out back to back, then the state waits for response type 20.
                                sendStartDfu();
                                sendImageSize(imageSize, 0, 0);

                                setState(new WaitCommandResponse(20, session));
                            }
                            else {
                                // Dual-bank path: the device is asked to enter DFU mode, and the
                                // state waits for type 32, which on success leads to Restarting.
                                sendGoToDfuModeRequest();

                                setState(
                                        new WaitCommandResponse(32, session));
                            }

                            // 0 matches UpgradeResult.SUCCESS's code.
                            return 0;
                        }
                    }
                    else {
                        // Download the file first
                        final String fileName = firmwareSource.getFileName(
                                FirmwareSource.FirmwareFileType.BIN);
                        // This runs under the stateHolder lock, so a listener callback arriving on
                        // another thread waits until this handler has installed Downloading.
                        final UpgradeResult downloadRc = startDownload(fileName,
                                firmwareFile, session);
                        if (downloadRc.isSuccess()) {
                            setState(new Downloading(session));
                        }
                        else {
                            logger.error("startDownload FAILED", downloadRc);

                            setState(new Ready(downloadRc, session));
                        }
                        // Returns the start result's code: 0 when the download began, 7 when begin
                        // failed.
                        return downloadRc.getCode();
                    }
                default:
                    Logger.logAssert("Unexpected enum constant " + event);
            }
            // Every event except user_upgrade yields null.
            return null;
        }
    }

    /**
     * Outcome of an upgrade. Several constants share one code: 2 for disconnects, 4 for failed
     * commands, 6 for command timeouts, 17 for cancels. The code given to notifyUpgradeFailed and
     * lastResultCode therefore loses distinctions that analytics keeps through name().
     */
    private enum UpgradeResult {
        SUCCESS(0),

        DISCON_DOWNLOADING(2), DISCON_FLASHING(2), DISCON_WAITING_RSP(2),

        CMD_REPORTSIZE_TIMEOUT(6), CMD_STARTDFU_FAILED(4), CMD_STARTDFU_FAILED_FLASH(4), CMD_STARTDFU_TIMEOUT(
                6), CMD_INITDFU_FAILED(4), CMD_INITDFU_TIMEOUT(6), CMD_RECFWIMG_FAILED(4), CMD_RECFWIMG_FAILED_FLASH(
                4), CMD_RECFWIMG_TIMEOUT(6), CMD_VALIDATE_FAILED(4), CMD_VALIDATE_CRC_FAILED(4), CMD_VALIDATE_TIMEOUT(
                6), CMD_GOTODFU_FAILED(4), CMD_GOTODFU_TIMEOUT(6),

        DFU_MODE_FAILED(5), DFU_MODE_TIMEOUT(5),

        DOWNLOAD_START_FAILED(7), DOWNLOAD_CONNECTION_ERR(7), DOWNLOAD_SERVER_ERR(8),

        CANCEL_DOWNLOADING(17), CANCEL_FLASHING(17), CANCEL_RESTARTING(17), CANCEL_WAITING_RSP(
                17), CANCEL_WAITING_DFU(17),

        FW_FILE_ERROR(11),

        INSUFFICIENT_BATTERY(19);

        private final int code;

        private UpgradeResult(int code) {
            this.code = code;
        }

        int getCode() {
            return code;
        }

        boolean isSuccess() {
            // Compares identity, not code; SUCCESS is also the only constant with code 0.
            return this == SUCCESS;
        }
    }

    /**
     * Waits for the download started from Ready. When the file arrives it is parsed, and the same
     * start sequence as Ready's on-disk path follows.
     */
    private class Downloading extends State {

        /**
         * Suppresses repeated percentages: the sequence 10, 10, 11 produces two notifications.
         */
        private int lastProgress = 0;

        public Downloading(UpgradeContext session) {
            super(session, "DOWNLOADING");
        }

        @Override
        Integer handleEvent(UpgradeEvent event, Object[] params) {
            switch (event) {
                case download_progress: {
                    Integer percent = (Integer) params[0];

                    if (percent != lastProgress) {
                        lastProgress = percent;
                        notifyDownloadProgress(percent, false);
                    }
                    return null;
                }
                case download_complete: {
                    File file = (File) params[0];

                    final FirmwareImage image = readFirmwareFile(file);
                    if (image == null) {
                        logger.error("failed to read bytes from", file);
                        // A downloaded file that cannot be read, or has 2 bytes or fewer, ends the
                        // upgrade with FW_FILE_ERROR.
                        setState(new Ready(UpgradeResult.FW_FILE_ERROR, session));
                    }
                    else {
                        // Cleared so that Ready's cleanup does not cancel a download that has
                        // already completed.
                        session.download = null;
                        session.image = image;

                        notifyDownloadProgress(100, true);
                        notifyFlashProgress(0, false);
                        // Same branches as Ready's on-disk path: dual-bank requests DFU mode and
                        // waits for 32, single-bank starts DFU and waits for 20.
                        if (!singleBank) {
                            sendGoToDfuModeRequest();

                            setState(new WaitCommandResponse(32, session));
                        }
                        else {
                            final long imageSize;
                            synchronized (stateHolder) {
                                imageSize = session.image.data.length;
                            }
                            sendStartDfu();
                            sendImageSize(imageSize, 0, 0);

                            setState(new WaitCommandResponse(20, session));
                        }
                    }
                    return null;
                }
                case download_failed:
                    UpgradeResult result = (UpgradeResult) params[0];
                    notifyUpgradeFailed(result.getCode());

                    // The UpgradeResult carried by the event becomes the final result.
                    setState(new Ready(result, session));
                    return null;
                case device_disconnected:
                    // A disconnect during the download ends the upgrade; the Ready constructor
                    // cancels the running download.
                    setState(new Ready(UpgradeResult.DISCON_DOWNLOADING, session));
                    return null;
                case timer_tick:
                    // Logs every fifth elapsed second; this state has no timeout of its own.
                    long tickCounter = timer.getElapsedSeconds();

                    if (tickCounter % 5 == 0) {
                        logger.info("Still DOWNLOADING...");
                    }
                    return null;
                case command_response_received:
                    handleUnexpectedEvent(event);
                    return null;
                case dfu_characteristics_received:
                    handleUnexpectedEvent(event);
                    // DFU characteristics arriving mid-download trigger an exit-DFU write while
                    // the download continues.
                    sendExitDfu();
                    return null;
                case device_connected:
                    handleUnexpectedEvent(event);
                    return null;
                case user_cancel:
                    // Goes to Ready directly, since nothing has been written to the device yet.
                    setState(new Ready(UpgradeResult.CANCEL_DOWNLOADING, session));
                    return null;
                case user_upgrade:
                    // A second upgrade request is refused with 16 and the state stays as it is.
                    return 16;
                default:
                    Logger.logAssert("Unexpected enum constant " + event);
            }
            return null;
        }
    }

    /**
     * Streams the image in chunks, one per timer tick, then waits for the receive-image response
     * (type 18).
     */
    private class Flashing extends State {

        /**
         * Last percentage sent to the UI, so each value is reported only once.
         */
        private int lastPercent;

        public Flashing(UpgradeContext session) {
            super(session, "FLASHING");

            logger.info("setPollTimeMs", 8);
            // Ticks every 8 ms, so at 20 bytes per tick the transfer can reach at most 125 × 20 =
            // 2500 bytes per second.
            timer.setInterval(8);
        }

        @Override
        Integer handleEvent(UpgradeEvent event, Object[] params) {
            switch (event) {
                // Success responses of type 20 or 18 arriving here are only logged. A failure
                // moves to Recovering with the _FLASH variant of the result.
                case command_response_received: {
                    final Packet packet = (Packet) params[0];
                    final int type = packet.getType();
                    switch (type) {
                        case 20: // start DFU response
                            final StartDfuPacket startDfuPacket = (StartDfuPacket) packet;

                            if (startDfuPacket.isSuccess()) {
                                handleUnexpectedPacket(packet);
                            }
                            else {
                                logger.error("startDfuPacket failed");
                                setState(new Recovering(UpgradeResult.CMD_STARTDFU_FAILED_FLASH,
                                        session));
                            }
                            break;

                        case 18: // receive firmware image response
                            final ReceiveFirmwareImagePacket receiveFirmwareImagePacket =
                                    (ReceiveFirmwareImagePacket) packet;

                            if (receiveFirmwareImagePacket.isSuccess()) {
                                handleUnexpectedPacket(packet);
                            }
                            else {
                                logger.error("recieveFirmwareImage failed");
                                setState(
                                        new Recovering(UpgradeResult.CMD_RECFWIMG_FAILED_FLASH,
                                                session));
                            }
                            break;

                        default:
                            handleUnexpectedPacket(packet);
                            break;
                    }
                }
                break;
                case device_disconnected:
                    // A mid-transfer disconnect goes through Recovering rather than straight to
                    // Ready, so the device is sent exit-DFU or a reboot request first.
                    setState(new Recovering(UpgradeResult.DISCON_FLASHING, session));
                    return null;
                case device_connected:
                    handleUnexpectedEvent(event);
                    return null;
                case dfu_characteristics_received:
                    handleUnexpectedEvent(event);
                    return null;
                case download_progress:
                    handleUnexpectedEvent(event);
                    return null;
                case download_complete:
                    handleUnexpectedEvent(event);
                    return null;
                case download_failed:
                    handleUnexpectedEvent(event);
                    return null;
                case timer_tick:
                    // The image holds the transfer cursor: offset is the next byte to send and
                    // remaining the unsent count, with offset + remaining always equal to
                    // data.length.
                    FirmwareImage image = session.image;
                    if (image == null) {
                        logger.error("handleEvent", event, "no flashHelper");
                        return null;
                    }

                    // While isFeatureEnabled(109) is true the tick sends nothing; 109 is the same
                    // value sendDfuDataPacket passes with every chunk.
                    if (isFeatureEnabled(109)) {
                        logger.verbose("handleEvent wait for DFU_DataPacket send");
                        return null;
                    }

                    if (image.remaining > 0) {
                        int remaining = image.remaining;
                        // At most 20 bytes per write; the last chunk takes whatever is left.
                        if (remaining > 20) {
                            remaining = 20; // Current CoreConnector MTU implementation
                        }

                        byte[] next = Arrays.copyOfRange(image.data, image.offset,
                                image.offset + remaining);
                        image.offset += remaining;
                        image.remaining -= remaining;

                        sendDfuDataPacket(next);

                        // Integer division over the image length, which readFirmwareFile keeps at
                        // 1 or more. A 45-byte image reports 44, then 88, then 100 over three
                        // ticks.
                        int percent = (image.offset * 100) / image.data.length;
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            notifyFlashProgress(percent, false);
                        }
                    }

                    // Checked after sending, so the tick that sends the last chunk also moves on
                    // to wait for response 18. That wait brings the 5-second resend and the
                    // 30-second timeout.
                    if (image.remaining == 0) {
                        // Complete
                        setState(
                                new WaitCommandResponse(18, session));
                    }
                    return null;
                case user_cancel:
                    // Cancelling mid-transfer goes through Recovering so that a closing command is
                    // sent.
                    setState(new Recovering(UpgradeResult.CANCEL_FLASHING, session));
                    return null;
                case user_upgrade:
                    return 16;
                default:
                    Logger.logAssert("Unexpected enum constant " + event);
            }
            return null;
        }
    }

    /**
     * Dual-bank step after the device accepted go-to-DFU-mode: it sends a reboot request and waits
     * for the resulting disconnect.
     */
    private class Restarting extends State {

        public Restarting(UpgradeContext session) {
            super(session, "RESTARTING");

            logger.info("State3_RESTARTING setCharChangeImminent");
            // Marks on the device object that characteristics are about to change, before the
            // reboot request goes out.
            getHost().getBtleDevice().setCharChangeImminent("FWU STARTING");

            logger.info("State3_RESTARTING sendRebootRequest");
            sendRebootRequest();
        }

        @Override
        Integer handleEvent(UpgradeEvent event, Object[] params) {
            switch (event) {
                case user_upgrade:
                    return 16;
                case download_complete:
                    handleUnexpectedEvent(event);
                    return null;
                case download_progress:
                    handleUnexpectedEvent(event);
                    return null;
                case download_failed:
                    handleUnexpectedEvent(event);
                    return null;
                case dfu_characteristics_received:
                    handleUnexpectedEvent(event);
                    return null;
                case device_disconnected:
                    // Expected device disconnected
                    setState(new WaitDfuChars(session));
                    return null;
                case command_response_received:
                    handleUnexpectedEvent(event);
                    return null;
                case timer_tick:
                    // The == checks act only on a tick whose elapsed count is exactly 20 or 60. At
                    // 20 the host is sent an interrupt; at 60 the state gives up with
                    // DFU_MODE_FAILED through Recovering.
                    final long tickCounter = timer.getElapsedSeconds();

                    if (tickCounter == 60) {
                        logger.error("TIMEOUT, recovering");
                        setState(new Recovering(UpgradeResult.DFU_MODE_FAILED, session));
                    }
                    else if (tickCounter == 20) {
                        logger.error("TIMEOUT waiting for disconnect, interrupt", tickCounter);
                        getHost().sendInterrupt("FWU RESTART TIMEOUT");
                    }
                    else {
                        if (tickCounter % 5 == 0) {
                            logger.verbose("still waiting for disconnect");
                        }
                    }
                    return null;
                case user_cancel:
                    // Cancelling sends a second reboot request and ends at once, without waiting
                    // for the disconnect.
                    sendRebootRequest();

                    setState(new Ready(UpgradeResult.CANCEL_RESTARTING, session));
                    return null;
                case device_connected:
                    ignoreEvent(event);
                    return null;
                default:
                    Logger.logAssert("Unexpected enum constant " + event);
            }
            return null;
        }
    }

    /**
     * Closing state: sends one command chosen by the reason, then returns to Ready with that
     * reason when the device disconnects, reconnects or 60 seconds pass.
     */
    private class Recovering extends State {

        /**
         * Becomes the Ready result, so success is reported to the UI only when this state ends.
         */
        final UpgradeResult reason;

        public Recovering(UpgradeResult reason, UpgradeContext session) {
            super(session, "RECOVERING-" + reason);

            this.reason = reason;

            logger.info("State6_RECOVERING setCharChangeImminent");
            // Flags the coming characteristic change before the closing command is written.
            getHost().getBtleDevice().setCharChangeImminent("FWU COMPLETE");

            // SUCCESS activates the new image and resets. Failures use exit-DFU when DFU
            // characteristics were seen, and a plain reboot request otherwise.
            if (reason.isSuccess()) {
                // Success
                logger.info("State6_RECOVERING", reason, "sendActivateAndReset");
                sendActivateAndReset();
            }
            else {
                final boolean dfuCharsDelivered;
                synchronized (stateHolder) {
                    dfuCharsDelivered = stateHolder.dfuCharsDelivered;
                }

                if (dfuCharsDelivered) {
                    // DFU chars delivered, transition from DFU mode
                    logger.warn("State6_RECOVERING", reason, "DFU chars rcvd, sendExitDfu");
                    sendExitDfu();
                }
                else {
                    // DFU chars not delivered
                    logger.warn("State6_RECOVERING", reason, "no DFU chars, sendRebootRequest");
                    sendRebootRequest();
                }
            }
        }

        @Override
        Integer handleEvent(UpgradeEvent event, Object[] params) {
            switch (event) {
                case device_disconnected:
                    // Expected device disconnected
                    setState(new Ready(reason, session));
                    return null;
                case command_response_received:
                    handleUnexpectedEvent(event);
                    return null;
                case timer_tick:
                    long tickCounter = timer.getElapsedSeconds();

                    // At 20 elapsed seconds the host is sent an interrupt. At 60 the upgrade ends
                    // with the stored reason even without a disconnect.
                    if (tickCounter == 60) {
                        logger.error("TIMEOUT, recovering");
                        setState(new Ready(reason, session));
                    }
                    else if (tickCounter == 20) {
                        logger.error("TIMEOUT waiting for disconnect, interrupt", tickCounter);
                        getHost().sendInterrupt("FWU RECOVERY TIMEOUT");
                    }
                    else {
                        if (tickCounter % 5 == 0) {
                            logger.verbose("still waiting for disconnect");
                        }
                    }
                    return null;
                case dfu_characteristics_received:
                    handleUnexpectedEvent(event);
                    // Characteristics arriving during recovery prompt another exit-DFU write.
                    sendExitDfu();
                    return null;
                case download_progress:
                    handleUnexpectedEvent(event);
                    return null;
                case download_complete:
                    handleUnexpectedEvent(event);
                    return null;
                case download_failed:
                    handleUnexpectedEvent(event);
                    return null;
                case device_connected:
                    // A reconnect also finishes recovery, handled the same way as the disconnect.
                    setState(new Ready(reason, session));
                    return null;
                case user_cancel:
                    // Cancel is ignored, so the closing command already sent is left to take
                    // effect.
                    ignoreEvent(event);
                    return null;
                case user_upgrade:
                    return 16;
                default:
                    Logger.logAssert("Unexpected enum constant " + event);
            }
            return null;
        }
    }

    /**
     * Dual-bank only: after the restart, waits for the DFU characteristics and the following
     * reconnect. It then either starts the command chain or retries entering DFU mode.
     */
    private class WaitDfuChars extends State {

        public WaitDfuChars(UpgradeContext session) {
            super(session, "WAIT_DFU_CHARS");

            if (singleBank) {
                Logger.logAssert("Unexpected wait wahoo char state");
            }
        }

        @Override
        Integer handleEvent(UpgradeEvent event, Object[] params) {
            switch (event) {
                case command_response_received:
                    handleUnexpectedEvent(event);
                    return null;
                case device_disconnected:
                    ignoreEvent(event);
                    return null;
                case device_connected:
                    // The flag is set by dfu_characteristics_received. It is not cleared between
                    // retries within one upgrade, only by Ready.
                    boolean dfuCharsDelivered;
                    final long imageSize;
                    synchronized (stateHolder) {
                        dfuCharsDelivered = stateHolder.dfuCharsDelivered;
                        imageSize = session.image.data.length;
                    }

                    logger.infoOrError(dfuCharsDelivered, "dfuCharsDelivered", dfuCharsDelivered);

                    // Successfully entered DFU mode
                    if (dfuCharsDelivered) {
                        // Same start pair as the single-bank path: start-DFU, then the 12-byte
                        // size write, then a wait for type 20.
                        sendStartDfu();
                        sendImageSize(imageSize, 0, 0);

                        setState(new WaitCommandResponse(20, session));
                    }
                    else {
                        // Pre-increment, then compare: misses 1 through 5 each resend
                        // go-to-DFU-mode and repeat the restart cycle, and the sixth miss ends in
                        // Ready with DFU_MODE_FAILED.
                        if (++session.dfuMisses <= 5) {
                            logger.error("not in DFU mode, restart procedure", session.dfuMisses);

                            sendGoToDfuModeRequest();

                            setState(new WaitCommandResponse(32, session));
                        }
                        else {
                            logger.error("not in DFU mode, max retries reached", session.dfuMisses);

                            setState(new Ready(UpgradeResult.DFU_MODE_FAILED, session));
                        }
                    }
                    return null;
                case dfu_characteristics_received:
                    synchronized (stateHolder) {
                        // Only records the arrival; the transition waits for device_connected.
                        stateHolder.dfuCharsDelivered = true;
                    }

                    logger.info("handleEvent", event, "wait for device_connected");
                    return null;
                case download_progress:
                    handleUnexpectedEvent(event);
                    return null;
                case download_complete:
                    handleUnexpectedEvent(event);
                    return null;
                case download_failed:
                    handleUnexpectedEvent(event);
                    return null;
                case timer_tick:
                    long tickCounter = timer.getElapsedSeconds();

                    if (tickCounter % 5 == 0) {
                        logger.info("Still waiting...");
                    }

                    // Uses >= rather than ==, so a tick that jumps past 60 still times out.
                    if (tickCounter >= 60) {
                        logger.error("TIMEOUT");
                        setState(new Recovering(UpgradeResult.DFU_MODE_TIMEOUT, session));
                    }
                    return null;
                case user_cancel:
                    // Cancelling here goes through Recovering, which sends exit-DFU or a reboot
                    // depending on the flag.
                    setState(new Recovering(UpgradeResult.CANCEL_WAITING_DFU, session));
                    return null;
                case user_upgrade:
                    return 16;
                default:
                    Logger.logAssert("Unexpected enum constant " + event);
            }
            return null;
        }
    }

    /**
     * Waits for one response type. The types are 32 for go-to-DFU, 20 for start, 17 for a pause
     * with no response, 16 for init params, 18 for receive image and 21 for validate. On success
     * it sends the next command and installs the next waiter; failures go to Recovering, or to
     * Ready for 32.
     */
    private class WaitCommandResponse extends State {

        final int expectedCommand;

        public WaitCommandResponse(int expectedCommand, UpgradeContext session) {
            super(session, "WAIT_COMMAND_RSP-" + expectedCommand);

            this.expectedCommand = expectedCommand;
        }

        @Override
        Integer handleEvent(UpgradeEvent event, Object[] params) {
            switch (event) {
                case command_response_received:
                    Packet packet = (Packet) params[0];

                    // Responses of any other type are logged and ignored, so a stray response
                    // never advances the chain.
                    if (packet.is(expectedCommand)) {
                        switch (expectedCommand) {
                            case 20: // start DFU response
                                final StartDfuPacket startDfuPacket = (StartDfuPacket) params[0];
                                if (startDfuPacket.isSuccess()) {

                                    // Start-DFU accepted: this opens init-params, writes the init
                                    // packet as a data write, and waits in state 17 before the
                                    // closing init-params write.
                                    sendStartInitDfuParams();

                                    // Init packet, 14 bytes in write order: two 0xFF bytes,
                                    // device_type (2 bytes), device_rev (4), application_version
                                    // (2), soft_device_req (2) and the 2 CRC bytes from the
                                    // firmware file.
                                    final ByteArrayOutputStream byteArray =
                                            new ByteArrayOutputStream();
                                    byte[] device_type = {(byte) 0xFF, (byte) 0xFF};
                                    byte[] device_rev = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                                            (byte) 0xFF};
                                    byte[] application_version = {1, 0};
                                    byte[] soft_device_req = {-2, -1};
                                    byte[] crc = session.image.crc;

                                    // ByteArrayOutputStream inherits write(byte[]) from
                                    // OutputStream, which declares IOException, so each call needs
                                    // a catch; an exception would only drop that one field.
                                    try {
                                        byteArray.write(new byte[]{(byte) 0xFF, (byte) 0xFF});
                                    }
                                    catch (IOException e) {
                                    }
                                    try {
                                        byteArray.write(device_type);
                                    }
                                    catch (IOException e) {
                                    }
                                    try {
                                        byteArray.write(device_rev);
                                    }
                                    catch (IOException e) {
                                    }
                                    try {
                                        byteArray.write(application_version);
                                    }
                                    catch (IOException e) {
                                    }
                                    try {
                                        byteArray.write(soft_device_req);
                                    }
                                    catch (IOException e) {
                                    }
                                    try {
                                        byteArray.write(crc);
                                    }
                                    catch (IOException e) {
                                    }

                                    byte[] data = byteArray.toByteArray();

                                    sendDfuDataPacket(data);

                                    // processPacket never forwards type 17, so the timer tick is
                                    // the only way out of this state.
                                    setState(new WaitCommandResponse(17,
                                            session));
                                }
                                else {
                                    logger.error("startDfuPacket failed");
                                    setState(
                                            new Recovering(UpgradeResult.CMD_STARTDFU_FAILED,
                                                    session));
                                }
                                break;

                            case 16: // init DFU params response
                                final InitDfuParamsPacket initDfuParamsPacket =
                                        (InitDfuParamsPacket) packet;

                                // Init accepted: the receive-image command is sent before Flashing
                                // takes over, so the data chunks follow right after it.
                                if (initDfuParamsPacket.isSuccess()) {

                                    // Start the first packet ASAP
                                    sendReceiveFirmwareImage();

                                    setState(new Flashing(session));
                                }
                                else {
                                    logger.error("initDfuParamsPacket failed");
                                    setState(
                                            new Recovering(UpgradeResult.CMD_INITDFU_FAILED,
                                                    session));
                                }
                                break;

                            // A size report is logged and does not change the state.
                            case 19: // report size response
                                final ReportReceivedSizePacket reportSizePacket = (ReportReceivedSizePacket) packet;
                                logger.error("Unexpected", reportSizePacket);
                                break;

                            case 32: // go to DFU mode response
                                final GoToDfuModePacket goToDfuModePacket =
                                        (GoToDfuModePacket) params[0];

                                // On acceptance the device is restarted via Restarting. Rejection
                                // goes straight to Ready with CMD_GOTODFU_FAILED, not through
                                // Recovering.
                                if (goToDfuModePacket.isSuccessful()) {
                                    setState(new Restarting(session));
                                }
                                else {
                                    setState(
                                            new Ready(UpgradeResult.CMD_GOTODFU_FAILED, session));
                                }
                                break;

                            case 18: // receive firmware image response
                                final ReceiveFirmwareImagePacket receiveFirmwareImagePacket =
                                        (ReceiveFirmwareImagePacket) packet;

                                // The device has taken the whole image; validation is requested
                                // next.
                                if (receiveFirmwareImagePacket.isSuccess()) {
                                    logger.info("receiveFirmwarePacket OK");

                                    sendValidateFirmware();
                                    setState(
                                            new WaitCommandResponse(21, session));
                                }
                                else {
                                    logger.error("receiveFirmwarePacket failed");
                                    setState(
                                            new Recovering(UpgradeResult.CMD_RECFWIMG_FAILED,
                                                    session));
                                }
                                break;

                            case 21: // validate firmware response
                                final ValidateFirmwarePacket validateFirmwarePacket =
                                        (ValidateFirmwarePacket) packet;

                                // Validation success is the only route into Recovering(SUCCESS),
                                // which activates the image.
                                if (validateFirmwarePacket.isSuccess()) {
                                    setState(new Recovering(UpgradeResult.SUCCESS, session));
                                }
                                else {
                                    logger.error(validateFirmwarePacket);

                                    // A CRC error response gets its own result, separate from
                                    // other validation failures.
                                    if (validateFirmwarePacket.getRspCode()
                                            == ResponsePacket.ResponseCode.CRC_ERROR) {
                                        setState(
                                                new Recovering(UpgradeResult.CMD_VALIDATE_CRC_FAILED,
                                                        session));
                                    }
                                    else {
                                        setState(
                                                new Recovering(UpgradeResult.CMD_VALIDATE_FAILED,
                                                        session));
                                    }
                                }
                                break;

                            default:
                                Logger.logAssert("Unexpected command response");
                        }
                    }
                    else {
                        handleUnexpectedPacket(packet);
                    }
                    return null;
                case device_connected:
                    handleUnexpectedEvent(event);
                    return null;
                case dfu_characteristics_received:
                    handleUnexpectedEvent(event);
                    return null;
                case download_progress:
                    handleUnexpectedEvent(event);
                    return null;
                case download_complete:
                    handleUnexpectedEvent(event);
                    return null;
                case download_failed:
                    handleUnexpectedEvent(event);
                    return null;
                case timer_tick:
                    long tickCounter = timer.getElapsedSeconds();

                    // Intermediate state: end the init DFU params on an even tick
                    if (expectedCommand == 17) {
                        logger.info("Waiting in intermediate state");

                        if (tickCounter % 2 == 0) {
                            logger.info("Transitioned from intermediate state");

                            sendEndInitDfuParams();
                            setState(new WaitCommandResponse(16, session));
                        }
                    }

                    // Every fifth elapsed second the receive-image command is resent while waiting
                    // for 18, that is, after the last chunk.
                    if (tickCounter % 5 == 0) {
                        logger.info("Still WAIT_COMMAND_RSP", expectedCommand, "...");
                        if (expectedCommand == 18) {
                            sendReceiveFirmwareImage();
                        }
                    }

                    // 30 elapsed seconds without the expected response ends the wait. Each command
                    // maps to its own _TIMEOUT result, reported through Recovering.
                    if (tickCounter >= 30) {
                        logger.error("TIMEOUT");
                        switch (expectedCommand) {
                            case 20:
                                setState(new Recovering(UpgradeResult.CMD_STARTDFU_TIMEOUT,
                                        session));
                                break;
                            case 16:
                                setState(
                                        new Recovering(UpgradeResult.CMD_INITDFU_TIMEOUT, session));
                                break;
                            case 19:
                                setState(new Recovering(UpgradeResult.CMD_REPORTSIZE_TIMEOUT,
                                        session));
                                break;
                            case 32:
                                if (singleBank) {
                                    Logger.logAssert("FCPR not valid in single bank");
                                }
                                else {
                                    setState(
                                            new Recovering(UpgradeResult.CMD_GOTODFU_TIMEOUT,
                                                    session));
                                }
                                break;
                            case 18:
                                setState(
                                        new Recovering(UpgradeResult.CMD_RECFWIMG_TIMEOUT, session));
                                break;
                            case 21:
                                setState(
                                        new Recovering(UpgradeResult.CMD_VALIDATE_TIMEOUT,
                                                session));
                                break;
                            default:
                                Logger.logAssert("Unexpected command response");
                                break;
                        }
                    }
                    return null;
                case user_cancel:
                    // Each listed command cancels into Recovering, so the device receives a
                    // closing command.
                    switch (expectedCommand) {
                        case 20:
                        case 16:
                        case 19:
                        case 32:
                        case 18:
                        case 21:
                            setState(new Recovering(UpgradeResult.CANCEL_WAITING_RSP, session));
                            break;
                        default:
                            Logger.logAssert("Unexpected command response");
                            break;
                    }
                    return null;
                case device_disconnected:
                    // A disconnect ends the upgrade in Ready directly, without a Recovering
                    // command.
                    switch (expectedCommand) {
                        case 20:
                        case 16:
                        case 19:
                        case 32:
                        case 18:
                        case 21:
                            setState(new Ready(UpgradeResult.DISCON_WAITING_RSP, session));
                            break;
                        default:
                            Logger.logAssert("Unexpected command response");
                            break;
                    }
                    return null;
                case user_upgrade:
                    return 16;
                default:
                    Logger.logAssert("Unexpected enum constant " + event);
            }
            return null;
        }
    }

    //**********************************************************************************************
    // Firmware Upgrade
    //**********************************************************************************************

    private static class FirmwareImage {

        /**
         * Image bytes only; the CRC has already been split off.
         */
        byte[] data;

        int offset;

        int remaining;

        /**
         * The two bytes stripped from the end of the file; they are sent only inside the init
         * packet.
         */
        byte[] crc;

        /**
         * Starts the cursor at the beginning, with the whole image still to send.
         */
        FirmwareImage(byte[] data, byte[] crc) {
            this.offset = 0;
            this.data = data;
            this.remaining = data.length;

            this.crc = crc;
        }
    }

    /**
     * Reads the latest BatteryPercent sample; a missing capability or missing data counts as too
     * low. Equal values pass: 20 meets a requirement of 20.
     */
    private boolean isBatteryPercentAbove(int requiredPercent) {
        SpeedSample battPct = (SpeedSample) getConnector().findMatch(Telemetry.DataType.BatteryPercent);
        if (battPct == null) {
            logger.verbose("isBatteryPercentAbove no cap");
            return false;
        }

        SpeedSample.SpeedValue sv = battPct.getLatest();
        if (sv == null) {
            logger.verbose("isBatteryPercentAbove no data");
            return false;
        }

        int actualPercent = sv.getValue();

        logger.verbose("isBatteryPercentAbove actual=" + actualPercent, "required=" + requiredPercent);

        return actualPercent >= requiredPercent;
    }

    /**
     * Only one product type is held to a 20 percent minimum; every other type may upgrade at any
     * battery level.
     */
    private boolean hasEnoughBattery(ProductType productType) {
        switch (productType) {
            // Devices that allow upgrade with minimum battery level
            case WAHOO_TICKR_FIT:
                return isBatteryPercentAbove(20);
            default:
                // Devices that allow upgrade at any battery level
                return true;
        }
    }

    /**
     * Relayed as device_connected. WaitDfuChars and Recovering act on it, and the other states
     * ignore it or log it.
     */
    @Override
    protected void onConnected() {
        dispatchEvent(UpgradeEvent.device_connected);
    }

    /**
     * Public entry for characteristics discovery. Only WaitDfuChars records it; Ready in dual-bank
     * mode, Downloading and Recovering answer with exit-DFU, and the other states log it or ignore
     * it.
     */
    public void setDfuCharacteristicsReceived() {
        logger.info("setDfuCharacteristicsRcvd");
        dispatchEvent(UpgradeEvent.dfu_characteristics_received);
    }

    /**
     * Splits the file into the image and a trailing 2-byte CRC. A failed read, or a file of 2
     * bytes or fewer, gives null, so a returned image always has at least one byte. A 10-byte file
     * gives 8 image bytes, with bytes 8 and 9 as the CRC.
     */
    private static FirmwareImage readFirmwareFile(File file) {
        logger.info("readFirmwareData", file);

        byte[] data = FileHelper.readBytes(file);
        if (data == null || data.length <= 2) {

            logger.error("readFirmwareData file read failed or file empty");
            return null;
        }

        byte[] crc = {data[data.length - 2], data[data.length - 1]};
        logger.info("readFirmwareData CRC", ByteUtils.toHexString(crc));

        byte[] fwData = Arrays.copyOfRange(data, 0, data.length - 2);
        return new FirmwareImage(fwData, crc);
    }

    /**
     * Used only by Recovering when the reason is SUCCESS.
     */
    private boolean sendActivateAndReset() {
        logger.info("sendActivateAndReset");

        final QueueResult result = executeWriteByteAtHandle(
                57392,
                Dfu4cpPacket.Dfu4cpOpCode.ACTIVATE_AND_RESET.getCode(),
                111);

        boolean rc = result.isCommandOk();
        logger.verboseOrError(rc, "sendActivateAndReset", result);
        return rc;
    }

    /**
     * Carries both the flash chunks and the init packet, each tagged with 109 and a fresh counter
     * value.
     */
    private boolean sendDfuDataPacket(byte[] data) {
        final QueueResult result =
                executeWriteCommand(57391, data,
                        109,
                        dfuPacketCounter.incrementAndGet());

        boolean rc = result.isCommandOk();
        logger.verboseOrError(rc, "sendDfuDataPacket", result);
        return rc;
    }

    /**
     * Closing init-params write: same packet as sendStartInitDfuParams, with argument 1 instead of
     * 0.
     */
    private boolean sendEndInitDfuParams() {
        logger.info("sendEndInitDfuParams");

        final QueueResult result =
                executeWriteBytes(57392, InitDfuParamsPacket.encode((byte) 1),
                        16);

        boolean rc = result.isCommandOk();
        logger.verboseOrError(rc, "sendEndInitDfuParams", result);
        return rc;
    }

    /**
     * Writes the reset-system opcode to the control point. Ready, Downloading and Recovering use
     * it to move the device out of DFU mode.
     */
    private boolean sendExitDfu() {
        logger.info("sendExitDfu");

        final QueueResult result = executeWriteByteAtHandle(
                57392, Dfu4cpPacket.Dfu4cpOpCode.RESET_SYSTEM.getCode(),
                110);

        boolean rc = result.isCommandOk();
        logger.verboseOrError(rc, "sendExitDfu", result);
        return rc;
    }

    /**
     * Unlike the control-point writes, it passes no handle and returns the status without logging
     * it.
     */
    private boolean sendGoToDfuModeRequest() {
        logger.info("sendGoToDfuModeRequest");

        final QueueResult result =
                executeWriteByte((byte) -128, 113);
        return result.isCommandOk();
    }

    /**
     * Builds 12 bytes, each 32-bit field little-endian: fwCRC, initPktLen, then imageSize. Both
     * callers pass 0 for the first two, so only the last four bytes vary; 70000 (0x11170) becomes
     * 0x70, 0x11, 0x01, 0x00.
     */
    private boolean sendImageSize(long imageSize, long fwCRC, long initPktLen) {
        logger.info("sendImageSize", imageSize);

        byte[] data = {(byte) fwCRC, (byte) (fwCRC >> 8), (byte) (fwCRC >> 16),
                (byte) (fwCRC >> 24), (byte) initPktLen, (byte) (initPktLen >> 8),
                (byte) (initPktLen >> 16), (byte) (initPktLen >> 24), (byte) imageSize,
                (byte) (imageSize >> 8), (byte) (imageSize >> 16), (byte) (imageSize >> 24)};

        // Written to 57391, the handle sendDfuDataPacket also uses, rather than to the control
        // point.
        final QueueResult result =
                executeWriteBytes(57391, data, 140);

        return result.isCommandOk();
    }

    /**
     * Used by Restarting to trigger the restart, and by Recovering when no DFU characteristics
     * were seen.
     */
    private boolean sendRebootRequest() {
        logger.info("sendRebootRequest");

        final QueueResult result = executeWriteByte((byte) 0x08, 105);

        boolean rc = result.isCommandOk();
        logger.verboseOrError(rc, "sendRebootRequest", result);
        return rc;
    }

    /**
     * Sent once before Flashing, then resent every five seconds from WaitCommandResponse(18).
     */
    private boolean sendReceiveFirmwareImage() {
        logger.info("sendReceiveFirmwareImage");

        final QueueResult result = executeWriteByteAtHandle(
                57392,
                ReceiveFirmwareImagePacket.encode(),
                18);

        boolean rc = result.isCommandOk();
        logger.verboseOrError(rc, "sendReceiveFirmwareImage", result);
        return rc;
    }

    /**
     * Opens the chain with the application request type; the response is type 20.
     */
    private boolean sendStartDfu() {
        logger.info("sendStartDFU");

        final QueueResult result = executeWriteBytes(57392, StartDfuPacket.encode(
                Dfu4cpPacket.RequestOpCodeType.REQ_OP_CODE_APP), 20);

        boolean rc = result.isCommandOk();
        logger.verboseOrError(rc, "sendStartDFU", result);
        return rc;
    }

    /**
     * Opening init-params write, answered only after the closing write with argument 1.
     */
    private boolean sendStartInitDfuParams() {
        logger.info("sendStartInitDfuParams");

        final QueueResult result = executeWriteBytes(57392, InitDfuParamsPacket.encode(
                (byte) 0), 16);

        boolean rc = result.isCommandOk();
        logger.verboseOrError(rc, "sendStartInitDfuParams", result);
        return rc;
    }

    /**
     * Requests validation of the received image; the response is type 21.
     */
    private boolean sendValidateFirmware() {
        logger.info("sendValidateFirmware");

        final QueueResult result = executeWriteByteAtHandle(
                57392,
                ValidateFirmwarePacket.encode(),
                21);

        boolean rc = result.isCommandOk();
        logger.verboseOrError(rc, "sendValidateFirmware", result);
        return rc;
    }

    /**
     * Replaces the reference only. All effects of entering a state have already run in its
     * constructor.
     */
    private void setState(State state) {
        synchronized (stateHolder) {
            stateHolder.state = state;
        }
    }

    /**
     * Creates the download with a listener that turns each callback into an event. A CANCELLED
     * failure dispatches nothing. Server errors map to DOWNLOAD_SERVER_ERR (8), and connection
     * errors or timeouts to DOWNLOAD_CONNECTION_ERR (7).
     */
    private UpgradeResult startDownload(String fileName, File file, UpgradeContext session) {
        logger.info("startDownload", fileName, file);

        AsyncFileDownload download = new AsyncFileDownload(fileName, file, context,
                new AsyncFileDownload.Listener() {
                    @Override
                    public void onProgress(AsyncFileDownload download, int percent) {
                        logger.info("onDownloadProgressChanged", percent);
                        dispatchEvent(UpgradeEvent.download_progress, percent);
                    }

                    @Override
                    public void onFailure(AsyncFileDownload download, AsyncDownload.Error error) {
                        logger.info("onDownloadFailed", error);

                        switch (error) {
                            case CANCELLED:
                                break;
                            case SERVER_ERROR:
                                dispatchEvent(UpgradeEvent.download_failed,
                                        UpgradeResult.DOWNLOAD_SERVER_ERR);
                                break;
                            case CONNECTION_ERROR:
                            case CONNECTION_TIMEOUT:
                                dispatchEvent(UpgradeEvent.download_failed,
                                        UpgradeResult.DOWNLOAD_CONNECTION_ERR);
                                break;
                            default:
                                Logger.logAssert("Unexpected enum constant " + error);
                                break;
                        }
                    }

                    @Override
                    public void onComplete(AsyncFileDownload download, File file) {
                        logger.info("onDownloadComplete", file);
                        dispatchEvent(UpgradeEvent.download_complete, file);
                    }
                });

        // Only the first download of a session is kept for cancellation. A session handed over by
        // Ready never holds one, since Ready always starts with a fresh context.
        if (session.download == null) {
            session.download = download;
        }

        // A failed begin gives DOWNLOAD_START_FAILED (7), which Ready then reports as a failed
        // upgrade.
        if (download.begin().isSuccess()) {
            return UpgradeResult.SUCCESS;
        }
        logger.error("startDownload the request to start download FAILED");
        return UpgradeResult.DOWNLOAD_START_FAILED;
    }

    /**
     * Every state change reported by the host is treated as a disconnect.
     */
    @Override
    protected void onStateChanging() {
        logger.info("onDeviceNotConnected");
        dispatchEvent(UpgradeEvent.device_disconnected);
    }

    /**
     * Forwards only response types 20, 16, 19, 32, 18 and 21; anything else, including 17, is
     * dropped before it reaches a state.
     */
    @Override
    public void processPacket(Packet packet) {
        final int type = packet.getType();
        switch (type) {
            // Limit this type of command processing to only expected GATT Chars
            case 20:
            case 16:
            case 19:
            case 32:
            case 18:
            case 21:
                logger.info("processPacket", packet);
                dispatchEvent(UpgradeEvent.command_response_received, packet);
                break;

            default:
                break;
        }
    }

    /**
     * The effect depends on the state: Ready and Recovering ignore it, Downloading and Restarting
     * end directly in Ready, and the others go through Recovering.
     */
    @Override
    public void cancelFirmwareUpgrade() {
        logger.info("cancelFirmwareUpgrade");
        dispatchEvent(UpgradeEvent.user_cancel);
    }

    /**
     * True in every state except Ready.
     */
    @Override
    public boolean isBusy() {
        synchronized (stateHolder) {
            return stateHolder.state.canCancel();
        }
    }

    @Override
    protected void clearListeners() {
    }
}
