package com.dsi.ant.message.fromhost;

import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.MessageUtils;

/**
 * Adds an ANT Channel ID to the list at a given index.
 */
public final class AddChannelIdToListMessage extends AntMessageFromHost
{
    private static final MessageFromHostType MY_TYPE = MessageFromHostType.ADD_CHANNEL_ID_TO_LIST;
    private ChannelId mChannelId;
    private int mListIndex;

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
        // Needs mChannelId set and mChannelId.c() at least 4 bytes long; a null mChannelId throws.
        System.arraycopy(mChannelId.c(), 0, message, 1, 4);
        // The list index gets a single byte.
        MessageUtils.m(mListIndex, message, 1, 5);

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
        // Throws if no channel ID has been set.
        message.append("\n  ").append(mChannelId.toString());
        message.append("\n  ").append("List Index=").append(mListIndex);
        return message.toString();
    }
}
