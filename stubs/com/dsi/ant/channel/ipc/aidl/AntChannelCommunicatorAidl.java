/*
 * Stand-in for the ANT radio library's com.dsi.ant.channel.ipc.aidl.AntChannelCommunicatorAidl (not served by any
 * registry): only the members the project calls, written from their callers.
 */
package com.dsi.ant.channel.ipc.aidl;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.dsi.ant.channel.BackgroundScanState;
import com.dsi.ant.channel.Capabilities;
import com.dsi.ant.channel.EventBufferSettings;
import com.dsi.ant.channel.IAntAdapterEventHandler;
import com.dsi.ant.channel.IAntChannelEventHandler;
import com.dsi.ant.channel.ipc.IAntChannelCommunicator;
import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.ChannelType;
import com.dsi.ant.message.ExtendedAssignment;
import com.dsi.ant.message.HighPrioritySearchTimeout;
import com.dsi.ant.message.LibConfig;
import com.dsi.ant.message.LowPrioritySearchTimeout;
import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.fromhost.AntMessageFromHost;
import com.dsi.ant.message.fromhost.AssignChannelMessage;
import com.dsi.ant.message.fromhost.ChannelIdMessageFromHost;
import com.dsi.ant.message.fromhost.ChannelPeriodMessage;
import com.dsi.ant.message.fromhost.ChannelRfFrequencyMessage;
import com.dsi.ant.message.fromhost.CloseChannelMessage;
import com.dsi.ant.message.fromhost.MessageFromHostType;
import com.dsi.ant.message.fromhost.LowPrioritySearchTimeoutMessage;
import com.dsi.ant.message.ipc.AntMessageParcel;

/**
 * A channel of the ANT radio service reached over its binder: each command is sent as a message
 * holding the encoded ANT message, and the service sends received messages back to a Messenger.
 */
public class AntChannelCommunicatorAidl implements IAntChannelCommunicator {

    private static final String TAG = AntChannelCommunicatorAidl.class.getSimpleName();

    private static final int WHAT_SEND = 1;
    private static final int WHAT_REQUEST = 2;
    private static final int WHAT_OPEN = 3;
    private static final int WHAT_RELEASE = 4;
    private static final int WHAT_SET_EVENT_RECEIVER = 5;

    private static final int EVENT_MESSAGE = 1;
    private static final int EVENT_CHANNEL_DEATH = 2;
    private static final int EVENT_BACKGROUND_SCAN = 3;

    private static final String KEY_MESSAGE_ID = "com.dsi.ant.message.id";
    private static final String KEY_MESSAGE_CONTENT = "com.dsi.ant.message.content";

    private final IAntChannelAidl channel;

    private IAntChannelEventHandler channelEventHandler;

    private IAntAdapterEventHandler adapterEventHandler;

