package com.dsi.ant.message.fromhost;

import com.dsi.ant.message.MessageUtils;

/**
 * Sends 8 byte blocks of data to a specified channel.
 */
public final class BurstTransferDataMessageFromHost extends DataMessageFromHost
{
    private static final MessageFromHostType MY_TYPE = MessageFromHostType.BURST_TRANSFER_DATA;
    /** Sequence number of this burst packet. */
    public int o;
    private byte[] mPayload;

    public BurstTransferDataMessageFromHost()
    {
    }

    @Override
    public byte[] e(int channelNumber, int networkNumber)
    {
        byte[] message = new byte[9];

        // Sequence goes into the upper bits, channel number into the lower bits
        int channelAndSequence = (o << 5) + channelNumber;
        // The whole byte is written at once, so the channel must fit below bit 5 (0 to 31).
        // Example: sequence 2 on channel 3 gives (2<<5)+3 = 67.
        MessageUtils.m(channelAndSequence, message, 1, 0);
        System.arraycopy(mPayload, 0, message, 1, 8);

        return message;
    }

    @Override
    public MessageFromHostType f()
    {
        return MY_TYPE;
    }

    @Override
    public byte[] j()
    {
        return mPayload;
    }

    /**
     * Whether this is the first packet of the burst.
     */
    public boolean k()
    {
        // A sequence of 0 marks the opening packet.
        return o == 0;
    }

    /**
     * Whether the last-packet flag is set in the sequence.
     */
    public boolean n()
    {
        // Tests bit 128 of the sequence value once shifted by 5 into the upper bits of the
        // byte.
        return MessageUtils.e(128, o << 5);
    }

    @Override
    public String toString()
    {
        // super.toString() already contains the payload line, so the sequence is appended after
        // it.
        StringBuilder message = new StringBuilder(super.toString());
        message.append("\n  ");
        message.append("Sequence=").append(MessageUtils.b(o));
        if (k())
            message.append(" (FIRST)");
        if (n())
            message.append(" (LAST)");
        return message.toString();
    }
}
