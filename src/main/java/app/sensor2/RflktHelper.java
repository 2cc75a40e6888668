/*
 * Uploads a display configuration to a connected display device, keeps the values on its pages
 * current, and turns raw button levels into single, double and long presses. Inbound packets enter
 * through processPacket. Under the session lock it caches device reports, notifies listeners and
 * updates buttons; it then feeds transfer replies into handleEvent, whose per-state handler sends
 * the next write and moves the State. Three pollers drive timing: stateTimer ticks the 10 s
 * response timeout, updateTimer drains page queues and pending page settings, and autoScrollTimer
 * changes pages locally when the device cannot scroll by itself. Listener callbacks are posted to
 * the handler instead of being called in place.
 */
package app.sensor2;

import android.annotation.SuppressLint;
import android.content.Context;

import analytics.Analytics;

import app.ble.gatt.QueueResult;
import app.codec.BinaryEncoder;
import app.display.DisplayConfiguration;
import app.display.DisplayElement;
import app.display.DisplayElementString;
import app.display.DisplayPage;
import app.logging.Logger;
import app.logging.TagLogger;
import app.threading.RunnablePoller;

import com.ralrevio.connector.packets.Packet;

import dcpr.packets.AutoPageScrollPacket;
import dcpr.packets.BacklightPacket;
import dcpr.packets.ConfigVersionsPacket;
import dcpr.packets.DateDisplayOptionsPacket;
import dcpr.packets.DateDisplayOptionsPacket.DateFormat2;
import dcpr.packets.DateDisplayOptionsPacket.DayOfWeek;
import dcpr.packets.DateDisplayOptionsPacket.TimeFormat;
import dcpr.packets.DateDisplayOptionsPacket.WatchfaceStyle;
import dcpr.packets.DatePacket;
import dcpr.packets.DcprPacket;
import dcpr.packets.InvertedPacket;
import dcpr.packets.NotificationDisplayPacket;
import dcpr.packets.PageIndexPacket;
import dcpr.packets.PlaySoundPacket;
import dcpr.packets.SleepOnDisconnectPacket;

import device.battery.Checksum;
import device.packets.DeviceNamePacket;

import protocol.PageStatusPacket;

import sensor.ant.ProductType;

import app.feature.RflktListener;
import app.feature.PressType;
import app.feature.ResultStatus;
import app.feature.Telemetry;

import app.cylalia.ConfigHashPacket;
import app.cylalia.EndTransferPacket;
import app.cylalia.InitDataTransferPacket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Drives an RFLKT-style display: config transfer, page updates and button events.
 */
public class RflktHelper extends ControlPointHelper {

    private static final TagLogger log = new TagLogger("RFLKT_Helper");

    /**
     * Poll interval for element updates.
     */
    private static final int DTCPR_DELAY_MS = 200;
    /**
     * Timeout for packet responses
     */
    private static final int DTCPR_RSP_TIMEOUT_MS = 10000;
    /**
     * Largest payload for one write. Data packets, page-queue packets and page-settings packets
     * are each packed to at most this many bytes, and their 2- or 3-byte header counts inside this
     * limit.
     */
    private static final int DTCPR_MAX_PACKET_SIZE = 20;
    /**
     * Initial interval of the auto scroll timer
     */
    private static final int DEFAULT_AUTO_SCROLL_DELAY_MS = 1000;

    /**
     * PRESSED_COMPLETE means a long press was already reported, so the coming release must report
     * nothing. RELEASED_WAITING_FOR_DOUBLE means a short press just ended, and a second press
     * within 500 ms turns it into a double.
     */
    private enum ButtonState {
        RELEASED_READY,
        PRESSED,
        PRESSED_COMPLETE,
        RELEASED_WAITING_FOR_DOUBLE;
    }

    /**
     * Tracks one button bit through ButtonState using its own 100 ms poller. The state field is
     * changed both by press and release edges from processPacket and by the poller callback.
     */
    private class Button {

        final int buttonId;
        final String tag;
        final boolean inverted;

        Button(int id, boolean inverted) {
            buttonId = id;
            tag = "Button-" + id;
            this.inverted = inverted;
        }

        int getButtonId() {
            return buttonId;
        }

        /**
         * A fresh press starts pressTimer so the poller can report LONG after 2000 ms. A press
         * during the double-press window reports DOUBLE at once and stops polling, so no SINGLE
         * follows for that press. Presses while already pressed change nothing.
         */
        void handlePress() {
            log.info(tag, "handlePress in", state);
            switch (state) {
                case RELEASED_READY:
                    state = ButtonState.PRESSED;
                    pressTimer.start();
                    break;

                case RELEASED_WAITING_FOR_DOUBLE:
                    state = ButtonState.RELEASED_READY;
                    notifyButtonPressed(buttonId, PressType.DOUBLE);
                    pressTimer.stopPolling();
                    break;

                case PRESSED:
                case PRESSED_COMPLETE:
                    break;
            }
        }

        /**
         * Releasing a short press opens the double-press window. Releasing after a long press only
         * rearms the button, because LONG was already reported. Releases while already released
         * are ignored.
         */
        void handleRelease() {
            log.info(tag, "handleRelease in", state);
            switch (state) {
                case RELEASED_READY:
                    break;

                case PRESSED:
                    state = ButtonState.RELEASED_WAITING_FOR_DOUBLE;
                    // Calls stop() rather than stopPolling(), because the poller must keep running
                    // to close the 500 ms window in RELEASED_WAITING_FOR_DOUBLE.
                    pressTimer.stop();
                    break;

                case PRESSED_COMPLETE:
                    state = ButtonState.RELEASED_READY;
                    break;

                case RELEASED_WAITING_FOR_DOUBLE:
                    break;
            }
        }

        /**
         * Both pressed states count, so a button still held after its long press reads as pressed.
         */
        boolean isPressed() {
            return state == ButtonState.PRESSED || state == ButtonState.PRESSED_COMPLETE;
        }

        /**
         * Returns true only when the level differs from the current pressed state. A status packet
         * repeating the same bit therefore changes nothing and reports nothing.
         */
        boolean setPressed(boolean pressed) {
            boolean was_pressed = isPressed();
            // the raw state is flipped unless the button is flagged
            if (!inverted) {
                pressed = !pressed;
            }

            // For example, a non-inverted button in RELEASED_READY that reports false gets
            // pressed=true. That differs from was_pressed=false, so handlePress runs and the
            // method returns true.
            if (pressed != was_pressed) {
                if (pressed) {
                    handlePress();
                }
                else {
                    handleRelease();
                }
                return true;
            }
            else {
                return false;
            }
        }

        /**
         * Every button starts released. handlePress, handleRelease and the pressTimer callback all
         * write this field.
         */
        ButtonState state = ButtonState.RELEASED_READY;

        /**
         * Polls every 100 ms, so LONG and SINGLE fire within about one interval after their 2000
         * ms and 500 ms thresholds. Each branch that reports also stops polling, so one gesture is
         * reported once.
         */
        private final RunnablePoller pressTimer = RunnablePoller.create(100, "RFLKT_Helper.Button", new Runnable() {

            @Override public void run() {
                switch (state) {
                    case PRESSED:
                        // Held for 2000 ms or more: report LONG and move to PRESSED_COMPLETE so
                        // that the later release is swallowed.
                        if (pressTimer.getElapsedMillis() >= 2000) {
                            log.info(tag, "timeout in", state);
                            state = ButtonState.PRESSED_COMPLETE;
                            notifyButtonPressed(buttonId, PressType.LONG);
                            pressTimer.stopPolling();
                        }
                        break;

                    case RELEASED_WAITING_FOR_DOUBLE:
                        // No second press came within 500 ms of the release, so the gesture is
                        // reported as a single press.
                        if (pressTimer.getElapsedMillis() >= 500) {
                            log.info(tag, "timeout in", state);
                            state = ButtonState.RELEASED_READY;
                            notifyButtonPressed(buttonId, PressType.SINGLE);
                            pressTimer.stopPolling();
                        }
                        break;

                    // Nothing is pending, for example after a double press reset the state, so
                    // polling ends.
                    case RELEASED_READY:
                        pressTimer.stopPolling();
                        break;

                    // The long press was already reported; the button just waits for its release.
                    case PRESSED_COMPLETE:
                        break;
                }
            }
        });
    }

