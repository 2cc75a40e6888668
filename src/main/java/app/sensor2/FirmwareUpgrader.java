/*
 * Runs a firmware upgrade over a BLE link as an event-driven state machine. Host callbacks,
 * incoming packets, download callbacks and timer ticks become UpgradeEvent values passed to
 * handleEvent, which hands them to the current UpgradeState while holding the state20 lock. States
 * change by constructing the next state, whose constructor often sends the next command, and then
 * calling setState. A run gets the image from disk or a download, asks the device into DFU mode,
 * waits for it to restart, starts DFU with the size and CRC, streams the image, validates it, then
 * leaves through RECOVERING to READY, which reports the result.
 */
package app.sensor2;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import analytics.Analytics;
import app.selftest.GoToDfuModePacket;
import com.ralrevio.connector.packets.Packet;
import download.AsyncDownload;
import download.AsyncFileDownload;
import util.files.FileHelper;
import firmware.FirmwareSource;
import app.ble.gatt.QueueResult;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import app.logging.Logger;
import app.logging.TagLogger;
import dfu.packets.InitDfuParamsPacket;
import dfu.packets.ReceiveFirmwareImagePacket;
import dfu.packets.ReportReceivedSizePacket;
import dfu.packets.ResponsePacket;
import dfu.packets.StartDfuPacket;
import dfu.packets.ValidateFirmwarePacket;
import app.threading.RunnablePoller;
import app.codec.ByteUtils;

/**
 * Gen3 FCP implementation.
 */
class FirmwareUpgrader extends FirmwareControlHelper {
    private static final TagLogger LOG = new TagLogger("FCP_HelperGen3");

    private final Context context;

    /**
     * Every run feeds timer_tick into handleEvent, so all timeouts and the flashing loop depend on
     * these ticks. It must be declared before state20, because the initial ReadyState built by
     * SharedState calls timer.stop() during field initialization and would find this field still
     * null otherwise.
     */
    private final RunnablePoller timer = RunnablePoller.create(1000, "FCP_HelperGen4", new Runnable() {
        @Override
        public void run() {
            handleEvent(UpgradeEvent.timer_tick);
        }
    });

    /**
     * Monitor and holder for the state shared between callbacks: outside its own initialization,
     * every read or write of currentState, dfuCharsReceived and response happens inside a
     * synchronized block on this object.
     */
    private final SharedState state20 = new SharedState();

    /**
     * Incremented before each data write, so the first packet sent carries 1 and each later one
     * the next integer. Nothing in this class resets it, so numbering continues across upgrade
     * attempts.
     */
    private final AtomicInteger sequence = new AtomicInteger(0);

