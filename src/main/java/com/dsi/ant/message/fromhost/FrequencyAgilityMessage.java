package com.dsi.ant.message.fromhost;

import com.dsi.ant.message.MessageUtils;

/**
 * Enables ANT frequency agility with a channel map of 3 frequencies.
 */
public final class FrequencyAgilityMessage extends AntMessageFromHost
{
    private static final MessageFromHostType r = MessageFromHostType.FREQUENCY_AGILITY;
    private int o;
    private int p;
    private int q;

    public FrequencyAgilityMessage()
    {
    }

    /**
     * Converts from channel frequency to the RF frequency in MHz.
     *
     * @param channelFrequency frequency offset from 2400MHz, in MHz
     */
    public static int j(int channelFrequency)
    {
        return ChannelRfFrequencyMessage.k(channelFrequency);
    }

    @Override
    public byte[] e(int channelNumber, int networkNumber)
    {
        byte[] message = new byte[4];

        // Byte 0 carries the channel; bytes 1 to 3 carry the three frequency offsets.
        MessageUtils.m(channelNumber, message, 1, 0);
        // The offsets are not range-checked here, unlike in ChannelRfFrequencyMessage.
        MessageUtils.l(o, message, 1);
        MessageUtils.l(p, message, 2);
        MessageUtils.l(q, message, 3);

        return message;
    }

    @Override
    public MessageFromHostType f()
    {
        return r;
    }

    @Override
    public String toString()
    {
        StringBuilder message = new StringBuilder(i());
        message.append("\n  ").append("Frequency 1=").append(j(o))
                .append("MHz").append(" (").append(o).append(")");
        message.append("\n  ").append("Frequency 2=").append(j(p))
                .append("MHz").append(" (").append(p).append(")");
        message.append("\n  ").append("Frequency 3=").append(j(q))
                .append("MHz").append(" (").append(q).append(")");

        return message.toString();
    }
}
