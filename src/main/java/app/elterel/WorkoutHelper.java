/*
 * Handles workout traffic with a device: status, live values, remote commands, display-value
 * results, deletion lists and sample transfers. Each is passed to WorkoutListener objects through
 * the inherited handler; V1 data and status also go straight to a BoltAngiHelper module found
 * through the host. processPacket picks a branch by packet type. Multi-packet payloads go to
 * assemblers: two StdBlobReceiver instances for V2 data and deletions, and one TransferHelper per
 * sample transfer. A transfer exists only after an OK start-transfer response. Sample parts that
 * arrive without a transfer are logged and dropped, and a stop response, a decoding failure or an
 * out-of-sequence part ends it. Transfer and status state are guarded by locking transferState.
 */
package app.elterel;

import android.annotation.SuppressLint;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.crux.codecs.bolt.CruxBoltWorkoutData;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;

import app.cache.DataCache;
import app.feature.Telemetry;
import app.device.FeatureSupport;
import app.logging.Logger;
import app.sensor2.CharacteristicHelper;
import app.sensor2.ControlPointHelper;
import blob.BlobData;
import blob.PacketAssembler;
import blob.ResultCodes;
import blob.SequencedPacket;
import blob.StdBlobReceiver;
import blob.StdBlobResponse;
import blob.StdBlobResult;
import wahoo.workout.codec.RemoteWorkoutCmdCodec.RemoteWorkoutCmdRsp;
import wahoo.workout.codec.RemoteWorkoutCmdEventPacket;
import wahoo.workout.codec.WorkoutDataV1Codec.WorkoutDataV1Rsp;
import wahoo.workout.codec.WorkoutDataV2Codec.WorkoutDataV2Part;
import wahoo.workout.codec.WorkoutDataV2Codec.WorkoutDataV2Rsp;
import wahoo.workout.codec.WorkoutDeletionsCodec;
import wahoo.workout.codec.WorkoutDeletionsCodec.DeletionsReq;
import wahoo.workout.codec.WorkoutDeletionsCodec.DeletionsReqPart;
import wahoo.workout.codec.WorkoutDeletionsCodec.DeletionsRsp;
import wahoo.workout.codec.WorkoutDisplayValuesCodec.DisplayValuesRsp;
import wahoo.workout.codec.WorkoutSamplePacketCodec;
import wahoo.workout.codec.WorkoutSamplePacketCodec.SamplePartRsp;
import wahoo.workout.codec.WorkoutSamplePacketCodec.SampleRsp;
import wahoo.workout.codec.WorkoutStartTransferPacket.StartTransferRsp;
import wahoo.workout.codec.WorkoutStatusCodec;
import wahoo.workout.codec.WorkoutStatusCodec.StatusGetRsp;
import wahoo.workout.codec.WorkoutStatusCodec.StatusSetRsp;
import wahoo.workout.codec.WorkoutStopTransferPacket;
import wahoo.workout.codec.WorkoutStopTransferPacket.StopTransferRsp;

import model.RemoteCmdResult;
import model.RemoteWorkoutCmd;
import model.SetStatusResult;
import protocol.status.ResponseStatus;
import app.model.WorkoutListener;
import model.WorkoutSample;
import model.WorkoutStatusInfo;

import java.util.AbstractCollection;
import java.util.concurrent.CopyOnWriteArraySet;

public class WorkoutHelper extends ControlPointHelper {

    /**
     * Host that can also return other helper modules by class; this helper uses it to find the
     * recorder module.
     */
    public interface ServiceProvider extends ControlPointHost {

        CharacteristicHelper getModule(Class<? extends CharacteristicHelper> clazz);

    }

    /**
     * The cast holds because the only constructor takes a ServiceProvider.
     */
    @Override
    protected ServiceProvider getHost() {
        return (ServiceProvider) super.getHost();
    }

    /**
     * Collects sample part packets into blobs through PacketAssembler and decodes each blob into
     * samples, each relative to the previous one. Samples are reported under the transfer's
     * workout id.
     */
    private class TransferHelper extends PacketAssembler {

        final int transferId;

        final int startOffset;

        final boolean includeExtras;

        /**
         * The base for decoding the next blob. It starts as a synthetic sample and is replaced by
         * each decoded sample in turn.
         */
        SampleRsp lastSample;

