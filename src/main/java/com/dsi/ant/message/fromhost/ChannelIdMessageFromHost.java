/*
 * Encodes a channel ID setting as five bytes: the channel number goes to offset 0, then the first
 * four bytes of the ChannelId's c() array are copied to indices 1 to 4. The ChannelId is fixed at
 * construction, and toString() appends its own text after the header from i().
 */
package com.dsi.ant.message.fromhost;

import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.MessageUtils;

/**
 * Sets the 'Channel ID's for a channel.
 */
public final class ChannelIdMessageFromHost extends AntMessageFromHost
{
    private static final MessageFromHostType MY_TYPE = MessageFromHostType.CHANNEL_ID;

    private final ChannelId mChannelId;

    public ChannelIdMessageFromHost(ChannelId channelId)
    {
        this.mChannelId = channelId;
    }

    @Override
    public byte[] e(int channelNumber, int networkNumber)
    {
        byte[] message = new byte[5];

        MessageUtils.l(channelNumber, message, 0);
        System.arraycopy(mChannelId.c(), 0, message, 1, 4);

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
        message.append("\n  ").append(mChannelId.toString());
        return message.toString();
    }
}
