/*
 * Encodes a close-channel request whose whole body is one byte, the channel number given to
 * MessageUtils.l for offset 0. The networkNumber argument is ignored, and toString() prints only
 * the header from i() because the message has no other fields.
 */
package com.dsi.ant.message.fromhost;

import com.dsi.ant.message.MessageUtils;

/**
 * Closes the specified ANT Channel.
 */
public final class CloseChannelMessage extends AntMessageFromHost
{
    private static final MessageFromHostType MY_TYPE = MessageFromHostType.CLOSE_CHANNEL;

    public CloseChannelMessage()
    {
    }

    @Override
    public byte[] e(int channelNumber, int networkNumber)
    {
        byte[] message = new byte[1];

        MessageUtils.l(channelNumber, message, 0);

        return message;
    }

    @Override
    public MessageFromHostType f()
    {
        return MY_TYPE;
    }

    @Override
    public String toString()
    {
        StringBuilder message = new StringBuilder(i());
        return message.toString();
    }
}
