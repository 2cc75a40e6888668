/*
 * Runs one request at a time against a fitness machine's control point: sending user data,
 * fetching supported workouts, fetching the issue list, or uploading an item in chunks. A small
 * state machine holds the single request in flight. Ready accepts a request, writes its first
 * message and switches to a busy state. Each busy state returns to Ready when a reply, timeout,
 * cancel or disconnect ends it. Incoming packets reach the current state through processPacket, a
 * poller feeds poll events that drive the timeouts, and all state handling locks the StateHolder.
 * Outcomes reach listeners as callbacks posted to the inherited handler.
 */
package app.equipment;

import com.ralrevio.connector.packets.Packet;

import app.feature.Telemetry;
import collections.ArrayQueue;
import app.logging.Logger;
import app.logging.StringFormats;
import app.logging.TagLogger;
import app.fitness.machine.MachineControlListener;
import app.fitness.machine.MachineIssue;
import app.fitness.machine.UploadItem;
import profile.Gender;
import app.sensor2.ControlPointHelper;
import app.threading.Poller;
import units.Weight;
import upload.ItemUploadEventPacket;
import upload.ItemUploadResponsePacket;
import upload.ResponsePacket;
import upload.SupportedWorkoutsResponsePacket;
import upload.UploadIssuesEventPacket;
import upload.UploadIssuesResponsePacket;
import upload.UserDataInputResponsePacket;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

public class UserDataControlPointHelper extends ControlPointHelper {

    private final TagLogger log = new TagLogger("FEUserDataControlPointHelper");

    //
    // State
    //

    private final StateHolder state = new StateHolder();

    /**
     * A copy-on-write set: adding the same listener twice keeps one entry, and the posted
     * callbacks iterate a snapshot, so adding or clearing listeners while a callback loop runs
     * doesn't disturb that loop.
     */
    private final CopyOnWriteArraySet<MachineControlListener> listeners = new CopyOnWriteArraySet<>();

    /**
     * setState starts this poller when entering a busy state and stops it on Ready, so onPoll only
     * fires while a request is open.
     */
    private final Poller pollTimer = new Poller(1000, "FEUserDataControlPointHelper") {
        @Override
        protected void onPoll() {
            // Takes the same lock as processPacket and setState, so a poll never interleaves with
            // a packet being handled or a state switch.
            synchronized (UserDataControlPointHelper.this.state) {
                // tics is the elapsed-second count each busy state compares with its own limit;
                // for example, GettingSupportedWorkouts gives up at the first poll where tics
                // reaches 13.
                long tics = UserDataControlPointHelper.this.pollTimer.getElapsedSeconds();
                // Verbose logging happens only on tics divisible by 5 (0, 5, 10 and so on), not on
                // every poll.
                if ((tics % 5) == 0) {
                    UserDataControlPointHelper.this.log.verbose("onPoll");
                }
                UserDataControlPointHelper.this.state.currentState.handleEvent(EventType.poll, tics);
            }
        }
    };

    //
    // Init
    //

    public UserDataControlPointHelper(ControlPointHost aHelperContext) {
        // The body runs after all field initializers, so the poller already exists and setState
        // stops it from the start.
        super(aHelperContext, 57380);

        setState(new ReadyState());
    }

