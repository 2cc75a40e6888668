/*
 * Runs file transfers and file-info queries with a connected device through a control point,
 * steering each by packet responses. processPacket sorts incoming packets by type code. Info parts
 * and file data go to two blob receivers that rebuild whole blobs, and other responses go to
 * handlers that start, feed or end transfers. One TransferQueues object holds the queue and at
 * most one active push, pull and delete, and it is locked by synchronizing on it.
 * checkStartNextTransfer moves queued work into free slots, and endTransfer closes a slot and then
 * calls it again. Pushes are streamed by a PushEncoder and pulls are appended to the local file.
 * Results reach listeners through runnables posted to handler.
 */
package app.elterel;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.SparseArray;

import bfile.FileDataCodec.FileDataPacket;
import bfile.FileDataCodec.FileDataRsp;
import bfile.FileEncoder;
import bfile.FileInfosCodec;
import bfile.FileInfosCodec.FileInfosPart;
import bfile.GetInfosCodec.FileInfo;
import bfile.GetInfosCodec.GetInfosRsp;
import bfile.MtuValidationCodec;
import bfile.MtuValidationCodec.MtuValidationRsp;
import bfile.StartTransferCodec;
import bfile.StartTransferCodec.Mode;
import bfile.StartTransferCodec.StartTransferRsp;
import bfile.StopTransferPacket;
import bfile.StopTransferPacket.StopTransferRsp;
import bfile.UnknownOpCodeCodec.UnknownOpCodeRsp;

import blob.BlobData;
import blob.StdBlobReceiver;
import blob.StdBlobResponse;
import blob.StdBlobResult;

import app.codec.GzipCodec;

import com.ralrevio.connector.packets.Packet;

import app.device.FeatureSupport;

import app.feature.Telemetry;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

import app.logging.Logger;
import app.logging.StringFormats;
import app.logging.TagLogger;

import app.sensor2.ControlPointHelper;

import transfer.FileTransferListener;
import transfer.StatusCodes;
import transfer.TransferListener;
import transfer.TransferRequest;

import collections.ArrayQueue;
import util.Stopwatch;
import util.RateLimiter;

/**
 * Async interface to read BFile infos from device.
 */
