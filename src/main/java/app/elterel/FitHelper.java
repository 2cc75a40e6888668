/*
 * Receives a compressed file transfer from the device as sequenced packet parts and passes each
 * decompressed blob to registered FitListener objects. An OK start-transfer response installs a
 * TransferHelper in the shared TransferHolder. Data parts are fed to that helper under the
 * holder's lock, and a stop response or an assembly failure removes it. Every listener callback is
 * posted through the inherited handler instead of running inside processPacket.
 */
package app.elterel;

import com.ralrevio.connector.packets.Packet;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

import protocol.status.ResponseStatus;
import app.bolt.FitListener;
import app.codec.GzipCodec;
import app.device.FeatureSupport;
import app.feature.Telemetry;
import app.logging.TagLogger;
import app.sensor2.ControlPointHelper;

import blob.PacketAssembler;
import blob.BlobData;
import blob.SequencedPacket;

import app.renvorio.BFitDataCodec;
import app.renvorio.BFitStartTransferPacket;
import app.renvorio.BFitStopTransferPacket;

public class FitHelper extends ControlPointHelper {

    private static final TagLogger LOG = new TagLogger("BFitHelper");

    /**
     * Lock object and single slot for the active transfer: at most one TransferHelper is
     * installed, and each OK start response replaces any previous one.
     */
    private final TransferHolder transferHolder = new TransferHolder();

    /**
     * Copy-on-write set: each posted loop iterates over a snapshot, so listeners changing
     * meanwhile never disturb delivery, and a listener object is held only once.
     */
    private final CopyOnWriteArraySet<FitListener> listeners = new CopyOnWriteArraySet<FitListener>();

    public FitHelper(ControlPointHelper.ControlPointHost controlPointHost) {
        super(controlPointHost, 0xe027);
    }

