/*
 * Runs a control-point state machine that downloads stored activity summaries and activity bodies
 * from a connected device, and reports results to registered DeviceListener objects. Incoming
 * packets reach processPacket. Some packets notify listeners directly; others become an EVENT_*
 * code passed to handleEvent, and poller ticks enter the same path. handleEvent reads the current
 * STATE_* value and hands the event to one handler per state. Each handler runs under the
 * DownloadState lock, sends requests, fills a SummaryBuffer or ActivityBatch and moves the state
 * through setState or gotoReady. Summaries go READY, WAIT_SUMMARY_HEADER, WAIT_SUMMARY_BODY,
 * READY; an activity batch loops WAIT_ACTIVITY_HEADER and WAIT_ACTIVITY_BODY once per activity
 * before READY.
 */
package app.sensor2;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import app.ble.gatt.QueueResult;
import app.device.FeatureSupport;
import app.feature.ActivityData;
import app.feature.CalibrationMode;
import app.feature.DeviceListener;
import app.feature.DeviceSource;
import app.feature.OperationResult;
import app.feature.SaveResult;
import app.feature.Telemetry;
import app.logging.Logger;
import app.logging.TagLogger;
import app.threading.RunnablePoller;
import app.util.Pair;
import sensor.ant.ProductType;
import txcp.AbortOperationPacket;
import txcp.ActivityDecoder;
import txcp.ActivityEndedPacket;
import txcp.ActivityPartPacket;
import txcp.ActivityStartedPacket;
import txcp.EraseActivitiesPacket;
import txcp.GetActivityPacket;
import txcp.GetCurrentSummaryPacket;
import txcp.GetSummariesPacket;
import txcp.SetDeviceTimePacket;
import txcp.StopActivityPacket;
import txcp.SummariesPartPacket;
import txcp.TxcpSummary;
import units.TimeInstant;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * getHost, handler, registerCapability and executeWriteBytesToHandle are not declared in this
 * class and come through ControlPointHelper. The notify methods post listener callbacks through
 * handler instead of calling listeners on the packet thread.
 */
public class ActivityDownloader extends ControlPointHelper {

    /**
     * Mutable download state shared by every handler, and also the monitor they synchronize on, so
     * state, summaries and batch change together under one lock.
     */
    private static class DownloadState {
        /**
         * Starts in READY, so the first START or GET_ACTIVITY event is handled by
         * handleReadyState.
         */
        int state = STATE_READY;

        /**
         * Non-null only from an accepted summaries header until setState(READY) clears it;
         * WAIT_SUMMARY_BODY relies on it being present.
         */
        SummaryBuffer summaries;
        /**
         * Non-null only from a successful first get-activity request until setState(READY) clears
         * it; both activity-wait states rely on it.
         */
        ActivityBatch batch;

        /**
         * Set when a 126 packet succeeds and cleared when a 122 packet succeeds. setState(READY)
         * leaves it alone, so it outlives download sessions.
         */
        DeviceSource currentSummary;
    }

    /**
     * Collects summary chunks in arrival order and decodes them all at once when the device
     * signals the end of the list.
     */
    private static class SummaryBuffer {
        /**
         * Summary count from the header packet, used only as the progress denominator.
         */
        private final int expectedLength;
        private int chunkCount;
        /**
         * Next sequence number expected from the device. It starts at 0, and the body handler
         * advances it modulo 256.
         */
        public int sequence;
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        public SummaryBuffer(int expectedLength) {
            this.expectedLength = expectedLength;
        }

        /**
         * Returns the decoded summaries sorted by start time, or null if the byte count is not a
         * multiple of 14 before decoding or after any summary, or if a summary fails to decode.
         * The caller turns null into DECODING_ERROR.
         */
        private List<DeviceSource> build() {
            List<DeviceSource> summaries = new ArrayList<>();
            byte[] byteArray = buffer.toByteArray();
            Decoder decoder = new Decoder(byteArray);
            // An empty buffer passes this check and skips the loop, so an empty list is returned
            // rather than null.
            if (decoder.remaining() % 14 != 0) {
                log.error("build invalid number of bytes", decoder.remaining());
                return null;
            }
            while (decoder.remaining() > 0) {
                TxcpSummary summary = TxcpSummary.decodeSummary(0, decoder);
                if (summary == null) {
                    log.error("build decodeSessionSummaryInfo FAILED");
                    return null;
                }
                log.info("build", summary);
                summaries.add(summary);
                // Rechecking after each summary catches a record that consumed a byte count that
                // is not a multiple of 14.
                if (decoder.remaining() % 14 != 0) {
                    log.error("build invalid number of bytes", decoder.remaining());
                    return null;
                }
            }
            // Ascending start time, so the earliest activity comes first. Collections.sort is
            // stable, so summaries with equal start times keep their decode order.
            Collections.sort(summaries, new Comparator<DeviceSource>() {
                @Override
                public int compare(DeviceSource lhs, DeviceSource rhs) {
                    long lhsStartTime = lhs.getStartTime().getMillis();
                    long rhsStartTime = rhs.getStartTime().getMillis();
                    // Explicit comparison instead of subtracting the two longs and casting to int,
                    // which could overflow and flip the sign.
                    return (lhsStartTime > rhsStartTime) ? 1 : (lhsStartTime == rhsStartTime ? 0 : -1);
                }
            });
            return summaries;
        }

