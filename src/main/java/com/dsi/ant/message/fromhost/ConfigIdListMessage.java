package com.dsi.ant.message.fromhost;

import com.dsi.ant.message.MessageUtils;

/**
 * Configures the size of the ID list and whether the list includes or excludes its entries.
 */
public final class ConfigIdListMessage extends AntMessageFromHost
{
    private static final MessageFromHostType q = MessageFromHostType.CONFIG_ID_LIST;
    private int o;
    private boolean p;

    public ConfigIdListMessage()
    {
    }

    @Override
    public byte[] e(int channelNumber, int networkNumber)
    {
        // Layout is channel in byte 0, list size in byte 1, and the exclude flag in byte 2.
        byte[] message = new byte[3];

        MessageUtils.l(channelNumber, message, 0);
        MessageUtils.m(o, message, 1, 1);
        MessageUtils.n(p, message, 2);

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
        message.append("\n  ").append("Size=").append(o);
        message.append("\n  ");
        // When p is true the list is exclusive; when false it is inclusive.
        if (p)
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