    private void notifyFitData(final int transferId, final long byteCount, final byte[] data) {
        LOG.verbose("notifyFitData", transferId, data);

        // Nothing is posted when no listener is registered; the same data array reference goes to
        // every listener.
        if (listeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (FitListener listener : listeners) {
                    listener.onFitData(transferId, byteCount, data);
                }
            }
        });
    }

    private void notifyStartTransferRsp(final int transferId, final long byteCount, final ResponseStatus result, final long bytesSkipped) {
        LOG.verbose("notifyStartTransferRsp", transferId, byteCount, result, bytesSkipped);

        if (listeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (FitListener listener : listeners) {
                    listener.onStartTransferRsp(transferId, byteCount, result, bytesSkipped);
                }
            }
        });
    }

    private void notifyStopFitTransferRsp(final int transferId, final ResponseStatus error) {
        LOG.verbose("notifyStopFitTransferRsp", transferId, error);

        if (listeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (FitListener listener : listeners) {
                    listener.onStopTransferRsp(transferId, error);
                }
            }
        });
    }

    @Override
    protected void onConnected() {
        LOG.info("onDeviceConnected");
        super.onConnected();
        // Capability registration depends on feature 16 being enabled; without it only an error is
        // logged after the base connection logic.
        if (FeatureSupport.isFeatureEnabled(16)) {
            registerCapability(Telemetry.DataType.BoltFit);
        } else {
            LOG.error("onDeviceConnected Feature DEVICE_ELEMNT not enabled");
        }
    }

    @Override
    public void processPacket(Packet packet) {
        switch (packet.getType()) {
            case 214:
                BFitStartTransferPacket.StartTransferResponse startTxRsp = (BFitStartTransferPacket.StartTransferResponse) packet;
                final int transferId1 = startTxRsp.getWorkoutId();
                // The file offset becomes the starting byte count of the new transfer, so later
                // counts continue from it rather than from zero.
                final long byteCount = startTxRsp.getFileOffset();
                final long skipped = startTxRsp.getNextOffset();
                ResponseStatus result = startTxRsp.getResult();

                // Only an OK result installs a helper, but listeners hear the response whatever
                // its result.
                if (result == ResponseStatus.OK) {

                    synchronized (transferHolder) {
                        LOG.info("processPacket creating TransferHelper", transferId1);
                        transferHolder.helper = new TransferHelper(transferId1, byteCount);
                    }
                }

                notifyStartTransferRsp(transferId1, byteCount, result, skipped);
                break;
            case 215:
                BFitStopTransferPacket.StopTransferResponse stopTxRsp = (BFitStopTransferPacket.StopTransferResponse) packet;
                final int transferId = stopTxRsp.getWorkoutId();
                synchronized (transferHolder) {
                    LOG.info("processPacket deleting TransferHelper");
                    // With the helper gone, any later data part is logged and ignored in case 210.
                    transferHolder.helper = null;
                }
                notifyStopFitTransferRsp(transferId, stopTxRsp.getResult());
                break;
            case 210:
                BFitDataCodec.RspPart samples = (BFitDataCodec.RspPart) packet;

                // Reading and using the helper inside the lock keeps a concurrent start or stop
                // response from swapping it out mid-packet.
                synchronized (transferHolder) {
                    PacketAssembler transferHelper = transferHolder.helper;
                    if (transferHelper != null) {
                        transferHelper.addPacket(samples);
                    } else {
                        LOG.error("processPacket samples unexpected BFitDataPacket", samples);
                    }
                }
                break;
        }
    }

    public boolean sendStopFitTransfer(int transferId) {
        LOG.info("sendStopFitTransfer", transferId);
        // Encodes the stop request and writes it with the stop response type 215 and the transfer
        // id; the boolean reports only whether the command went through.
        return executeWriteBytesIndexed(BFitStopTransferPacket.encode(transferId), 215, transferId).isCommandOk();
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    private static class TransferHolder {
        TransferHelper helper;
    }

    /**
     * Inner, non-static assembler, so its callbacks can stop the transfer and notify the outer
     * listeners using its own transferId.
     */
    private class TransferHelper extends PacketAssembler {

        final int transferId;
        /**
         * Running total reported to listeners: it starts at the transfer's file offset and grows
         * by each blob's compressed length.
         */
        long byteCount = 0;

        public TransferHelper(int transferId, long byteCount) {
            this.transferId = transferId;
            this.byteCount = byteCount;
        }

        @Override
        protected String tag() {
            return LOG.getTag();
        }

        @Override
        protected void onBlob(BlobData blobData) {
            byte[] data = blobData.getData();
            // Counts compressed bytes, before decompression: starting at 1000, a 200-byte blob
            // gives 1200 even if it inflates to 800.
            byteCount += data.length;

            try {
                int bytesIn = data.length;
                data = GzipCodec.decompress(data);
                int bytesOut = data.length;
                // Input-to-output ratio as an integer percentage: 200 bytes inflating to 800 logs
                // 200*100/800 = 25.
                int compression = bytesIn * 100 / bytesOut;
                LOG.verbose("onBlob received", bytesIn, ">", bytesOut, "bytes", compression + "% compression");

            } catch (IOException e) {
                e.printStackTrace();

                LOG.error("onBlob GZipHelper.decompress() FAILED");
                // When decompression fails, the transfer is stopped on the device, listeners get
                // DECODING_ERROR, and the helper is dropped so no further blobs from it reach
                // listeners.
                sendStopFitTransfer(transferId);
                notifyStopFitTransferRsp(transferId, ResponseStatus.DECODING_ERROR);
                transferHolder.helper = null;
                return;
            }

            // Only successfully decompressed blobs reach listeners.
            notifyFitData(transferId, byteCount, data);
        }

        @Override
        protected void onDecodeFailed() {
            LOG.error("onBlobDecodeFailed");

            // Stops the transfer and reports DECODING_ERROR; the helper stays installed until the
            // stop response reaches processPacket and clears it.
            sendStopFitTransfer(transferId);
            notifyStopFitTransferRsp(transferId, ResponseStatus.DECODING_ERROR);
        }

        @Override
        protected void onOutOfSequence(SequencedPacket packet, int blobId) {
            LOG.error("onOutOfSequence");

            // A sequence gap ends the transfer with OUT_OF_SEQUENCE and drops the helper at once,
            // under the holder lock.
            sendStopFitTransfer(transferId);
            notifyStopFitTransferRsp(transferId, ResponseStatus.OUT_OF_SEQUENCE);
            synchronized (transferHolder) {
                transferHolder.helper = null;
            }
        }

    }
}
