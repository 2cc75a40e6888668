package com.dsi.ant.message.fromhost;

import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.MessageUtils;

/**
 * Adds an ANT Channel ID to the list at a given index.
 */
public final class AddChannelIdToListMessage extends AntMessageFromHost
{
    private static final MessageFromHostType q = MessageFromHostType.ADD_CHANNEL_ID_TO_LIST;
    private ChannelId o;
    private int p;

    public AddChannelIdToListMessage()
    {
    }

    @Override
    public byte[] e(int channelNumber, int networkNumber)
    {
        // Layout is channel in byte 0, the 4-byte channel ID in bytes 1 to 4, and the list index
        // in byte 5.
        byte[] message = new byte[6];

        MessageUtils.l(channelNumber, message, 0);
        // Needs o set and o.c() at least 4 bytes long; a null o throws.
        System.arraycopy(o.c(), 0, message, 1, 4);
        // The list index gets a single byte.
        MessageUtils.m(p, message, 1, 5);

        return message;
    }

    @Override
    public MessageFromHostType f()
    {
        return q;
    }

    @Override
    public String toString()
    {
        StringBuilder message = new StringBuilder(i());
        // Throws if no channel ID has been set.
        message.append("\n  ").append(o.toString());
        message.append("\n  ").append("List Index=").append(p);
        return message.toString();
    }
}
