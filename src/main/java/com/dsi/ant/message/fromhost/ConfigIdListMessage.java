package com.dsi.ant.message.fromhost;

import com.dsi.ant.message.MessageUtils;

/**
 * Configures the size of the ID list and whether the list includes or excludes its entries.
 */
public final class ConfigIdListMessage extends AntMessageFromHost
{
    private static final MessageFromHostType MY_TYPE = MessageFromHostType.CONFIG_ID_LIST;
    private int mListSize;
    private boolean mIsExclusion;

    public ConfigIdListMessage()
    {
    }

    @Override
    public byte[] e(int channelNumber, int networkNumber)
    {
        // Layout is channel in byte 0, list size in byte 1, and the exclude flag in byte 2.
        byte[] message = new byte[3];

        MessageUtils.l(channelNumber, message, 0);
        MessageUtils.m(mListSize, message, 1, 1);
        MessageUtils.n(mIsExclusion, message, 2);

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
        message.append("\n  ").append("Size=").append(mListSize);
        message.append("\n  ");
        // When mIsExclusion is true the list is exclusive; when false it is inclusive.
        if (mIsExclusion)
        {
            message.append("Exclude");
        }
        else
        {
            message.append("Include");
        }

        return message.toString();
    }

}
