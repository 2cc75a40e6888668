/*
 * Encodes frequency agility settings as four bytes: the channel number is given to MessageUtils.m
 * for offset 0, then the three frequency offsets go to offsets 1 to 3. Each frequency is held as
 * an offset from 2400 MHz. The static j() defers to ChannelRfFrequencyMessage.k to turn an offset
 * into MHz, and toString() prints that value beside the raw offset.
 */
package com.dsi.ant.message.fromhost;

import com.dsi.ant.message.MessageUtils;

/**
 * Enables ANT frequency agility with a channel map of 3 frequencies.
 */
public final class FrequencyAgilityMessage extends AntMessageFromHost
{
    private static final MessageFromHostType MY_TYPE = MessageFromHostType.FREQUENCY_AGILITY;
    private int mFrequency1;
    private int mFrequency2;
    private int mFrequency3;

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
        // For example an offset of 57 gives 2457 MHz.
        return ChannelRfFrequencyMessage.k(channelFrequency);
    }

    @Override
    public byte[] e(int channelNumber, int networkNumber)
    {
        byte[] message = new byte[4];

        MessageUtils.m(channelNumber, message, 1, 0);
        MessageUtils.l(mFrequency1, message, 1);
        MessageUtils.l(mFrequency2, message, 2);
        MessageUtils.l(mFrequency3, message, 3);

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
        // Each line reads like "Frequency 1=2403MHz (3)" for an offset of 3.
        message.append("\n  ").append("Frequency 1=").append(j(mFrequency1))
                .append("MHz").append(" (").append(mFrequency1).append(")");
        message.append("\n  ").append("Frequency 2=").append(j(mFrequency2))
                .append("MHz").append(" (").append(mFrequency2).append(")");
        message.append("\n  ").append("Frequency 3=").append(j(mFrequency3))
                .append("MHz").append(" (").append(mFrequency3).append(")");

        return message.toString();
    }
}