    /**
     * Registered listeners; callbacks are posted to the handler.
     */
    final private CopyOnWriteArraySet<RflktListener> listeners = new CopyOnWriteArraySet<RflktListener>();

    private final RunnablePoller autoScrollTimer = RunnablePoller.create(
        DEFAULT_AUTO_SCROLL_DELAY_MS,
        "RFLKT_Helper.AutoScroll", new Runnable() {
            @Override public void run() {
                sendShowNextPage();
            }
        });

    /**
     * READY is idle. SENDING_HASH waits for hash-check replies; a mismatch leads to
     * WAIT_INIT_TRANSFER_RSP, then SENDING_DATA for each data packet, then WAIT_END_TRANSFER_RSP
     * until the device confirms the end.
     */
    private enum State {
        READY,
        SENDING_HASH,
        WAIT_INIT_TRANSFER_RSP,
        SENDING_DATA,
        WAIT_END_TRANSFER_RSP;
    }

    /**
     * The _rsp_rcvd events come from processPacket and timer_tick comes from stateTimer.
     * user_load_config carries the DisplayConfiguration as its first argument.
     */
    private enum Event {
        user_load_config,
        user_delete_config,
        config_hash_rsp_rcvd,
        init_transfer_rsp_rcvd,
        end_transfer_rsp_rcvd,
        data_packet_rsp_rcvd,
        timer_tick,
    }

    /**
     * Mutable state shared by packet processing, the pollers and the public calls; the code
     * synchronizes on this object before reading or writing it.
     */
    private static class Session {


        /**
         * The delay after which the next page is shown automatically. A value of 0 turns off auto scroll.
         * Default = 0
         */
        int autoPageScrollDelay = 0;

        // SETTINGS

        DisplayConfiguration displayConfiguration;

        /**
         * Cached copies of the last successful settings reports. processPacket writes them under
         * the lock just before it notifies listeners.
         */
        int backlightPercent;
        boolean colorInverted;
        DateDisplayOptionsPacket.DateFormat2 dateFormat;
        DateDisplayOptionsPacket.TimeFormat timeFormat;
        DateDisplayOptionsPacket.DayOfWeek startDayOfWeek;
        DateDisplayOptionsPacket.WatchfaceStyle watchfaceStyle;

        // BUTTONS

        @SuppressLint("UseSparseArrays")
        final Map<Integer, Button> buttons = new HashMap<>();
        /**
         * Set by initButtons: false for the four-button non-inverted product types, true for the
         * five-button types and the inverted four-button type.
         */
        boolean buttonsInitialized;

        // LOAD

        ResultStatus loadResult = null;

        // STATE MANAGEMENT

        /**
         * Current state of the state machine
         */
        State state = State.READY;

        // PAGE MANAGEMENT

        /**
         * Current page state. -1 means unknown.
         */
        int pageIndex = -1;

        /**
         * Versions from the last successful type-80 reply. While this is null,
         * choosePreferredVersion falls back on the product type.
         */
        int[] configVersions;

        /**
         * List of PageSettings pending to be sent to the CP by the timer
         */
        Queue<PageSettings> pendingUpdates = new LinkedList<PageSettings>();

        /**
         * Set while a load is being prepared or running. gotoReady, the delete path and a refused
         * exclusive-mode request set it back to null.
         */
        DataTransfer dataTransfer = null;

        /**
         * One PageQueue per page, in getPages order. sendAllPacketsForPageQueue and
         * sendNextPacketForPageQueue use the list position as the page index.
         */
        List<PageQueue> pageQueues = new ArrayList<PageQueue>();
    }

    /**
     * Two-byte page settings record, queued in session.pendingUpdates and sent by
     * sendPendingPageUpdates.
     */
    private static class PageSettings {

        private int delay;
        private boolean enabled;

        public ByteArrayOutputStream toBytes() {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // ByteArrayOutputStream.write keeps only the low 8 bits, so a delay of 300 is written
            // as 44.
            os.write(delay);
            os.write(enabled ? 1 : 0);
            return os;
        }
    }

    /**
     * Pairs a display element with an update type. Equality uses key2 and updateType only, so one
     * element queued under two update types counts as two distinct items.
     */
    private static class PageQueueItem {

        final int updateType;
        final int key2;
        final DisplayElement element;

        PageQueueItem(DisplayElement element, int updateType) {
            this.updateType = updateType;
            this.element = element;
            this.key2 = element.getKey2();
        }

        /**
         * Returns the encoded update for this type, or logs and returns null when encoding throws.
         */
        ByteArrayOutputStream toStream() {
            try {
                return element.getUpdateData(updateType);
            }
            catch (Exception e) {
                log.error("getUpdateData", e.getMessage());
                return null;
            }
        }

        String getUpdateKey2() {
            return element.getFullKey();
        }

        @Override public final int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + key2;
            result = prime * result;
            return result;
        }