        /**
         * Counts chunks against the summary count. For example, 3 chunks with expectedLength 12
         * gives 3*100/12 = 25.
         */
        public int progress() {
            return (chunkCount * 100 / expectedLength);
        }

        /**
         * write(byte[]) is inherited from OutputStream and declares IOException, which an
         * in-memory ByteArrayOutputStream does not raise, so any such exception is rethrown as an
         * AssertionError.
         */
        public void append(byte[] data) {
            try {
                buffer.write(data);
            } catch (IOException e) {
                throw new AssertionError(e.getMessage());
            }
            // Counts appended chunks, not bytes, which is what progress() divides.
            chunkCount++;
        }
    }

    /**
     * Download a single activity as part of a batch.
     */
    private static class ActivityBuffer {
        /**
         * Used for the get-activity request, for matching the header's start time, for decoding
         * and for every per-activity listener callback.
         */
        final DeviceSource summary;
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        /**
         * Next expected chunk sequence for this activity. Each activity starts again at 0.
         */
        int sequence;
        /**
         * Byte size reported by the activity header. It stays 0 until that header arrives, which
         * makes progress() report 0.
         */
        long expectedLength;

        ActivityBuffer(DeviceSource summary) {
            this.summary = summary;
        }

        /**
         * A null result is reported to listeners as DECODING_ERROR for this activity only, and the
         * batch continues.
         */
        ActivityData decode() {
            byte[] byteArray = buffer.toByteArray();
            return ActivityDecoder.decode(summary, byteArray);
        }

        int progress() {
            if (expectedLength == 0) return 0;
            // Uses long arithmetic because expectedLength is long. For example, 512 bytes received
            // of 2048 expected gives 25.
            return (int) (buffer.size() * 100 / expectedLength);
        }

        void append(byte[] data) {
            try {
                buffer.write(data);
            } catch (IOException e) {
                throw new AssertionError(e.getMessage());
            }
        }
    }

    /**
     * Download multiple activities as a batch.
     */
    private class ActivityBatch {

        /**
         * The head entry is the activity being requested or received. takeNext removes it once its
         * body is complete.
         */
        final List<ActivityBuffer> activities = new ArrayList<>();
        /**
         * Fixed at construction, so progress can count finished activities as total minus those
         * still queued.
         */
        final int total;

        ActivityBatch(Collection<DeviceSource> summaries) {
            for (DeviceSource summary : summaries) {
                activities.add(new ActivityBuffer(summary));
            }
            total = activities.size();
        }

        /**
         * Precondition: the list is not empty. Callers reach this only while a download is in
         * progress, before isDone turns true.
         */
        ActivityBuffer first() {
            return activities.get(0);
        }

        DeviceSource currentSummary() {
            return first().summary;
        }

        boolean isDone() {
            return activities.size() == 0;
        }

        /**
         * Reports every queued activity, including the head, as failed. The list itself is not
         * cleared; gotoReady drops the whole batch.
         */
        void failRemaining(OperationResult failure) {
            for (ActivityBuffer activity : activities) {
                notifyGetActivityFailed(activity.summary, failure);
            }
        }

        /**
         * Removes the head, so currentSummary and first then refer to the next activity to
         * request.
         */
        ActivityBuffer takeNext() {
            ActivityBuffer first = activities.get(0);
            activities.remove(0);
            return first;
        }

        /**
         * @return pair (current progress, total progress)
         */
        public Pair<Integer, Integer> progress() {
            // Current is the head activity's percent. Overall gives each activity 100/total
            // points. For example, with total 3, pctPer is 33; with one done and the head at 50%,
            // overall is 33 + 33*50/100 = 49.
            if (activities.isEmpty()) {
                return new Pair<>(100, 100);
            } else {
                int done = total - activities.size();
                int pctPer = 100 / total;
                int c = activities.get(0).progress();
                int t = done * pctPer + pctPer * c / 100;
                return new Pair<>(c, t);
            }
        }

    }

    /**
     * Handlers are keyed by these values, and StateNames maps them to log labels.
     */
    private static final int STATE_READY = 0;
    private static final int STATE_WAIT_ACTIVITY_BODY = 1;
    private static final int STATE_WAIT_ACTIVITY_HEADER = 2;
    private static final int STATE_WAIT_SUMMARY_BODY = 3;
    private static final int STATE_WAIT_SUMMARY_HEADER = 4;
    /**
     * Used by setState to set the log prefix. An unknown value goes through Logger.assert0 and
     * gets an empty name.
     */
    static class StateNames {
        static String nameOf(int state) {
            switch (state) {
                case STATE_READY: return "READY";
                case STATE_WAIT_ACTIVITY_BODY: return "WAIT_ACTIVITY_BODY";
                case STATE_WAIT_ACTIVITY_HEADER: return "WAIT_ACTIVITY_HEADER";
                case STATE_WAIT_SUMMARY_BODY: return "WAIT_SUMMARY_BODY";
                case STATE_WAIT_SUMMARY_HEADER: return "WAIT_SUMMARY_HEADER";
                default:
                    Logger.assert0(state);
                    return "";
            }
        }
    }
    private static final TagLogger log = new TagLogger("ActivityDownload_Helper");
    /**
     * Delivered by the poller. It is the one event handleEvent does not log verbosely.
     */
    private static final int EVENT_TIMER_TICK = 7;