        public TransferHelper(int transferId, long relTimeMs, int startOffset, boolean includeExtras) {
            this.transferId = transferId;
            // The seed time is moved back by startOffset seconds. Example: relTimeMs 120000 and
            // startOffset 30 give 120000 - 30000 = 90000 ms.
            this.lastSample = new SampleRsp(relTimeMs - 1000 * startOffset);
            this.startOffset = startOffset;
            this.includeExtras = includeExtras;
        }

        @Override
        protected void onBlob(BlobData blob) {
            // decodeSamples returns null when decoding fails. The raw collection is cast to
            // SampleRsp elements without a check.
            AbstractCollection samples = WorkoutSamplePacketCodec.decodeSamples(blob, lastSample, startOffset, includeExtras);
            if (samples != null) {

                for (SampleRsp sample : (AbstractCollection<SampleRsp>) samples) {
                    notifyWorkoutSample(transferId, sample);
                    // Advancing lastSample after each sample keeps the chain continuous across
                    // blobs, so the next blob decodes from the last sample reported.
                    lastSample = sample;
                }

            } else {
                Logger.warn("BWorkoutHelper", "onSmallBlob samples decoding error");
                sendStopTransferWorkoutSamples(transferId);
                notifyStopTransferRsp(transferId, ResponseStatus.DECODING_ERROR);
                // Dropping the transfer makes any later sample parts land in the unexpected-packet
                // log in processPacket.
                transferState.transfer = null;
            }
        }

        @Override
        protected void onDecodeFailed() {
            sendStopTransferWorkoutSamples(transferId);
            notifyStopTransferRsp(transferId, ResponseStatus.DECODING_ERROR);
        }

        @Override
        protected void onOutOfSequence(SequencedPacket sequencedPacket, int receivedSeq) {
            Logger.warn("BWorkoutHelper", "onOutOfSequence");
            sendStopTransferWorkoutSamples(transferId);
            notifyStopTransferRsp(transferId, ResponseStatus.OUT_OF_SEQUENCE);
            transferState.transfer = null;
        }

        @Override
        protected String tag() {
            return "BWorkoutHelper";
        }
    }

    private static class WorkoutState {

        /**
         * Most recent status response, stored by the type-157 branch.
         */
        WorkoutStatusInfo status;

        /**
         * Active sample transfer, or null when none is running; created only by an OK
         * start-transfer response.
         */
        TransferHelper transfer;

    }

    private final DataCache dataCache = new DataCache();

    private final WorkoutState transferState = new WorkoutState();

    /**
     * Raw-typed copy-on-write set, so listeners can be added or cleared while posted runnables
     * iterate over it.
     */
    private final CopyOnWriteArraySet<WorkoutListener> listeners = new CopyOnWriteArraySet();

    public WorkoutHelper(ServiceProvider host) {
        super(host, 57372);
    }

    /**
     * Receives V2 data parts through processPacket type 321. Each finished blob is decoded and
     * forwarded under its request id, and the receiver always answers OK.
     */
    private final StdBlobReceiver workoutDataReceiver = new StdBlobReceiver() {
        @Override
        protected StdBlobResult handleBlob(int requestId, int sequence, BlobData blob) {
            CruxBoltWorkoutData data = CruxBoltWorkoutData.decode(blob.getData());
            Logger.debug("BWorkoutHelper-WorkoutDataV2Receiver", "onBlob", data);
            notifyWorkoutDataV2(requestId, data);
            return StdBlobResult.OK;
        }

        @Override
        protected String tag() {
            return "BWorkoutHelper-WorkoutDataV2Receiver";
        }
    };

    /**
     * Receives deletion-list parts from type 216. A blob that fails to decode returns ERROR and
     * produces no listener call.
     */
    private final StdBlobReceiver deletionsReceiver = new StdBlobReceiver() {
        @Override
        protected StdBlobResult handleBlob(int requestId, int sequence, BlobData blob) {
            DeletionsReq req = WorkoutDeletionsCodec.decodeDeletions(blob.getData());
            if (req == null) {
                Logger.warn("BWorkoutHelper-DeletionsReceiver", "onBlob BWorkoutDeletionsCodec.decodeReq FAILED");
                return StdBlobResult.ERROR;
            }

            Logger.debug("BWorkoutHelper-DeletionsReceiver", "onBlob", req);

            int[] workoutIds = req.deletedWorkoutIds;
            notifyDeletedWorkouts(workoutIds);
            return StdBlobResult.OK;
        }

        @Override
        protected String tag() {
            return "BWorkoutHelper-DeletionsReceiver";
        }
    };