    /**
     * Reached straight from processPacket rather than through a state, so listeners hear of it in
     * every state, Ready included.
     */
    private void notifyUserDataInEffect() {
        log.info("notifyUserDataInEffect");

        // With no listeners nothing is posted; each notify method repeats this check.
        if (listeners.isEmpty()) return;

        // Callbacks are queued on the inherited handler rather than called inline, so listener
        // code doesn't run inside the state lock held by the dispatching state.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (MachineControlListener listener : listeners) {
                    listener.onUserDataInEffect();
                }
            }
        });
    }

    private boolean sendBeginUploadReq(UploadItem item) {
        log.info("sendBeginUploadReq", item);
        // Opens an upload with the item's start message; the reply comes back as a type 199
        // packet, which processPacket routes to send_item_rsp in UploadingItemState.
        byte[] bytes = ItemUploadResponsePacket.encodeStart(item);
        // Each indexed write takes a fresh id from nextTransactionId; the method is true only when
        // the write command reports OK.
        return executeWriteBytesIndexed(bytes, 199, nextTransactionId()).isCommandOk();
    }

    private boolean sendCancelGetAllIssuesReq() {
        log.info("sendCancelGetAllIssuesReq");
        // A one-byte message holding the list opcode, written on index 200 like the issue request
        // it cancels.
        byte[] bytes = {UploadIssuesResponsePacket.getListOpCode()};
        return executeWriteBytesIndexed(bytes, 200, nextTransactionId()).isCommandOk();
    }

    private boolean sendCancelUploadItemReq() {
        log.info("sendCancelUploadItemReq");
        // A one-byte message holding the query opcode, written on index 199 like the other upload
        // messages.
        byte[] bytes = {ItemUploadResponsePacket.getQueryOpCode()};
        return executeWriteBytesIndexed(bytes, 199, nextTransactionId()).isCommandOk();
    }

    private boolean sendFinishMessage(UploadItem item) {
        log.info("sendFinishMessage");
        // Sent by sendNextUploadChunk once every byte has been acknowledged; the reply with opcode
        // 33 completes the upload.
        byte[] bytes = ItemUploadResponsePacket.encodeFinish(item);
        return executeWriteBytesIndexed(bytes, 199, nextTransactionId()).isCommandOk();
    }

    private boolean sendGetAllIssuesReq() {
        log.info("sendGetAllIssuesReq");
        // Replies arrive as type 205 packets, which processPacket turns into get_issues_rsp for
        // GettingIssuesState.
        byte[] bytes = UploadIssuesResponsePacket.encodeRequest();
        return executeWriteBytesIndexed(bytes, 200, nextTransactionId()).isCommandOk();
    }

    private boolean sendGetSupportedWorkoutsReq() {
        log.info("sendGetSupportedWorkoutsReq");
        byte[] bytes = {SupportedWorkoutsResponsePacket.getRequestOpCode()};
        // Unlike the indexed writes, this one goes straight to handle 202 with no transaction id;
        // the type 202 reply becomes get_supported_workouts_rsp.
        return executeWriteBytesToHandle(bytes, 202).isCommandOk();
    }

    private boolean sendGetUploadProcessingStatus() {
        log.info("sendGetUploadProcessingStatus");
        // Written every third tic during an upload; replies with opcode 36 carry a processing
        // percent.
        byte[] bytes = {ItemUploadResponsePacket.getCommitOpCode()};
        return executeWriteBytesIndexed(bytes, 199, nextTransactionId()).isCommandOk();
    }

    private boolean sendUserDataReq(Weight aWeight, Integer aAge, Gender aGender, String aName) {
        // The encoder may split the user data over several packets. They are written in order to
        // handle 201, and the first failed write stops the rest and returns false, so a partial
        // send leaves the helper in Ready without notifying anyone.
        Collection<byte[]> byteLists = UserDataInputResponsePacket.encodeRequest(aWeight, aAge, aGender, aName);
        // An empty encoding counts as a failed send, so ReadyState returns 4 instead of waiting
        // for a reply.
        if (byteLists.isEmpty()) {
            log.error("sendUserDataReq no packets");
            return false;
        }
        for (byte[] bytes : byteLists) {
            if (!executeWriteBytesToHandle(bytes, 201).isCommandOk()) return false;
        }
        return true;
    }

    //
    // State actions
    //

    private void setState(HelperState aState) {
        // Held while swapping state. Callers already inside handleEvent hold it too, which Java's
        // reentrant monitors allow.
        synchronized (state) {
            log.info("setState", state.currentState, "to", aState);
            state.currentState = aState;
            log.withPrefix(aState.toString());
            // Ready needs no polling; every other state polls for its timeout
            if (aState.isReady()) pollTimer.stopPolling();
            else pollTimer.start();
        }
    }

    //
    // State change notification
    //

    private int nextTransactionId() {
        // Shares the state lock, so ids handed out on different threads don't collide.
        synchronized (state) {
            // Ids run from 0 to 1000 and then wrap: with the counter at 1000 the call returns 1000
            // and leaves 1001, and the next call sees 1001 > 1000, resets it and returns 0.
            if (state.transactionCounter > 1000) {
                state.transactionCounter = 0;
            }
            return state.transactionCounter++;
        }
    }

    private void notifyGetIssuesProgress(final int cnt) {
        // cnt is the number of issues gathered so far; it is sent after each issue is added.
        log.info("notifyGetIssuesProgress", cnt);

        if (listeners.isEmpty()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (MachineControlListener listener : listeners) {
                    listener.onGetIssuesProgress(cnt);
                }
            }
        });
    }

    private void notifyGetIssuesResult(final int rspCode, final Collection<MachineIssue> issues) {
        // Codes used in this file: 0 when the list ends with type 0, 1 when it ends with type 1, 3
        // cancelled, 6 timed out, 7 disconnected; issues holds whatever arrived before the end.
        log.info("notifyGetIssuesResult", rspCode, issues.size());

        if (listeners.isEmpty()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (MachineControlListener listener : listeners) {
                    listener.onGetIssuesResult(rspCode, issues);
                }
            }
        });
    }

    private void notifyGetSupportedWorkouts(final int rspCode, final Integer vendor, final List<Integer> workouts) {
        // vendor and workouts are null for every code except 0.
        log.info("notifyGetSupportedWorkouts", rspCode, vendor);

        if (listeners.isEmpty()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (MachineControlListener listener : listeners) {
                    listener.onGetSupportedWorkouts(rspCode, vendor, workouts);
                }
            }
        });
    }

    private void notifySendUploadItemProgress(final int progressPercent) {
        // Values outside 0..100 are logged and dropped, so a malformed percent from the device
        // never reaches listeners.
        if (progressPercent < 0 || progressPercent > 100) {
            log.error("notifySendUploadItemProgress invalid progressPercent", progressPercent);
            return;
        }
        log.verbose("notifySendUploadItemProgress", progressPercent);

        if (listeners.isEmpty()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (MachineControlListener listener : listeners) {
                    listener.onSendUploadItemProgress(progressPercent);
                }
            }
        });
    }

    private void notifySendUploadItemResult(final int rspCode, final UploadItem item) {
        // Codes used: 0 success, 1 failure, 3 cancelled, 6 timed out, 7 disconnected. Device event
        // codes 12 and 11 also produce 0 and 1 while the state stays UploadingItem.
        log.info("notifySendUploadItemResult", rspCode, item);

        if (listeners.isEmpty()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (MachineControlListener listener : listeners) {
                    listener.onSendUploadItemResult(rspCode, item);
                }
            }
        });
    }

    private void notifySendUserDataResult(final int rspCode) {
        // Codes used: 0 for device code 1, 1 for device codes 0 and 2, 5 for device code 3, 6 on
        // timeout, 7 on disconnect.
        log.info("notifySendUserDataResult", rspCode);

        if (listeners.isEmpty()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (MachineControlListener listener : listeners) {
                    listener.onSendUserDataResult(rspCode);
                }
            }
        });
    }

    //
    // ControlPointHelper
    //

    @Override
    protected void onConnected() {
        super.onConnected();
        // The capability is registered only after the base class's connection handling has run.
        registerCapability(Telemetry.DataType.FEUserDataControlPoint);
    }

    @Override
    protected void onStateChanging() {
        super.onStateChanging();

        synchronized (state) {
            // Lets a busy state report code 7 and fall back to Ready; Ready ignores the event.
            state.currentState.handleEvent(EventType.on_app_disconnect);
        }
    }

    //
    // User Data Control Point helper methods
    //

    @Override
    public void processPacket(Packet aPacket) {
        // Packets are routed by their getType() value to an event for the current state. Value 203
        // bypasses the state machine and only notifies listeners. Unlisted values are dropped
        // silently.
        switch (aPacket.getType()) {
            case 199:
                // Each routed packet is handled under the state lock, as poll events are, so a
                // reply cannot race a timeout that is switching states.
                synchronized (state) {
                    state.currentState.handleEvent(EventType.send_item_rsp, aPacket);
                }
                break;
            case 205:
                synchronized (state) {
                    state.currentState.handleEvent(EventType.get_issues_rsp, aPacket);
                }
                break;
            case 201:
                synchronized (state) {
                    state.currentState.handleEvent(EventType.send_user_data_rsp, aPacket);
                }
                break;
            case 202:
                synchronized (state) {
                    state.currentState.handleEvent(EventType.get_supported_workouts_rsp, aPacket);
                }
                break;
            case 203:
                notifyUserDataInEffect();
                break;
            case 204:
                synchronized (state) {
                    state.currentState.handleEvent(EventType.send_item_event, aPacket);
                }
                break;
        }
    }

    public void addListener(MachineControlListener listener) {
        listeners.add(listener);
    }

    @Override
    protected void clearListeners() {
        // Posted callbacks read the set only when they run, so any still queued after this call
        // reach no listener.
        listeners.clear();
    }

    //
    // HelperState
    //

    private enum EventType {
        /**
         * The _rsp events and send_item_event come from processPacket, poll from the poller, and
         * on_app_disconnect from onStateChanging; request events carry the caller's arguments in
         * aArgs.
         */
        poll,
        send_user_data_cancel,
        send_user_data_rsp,
        get_supported_workouts_req,
        get_supported_workouts_rsp,
        get_issues_req,
        get_issues_cancel,
        get_issues_rsp,
        send_item_req,
        send_item_cancel,
        send_item_event,
        send_item_rsp,
        send_user_data_req,
        on_app_disconnect
    }

    /**
     * Every state answers every event with a code: 0 handled or ignored, 1 unexpected, 2 busy, and
     * ReadyState's 4 when a request's first write fails.
     */
    private abstract class HelperState {
        abstract int handleEvent(EventType aEventType, Object... aArgs);

        /**
         * Only ReadyState returns true, which is what makes setState stop the poller.
         */
        boolean isReady() {
            return false;
        }

        protected int rejectBusy(EventType aEventType) {
            log.warn("handleEvent", aEventType, "busy");
            return 2;
        }

        protected int ignoreEvent(EventType aEventType) {
            log.verbose("handleEvent", aEventType, "ignored");
            return 0;
        }

        protected int unexpectedEvent(EventType aEventType) {
            log.error("handleEvent", aEventType, "unexpected");
            return 1;
        }

        @Override
        public abstract String toString();
    }

    /**
     * Entered after the issues request is written; it gathers issues until the device marks the
     * list finished or failed.
     */
    private class GettingIssuesState extends HelperState {

        /**
         * Starts empty for each request because setState always receives a new state object, so
         * issues never carry over from an earlier request.
         */
        final ArrayQueue<MachineIssue> issues = new ArrayQueue<>();

        @Override
        int handleEvent(EventType aEventType, Object... aArgs) {
            switch (aEventType) {
                case poll:
                    long tics = (Long) aArgs[0];
                    // The first poll at tics 17 times out, and the issues gathered so far go out
                    // with code 6.
                    if (tics > 16) {
                        log.error("handleEvent", aEventType, "TIMEOUT");
                        notifyGetIssuesResult(6, issues);
                        setState(new ReadyState());
                    }
                    return 0;
                case get_issues_rsp:
                    UploadIssuesEventPacket eventPacket = (UploadIssuesEventPacket) aArgs[0];
                    // Type 2 adds one issue and keeps waiting; types 0 and 1 finish with codes 0
                    // and 1; any other type is ignored.
                    int itemV2EventType = eventPacket.getIssueType();
                    switch (itemV2EventType) {
                        case 0:
                            log.info("handleEvent", aEventType, itemV2EventType);
                            notifyGetIssuesResult(0, issues);
                            setState(new ReadyState());
                            break;
                        case 1:
                            log.error("handleEvent", aEventType, itemV2EventType);
                            notifyGetIssuesResult(1, issues);
                            setState(new ReadyState());
                            break;
                        case 2:
                            MachineIssue issueInfo = eventPacket.getIssueInfo();
                            // A type 2 packet without issue data is asserted on and dropped, so
                            // the progress count stays equal to the issues actually stored.
                            if (issueInfo != null) {
                                issues.add(issueInfo);
                                notifyGetIssuesProgress(issues.size());
                            } else {
                                Logger.logAssert("UploadIssuesPacketType type ISSUE had null issue");
                            }
                            break;
                    }
                    return 0;
                case send_user_data_req:
                    return rejectBusy(aEventType);
                case send_user_data_cancel:
                    return ignoreEvent(aEventType);
                case send_user_data_rsp:
                case get_supported_workouts_rsp:
                    return unexpectedEvent(aEventType);
                case on_app_disconnect:
                    // Disconnect hands listeners the partial list with code 7.
                    notifyGetIssuesResult(7, issues);
                    setState(new ReadyState());
                    break;
                case get_issues_cancel:
                    // Listeners get code 3 and the state returns to Ready whether or not the
                    // cancel write succeeded.
                    boolean status = sendCancelGetAllIssuesReq();
                    log.infoOrError(status, "handleEvent", aEventType, "sendCancelGetAllIssuesReq", StringFormats.okOrFailed(status));
                    notifyGetIssuesResult(3, issues);
                    setState(new ReadyState());
                    return 0;
                default:
                    Logger.logAssert(aEventType);
                    return unexpectedEvent(aEventType);
            }
            Logger.logAssert(aEventType);
            return unexpectedEvent(aEventType);
        }

        @Override
        public String toString() {
            return "GettingIssues";
        }
    }

    /**
     * Entered after the supported-workouts request is written; a single reply ends it.
     */
    private class GettingSupportedWorkoutsState extends HelperState {

        @Override
        int handleEvent(EventType aEventType, Object... aArgs) {
            switch (aEventType) {
                case poll:
                    long tics = (Long) aArgs[0];
                    // The first poll at tics 13 times out with code 6 and no data.
                    if (tics > 12) {
                        log.error("handleEvent", aEventType, "TIMEOUT");
                        notifyGetSupportedWorkouts(6, null, null);
                        setState(new ReadyState());
                    }
                    return 0;
                case get_supported_workouts_rsp:
                    SupportedWorkoutsResponsePacket itemV2Response = (SupportedWorkoutsResponsePacket) aArgs[0];
                    // Only a success code yields a vendor and a workout list; any other code
                    // reports 1 with nulls. Either way, this one reply closes the request.
                    if (ResponsePacket.ResponseCodeChecks.isSuccessCode(itemV2Response.getResponseCode())) {
                        Integer vendor = itemV2Response.getVendor();
                        List<Integer> supportedWorkouts = itemV2Response.getSupportedWorkouts();
                        notifyGetSupportedWorkouts(0, vendor, supportedWorkouts);
                    } else {
                        notifyGetSupportedWorkouts(1, null, null);
                    }
                    setState(new ReadyState());
                    return 0;
                case get_supported_workouts_req:
                case send_user_data_req:
                case get_issues_req:
                case send_item_req:
                    return rejectBusy(aEventType);
                case send_user_data_cancel:
                case get_issues_cancel:
                    return ignoreEvent(aEventType);
                case send_item_cancel:
                    return ignoreEvent(aEventType);
                case send_user_data_rsp:
                case get_issues_rsp:
                case send_item_rsp:
                case send_item_event:
                    return unexpectedEvent(aEventType);
                case on_app_disconnect:
                    notifyGetSupportedWorkouts(7, null, null);
                    setState(new ReadyState());
                    break;
                default:
                    Logger.logAssert(aEventType);
                    return unexpectedEvent(aEventType);
            }
            Logger.logAssert(aEventType);
            return unexpectedEvent(aEventType);
        }

        @Override
        public String toString() {
            return "GettingSupportedWorkouts";
        }
    }

    /**
     * The only state that starts requests. Each request writes its first message and moves to the
     * matching busy state only if that write succeeded; otherwise it returns 4 and stays Ready, so
     * no timeout or listener call follows a failed start.
     */
    private class ReadyState extends HelperState {

        @Override
        int handleEvent(EventType aEventType, Object... aArgs) {
            switch (aEventType) {
                case send_user_data_req:
                    // Arguments arrive in the order weight, age, gender, name; an argument of the
                    // wrong type throws ClassCastException here.
                    Weight weight = (Weight) aArgs[0];
                    Integer age = (Integer) aArgs[1];
                    Gender gender = (Gender) aArgs[2];
                    String name = (String) aArgs[3];
                    boolean sentPacket = sendUserDataReq(weight, age, gender, name);
                    if (sentPacket) {
                        setState(new SendingUserDataState());
                        return 0;
                    } else {
                        // Returning 4 without calling setState leaves the helper in Ready with the
                        // poller still stopped.
                        return 4;
                    }
                case get_supported_workouts_req:
                    sentPacket = sendGetSupportedWorkoutsReq();
                    if (sentPacket) {
                        log.info("handleEvent", aEventType, "sendGetSupportedWorkoutsReq OK");
                        setState(new GettingSupportedWorkoutsState());
                        return 0;
                    } else {
                        log.error("handleEvent", aEventType, "sendGetSupportedWorkoutsReq FAILED");
                        return 4;
                    }
                case get_issues_req:
                    sentPacket = sendGetAllIssuesReq();
                    if (sentPacket) {
                        log.info("handleEvent", aEventType, "sendGetAllIssuesReq OK");
                        setState(new GettingIssuesState());
                        return 0;
                    } else {
                        log.error("handleEvent", aEventType, "sendGetAllIssuesReq FAILED");
                        return 4;
                    }
                case send_item_req:
                    // The item moves into the new UploadingItemState, which tracks its own chunk
                    // position.
                    UploadItem item = (UploadItem) aArgs[0];
                    sentPacket = sendBeginUploadReq(item);
                    if (sentPacket) {
                        log.info("sendUploadItem sendItemUploadPacket OK");
                        setState(new UploadingItemState(item));
                        return 0;
                    } else {
                        log.error("sendUploadItem sendItemUploadPacket FAILED");
                        return 4;
                    }
                case on_app_disconnect:
                    return ignoreEvent(aEventType);
                case poll:
                // Ready keeps the poller stopped, so a poll here, like any reply with no request
                // open, is logged as unexpected.
                case get_supported_workouts_rsp:
                case get_issues_rsp:
                case send_item_rsp:
                case send_item_event:
                case send_user_data_rsp:
                    return unexpectedEvent(aEventType);
                case get_issues_cancel:
                    return ignoreEvent(aEventType);
                case send_item_cancel:
                    return ignoreEvent(aEventType);
                case send_user_data_cancel:
                    return ignoreEvent(aEventType);
                default:
                    Logger.logAssert(aEventType);
                    return unexpectedEvent(aEventType);
            }
        }

        @Override
        boolean isReady() {
            return true;
        }

        @Override
        public String toString() {
            return "Ready";
        }
    }

    /**
     * Entered after every user-data packet has been written; the first reply or a cancel ends it.
     */
    private class SendingUserDataState extends HelperState {

        @Override
        int handleEvent(EventType aEventType, Object... aArgs) {
            switch (aEventType) {
                case poll:
                    long tics = (Long) aArgs[0];
                    // The shortest limit: the first poll at tics 4 times out with code 6.
                    if (tics > 3) {
                        log.error("handleEvent", aEventType, "TIMEOUT");
                        notifySendUserDataResult(6);
                        setState(new ReadyState());
                    }
                    return 0;
                case get_supported_workouts_req:
                    return rejectBusy(aEventType);
                case send_item_req:
                    return rejectBusy(aEventType);
                case get_issues_req:
                    return rejectBusy(aEventType);
                case send_user_data_req:
                    return rejectBusy(aEventType);
                case send_user_data_rsp:
                    UserDataInputResponsePacket itemV2Response = (UserDataInputResponsePacket) aArgs[0];
                    // Device code 1 maps to 0, codes 0 and 2 map to 1, and code 3 maps to 5. Any
                    // other code notifies nobody, yet the state still returns to Ready.
                    switch (itemV2Response.getRspCode2()) {
                        case 1:
                            notifySendUserDataResult(0);
                            break;
                        case 0:
                            notifySendUserDataResult(1);
                            break;
                        case 2:
                            notifySendUserDataResult(1);
                            break;
                        case 3:
                            notifySendUserDataResult(5);
                            break;
                    }
                    setState(new ReadyState());
                    return 0;
                case on_app_disconnect:
                    notifySendUserDataResult(7);
                    setState(new ReadyState());
                    break;
                case send_user_data_cancel:
                    // Cancel sends nothing to the device and tells no listener; it only frees the
                    // helper for a new request.
                    log.warn("handleEvent", aEventType, "go to ready");
                    setState(new ReadyState());
                    return 0;
                case get_supported_workouts_rsp:
                case get_issues_rsp:
                case send_item_rsp:
                case send_item_event:
                    return unexpectedEvent(aEventType);
                case get_issues_cancel:
                    return ignoreEvent(aEventType);
                case send_item_cancel:
                    return ignoreEvent(aEventType);
                default:
                    Logger.logAssert(aEventType);
                    return unexpectedEvent(aEventType);
            }
            Logger.logAssert(aEventType);
            return unexpectedEvent(aEventType);
        }

        @Override
        public String toString() {
            return "SendingUserData";
        }
    }

    /**
     * Also the lock object for all state handling. It starts in Ready, so currentState is never
     * null, even before the constructor's setState runs.
     */
    private class StateHolder {
        HelperState currentState = new ReadyState();
        int transactionCounter = 0;
    }

    /**
     * Drives one upload: the opcode 31 reply to the start message triggers the first chunk, each
     * opcode 32 acknowledgment triggers the next chunk or the finish message, and the opcode 33
     * reply to the finish reports success. Any failed check along the way reports code 1 and
     * returns to Ready.
     */
    private class UploadingItemState extends HelperState {

        private final UploadItem item;

        /**
         * Index of the chunk being sent; the device must echo it in the opcode 32 acknowledgment.
         */
        private int sequenceNumber = 0;

        /**
         * Length of the chunk awaiting acknowledgment; it is zero once that chunk has been counted
         * into bytesSent.
         */
        private int chunkSize = 0;

        /**
         * Counts bytes the device has acknowledged, not bytes merely written.
         */
        private int bytesSent = 0;

        public UploadingItemState(UploadItem aItem) {
            item = aItem;
        }

        private boolean sendNextUploadChunk() {
            // The remainder decides the step: a positive value sends the next chunk, zero sends
            // the finish message, and a negative value is treated as a failure.
            int bytesRemaining = item.getBytes().length - bytesSent;
            if (bytesRemaining < 0) {
                log.error("sendNextUploadChunk invalid bytesRemaining", bytesRemaining);
                return false;
            }
            if (bytesRemaining == 0) {
                // Send finish
                if (sendFinishMessage(item)) {
                    log.info("sendNextUploadChunk sendFinishMessage OK");
                    return true;
                } else {
                    log.error("sendNextUploadChunk sendFinishMessage FAILED");
                    return false;
                }
            } else {
                // At most 18 bytes per chunk
                chunkSize = Math.min(bytesRemaining, 18);
                // Example: a 40-byte item goes out as chunks 0, 1 and 2 of 18, 18 and 4 bytes,
                // each sent only after the previous one is acknowledged.
                byte[] chunk = Arrays.copyOfRange(item.getBytes(), bytesSent, bytesSent + chunkSize);
                byte[] dataMsgBytes = ItemUploadResponsePacket.encodeData(sequenceNumber, chunk);
                // Data chunks use index 199 like the other upload messages, and each takes its own
                // transaction id.
                return executeWriteBytesIndexed(dataMsgBytes, 199, nextTransactionId()).isCommandOk();
            }
        }

        @Override
        int handleEvent(EventType aEventType, Object... aArgs) {
            switch (aEventType) {
                case poll:
                    long tics = (Long) aArgs[0];
                    // Times out at tics 17; on earlier tics divisible by 3 it requests processing
                    // status, ignoring whether that write succeeded.
                    if (tics > 16) {
                        log.error("handleEvent", aEventType, "TIMEOUT");
                        notifySendUploadItemResult(6, item);
                        setState(new ReadyState());
                    } else if ((tics % 3) == 0) {
                        sendGetUploadProcessingStatus();
                    }
                    return 0;
                case send_item_rsp:
                    ItemUploadResponsePacket itemV2Response = (ItemUploadResponsePacket) aArgs[0];

                    int rspCode = itemV2Response.getResponseCode();
                    int rspOpCode = itemV2Response.getOpCode();
                    // The reply's opcode selects the step: 31 starts chunk sending, 32
                    // acknowledges a chunk, 33 completes the upload, and 36 carries a processing
                    // percent. The listed ignored opcodes and any unlisted one leave the state
                    // unchanged.
                    switch (rspOpCode) {
                        case 0:
                        case 1:
                        case 11:
                        case 35:
                        case 51:
                        case 52:
                            log.verbose("handleEvent", aEventType, "ignoring", rspOpCode);
                            break;
                        case 36:
                            // The percent travels in the length field of this reply.
                            int processingPercent = itemV2Response.getLength();
                            notifySendUploadItemProgress(processingPercent);
                            break;
                        case 31:
                            // On 31, 32 and 33, checks run in the order response code, then
                            // status, then item id or chunk index. The first failure reports code
                            // 1 and returns to Ready.
                            if (!ResponsePacket.ResponseCodeChecks.isSuccessCode(rspCode)) {
                                log.error("handleEvent", aEventType, "rspCode", rspCode);
                                notifySendUploadItemResult(1, item);
                                setState(new ReadyState());
                                return 0;
                            }
                            int errorCode = itemV2Response.getStatus();
                            if (errorCode != 0) {
                                log.error("handleEvent", aEventType, "errorCode", errorCode);
                                notifySendUploadItemResult(1, item);
                                setState(new ReadyState());
                                return 0;
                            }
                            Integer itemType = itemV2Response.getItemId();
                            int expectedItemType = item.getItemType();
                            // itemType is an Integer, so the null check must come first, because
                            // != against an int unboxes it.
                            if (itemType == null || itemType != expectedItemType) {
                                log.error("handleEvent", errorCode, "itemType mismatch actual=" + itemType, "expected=" + expectedItemType);
                                notifySendUploadItemResult(1, item);
                                setState(new ReadyState());
                                return 0;
                            }
                            // Chunks
                            boolean status = sendNextUploadChunk();
                            if (!status) {
                                log.error("handleEvent", aEventType, "sendNextUploadChunk FAILED");
                                notifySendUploadItemResult(1, item);
                                setState(new ReadyState());
                                return 0;
                            }
                            log.info("handleEvent", aEventType, "OK");
                            // The poller's counter is reset after each accepted step; the poll
                            // branch compares that same poller's elapsed seconds with 16.
                            pollTimer.resetCounter();
                            break;
                        case 32:
                            if (!ResponsePacket.ResponseCodeChecks.isSuccessCode(rspCode)) {
                                log.error("handleEvent", aEventType, "rspCode", rspCode);
                                notifySendUploadItemResult(1, item);
                                setState(new ReadyState());
                                return 0;
                            }
                            errorCode = itemV2Response.getStatus();
                            if (errorCode != 0) {
                                log.error("handleEvent", aEventType, "errorCode", errorCode);
                                notifySendUploadItemResult(1, item);
                                setState(new ReadyState());
                                return 0;
                            }
                            int sn = itemV2Response.getChunkIndex();
                            // A stale or repeated acknowledgment fails the upload rather than
                            // being skipped.
                            if (sn != sequenceNumber) {
                                log.error("handleEvent", errorCode, "sequence number mismatch actual=" + sn, "expected=" + sequenceNumber);
                                notifySendUploadItemResult(1, item);
                                setState(new ReadyState());
                                return 0;
                            }
                            // Only an acknowledged chunk advances the position; sequenceNumber,
                            // bytesSent and chunkSize change together before the next send.
                            sequenceNumber++;
                            bytesSent += chunkSize;
                            chunkSize = 0;
                            // Chunks
                            status = sendNextUploadChunk();
                            if (!status) {
                                log.error("handleEvent", aEventType, "sendNextUploadChunk FAILED");
                                notifySendUploadItemResult(1, item);
                                setState(new ReadyState());
                                return 0;
                            }
                            log.info("handleEvent", aEventType, "OK");
                            pollTimer.resetCounter();
                            // Progress is measured by acknowledged bytes: for a 40-byte item the
                            // acknowledgments give 18*100/40 = 45, then 90, then 100, the last one
                            // sent alongside the finish message.
                            int pcnt = (int) (bytesSent * 100.0 / item.getBytes().length);
                            notifySendUploadItemProgress(pcnt);
                            return 0;
                        case 33:
                            if (!ResponsePacket.ResponseCodeChecks.isSuccessCode(rspCode)) {
                                log.error("handleEvent", aEventType, "rspCode", rspCode);
                                notifySendUploadItemResult(1, item);
                                setState(new ReadyState());
                                return 0;
                            }
                            errorCode = itemV2Response.getStatus();
                            if (errorCode != 0) {
                                log.error("handleEvent", aEventType, "errorCode", errorCode);
                                notifySendUploadItemResult(1, item);
                                setState(new ReadyState());
                                return 0;
                            }
                            itemType = itemV2Response.getItemId();
                            expectedItemType = item.getItemType();
                            if (itemType == null || itemType != expectedItemType) {
                                log.error("handleEvent", errorCode, "itemType mismatch actual=" + itemType, "expected=" + expectedItemType);
                                notifySendUploadItemResult(1, item);
                                setState(new ReadyState());
                                return 0;
                            }
                            // Success is reported only after the finish reply passes every check
                            // and matches the item type.
                            notifySendUploadItemResult(0, item);
                            log.info("handleEvent", aEventType, "SUCCESS");
                            setState(new ReadyState());
                            break;
                    }
                    return 0;
                case send_user_data_rsp:
                case get_supported_workouts_rsp:
                case get_issues_rsp:
                    return unexpectedEvent(aEventType);
                case send_item_event:
                    ItemUploadEventPacket itemV2Event = (ItemUploadEventPacket) aArgs[0];

                    int eventCode = itemV2Event.getOpCode();
                    // Device events: 13 carries a progress percent, 12 reports success and 11
                    // failure. None of them leaves this state, so the upload still ends through a
                    // reply, a cancel, a disconnect or a timeout.
                    switch (eventCode) {
                        case 13:
                            int epcnt = itemV2Event.getProgress();
                            notifySendUploadItemProgress(epcnt);
                            return 0;
                        case 12:
                            notifySendUploadItemResult(0, item);
                            return 0;
                        case 11:
                            notifySendUploadItemResult(1, item);
                            return 0;
                        default:
                            log.error("handleEvent", aEventType, "unexpected eventCode", eventCode);
                            return 0;
                    }
                case send_user_data_req:
                case get_issues_req:
                case get_supported_workouts_req:
                case send_item_req:
                    return rejectBusy(aEventType);
                case send_item_cancel:
                    // Code 3 is reported and Ready restored even if the cancel write fails.
                    boolean status = sendCancelUploadItemReq();
                    log.infoOrError(status, "handleEvent", aEventType, "sendCancelUploadItemReq", StringFormats.okOrFailed(status));
                    notifySendUploadItemResult(3, item);
                    setState(new ReadyState());
                    return 0;
                case send_user_data_cancel:
                case get_issues_cancel:
                    return ignoreEvent(aEventType);
                case on_app_disconnect:
                    notifySendUploadItemResult(7, item);
                    setState(new ReadyState());
                    return 0;
            }
            Logger.logAssert(aEventType);
            return unexpectedEvent(aEventType);
        }

        @Override
        public String toString() {
            return "UploadingItem";
        }
    }
}
