/*
 * Routes incoming packets by blob id to one assembler each and turns each assembler outcome into a
 * result code. A complete blob with the matching id goes to handleBlob, a failed decode gives
 * ERROR, and a gap in sequence gives RETRY. Every outcome passed to completeRequest drops that
 * id's assembler, so a later packet with the same id starts a new one that expects sequence 0. The
 * map of assemblers is guarded by its own lock, while packets are fed to an assembler outside that
 * lock.
 */
package blob;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.codec.BinaryEncoder;
import app.logging.Logger;
import com.ralrevio.common.codecs.Decoder;

/** Utility to receive Standard Request-Response {@link BlobData}, one assembler per blob id. */
public abstract class StdBlobReceiver {

    /**
     * Binds one PacketAssembler to a blob id and maps its hooks onto this receiver's handleBlob,
     * completeRequest and onBlobPacket.
     */
    private class StdBlobAssembler extends PacketAssembler {

        final int blobId;

        StdBlobAssembler(int blobId) {
            this.blobId = blobId;
        }

        @Override
        protected String tag() {
            return StdBlobReceiver.this.tag();
        }

        @Override
        protected void onBlob(@NonNull BlobData blob) {
            // The sequence number of the last accepted packet, which is the packet that completed
            // the blob.
            final int seq = getLastSeq();
            try {
                final Integer id = blob.getId();
                // A blob whose joined id differs from the id this assembler was created for is
                // answered with ERROR instead of being handed to handleBlob.
                if (id == null || id != blobId) {
                    Logger.info(tag(), "onBlob unexpected blob id", id, blobId);
                    completeRequest(blobId, seq, StdBlobResult.ERROR);
                } else {
                    StdBlobResult result = handleBlob(id, seq, blob);
                    // A null result defers the reply: the assembler stays in the map until the
                    // subclass calls completeRequest itself.
                    if (result != null) {
                        completeRequest(id, seq, result);
                    }
                }
            } catch (Exception e) {
                Logger.warn(tag(), "onBlob Exception", e);
                e.printStackTrace();
                completeRequest(blobId, seq, StdBlobResult.ERROR);
            }
        }

        @Override
        protected final void onDecodeFailed() {
            final int seq = getLastSeq();
            completeRequest(blobId, seq, StdBlobResult.ERROR);
        }

        @Override
        protected final void onOutOfSequence(SequencedPacket packet, int expSeq) {
            // Any gap in sequence ends the request with RETRY; the assembler is removed, so the
            // resent blob must start again at sequence 0.
            final int seq = getLastSeq();
            completeRequest(blobId, seq, StdBlobResult.RETRY);
        }

        @Override
        protected void onPacketAdded(SequencedPacket packet, boolean last) {
            onBlobPacket(blobId);
        }
    }

    private static class ReceiverMap {

        final SparseArray<StdBlobAssembler> assemblers = new SparseArray<>();
    }

    private final ReceiverMap receivers = new ReceiverMap();

    // Responses are only sent when this is set
    private final Integer id = null;

    protected StdBlobReceiver() {}

    protected abstract String tag();

    /**
     * Blob received. Return {@link StdBlobResult} to send back to client.
     *
     * @param id the blob id
     * @param seq sequence # of the last packet
     * @param data the received blob
     * @return NULL to defer the response
     */
    @Nullable
    protected abstract StdBlobResult handleBlob(int id, int seq, @NonNull BlobData data);

    /** Send a blob response back to the client. */
    protected void onResponse(@NonNull byte[] blob) {}

    /** Current request data packet received. */
    protected void onBlobPacket(int id) {}

    private void sendResponse(int id, int seq, @NonNull StdBlobResult result) {
        if (this.id != null) {
            onResponse(encodeResponse(this.id, id, seq, result.getCode(), result.getCustomData()));
        }
    }

    /**
     * Expects the decoder to sit at the request id: it reads request id, sequence and result as
     * one unsigned byte each and keeps the rest as custom data. Returns null if any read throws.
     */
    @Nullable
    public static StdBlobResponse decodeResponse(Decoder decoder) {
        StdBlobResponse rsp = null;
        try {
            int requestId = decoder.readUnsignedByte();
            int sequence = decoder.readUnsignedByte();
            int result = decoder.readUnsignedByte();
            byte[] customData = decoder.readRemainingBytes();
            rsp = new StdBlobResponse(requestId, sequence, result, customData);
        } catch (Exception e) {
            Logger.warn("StdBlobReceiver", "decodeStdBlobRsp Exception", e.getMessage());
            e.printStackTrace();
        }
        return rsp;
    }

    /**
     * Writes four one-byte fields, then any custom data. For id 5, request 7, sequence 3 and ERROR
     * the output is the bytes 5, 7, 3, 3.
     */
    @NonNull
    private static byte[] encodeResponse(
            int id, int requestId, int sequence, int result, @Nullable byte[] customData) {

        BinaryEncoder encoder = new BinaryEncoder();
        encoder.writeUint8(id);
        encoder.writeUint8(requestId);
        encoder.writeUint8(sequence);
        encoder.writeUint8(result);
        if (customData != null) {
            encoder.writeBytes(customData);
        }
        return encoder.toByteArray();
    }

    /**
     * Returns false only for a packet without an id. Otherwise the packet is routed to the
     * assembler for its id, created on first use.
     */
    public boolean addPacket(@NonNull SequencedPacket packet) {
        final StdBlobAssembler assembler;
        final Integer id = packet.getId();

        if (id == null) {
            Logger.error(tag(), "addPacket id null");
            return false;
        } else {
            synchronized (receivers) {
                StdBlobAssembler tmp = receivers.assemblers.get(id);
                if (tmp == null) {
                    tmp = new StdBlobAssembler(id);
                    receivers.assemblers.put(id, tmp);
                }
                assembler = tmp;
            }

            // Called outside the lock, so a hook that ends in completeRequest can take the lock
            // again to remove this assembler.
            assembler.addPacket(packet);
            return true;
        }
    }

    /**
     * The response goes out before removal, so the assembler is still mapped while onResponse
     * runs.
     */
    protected void completeRequest(int id, int seq, @NonNull StdBlobResult result) {
        sendResponse(id, seq, result);
        synchronized (receivers) {
            receivers.assemblers.remove(id);
        }
    }
}
