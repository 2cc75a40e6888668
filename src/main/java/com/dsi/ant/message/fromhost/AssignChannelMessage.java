/*
 * Encodes a channel assignment as four bytes: channel number, channel type code, network number
 * and extended assignment code, handed to MessageUtils.l at offsets 0 to 3 in that order. Of the
 * messages here, this e() is the only one that uses its networkNumber argument; the others ignore
 * it. The channel type is kept as its integer code. j() turns that code back into a ChannelType
 * for toString(), which prints the name with the raw code in brackets.
 */
package com.dsi.ant.message.fromhost;

import com.dsi.ant.message.ChannelType;
import com.dsi.ant.message.ExtendedAssignment;
import com.dsi.ant.message.MessageUtils;

/**
 * Assigns a channel to a particular network, and assigns specific characteristics to the channel.
 */
public final class AssignChannelMessage extends AntMessageFromHost
{
    private static final MessageFromHostType MY_TYPE = MessageFromHostType.ASSIGN_CHANNEL;

    private final int mChannelTypeCode;
    private final ExtendedAssignment mExtendedAssignment;

    public AssignChannelMessage(ChannelType channelType, ExtendedAssignment extendedAssignment)
    {
        // Only the integer code is stored, and j() rebuilds the enum from it through ChannelType.c
        // each time it is called.
        mChannelTypeCode = channelType.e();
        mExtendedAssignment = extendedAssignment;
    }

    @Override
    public byte[] e(int channelNumber, int networkNumber)
    {
        byte[] message = new byte[4];

        MessageUtils.l(channelNumber, message, 0);
        MessageUtils.l(mChannelTypeCode, message, 1);
        MessageUtils.l(networkNumber, message, 2);
        MessageUtils.l(mExtendedAssignment.c(), message, 3);

        return message;
    }

    @Override
    public MessageFromHostType f()
    {
        return MY_TYPE;
    }

    public ChannelType j()
    {
        return ChannelType.c(mChannelTypeCode);
    }

    @Override
    public String toString()
    {
        StringBuilder message = new StringBuilder(i());
        message.append("\n  ").append("Channel Type=").append(j().toString())
                .append(" (").append(mChannelTypeCode).append(")");
        message.append("\n  ").append(mExtendedAssignment);
        return message.toString();
    }
}