        /**
         * Requires the exact same class, then compares key2 and updateType; the element objects
         * themselves are not compared.
         */
        @Override public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            PageQueueItem other = (PageQueueItem) obj;
            if (key2 != other.key2) {
                return false;
            }
            if (updateType != other.updateType) {
                return false;
            }
            return true;
        }

        public String toString() {
            return "PageQueueItem [updateType=" + updateType + ", getUpdateKey()=" + getUpdateKey2() + "]";
        }
    }

    /**
     * Per-page set of element updates. items holds everything built for the page, while pending
     * holds what still has to be sent and is drained by sendPageQueueItems.
     */
    private static class PageQueue {

        private final List<PageQueueItem> items = new ArrayList<PageQueueItem>();

        private final Queue<PageQueueItem> pending = new LinkedList<PageQueueItem>();

        private final int pageIndex;

        private final String name;

        /**
         * Elements without a full key are skipped. A non-constant string element gets an
         * update-type-0 item that is also made pending, so its text goes out on the first send.
         * Every keyed element also gets an update-type-9 item that is added only to items.
         */
        PageQueue(DisplayPage page) {
            this.pageIndex = page.getPageIndex();
            name = "PageQueue-" + page.getPageIndex();
            for (DisplayElement element : page.getFlatElements()) {
                String fullKey = element.getFullKey();
                if (fullKey == null || fullKey.isEmpty()) {
                    continue;
                }
                if (element instanceof DisplayElementString) {
                    DisplayElementString str = (DisplayElementString) element;
                    if (!str.isConstant()) {
                        PageQueueItem item = new PageQueueItem(str, 0);
                        items.add(item);
                        pending.add(item);
                    }
                }
                {
                    PageQueueItem item = new PageQueueItem(element, 9);
                    items.add(item);
                }
            }
        }

        /**
         * Empties only the pending queue; items stays as built.
         */
        public void clear() {
            pending.clear();
        }

        public int getPageIndex() {
            return pageIndex;
        }

        public boolean hasItems() {
            return pending.size() > 0;
        }

        public PageQueueItem peekItem() {
            return pending.peek();
        }

        /**
         * Queue.remove throws on an empty queue, so callers check hasItems or peekItem first.
         */
        public PageQueueItem popItem() {
            PageQueueItem item = pending.remove();
            log.verbose(name, "pop", item);
            return item;
        }

        public String toString() {
            return name;
        }
    }

    /**
     * Holds the session data
     */
    private final Session session = new Session();

    /**
     * Handles general state machine timer and supervision.
     */
    private final RunnablePoller stateTimer = RunnablePoller.create(1000, "RFLKT_Helper.SM", new Runnable() {
        // Fires every 1000 ms into handleEvent. setState starts it when leaving READY and stops
        // polling when returning to READY, and each waiting handler compares its elapsed time with
        // DTCPR_RSP_TIMEOUT_MS.
        @Override public void run() {
            handleEvent(Event.timer_tick);
        }
    });

    /**
     * Each 200 ms tick sends one page-queue packet. If no queue has pending items, it sends one
     * batch of page settings instead. The poller stops itself once both have nothing to send.
     */
    private final RunnablePoller updateTimer = RunnablePoller.create(DTCPR_DELAY_MS, "RFLKT_Helper.UpdateElement", new Runnable() {
        @Override public void run() {
            if (!sendNextPacketForPageQueue() && !sendPendingPageUpdates()) {
                log.verbose("onPoll no more element updates. Stop polling");
                updateTimer.stopPolling();
            }
        }
    });

    /**
     * Used only to send the load analytics event.
     */
    private final Context context;

    private void notifyAutoPageScrollReceived() {
        log.verbose("notifyAutoPageScrollRecieved");
        if (listeners.isEmpty()) {
            return;
        }
        // Listeners are iterated inside the posted runnable, so the set used is the one at run
        // time. CopyOnWriteArraySet lets that loop run while others add or remove listeners.
        handler.post(new Runnable() {
            @Override public void run() {
                for (RflktListener listener : listeners) {
                    listener.onAutoPageScroll();
                }
            }
        });
    }

    /**
     * The result is stored before the listener check, so it is kept even when nobody is listening.
     * Success is reported as onLoadComplete, failure as onLoadFailure.
     */
    private void notifyLoadComplete(ResultStatus result) {
        log.info("notifyLoadComplete", result);
        synchronized (session) {
            session.loadResult = result;
        }
        if (listeners.isEmpty()) {
            return;
        }
        // Skipped along with the callbacks when no listener is registered, because of the early
        // return above.
        Analytics.sendRflktLoad(context, getHost().getConnectionState(), result);
        handler.post(new Runnable() {
            @Override public void run() {
                if (result.isSuccess()) {
                    for (RflktListener listener : listeners) {
                        listener.onLoadComplete();
                    }
                }
                else {
                    for (RflktListener listener : listeners) {
                        listener.onLoadFailure(result);
                    }
                }
            }
        });
    }

    /**
     * The caller has already capped percent at 100.
     */
    private void notifyLoadProgressChanged(int percent) {
        log.info("notifyLoadProgressChanged", percent);
        if (listeners.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override public void run() {
                for (RflktListener listener : listeners) {
                    listener.onLoadProgress(percent);
                }
            }
        });
    }

    private void notifyNotificationDisplayReceived(boolean enabled) {
        log.verbose("notifyNotificationDisplayReceived", enabled);
        if (listeners.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override public void run() {
                for (RflktListener listener : listeners) {
                    listener.onNotificationDisplay(enabled);
                }
            }
        });
    }

    /**
     * Called both for page-index replies and for status packets that show a new page.
     */
    private void notifyPageIndexReceived(int page) {
        log.verbose("notifyPageIndexReceived", page);
        if (listeners.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override public void run() {
                for (RflktListener listener : listeners) {
                    listener.onPageIndex(page);
                }
            }
        });
    }

    /**
     * Help class that keeps track of all info during the DTCPR sequence and the progress
     */
    private static class DataTransfer {

        /**
         * data is the binary configuration and hash is its digest. checksum is computed once here
         * and later goes into the end-transfer packet.
         */
        final byte[] data;
        final int checksum;
        final byte[] hash;
        final int totalBytes;

        /**
         * The offsets record how much of the hash and the data is already packed. sequence numbers
         * the data packets and is truncated to one byte when written.
         */
        int dataOffset = 0;
        int hashOffset = 0;
        int sequence = 0;

        /**
         * Amount of bytes that have been sent so far.
         */
        int bytesSent = 0;

        public DataTransfer(byte[] data, byte[] hash) {
            this.data = data;
            this.checksum = Checksum.compute(data);
            this.hash = hash;
            this.totalBytes = data.length + hash.length;
        }

        /**
         * Integer percent of totalBytes. bytesSent also counts the 2 header bytes of each data
         * packet, so it can pass totalBytes and Math.min holds the result at 100. For example, 500
         * of 1016 bytes gives 100*500/1016 = 49.
         */
        public int getProgressPercent() {
            return Math.min(100, 100 * bytesSent / totalBytes);
        }
    }

    /**
     * Creates the helper in READY state.
     */
    public RflktHelper(ControlPointHelper.ControlPointHost host, Context context) {
        // Buttons are set up from the host's product type right away. If that type matches no
        // case, the device-name packet in processPacket can still set them up later, because
        // initButtons only fills an empty map.
        super(host, 57350);
        this.context = context;
        initButtons(host.getConnectionState());
        setState(State.READY);
    }

    /**
     * On every connection it registers the capability, asks for config versions (a later load
     * needs them to pick the encoding), sets the clock, asks for the page index and resends the
     * stored auto-scroll delay, which defaults to 0.
     */
    @Override protected void onConnected() {
        super.onConnected();

        registerCapability(Telemetry.DataType.Rflkt);

        sendGetConfigVersions();
        sendSetDate(Calendar.getInstance());
        sendGetPageIndex();
        setAutoPageScrollDelay(getAutoPageScrollDelay());
    }

    @Override protected void clearListeners() {
        listeners.clear();
    }

    /**
     * Stops local auto scroll so that no page changes are sent while the connection state is
     * changing.
     */
    @Override protected void onStateChanging() {
        super.onStateChanging();
        log.info("onDeviceNotConnected stopping autoscroll");
        autoScrollTimer.stopPolling();
    }

    // STATE MACHINE

    /**
     * Returns the current state of the state machine.
     */
    private State getState() {
        synchronized (session) {
            return session.state;
        }
    }

    /**
     * Called with false after each successful load. The device's reply comes back as type 82 and
     * is only logged in processPacket.
     */
    private boolean sendSetSleepOnDisconnect(boolean sleep) {
        log.errorWithStackTrace("sendSetSleepOnDisconnect", sleep);
        return executeWriteBytes(57350, SleepOnDisconnectPacket.encodeSleepOnDisconnect(sleep), 82)
            .isCommandOk();
    }

    /**
     * Common exit of every transfer path. It drops the DataTransfer, reports the result (stored
     * even with no listeners) and returns to READY, which stops stateTimer.
     */
    private void gotoReady(ResultStatus result, String reason) {
        log.debugOrError(result.isSuccess(), "goto_READY", result, reason);
        synchronized (session) {
            session.dataTransfer = null;
        }
        notifyLoadComplete(result);
        setState(State.READY);
        log.info("releaseExclusiveMode");
        isNamedFeatureEnabled("RFLKT_Helper");
    }

    /**
     * Just set a new state of the state machine.
     */
    private void setState(State newState) {
        boolean changed = false;
        State oldState;
        synchronized (session) {
            oldState = session.state;
            if (oldState != newState) {
                session.state = newState;
                changed = true;
            }
        }
        if (changed) {
            log.info("setState", oldState, ">>", newState);
            log.withPrefix(newState.toString());
            if (newState == State.READY) {
                stateTimer.stopPolling();
            }
            else {
                stateTimer.stop();
            }
        }
    }

    // DISPLAY CONFIG

    private int encodeDataPacket(ByteBuffer bb) {

        // Fills bb with the next transfer packet and returns its event type: 116 for a data
        // packet, or 86 for the end-transfer packet once all data bytes are out.
        int eventType;

        synchronized (session) {

            DataTransfer dt = session.dataTransfer;
            final byte[] data = dt.data;
            final byte[] hash = dt.hash;

            // send is a scratch buffer copied into bb at the end. The end-transfer branch writes
            // straight into bb and leaves send empty, so the copy adds nothing in that case.
            ByteBuffer send = ByteBuffer.allocate(DTCPR_MAX_PACKET_SIZE);
            int bytesRemaining = data.length - session.dataTransfer.dataOffset;

            if (bytesRemaining > 0) {
                log.debug("encodeDataPacket. bytesLeft=" + bytesRemaining);
                eventType = 116;

                // First packet restarts the sequence
                if (dt.dataOffset == 0 && dt.hashOffset == 0) {
                    dt.sequence = 0;
                }

                // Data packet layout: marker byte 5, a sequence byte, then up to 18 payload bytes.
                send.put((byte) 5);
                send.put((byte) session.dataTransfer.sequence++);

                // Unsent hash bytes go in first. With a 16-byte hash at offset 0, all 16 fit after
                // the 2 header bytes, leaving 2 bytes of that packet for data.
                if (session.dataTransfer.hashOffset < hash.length) {
                    log.debug("encode hash packet");
                    // Hash bytes need to be sent still
                    int bytesToSend = Math.min(DTCPR_MAX_PACKET_SIZE - 2, hash.length - session.dataTransfer.hashOffset);
                    for (int i = 0; i < bytesToSend; ++i) {
                        send.put(hash[session.dataTransfer.hashOffset + i]);
                    }
                    session.dataTransfer.hashOffset += bytesToSend;
                }

                // Measured on the fixed 20-byte buffer: right after the 2 header bytes it is 18,
                // so a packet without hash bytes carries up to 18 data bytes.
                bytesRemaining = send.remaining();
                if (bytesRemaining > 0) {
                    // Hash is sent. Fill up with data bytes

                    int bytesToSend = Math.min(bytesRemaining, data.length - session.dataTransfer.dataOffset);
                    for (int i = 0; i < bytesToSend; ++i) {
                        send.put(data[session.dataTransfer.dataOffset + i]);
                    }
                    session.dataTransfer.dataOffset += bytesToSend;
                }
            }
            else {
                // Data is finished
                log.debug("encodeDataPacket no bytes left");
                // Reached when dataOffset has caught up with data.length; the packet carries the
                // checksum computed when the transfer was created.
                eventType = 86;
                byte[] eop = EndTransferPacket.encodeEndTransfer(session.dataTransfer.checksum);
                for (byte b : eop) {
                    bb.put(b);
                }
            }

            // ByteBuffer.allocate gives an array-backed buffer, so this copies send's bytes from
            // index 0 up to its position.
            if (send.hasArray()) {
                for (int i = 0, n = send.position(); i < n; ++i) {
                    bb.put(send.get(i));
                }
            }

            return eventType;
        }
    }

    /**
     * Reads the state once, then hands the event to that state's handler, which takes the session
     * lock itself. Handlers return a ResultStatus for user events and null for the rest.
     */
    private ResultStatus handleEvent(Event event, Object... args) {
        final State currentState = getState();

        // Ticks arrive every second and are left out of the verbose log.
        if (event != Event.timer_tick) {
            log.verbose("handleEvent", event, "in", currentState);
        }

        switch (currentState) {
            case READY:
                return handleInReady(event, args);

            case SENDING_HASH:
                return handleSendingHash(event, args);

            case WAIT_INIT_TRANSFER_RSP:
                return handleWaitInitTransfer(event, args);

            case SENDING_DATA:
                return handleSendingData(event);

            case WAIT_END_TRANSFER_RSP:
                return handleWaitEndTransfer(event);
        }

        // Reached only if State gains a constant that has no case above.
        throw new AssertionError("Unexpected enum constant " + currentState);
    }

    /**
     * Each data-packet reply sends the next packet. null from sendNextDataPacket ends with
     * CONNECTION_ERROR, true means another data packet went out, and false means the end-transfer
     * packet went out and the end reply is awaited.
     */
    private ResultStatus handleSendingData(Event event) {
        synchronized (session) {
            switch (event) {
                case config_hash_rsp_rcvd:
                    // fall through
                case init_transfer_rsp_rcvd:
                    // fall through
                case end_transfer_rsp_rcvd:
                    log.error("Unexpected event", event, "in state", getState());
                    return null;

                case data_packet_rsp_rcvd:

                    Boolean send = sendNextDataPacket();

                    if (send == null) {
                        gotoReady(ResultStatus.CONNECTION_ERROR, "sendNextDataPacket FAILED");
                    }
                    else if (send.booleanValue()) {
                        // No EndDataTransfer was sent yet wait
                        stateTimer.stop();
                    }
                    else {
                        // EndDataTransfer was just sent
                        setState(State.WAIT_END_TRANSFER_RSP);
                    }
                    break;

                case timer_tick:
                    long elapsed = stateTimer.getElapsedMillis();
                    // Logs only on ticks where the elapsed time is an exact multiple of 5000 ms.
                    if (elapsed % 5000 == 0) {
                        log.info("Still ", getState());
                    }
                    // 10000 ms or more without moving on ends the load with TIMEOUT through
                    // gotoReady, which also stops the timer.
                    if (elapsed >= DTCPR_RSP_TIMEOUT_MS) {
                        gotoReady(ResultStatus.TIMEOUT, "data packet response timout");
                    }
                    break;

                // A new load or a delete during a transfer is refused, and the running transfer
                // carries on.
                case user_load_config:
                    return ResultStatus.LOAD_ALREADY_IN_PROGRESS;

                case user_delete_config:
                    return ResultStatus.LOAD_ALREADY_IN_PROGRESS;

                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
        }
        return null;
    }

    /**
     * A positive reply means the device's stored configuration matches the hash sent so far. Once
     * every hash byte is out, the load succeeds without sending any data; otherwise the next hash
     * chunk goes out. A negative reply starts a full transfer.
     */
    private ResultStatus handleSendingHash(Event event, Object[] args) {
        synchronized (session) {
            switch (event) {
                case config_hash_rsp_rcvd:

                    ConfigHashPacket hr = (ConfigHashPacket) args[0];

                    if (hr.isSuccess()) {
                        log.debug("DTCPR_ConfigHashPacket OK");

                        DataTransfer dt = session.dataTransfer;

                        if (dt.hashOffset == dt.hash.length) {
                            gotoReady(ResultStatus.SUCCESS, "Hash check match");
                            // After success, the page index is read again and the device is told
                            // not to sleep on disconnect, the same pair that follows a completed
                            // end transfer.
                            sendGetPageIndex();
                            sendSetSleepOnDisconnect(false);
                        }
                        else {
                            // Send next hash packet
                            sendNextHashPacket();
                        }
                    }
                    else {
                        log.debug("DTCPR_ConfigHashPacket NOK");

                        // Resetting both offsets makes encodeDataPacket send the hash again at the
                        // front of the data stream and restart the sequence at 0.
                        session.dataTransfer.dataOffset = 0;
                        session.dataTransfer.hashOffset = 0;

                        byte[] payload = InitDataTransferPacket.encodeInitDataTransfer(session.dataTransfer.data);

                        // Start new DataTransfer session
                        executeWriteBytes(57351, payload, 85);
                        // The reply arrives in processPacket as type 85 and is handled by
                        // handleWaitInitTransfer.
                        setState(State.WAIT_INIT_TRANSFER_RSP);
                    }
                    break;

                case init_transfer_rsp_rcvd:
                    // fall through

                case data_packet_rsp_rcvd:

                    // fall through
                case end_transfer_rsp_rcvd:
                    // Replies that belong to other states are logged and dropped without changing
                    // state.
                    log.error("Unexpected event", event, "in state", getState());
                    return null;

                case timer_tick:
                    long elapsed = stateTimer.getElapsedMillis();
                    if (elapsed % 5000 == 0) {
                        log.info("Still ", getState());
                    }

                    if (elapsed >= DTCPR_RSP_TIMEOUT_MS) {
                        gotoReady(ResultStatus.TIMEOUT, "hash packet response timout");
                    }
                    break;

                case user_load_config:
                    return ResultStatus.LOAD_ALREADY_IN_PROGRESS;

                case user_delete_config:
                    return ResultStatus.LOAD_ALREADY_IN_PROGRESS;

                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
        }
        return null;
    }

    /**
     * Writes one 18-byte hash packet: marker 10, a flag that is 0 for the first chunk and 1 after
     * it, then 16 hash bytes from hashOffset. Returns false without writing when no configuration
     * is set or the hash was already fully sent.
     */
    private boolean sendNextHashPacket() {
        log.debug("sendNextHashPacket");

        synchronized (session) {
            if (session.displayConfiguration == null) {
                Logger.logAssert("sendNextHashPacket displayConfiguration null");
                return false;
            }

            DataTransfer dt = session.dataTransfer;
            if (dt.hashOffset == dt.hash.length) {
                Logger.logAssert("sendNextHashPacket hash finished");
                return false;
            }

            // Send next hash packet

            ByteBuffer send = ByteBuffer.allocate(18);
            send.put((byte) 10);
            send.put((byte) ((session.dataTransfer.hashOffset == 0) ? 0 : 1));

            for (int i = 0; i < 16; i++) {
                send.put(session.dataTransfer.hash[session.dataTransfer.hashOffset + i]);
            }
            // Advances by a fixed 16; for the 16-byte digest this reaches hash.length after the
            // first packet.
            session.dataTransfer.hashOffset += 16;

            // Returns whether the write was accepted; the device's verdict comes later as a
            // type-84 reply.
            QueueResult result = executeWriteBytes(57351, send.array(), 84);
            return result.isCommandOk();
        }
    }

    /**
     * Only the end-transfer reply or a timeout leaves this state; both go through gotoReady.
     */
    private ResultStatus handleWaitEndTransfer(Event event) {
        synchronized (session) {
            switch (event) {
                case config_hash_rsp_rcvd:
                    // fall through
                case init_transfer_rsp_rcvd:
                    // fall through
                case data_packet_rsp_rcvd:
                    log.error("Unexpected event", event, "in state", getState());
                    return null;

                case end_transfer_rsp_rcvd:

                    // The load ends with SUCCESS before the follow-up reads and writes are queued.
                    gotoReady(ResultStatus.SUCCESS, "Transfer complete");
                    sendGetPageIndex();
                    sendSetSleepOnDisconnect(false);
                    break;

                case timer_tick:
                    long elapsed = stateTimer.getElapsedMillis();
                    if (elapsed % 5000 == 0) {
                        log.info("Still ", getState());
                    }
                    if (elapsed >= DTCPR_RSP_TIMEOUT_MS) {
                        gotoReady(ResultStatus.TIMEOUT, "end transfer response timout");
                    }
                    break;

                case user_load_config:
                    return ResultStatus.LOAD_ALREADY_IN_PROGRESS;

                case user_delete_config:
                    return ResultStatus.LOAD_ALREADY_IN_PROGRESS;

                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
        }
        return null;
    }

    /**
     * Tri-state result for the handlers: true after a data packet, false after the end-transfer
     * packet, null when the write was not accepted.
     */
    private Boolean sendNextDataPacket() {
        log.debug("sendNextDataPacket");
        // The whole 20-byte array is written through array(), so a short last data packet or the
        // end-transfer packet is padded with zero bytes up to 20.
        ByteBuffer bb = ByteBuffer.allocate(DTCPR_MAX_PACKET_SIZE);
        int eventType = encodeDataPacket(bb);

        log.debug("sendNextDataPacket sending", eventType);
        switch (eventType) {
            case 116:
                QueueResult result = executeWriteBytes(57351, bb.array(), eventType);
                if (result.isCommandOk()) {
                    int percent;
                    synchronized (session) {
                        // position() is header plus payload: 20 for a full packet, or 2+n for a
                        // last packet carrying n data bytes.
                        session.dataTransfer.bytesSent += bb.position();
                        percent = session.dataTransfer.getProgressPercent();
                        if (percent > 100) {
                            percent = 100;
                        }
                    }
                    // Progress is reported only for data packets, not for the end-transfer packet.
                    notifyLoadProgressChanged(percent);
                    return true;
                }
                else {
                    log.error("sendNextDataPacket failed to send DTCPR_DataPacket");
                    return null;
                }

            case 86:
                result = executeWriteBytes(57351, bb.array(), eventType);
                if (result.isCommandOk()) {
                    return false;
                }
                else {
                    log.error("sendNextDataPacket failed to send DTCPR_EndTransferPacket");
                    return null;
                }

            default:
                // encodeDataPacket returns only 116 or 86.
                throw new AssertionError();
        }
    }

    /**
     * A positive init reply sends the first data packet and moves to SENDING_DATA, and a negative
     * one ends with DEVICE_ERROR. Since dataOffset was reset to 0, the first packet can be the
     * end-transfer packet only for an empty configuration, which the AssertionError rejects.
     */
    private ResultStatus handleWaitInitTransfer(Event event, Object[] args) {
        synchronized (session) {
            switch (event) {
                case config_hash_rsp_rcvd:
                    // fall through

                case data_packet_rsp_rcvd:
                    // fall through

                case end_transfer_rsp_rcvd:
                    log.error("Unexpected event", event, "in state", getState());
                    return null;

                case init_transfer_rsp_rcvd:

                    InitDataTransferPacket it = (InitDataTransferPacket) args[0];
                    if (it.isSuccess()) {
                        Boolean send = sendNextDataPacket();
                        if (send == null) {
                            gotoReady(ResultStatus.CONNECTION_ERROR, "sendNextDataPacket FAILED");
                        }
                        else if (send) {
                            // Data Packet was just sent
                            setState(State.SENDING_DATA);
                        }
                        else {
                            throw new AssertionError("Only data packet should have been sent");
                        }
                    }
                    else {
                        gotoReady(ResultStatus.DEVICE_ERROR, "DTCPR_InitDataTransferPacket FAILED");
                    }
                    break;

                case timer_tick:
                    long elapsed = stateTimer.getElapsedMillis();
                    if (elapsed % 5000 == 0) {
                        log.info("Still ", getState());
                    }

                    if (elapsed >= DTCPR_RSP_TIMEOUT_MS) {
                        gotoReady(ResultStatus.TIMEOUT, "init transfer response timout");
                    }
                    break;

                case user_load_config:
                    return ResultStatus.LOAD_ALREADY_IN_PROGRESS;

                case user_delete_config:
                    return ResultStatus.LOAD_ALREADY_IN_PROGRESS;

                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
        }
        return null;
    }

    /**
     * When idle, only user requests are acted on; transfer replies and ticks are logged and
     * ignored.
     */
    private ResultStatus handleInReady(Event event, Object[] args) {
        synchronized (session) {
            switch (event) {
                case config_hash_rsp_rcvd:
                    // fall through
                case init_transfer_rsp_rcvd:
                    // fall through
                case end_transfer_rsp_rcvd:
                    // fall through
                case data_packet_rsp_rcvd:
                    // fall through
                case timer_tick:
                    log.error("Unexpected event", event, "in state", getState());
                    return null;

                // Delete forgets the local configuration, page queues and transfer before writing
                // byte 12. The result only says whether that write was accepted.
                case user_delete_config:

                    session.displayConfiguration = null;
                    session.pageQueues.clear();

                    session.dataTransfer = null;

                    QueueResult result = executeWriteByteAtHandle(57351, (byte) 12, 114);

                    if (result.isCommandOk()) {
                        return ResultStatus.SUCCESS;
                    }
                    else {
                        return ResultStatus.CONNECTION_ERROR;
                    }

                case user_load_config:

                    // args[0] must be a DisplayConfiguration: another type throws
                    // ClassCastException, and null raises the AssertionError.
                    session.displayConfiguration = (DisplayConfiguration) args[0];
                    if (session.displayConfiguration == null) {
                        throw new AssertionError();
                    }

                    // Queues are rebuilt from scratch, so every page's non-constant strings are
                    // pending again for the new configuration.
                    session.pageQueues.clear();
                    for (final DisplayPage page : session.displayConfiguration.getPages()) {
                        session.pageQueues.add(new PageQueue(page));
                    }

                    // The encoding version comes from the versions reported on connect, or from
                    // the product type when none are known or the value is out of range.
                    int version = choosePreferredVersion(session.configVersions, getHost().getConnectionState());
                    try {
                        byte[] config = session.displayConfiguration.getBinaryRepresentation(version);
                        byte[] hash = MessageDigest.getInstance("MD5").digest(config);
                        // The hash is the 16-byte digest of the configuration, sent as one hash
                        // packet, and data receives the raw configuration. The transfer sends
                        // hash bytes first, then data.
                        session.dataTransfer = new DataTransfer(config, hash);

                        // Request exclusive mode before starting the transfer
                        boolean hasEM;
                        // The exclusive-mode request passes three values for one product type and
                        // two for the others.
                        if (getHost().getConnectionState() == ProductType.TIMEX_M054) {
                            hasEM = isNamedFeatureEnabledWithArgs("RFLKT_Helper", 57351, 57350, 57353);
                        }
                        else {
                            hasEM = isNamedFeatureEnabledWithArgs("RFLKT_Helper", 57351, 57350);
                        }
                        if (hasEM) {
                            log.info("requestExclusiveMode OK");
                            // The session lock is held across this write and setState. A reply
                            // handled on another thread blocks in processPacket's synchronized
                            // block, so it sees SENDING_HASH.
                            sendNextHashPacket();
                            setState(State.SENDING_HASH);
                            return ResultStatus.SUCCESS;
                        }
                        else {
                            log.error("requestExclusiveMode FAILED");
                            // Without exclusive mode the prepared transfer is dropped and the
                            // state stays READY; the new configuration and queues remain set.
                            session.dataTransfer = null;
                            return ResultStatus.BUSY;
                        }

                    }
                    catch (Exception e) {
                        log.error(e.getMessage());
                        e.printStackTrace();
                        // Any failure while encoding or hashing returns CONFIG_ERROR.
                        // displayConfiguration and pageQueues keep the values set above.
                        return ResultStatus.CONFIG_ERROR;
                    }
            }
        }
        throw new AssertionError("Unexpected enum constant " + event);
    }

    // BUTTON

    private void initButtons(ProductType productType) {
        // Fills the button map only while it is empty, so the first recognised product type wins
        // and unknown types leave room for a later call. Button ids are the values 1, 2, 4, 8 and,
        // on the five-button types, 0x10, passed as they are to getButtonState.
        synchronized (session) {
            if (session.buttons.size() == 0) {
                if (productType == ProductType.WAHOO_RFLKT || productType == ProductType.WAHOO_RFLKT_PLUS) {
                    log.info("initButtons", productType);
                    session.buttons.put(1, new Button(1, false));
                    session.buttons.put(2, new Button(2, false));
                    session.buttons.put(4, new Button(4, false));
                    session.buttons.put(8, new Button(8, false));
                    session.buttonsInitialized = false;
                }
                else if (productType == ProductType.MAGELLAN_ECHO || productType == ProductType.MAGELLAN_BOISE) {
                    log.info("initButtons", productType);
                    session.buttons.put(1, new Button(1, false));
                    session.buttons.put(2, new Button(2, false));
                    session.buttons.put(4, new Button(4, false));
                    session.buttons.put(8, new Button(8, false));
                    session.buttons.put(0x10, new Button(0x10, false));
                    session.buttonsInitialized = true;
                }
                else if (productType == ProductType.TIMEX_M054) {
                    log.info("initButtons", productType);
                    // These buttons are inverted, so setPressed takes the reported level without
                    // flipping it.
                    session.buttons.put(1, new Button(1, true));
                    session.buttons.put(2, new Button(2, true));
                    session.buttons.put(4, new Button(4, true));
                    session.buttons.put(8, new Button(8, true));
                    session.buttonsInitialized = true;
                }
                else {
                    log.error("initButtons unexpected display device", productType);
                }
            }
        }
    }

    /**
     * Called from Button code, which runs with the session lock held when triggered by a status
     * packet; the post moves listener work off that path.
     */
    private void notifyButtonPressed(final int button, final PressType state) {
        log.verbose("notifyButtonPressed", button, state);
        if (listeners.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override public void run() {
                for (RflktListener listener : listeners) {
                    listener.onButtonPressed(button, state);
                }
            }
        });
    }

    private void notifyColorInvertedReceived(final boolean inverted) {
        log.verbose("notifyColorInvertedReceived", inverted);
        if (listeners.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override public void run() {
                for (RflktListener listener : listeners) {
                    listener.onColorInverted(inverted);
                }
            }
        });
    }

    /**
     * Each listener gets its own copy of the array, so a listener that changes it affects neither
     * the others nor session.configVersions, which holds the same array.
     */
    private void notifyConfigVersionsReceived(final int[] versions) {
        log.verbose("notifyConfigVersionsReceived", Arrays.toString(versions));
        if (listeners.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override public void run() {
                for (RflktListener listener : listeners) {
                    listener.onConfigVersions(Arrays.copyOf(versions, versions.length));
                }
            }
        });
    }

    private void notifyDisplayOptionsReceived(final DateFormat2 dateFormat, final TimeFormat timeFormat, final DayOfWeek startDayOfWeek,
        final WatchfaceStyle watchfaceStyle) {
        log.verbose("notifyDisplayOptionsReceived", dateFormat, timeFormat, startDayOfWeek, watchfaceStyle);
        if (listeners.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override public void run() {
                for (RflktListener listener : listeners) {
                    listener.onDisplayOptions(dateFormat, timeFormat, startDayOfWeek, watchfaceStyle);
                }
            }
        });
    }

    private void notifyBacklightPercentReceived(final int percent) {
        log.verbose("notifyBacklightPercentReceived", percent);
        if (listeners.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override public void run() {
                for (RflktListener listener : listeners) {
                    listener.onBacklightPercent(percent);
                }
            }
        });
    }

    /**
     * Values outside 0..0xFFFF throw before anything changes. The delay is stored, then either
     * sent to the device (type 81) for product types that scroll by themselves, or applied to the
     * local autoScrollTimer. For example, 3000 on a non-scrolling type sets a 3000 ms interval and
     * restarts the poller, and 0 stops it.
     */
    public boolean setAutoPageScrollDelay(int delayMs) {
        if (delayMs < 0 || delayMs > 0xFFFF) {
            throw new IllegalArgumentException("delayMs must be between 0 and 0xFFFF");
        }

        boolean autoScrollSupported;
        switch (getHost().getConnectionState()) {
            case WAHOO_RFLKT:
            case WAHOO_RFLKT_PLUS:
                autoScrollSupported = false;
                break;
            case MAGELLAN_ECHO:
            case MAGELLAN_BOISE:
                autoScrollSupported = true;
                break;
            case TIMEX_M054:
                autoScrollSupported = true;
                break;
            default:
                autoScrollSupported = false;
                break;
        }

        // Stored before any write, so onConnected resends it on the next connection even if this
        // write fails.
        synchronized (session) {
            session.autoPageScrollDelay = delayMs;
        }
        log.info("sendSetAutoPageScrollDelay autoScrollSupported", autoScrollSupported, delayMs);
        if (autoScrollSupported) {
            // The device confirms with a type-81 reply, which processPacket reports as
            // onAutoPageScroll.
            QueueResult qResult = executeWriteBytes(57350, AutoPageScrollPacket.encodeAutoPageScroll(delayMs), 81);
            return qResult.isCommandOk();
        }
        else {
            if (delayMs == 0) {
                autoScrollTimer.stopPolling();
                return true;
            }
            else {
                autoScrollTimer.setInterval(delayMs);
                autoScrollTimer.restart(false);
                return true;
            }
        }
    }

    // PAGING

    /**
     * Returns the configured auto page scroll delay.
     */
    public int getAutoPageScrollDelay() {
        synchronized (session) {
            return session.autoPageScrollDelay;
        }
    }

    /**
     * The type-80 reply stores the versions that choosePreferredVersion uses at the next load.
     */
    public boolean sendGetConfigVersions() {
        log.debug("sendGetConfigVersions");

        QueueResult qResult = executeWriteBytes(57350, ConfigVersionsPacket.encodeGetConfigVersions(), 80);

        return qResult.isCommandOk();
    }

    /**
     * The type-78 reply updates session.pageIndex and notifies listeners.
     */
    public boolean sendGetPageIndex() {
        log.debug("sendGetPageIndex");

        QueueResult qResult = executeWriteBytes(57350, PageIndexPacket.encodeGetPage(), 78);

        return qResult.isCommandOk();
    }

    public DisplayConfiguration getDisplayConfiguration() {
        synchronized (session) {
            return session.displayConfiguration;
        }
    }

    /**
     * Returns null until a configuration is loaded and the device has reported a page index;
     * pageIndex starts at -1.
     */
    public DisplayPage getCurrentPage() {
        synchronized (session) {
            if (session.displayConfiguration != null && session.pageIndex >= 0) {
                return session.displayConfiguration.getPage(session.pageIndex);
            }
            else {
                return null;
            }
        }
    }

    /**
     * Takes the highest reported version and keeps it only if it is in 1..3; otherwise falls back
     * to 3 for the five-button product types and 1 for all other types. For example, {1, 3} gives
     * 3, while {4}, an empty array (MIN_VALUE) or null (-1) fall back.
     */
    private static int choosePreferredVersion(int[] versions, ProductType deviceModel) {
        // Figure out which version is supported by the CP
        int preferredVersion = Integer.MIN_VALUE;
        if (versions != null) {
            for (int versionCandidate : versions) {
                if (versionCandidate > preferredVersion) {
                    preferredVersion = versionCandidate;
                }
            }
        }

        else {
            preferredVersion = -1;
        }

        if (preferredVersion < 1 || preferredVersion > 3) {
            // Unexpected version
            log.info("preferredVersion supported config versions unknown or invalid. Using device name to determine version", preferredVersion);
            if (deviceModel == ProductType.WAHOO_RFLKT || deviceModel == ProductType.WAHOO_RFLKT_PLUS || deviceModel == ProductType.TIMEX_M054) {
                preferredVersion = 1;
            }
            else if (deviceModel == ProductType.MAGELLAN_ECHO || deviceModel == ProductType.MAGELLAN_BOISE) {
                preferredVersion = 3;
            }
            else {
                preferredVersion = 1;
            }
        }

        return preferredVersion;
    }

    /**
     * Moves to the next page in getExtraPages order and wraps from the last to the first. For
     * example, with extra pages [A, B, C] and C showing, it sends A's page index. Returns false
     * when the current page is unknown, is not in that list, or the list has fewer than two pages.
     */
    public boolean sendShowNextPage() {
        DisplayPage displayPageToDisplay = getCurrentPage();
        if (displayPageToDisplay == null) {
            log.error("sendShowNextPage getPage() returned null");
            return false;
        }

        List<DisplayPage> visiblePages = getDisplayConfiguration().getExtraPages();
        if (visiblePages.size() > 1) {
            int currentVisiblePageIndex = visiblePages.indexOf(displayPageToDisplay);
            if (currentVisiblePageIndex >= 0 && currentVisiblePageIndex < visiblePages.size() - 1) {
                // Display the next page
                return sendSetPageIndex(visiblePages.get(currentVisiblePageIndex + 1).getPageIndex());
            }
            else if (currentVisiblePageIndex == visiblePages.size() - 1) {
                return sendSetPageIndex(visiblePages.get(0).getPageIndex());
            }
            else {
                log.error("sendShowNextPage invalid visible page index", currentVisiblePageIndex);
                return false;
            }
        }
        else {
            log.info("sendShowNextPage not enough visible pages");
            return false;
        }
    }

    public boolean sendSetDate(Calendar now) {
        log.debug("sendSetDate", now);

        QueueResult qResult = executeWriteBytes(57350, DatePacket.encodeSetDate(now), 77);

        return qResult.isCommandOk();
    }

    /**
     * Flushes every pending update for the target page before the page-index write, so the page
     * shows current values when it appears.
     */
    public boolean sendSetPageIndex(int pageIndex) {
        log.debug("sendSetPageIndex", pageIndex);

        sendAllPacketsForPageQueue(pageIndex);

        QueueResult qResult = executeWriteBytes(57350, PageIndexPacket.encodeSetPage(pageIndex), 78);

        return qResult.isCommandOk();
    }

    /**
     * Calls sendPageQueueItems until it reports nothing sent, holding the session lock throughout.
     * An index outside pageQueues is only logged.
     */
    private void sendAllPacketsForPageQueue(int pageIndex) {
        synchronized (session) {
            PageQueue queue = (pageIndex >= 0 && pageIndex < session.pageQueues.size())
                ? session.pageQueues.get(pageIndex) : null;
            if (queue != null) {
                while (sendPageQueueItems(queue)) {
                    log.info("sendAllPacketsForPageQueue sendNextPacketForPageQueue OK");
                }
            }
            else {
                log.error("sendAllPacketsForPageQueue no page queue found", pageIndex);
            }
        }
    }

    /**
     * Picks the queue to send from: the current page first (0 when unknown, the last page when the
     * index is past the end), then pages at growing distance on both sides, with wrap-around. With
     * 4 pages and current page 1, the checks are 1, then 2 and 0, then 3 and 3, then 0 and 2. With
     * no queues nothing is sent.
     */
    private boolean sendNextPacketForPageQueue() {

        PageQueue queue = null;

        synchronized (session) {

            final int currentPageIndex = session.pageIndex;
            final int n = session.pageQueues.size();

            int pageIndex;
            if (currentPageIndex < 0) {
                log.info("pageIndex unknown using index 0");
                pageIndex = 0;
            }
            else if (currentPageIndex >= n) {
                log.error("sendNextPacketForPageQueue IndexOutOfBounds pageIndex=", currentPageIndex, "pageCount=", n);
                pageIndex = n - 1;
            }
            else {
                pageIndex = currentPageIndex;
            }
            for (int i = 0; i < n; ++i) {
                queue = session.pageQueues.get(pageIndex);
                if (queue.hasItems()) {
                    break;
                }

                int j = pageIndex + i;
                if (j >= n) {
                    j -= n;
                }
                queue = session.pageQueues.get(j);
                if (queue.hasItems()) {
                    break;
                }

                j = pageIndex - i;
                if (j < 0) {
                    j += n;
                }
                queue = session.pageQueues.get(j);
                if (queue.hasItems()) {
                    break;
                }
            }
            // No queue with pending items
            if (queue != null && !queue.hasItems()) {
                queue = null;
            }
        }

        // The chosen queue is packed and written outside the session lock.
        return sendPageQueueItems(queue);
    }

    /**
     * Packs pending items into 17 bytes (20 minus the header of marker 11, page index and item
     * count) and writes them as one packet. It returns true whenever something was packed, even if
     * the write failed. For example, items of 6, 6 and 8 bytes: the first two use 12 bytes and the
     * third waits for the next packet.
     */
    private boolean sendPageQueueItems(PageQueue queue) {
        if (queue == null) {
            return false;
        }
        List<ByteArrayOutputStream> items = new ArrayList<ByteArrayOutputStream>();
        int bytesLeft = DTCPR_MAX_PACKET_SIZE - 3;
        while (queue.hasItems()) {
            PageQueueItem item = queue.peekItem();
            ByteArrayOutputStream stream = item.toStream();
            if (bytesLeft >= stream.size()) {
                queue.popItem();
                items.add(stream);
                bytesLeft -= stream.size();
            }
            else if (bytesLeft == DTCPR_MAX_PACKET_SIZE - 3) {
                throw new AssertionError("PageQueueItem too big " + item + " " + Arrays.toString(stream.toByteArray()));
            }
            else {
                break;
            }
        }

        if (items.isEmpty()) {
            log.verbose("sendNextPacketForPageQueue nothing to send");
            return false;
        }

        final int pageIndex = queue.getPageIndex();
        log.verbose("sendNextPacketForPageQueue sending", items.size(), "items for page", pageIndex);

        BinaryEncoder encoder = new BinaryEncoder();
        encoder.writeUint8(11);
        encoder.writeUint8(pageIndex);
        encoder.writeUint8(items.size());
        for (ByteArrayOutputStream item : items) {
            encoder.writeBytes(item.toByteArray());
        }

        QueueResult qResult = executeWriteBytes(57351, encoder.toByteArray(), 115);
        if (!qResult.isCommandOk()) {
            log.error("sendNextPacketForPageQueue executeWriteCommand FAILED", qResult);
        }

        return true;
    }

    /**
     * Packet layout: marker 13, an item-count byte, then the raw settings records. Returns false
     * if a record cannot be copied, and otherwise whether the write was accepted.
     */
    private boolean sendPageUpdates(List<ByteArrayOutputStream> items) {
        log.verbose("sendPageUpdates ", items.size());
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(13);
        stream.write((byte) items.size());
        for (ByteArrayOutputStream item : items) {
            try {
                stream.write(item.toByteArray());
            }
            catch (IOException e) {
                log.error("sendPageUpdates", e.getMessage());
                return false;
            }
        }
        QueueResult result = executeWriteBytes(57351, stream.toByteArray(), 87);
        return result.isCommandOk();
    }

    /**
     * Same packing as sendPageQueueItems, applied to session.pendingUpdates. Records are 2 bytes,
     * so up to 8 fit the 17-byte budget and a ninth waits. Returns true when a batch was built,
     * whatever the write result.
     */
    private boolean sendPendingPageUpdates() {
        List<ByteArrayOutputStream> items = new ArrayList<ByteArrayOutputStream>();
        synchronized (session) {
            short bytesLeft = DTCPR_MAX_PACKET_SIZE - 3;
            while (!session.pendingUpdates.isEmpty()) {
                PageSettings item = session.pendingUpdates.peek();
                ByteArrayOutputStream stream = item.toBytes();
                if (bytesLeft >= stream.size()) {
                    session.pendingUpdates.remove();
                    items.add(stream);
                    bytesLeft -= stream.size();
                }
                else if (bytesLeft == DTCPR_MAX_PACKET_SIZE - 3) {
                    throw new AssertionError("PageQueueItem too big " + Arrays.toString(stream.toByteArray()));
                }
                else {
                    break;
                }
            }
        }
        if (items.size() > 0) {
            log.verbose("SendPageUpdates sending", items.size());
            sendPageUpdates(items);
            return true;
        }
        else {
            log.warn("SendPageUpdates nothing to send");
            return false;
        }
    }

    /**
     * Stops the update poller and drops every page's pending items; session.pendingUpdates is left
     * as it is.
     */
    public void clearUpdateQueue() {
        log.info("clearUpdateQueue");
        updateTimer.stopPolling();
        synchronized (session) {
            for (PageQueue queue : session.pageQueues) {
                queue.clear();
            }
        }
    }

    // PROCESS INBOUND PACKET

    @Override public void processPacket(Packet packet) {
        // Works in two passes. The first, under the session lock, caches device reports, notifies
        // listeners and feeds button levels. The second, after the lock is released, routes
        // transfer replies into handleEvent, whose handlers take the lock themselves.
        int type;
        synchronized (session) {
            type = packet.getType();
            switch (type) {
                case 80:
                    ConfigVersionsPacket versionPacket = (ConfigVersionsPacket) packet;
                    if (versionPacket.isSuccess()) {
                        final int[] versions = versionPacket.getVersions();
                        // The same array is stored and passed on; notifyConfigVersionsReceived
                        // copies it for each listener.
                        session.configVersions = versions;
                        notifyConfigVersionsReceived(versions);
                    }
                    else {
                        log.error("processPacket invalid packet", packet);
                    }
                    break;
                case 76:
                    DateDisplayOptionsPacket displayOptions = (DateDisplayOptionsPacket) packet;
                    if (displayOptions.isSuccess()) {
                        DateFormat2 dateFormat2 = displayOptions.getDateFormat();
                        session.dateFormat = dateFormat2;
                        TimeFormat timeFormat = displayOptions.getTimeFormat();
                        session.timeFormat = timeFormat;
                        DayOfWeek startDayOfWeek = displayOptions.getStartDayOfWeek();
                        session.startDayOfWeek = startDayOfWeek;
                        WatchfaceStyle watchfaceStyle = displayOptions.getWatchfaceStyle();
                        session.watchfaceStyle = watchfaceStyle;
                        notifyDisplayOptionsReceived(dateFormat2, timeFormat, startDayOfWeek, watchfaceStyle);

                    }
                    else {
                        log.error("processPacket invalid packet", packet);
                    }
                    break;
                case 75:
                    BacklightPacket backlight = (BacklightPacket) packet;
                    if (backlight.isSuccess()) {
                        int percent = backlight.getBacklightPercent();
                        session.backlightPercent = percent;
                        notifyBacklightPercentReceived(percent);
                    }
                    else {
                        log.error("processPacket invalid packet", packet);
                    }
                    break;
                case 79:
                    InvertedPacket inverted = (InvertedPacket) packet;
                    if (inverted.isSuccess()) {
                        boolean withColorInverted = inverted.isInverted();
                        session.colorInverted = withColorInverted;
                        notifyColorInvertedReceived(withColorInverted);
                    }
                    else {
                        log.error("processPacket invalid packet", packet);
                    }
                    break;
                case 78:
                    PageIndexPacket page = (PageIndexPacket) packet;
                    if (page.isSuccess()) {
                        int pageIndex = page.getPageIndex();
                        session.pageIndex = pageIndex;
                        notifyPageIndexReceived(pageIndex);
                    }
                    else {
                        log.error("processPacket invalid packet", packet);
                    }
                    break;

                case 74:
                    // BUTTON
                    PageStatusPacket pageStatus = (PageStatusPacket) packet;
                    int pageIndex = pageStatus.getPageIndex();
                    // Status packets carry the page and the button levels. The page listener fires
                    // only on a change, and each button's setPressed ignores levels that did not
                    // change.
                    if (session.pageIndex != pageIndex) {
                        session.pageIndex = pageIndex;
                        notifyPageIndexReceived(pageIndex);
                    }
                    // Button handling, including starting and stopping its poller, runs here with
                    // the session lock held.
                    for (Button button : session.buttons.values()) {
                        button.setPressed(pageStatus.getButtonState(button.getButtonId()));
                    }
                    break;
                case 81:
                    // Auto page scroll
                    AutoPageScrollPacket pageScroll = (AutoPageScrollPacket) packet;
                    if (pageScroll.isSuccess()) {
                        notifyAutoPageScrollReceived();
                    }
                    else {
                        log.error("processPacket invalid packet", packet);
                    }
                    break;

                case 192:
                    // Notification display
                    NotificationDisplayPacket notificationDisplay = (NotificationDisplayPacket) packet;
                    if (notificationDisplay.isSuccess()) {
                        notifyNotificationDisplayReceived(notificationDisplay.isEnabled());
                    }
                    else {
                        log.error("processPacket invalid packet", packet);
                    }
                    break;

                case 5:
                    // Device name packet
                    DeviceNamePacket deviceNamePacket = (DeviceNamePacket) packet;
                    ProductType deviceType = ProductType.fromName(deviceNamePacket.getDeviceName());
                    // Does nothing if the buttons were already set up from the connection's
                    // product type.
                    initButtons(deviceType);
                    break;
                case 82:
                    SleepOnDisconnectPacket sleepOnDisconnectPacket = (SleepOnDisconnectPacket) packet;
                    if (sleepOnDisconnectPacket.isSuccess()) {
                        log.info("processPacket OK", packet);
                    }
                    else {
                        log.error("processPacket invalid packet", packet);
                    }
                    break;

                case 83:
                    DcprPacket playSoundPacket = (PlaySoundPacket) packet;
                    log.infoOrError(playSoundPacket.isSuccess(), packet);
                    break;
            }
        }

        // Transfer replies are routed only after the lock is released. Types not listed here were
        // fully handled in the first pass.
        switch (packet.getType()) {
            case 87:
                handleEvent(Event.data_packet_rsp_rcvd);
                break;
            case 84:
                // The hash and init replies are passed as args[0], and their handlers cast them
                // back to read isSuccess.
                ConfigHashPacket hp = (ConfigHashPacket) packet;
                handleEvent(Event.config_hash_rsp_rcvd, hp);
                break;

            case 85:
                InitDataTransferPacket it = (InitDataTransferPacket) packet;
                handleEvent(Event.init_transfer_rsp_rcvd, it);
                break;

            case 86:
                EndTransferPacket et = (EndTransferPacket) packet;
                handleEvent(Event.end_transfer_rsp_rcvd, et);
                break;
        }
    }
}