public class BFileHelper
        extends ControlPointHelper
{
    /**
     * Host contract for the packet size limit. The host passed to the constructor must implement
     * it, because getHost2 casts the control point host to this type.
     */
    public interface MtuSettings
            extends ControlPointHelper.ControlPointHost
    {
        /**
         * With validated true, a result above zero tells checkStartMtuValidation that no new
         * validation is needed. With false it gives the preferred size, which is the size
         * requested in validation and the cap in the unknown-opcode fallback.
         */
        int getMaxPacketSize(boolean validated);

        /**
         * Receives the size the device reports in a validation reply, or a fallback size when the
         * device rejects the validation opcode. No range check is done before this call.
         */
        void setMaxPacketSize(int maxPacketSize);
    }

    private final Stopwatch requestTimer = new Stopwatch();

    /**
     * Shared transfer state. Each read or write of its fields in this class happens while
     * synchronized on this object, and PushEncoder and the blob receivers use the same lock.
     */
    private final TransferQueues transfers = new TransferQueues();

    /**
     * A copy-on-write set, so the notify runnables can loop over it on the handler side while
     * clearListeners empties it, with no ConcurrentModificationException.
     */
    private final CopyOnWriteArraySet<FileTransferListener> listeners = new CopyOnWriteArraySet<>();

    public BFileHelper(MtuSettings host)
    {
        super(host, 57398);
    }

    /**
     * When feature 16 is enabled, this registers the file capability and asks the device to
     * validate the packet size. Otherwise it only logs, and no validation request is sent on this
     * connection.
     */
    @Override
    protected void onConnected()
    {
        super.onConnected();

        if (FeatureSupport.isFeatureEnabled(16))
        {
            registerCapability(Telemetry.DataType.BoltFile);
            // Sends a request only if the host has no validated size yet, so reconnecting after a
            // validation does not ask again.
            checkStartMtuValidation();
        }
        else
        {
            Logger.info("BFileHelper", "onDeviceConnected Feature DEVICE_ELEMNT not enabled");
        }
    }

    /**
     * Any state change ends each active and queued transfer with status 2. It sends no stop,
     * because the device is treated as not connected.
     */
    @Override
    protected void onStateChanging()
    {
        Logger.logState("BFileHelper", "onDeviceNotConnected");

        endAllFileTransfers("onDeviceNotConnected", false, 2);
    }

    /**
     * Chooses a handler by the packet's type code. The casts depend on each code being built as
     * the matching packet class, and codes not listed fall to default and are dropped without
     * notice.
     */
    @Override
    @SuppressLint("SwitchIntDef")
    public void processPacket(Packet packet)
    {
        switch (packet.getType())
        {
            // Info parts are not handled one by one. fileInfosReceiver collects them per request
            // id and calls handleBlob once the blob is complete.
            case 223:
                fileInfosReceiver.addPacket((FileInfosPart) packet);
                break;

            case 222:
                onGetFileInfosRsp((GetInfosRsp) packet);
                break;

            case 227:
                // File data for pulls is gathered the same way, and fileDataReceiver writes each
                // finished blob to disk.
                fileDataReceiver.addPacket((FileDataPacket) packet);
                break;

            case 225:
                onStartTransferRsp((StartTransferRsp) packet);
                break;

            case 226:
                onStopTransferRsp((StopTransferRsp) packet);
                break;

            case 326:
                onBFileMtuValidationRsp((MtuValidationRsp) packet);
                break;

            case 327:
                onBFileUnknownOpCodeRsp((UnknownOpCodeRsp) packet);
                break;

            case 306:
                onFileDataRsp((FileDataRsp) packet);
                break;

            default:
                break;
        }
    }

    /**
     * Encodes a stop for transferId and writes it with type 226, indexed by the id. The return
     * value only says whether the write command reported OK. The device's reply, also type 226,
     * reaches onStopTransferRsp.
     */
    public boolean sendStopFileTransfer(int transferId)
    {
        Logger.debug("BFileHelper", "sendStopFileTransfer", transferId);

        byte[] pkt = StopTransferPacket.encodeStop(transferId);

        return executeWriteBytesIndexed(pkt, 226, transferId).isCommandOk();
    }

    /**
     * The cast holds only because the constructor takes an MtuSettings host.
     */
    protected MtuSettings getHost2()
    {
        return (MtuSettings) getControlPointHost();
    }

    //
    // BFile Packet HANDLERS
    //

    private void onGetFileInfosRsp(GetInfosRsp rsp)
    {
        // The total count decides the path. Zero only logs a debug line, one does nothing, and any
        // other value is treated as a failed request, with the part index read as its request id.
        int numFileInfos = rsp.getTotalCount();
        switch (numFileInfos)
        {
            case 0:
                Logger.debug("BFileHelper", "onGetFileInfosRsp", rsp);
                break;

            case 1:
                break;

            default:
                Logger.warn("BFileHelper", "onGetFileInfosRsp", rsp);

                // The id is looked up in pending queries first and in folder transfers second,
                // because both maps are keyed by the same request ids. The entry found is removed,
                // so its failure is reported once.
                int requestId = rsp.getPartIndex();

                FileQuery fileQuery = removeQuery("onGetFileInfosRsp", requestId);
                if (fileQuery != null)
                {
                    Logger.logFailure("BFileHelper", "onGetFileInfosRsp", "query failed", requestId, fileQuery);

                    notifyFileInfos(fileQuery, null); // Notify failure
                }
                else
                {
                    FolderTransfer folderTransfer = removeFolderTransfer("onGetFileInfosRsp", requestId);
                    if (folderTransfer != null)
                    {
                        Logger.error("BFileHelper", "onGetFileInfosRsp", "folderTransfer failed", folderTransfer);
                        notifyFolderTransferComplete(folderTransfer.folderPath, null); // Notify failure
                    }
                    else
                    {
                        Logger.error("BFileHelper", "onGetFileInfosRsp", "query/folderTransfer not found", requestId);
                    }
                }
                break;
        }
    }

    private void onStartTransferRsp(StartTransferRsp rsp)
    {
        Logger.debug("BFileHelper", "onStartTransferRsp", rsp);

        StdBlobResponse payload = rsp.getPayload();
        int requestId = payload.getRequestId();
        int validation = payload.getResult();

        // The payload result code decides what happens. Code 0 goes on to check the transfer
        // result, and codes 2 and 3 end the transfer with a stop and status 0. Any other code
        // leaves the transfer in its slot.
        switch (validation)
        {
            case 0:
                onStartTransferRspValid(rsp);
                break;
            case 2:
            case 3:
                endTransfer("onStartTransferRsp", requestId, true, 0);
                break;
        }
    }

    private void onStartTransferRspValid(StartTransferRsp rsp)
    {
        int requestId = rsp.getPayload().getRequestId();

        // A null result cannot be mapped to an outcome, so the transfer is aborted with a stop.
        StartTransferCodec.Result result = rsp.getResult();
        if (result == null)
        {
            Logger.error("BFileHelper", "onStartTransferRspValid", "result not found", rsp);
            endTransfer("onStartTransferRspValid", requestId, true, 0);
            return;
        }

        Logger.verbose("BFileHelper", "onStartTransferRspValid", requestId, result);

        // SUCCESS prepares the local side. OFFSET_AT_END ends without a stop using status 3, the
        // status also used for finished pushes and deletes. BUSY does nothing and leaves the
        // transfer current. Any other result ends without a stop using status 0.
        switch (result)
        {
            case SUCCESS:
                onStartTransferRspSuccess(rsp);
                break;

            case OFFSET_AT_END:
                endTransfer("onStartTransferRspValid", requestId, false, 3);
                break;

            case BUSY:
                break;

            default:
                endTransfer("onStartTransferRspValid", requestId, false, 0);
                break;
        }
    }

    /**
     * Prepares the local side of an accepted transfer by its type. A push builds and starts a
     * PushEncoder, a full pull deletes any old local file, a delta pull records the size, and a
     * delete ends with the device's result.
     */
    private void onStartTransferRspSuccess(StartTransferRsp rsp)
    {
        int requestId = rsp.getPayload().getRequestId();

        // Looked up without closing, so the transfer stays in its slot while data flows and later
        // responses can still find it.
        FileTransfer transfer = findTransfer(requestId, false);
        if (transfer == null)
        {
            Logger.error("BFileHelper", "onStartTransferRspSuccess", "transferInfo not found", requestId);
            endTransfer("onStartTransferRspSuccess", requestId, true, 0);
            return;
        }

        TransferRequest request = transfer.request;
        File localFile = request.getLocalFile();
        TransferRequest.TransferType transferType = request.getType();

        // Stored before the switch. The PushEncoder constructor and the pull handler in
        // fileDataReceiver both read this flag to decide on gzip handling.
        transfer.compressed = rsp.isZipped();

        switch (transferType)
        {
            case PUSH:
            case PUSH_DELTA:
                if (localFile == null)
                {
                    Logger.logAssert("unexpected null local file");
                    return;
                }

                // The lock covers the check and the assignment together, so only one PushEncoder
                // can run. If a second success response arrives while one exists, it returns
                // without ending either transfer.
                synchronized (transfers)
                {
                    if (transfers.currentPushEncoder != null)
                    {
                        Logger.info("BFileHelper", "onStartTransferRspSuccess already busy pushing something");
                        return;
                    }

                    // For a delta push, the size the device reports is both the resume offset and
                    // the bytes to subtract. For example, a 1000-byte file with a reported size of
                    // 400 sends 600 bytes from offset 400. A full push resets the offset to 0 and
                    // sends the whole length.
                    long offset = rsp.getSize();
                    long fileLen = localFile.length();
                    // The value from getHostId serves as the maximum packet size, the same value
                    // sendStartTransfer passes to the request encoder.
                    int maxPacketSize = getHostId();

                    try
                    {
                        if (transferType == TransferRequest.TransferType.PUSH_DELTA)
                        {
                            transfer.bytesTotal = (fileLen - offset);
                        }
                        else
                        {
                            transfer.bytesTotal = fileLen;
                            offset = 0;
                        }

                        long bytesTotal = transfer.bytesTotal;

                        // A negative total happens when the device offset is past the local
                        // length; for example, a 100-byte file with offset 150 gives -50, and the
                        // transfer ends as a failure. A total of 0 means nothing is left to send,
                        // and the transfer ends as finished with status 3.
                        if (bytesTotal > 0)
                        {
                            Logger.debug("BFileHelper", "onStartTransferRspSuccess start pushing", bytesTotal);

                            // The response's isCompressed value is passed as waitForResponse. It
                            // controls whether sendPacket waits for a FileDataRsp before writing.
                            transfers.currentPushEncoder = new PushEncoder(requestId, localFile, offset, maxPacketSize, transfer, rsp.isCompressed());
                            transfers.currentPushEncoder.start();
                        }
                        else if (bytesTotal == 0)
                        {
                            Logger.trace("BFileHelper", "onStartTransferRspSuccess bytesTotal 0 nothing to do");
                            endTransfer("onStartTransferRspSuccess", requestId, false, 3); // done!
                        }
                        else
                        {
                            Logger.warn("BFileHelper", "onStartTransferRspSuccess invalid bytesTotal", bytesTotal);
                            endTransfer("onStartTransferRspSuccess", requestId, false, 0); // done!
                        }
                    }
                    catch (IOException e)
                    {
                        // The PushEncoder constructor may throw IOException. The transfer then
                        // ends without a stop and with status 0, and no encoder is stored.
                        Logger.warn("BFileHelper", "onStartTransferRspSuccess IOException", e);
                        e.printStackTrace();

                        endTransfer("onStartTransferRspSuccess", requestId, false, 0); // failed
                    }
                }
                break;

            case PULL:
                if (localFile == null)
                {
                    Logger.logAssert("unexpected null local file");
                    return;
                }

                // A full pull replaces the local file. Blob data is appended to the file, so any
                // old file is deleted first. If the delete fails, the transfer is aborted with a
                // stop.
                transfer.bytesTotal = rsp.getSize();

                if (localFile.isFile())
                {
                    boolean deleted = localFile.delete();
                    if (deleted)
                    {
                        Logger.verbose("BFileHelper", "onStartTransferRspSuccess", "delete OK", localFile);
                    }
                    else
                    {
                        Logger.error("BFileHelper", "onStartTransferRspSuccess", "delete FAILED", localFile);
                        endTransfer("onStartTransferRspSuccess", requestId, true, 0); // abort
                    }
                }
                break;

            case PULL_DELTA:
                if (localFile == null)
                {
                    Logger.logAssert("unexpected null local file");
                    return;
                }

                // A delta pull keeps the existing file, so the blobs that are appended extend it
                // from its current end.
                transfer.bytesTotal = rsp.getSize();
                break;

            case DELETE:
                // The device's result decides the outcome. Success ends with status 3 and anything
                // else ends with status 0, both without sending a stop.
                StartTransferCodec.Result result = rsp.getResult();

                if (result == null)
                {
                    Logger.warn("BFileHelper", "onStartTransferRspSuccess", "no result");
                    endTransfer("onStartTransferRspSuccess", requestId, false, 0); // done!
                }
                else
                {
                    boolean isSuccess = result.isSuccess();
                    Logger.logOutcome("BFileHelper", isSuccess, "onStartTransferRspSuccess", result);

                    if (isSuccess)
                    {
                        endTransfer("onStartTransferRspSuccess", requestId, false, 3); // done!
                    }
                    else
                    {
                        endTransfer("onStartTransferRspSuccess", requestId, false, 0); // done!
                    }
                }
                break;

            case TWO_WAY_MD5:
                Logger.logAssert("Unexpected");
                break;
        }
    }

    private void onStopTransferRsp(StopTransferRsp rsp)
    {
        Logger.debug("BFileHelper", "onStopTransferRsp", rsp);

        int transferId = rsp.getTransferId();
        int status = rsp.getStatus();

        // Turns the device's stop status into a completion status: 0 becomes 3, 1 becomes 1 and 2
        // becomes 0. None of these sends another stop. Other status values are ignored and the
        // slot stays filled.
        switch (status)
        {
            case 0:
                endTransfer("onStopTransferRsp", transferId, false, 3);
                break;
            case 1:
                endTransfer("onStopTransferRsp", transferId, false, 1);
                break;
            case 2:
                endTransfer("onStopTransferRsp", transferId, false, 0);
                break;
        }
    }

    /**
     * Acknowledges a pushed data packet. If the request id matches the running encoder, it sets
     * that encoder's flag so a waiting sendPacket can continue. With no encoder, or with a
     * different id, the response is dropped.
     */
    private void onFileDataRsp(FileDataRsp rsp)
    {
        StdBlobResponse payload = rsp.getPayload();

        // Held so the encoder cannot be replaced or cleared between the null check, the id
        // comparison and the flag update.
        synchronized (transfers)
        {
            if (transfers.currentPushEncoder == null)
            {
                Logger.logNote("BFileHelper", "onFileDataRsp no encoder", rsp);
                return;
            }

            int expectedRequestId = transfers.currentPushEncoder.getRequestId();
            int actualRequestId = payload.getRequestId();

            if (expectedRequestId != actualRequestId)
            {
                Logger.logNotice("BFileHelper", "onFileDataRsp unexpected id exp=" + expectedRequestId, "act=" + actualRequestId);
                return;
            }

            transfers.currentPushEncoder.markResponseReceived();
        }
    }

    //
    // BFile Packet HANDLERS
    //

    private void onBFileMtuValidationRsp(MtuValidationRsp rsp)
    {
        // The size the device reports is stored through the host as it is. This class checks
        // neither its range nor whether it matches the size that was proposed.
        int validatedMaxPacketSize = rsp.getMtu();

        Logger.logNote("BFileHelper", "onBFileMtuValidationRsp validatedMaxPacketSize=", validatedMaxPacketSize);

        getHost2().setMaxPacketSize(validatedMaxPacketSize);
    }

    private void onBFileUnknownOpCodeRsp(UnknownOpCodeRsp rsp)
    {
        int opCode = rsp.getOpCode();

        Logger.warn("BFileHelper", "onBFileUnknownOpCodeRsp", opCode);

        // Only opcode 13 changes anything, and the log ties it to MTU validation. Any other
        // rejected opcode is only logged.
        if (opCode == 13)
        {
            Logger.info("BFileHelper", "onBFileUnknownOpCodeRsp the server does not support MTU_VALIDATION");

            // The default label comes first but still runs only when no model label matches. The
            // listed models get 20 bytes. All other models keep their current size, capped at 253;
            // for example, 512 becomes 253 and 180 stays 180.
            switch (Build.MODEL)
            {
                default:
                {
                    MtuSettings host = getHost2();
                    int currentMtu = host.getMaxPacketSize(false);
                    host.setMaxPacketSize(Math.min(currentMtu, 253));
                    break;
                }
                // These models get the smallest packet size
                case "XT1575":
                case "ONE A2003":
                case "ONE A2005":
                case "Mi-4c":
                case "Lenovo X3a40":
                    getHost2().setMaxPacketSize(20);
                    break;
            }
        }
    }

    /**
     * Start the next queued transfers (one push, one pull and one delete at a time)
     */
    private void checkStartNextTransfer(String reason)
    {
        // Each helper adds its own name to reason, so the log shows the chain of calls that led
        // here.
        reason = reason + " checkStartNextTransfer";

        // Makes three separate passes, one per slot: push types go to currentInfoTransfer, pull
        // types to currentTransfer, and DELETE to currentDeleteTransfer. Each pass scans the queue
        // in order and only runs when its slot is empty.
        synchronized (transfers)
        {
            if (transfers.currentInfoTransfer == null)
            {
                Iterator<FileTransfer> it = transfers.queuedTransfers.iterator();

                while (it.hasNext())
                {
                    FileTransfer transfer = it.next();
                    TransferRequest.TransferType type = transfer.request.getType();

                    if (type != TransferRequest.TransferType.PUSH && type != TransferRequest.TransferType.PUSH_DELTA)
                    {
                        continue;
                    }

                    // The slot is filled before the start request is written, so the start
                    // response that follows can be found through findTransfer.
                    transfers.currentInfoTransfer = transfer;

                    boolean isSuccess = sendStartTransfer(reason, transfer);

                    Logger.logVerboseOrError("BFileHelper", isSuccess, reason, "sendStartTransfer", transfers.currentInfoTransfer, StringFormats.okOrFailed(isSuccess));

                    if (isSuccess)
                    {
                        // The entry leaves the queue only after every start packet was written OK,
                        // so the queue and the slots never hold it at the same time.
                        it.remove();
                        break;
                    }

                    // A failed start write cancels all transfers, including the one just placed in
                    // the slot, with status 2 and no stop. It then returns, so the later passes
                    // are skipped.
                    endAllFileTransfers(reason, false, 2);
                    return;
                }
            }

            if (transfers.currentTransfer == null)
            {
                Iterator<FileTransfer> it = transfers.queuedTransfers.iterator();

                while (it.hasNext())
                {
                    FileTransfer transfer = it.next();
                    TransferRequest.TransferType type = transfer.request.getType();

                    if (type != TransferRequest.TransferType.PULL && type != TransferRequest.TransferType.PULL_DELTA)
                    {
                        continue;
                    }

                    transfers.currentTransfer = transfer;

                    boolean isSuccess = sendStartTransfer(reason, transfer);

                    Logger.logVerboseOrError("BFileHelper", isSuccess, reason, "sendStartTransfer", transfers.currentTransfer, StringFormats.okOrFailed(isSuccess));

                    if (isSuccess)
                    {
                        it.remove();
                        break;
                    }

                    // Same handling as the push pass: a failed write cancels all work and skips
                    // the delete pass.
                    endAllFileTransfers(reason, false, 2);
                    return;
                }
            }

            // Delete request?
            if (transfers.currentDeleteTransfer == null)
            {
                Iterator<FileTransfer> it = transfers.queuedTransfers.iterator();

                while (it.hasNext())
                {
                    FileTransfer transfer = it.next();
                    TransferRequest.TransferType type = transfer.request.getType();

                    if (type != TransferRequest.TransferType.DELETE)
                    {
                        continue;
                    }

                    transfers.currentDeleteTransfer = transfer;

                    boolean isSuccess = sendStartTransfer(reason, transfer);

                    Logger.logVerboseOrError("BFileHelper", isSuccess, reason, "sendStartTransfer", transfers.currentDeleteTransfer, StringFormats.okOrFailed(isSuccess));

                    // Unlike the first two passes, this one returns after its first match whether
                    // the write succeeded or failed.
                    if (isSuccess)
                    {
                        it.remove();
                    }
                    else
                    {
                        endAllFileTransfers(reason, false, 2);
                    }
                    return; // done
                }
            }
        }
    }

    private void endAllFileTransfers(String reason, boolean isWaitingForStop, int completionStatus)
    {
        // Cancels the whole session. It removes pending file-data writes of type 227 from the
        // device's command queue, then empties the three slots and the queue under the lock.
        reason = reason + " endAllFileTransfers";

        Logger.logReason("BFileHelper", reason, StatusCodes.describe(completionStatus));

        // Remove all file data packets
        Logger.logCount("BFileHelper", reason, getHost2().getBtleDevice().clearCommandsForPacketType(227), "packets removed");

        // The transfers are gathered under the lock but finished after it is released, so stop
        // writes and listener posts run without holding transfers. The order is push, pull,
        // delete, then the queued entries.
        ArrayQueue<FileTransfer> cancelledTransfers = new ArrayQueue<>();

        synchronized (transfers)
        {
            if (transfers.currentInfoTransfer != null)
            {
                Logger.logNote("BFileHelper", reason, "cancel push");
                cancelledTransfers.add(transfers.currentInfoTransfer);
            }

            if (transfers.currentTransfer != null)
            {
                Logger.logNote("BFileHelper", reason, "cancel pull");
                cancelledTransfers.add(transfers.currentTransfer);
            }

            if (transfers.currentDeleteTransfer != null)
            {
                Logger.logNote("BFileHelper", reason, "cancel delete");
                cancelledTransfers.add(transfers.currentDeleteTransfer);
            }

            Logger.logDetails("BFileHelper", reason, "cancel", transfers.queuedTransfers.size(), "queued");
            cancelledTransfers.addAll(transfers.queuedTransfers);

            transfers.currentInfoTransfer = null;
            transfers.currentTransfer = null;
            transfers.currentDeleteTransfer = null;
            transfers.queuedTransfers.clear();
        }

        // End all the transfers
        for (FileTransfer transfer : cancelledTransfers)
        {
            // When a stop is requested, every cancelled transfer gets one, including queued ones
            // that were never started.
            if (isWaitingForStop)
            {
                sendStopFileTransfer(transfer.transferId);
            }

            finishTransfer(transfer, completionStatus);
        }
    }

    /**
     * End a transfer.  Sends a stop request if isWaitingForStop.
     */
    private void endTransfer(String reason, int transferId, boolean isWaitingForStop, int completionStatus)
    {
        reason = reason + " endTransfer";

        Logger.logEndTransfer("BFileHelper", reason, transferId, StatusCodes.describe(completionStatus), "sendStop=" + isWaitingForStop);

        // The stop is sent before the lookup, so it goes out even when no slot holds this id.
        if (isWaitingForStop)
        {
            sendStopFileTransfer(transferId);
        }

        // Closing frees the slot, and for a push it also stops and drops the encoder, so the
        // checkStartNextTransfer call at the end can fill the slot again.
        FileTransfer transfer = findTransfer(transferId, true);
        if (transfer != null)
        {
            finishTransfer(transfer, completionStatus);

            FolderTransfer folderTransfer = transfer.folderTransfer;
            if (folderTransfer != null)
            {
                // Each finished file counts once toward its folder. Progress is an integer
                // percent; for example, 3 of 8 gives 300 / 8 = 37. The folder is reported complete
                // when the two counts become equal.
                folderTransfer.completedFileTransfers++;

                if (folderTransfer.totalFileTransfers > 0)
                {
                    int progress = folderTransfer.completedFileTransfers * 100 / folderTransfer.totalFileTransfers;
                    notifyFolderTransferProgress(folderTransfer.folderPath, null, progress);

                    if (folderTransfer.completedFileTransfers == folderTransfer.totalFileTransfers)
                    {
                        notifyFolderTransferComplete(folderTransfer.folderPath, null); // complete
                    }
                }
                else
                {
                    Logger.warn("BFileHelper", reason, "invalid totalFileTransfers 0");
                }
            }
        }
        else
        {
            Logger.warn("BFileHelper", reason, "transferInfo not found");
        }

        // Runs even when no transfer matched, so queued work can still start after a response for
        // an unknown id.
        checkStartNextTransfer(reason);
    }

    /**
     * Searches the push, pull and delete slots in that order and returns the first whose id
     * matches, or null. Queued transfers are not searched. With close true it empties the matching
     * slot, and for a push it also stops and clears the encoder.
     */
    private FileTransfer findTransfer(int transferId, boolean close)
    {
        synchronized (transfers)
        {
            FileTransfer pushTransfer = transfers.currentInfoTransfer;
            if (pushTransfer != null &&
                    pushTransfer.transferId == transferId)
            {
                if (close)
                {
                    transfers.currentInfoTransfer = null;
                    if (transfers.currentPushEncoder != null)
                    {
                        transfers.currentPushEncoder.stop();
                        transfers.currentPushEncoder = null;
                    }
                }

                return pushTransfer;
            }

            FileTransfer pullTransfer = transfers.currentTransfer;
            if (pullTransfer != null &&
                    pullTransfer.transferId == transferId)
            {
                if (close)
                {
                    transfers.currentTransfer = null;
                }

                return pullTransfer;
            }

            FileTransfer deleteTransfer = transfers.currentDeleteTransfer;
            if (deleteTransfer != null &&
                    deleteTransfer.transferId == transferId)
            {
                if (close)
                {
                    transfers.currentDeleteTransfer = null;
                }

                return deleteTransfer;
            }

            return null;
        }
    }

    /**
     * Removes and returns the pending query, or returns null. The lookup and the removal happen
     * under one lock, so two callers cannot both get the same query and report it twice.
     */
    private FileQuery removeQuery(String reason, int requestId)
    {
        reason = reason + " removeQuery";

        synchronized (transfers)
        {
            FileQuery fileQuery = transfers.queries.get(requestId);

            if (fileQuery != null)
            {
                Logger.verbose("BFileHelper", reason, "removing", requestId);
                transfers.queries.remove(requestId);
            }

            return fileQuery;
        }
    }

    /**
     * Same rule as removeQuery, for the folder transfer map that shares its request ids.
     */
    private FolderTransfer removeFolderTransfer(String reason, int requestId)
    {
        reason = reason + " removeFolderTransfer";

        synchronized (transfers)
        {
            FolderTransfer folderTransfer = transfers.folderTransfers.get(requestId);

            if (folderTransfer != null)
            {
                Logger.verbose("BFileHelper", reason, "removing", requestId);
                transfers.folderTransfers.remove(requestId);
            }

            return folderTransfer;
        }
    }

    /**
     * Send a START_FILE_TRANSFER request.
     */
    private boolean sendStartTransfer(String reason, FileTransfer transfer)
    {
        // This suffix marks start writes in the log that came through the next-transfer loop.
        reason = reason + " sendStartTransfer";

        // Compute packetMaxSize
        int packetMaxSize = getHostId();

        int requestId = transfer.transferId;
        TransferRequest request = transfer.request;
        String remotePath = request.getRemotePath();
        TransferRequest.TransferType errorCode = request.getType();

        Mode operation = Mode.NONE;
        long offset = 0;

        // The delta types reuse PULL or PUSH with the request's offset, and the full types send
        // offset 0. TWO_WAY_MD5 keeps Mode.NONE and only asserts. DELETE needs no offset.
        switch (errorCode)
        {
            case PULL:
                operation = Mode.PULL;
                break;

            case PULL_DELTA:
                operation = Mode.PULL;
                offset = request.getOffset();
                break;

            case PUSH:
                operation = Mode.PUSH;
                break;

            case PUSH_DELTA:
                operation = Mode.PUSH;
                offset = request.getOffset();
                break;

            case TWO_WAY_MD5:
                // Not implemented
                Logger.logAssert("Unexpected transferType", errorCode);
                break;

            case DELETE:
                operation = Mode.DELETE;
                break;
        }

        Logger.logDetails("BFileHelper", reason, requestId, "offset=" + offset, "operation=" + operation);

        boolean success = true;
        // The request may be split into several packets, each no larger than packetMaxSize, and
        // each is written in order.
        List<byte[]> packets = StartTransferCodec.encodeRequest(requestId, remotePath, offset, operation, true, packetMaxSize);
        for (int i = 0, n = packets.size(); i < n; i++)
        {
            byte[] bytes = packets.get(i);

            // Each packet gets its own write index, requestId * 1000 + i; for example, request 7
            // uses 7000, 7001 and so on. The indexes stay distinct from other requests' only while
            // a request splits into fewer than 1000 packets.
            int idx = (requestId * 1000) + i;

            // All packets are written even after one fails, and the overall result is true only if
            // every write reported OK.
            success &= executeWriteBytesIndexed(bytes, 224, idx).isCommandOk();
        }

        if (!success)
        {
            Logger.warn("BFileHelper", reason, "executeWriteCommand FAILED");
        }

        return success;
    }

    /**
     * Proposes the host's preferred size only when no validated size above zero exists. The reply
     * arrives as MtuValidationRsp or, on devices without support, as UnknownOpCodeRsp for opcode
     * 13.
     */
    private void checkStartMtuValidation()
    {
        MtuSettings host = getHost2();

        int supportedMtu = host.getMaxPacketSize(true);
        if (supportedMtu > 0)
        {
            Logger.logNote("BFileHelper", "checkStartMtuValidation already validated", supportedMtu);
            return;
        }

        int preferredMaxByteCount = host.getMaxPacketSize(false);

        byte[] payload = MtuValidationCodec.buildPayload(preferredMaxByteCount);

        // Only the write's acceptance is checked here. The validated size is applied later, in
        // onBFileMtuValidationRsp.
        boolean success = executeWriteBytesToHandle(payload, 325).isCommandOk();
        Logger.logDebugOrError("BFileHelper", success, "checkStartMtuValidation executeWriteCommand", preferredMaxByteCount, StringFormats.okOrFailed(success));
    }


    /**
     * Streams one push through FileEncoder. It decides how each packet is written and paced,
     * clears itself from the shared state when finished, and holds the flag that onFileDataRsp
     * sets.
     */
    private class PushEncoder
            extends FileEncoder
    {
        /**
         * Lets progress notices through only when this 10000 ms rate limiter is not throttling.
         */
        final RateLimiter responseRateTimer = new RateLimiter(10000L);
        /**
         * Set by markResponseReceived and cleared by compareAndSet in sendPacket, so each response
         * can release at most one wait.
         */
        final AtomicBoolean responseReceived = new AtomicBoolean(false);

        final FileTransfer transfer;

        /**
         * Fixed when the encoder is built, from the start response's isCompressed value.
         */
        private final boolean waitForResponse;

        PushEncoder(int requestId, File file, long offset, int maxPacketSize, FileTransfer fileTransferInfo, boolean waitForResponse) throws IOException
        {
            super("BFileHelper-MyPushEncoder", requestId, file, offset, fileTransferInfo.bytesTotal, maxPacketSize, fileTransferInfo.compressed);
            this.transfer = fileTransferInfo;
            this.waitForResponse = waitForResponse;
        }

        @Override
        protected void sendPacket(byte[] packet, int count, int traceCounter)
        {
            // Pacing happens only when count is 0 and traceCounter is above 0. When those
            // conditions fail, the packet is written straight away with no waiting and no progress
            // notice.
            if (count == 0 && traceCounter > 0)
            {
                int queueSleepMs = 0;
                int rspSleepMs = 0;

                // flood control:  pause while the queue is full

                while (isFeatureEnabled(227))
                {
                    try
                    {
                        Thread.sleep(20);
                        queueSleepMs += 20;
                    }
                    catch (InterruptedException ignored)
                    {
                    }
                }

                // wait for the device to confirm the previous data packet
                if (waitForResponse)
                {
                    // compareAndSet(true, false) checks and clears the flag in one step. It polls
                    // every 20 ms and gives up at 10000 ms waited, and the packet is then written
                    // anyway.
                    while (!responseReceived.compareAndSet(true, false))
                    {
                        try
                        {
                            Thread.sleep(20);
                            rspSleepMs += 20;
                        }
                        catch (InterruptedException ignored)
                        {
                        }

                        if (rspSleepMs >= 10_000)
                        {
                            Logger.info("BFileHelper-MyPushEncoder", "onPacket rspSleepMs TIMEOUT");
                            break;
                        }
                    }
                }

                // Packet size divided by the seconds spent waiting; for example, 240 bytes after
                // 40 + 80 ms gives 240 / 0.12 = 2000.
                int speed = (int) (packet.length / ((queueSleepMs + rspSleepMs) / 1000d));

                Logger.logPacket("BFileHelper-MyPushEncoder", "onPacket", packet.length + "B queueMs=" + queueSleepMs, "rspMs=" + rspSleepMs, "bps=" + speed, "avg=" + getSpeed() + " remain=" + getRemainingTime() + "s");

                // Progress is posted at most as often as responseRateTimer allows, using the
                // encoder's own percent.
                if (!responseRateTimer.isThrottled())
                {
                    notifyFileTransferProgress(transfer, getPercentDone());
                }
            }

            // Written as type 227, the same type endAllFileTransfers removes from the command
            // queue, and indexed by traceCounter.
            executeWriteBytesIndexed(packet, 227, traceCounter);
        }

        @Override
        protected void onFinished(int completionStatus)
        {
            Logger.debug("BFileHelper-MyPushEncoder", "onComplete", StatusCodes.describe(completionStatus));

            int requestId = getRequestId();

            // The device's reply to this stop goes through onStopTransferRsp to endTransfer, which
            // frees the push slot and starts the next push.
            sendStopFileTransfer(requestId);

            // The field is cleared only if it still refers to this encoder, so a newer encoder
            // stored after this one is left running.
            synchronized (transfers)
            {
                // remove current task if it is this object
                if (transfers.currentPushEncoder == null)
                {
                    Logger.trace("BFileHelper-MyPushEncoder", "onComplete task already cleared");
                }
                else if (transfers.currentPushEncoder.equals(this))
                {
                    Logger.trace("BFileHelper-MyPushEncoder", "onComplete clearing task");
                    transfers.currentPushEncoder = null;
                }
                else
                {
                    Logger.info("BFileHelper-MyPushEncoder", "onComplete cannot clear task, not me");
                }
            }
        }

        void markResponseReceived()
        {
            Logger.logDebugOnly("BFileHelper-MyPushEncoder", "onFileDataRsp");
            responseReceived.set(true);
        }
    }

    /**
     * Rebuilds file-info blobs per request id. A decoded blob goes to onFileInfos, a failed
     * request fails its query or folder transfer, and while parts arrive, queries get progress
     * notices limited by a rate limiter.
     */
    protected final StdBlobReceiver fileInfosReceiver = new StdBlobReceiver()
    {
        final TagLogger infoLogger = new TagLogger("BFileHelper-FileInfosReceiver");
        // Allows at most the progress notices this 10000 ms rate limiter permits.
        final RateLimiter responseTimer = new RateLimiter(10000L);

        @Override
        protected String tag()
        {
            return infoLogger.getTag();
        }

        @Override
        protected StdBlobResult handleBlob(int requestId, int requestLength, BlobData blobData)
        {
            Collection<FileInfo> fileInfos = FileInfosCodec.decodeFileInfos(blobData);
            if (fileInfos == null)
            {
                Logger.warn("BFileHelper", "onBlob (FileInfos)", "decodeFileInfos FAILED");
                // A blob that cannot be decoded is returned as ERROR, and nothing is removed from
                // the query or folder maps here.
                return StdBlobResult.ERROR;
            }

            Logger.verbose("BFileHelper", "onBlob (FileInfos)", fileInfos.size(), "fileInfos returned");

            return onFileInfos(requestId, fileInfos);
        }

        @Override
        protected void completeRequest(int requestId, int requestLength, StdBlobResult result)
        {
            // The base class completes first. Failures are then matched to a query before a folder
            // transfer, and the entry is removed so listeners hear of the failure only once.
            super.completeRequest(requestId, requestLength, result);

            if (result.isSuccess())
            {
                Logger.verbose("BFileHelper", "onComplete (FileInfos)", requestId, result);
            }
            else
            {
                Logger.error("BFileHelper", "onComplete (FileInfos)", requestId, result);

                FileQuery fileQuery = removeQuery("onComplete (FileInfos)", requestId);
                if (fileQuery != null)
                {
                    Logger.warn("BFileHelper", "onComplete (FileInfos)", "failed request was a query");
                    notifyFileInfos(fileQuery, null); // Notify failure
                    return;
                }

                FolderTransfer folderTransfer = removeFolderTransfer("onComplete (FileInfos)", requestId);
                if (folderTransfer != null)
                {
                    Logger.debug("BFileHelper", "onComplete (FileInfos)", "failed request was a folderTransfer");
                    notifyFolderTransferComplete(folderTransfer.folderPath, null); // Notify failure
                    return;
                }

                Logger.error("BFileHelper", "onComplete (FileInfos)", "failed request was a neither a query/folderTransfer", requestId);
            }
        }

        @Override
        protected void onBlobPacket(int requestId)
        {
            // When throttled, the packet produces no notice at all, not a delayed one.
            if (responseTimer.isThrottled())
            {
                return;
            }

            FileQuery fileQuery;

            synchronized (transfers)
            {
                // Only read here, not removed, so the query stays pending until its blob completes
                // or fails.
                fileQuery = transfers.queries.get(requestId);
            }

            if (fileQuery != null)
            {
                notifyFileInfosProgress(fileQuery);
            }
        }
    };

    /**
     * Gives decoded infos to the query with this request id, or else settles the folder transfer
     * with that id. Either entry is removed before listeners are told. Every branch that returns
     * gives OK, even when no entry matched.
     */
    private StdBlobResult onFileInfos(int requestId, Collection<FileInfo> fileInfos)
    {
        String reason = "onFileInfos";

        FileQuery fileQuery = removeQuery(reason, requestId);
        if (fileQuery != null)
        {
            Logger.debug("BFileHelper", reason, "successful request was a query");
            notifyFileInfos(fileQuery, fileInfos);
            return StdBlobResult.OK;
        }

        FolderTransfer folderTransfer = removeFolderTransfer(reason, requestId);
        if (folderTransfer != null)
        {
            Logger.debug("BFileHelper", reason, "successful request was a folderTransfer");

            String localFolder = folderTransfer.folderPath;

            // Non-empty folder listings are not handled
            if (!fileInfos.isEmpty())
            {
                throw new NullPointerException();
            }

            Logger.logNotice("BFileHelper", reason, "no fileInfos matched for folderTransfer");
            notifyFolderTransferComplete(localFolder, null); // Notify no match failure
            // After the folder is reported, the queue gets a chance to start transfers that may be
            // waiting.
            checkStartNextTransfer(reason);

            return StdBlobResult.OK;
        }

        Logger.error("BFileHelper", reason, "successful was nether a query/folderTransfer", requestId);
        return StdBlobResult.OK;
    }

    /**
     * Rebuilds file-data blobs for pulls and appends each one to the transfer's local file,
     * gunzipping first when the start response marked the data compressed. On completion it posts
     * progress, or aborts the pull with a stop.
     */
    private final StdBlobReceiver fileDataReceiver = new StdBlobReceiver()
    {
        final TagLogger dataLogger = new TagLogger("BFileHelper-FileDataReceiver");

        @Override
        protected String tag()
        {
            return dataLogger.getTag();
        }

        @Override
        protected StdBlobResult handleBlob(int requestId, int requestLength, BlobData blobData)
        {
            // Looked up without closing, so the pull keeps its slot while more blobs arrive.
            FileTransfer transfer = findTransfer(requestId, false);
            if (transfer == null)
            {
                Logger.error("BFileHelper", "onBlob (FileData)", "transferInfo not found", requestId);
                return StdBlobResult.ERROR;
            }

            // bytesTotal is set in onStartTransferRspSuccess, and a value of 0 is taken to mean it
            // was never set. Blobs for such a transfer are refused.
            if (transfer.bytesTotal == 0)
            {
                Logger.error("BFileHelper", "onBlob (FileData)", "transferInfo not initialized", requestId);
                return StdBlobResult.ERROR;
            }

            File localFile = transfer.request.getLocalFile();

            if (localFile == null)
            {
                Logger.logAssert("unexpected null local file");
                return StdBlobResult.ERROR;
            }

            FileOutputStream fos = null;

            try
            {
                try
                {
                    // Parent directories are created only when the file does not exist yet. A
                    // mkdirs failure is only logged, and opening the stream below then decides
                    // whether the write can go ahead.
                    if (!localFile.isFile())
                    {
                        File parentFile = localFile.getParentFile();
                        if (parentFile != null && !parentFile.isDirectory())
                        {
                            boolean mkdirs = parentFile.mkdirs();
                            Logger.logInfoOrError("BFileHelper", mkdirs, "onBlob (FileData)", "mkdirs", StringFormats.okOrFailed(mkdirs), parentFile);
                        }
                    }

                    // Opened in append mode, so each blob extends the file. This is why a full
                    // pull deletes the old file at start and a delta pull keeps it.
                    fos = new FileOutputStream(localFile, true);

                    byte[] blobBytes = blobData.getData();
                    if (transfer.compressed)
                    {
                        blobBytes = GzipCodec.decompress(blobBytes);
                    }

                    fos.write(blobBytes);
                    // Counts bytes after decompression, as they were written to disk.
                    transfer.bytesDone += blobBytes.length;
                    return StdBlobResult.OK;
                }
                catch (FileNotFoundException e)
                {
                    Logger.error("BFileHelper", "onBlob (FileData)", "FileNotFoundException", e);
                    e.printStackTrace();
                    return StdBlobResult.ERROR;
                }
                catch (IOException e)
                {
                    Logger.error("BFileHelper", "onBlob (FileData)", "IOException", e);
                    e.printStackTrace();
                    return StdBlobResult.ERROR;
                }
            }
            finally
            {
                // Runs on the OK return and on both error returns. A failure to close is logged
                // but does not change the result already returned.
                if (fos != null)
                {
                    try
                    {
                        fos.close();
                    }
                    catch (IOException e)
                    {
                        Logger.error("BFileHelper", "onBlob (FileData)", "IOException (close)", e);
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        protected void completeRequest(int requestId, int requestLength, StdBlobResult result)
        {
            super.completeRequest(requestId, requestLength, result);

            Logger.logDebugOrError("BFileHelper", result.isSuccess(), "onComplete", requestId, result.getCode());

            FileTransfer transfer = findTransfer(requestId, false);
            if (transfer == null)
            {
                Logger.error("BFileHelper", "onComplete (FileData)", "transferInfo not found", requestId);
                // With no transfer for this id there is nothing to update, so it sends a stop and
                // lets endTransfer start queued work.
                endTransfer("onComplete (FileData)", requestId, true, 0); // failed locally
                return;
            }

            // Pushes are sent through PushEncoder, not received on this stream, so a push id here
            // is only logged.
            switch (transfer.request.getType())
            {
                case PUSH:
                case PUSH_DELTA:
                    Logger.error("BFileHelper", "onComplete (FileData)", "REFLECTION push in pull stream", requestId);
                    break;

                default:
                    if (result.isSuccess())
                    {
                        // The multiplication is done in long because bytesDone is long; for
                        // example, 300 of 1200 bytes gives 30000 / 1200 = 25, with no int overflow
                        // for large files.
                        int percentDone = (int) (100 * transfer.bytesDone / transfer.bytesTotal);
                        notifyFileTransferProgress(transfer, percentDone);
                    }
                    else
                    {
                        // A failed blob ends the pull with a stop and status 0, which also frees
                        // the pull slot for the next queued pull.
                        endTransfer("onComplete (FileData)", requestId, true, 0); // failed
                    }
                    break;
            }

        }
    };

    //
    // Async file **details**/file infos
    //

    private static class FileQuery
    {
        /**
         * The path given to listeners in info progress and info result callbacks.
         */
        String queryPath;

        @Override
        public String toString()
        {
            new StringBuilder()
                    .append("BoltFileQueryHelper [").append(queryPath).append(" ");

            throw new NullPointerException();
        }
    }

    private static class FolderTransfer
    {
        /**
         * The request id under which this folder is stored in TransferQueues.folderTransfers.
         */
        int folderTransferId;

        /**
         * The path reported to listeners for folder progress and folder completion.
         */
        String folderPath;

        // Use these values to monitor total transfers for this folderTransfer
        int totalFileTransfers;
        /**
         * Increased by endTransfer for each child file that ends. Once it equals
         * totalFileTransfers, the folder is reported complete.
         */
        int completedFileTransfers;

        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder()
                    .append("FolderTransferHelper [").append(folderTransferId).append(" ").append((Object) null);

            return sb.append("]").toString();
        }
    }

    //
    // Async file transfer
    //

    private static class FileTransfer
    {
        /**
         * The id written in start and stop requests and compared with the request ids in responses
         * and blobs.
         */
        int transferId;

        TransferRequest request;
        /**
         * The path passed to listeners on progress and completion, separate from the request's
         * local file.
         */
        String path;

        // Use these values to monitor progress for this file
        long bytesTotal;
        /**
         * Grows as pulled blobs are written; its ratio to bytesTotal gives the pull percent.
         */
        long bytesDone;

        /**
         * Copied from the start response. It decides whether pulled blobs are gunzipped and is
         * passed to the push encoder.
         */
        boolean compressed;

        /**
         * Set only for files that belong to a folder transfer. endTransfer uses it to count
         * progress toward that folder.
         */
        FolderTransfer folderTransfer;

        TransferListener getListener()
        {
            return null;
        }

        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder()
                    .append("FileTransferHelper [").append(transferId).append(" ");

            sb.append("request=").append(request);

            return sb.append("]").toString();
        }
    }

    /**
     * Holds all scheduling state. Read or change these fields only while synchronized on the
     * instance, as each method here does.
     */
    private static class TransferQueues
    {
        // Currently being serviced
        FileTransfer currentInfoTransfer;

        /**
         * The active pull, either PULL or PULL_DELTA.
         */
        FileTransfer currentTransfer;

        /**
         * The active DELETE. Its slot is independent, so a delete can run beside a push and a
         * pull.
         */
        FileTransfer currentDeleteTransfer;

        /**
         * The running encoder of the active push. It is set on a successful push start and cleared
         * by onFinished or by findTransfer when closing.
         */
        PushEncoder currentPushEncoder;

        // Requests queued until started
        final ArrayQueue<FileTransfer> queuedTransfers = new ArrayQueue<>();

        /**
         * Keyed by request id and sharing that id space with queries. Lookups try queries first,
         * then this map.
         */
        final SparseArray<FolderTransfer> folderTransfers = new SparseArray<>();

        final SparseArray<FileQuery> queries = new SparseArray<>();
    }

    /**
     * Each notify method logs, returns early when no listener is registered, and otherwise posts
     * one runnable to handler, so listeners are called from the handler and not from the packet
     * path.
     */
    private void notifyFileInfosProgress(final FileQuery query)
    {
        Logger.logNote("BFileHelper", "notifyFileInfosProgress", query);

        if (listeners.isEmpty())
        {
            return;
        }

        handler.post(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        for (FileTransferListener fileListener : listeners)
                        {
                            fileListener.onFileInfosProgress(query.queryPath, null);
                        }
                    }
                });
    }

    /**
     * A null fileInfos is how listeners are told that the query failed.
     */
    private void notifyFileInfos(final FileQuery query, final Collection<FileInfo> fileInfos)
    {
        Logger.logFine("BFileHelper", "notifyFileInfos", query, (fileInfos != null ? fileInfos.size() : "FAIL"));

        if (listeners.isEmpty())
        {
            return;
        }

        handler.post(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        for (FileTransferListener fileListener : listeners)
                        {
                            fileListener.onFileInfos(query.queryPath, null, fileInfos);
                        }
                    }
                });
    }

    @Override
    protected void clearListeners()
    {
        listeners.clear();
    }

    /**
     * Reports the end of a transfer using its path and request. It does not touch the slots, so
     * callers must close or clear those themselves.
     */
    private void finishTransfer(FileTransfer transfer, int completionStatus)
    {
        TransferListener listener = transfer.getListener();

        TransferRequest request = transfer.request;

        notifyFileTransferComplete(transfer.path, listener, request, completionStatus);
    }

    private void notifyFileTransferComplete(final String fullFilePath, final TransferListener transferListener, final TransferRequest request, final int completionStatus)
    {
        Logger.logDetails("BFileHelper", "notifyFileTransferComplete", fullFilePath, request, StatusCodes.describe(completionStatus));

        if (listeners.isEmpty())
        {
            return;
        }

        handler.post(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        for (FileTransferListener fileListener : listeners)
                        {
                            fileListener.onFileTransferComplete(fullFilePath, request, null, completionStatus);
                        }
                    }
                });
    }

    /**
     * The runnable reads the transfer's path and request when it runs, not when it is posted, so
     * it reports the values present at that time.
     */
    private void notifyFileTransferProgress(final FileTransfer transfer, final int percentDone)
    {
        Logger.logFine("BFileHelper", "notifyFileTransferProgress", transfer, percentDone);

        if (listeners.isEmpty())
        {
            return;
        }

        handler.post(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        TransferListener transferListener = transfer.getListener();

                        String fullFilePath = transfer.path;
                        TransferRequest request = transfer.request;

                        for (FileTransferListener fileListener : listeners)
                        {
                            fileListener.onFileTransferProgress(fullFilePath, request, null, percentDone);
                        }
                    }
                });
    }

    /**
     * Used both for success and for failure. Listeners get the folder path either way.
     */
    private void notifyFolderTransferComplete(final String localFolderPath, final TransferListener transferListener)
    {
        Logger.logFine("BFileHelper", "notifyFolderTransferComplete", localFolderPath, transferListener);

        if (listeners.isEmpty())
        {
            return;
        }

        handler.post(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        for (FileTransferListener fileListener : listeners)
                        {
                            fileListener.onFolderTransferComplete(localFolderPath, null);
                        }
                    }
                });
    }

    /**
     * percentDone comes from endTransfer's integer division, so it moves in whole steps as files
     * finish.
     */
    private void notifyFolderTransferProgress(final String localFolderPath, final TransferListener transferListener, final int percentDone)
    {
        Logger.logDetails("BFileHelper", "notifyFolderTransferProgress", localFolderPath, transferListener, percentDone);

        if (listeners.isEmpty())
        {
            return;
        }

        handler.post(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        for (FileTransferListener fileListener : listeners)
                        {
                            fileListener.onFolderTransferProgress(localFolderPath, null, percentDone);
                        }
                    }
                });
    }
}
