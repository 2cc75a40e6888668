package com.dsi.ant.message.fromhost;

import com.dsi.ant.message.ChannelType;
import com.dsi.ant.message.ExtendedAssignment;
import com.dsi.ant.message.MessageUtils;

/**
 * Assigns a channel to a particular network, and assigns specific characteristics to the channel.
 */
public final class AssignChannelMessage extends AntMessageFromHost
{
    private static final MessageFromHostType q = MessageFromHostType.ASSIGN_CHANNEL;

    private final int o;
    private final ExtendedAssignment p;

    public AssignChannelMessage(ChannelType channelType, ExtendedAssignment extendedAssignment)
    {
        // Only the numeric type code is stored; j() rebuilds the enum from it.
        o = channelType.e();
        p = extendedAssignment;
    }

    @Override
    public byte[] e(int channelNumber, int networkNumber)
    {
        // Layout is channel in byte 0, channel type code in byte 1, network number in byte 2, and
        // extended assignment in byte 3.
        byte[] message = new byte[4];

        MessageUtils.l(channelNumber, message, 0);
        MessageUtils.l(o, message, 1);
        MessageUtils.l(networkNumber, message, 2);
        // Throws if the constructor was given a null extendedAssignment.
        MessageUtils.l(p.c(), message, 3);

        return message;
    }

    @Override
    public MessageFromHostType f()
    {
        return q;
    }

    public ChannelType j()
    {
        return ChannelType.c(o);
    }

    @Override
    public String toString()
    {
        StringBuilder message = new StringBuilder(i());
        message.append("\n  ").append("Channel Type=").append(j().toString())
                .append(" (").append(o).append(")");
        message.append("\n  ").append(p);
        return message.toString();
    }
}
