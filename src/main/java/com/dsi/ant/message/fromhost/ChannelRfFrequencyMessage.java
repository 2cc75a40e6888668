/*
 * Encodes the RF frequency of a channel as two bytes, the channel number at offset 0 and the
 * frequency offset at offset 1. The constructor checks the offset with n() and throws
 * IllegalArgumentException when it fails, so every instance holds a value n() accepted. k() turns
 * an offset into MHz by adding 2400, and both j() and toString() rely on it.
 */
package com.dsi.ant.message.fromhost;

import com.dsi.ant.message.MessageUtils;

/**
 * Sets the ANT channel RF frequency.
 */
public final class ChannelRfFrequencyMessage extends AntMessageFromHost
{
    private static final MessageFromHostType MY_TYPE = MessageFromHostType.CHANNEL_RF_FREQUENCY;
    private final int mFrequencyOffset;

    /**
     * @param frequency frequency offset from 2400MHz, in MHz.
     */
    public ChannelRfFrequencyMessage(int frequency)
    {
        if (!n(frequency))
        {
            throw new IllegalArgumentException("RF Frequency out of range");
        }

        this.mFrequencyOffset = frequency;
    }

    /**
     * Whether the frequency offset lies in the accepted range.
     */
    public static final boolean n(int frequency)
    {
        return MessageUtils.d(frequency, 0, 124);
    }

    @Override
    public byte[] e(int channelNumber, int networkNumber)
    {
        byte[] message = new byte[2];

        MessageUtils.l(channelNumber, message, 0);
        MessageUtils.m(mFrequencyOffset, message, 1, 1);

        return message;
    }

    @Override
    public MessageFromHostType f()
    {
        return MY_TYPE;
    }

    /**
     * RF frequency in MHz.
     */
    public int j()
    {
        return k(mFrequencyOffset);
    }

    @Override
    public String toString()
    {
        StringBuilder message = new StringBuilder(i());
        // The MHz value comes first and the raw offset follows in brackets, e.g. "RF
        // frequency=2466MHz (66)" for an offset of 66.
        message.append("\n  ").append("RF frequency=").append(j()).append("MHz")
                .append(" (").append(mFrequencyOffset).append(")");
        return message.toString();
    }

    public static int k(int frequencyOffset)
    {
        // For example an offset of 66 gives 2400 + 66 = 2466 MHz.
        return 2400 + frequencyOffset;
    }
}