    private final Messenger eventReceiver = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            onEvent(msg);
        }
    });

    public AntChannelCommunicatorAidl(IAntChannelAidl channel) {
        this.channel = channel;
    }

    private synchronized void onEvent(Message msg) {
        Bundle data = msg.getData();
        switch (msg.what) {
            case EVENT_MESSAGE:
                if (channelEventHandler != null) {
                    int id = data.getInt(KEY_MESSAGE_ID);
                    MessageFromAntType type = null;
                    for (MessageFromAntType candidate : MessageFromAntType.values()) {
                        if (candidate.c() == id) {
                            type = candidate;
                        }
                    }
                    channelEventHandler.a(type, new AntMessageParcel(id, data.getByteArray(KEY_MESSAGE_CONTENT)));
                }
                break;
            case EVENT_CHANNEL_DEATH:
                if (channelEventHandler != null) {
                    channelEventHandler.b();
                }
                break;
            case EVENT_BACKGROUND_SCAN:
                if (adapterEventHandler != null) {
                    adapterEventHandler.c(new BackgroundScanState(msg.arg1 != 0, msg.arg2 != 0));
                }
                break;
            default:
                Log.w(TAG, "unknown event " + msg.what);
                break;
        }
    }

    private Bundle call(int what, Bundle data, Bundle callbackData) {
        Message message = Message.obtain();
        message.what = what;
        message.setData(data);
        if (what == WHAT_SET_EVENT_RECEIVER) {
            message.replyTo = eventReceiver;
        }
        try {
            AntIpcResult result = channel.r1(message, callbackData != null ? callbackData : new Bundle());
            return result != null ? result.getBundle() : null;
        } catch (RemoteException e) {
            Log.e(TAG, "call " + what, e);
            return null;
        } finally {
            message.recycle();
        }
    }

    private Bundle send(AntMessageFromHost message, Bundle callbackData) {
        return send(message.c(), message.e(0, 0), callbackData);
    }

    private Bundle send(int messageId, byte[] content, Bundle callbackData) {
        Bundle data = new Bundle();
        data.putInt(KEY_MESSAGE_ID, messageId);
        data.putByteArray(KEY_MESSAGE_CONTENT, content);
        return call(WHAT_SEND, data, callbackData);
    }

    /**
     * @return the channel number placeholder followed by the 8 payload bytes
     */
    private static byte[] payload(byte[] message) {
        byte[] content = new byte[9];
        System.arraycopy(message, 0, content, 1, Math.min(8, message.length));
        return content;
    }

    @Override
    public void sendMessage(byte[] message, Bundle callbackData) {
        send(MessageFromHostType.BROADCAST_DATA.c(), payload(message), callbackData);
    }

    @Override
    public void sendAcknowledgedMessage(byte[] message, Bundle callbackData) {
        send(MessageFromHostType.ACKNOWLEDGED_DATA.c(), payload(message), callbackData);
    }

    @Override
    public void assignChannel(ChannelType channelType, ExtendedAssignment extendedAssign, Bundle callbackData) {
        send(new AssignChannelMessage(channelType, extendedAssign), callbackData);
    }

    @Override
    public AntMessageParcel requestMessage(MessageFromAntType requestMesssageId, Bundle callbackData) {
        Bundle data = new Bundle();
        data.putInt(KEY_MESSAGE_ID, requestMesssageId.c());
        Bundle result = call(WHAT_REQUEST, data, callbackData);
        if (result == null || !result.containsKey(KEY_MESSAGE_CONTENT)) {
            return null;
        }
        return new AntMessageParcel(requestMesssageId.c(), result.getByteArray(KEY_MESSAGE_CONTENT));
    }

    @Override
    public void setChannelId(ChannelId channelId, Bundle callbackData) {
        send(new ChannelIdMessageFromHost(channelId), callbackData);
    }

    @Override
    public void setChannelFrequency(int rfFrequency, Bundle callbackData) {
        send(new ChannelRfFrequencyMessage(rfFrequency), callbackData);
    }

    @Override
    public void setChannelPeriod(int msgPeriod, Bundle callbackData) {
        send(new ChannelPeriodMessage(msgPeriod), callbackData);
    }

    @Override
    public void open() {
        call(WHAT_OPEN, new Bundle(), null);
    }

    /**
     * The stub ignores the search timeout and sends nothing, unlike the ANT radio library's
     * communicator, which passes the setting on to the ANT radio service.
     */
    @Override
    public void setSearchTimeout(int searchTimeout, Bundle callbackData) {
    }

    @Override
    public void setLowPrioritySearchTimeout(LowPrioritySearchTimeout lopriSearchTimeout, Bundle callbackData) {
        send(new LowPrioritySearchTimeoutMessage(lopriSearchTimeout), callbackData);
    }

    /**
     * Empty in this stub, so the high priority search timeout never reaches the service, unlike
     * the library, which sends it.
     */
    @Override
    public void setHighPrioritySearchTimeout(HighPrioritySearchTimeout hipriSearchTimeout, Bundle callbackData) {
    }

    /**
     * Does nothing in this stub, unlike the library, which asks the service to reset the channel.
     */
    @Override
    public void resetChannel(Bundle callbackData) {
    }

    @Override
    public void close() {
        send(new CloseChannelMessage(), null);
    }

    @Override
    public void release() {
        call(WHAT_RELEASE, new Bundle(), null);
    }

    @Override
    public void setLibConfig(LibConfig libConfig, Bundle callbackData) {
        send(MessageFromHostType.LIB_CONFIG.c(), new byte[]{0,
                (byte) ((libConfig.e() ? 1 << 5 : 0) | (libConfig.d() ? 1 << 6 : 0) | (libConfig.c() ? 1 << 7 : 0))}, callbackData);
    }

    /**
     * The stub drops the buffer settings without sending them, unlike the library, which passes
     * them to the service.
     */
    @Override
    public void setEventBufferSettings(EventBufferSettings bufferSettings, Bundle callbackData) {
    }

    @Override
    public Capabilities getCapabilities() {
        // Always null in this stub, unlike the library, which returns the channel's capabilities
        // as the service reports them.
        return null;
    }

    @Override
    public synchronized void setAdapterEventHandler(IAntAdapterEventHandler eventHandler) {
        adapterEventHandler = eventHandler;
        call(WHAT_SET_EVENT_RECEIVER, new Bundle(), null);
    }

    @Override
    public synchronized void setChannelEventHandler(IAntChannelEventHandler eventHandler) {
        channelEventHandler = eventHandler;
        call(WHAT_SET_EVENT_RECEIVER, new Bundle(), null);
    }
}
