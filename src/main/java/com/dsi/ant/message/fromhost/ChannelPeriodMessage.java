package com.dsi.ant.message.fromhost;

import com.dsi.ant.message.MessageUtils;

/**
 * Sets the channel period.
 * <p>
 * The period is given in units of 1/32768 seconds, so the frequency in Hz is 32768/period.
 * e.g. A channel period of 32768 = 1Hz, 16384 = 2Hz, etc.
 */
public final class ChannelPeriodMessage extends AntMessageFromHost
{
    private static final MessageFromHostType MY_TYPE = MessageFromHostType.CHANNEL_PERIOD;
    private final int mPeriod;

    /**
     * @param period The period in units of 1/32768 seconds.
     */
    public ChannelPeriodMessage(int period)
    {
        this.mPeriod = period;
    }

    @Override
    public byte[] e(int channelNumber, int networkNumber)
    {
        // Total is 3 bytes: the channel plus a 2-byte period.
        byte[] message = new byte[3];

        MessageUtils.l(channelNumber, message, 0);
        // The period is written as 2 bytes from offset 1, so values above 0xFFFF do not fit.
        MessageUtils.m(mPeriod, message, 2, 1);

        return message;
    }

    @Override
    public MessageFromHostType f()
    {
        return MY_TYPE;
    }

    /**
     * Channel period as a frequency in Hz.
     */
    public double j()
    {
        return k(mPeriod);
    }

    @Override
    public String toString()
    {
        StringBuilder message = new StringBuilder(i());
        message.append("\n  ").append("Channel period=").append(j()).append("Hz")
                .append(" (").append(mPeriod).append(")");
        return message.toString();
    }

    public static double k(int period)
    {
        // Dividing as a double means a period of 0 gives Infinity rather than throwing. Example:
        // 16384 gives 2.0 Hz.
        return 32768 / (double) period;
    }
}
