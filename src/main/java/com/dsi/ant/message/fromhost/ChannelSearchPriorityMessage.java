/*
 * Encodes a search priority setting as two bytes: the channel number is given to MessageUtils.l
 * for offset 0 and mSearchPriority to MessageUtils.m for index 1, while the network argument is
 * ignored. toString() adds the priority as a plain number after the header from i().
 */
package com.dsi.ant.message.fromhost;

import com.dsi.ant.message.MessageUtils;

/**
 * Sets the search priority of an ANT Channel.
 */
public final class ChannelSearchPriorityMessage extends AntMessageFromHost
{
    private static final MessageFromHostType MY_TYPE = MessageFromHostType.CHANNEL_SEARCH_PRIORITY;
    private int mSearchPriority;

    public ChannelSearchPriorityMessage()
    {
    }

    @Override
    public byte[] e(int channelNumber, int networkNumber)
    {
        byte[] message = new byte[2];

        MessageUtils.l(channelNumber, message, 0);
        MessageUtils.m(mSearchPriority, message, 1, 1);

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
        message.append("\n  ").append("Search priority=").append(mSearchPriority);
        return message.toString();
    }

}