    /**
     * May return null when the host has no such module; both callers check for this.
     */
    private BoltAngiHelper getRecorder() {
        return (BoltAngiHelper) getHost().getModule(BoltAngiHelper.class);
    }

    private void notifyDeletedWorkouts(final int[] workoutIds) {
        Logger.debug("BWorkoutHelper", "notifyDeletedWorkouts", workoutIds.length);
        if (listeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (WorkoutListener listener : listeners) {
                    listener.onWorkoutsDeleted(workoutIds);
                }
            }
        });
    }

    /**
     * fromCode is used only for the log line; listeners receive the raw integer event type.
     */
    private void notifyRemoteWorkoutCmdEvent(final int eventType) {
        Logger.debug("BWorkoutHelper", "notifyRemoteWorkoutCmdEvent", RemoteWorkoutCmd.fromCode(eventType));
        if (listeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (WorkoutListener listener : listeners) {
                    listener.onRemoteWorkoutCmdEvent(eventType);
                }
            }
        });
    }

    /**
     * Both codes are converted only for logging; listeners get the raw event type and status
     * integers.
     */
    private void notifyRemoteWorkoutCmdRsp(final int eventType, final int status) {
        Logger.info("BWorkoutHelper", "notifyRemoteWorkoutCmdRsp", RemoteWorkoutCmd.fromCode(eventType), RemoteCmdResult.fromCode(status));
        if (listeners.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (WorkoutListener listener : listeners) {
                    listener.onRemoteWorkoutCmdRsp(eventType, status);
                }
            }
        });
    }

    private void notifySetDisplayValuesRsp(final int requestId, final int resultCode) {
        Logger.info("BWorkoutHelper", "notifySetDisplayValuesRsp", requestId, ResultCodes.describe(resultCode));
        if (listeners.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (WorkoutListener listener : listeners) {
                    listener.onSetDisplayValuesRsp(requestId, resultCode);
                }
            }
        });
    }

    private void notifySetWorkoutStatusRsp(final SetStatusResult result) {
        Logger.debug("BWorkoutHelper", "notifySetWorkoutStatusRsp", result);
        if (listeners.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (final WorkoutListener listener : listeners) {
                    listener.onSetWorkoutStatusRsp(result);
                }
            }
        });
    }

    private void notifyStartTransferRsp(final int workoutId, final long relTimeMs,
                                        final ResponseStatus result) {
        Logger.trace("BWorkoutHelper", "notifyStartTransferRsp", workoutId, relTimeMs, result);
        if (listeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (WorkoutListener listener : listeners) {
                    listener.onStartTransferRsp(workoutId, relTimeMs, result);
                }
            }
        });
    }

    private void notifyStopTransferRsp(final int workoutId, final ResponseStatus result) {
        Logger.info("BWorkoutHelper", "notifyStopTransferRsp", workoutId, result);
        if (listeners.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (WorkoutListener listener : listeners) {
                    listener.onStopTransferRsp(workoutId, result);
                }
            }
        });
    }

    private void notifyWorkoutDataV1(final int workoutNum, final CruxDataType dataType, final CruxAvgType avgType,
                                     final Integer lapIndex, final Double value) {
        // The recorder is called at once on the packet thread, even when no listeners are
        // registered, and before any listener callback is posted.
        Logger.dump("BWorkoutHelper", "notifyWorkoutDataV1", workoutNum, dataType, avgType, value);

        BoltAngiHelper recorder = getRecorder();
        if (recorder != null) {
            recorder.notifyWorkoutDataV1(workoutNum, dataType, avgType, lapIndex, value);
        }

        if (listeners.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (WorkoutListener listener : listeners) {
                    listener.onWorkoutDataV1(workoutNum, dataType, avgType, lapIndex, value);
                }
            }
        });
    }

    private void notifyWorkoutDataV2(final int requestId, final CruxBoltWorkoutData data) {
        Logger.info("BWorkoutHelper", "notifyWorkoutDataV2", requestId, data);
        if (listeners.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (WorkoutListener listener : listeners) {
                    listener.onWorkoutDataV2(requestId, data);
                }
            }
        });
    }

    private void notifyWorkoutDataV2Rsp(final int requestId, final int resultCode) {
        Logger.info("BWorkoutHelper", "notifyWorkoutDataV2Rsp", requestId, ResultCodes.describe(resultCode));
        if (listeners.isEmpty()) {
            return;
        }

        // Result codes 0 and 1 count as accepted, and any other code is reported as false.
        // Example: a result of 2 gives accepted = false.
        final boolean accepted = resultCode == 0 || resultCode == 1;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (WorkoutListener listener : listeners) {
                    listener.onWorkoutDataV2Rsp(requestId, accepted);
                }
            }
        });
    }

    /**
     * Called once per decoded sample, in decoding order; the runnables are posted to the handler
     * in that same order.
     */
    private void notifyWorkoutSample(final int transferId, final WorkoutSample sample) {
        Logger.trace("BWorkoutHelper", "notifyWorkoutSample", transferId, transferId, sample);
        if (listeners.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (WorkoutListener listener : listeners) {
                    listener.onWorkoutSample(transferId, sample);
                }
            }
        });
    }

    /**
     * Called from the type-157 branch while transferState is locked, so the recorder call runs
     * under that lock.
     */
    private void notifyWorkoutStatus(final WorkoutStatusInfo status) {
        Logger.debug("BWorkoutHelper", "notifyWorkoutStatus", status);

        BoltAngiHelper recorder = getRecorder();
        if (recorder != null) {
            recorder.notifyWorkoutStatus(status);
        }

        if (listeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (WorkoutListener listener : listeners) {
                    listener.onWorkoutStatus(status);
                }
            }
        });
    }

    /**
     * Calls the superclass first, registers the capability only when feature 16 is enabled, then
     * requests the workout status.
     */
    @Override
    protected void onConnected() {
        Logger.verbose("BWorkoutHelper", "onDeviceConnected");
        super.onConnected();

        // 16: DEVICE_ELEMNT feature
        if (FeatureSupport.isFeatureEnabled(16)) {
            registerCapability(Telemetry.DataType.BoltWorkout);
        } else {
            Logger.warn("BWorkoutHelper", "onDeviceConnected Feature DEVICE_ELEMNT not enabled");
        }

        sendGetWorkoutStatus();
    }

    /**
     * Suppresses the lint check that expects int switches to cover every value of a defined set;
     * this switch handles only some type codes.
     */
    @SuppressLint("SwitchIntDef")
    @Override
    public void processPacket(Packet packet) {
        int type = packet.getType();
        switch (type) {


            case 231: {
                StdBlobResponse blob = ((DisplayValuesRsp) packet).getBlob();
                int resultCode = blob.getResult();
                // Only result codes 0, 2 and 3 are forwarded; any other code, such as 1, produces
                // no callback.
                switch (resultCode) {
                    case 0:
                    case 2:
                    case 3:
                        notifySetDisplayValuesRsp(blob.getRequestId(), resultCode);
                        break;
                }
                break;
            }
            case 216: {
                DeletionsReqPart part = (DeletionsReqPart) packet;
                // Deletion parts go into the shared receiver, which calls handleBlob once a whole
                // blob is assembled.
                deletionsReceiver.addPacket(part);
                break;
            }
            case 217: {
                // The cast here serves only the log call, and it still throws if the packet class
                // does not match.
                Logger.debug("BWorkoutHelper", "processPacket ignoring", (DeletionsRsp) packet);
                break;
            }
            case 321: {
                WorkoutDataV2Part part = (WorkoutDataV2Part) packet;

                // The V2 packet wraps the sequenced part that the receiver expects, so it is
                // unwrapped first.
                workoutDataReceiver.addPacket(part.getPart());
                break;
            }
            case 322: {
                StdBlobResponse blob = ((WorkoutDataV2Rsp) packet).getBlob();
                notifyWorkoutDataV2Rsp(blob.getRequestId(), blob.getResult());
                break;
            }
            case 159: {
                WorkoutDataV1Rsp rsp = (WorkoutDataV1Rsp) packet;
                int workoutNum = rsp.getWorkoutNum();
                CruxDataType dataType = rsp.getDataType();
                CruxAvgType avgType = rsp.getAvgType();
                Integer lapIndex = rsp.getLapIndex();
                Double value = rsp.getValue();
                notifyWorkoutDataV1(workoutNum, dataType, avgType, lapIndex, value);
                break;
            }
            case 162: {
                SamplePartRsp rsp = (SamplePartRsp) packet;
                // Holding the lock stops a start or stop response from replacing the transfer
                // while this part is being added.
                synchronized (transferState) {
                    TransferHelper tr = transferState.transfer;
                    if (tr != null) {
                        tr.addPacket(rsp);
                    } else {
                        Logger.error("BWorkoutHelper", "processPacket samples unexpected BWorkoutSamplePacket", rsp);
                    }
                }
                break;
            }
            case 160:
                StartTransferRsp start = (StartTransferRsp) packet;

                int workoutId = start.getWorkoutId();
                long relTimeMs = start.getRelTimeMs();
                // The total-size field is used as the start offset in seconds that TransferHelper
                // subtracts from relTimeMs.
                int startTimeOffset = start.getTotalSize();
                ResponseStatus result = start.getResult();

                // Only an OK result creates a helper, and it replaces any running transfer.
                // Listeners get the start response whatever its result.
                if (result == ResponseStatus.OK) {
                    synchronized (transferState) {
                        Logger.debug("BWorkoutHelper", "processPacket creating TransferHelper", workoutId);
                        transferState.transfer = new TransferHelper(workoutId, relTimeMs, startTimeOffset, start.hasExtendedFormat());
                    }
                }

                notifyStartTransferRsp(workoutId, relTimeMs, result);
                break;
            case 157: {
                StatusGetRsp rsp = (StatusGetRsp) packet;
                synchronized (transferState) {
                    // The status is stored and the listeners notified under the same lock, so the
                    // stored value and the notification match.
                    transferState.status = rsp;
                    notifyWorkoutStatus(rsp);
                }
                break;
            }
            case 158: {
                StatusSetRsp rsp = (StatusSetRsp) packet;
                notifySetWorkoutStatusRsp(rsp.getResult());
                break;
            }
            case 232: {
                RemoteWorkoutCmdEventPacket pkt = (RemoteWorkoutCmdEventPacket) packet;
                notifyRemoteWorkoutCmdEvent(pkt.getEventType());
                break;
            }
            case 329: {
                RemoteWorkoutCmdRsp rsp = (RemoteWorkoutCmdRsp) packet;
                notifyRemoteWorkoutCmdRsp(rsp.getEventType(), rsp.getStatus());
                break;
            }
            case 161:
                StopTransferRsp stop = (StopTransferRsp) packet;
                // Reuses the workoutId local declared in the type-160 case. Switch cases share one
                // scope, and the variable is assigned here before use.
                workoutId = stop.getWorkoutId();

                synchronized (transferState) {
                    Logger.verbose("BWorkoutHelper", "processPacket deleting TransferHelper");
                    // The transfer is cleared whatever workout id the stop response names.
                    transferState.transfer = null;
                }

                notifyStopTransferRsp(workoutId, stop.getResult());
                break;
        }
    }


    public boolean sendGetWorkoutStatus() {
        Logger.verbose("BWorkoutHelper", "sendGetWorkoutStatus");
        // The status reply comes back as type 157 and is stored and broadcast by processPacket.
        return executeWriteBytesToHandle(WorkoutStatusCodec.encodeGetReq(), 157).isCommandOk();
    }

    public boolean sendStopTransferWorkoutSamples(int workoutId) {
        Logger.debug("BWorkoutHelper", "sendStopTransferWorkoutSamples", workoutId);
        // The request is indexed by workoutId; its response, type 161, clears the transfer and
        // notifies listeners.
        return executeWriteBytesIndexed(WorkoutStopTransferPacket.encodeStopReq(workoutId), 161, workoutId).isCommandOk();
    }

    /**
     * Listeners added here get only callbacks run after this call, including runnables that were
     * posted but not yet run.
     */
    public void addListener(WorkoutListener listener) {
        listeners.add(listener);
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

}
