/*
 * Declares the operations a client can call on one remote ANT channel: sending data, assigning and
 * configuring the channel, opening, closing and releasing it, and registering event handlers. Most
 * calls also take a Bundle of callback data. The exceptions are open, close, release,
 * getCapabilities and the two handler setters, which take none. Only requestMessage and
 * getCapabilities return a value; every other method is void.
 */
package com.dsi.ant.channel.ipc;

import android.os.Bundle;

import com.dsi.ant.channel.Capabilities;
import com.dsi.ant.channel.EventBufferSettings;
import com.dsi.ant.channel.IAntAdapterEventHandler;
import com.dsi.ant.channel.IAntChannelEventHandler;
import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.ChannelType;
import com.dsi.ant.message.ExtendedAssignment;
import com.dsi.ant.message.HighPrioritySearchTimeout;
import com.dsi.ant.message.LibConfig;
import com.dsi.ant.message.LowPrioritySearchTimeout;
import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.ipc.AntMessageParcel;

/**
 * Exposes the ANT Messaging channel interface of a remote Channel Communicator.
 * @hide
 */
public interface IAntChannelCommunicator
{
    // Primary Data Messages

    void sendMessage(byte[] message, Bundle callbackData);
    void sendAcknowledgedMessage(byte[] message, Bundle callbackData);

    // Command Messages
    void assignChannel(ChannelType channelType, ExtendedAssignment extendedAssign,
            Bundle callbackData);
    /**
     * The only command here that returns something: an AntMessageParcel, rather than void like its
     * neighbours.
     */
    AntMessageParcel requestMessage(MessageFromAntType requestMesssageId, Bundle callbackData);

    void setChannelId(ChannelId channelId, Bundle callbackData);

    void setChannelFrequency(int rfFrequency, Bundle callbackData);

    void setChannelPeriod(int msgPeriod, Bundle callbackData);
    /**
     * Takes no callback Bundle, unlike the configuration commands around it.
     */
    void open();
    void setSearchTimeout(int searchTimeout, final Bundle callbackData);
    void setLowPrioritySearchTimeout(LowPrioritySearchTimeout lopriSearchTimeout,
            Bundle callbackData);
    void setHighPrioritySearchTimeout(HighPrioritySearchTimeout hipriSearchTimeout,
            Bundle callbackData);
    void resetChannel(Bundle callbackData);

    // Destruct Messages and Methods

    void close();
    /**
     * Like close, takes no arguments at all, so callers get no callback data back from either
     * call.
     */
    void release();

    // Configuration Methods: Channel

    void setLibConfig(LibConfig libConfig, Bundle callbackData);
    void setEventBufferSettings(EventBufferSettings bufferSettings, final Bundle callbackData);

    // Configuration Methods: AntLib

    Capabilities getCapabilities();

    // Callback-related Methods

    void setAdapterEventHandler(IAntAdapterEventHandler eventHandler);
    /**
     * Adapter-level and channel-level events are set through separate handlers.
     */
    void setChannelEventHandler(IAntChannelEventHandler eventHandler);
}