    /**
     * Holds all download state and is also the lock used by setState, getState and every state
     * handler.
     */
    private final DownloadState state = new DownloadState();
    /**
     * Copy-on-write set, so listeners can be added or removed from any thread while a posted
     * callback iterates a snapshot. Adding the same listener twice has no effect.
     */
    private final CopyOnWriteArraySet<DeviceListener> listeners = new CopyOnWriteArraySet<>();

    /**
     * Each run feeds EVENT_TIMER_TICK into the state machine. The wait handlers read
     * getElapsedMillis from it to log every 5000 and to time out at 20000.
     */
    private final RunnablePoller timer = RunnablePoller.create(1000, "ActivityDownload_Helper", new Runnable() {
        @Override
        public void run() {
            handleEvent(EVENT_TIMER_TICK);
        }
    });

    public ActivityDownloader(ControlPointHost controlPointHost) {
        super(controlPointHost, 57361);
    }

    @Override
    protected void onConnected() {
        super.onConnected();
        // Registers the activity-download capability only when feature 2 is enabled and the host's
        // getConnectionState equals ProductType.WAHOO_TICKR_X.
        if (FeatureSupport.isFeatureEnabled(2)
                && getHost().getConnectionState() == ProductType.WAHOO_TICKR_X) {
            registerCapability(Telemetry.DataType.ActivityDownload);
        }

        // Sends the current time on every connect. The 134 reply is only logged in processPacket.
        TimeInstant now = TimeInstant.now();
        sendSetDeviceTime(now);
    }

    @Override
    protected void onStateChanging() {
        super.onStateChanging();
        // Turns any host state change into EVENT_CONNECTION_ERROR. A download in progress then
        // fails its listeners and returns to READY, and READY ignores the event.
        handleEvent(EVENT_CONNECTION_ERROR);
    }

    @Override
    public void processPacket(Packet genericPacket) {
        // The case value selects the packet class each packet is cast to. Types not listed here
        // are dropped silently.
        switch (genericPacket.getType()) {
            case 135:
                ActivityPartPacket packet135 = (ActivityPartPacket) genericPacket;
                int sequenceNumber = packet135.getSequenceNumber();
                byte[] data = packet135.getData();
                // A chunk packet with null data marks the end of the activity body, not an empty
                // chunk.
                if (data != null) {
                    handleEvent(EVENT_GET_ACTIVITY_CHUNK, sequenceNumber, data);
                } else {
                    handleEvent(EVENT_GET_ACTIVITY_CHUNK_DONE);
                }
                break;
            // Abort, erase, set-time, current-summary, stop, ended and started replies bypass the
            // state machine and are reported at once in any state.
            case 117:
                notifyAbort(((AbortOperationPacket) genericPacket).isSuccess());
                break;
            case 119:
                notifyEraseActivities(((EraseActivitiesPacket) genericPacket).isSuccess());
                break;
            // Activity header. Only WAIT_ACTIVITY_HEADER accepts it.
            case 120:
                handleEvent(EVENT_GET_ACTIVITY_HEADER, genericPacket);
                break;
            case 126:
                GetCurrentSummaryPacket packet = (GetCurrentSummaryPacket) genericPacket;
                if (packet.isSuccess()) {
                    state.currentSummary = packet.getSummary();
                    notifyGetCurrentSummary(true, state.currentSummary);
                } else {
                    notifyGetCurrentSummary(false, null);
                }
                break;
            // Summaries header. Only WAIT_SUMMARY_HEADER accepts it.
            case 121:
                handleEvent(EVENT_GET_SUMMARIES_HEADER, genericPacket);
                break;
            case 136:
                SummariesPartPacket packet136 = (SummariesPartPacket) genericPacket;
                int sequenceNumber2 = packet136.getSequenceNumber();
                byte[] data2 = packet136.getData();
                // As with activity chunks, null data signals the end of the summary list.
                if (data2 != null) {
                    handleEvent(EVENT_GET_SUMMARIES_CHUNK, sequenceNumber2, data2);
                } else {
                    handleEvent(EVENT_GET_SUMMARIES_CHUNK_DONE);
                }
                break;
            case 134:
                SetDeviceTimePacket setDeviceTimePacket = (SetDeviceTimePacket) genericPacket;
                log.infoOrError(setDeviceTimePacket.isSuccess(), setDeviceTimePacket);
                break;
            case 122:
                StopActivityPacket stopActivityPacket = (StopActivityPacket) genericPacket;
                // A successful stop forgets the cached current summary, and listeners get the
                // packet's own source.
                if (stopActivityPacket.isSuccess()) {
                    state.currentSummary = null;
                    notifyStopCurrentActivity(true, stopActivityPacket.getSource());
                } else {
                    notifyStopCurrentActivity(false, null);
                }
                break;
            case 139:
                ActivityEndedPacket actEndedPacket = (ActivityEndedPacket) genericPacket;
                notifyActivityEnded(actEndedPacket.getTime(), actEndedPacket.getReason(),
                        actEndedPacket.getState());
                break;
            case 138:
                ActivityStartedPacket actStartedPacket = (ActivityStartedPacket) genericPacket;
                notifyActivityStarted(actStartedPacket.getSummary());
                break;
        }
    }