    public FirmwareUpgrader(@NonNull Context context,
                            @NonNull FirmwareControlHelper.FirmwareControlHost host) {
        super(host, 57346);
        this.context = context;
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // HELPERS AND COMMANDS
    //////////////////////////////////////////////////////////////////////////////////////////

    private void logUnexpectedPacket(@NonNull Packet packet) {
        LOG.error("Unexpected packet", packet);
    }

    private void logUnexpectedEvent(@NonNull UpgradeEvent event) {
        LOG.error("Unexpected event", event);
    }

    /**
     * Runs the current state's handler while holding the state20 lock, so events from the timer,
     * packets, host and download callbacks are handled one at a time, and a handler's setState
     * takes effect before the next event is seen. Returns whatever the handler returns, which is
     * null for most events. Timer ticks are not logged here; during FLASHING they arrive every 8
     * ms.
     */
    private Integer handleEvent(@NonNull UpgradeEvent event, Object ... params) {
        if (event != UpgradeEvent.timer_tick) {
            LOG.verbose("handleEvent", event);
        }

        Integer response;

        synchronized (state20) {
            response = state20.currentState.handle(event, params);
        }

        return response;
    }

    private void ignoreEvent(@NonNull UpgradeEvent event) {
        LOG.debug("Ignoring event", event);
    }

    private static FirmwareImage readFirmwareFile(@NonNull File file) {
        LOG.info("readFirmwareData", file);

        // Fewer than three bytes is rejected, so at least one image byte remains after the 2-byte
        // CRC is removed. A null from readBytes also makes this return null.
        byte[] dataBytes = FileHelper.readBytes(file);
        if ((dataBytes == null) || (dataBytes.length <= 2)) {
            LOG.error("readFirmwareData file read failed or file empty");
            return null;
        }

        // Example: a 10-byte file gives dataLength 8, takes the CRC from indexes 8 and 9 in file
        // order, and leaves an 8-byte image.
        int dataLength = dataBytes.length - 2;
        byte[] crcBytes = new byte[] {dataBytes[dataLength], dataBytes[dataLength + 1]};
        LOG.info("readFirmwareData CRC", ByteUtils.toHexString(crcBytes));

        byte[] imageBytes = Arrays.copyOfRange(dataBytes, 0, dataBytes.length - 2);

        return new FirmwareImage(imageBytes, crcBytes);
    }

    /**
     * @return true if the packet was sent.
     */
    private boolean sendActivateAndReset() {
        LOG.info("sendActivateAndReset");

        // Control commands in this class are written at handle 5425, while the image size and data
        // packets go to handle 5426.
        QueueResult qr = executeWriteByteAtHandle(5425, (byte) 5, 108);

        final boolean didSend = qr.isCommandOk();
        LOG.verboseOrError(didSend, "sendActivateAndReset", qr);
        return didSend;
    }

    private boolean sendDfuDataPacket(@NonNull byte[] packet) {
        // Used both for the two CRC bytes after start-DFU succeeds and for each image chunk in
        // FLASHING. Each call takes the next value of sequence.
        QueueResult qr = executeWriteCommand(5426, packet, 109, sequence.incrementAndGet());
        
        final boolean didSend = qr.isCommandOk();
        LOG.verboseOrError(didSend, "sendDfuDataPacket", qr);
        return didSend;
    }

    /**
     * @return true if the packet was sent.
     */
    private boolean sendExitDfu() {
        LOG.info("sendExitDfu");

        QueueResult qr = executeWriteByteAtHandle(5425, (byte) 49, 107);

        return qr.isCommandOk();
    }

    /**
     * Asks the device to go to DFU mode.
     */
    private boolean sendGoToDfuMode() {
        LOG.info("sendGoToDfuModeRequest");

        // Like the reboot request, this is written without a handle argument. The state machine
        // then waits for a type 32 response.
        QueueResult qr = executeWriteByte((byte) -128, 113);

        return qr.isCommandOk();
    }

    /**
     * @return true if the packet was sent.
     */
    private boolean sendImageSize(long size) {
        LOG.info("sendImageSize", size);
        
        // Encodes the low 32 bits of size least-significant byte first. For example, 74565
        // (0x12345) becomes {0x45, 0x23, 0x01, 0x00}; any higher bits are dropped by the byte
        // casts.
        byte[] packet = new byte[] {(byte) size, (byte) (size >> 8), (byte) (size >> 16), (byte) (size >> 24)};
        QueueResult qr = executeWriteBytes(5426, packet, 140);
        
        return qr.isCommandOk();
    }

    /**
     * @return true if the packet was sent.
     */
    private boolean sendInitDfuParams() {
        LOG.info("sendInitDfuParams");

        // Only the opcode byte is written here. The CRC that follows it goes out separately
        // through sendDfuDataPacket.
        byte command = InitDfuParamsPacket.opCode();
        QueueResult qr = executeWriteByteAtHandle(5425, command, 8);

        final boolean didSend = qr.isCommandOk();
        LOG.verboseOrError(didSend, "sendEndInitDfuParams", qr);
        return didSend;
    }

    /**
     * Asks the device to reboot.
     *
     * @return true if the packet was sent.
     */
    private boolean sendRebootRequest() {
        LOG.info("sendRebootRequest");

        // Also sent when RESTARTING is cancelled and when RECOVERING finds no DFU characteristics.
        QueueResult qr = executeWriteByte((byte) 8, 105);

        final boolean didSend = qr.isCommandOk();
        LOG.verboseOrError(didSend, "sendRebootRequest", qr);
        return didSend;
    }

    /**
     * @return true if the packet was sent.
     */
    private boolean sendReceiveFirmwareImage() {
        LOG.info("sendReceiveFirmwareImage");

        byte command = ReceiveFirmwareImagePacket.opCode();
        // Sent once before FLASHING starts, and again every 5 s while WAIT_COMMAND_RSP waits for
        // its type 9 response.
        QueueResult qr = executeWriteByteAtHandle(5425, command, 9);

        final boolean didSend = qr.isCommandOk();
        LOG.verboseOrError(didSend, "sendReceiveFirmwareImage", qr);
        return didSend;
    }

    /**
     * @return true if the packet was sent.
     */
    private boolean sendStartDfu() {
        LOG.info("sendStartDFU");

        byte command = StartDfuPacket.opCode();
        QueueResult qr = executeWriteByteAtHandle(5425, command, 11);

        final boolean didSend = qr.isCommandOk();
        LOG.verboseOrError(didSend, "sendStartDFU", qr);
        return didSend;
    }

    /**
     * Command the device to validate the CRC of the newly uploaded image.
     * @return true if the packet was sent.
     */
    private boolean sendValidateFirmware() {
        LOG.info("sendValidateFirmware");

        byte command = ValidateFirmwarePacket.opCode();
        QueueResult qr = executeWriteByteAtHandle(5425, command, 12);

        final boolean didSend = qr.isCommandOk();
        LOG.verboseOrError(didSend, "sendValidateFirmware", qr);
        return didSend;
    }

    /**
     * Called from inside state handlers, which already hold the state20 lock through handleEvent.
     * Java monitors are reentrant, so the nested synchronized does not block. The new state's
     * constructor, along with any command it sends, has already run before the swap.
     */
    private void setState(@NonNull UpgradeState newState) {
        synchronized (state20) {
            state20.currentState = newState;
        }
    }

    /**
     * @param url the source URL of the image.
     * @param file the destination file.
     * @param session the current upgrade session.
     * @return the result of starting the download operation.
     */
    private UpgradeResult startDownload(@NonNull String url, @NonNull File file, @NonNull UpgradeSession session) {
        LOG.info("startDownload", url, file);

        // The listener feeds the state machine. Progress and completion go straight to
        // handleEvent, while failures are first mapped to an UpgradeResult.
        AsyncFileDownload download = new AsyncFileDownload(url, file, context, new AsyncFileDownload.Listener() {
            @Override
            public void onProgress(AsyncFileDownload download, int percent) {
                LOG.info("onDownloadProgressChanged", percent);
                handleEvent(UpgradeEvent.download_progress, percent);
            }

            @Override
            public void onFailure(AsyncFileDownload download, AsyncDownload.Error error) {
                LOG.info("onDownloadFailed", error);

                switch (error) {
                    default:
                        Logger.logAssert("Unexpected enum constant " + error);
                        break;
                    // CANCELLED produces no event, so a download that ReadyState cancels does not
                    // come back as download_failed.
                    case CANCELLED:
                        // this is ignored.
                        break;
                    // Timeouts and connection errors share DOWNLOAD_CONNECTION_ERR.
                    case CONNECTION_TIMEOUT:
                    case CONNECTION_ERROR:
                        handleEvent(UpgradeEvent.download_failed, UpgradeResult.DOWNLOAD_CONNECTION_ERR);
                        break;
                    case SERVER_ERROR:
                        handleEvent(UpgradeEvent.download_failed, UpgradeResult.DOWNLOAD_SERVER_ERR);
                        break;
                }
            }

            @Override
            public void onComplete(AsyncFileDownload download, File file) {
                LOG.info("onDownloadComplete", file);
                handleEvent(UpgradeEvent.download_complete, file);
            }
        });

        // Keeps the first download stored in the session so ReadyState can cancel it later.
        // DownloadingState clears it once the file is complete.
        if (session.download == null) {
            session.download = download;
        }

        // begin() only reports whether the download started. Its outcome arrives later through the
        // listener.
        boolean didSend = download.begin().isSuccess();

        if (didSend) {
            return UpgradeResult.SUCCESS;
        }

        LOG.error("startDownload the request to start download FAILED");
        return UpgradeResult.DOWNLOAD_START_FAILED;
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // INCOMING PACKETS AND EVENTS
    //////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onConnected() {
        // What a connect means depends on the state: WAIT_DFU_CHARS acts on it, RECOVERING
        // finishes on it, and the other states ignore it or log it.
        handleEvent(UpgradeEvent.device_connected);
    }

    @Override
    protected void clearListeners() {
        // not used
    }

    @Override
    protected void onStateChanging() {
        // Every state treats this as a disconnect.
        LOG.info("onDeviceNotConnected");
        handleEvent(UpgradeEvent.device_disconnected);
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        // Only packet types that match the command ids WAIT_COMMAND_RSP waits for (8 to 12 and 32)
        // are forwarded. The packet object becomes params[0] of the event, and the states cast it
        // to the concrete response class.
        switch (packet.getType()) {
            case 32:
            case 10:
            case 9:
            case 8:
            case 11:
            case 12:
                LOG.info("processPacket", packet);
                handleEvent(UpgradeEvent.command_response_received, packet);
                return;
            default:
                // Not for us
                return;
        }
    }

    /**
     * Called once the firmware control characteristics have been received while in DFU mode.
     */
    public void setDfuCharacteristicsReceived() {
        LOG.info("setDfuCharacteristicsRcvd");

        // Only WAIT_DFU_CHARS records this event. READY, DOWNLOADING and RECOVERING answer it with
        // an exit-DFU command, and the remaining states just log it.
        handleEvent(UpgradeEvent.dfu_characteristics_received);
    }

    @Override
    public void cancelFirmwareUpgrade() {
        LOG.info("cancelFirmwareUpgrade");
        // Each state decides what cancelling means. READY and RECOVERING ignore it. DOWNLOADING
        // and RESTARTING go straight to READY, while WAIT_DFU_CHARS, WAIT_COMMAND_RSP and FLASHING
        // go through RECOVERING, each with its own CANCEL_ result.
        handleEvent(UpgradeEvent.user_cancel);
    }

    @Override
    public boolean isBusy() {
        synchronized (state20) {
            // Only ReadyState overrides isActive to return false, so every step of an upgrade
            // counts as busy.
            return state20.currentState.isActive();
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // STATE MACHINE
    //
    // An upgrade is started from the READY state on user_upgrade, downloading the image first
    // when it is not already on disk. Failures return to READY, either directly or through
    // the RECOVERING state.
    //////////////////////////////////////////////////////////////////////////////////////////

    /**
     * All the data managed by the state machine.
     */
    private static class UpgradeSession {
        /**
         * Counts device_connected events in WAIT_DFU_CHARS that arrived without the DFU
         * characteristics. The sixth such miss fails the upgrade.
         */
        int dfuMisses = 0;
        /**
         * Set by startDownload, cleared in DOWNLOADING once the file is complete, and cancelled by
         * ReadyState if it is still present.
         */
        AsyncFileDownload download;
        /**
         * Set before the device is asked into DFU mode. WAIT_DFU_CHARS, the start-DFU response
         * handler and FLASHING all read it.
         */
        FirmwareImage image;
    }

    /**
     * Base class of the upgrade states. Entering a state restarts the timer.
     */
    private abstract class UpgradeState {
        /**
         * Passed by reference from state to state during one attempt. Only the READY entered with
         * a result starts a fresh session.
         */
        final UpgradeSession session;

        public UpgradeState(UpgradeSession session, @NonNull String profileTag) {
            LOG.info("goto", profileTag);

            LOG.withPrefix(profileTag);
            this.session = session;

            // Runs on every state entry and restores the 1000 ms interval, so the 8 ms interval
            // set by FLASHING does not carry over into the next state.
            timer.stop();
            timer.setInterval(1000);
        }

        public boolean isActive() {
            return true;
        }

        /**
         * The value returned here is handed back by handleEvent. Most events yield null.
         */
        abstract @Nullable Integer handle(@NonNull UpgradeEvent event, Object ... params);
    }

    /**
     * Idle state, from which an upgrade is started.
     */
    private class ReadyState extends UpgradeState {
        public ReadyState(UpgradeSession session) {
            super(session, "READY");
            // The initial READY also stops polling, so no ticks arrive while the machine is idle.
            timer.stopPolling();
        }

        public ReadyState(@NonNull UpgradeResult result, @NonNull UpgradeSession session) {
            // The new state gets a fresh session. The session argument is the finished one, and
            // below it is used only for its download and dfuMisses.
            super(new UpgradeSession(), "READY");

            LOG.infoOrError(result.isSuccess(), "goto READY", result);

            // Publishes the result code and clears dfuCharsReceived, so the next attempt does not
            // start with a stale flag.
            synchronized (state20) {
                state20.response = result.getCode();
                state20.dfuCharsReceived = false;
            }

            // Cancels a download that is still running, for example after a cancel or a disconnect
            // during DOWNLOADING. The listener does not turn CANCELLED back into an event.
            if (session.download != null) {
                session.download.cancel();
            }

            String statusStr = result.name();
            
            LOG.info("goto READY dfuMisses=", session.dfuMisses);
            // Reports the result's name rather than its code, so results that share a code stay
            // distinct here.
            Analytics.sendFirmwareUpgradeDfu(context, getHost().getConnectionState(), statusStr, session.dfuMisses, 0);

            timer.stopPolling();

            // A successful run ends with flash progress at 100, marked as done. Every other result
            // is reported by its code.
            if (result.isSuccess()) {
                notifyFlashProgress(100, true);
            } else {
                notifyUpgradeFailed(result.getCode());
            }
        }

        @Override
        @Nullable Integer handle(@NonNull UpgradeEvent event, Object ... params) {

            switch (event) {
                default:
                    Logger.logAssert("Unexpected enum constant " + event);
                    return null;

                case user_upgrade:
                    // For user_upgrade, params[0] must be a FirmwareSource.
                    FirmwareSource source = (FirmwareSource) params[0];

                    FirmwareSource.FirmwareFileType bin = FirmwareSource.FirmwareFileType.BIN;

                    File file = source.getFile(context, bin);

                    // An image file already on disk skips the download and goes straight to the
                    // go-to-DFU request. This is the same path DOWNLOADING takes on
                    // download_complete.
                    if (file.isFile()) {
                        FirmwareImage image = readFirmwareFile(file);

                        if (image == null) {
                            LOG.error("failed to read bytes from", file);
                            setState(new ReadyState(UpgradeResult.FW_FILE_ERROR, session));
                            return 18;
                        }

                        session.image = image;
                        notifyDownloadProgress(100, true);
                        notifyFlashProgress(0, false);
                        sendGoToDfuMode();
                        setState(new WaitCommandResponseState(32, session));
                    } else {
                        String url = source.getDownloadUrl(bin);
                        UpgradeResult result = startDownload(url, file, session);

                        if (result.isSuccess()) {
                            setState(new DownloadingState(session));
                        } else {
                            LOG.error("startDownload FAILED", result);
                            setState(new ReadyState(result, session));
                        }

                        // Returns 0 when the download started, or DOWNLOAD_START_FAILED's code 7
                        // after falling back to READY.
                        return result.getCode();
                    }

                    return 0;

                case device_connected:
                    ignoreEvent(event);
                    return null;

                case dfu_characteristics_received:
                    logUnexpectedEvent(event);
                    sendExitDfu();
                    return null;

                case user_cancel:
                case device_disconnected:
                    ignoreEvent(event);
                    return null;

                case timer_tick:
                case download_progress:
                case download_complete:
                case download_failed:
                case command_response_received:
                    logUnexpectedEvent(event);
                    return null;
            }
        }

        @Override
        public boolean isActive() {
            return false;
        }
    }

    /**
     * We are downloading the firmware binary. We notify the callback as the download is
     * progressing.
     */
    private class DownloadingState extends UpgradeState {

        private int lastProgress = 0;

        public DownloadingState(UpgradeSession session) {
            super(session, "DOWNLOADING");
        }

        @Override
        @Nullable Integer handle(@NonNull UpgradeEvent event, Object ... params) {

            switch (event) {
                default:
                    Logger.logAssert("Unexpected enum constant " + event);
                    return null;

                // Every active state answers a new user_upgrade with 16 and leaves the running
                // upgrade untouched.
                case user_upgrade:
                    return 16;

                case command_response_received:
                    logUnexpectedEvent(event);
                    return null;

                case timer_tick:
                    // Ticks come every 1000 ms in this state, so the log below appears about once
                    // every five ticks.
                    long elapsed = timer.getElapsedSeconds();

                    if (elapsed % 5 == 0) {
                        LOG.info("Still DOWNLOADING...");
                    }
                    return null;

                case device_disconnected:
                    setState(new ReadyState(UpgradeResult.DISCON_DOWNLOADING, session));
                    return null;

                case user_cancel:
                    setState(new ReadyState(UpgradeResult.CANCEL_DOWNLOADING, session));
                    return null;

                case download_progress:
                    int progress = (int) params[0];

                    // Only changed percentages reach listeners, so repeated callbacks with the
                    // same value are not passed on.
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        notifyDownloadProgress(lastProgress, false);
                    }
                    return null;

                case download_complete:
                    File file = (File) params[0];
                    FirmwareImage image = readFirmwareFile(file);

                    if (image == null) {
                        LOG.error("failed to read bytes from", file);
                        setState(new ReadyState(UpgradeResult.FW_FILE_ERROR, session));
                        return null;
                    }

                    session.download = null; // clear the download
                    session.image = image; // store the bytes
                    notifyDownloadProgress(100, true); // notify complete with no error
                    notifyFlashProgress(0, false); // notify flash started at 0 percent
                    // From here the flow matches READY's on-disk path: ask for DFU mode and wait
                    // for the type 32 response.
                    sendGoToDfuMode();
                    setState(new WaitCommandResponseState(32, session));
                    return null;
                case device_connected:
                    logUnexpectedEvent(event);
                    return null;
                case dfu_characteristics_received:
                    logUnexpectedEvent(event);
                    sendExitDfu();
                    return null;
                case download_failed:
                    // params[0] is the UpgradeResult chosen in startDownload's onFailure.
                    UpgradeResult result = (UpgradeResult) params[0];
                    notifyUpgradeFailed(result.getCode());
                    setState(new ReadyState(result, session));
                    return null;
            }
        }
    }

    /**
     * The device has been asked to restart. We wait for it to disconnect before looking for the
     * DFU characteristics.
     */
    private class RestartingState extends UpgradeState {
        public RestartingState(UpgradeSession session) {
            super(session, "RESTARTING");
            // Marks a characteristic change as imminent on the device before the reboot request is
            // sent.
            LOG.info("State3_RESTARTING setCharChangeImminent");
            getHost().getBtleDevice().setCharChangeImminent("FWU STARTING");
            LOG.info("State3_RESTARTING sendRebootRequest");
            sendRebootRequest();
        }

        @Override
        @Nullable Integer handle(@NonNull UpgradeEvent event, Object ... params) {

            switch (event) {
                default:
                    Logger.logAssert("Unexpected enum constant " + event);
                    return null;

                case user_upgrade:
                    return 16;

                case command_response_received:
                case dfu_characteristics_received:
                    logUnexpectedEvent(event);
                    return null;

                // The disconnect that follows the reboot is the expected exit from this state. The
                // DFU characteristics and the reconnect are awaited next.
                case device_disconnected:
                    setState(new WaitDfuCharsState(session));
                    return null;

                case timer_tick:
                    long elapsed = timer.getElapsedSeconds();

                    // Trace: at elapsed 5, 10 and 15 it logs; at 20 it sends one interrupt to the
                    // host instead of logging; from 25 to 55 it logs; at 60 it gives up with
                    // DFU_MODE_FAILED through RECOVERING. Because these checks use exact equality,
                    // each step fires on a single tick.
                    if (elapsed == 60) {
                        LOG.error("TIMEOUT, recovering");
                        setState(new RecoveringState(UpgradeResult.DFU_MODE_FAILED, session));
                    } else if (elapsed == 20) {
                        LOG.error("TIMEOUT waiting for disconnect, interrupt", elapsed);
                        getHost().sendInterrupt("FWU RESTART TIMEOUT");
                    } else if (elapsed % 5 == 0) {
                        LOG.verbose("still waiting for disconnect");
                    }
                    return null;

                case user_cancel:
                    // A second reboot request is sent, and the state goes straight to READY
                    // without passing through RECOVERING.
                    sendRebootRequest();
                    setState(new ReadyState(UpgradeResult.CANCEL_RESTARTING, session));
                    return null;

                case device_connected:
                    ignoreEvent(event);
                    return null;

                case download_progress:
                case download_complete:
                case download_failed:
                    logUnexpectedEvent(event);
                    return null;
            }
        }
    }

    /**
     * Here we are waiting for the DFU characteristics to be subscribed to so we can continue on
     * with the DFU operations. This can take up to 60 seconds.
     */
    private class WaitDfuCharsState extends UpgradeState {

        public WaitDfuCharsState(UpgradeSession session) {
            super(session, "WAIT_DFU_CHARS");
        }

        @Override
        @Nullable Integer handle(@NonNull UpgradeEvent event, Object ... params) {

            switch (event) {
                default:
                    Logger.logAssert("Unexpected enum constant " + event);
                    return null;

                case user_upgrade:
                    return 16;

                case command_response_received:
                    logUnexpectedEvent(event);
                    return null;

                case timer_tick:
                    long elapsed = timer.getElapsedSeconds();

                    if (elapsed % 5 == 0) {
                        LOG.info("Still waiting...");
                    }

                    // At 60 s both the log above and this timeout run on the same tick. RECOVERING
                    // then replaces this state at once.
                    if (elapsed >= 60) {
                        LOG.error("TIMEOUT");
                        setState(new RecoveringState(UpgradeResult.DFU_MODE_TIMEOUT, session));
                    }
                    return null;

                case user_cancel:
                    setState(new RecoveringState(UpgradeResult.CANCEL_WAITING_DFU, session));
                    return null;

                case device_disconnected:
                    // We wait for the DFU chars to be delivered instead.
                    ignoreEvent(event);
                    return null;

                case dfu_characteristics_received:
                    // The flag alone does not advance the state; the device_connected event that
                    // follows checks it. If device_connected arrives before this event, it is
                    // counted as a miss and the go-to-DFU procedure restarts.
                    synchronized (state20) {
                        state20.dfuCharsReceived = true;
                    }

                    // Wait for the device connected event to kick in now.
                    LOG.info("handleEvent", event, "wait for device_connected");
                    return null;

                case device_connected:
                    boolean dfuCharsDelivered;
                    long imageSize;

                    synchronized (state20) {
                        dfuCharsDelivered = state20.dfuCharsReceived;
                        // session.image is always set by this point, because both READY's on-disk
                        // path and DOWNLOADING store it before calling sendGoToDfuMode.
                        imageSize = session.image.data.length;
                    }

                    LOG.infoOrError(dfuCharsDelivered, "dfuCharsDelivered", dfuCharsDelivered);

                    if (dfuCharsDelivered) {
                        // The start-DFU opcode goes out before the 4-byte size. The type 11
                        // response is awaited next.
                        sendStartDfu();
                        sendImageSize(imageSize);
                        setState(new WaitCommandResponseState(11, session));
                    } else {
                        // Example: misses 1 through 5 each resend the go-to-DFU request; the sixth
                        // raises dfuMisses to 6, which is above 5, and ends in READY with
                        // DFU_MODE_FAILED. The count lives in the session, so it survives these
                        // retries.
                        if (++session.dfuMisses > 5) {
                            LOG.error("not in DFU mode, max retries reached", session.dfuMisses);
                            setState(new ReadyState(UpgradeResult.DFU_MODE_FAILED, session));
                        } else {
                            LOG.error("not in DFU mode, restart procedure", session.dfuMisses);
                            sendGoToDfuMode();
                            setState(new WaitCommandResponseState(32, session));
                        }
                    }
                    return null;

                case download_progress:
                case download_complete:
                case download_failed:
                    logUnexpectedEvent(event);
                    return null;
            }
        }
    }

    /**
     * Generic command handling state that waits for the device to respond to a command. Timeout is
     * set to 30 seconds.
     */
    private class WaitCommandResponseState extends UpgradeState {
        /**
         * The expected packet type, one of 8, 9, 10, 11, 12 or 32. It also decides which result a
         * timeout reports and what a matching response does next.
         */
        final int commandId;

        public WaitCommandResponseState(int commandId, UpgradeSession session) {
            super(session, "WAIT_COMMAND_RSP-" + commandId);
            this.commandId = commandId;
        }

        @Override
        @Nullable Integer handle(@NonNull UpgradeEvent event, Object ... params) {

            switch (event) {
                default:
                    Logger.logAssert("Unexpected enum constant " + event);
                    return null;

                case user_upgrade:
                    return 16;

                case user_cancel:
                    // Cancelling while a known command is pending goes through RECOVERING, which
                    // sends an exit-DFU or reboot command.
                    switch (commandId) {
                        default:
                            Logger.logAssert("Unexpected command response");
                            return null;
                        case 8:     // fall
                        case 9:     // fall
                        case 10:    // fall
                        case 11:    // fall
                        case 12:
                        case 32:
                            setState(new RecoveringState(UpgradeResult.CANCEL_WAITING_RSP, session));
                            break;
                    }
                    return null;

                case device_connected:
                    logUnexpectedEvent(event);
                    return null;

                case device_disconnected:
                    // A disconnect goes straight to READY, and no recovery command is sent.
                    switch (commandId) {
                        default:
                            Logger.logAssert("Unexpected command response");
                            return null;
                        case 8:     // fall
                        case 9:     // fall
                        case 10:    // fall
                        case 11:    // fall
                        case 12:
                        case 32:
                            setState(new ReadyState(UpgradeResult.DISCON_WAITING_RSP, session));
                            break;
                    }
                    return null;

                case timer_tick:
                    long elapsed = timer.getElapsedSeconds();

                    // Every 5s, log and re-send the receive firmware image request if that is what we wait for.
                    if (elapsed % 5 == 0) {
                        LOG.info("Still WAIT_COMMAND_RSP", commandId, "...");

                        if (commandId == 9) {
                            sendReceiveFirmwareImage();
                        }
                    }

                    // Example: while waiting for type 11, ticks 5 to 25 only log; at 30 the state
                    // moves to RECOVERING with CMD_STARTDFU_TIMEOUT.
                    if (elapsed >= 30) {
                        LOG.error("TIMEOUT");

                        switch (commandId) {
                            default:
                                Logger.logAssert("Unexpected command response");
                                break;
                            case 8:
                                setState(new RecoveringState(UpgradeResult.CMD_INITDFU_TIMEOUT, session));
                                break; // No response -- failure!
                            case 9:
                                setState(new RecoveringState(UpgradeResult.CMD_RECFWIMG_TIMEOUT, session));
                                break;
                            case 10:
                                setState(new RecoveringState(UpgradeResult.CMD_REPORTSIZE_TIMEOUT, session));
                                break;
                            case 11:
                                setState(new RecoveringState(UpgradeResult.CMD_STARTDFU_TIMEOUT, session));
                                break;
                            case 12:
                                setState(new RecoveringState(UpgradeResult.CMD_VALIDATE_TIMEOUT, session));
                                break;
                            case 32:
                                setState(new RecoveringState(UpgradeResult.CMD_GOTODFU_TIMEOUT, session));
                                break;
                        }
                    }
                    return null;

                case dfu_characteristics_received:
                    logUnexpectedEvent(event);
                    return null;

                case download_progress:
                case download_complete:
                case download_failed:
                    logUnexpectedEvent(event);
                    return null;

                // Command Responses
                case command_response_received:
                    Packet packet = (Packet) params[0];

                    // Packets of any other type are logged and leave both the state and its
                    // timeout unchanged.
                    if (!packet.is(commandId)) {
                        logUnexpectedPacket(packet);
                        return null;
                    }

                    switch (commandId) {
                        default:
                            Logger.logAssert("Unexpected command response");
                            break;

                        case 32:
                            // params[0] is the same object as packet, cast here to the go-to-DFU
                            // response type.
                            GoToDfuModePacket responsePacket = (GoToDfuModePacket) params[0];

                            if (responsePacket.isSuccessful()) {
                                // RestartingState's constructor sends the reboot request.
                                setState(new RestartingState(session));
                            } else {
                                // A rejection goes straight to READY, and no recovery command is
                                // sent.
                                setState(new ReadyState(UpgradeResult.CMD_GOTODFU_FAILED, session));
                            }
                            break;

                        case 8:
                            InitDfuParamsPacket initDfuParamsPacket = (InitDfuParamsPacket) packet;

                            if (initDfuParamsPacket.isSuccess()) {
                                // The receive-image request goes out before any data. Its type 9
                                // response is expected only after FLASHING has sent the whole
                                // image.
                                sendReceiveFirmwareImage();
                                setState(new FlashingState(session));
                            } else {
                                LOG.error("initDfuParamsPacket failed");
                                setState(new RecoveringState(UpgradeResult.CMD_INITDFU_FAILED, session));
                            }
                            break;

                        case 10:
                            ReportReceivedSizePacket reportPacket = (ReportReceivedSizePacket) packet;
                            // A size report is only logged. The state and its timeout stay as they
                            // are.
                            LOG.info(reportPacket);
                            break;

                        case 9:
                            ReceiveFirmwareImagePacket receiveFwPacket = (ReceiveFirmwareImagePacket) packet;

                            if (receiveFwPacket.isSuccess()) {
                                LOG.info("receiveFirmwarePacket OK");
                                // Validation is requested next, and its type 12 response is
                                // awaited.
                                sendValidateFirmware();
                                setState(new WaitCommandResponseState(12, session));
                            } else {
                                LOG.error("receiveFirmwarePacket failed");
                                setState(new RecoveringState(UpgradeResult.CMD_RECFWIMG_FAILED, session));
                            }
                            break;

                        case 11:
                            StartDfuPacket dfuPacket = (StartDfuPacket) params[0];

                            if (dfuPacket.isSuccess()) {
                                // The init opcode at 5425 is followed by the two CRC bytes from
                                // the file, sent through sendDfuDataPacket. The type 8 response is
                                // then awaited.
                                sendInitDfuParams();

                                byte[] crc = session.image.crc;

                                sendDfuDataPacket(crc);

                                setState(new WaitCommandResponseState(8, session));
                            } else {
                                LOG.error("startDfuPacket failed");
                                setState(new RecoveringState(UpgradeResult.CMD_STARTDFU_FAILED, session));
                            }
                            break;

                            // Firmware responds with a validate packet that contains a response.
                        case 12:
                            ResponsePacket validate = (ValidateFirmwarePacket) packet;

                            if (validate.isSuccess()) {
                                // Success also goes through RECOVERING, whose constructor sends
                                // activate-and-reset for a successful result.
                                setState(new RecoveringState(UpgradeResult.SUCCESS, session));
                            } else {
                                LOG.error(validate);

                                // CRC errors get their own result, separate from the other
                                // validation failures.
                                if (validate.getRspCode() == ResponsePacket.ResponseCode.CRC_ERROR) {
                                    setState(new RecoveringState(UpgradeResult.CMD_VALIDATE_CRC_FAILED, session));
                                } else {
                                    setState(new RecoveringState(UpgradeResult.CMD_VALIDATE_FAILED, session));
                                }
                            }
                            break;
                    }
                    return null;
            }
        }
    }

    /**
     * The image bytes (contained by the session) are written to the device in packets of at most
     * 20 bytes on each timer tick. Listeners are notified whenever the percentage sent changes.
     */
    private class FlashingState extends UpgradeState {

        /**
         * Starts at 0, so the 0 percent already reported when the image was loaded is not sent
         * again.
         */
        private int lastPercent;

        public FlashingState(UpgradeSession session) {
            super(session, "FLASHING");
            LOG.info("setPollTimeMs", 8);
            // Overrides the 1000 ms interval set by the base constructor, so chunks go out about
            // every 8 ms. No elapsed-time timeout is checked in this state.
            timer.setInterval(8);
        }

        @Override
        @Nullable Integer handle(@NonNull UpgradeEvent event, Object ... params) {

            switch (event) {
                default:
                    Logger.logAssert("Unexpected enum constant " + event);
                    return null;

                case user_upgrade:
                    return 16;

                case device_connected:
                    logUnexpectedEvent(event);
                    return null;

                case dfu_characteristics_received:
                    logUnexpectedEvent(event);
                    return null;

                case download_progress:
                case download_complete:
                case download_failed:
                    logUnexpectedEvent(event);
                    return null;

                case timer_tick:
                    FirmwareImage flashHelper = session.image;

                    if (flashHelper == null) {
                        LOG.error("handleEvent", event, "no flashHelper");
                        return null;
                    }

                    // While isFeatureEnabled(109) holds, the tick is skipped and nothing is sent.
                    // 109 is the same value sendDfuDataPacket passes to executeWriteCommand.
                    if (isFeatureEnabled(109)) {
                        LOG.verbose("handleEvent wait for DFU_DataPacket send");
                        return null;
                    }

                    // Invariant: offset plus remaining always equals data.length.
                    int size = flashHelper.remaining;

                    if (size > 0) {
                        if (size > 20) {
                            size = 20;
                        }

                        // get the next flash packet
                        byte[] packet = Arrays.copyOfRange(flashHelper.data, flashHelper.offset, flashHelper.offset + size);

                        // increment the buffer by the size of the packet.
                        flashHelper.offset += size;
                        flashHelper.remaining -= size;

                        sendDfuDataPacket(packet);

                        // data.length is at least 1, because readFirmwareFile rejects files of two
                        // bytes or fewer. Example: a 45-byte image goes out as 20, 20 and 5 bytes,
                        // giving 44, 88 and 100 percent after integer division.
                        int percent = flashHelper.offset * 100 / flashHelper.data.length;

                        if (percent != lastPercent) {
                            lastPercent = percent;
                            notifyFlashProgress(lastPercent, false);
                        }
                    }

                    // No bytes remaining. Time to change state.
                    if (flashHelper.remaining == 0) {
                        // The move happens on the same tick as the last chunk. The state then
                        // waits for the type 9 response and re-sends the receive-image request
                        // every 5 s.
                        setState(new WaitCommandResponseState(9, session));
                    }
                    return null;

                case user_cancel:
                    setState(new RecoveringState(UpgradeResult.CANCEL_FLASHING, session));
                    return null;

                case device_disconnected:
                    setState(new RecoveringState(UpgradeResult.DISCON_FLASHING, session));
                    return null;

                case command_response_received:
                    Packet packet = (Packet) params[0];

                    // Only failed receive-image or start-DFU responses abort flashing. Their
                    // success responses, and every other type, are logged and ignored.
                    switch (packet.getType()) {
                        default:
                            logUnexpectedPacket(packet);
                            break;

                        case 9:
                            ReceiveFirmwareImagePacket receiveFwPacket = (ReceiveFirmwareImagePacket) packet;

                            if (!receiveFwPacket.isSuccess()) {
                                LOG.error("recieveFirmwareImage failed");
                                setState(new RecoveringState(UpgradeResult.CMD_RECFWIMG_FAILED_FLASH, session));
                            } else {
                                logUnexpectedPacket(packet);
                            }
                            break;
                        case 11:
                            StartDfuPacket dfuPacket = (StartDfuPacket) packet;

                            if (!dfuPacket.isSuccess()) {
                                LOG.error("startDfuPacket failed");
                                setState(new RecoveringState(UpgradeResult.CMD_STARTDFU_FAILED_FLASH, session));
                            } else {
                                logUnexpectedPacket(packet);
                            }
                            break;
                    }
                    return null;
            }
        }
    }

    /**
     * Ends an upgrade attempt: the device is asked to activate the new image, leave DFU mode or
     * reboot, and we then wait for it to disconnect or reconnect before going back to READY.
     */
    private class RecoveringState extends UpgradeState {
        final UpgradeResult result;

        public RecoveringState(@NonNull UpgradeResult result, UpgradeSession session) {
            super(session, "RECOVERING-" + result);

            this.result = result;

            LOG.info("State6_RECOVERING setCharChangeImminent");
            // The characteristic change is marked before any of the three exit commands below is
            // sent.
            getHost().getBtleDevice().setCharChangeImminent("FWU COMPLETE");

            // Choosing the exit command: a successful result activates the new image. Otherwise
            // the code sends exit-DFU if the DFU characteristics were seen since the last READY,
            // and a reboot if not.
            if (result.isSuccess()) {
                LOG.info("State6_RECOVERING", result, "sendActivateAndReset");
                sendActivateAndReset();
            } else {
                boolean dfuCharDelivered;

                synchronized (state20) {
                    dfuCharDelivered = state20.dfuCharsReceived;
                }

                if (dfuCharDelivered) {
                    LOG.warn("State6_RECOVERING", result, "DFU chars rcvd, sendExitDfu");
                    sendExitDfu();
                } else {
                    LOG.warn("State6_RECOVERING", result, "no DFU chars, sendRebootRequest");
                    sendRebootRequest();
                }
            }
        }

        @Override
        @Nullable Integer handle(@NonNull UpgradeEvent event, Object ... params) {

            switch (event) {
                default:
                    Logger.logAssert("Unexpected enum constant " + event);
                    return null;

                case user_upgrade:
                    return 16;

                case timer_tick:
                    long elapsed = timer.getElapsedSeconds();

                    // Same timing as RESTARTING: an interrupt at 20 s and giving up at 60 s. Here
                    // the stored result is reported rather than a new one.
                    if (elapsed == 60) {
                        LOG.error("TIMEOUT, recovering");
                        setState(new ReadyState(result, session));
                    } else if (elapsed == 20) {
                        LOG.error("TIMEOUT waiting for disconnect, interrupt", elapsed);
                        getHost().sendInterrupt("FWU RECOVERY TIMEOUT");
                    } else if (elapsed % 5 == 0) {
                        LOG.verbose("still waiting for disconnect");
                    }

                    return null;

                // Either a reconnect or a disconnect ends recovery. READY then reports the result
                // kept from construction.
                case device_connected:
                    setState(new ReadyState(result, session));
                    return null;

                case device_disconnected:
                    setState(new ReadyState(result, session));
                    return null;

                case user_cancel:
                    ignoreEvent(event);
                    return null;

                case download_progress:
                case download_complete:
                case download_failed:
                case command_response_received:
                    logUnexpectedEvent(event);
                    return null;

                case dfu_characteristics_received:
                    logUnexpectedEvent(event);
                    // Answered with one more exit-DFU command, while the state stays the same.
                    sendExitDfu();
                    return null;
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // EVENTS AND RESULTS
    //////////////////////////////////////////////////////////////////////////////////////////

    private enum UpgradeEvent {
        /**
         * Events passed to handleEvent. params[0] is a FirmwareSource for user_upgrade, an int
         * percent for download_progress, a File for download_complete, an UpgradeResult for
         * download_failed and the Packet for command_response_received.
         */
        device_connected,
        device_disconnected,
        command_response_received,
        dfu_characteristics_received,
        user_upgrade,
        user_cancel,
        timer_tick,
        download_progress,
        download_complete,
        download_failed,
    }

    /**
     * Each result carries a code that is passed to notifyUpgradeFailed and stored as the shared
     * response. Several results share a code, so only the name tells them apart, as in the
     * analytics report.
     */
    private enum UpgradeResult {
        // success
        SUCCESS(0),

        // device errors
        DISCON_DOWNLOADING(2),
        DISCON_FLASHING(2),
        DISCON_WAITING_RSP(2),

        // software failures
        CMD_GOTODFU_FAILED(4),
        CMD_INITDFU_FAILED(4),
        CMD_RECFWIMG_FAILED(4),
        CMD_RECFWIMG_FAILED_FLASH(4),
        CMD_STARTDFU_FAILED(4),
        CMD_STARTDFU_FAILED_FLASH(4),
        CMD_VALIDATE_CRC_FAILED(4),
        CMD_VALIDATE_FAILED(4),

        // timeout errors
        CMD_GOTODFU_TIMEOUT(6),
        CMD_INITDFU_TIMEOUT(6),
        CMD_RECFWIMG_TIMEOUT(6),
        CMD_REPORTSIZE_TIMEOUT(6),
        CMD_STARTDFU_TIMEOUT(6),
        CMD_VALIDATE_TIMEOUT(6),

        // device state errors
        DFU_MODE_FAILED(5),
        DFU_MODE_TIMEOUT(5),

        // cancellations
        CANCEL_DOWNLOADING(17),
        CANCEL_FLASHING(17),
        CANCEL_RESTARTING(17),
        CANCEL_WAITING_DFU(17),
        CANCEL_WAITING_RSP(17),

        // file IO
        FW_FILE_ERROR(11),

        // Download errors
        DOWNLOAD_START_FAILED(7),
        DOWNLOAD_CONNECTION_ERR(7),
        DOWNLOAD_SERVER_ERR(8);
        
        private final int code;

        UpgradeResult(int code) {
            this.code = code;
        }
        
        int getCode() {
            return code;
        }

        /**
         * Only SUCCESS counts as a success, whatever the codes of the other results.
         */
        boolean isSuccess() {
            return this == SUCCESS;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // HELPER CLASSES
    //////////////////////////////////////////////////////////////////////////////////////////

    private class SharedState {
        // INCOMING
        boolean dfuCharsReceived = false;

        // OUTGOING
        Integer response;

        /**
         * Built with the one-argument ReadyState, which stops polling but reports nothing and
         * sends no analytics.
         */
        UpgradeState currentState = new ReadyState(new UpgradeSession());
    }

    /**
     * Holds the image without its trailing CRC. offset and remaining advance together as FLASHING
     * sends chunks, and nothing in this class resets offset.
     */
    private static class FirmwareImage {
        int offset = 0;
        int remaining;
        byte[] data;
        byte[] crc;

        FirmwareImage(@NonNull byte[] data, @NonNull byte[] crc) {
            this.data = data;
            // remaining starts at the full image length and offset at 0, so the first chunk is
            // taken from the start of the image.
            this.remaining = data.length;
            this.crc = crc;
        }
    }
}