    public void addListener(DeviceListener listener) {
        listeners.add(listener);
    }

    public void removeListener(DeviceListener listener) {
        listeners.remove(listener);
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    /**
     * @return always true
     */
    private boolean allowsReady(boolean andSet) {
        return true;
    }

    /**
     * @return always true
     */
    private boolean canStartDownload(boolean andSet) {
        return true;
    }

    /**
     * Writes the one-byte abort code. The second argument, 117, equals the case value
     * processPacket uses for the abort reply.
     */
    private boolean sendAbort() {
        log.info("sendAbortPacket");
        QueueResult controlPointResponse =  executeWriteBytesToHandle(new byte[] {AbortOperationPacket.getCode()}, 117);
        return controlPointResponse.isCommandOk();
    }

    /**
     * Returns false when the write is not accepted. Callers then fail the batch or report
     * CONNECTION_ERROR.
     */
    private boolean sendGetActivity(DeviceSource summary) {
        log.info("sendGetActivityPacket", summary);
        byte[] request = GetActivityPacket.encodeRequest(summary);
        QueueResult controlPointResponse =  executeWriteBytesToHandle(request, 120);
        return controlPointResponse.isCommandOk();
    }

    /**
     * Returns nothing, so READY moves to WAIT_SUMMARY_HEADER whatever the write reports. If no
     * header arrives, the 20000 ms tick check ends the request with TIMEOUT.
     */
    private void sendGetSummaries() {
        log.info("sendGetSummariesPacket");
        executeWriteBytesToHandle(new byte[] {GetSummariesPacket.getCode()}, 121);
    }

    private boolean sendSetDeviceTime(TimeInstant deviceTimeUtc) {
        log.info("sendSetDeviceTime", deviceTimeUtc);
        byte[] request = SetDeviceTimePacket.encodeRequest(deviceTimeUtc);
        QueueResult controlPointResponse = executeWriteBytesToHandle(request, 134);
        return controlPointResponse.isCommandOk();
    }

    /**
     * Returns the previous state. Setting the same state again changes nothing, so no cleanup runs
     * and the poller is not touched.
     */
    private int setState(int toState) {
        synchronized (state) {
            int fromState = state.state;
            if (fromState != toState) {
                state.state = toState;
                log.info("setState", fromState, ">>", toState);
                log.withPrefix(StateNames.nameOf(toState));
                switch (toState) {
                    // Entering READY stops the poller and drops both buffers, so a later session
                    // cannot see stale batch or summary data.
                    case STATE_READY:
                        timer.stopPolling();
                        state.batch = null;
                        state.summaries = null;
                        break;
                    default:
                        // Every waiting state calls timer.stop(), the same call the chunk handlers
                        // make after each accepted chunk.
                        timer.stop();
                        break;
                }
            }
            return fromState;
        }
    }

    /**
     * Logs the event and returns ERROR, but leaves the state unchanged, so a stray packet does not
     * abort the download in progress.
     */
    private OperationResult unexpectedEvent(int event) {
        log.error("Unexpected event", event, "in state", getState());
        return OperationResult.ERROR;
    }

    private int getState() {
        synchronized (state) {
            return state.state;
        }
    }

    /**
     * Returns the result unchanged, so a handler can end with return gotoReady(x). It logs at
     * error level when the result is not a success.
     */
    private OperationResult gotoReady(OperationResult result) {
        log.debugOrError(result.isSuccess(), "goto_READY", result);
        setState(STATE_READY);
        allowsReady(true);
        return result;
    }

    /**
     * Event codes used by handleEvent and the state handlers. Each code is distinct, from 0 to 10,
     * with 7 being EVENT_TIMER_TICK.
     */
    private static final int EVENT_ABORT = 8;
    private static final int EVENT_GET_ACTIVITY = 9;
    private static final int EVENT_GET_ACTIVITY_CHUNK = 1;
    private static final int EVENT_GET_ACTIVITY_CHUNK_DONE = 2;
    private static final int EVENT_GET_ACTIVITY_HEADER = 3;
    private static final int EVENT_GET_SUMMARIES_CHUNK = 4;
    private static final int EVENT_GET_SUMMARIES_CHUNK_DONE = 5;
    private static final int EVENT_GET_SUMMARIES_HEADER = 6;
    private static final int EVENT_CONNECTION_ERROR = 0;
    private static final int EVENT_START_CURRENT_ACTIVITY = 10;

    /**
     * @param event one of EVENT_*
     * @return result of handling the event
     */
    private OperationResult handleEvent(int event, Object... args) {
        // This local int is a snapshot that shadows the field. The chosen handler then takes the
        // DownloadState lock itself.
        int state = getState();

        switch (event) {
            // Tick events skip the verbose log. Every other event is logged with the state it
            // arrived in.
            case EVENT_TIMER_TICK:
                break;
            case EVENT_CONNECTION_ERROR:
            case EVENT_ABORT:
            default:
                log.verbose("handleEvent", event, "in", state );
                break;
        }

        switch (state) {
            case STATE_READY:
                return handleReadyState(event, args);

            case STATE_WAIT_ACTIVITY_BODY:
                return handleWaitActivityBody(event, args);

            case STATE_WAIT_ACTIVITY_HEADER:
                return handleWaitActivityHeader(event, args);

            case STATE_WAIT_SUMMARY_BODY:
                return handleWaitSummaryBody(event, args);

            case STATE_WAIT_SUMMARY_HEADER:
                return handleWaitSummaryHeader(event, args);

            default:
                Logger.assert0(state);
                return OperationResult.ERROR;
        }
    }

    /**
     * In READY only START_CURRENT_ACTIVITY and GET_ACTIVITY begin work. Abort sends the abort code
     * without failing anything, since there is nothing to fail.
     */
    private OperationResult handleReadyState(int event, Object[] args) {
        synchronized (state) {
            switch (event) {
                case EVENT_ABORT:
                    sendAbort();
                    return OperationResult.SUCCESS;

                case EVENT_START_CURRENT_ACTIVITY:
                    if (canStartDownload(false)) {
                        // Sends the summaries request and reports progress 0 before moving to
                        // WAIT_SUMMARY_HEADER.
                        sendGetSummaries();
                        notifyGetSummariesProgress(0);
                        setState(STATE_WAIT_SUMMARY_HEADER);
                        return OperationResult.SUCCESS;
                    } else {
                        return OperationResult.BUSY;
                    }

                case EVENT_GET_ACTIVITY_CHUNK:
                    return unexpectedEvent(event);

                case EVENT_GET_ACTIVITY_CHUNK_DONE:
                    return unexpectedEvent(event);

                // Connection errors and a late end-of-summaries marker are ignored in READY and
                // return SUCCESS. Other stray packets return ERROR.
                case EVENT_CONNECTION_ERROR:
                    return ignoreEvent(event);

                case EVENT_GET_ACTIVITY_HEADER:
                    return unexpectedEvent(event);

                case EVENT_GET_SUMMARIES_CHUNK:
                    return unexpectedEvent(event);

                case EVENT_GET_SUMMARIES_CHUNK_DONE:
                    return ignoreEvent(event);

                case EVENT_GET_SUMMARIES_HEADER:
                    return unexpectedEvent(event);

                case EVENT_TIMER_TICK:
                    return OperationResult.SUCCESS;

                case EVENT_GET_ACTIVITY:
                    //noinspection unchecked
                    List<DeviceSource> summaries = (List<DeviceSource>) args[0];
                    if (summaries.isEmpty()) {
                        throw new AssertionError("Empty summaries");
                    } else if (sendGetActivity(summaries.get(0))) {
                        state.batch = new ActivityBatch(summaries);
                        setState(STATE_WAIT_ACTIVITY_HEADER);
                        return OperationResult.SUCCESS;
                    } else {
                        log.error("sendGetActivityPacket FAILED");
                        return OperationResult.CONNECTION_ERROR;
                    }

                default:
                    Logger.assert0(event);
                    return OperationResult.ERROR;
            }
        }
    }

    /**
     * Waiting for the start of an activity.
     */
    private OperationResult handleWaitActivityHeader(int event, Object[] args) {
        synchronized (state) {
            switch (event) {
                case EVENT_GET_SUMMARIES_CHUNK:
                case EVENT_GET_SUMMARIES_CHUNK_DONE:
                case EVENT_GET_SUMMARIES_HEADER:
                case EVENT_GET_ACTIVITY_CHUNK_DONE:
                case EVENT_GET_ACTIVITY_CHUNK:
                    return unexpectedEvent(event);

                case EVENT_ABORT:
                    sendAbort();
                    state.batch.failRemaining(OperationResult.USER_CANCELLED);
                    return gotoReady(OperationResult.USER_CANCELLED);

                case EVENT_START_CURRENT_ACTIVITY:
                // A second download request is refused without disturbing the batch already
                // running.
                case EVENT_GET_ACTIVITY:
                    return OperationResult.ACTIVITY_DOWNLOAD_IN_PROGRESS;

                case EVENT_CONNECTION_ERROR:
                    state.batch.failRemaining(OperationResult.CONNECTION_ERROR);
                    return gotoReady(OperationResult.CONNECTION_ERROR);

                case EVENT_GET_ACTIVITY_HEADER:
                    GetActivityPacket packet = (GetActivityPacket) args[0];
                    // A header with failure status means a DEVICE_ERROR for the whole batch. No
                    // abort is sent in this case.
                    if (!packet.isSuccess()) {
                        state.batch.failRemaining(OperationResult.DEVICE_ERROR);
                        return gotoReady(OperationResult.DEVICE_ERROR);
                    }

                    int format = packet.getFormat();
                    // Only formats 0 and 1 are accepted. Any other format aborts the transfer and
                    // fails the batch with UNRECOGNIZED_FORMAT.
                    switch (format) {
                        case 0:
                        case 1:
                            break;
                        default:
                            sendAbort();
                            state.batch.failRemaining(OperationResult.UNRECOGNIZED_FORMAT);
                            log.error("handleEvent_WAIT_ACTIVITY_HEADER format=" + format);
                            return gotoReady(OperationResult.UNRECOGNIZED_FORMAT);
                    }

                    ActivityBuffer nextActivity = state.batch.first();
                    TimeInstant startTime = nextActivity.summary.getStartTime();
                    TimeInstant packetStartTime = packet.getStartTime();
                    // The header must describe the activity that was requested, matched by start
                    // time. On a match its size becomes the progress denominator; otherwise the
                    // batch fails with UNEXPECTED_ACTIVITY.
                    if (packetStartTime.equals(startTime)) {
                        nextActivity.expectedLength = packet.getSize();
                        setState(STATE_WAIT_ACTIVITY_BODY);
                        return OperationResult.SUCCESS;
                    } else {
                        sendAbort();
                        OperationResult failure = OperationResult.UNEXPECTED_ACTIVITY;
                        state.batch.failRemaining(failure);
                        log.error("handleEvent_WAIT_ACTIVITY_HEADER expected=" + startTime + " actual=" + packetStartTime);
                        return gotoReady(failure);
                    }

                case EVENT_TIMER_TICK:
                    long elapsed = timer.getElapsedMillis();
                    // Logs only when elapsed is an exact multiple of 5000. For example, 10000 logs
                    // and 10003 does not.
                    if (elapsed % 5000 == 0) {
                        log.info("Still", getState());
                    }
                    // At 20000 elapsed or more, the device is sent an abort and every queued
                    // activity fails with TIMEOUT.
                    if (elapsed >= 20000) {
                        sendAbort();
                        state.batch.failRemaining(OperationResult.TIMEOUT);
                        return gotoReady(OperationResult.TIMEOUT);
                    } else {
                        return OperationResult.SUCCESS;
                    }

                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
        }
    }

    /**
     * Waiting for the content of an activity.
     */
    private OperationResult handleWaitActivityBody(int event, Object[] args) {
        synchronized (state) {
            switch (event) {
                case EVENT_GET_SUMMARIES_CHUNK:
                case EVENT_GET_SUMMARIES_CHUNK_DONE:
                case EVENT_GET_SUMMARIES_HEADER:
                case EVENT_GET_ACTIVITY_HEADER:
                    return unexpectedEvent(event);

                case EVENT_ABORT:
                    sendAbort();
                    state.batch.failRemaining(OperationResult.USER_CANCELLED);
                    return gotoReady(OperationResult.USER_CANCELLED);

                case EVENT_START_CURRENT_ACTIVITY:
                    return OperationResult.ACTIVITY_DOWNLOAD_IN_PROGRESS;

                case EVENT_GET_ACTIVITY_CHUNK:
                    // args carries the sequence number and the chunk bytes, in the order
                    // processPacket passes them.
                    Integer sequenceNumber = (Integer) args[0];
                    byte[] data = (byte[]) args[1];
                    ActivityBuffer current = state.batch.first();
                    boolean expectedSequence = current.sequence == sequenceNumber;
                    if (expectedSequence) {
                        log.verbose("sequenceNumber",  sequenceNumber);
                        // Sequence numbers wrap at 256. After 255 the next expected value is
                        // (255+1) & 0xFF = 0.
                        current.sequence = (current.sequence + 1) & 0xFF;
                        current.append(data);
                        timer.stop();
                        notifyDownloadProgress(current.summary, state.batch.progress());
                        return OperationResult.SUCCESS;
                    } else {
                        // Any gap or repeat in the sequence aborts the whole batch with
                        // OUT_OF_SEQUENCE_ERROR, not only the current activity.
                        log.error("unexpected sequenceNumber exp=", current.sequence, "rcvd=", sequenceNumber);
                        sendAbort();
                        state.batch.failRemaining(OperationResult.OUT_OF_SEQUENCE_ERROR);
                        return gotoReady(OperationResult.OUT_OF_SEQUENCE_ERROR);
                    }

                case EVENT_GET_ACTIVITY_CHUNK_DONE:
                    // The finished activity is removed first, so the progress reported next counts
                    // it as done, and a later failRemaining does not report it again.
                    current = state.batch.takeNext();
                    DeviceSource summary = current.summary;
                    ActivityData activityData = current.decode();
                    if (activityData != null) {
                        notifyDownloadProgress(summary, state.batch.progress());
                        notifyDownloadActivity(summary, activityData);
                    } else {
                        notifyGetActivityFailed(summary, OperationResult.DECODING_ERROR);
                    }
                    // When the last activity is done the batch succeeds. Otherwise the next
                    // summary is requested and the machine returns to waiting for a header.
                    if (state.batch.isDone()) {
                        return gotoReady(OperationResult.SUCCESS);
                    } else if (sendGetActivity(state.batch.currentSummary())) {
                        setState(STATE_WAIT_ACTIVITY_HEADER);
                        return OperationResult.SUCCESS;
                    } else {
                        log.error("sendGetActivityPacket FAILED");
                        // If the next request cannot be written, the activities still queued fail
                        // with CONNECTION_ERROR. Activities already delivered are kept.
                        state.batch.failRemaining(OperationResult.CONNECTION_ERROR);
                        return gotoReady(OperationResult.CONNECTION_ERROR);
                    }

                case EVENT_GET_ACTIVITY:
                    return OperationResult.ACTIVITY_DOWNLOAD_IN_PROGRESS;

                case EVENT_CONNECTION_ERROR:
                    state.batch.failRemaining(OperationResult.CONNECTION_ERROR);
                    return gotoReady(OperationResult.CONNECTION_ERROR);

                case EVENT_TIMER_TICK:
                    long elapsed = timer.getElapsedMillis();
                    if (elapsed % 5000 == 0) {
                        log.info("Still", getState());
                    }
                    if (elapsed >= 20000) {
                        sendAbort();
                        state.batch.failRemaining(OperationResult.TIMEOUT);
                        return gotoReady(OperationResult.TIMEOUT);
                    } else {
                        return OperationResult.SUCCESS;
                    }

                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
        }
    }

    /**
     * Waiting for body of summaries.
     */
    private OperationResult handleWaitSummaryBody(int event, Object[] args) {
        synchronized (state) {
            switch (event) {
                case EVENT_START_CURRENT_ACTIVITY:
                case EVENT_GET_ACTIVITY:
                    return OperationResult.SUMMARY_DOWNLOAD_IN_PROGRESS;

                case EVENT_GET_SUMMARIES_HEADER:
                case EVENT_GET_ACTIVITY_HEADER:
                case EVENT_GET_ACTIVITY_CHUNK:
                case EVENT_GET_ACTIVITY_CHUNK_DONE:
                    return unexpectedEvent(event);

                case EVENT_ABORT:
                    sendAbort();
                    notifyGetSummariesFailed(OperationResult.USER_CANCELLED);
                    return gotoReady(OperationResult.USER_CANCELLED);

                case EVENT_CONNECTION_ERROR:
                    OperationResult failure = OperationResult.CONNECTION_ERROR;
                    notifyGetSummariesFailed(failure);
                    return gotoReady(failure);

                case EVENT_GET_SUMMARIES_CHUNK:
                    Integer sequenceNumber = (Integer) args[0];
                    byte[] data = (byte[]) args[1];
                    // The chunk is accepted only if its sequence matches the expected one; the log
                    // call records the outcome at verbose or error level.
                    boolean ok = state.summaries.sequence == sequenceNumber;
                    log.verboseOrError(ok, "sequence", sequenceNumber, state.summaries.sequence);
                    if (ok) {
                        state.summaries.sequence = (state.summaries.sequence + 1) & 0xFF;
                        state.summaries.append(data);
                        timer.stop();
                        notifyGetSummariesProgress(state.summaries.progress());
                        return OperationResult.SUCCESS;
                    } else {
                        sendAbort();
                        OperationResult result = OperationResult.OUT_OF_SEQUENCE_ERROR;
                        notifyGetSummariesFailed(result);
                        return gotoReady(result);
                    }

                case EVENT_GET_SUMMARIES_CHUNK_DONE:
                    // Decodes everything collected. On success listeners get progress 100 and then
                    // the sorted list; a null result is reported as DECODING_ERROR.
                    List<DeviceSource> summaries = state.summaries.build();
                    if (summaries != null) {
                        notifyGetSummariesProgress(100);
                        notifyGetSummaries(summaries);
                        return gotoReady(OperationResult.SUCCESS);
                    } else {
                        OperationResult result = OperationResult.DECODING_ERROR;
                        notifyGetSummariesFailed(result);
                        return gotoReady(result);
                    }

                case EVENT_TIMER_TICK:
                    long elapsed = timer.getElapsedMillis();
                    if (elapsed % 5000 == 0) {
                        log.info("Still", getState());
                    }
                    if (elapsed >= 20000) {
                        sendAbort();
                        OperationResult result = OperationResult.TIMEOUT;
                        notifyGetSummariesFailed(result);
                        return gotoReady(result);
                    } else {
                        return OperationResult.SUCCESS;
                    }

                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
        }
    }

    /**
     * Waiting for the start of activity summaries.
     */
    private OperationResult handleWaitSummaryHeader(int event, Object[] args) {
        synchronized (state) {
            switch (event) {
                case EVENT_START_CURRENT_ACTIVITY:
                case EVENT_GET_ACTIVITY:
                    return OperationResult.SUMMARY_DOWNLOAD_IN_PROGRESS;

                case EVENT_GET_SUMMARIES_CHUNK:
                case EVENT_GET_ACTIVITY_HEADER:
                case EVENT_GET_ACTIVITY_CHUNK_DONE:
                case EVENT_GET_ACTIVITY_CHUNK:
                    return unexpectedEvent(event);

                // An end-of-summaries marker with no header before it is treated as a
                // DEVICE_ERROR.
                case EVENT_GET_SUMMARIES_CHUNK_DONE:
                    notifyGetSummariesFailed(OperationResult.DEVICE_ERROR);
                    return gotoReady(OperationResult.DEVICE_ERROR);

                case EVENT_ABORT:
                    sendAbort();
                    notifyGetSummariesFailed(OperationResult.USER_CANCELLED);
                    return gotoReady(OperationResult.USER_CANCELLED);

                case EVENT_CONNECTION_ERROR:
                    OperationResult result = OperationResult.CONNECTION_ERROR;
                    notifyGetSummariesFailed(result);
                    return gotoReady(result);

                case EVENT_GET_SUMMARIES_HEADER:
                    GetSummariesPacket packet = (GetSummariesPacket) args[0];
                    if (!packet.isSuccess()) {
                        OperationResult failure = OperationResult.DEVICE_ERROR;
                        notifyGetSummariesFailed(failure);
                        return gotoReady(failure);
                    }

                    int format = packet.getFormat();
                    switch (format) {
                        case 0:
                        case 1:
                            break;
                        default:
                            sendAbort();
                            OperationResult failure = OperationResult.UNRECOGNIZED_FORMAT;
                            notifyGetSummariesFailed(failure);
                            log.error("handleEvent_WAIT_SUMMARY_HEADER format=" + format);
                            return gotoReady(failure);
                    }

                    // The buffer is created only once the header is accepted, with the header's
                    // summary count as the progress denominator. Progress 1 shows that the request
                    // was accepted.
                    state.summaries = new SummaryBuffer(packet.getSummaryCount());
                    notifyGetSummariesProgress(1);
                    setState(STATE_WAIT_SUMMARY_BODY);
                    return OperationResult.SUCCESS;

                case EVENT_TIMER_TICK:
                    long elapsed = timer.getElapsedMillis();
                    if (elapsed % 5000 == 0) {
                        log.info("Still", getState());
                    }
                    if (elapsed >= 20000) {
                        sendAbort();
                        OperationResult failure = OperationResult.TIMEOUT;
                        notifyGetSummariesFailed(failure);
                        return gotoReady(failure);
                    } else {
                        return OperationResult.SUCCESS;
                    }

                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
        }
    }

    /**
     * Unlike unexpectedEvent, this returns SUCCESS and logs at debug level.
     */
    private OperationResult ignoreEvent(int event) {
        log.debug("Ignoring event", event, "in state", getState());
        return OperationResult.SUCCESS;
    }

    private void notifyAbort(final boolean success) {
        log.infoOrError(success, "notifyAbort", success);
        // With no listeners nothing is posted. Arguments are final, so the posted Runnable
        // captures their values at call time.
        if (listeners.isEmpty()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (DeviceListener listener : listeners) {
                    listener.onAbort(success);
                }
            }
        });
    }

    private void notifyActivityEnded(final TimeInstant time, final CalibrationMode reason, final SaveResult result) {
        log.info("notifyActivityEnded", time, reason, result);
        if (listeners.isEmpty()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (DeviceListener listener : listeners) {
                    listener.onActivityEnded(time, reason, result);
                }
            }
        });
    }

    private void notifyActivityStarted(final DeviceSource summary) {
        log.info("notifyActivityStarted", summary);
        if (listeners.isEmpty()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (DeviceListener listener : listeners) {
                    listener.onActivityStarted(summary);
                }
            }
        });
    }

    private void notifyDownloadActivity(final DeviceSource summary, final ActivityData activity) {
        log.info("notifyDownloadActivity", activity);
        if (listeners.isEmpty()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (DeviceListener listener : listeners) {
                    listener.onDownloadActivity(summary, activity);
                }
            }
        });
    }

    /**
     * Reports (current activity percent, overall percent).
     */
    private void notifyDownloadProgress(final DeviceSource summary, final Pair<Integer,Integer> progress) {
        if (listeners.isEmpty()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (DeviceListener listener : listeners) {
                    listener.onDownloadProgress(summary, progress.first, progress.second);
                }
            }
        });
    }

    private void notifyEraseActivities(final boolean success) {
        log.infoOrError(success, "notifyEraseActivities", success);
        if (listeners.isEmpty()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (DeviceListener listener : listeners) {
                    listener.onEraseActivities(success);
                }
            }
        });
    }

    /**
     * Called once per failed activity, so a failed batch of n activities posts n failure
     * callbacks.
     */
    private void notifyGetActivityFailed(final DeviceSource summary, final OperationResult failure) {
        log.error("notifyGetActivityFailed", summary, failure);
        if (listeners.isEmpty()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (DeviceListener listener : listeners) {
                    listener.onGetActivityFailed(summary, failure);
                }
            }
        });
    }

    private void notifyGetCurrentSummary(final boolean success, final DeviceSource currentSummary) {
        log.infoOrError(success, "notifyGetCurrentSummary", success, currentSummary);
        if (listeners.isEmpty()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (DeviceListener listener : listeners) {
                    listener.onGetCurrentSummary(success, currentSummary);
                }
            }
        });
    }

    private void notifyGetSummaries(final List<DeviceSource> summaries) {
        log.info("notifyGetSummaries", summaries.size());
        if (listeners.isEmpty()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (DeviceListener listener : listeners) {
                    listener.onGetSummaries(summaries);
                }
            }
        });
    }

    /**
     * Reports that a summary download ended without a list.
     */
    private void notifyGetSummariesFailed(final OperationResult failure) {
        log.error("notifyGetSummariesFailed", failure);
        if (listeners.isEmpty()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (DeviceListener listener : listeners) {
                    listener.onGetSummariesFailed(failure);
                }
            }
        });
    }

    private void notifyGetSummariesProgress(final int progress) {
        log.verbose("notifyGetSummariesProgress", progress);
        if (listeners.isEmpty()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (DeviceListener listener : listeners) {
                    listener.onSummariesProgress(progress);
                }
            }
        });
    }

    private void notifyStopCurrentActivity(final boolean success, final DeviceSource currentSummary) {
        log.infoOrError(success, "notifyStopCurrentActivity", success, currentSummary);
        if (listeners.isEmpty()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (DeviceListener listener : listeners) {
                    listener.onStopCurrentActivity(success, currentSummary);
                }
            }
        });
    }

}
